/*
 * Exercises the ZXing CaptureActivity that MainActivity opens, on top of Robolectric's shadow
 * camera. It covers decoding a generated preview frame, the mode and network/server icons, the
 * flash toggle, the zoom bar, manual entry, closing, and the battery reminder. Before each test
 * the @Before method sets up one camera with flash. camera() reads the live Camera out of the
 * preview's camera manager, so parameters the activity sets can be checked. Results reach
 * MainActivity through receiveResult or manual entry, and are checked through the dialogs and
 * server request counts that follow.
 */
package com.alvavel.utikiscanner;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.library.common.SysPrefer;
import com.library.ping.task.Quality;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScannerTest extends AppTest {

    @Before
    public void oneCameraWithFlash() {
        // Registers camera 0 and reports flash support before every test, so the capture screen
        // can open a camera and use the flashlight.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    /**
     * Reads the manager's private camera field by reflection to get the instance now in use. Call
     * it again after pause and resume, since those replace the camera.
     */
    private static Camera camera(CaptureActivity scanner) {
        CompoundBarcodeView view = scanner.findViewById(R.id.zxing_barcode_scanner);
        Object manager = view.getViewfinderView().getCameraPreview().getCameraInstance().getCameraManager();
        return ReflectionHelpers.getField(manager, "camera");
    }

    /** A 640x480 NV21 preview frame with the QR code of the text in its Y plane. */
    private static byte[] frame(String text) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 is a full 640x480 Y plane followed by a half-size interleaved chroma plane:
        // 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, so only the Y values written below shape the image.
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++) {
                // The 300x300 code is centred: (640-300)/2 = 170 and (480-300)/2 = 90, so it
                // covers columns 170 to 469 and rows 90 to 389. Dark modules get luma 16 and all
                // else 235.
                boolean dark = x >= 170 && x < 470 && y >= 90 && y < 390 && qr.get(x - 170, y - 90);
                nv21[y * 640 + x] = (byte) (dark ? 16 : 235);
            }
        return nv21;
    }

    @Test
    public void aQrCodeHeldToTheCameraComesBackAsTheScan() throws Exception {
        MainActivity main = launch();
        CaptureActivity scanner = openScanner(main).get();
        // One frame through the preview callback is decoded, and the scanner finishes with
        // RESULT_OK.
        shadowOf(camera(scanner)).invokePreviewCallback(frame("01,AUTH100"));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The result intent is handed back to MainActivity by hand, and login goes on to the
        // welcome message.
        shadowOf(main).receiveResult(scanRequest.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        awaitMessage(main.getString(R.string.wellcome) + "王小明");
    }

    @Test
    public void showsTheModeAndTheNetAndServerIcons() {
        MainActivity main = launch();
        // Starting the scan with an OK network and no server reading shows the wifi-ok and
        // server-none icons.
        new IntentIntegrator(main).initiateScan(Quality.OK, Quality.NONE);
        CaptureActivity scanner = scannerFrom(main).get();
        assertEquals(main.getString(R.string.zxing_login_mode), ((TextView) scanner.findViewById(R.id.scan_mode)).getText().toString());
        assertEquals(R.drawable.wifi_ok, icon(scanner.findViewById(R.id.net_status)));
        assertEquals(R.drawable.server_none, icon(scanner.findViewById(R.id.server_status)));

        // The SCAN broadcast carries Gson-encoded Quality values, and the open scanner switches
        // its icons to match.
        Intent ping = new Intent("com.google.zxing.client.android.SCAN")
                .putExtra("net_result", new Gson().toJson(Quality.BUSY)).putExtra("server_result", new Gson().toJson(Quality.OK));
        main.sendBroadcast(ping);
        idle();
        assertEquals(R.drawable.wifi_busy, icon(scanner.findViewById(R.id.net_status)));
        assertEquals(R.drawable.server_ok, icon(scanner.findViewById(R.id.server_status)));

        // Once logged in the scanner shows ticket mode, and with verification mode on as well it
        // shows verification mode.
        loggedIn("{\"status\":\"S000\",\"staff_name\":\"Amy\",\"bf_code\":\"01\"}");
        scanner = openScanner(launch()).get();
        assertEquals(main.getString(R.string.zxing_ticket_mode), ((TextView) scanner.findViewById(R.id.scan_mode)).getText().toString());
        SysPrefer.setVeriMode(main, true);
        scanner = openScanner(launch()).get();
        assertEquals(main.getString(R.string.zxing_veri_mode), ((TextView) scanner.findViewById(R.id.scan_mode)).getText().toString());
    }

    @Test
    public void flashTurnsOnAndOffIsSavedAndGoesOffWhenLeaving() {
        ActivityController<CaptureActivity> controller = openScanner(launch());
        CaptureActivity scanner = controller.get();
        tap(scanner.findViewById(R.id.flashlight));
        // Each tap switches between torch and off and stores the state in SysPrefer.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(scanner).getParameters().getFlashMode());
        assertTrue(SysPrefer.getFlashlightStatus(scanner));
        tap(scanner.findViewById(R.id.flashlight));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(scanner).getParameters().getFlashMode());
        assertEquals(false, SysPrefer.getFlashlightStatus(scanner));

        // With the torch on, pausing releases the camera. Resuming gets a new one and restores the
        // torch from the stored flag.
        tap(scanner.findViewById(R.id.flashlight));
        Camera lit = camera(scanner);
        controller.pause();
        assertTrue(shadowOf(lit).isReleased());
        controller.resume();
        idle();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(scanner).getParameters().getFlashMode());
    }

    @Test
    public void theZoomBarZoomsTheCameraAndIsSaved() {
        // Zoom settings made on a camera opened and released here are what the scanner's camera
        // later reports: supported, maximum 200. Together with a stored zoom of 150, they set the
        // bar's range and start value.
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "200");
        device.setParameters(parameters);
        device.release();
        SysPrefer.setZoomLens(RuntimeEnvironment.getApplication(), 150);

        CaptureActivity scanner = openScanner(launch()).get();
        SeekBar zoom = scanner.findViewById(R.id.ZoomBar);
        assertEquals(200, zoom.getMax());
        assertEquals(150, zoom.getProgress());
        assertEquals(150, camera(scanner).getParameters().getZoom());
        // Moving the bar sets the camera zoom and stores it at once.
        zoom.setProgress(4);
        assertEquals(4, camera(scanner).getParameters().getZoom());
        assertEquals(4, SysPrefer.getZoomLens(scanner));
    }

    /**
     * Opens the manual entry dialog from the scanner, types the code and confirms.
     */
    private void manualEntry(CaptureActivity scanner, String code) {
        tap(scanner.findViewById(R.id.manual_scan_mode));
        ((EditText) dialog().findViewById(R.id.edit_text)).setText(code);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void manualEntryScansOrVerifiesTheTypedCode() {
        MainActivity main = launch();
        scan(main, "AUTH100");
        awaitMessage("王小明");
        click(DialogInterface.BUTTON_POSITIVE);
        SysPrefer.setManualMode(main, true);
        CaptureActivity scanner = openScanner(main).get();
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.manual_scan_mode).getVisibility());

        // An empty code closes the dialog with no message.
        manualEntry(scanner, "");
        assertNull(dialog());
        // In normal mode the typed number goes to the DI0507 check. In verification mode the same
        // number goes to DI0511 and opens the order detail screen.
        manualEntry(scanner, "12300042");
        awaitMessage("驗票成功");
        assertEquals(1, server.requests("DI0507_.aspx"));
        click(DialogInterface.BUTTON_POSITIVE);

        SysPrefer.setVeriMode(main, true);
        manualEntry(scanner, "12300042");
        await(() -> server.requests("DI0511_.aspx") == 1 && shadowOf(main).peekNextStartedActivity() != null);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail extra holds the typed number with 01 in front.
        assertTrue(detail.getStringExtra("order_detail").contains("0112300042"));
    }

    @Test
    public void aTypedACodeInLowerCaseGoesToTheACodePage() {
        MainActivity main = ready();
        SysPrefer.setManualMode(main, true);
        // Takes a code from TicketTest.a13 and replaces its first character with a lowercase a. It
        // must still reach the DI0512 page.
        manualEntry(openScanner(main).get(), "a" + TicketTest.a13("00000044").substring(1));
        awaitMessage("驗票成功");
        assertEquals(1, server.requests("DI0512_.aspx"));
    }

    @Test
    public void toolbarTapAndBackCloseTheScannerAndTheBatteryReminderShows() {
        // Reminder on with a 20 percent threshold. A broadcast of 10 out of 100 is below it, so
        // the attention dialog opens.
        SysPrefer.setBatteryReminder(RuntimeEnvironment.getApplication(), true);
        SysPrefer.setBatteryPercent(RuntimeEnvironment.getApplication(), 20);
        MainActivity main = launch();
        CaptureActivity scanner = openScanner(main).get();
        scanner.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
        assertEquals(main.getString(R.string.zxing_attention), shadowOf(dialog()).getTitle().toString());

        // Tapping the toolbar finishes the scanner. Back does the same and returns
        // RESULT_CANCELED.
        tap(scanner.findViewById(R.id.toolbar));
        assertTrue(scanner.isFinishing());

        scanner = openScanner(main).get();
        scanner.onBackPressed();
        idle();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }
}
