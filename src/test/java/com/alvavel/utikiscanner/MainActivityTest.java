/*
 * Checks MainActivity's own features under Robolectric. These are its startup state, battery and
 * scan broadcasts, runtime permission handling, the about box, the device QR code, the
 * password-guarded settings dialog, the history screen and the back-key exit. Tests drive the UI
 * with the tap, click, dialog and message helpers from AppTest. Results are read back through
 * SysPrefer, LoginData and Robolectric shadows. All settings tests open the dialog through
 * openSettings.
 */
package com.alvavel.utikiscanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.library.common.AESUtil;
import com.library.common.SysPrefer;
import com.library.decode.item.LoginData;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /**
     * The permissions requested at launch, in order. assertArrayEquals compares the order as well
     * as the content.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS};

    @Test
    public void startsLoggedOutAndTakesTheFirstBatteryBroadcast() {
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.scan_login), activity.scanner_btn.getText().toString());
        assertEquals(activity.getString(R.string.please_login), activity.login_status.getText().toString());

        // A level of 5 out of 100 must neither raise a dialog nor finish the activity.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle();
        assertNull(dialog());
        assertFalse(activity.isFinishing());
        // only holders of the app's own permission reach its scan receiver
        for (ShadowApplication.Wrapper receiver : shadowOf(activity.getApplication()).getRegisteredReceivers())
            if (receiver.intentFilter.hasAction("com.google.zxing.client.android.SCAN"))
                assertEquals(activity.getPackageName() + ".permission.SCAN", receiver.broadcastPermission);
    }

    @Test
    public void asksForPermissionsAndAgainAfterARefusal() {
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        assertArrayEquals(PERMISSIONS, shadow.getLastRequestedPermission().requestedPermissions);
        // One denial for each of the three entries in PERMISSIONS.
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // may be asked again: the bar, whose OK asks again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // Request code 1 with all three refused, while the camera rationale flag is true, brings
        // up the snackbar.
        activity.onRequestPermissionsResult(1, PERMISSIONS, refused);
        idle();
        View bar = activity.findViewById(R.id.main_content);
        TextView text = bar.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.required_permission), text.getText().toString());
        // An empty request first replaces the last-requested record, so the next assertion proves
        // the snackbar action itself asked again.
        activity.requestPermissions(new String[0], 0);
        tap(bar.findViewById(android.support.design.R.id.snackbar_action));
        assertArrayEquals(PERMISSIONS, shadow.getLastRequestedPermission().requestedPermissions);

        // refused for good: the toast
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // With the rationale flag false, the refusal counts as permanent and only a toast is
        // shown.
        activity.onRequestPermissionsResult(1, PERMISSIONS, refused);
        assertEquals(activity.getString(R.string.require_permission_never_ask), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.about);
        // The text is the version resource, a space, then the build date and version name.
        assertEquals(activity.getString(R.string.version) + " 2022/12/13 1.8.0", message());
    }

    @Test
    public void deviceQrCodeCarriesTheEncryptedDeviceId() throws Exception {
        MainActivity activity = launch();
        tap(activity.findViewById(R.id.gen_qrcode));
        AlertDialog dialog = dialog();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Decodes the dialog's QR bitmap back to text with ZXing, turning the ARGB pixels into a
        // luminance source.
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();

        String uuid = MainActivity.getUUID(activity);
        // Decrypting gives eight digits, an underscore and the device UUID. Re-encrypting the
        // plain text must give the same ciphertext, so the encryption is deterministic.
        String plain = AESUtil.decrypt(text);
        assertTrue(plain, plain.matches("\\d{8}_" + uuid));
        assertEquals(text, AESUtil.encrypt(plain));

        TextView id = dialog.findViewById(R.id.device_sn);
        assertEquals(uuid, id.getText().toString());
        // Tapping the ID copies it to the clipboard and confirms with a toast.
        tap(id);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uuid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.txt_copy), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps the floating button, types the password and confirms. It returns the dialog shown
     * afterwards: the settings dialog when the password is accepted, otherwise the error message
     * dialog.
     */
    private AlertDialog openSettings(MainActivity activity, String password) {
        tap(activity.findViewById(R.id.fab));
        ((EditText) dialog().findViewById(R.id.edit_text)).setText(password);
        click(DialogInterface.BUTTON_POSITIVE);
        return dialog();
    }

    @Test
    public void systemSettingsNeedThePasswordAndStoreEverySwitch() {
        MainActivity activity = launch();
        String error = activity.getString(R.string.manager_pwd_error);
        // Empty and wrong passwords both give the same error message.
        openSettings(activity, "");
        assertEquals(error, message());
        openSettings(activity, "wrong");
        assertEquals(error, message());

        AlertDialog settings = openSettings(activity, "<DEFAULT_MANAGER_PASSWORD>");
        assertEquals(View.GONE, settings.findViewById(R.id.lin_switch_official).getVisibility());
        // Tapping a row toggles its switch. OK stores verification mode and stop-offline as on,
        // while auto switch stays off.
        tap(settings.findViewById(R.id.lin_veri_mode));
        tap(settings.findViewById(R.id.lin_stop_offline));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(SysPrefer.getVeriMode(activity));
        assertTrue(SysPrefer.getStopOffline(activity));
        assertFalse(SysPrefer.getAutoSwitch(activity));

        // the vendor password shows the official row; turning offline off asks before clearing
        settings = openSettings(activity, "<VENDOR_ADMIN_PASSWORD>");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.lin_switch_official).getVisibility());
        assertTrue(((CheckBox) settings.findViewById(R.id.chk_veri_mode)).isChecked());
        tap(settings.findViewById(R.id.lin_stop_offline));
        // OK on settings first brings up the stop-offline confirmation. The flag is cleared only
        // after that dialog's own OK.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.stop_offline_hint), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(SysPrefer.getStopOffline(activity));
    }

    @Test
    public void changingTheOfficialSwitchLogsOut() {
        // Stores a login reply before launch, so the activity starts logged in.
        loggedIn("{\"status\":\"S000\",\"staff_name\":\"Amy\",\"bf_code\":\"01\"}");
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.scan_ticket), activity.scanner_btn.getText().toString());
        AlertDialog settings = openSettings(activity, "<VENDOR_ADMIN_PASSWORD>");
        // Flipping the official switch and saving clears the stored login and puts the button back
        // to login scanning.
        tap(settings.findViewById(R.id.lin_switch_official));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(SysPrefer.getSwitchOfficial(activity));
        assertEquals(activity.getString(R.string.scan_login), activity.scanner_btn.getText().toString());
        assertNull(new LoginData(activity).getUser());
    }

    @Test
    public void historyWithNothingStoredToastsAndCloses() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.histroy_scan);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the started intent, so HistoryActivity is built from it here.
        HistoryActivity history = org.robolectric.Robolectric.buildActivity(HistoryActivity.class, started).setup().get();
        assertEquals(activity.getString(R.string.no_histroy_scan), ShadowToast.getTextOfLatestToast());
        // With no stored scans the history screen toasts and finishes at once.
        assertTrue(history.isFinishing());
    }

    @Test
    public void backAsksAndExitsLoggingOut() {
        loggedIn("{\"status\":\"S000\",\"staff_name\":\"Amy\",\"bf_code\":\"01\"}");
        MainActivity activity = launch();
        // Back while logged in asks whether to quit and log out. The negative button leaves the
        // activity running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.is_quit_and_logout), message());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Confirming finishes the activity, drops the stored user and resets the scanner button
        // label.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(new LoginData(activity).getUser());
        assertEquals(activity.getString(R.string.scan_login), ((Button) activity.findViewById(R.id.scanner)).getText().toString());
    }
}
