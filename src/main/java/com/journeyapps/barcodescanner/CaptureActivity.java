/*
 * Runs the barcode scanning screen: a CompoundBarcodeView driven by CaptureManager, a toolbar
 * showing network and server status, flashlight and manual-entry buttons, and a zoom bar. onCreate
 * builds the views and registers one receiver for scan broadcasts and battery changes; these
 * refresh the status icons and can raise a low-battery dialog. onResume resumes capture, asks for
 * pinging and the offline upload to start, and then hooks CameraSystem to the camera so that
 * onCameraCreated restores the saved flashlight and zoom. onPause turns the flash off. A
 * manual-entry dialog hands typed codes to DecodeScan, choosing the server page by mode, length
 * and first letter.
 */
package com.journeyapps.barcodescanner;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.client.android.R;
import com.journeyapps.barcodescanner.camera.CameraManager;
import com.journeyapps.barcodescanner.camera.OnOneClickListener;
import com.library.common.SysPrefer;
import com.library.common.Utils;
import com.library.decode.DecodeScan;
import com.library.decode.item.LoginData;
import com.library.decode.item.PerformanceParameter;
import com.library.decode.item.Sound;
import com.library.decode.item.StaMode;
import com.library.ping.MyApplication;
import com.library.ping.task.PingTask;
import com.library.ping.task.Quality;

import java.util.ArrayList;

public class CaptureActivity extends AppCompatActivity implements CameraManager.CameraListener, CameraSystem.OnFlashListener {

    public interface BROADCAST {
        /**
         * 啟動Ping，上傳offline資料
         */
        String HANDELR_PING_AND_UPLOADOFFLINE = "handler_ping_and_uploadoffline";
    }

    private CompoundBarcodeView barcodeScannerView;
    private CaptureManager capture;

    /**
     * toolbar
     */
    private Toolbar toolbar;
    private ImageView net_status, server_status;


    private LoginData user;

    private LinearLayout flashlight;
    private LinearLayout manual_scan_mode;

    private TextView scan_mode;

    /**
     * Also reassigned in onCreate. It is used as the context for dialogs, preferences and
     * broadcasts.
     */
    private Context context = this;



    private AlertDialog pwrDialog;

    /**
     * Stays null when no list is saved, and is passed to DecodeScan as it is.
     */
    private ArrayList<PerformanceParameter> scan_performanceParameterList;

    private Sound sound;

    /**
     * 發送廣播，啟動Handler(ping檢測網路品質、上傳offline資料)
     */
    private void sendBroadcastToMainActivityStartHandler() {

        // Uses the same action the activity's receiver listens for. It carries neither net_result
        // nor server_result, so setToolbarPingStatus leaves the icons unchanged if the broadcast
        // reaches it.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra(BROADCAST.HANDELR_PING_AND_UPLOADOFFLINE, true);
        sendBroadcast(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.zxing_capture);

        context = this;

        sound = new  Sound(context);

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);

        toolbar = findViewById(R.id.toolbar);
        net_status = findViewById(R.id.net_status);
        server_status = findViewById(R.id.server_status);

        flashlight = findViewById(R.id.flashlight);
        manual_scan_mode = findViewById(R.id.manual_scan_mode);

        scan_mode = findViewById(R.id.scan_mode);

        // Both icons start at the NONE quality until ping results arrive.
        net_status.setImageResource(PingTask.getResId(this, Quality.TYPE.NET, Quality.NONE));
        server_status.setImageResource(PingTask.getResId(this, Quality.TYPE.SERVER, Quality.NONE));

        ImageView img_manual = findViewById(R.id.img_manual);
        ImageView img_light = findViewById(R.id.img_light);

        // getIdentifier resolves the drawables by name in a fixed package and returns 0 when no
        // such resource exists.
        img_manual.setImageResource(getResources().getIdentifier("btn_enter", "drawable", "com.alvavel.utikiscanner"));
        img_light.setImageResource(getResources().getIdentifier("btn_flash", "drawable", "com.alvavel.utikiscanner"));

        // Initialises capture from the launching intent and the saved state, then starts decoding.
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        user = new LoginData(context);

        setToolBar();
        setToolbarInfo(user);
        // The launching intent may already carry ping results, and these are shown at once.
        setToolbarPingStatus(getIntent());

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.zxing.client.android.SCAN");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Only senders holding this package's SCAN permission reach the receiver.
        // ACTION_BATTERY_CHANGED is sticky, so the current battery state arrives soon after
        // registering. onDestroy unregisters the receiver.
        registerReceiver(mBroadcast, filter, getPackageName() + ".permission.SCAN", null);

        String performanceListJson = SysPrefer.getScanPerformanceList(context);

        if (!performanceListJson.isEmpty()) {

            // A non-empty saved string is parsed as a JSON array of PerformanceParameter.
            scan_performanceParameterList = new Gson().fromJson(performanceListJson, new TypeToken<ArrayList<PerformanceParameter>>() {
            }.getType());

        }

        flashlight.setOnClickListener(onFlashClickListener);
        manual_scan_mode.setOnClickListener(onManualCheckClickListener);

    }

    public ViewGroup getRootView() {

        // Returns the first child of the content frame, the root of the layout set in onCreate.
        return (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);

    }

    /**
     * 設置toolbar
     */
    private void setToolBar() {

        // The empty title leaves only the logo, and a tap anywhere on the toolbar closes the
        // screen.
        toolbar.setTitle("");
        toolbar.setLogo(R.mipmap.ic_goback);
        toolbar.setBackgroundResource(R.color.zxing_possible_result_points);
        toolbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }

        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    /**
     * 設置模式
     */
    private void setToolbarInfo(LoginData loginData) {

        // Without a logged-in user, the manual button is hidden and login mode is shown. Otherwise
        // the saved preferences choose the button's visibility and the mode label.
        if (loginData != null && loginData.getUser() != null) {

            if (SysPrefer.getManualMode(context)) {
                manual_scan_mode.setVisibility(View.VISIBLE);
            } else {
                manual_scan_mode.setVisibility(View.GONE);
            }

            if (SysPrefer.getVeriMode(context)) {
                scan_mode.setText(getString(R.string.zxing_veri_mode));
            } else {
                scan_mode.setText(getString(R.string.zxing_ticket_mode));
            }

        } else {
            manual_scan_mode.setVisibility(View.GONE);
            scan_mode.setText(getString(R.string.zxing_login_mode));
        }

    }

    private OnOneClickListener onFlashClickListener = new OnOneClickListener() {

        @Override
        public void onOneClick(View v) {

            System.gc();

            // Chooses by the scanner manager's state. The preference is saved at once, even though
            // turning on may be delayed or skipped.
            if (CameraSystem.isTurnedOnFlash()) {
                CameraSystem.turnOffFlash(CaptureActivity.this);
                SysPrefer.setFlashlightStatus(CaptureActivity.this, false);
            } else {
                CameraSystem.trunOnFlash(CaptureActivity.this, barcodeScannerView);
                SysPrefer.setFlashlightStatus(CaptureActivity.this, true);
            }

        }

    };

    @Override
    public void onFlashTurnedOn() {

        // Reached from LightRunnable once the torch is on, and re-arms the flash button.
        if (onFlashClickListener != null) {
            onFlashClickListener.resetOneClickListener();
        }

    }

    @Override
    public void onFlashTurnedOff() {

        // Reached from every turnOffFlash call, including those from onPause and initFlashlight.
        if (onFlashClickListener != null) {
            onFlashClickListener.resetOneClickListener();
        }

    }

    private View.OnClickListener onManualCheckClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            System.gc();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.fab_alert_manual_code, null);

            final EditText manual_code = content.findViewById(R.id.edit_text);

            // Uses the five-argument showAlert, so the dialog cannot be dismissed without a
            // button.
            showAlert(context, content, context.getString(R.string.zxing_manual_code),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            System.gc();

                            // An expired login period sends a logout broadcast and closes the
                            // screen before the typed code is read.
                            if (Utils.isExceedLoginPeriod(user.getUser().getWorkerStartTimeInMills(), user.getUser().getWorkerEndTimeInMills())) {

                                DecodeScan.sendBroadcastToLogout(context);
                                finish();
                                return;

                            }

                            // Sent before the empty check, so the offline check runs even for
                            // blank input.
                            sendBroadcastToCheckOffline();

                            String barcodeData = manual_code.getText().toString().trim();

                            if (barcodeData.isEmpty())
                                return;

                            DecodeScan decodeScan = new DecodeScan(
                                    CaptureActivity.this,
                                    context,
                                    user,
                                    scan_performanceParameterList,
                                    getRootView(),
                                    sound);

                            // Verify mode always uses this page, whatever the code's length or
                            // letter.
                            if (SysPrefer.getVeriMode(context)) {
                               // 在檢測模式下，網頁依檢測功能為DI0511_
                                decodeScan.manualVerify(
                                        StaMode.MANUAL_VERIFY.getVal(),
                                        "DI0511_.aspx",
                                        barcodeData.toUpperCase());
                                return;
                            }

                            // The page is chosen by length and first letter. For example,
                            // "A123456789012" (13 characters) keeps DI0512_, "B123456789012" goes
                            // to DI0507_, and any length other than 13 or 15 goes to DI0507_. The
                            // letter test ignores case, as the code is sent upper-cased.
                            String api = "DI0512_.aspx";

                            switch (barcodeData.length()) {

                                case 13:
                                    if (!barcodeData.substring(0, 1).equalsIgnoreCase("A")) {
                                        api = "DI0507_.aspx";
                                    }
                                    break;
                                // A 15-character code follows the same first-letter rule, e.g.
                                // "A12345678901234" keeps DI0512_ and "D12345678901234" goes to
                                // DI0507_.
                                case 15:
                                    if (!barcodeData.substring(0, 1).equalsIgnoreCase("A")) {
                                        api = "DI0507_.aspx";
                                    }
                                    if (barcodeData.substring(0, 1).equalsIgnoreCase("D")) {
                                        api = "DI0507_.aspx";
                                    }
                                    break;

                                default:
                                    api = "DI0507_.aspx";
                                    break;
                            }

                            decodeScan.manualScan(
                                    StaMode.MANUAL.getVal(),
                                    api,
                                    barcodeData.toUpperCase());

                        }

                    },
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            System.gc();
                            // Cancel only closes the dialog; nothing is sent.
                            dialog.dismiss();

                        }

                    });

        }

    };

    /**
     * 發送廣播，做check offline
     */
    private void sendBroadcastToCheckOffline() {

        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        // Only the check_offline flag is set, so the activity's own receiver leaves the status
        // icons as they are.
        intent.putExtra("check_offline", true);
        context.sendBroadcast(intent);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Lets capture add its own state to the same bundle.
        capture.onSaveInstanceState(outState);

    }

    private void setBatteryReminder(Intent intent) {

        // Needs extras; without them no reminder is shown.
        if (intent == null || intent.getExtras() == null)
            return;

        Bundle bundle = intent.getExtras();

        boolean batteryReminder = SysPrefer.getBatteryReminder(context);

        // Does nothing unless the battery reminder is enabled in preferences.
        if (batteryReminder) {

            int level = 0;

            if (bundle.containsKey(BatteryManager.EXTRA_LEVEL)) {
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            }

            int scale = 100;

            if (bundle.containsKey(BatteryManager.EXTRA_SCALE)) {
                scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            }

            // The fraction is scaled and truncated, e.g. level 45 of scale 50 gives 90. A missing
            // level counts as 0, and a missing scale as 100.
            int batteryPct = (int) ((level / (float) scale) * 100);

            int batteryPercent = SysPrefer.getBatteryPercent(context);

            // Shows the reminder when the percentage is at or below the saved threshold, e.g. 90
            // with a threshold of 90.
            if (batteryPct <= batteryPercent) {

                // Shows a new dialog only when none is showing, so repeated battery broadcasts do
                // not stack dialogs.
                if (pwrDialog == null || (pwrDialog != null && !pwrDialog.isShowing())) {

                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View content = inflater.inflate(R.layout.zxing_item_message, null);

                    // The four-argument showAlert may return null; pwrDialog then stays null and
                    // the next low reading tries again.
                    pwrDialog = showAlert(context, content, getString(R.string.zxing_attention), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            System.gc();
                            // Dismisses through the field, the dialog this listener belongs to.
                            pwrDialog.dismiss();

                        }

                    });

                }

            }

        }

    }

    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Both checks run independently on the same intent.
            String action = intent.getAction();

            if ("com.google.zxing.client.android.SCAN".equals(action)) {
                setToolbarPingStatus(intent);
            }

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                setBatteryReminder(intent);
            }

        }

    };

    /**
     * 設置網路及後台伺服器的連線狀態
     */
    private void setToolbarPingStatus(Intent intent) {

        if (intent == null || intent.getExtras() == null)
            return;

        Bundle bundle = intent.getExtras();

        // Icons change only when both results are present. Each is a JSON Quality.
        if (bundle.containsKey("net_result") &&
                bundle.containsKey("server_result")) {

            String net_result = intent.getStringExtra("net_result");
            String server_result = intent.getStringExtra("server_result");

            Gson gson = new Gson();

            Quality quality = gson.fromJson(net_result, Quality.class);
            Quality serverQuality = gson.fromJson(server_result, Quality.class);

            // A result that parses to null shows the NONE icon.
            if (quality == null) {

                if (net_status != null)
                    net_status.setImageResource(PingTask.getResId(this, Quality.TYPE.NET, Quality.NONE));

            } else {

                if (net_status != null)
                    net_status.setImageResource(PingTask.getResId(this,
                            Quality.TYPE.NET,
                            quality));

            }

            if (serverQuality == null) {

                if (server_status != null)
                    server_status.setImageResource(PingTask.getResId(this, Quality.TYPE.SERVER, Quality.NONE));

            } else {

                if (server_status != null)
                    server_status.setImageResource(PingTask.getResId(this, Quality.TYPE.SERVER, serverQuality));

            }

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The scanner view gets each key first; the default handling runs only if it returns
        // false.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);

    }

    /**
     * 初始化，並決定點亮、關閉手電筒
     */
    private void initFlashlight() {

        // Restores the saved flashlight state. turnOffFlash also notifies this activity through
        // onFlashTurnedOff.
        boolean isFlashlightOn = SysPrefer.getFlashlightStatus(this);

        if (isFlashlightOn) {
            CameraSystem.trunOnFlash(this, barcodeScannerView);
        } else {
            CameraSystem.turnOffFlash(this);
        }

    }

    @Override
    public void onCameraCreated(Camera camera) {

        // Called through the CameraManager listener that onResume registers, so the flash and zoom
        // are restored each time a camera is created.
        initFlashlight();

        // Zoom preference read before the bar is configured.
        int zoomLens = SysPrefer.getZoomLens(context);

        final SeekBar mZoomBar = findViewById(R.id.ZoomBar);
        // The max is set before the progress, so a saved value is clamped only to the camera's max
        // zoom. The listener is attached afterwards, so the restored zoom is applied here and not
        // saved again.
        mZoomBar.setMax(camera.getParameters().getMaxZoom());
        mZoomBar.setProgress(zoomLens);
        CameraSystem.setZxingZoom(mZoomBar.getProgress());
        mZoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                // Runs on every change once attached, applying the bar's value and saving it as
                // the new zoom preference.
                CameraSystem.setZxingZoom(mZoomBar.getProgress());
                SysPrefer.setZoomLens(context, mZoomBar.getProgress());

            }

        });

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Capture resumes first; the CameraSystem hookup comes last and returns silently if the
        // camera instance does not exist yet.
        capture.onResume();
        MyApplication.activityResumed();
        // Requests pinging and the offline upload each time the screen returns.
        sendBroadcastToMainActivityStartHandler();
        CameraSystem.setZxingCameraListenerAfterOnResume(barcodeScannerView, this);

    }

    @Override
    protected void onPause() {

        super.onPause();
        capture.onPause();
        MyApplication.activityPaused();
        // The flash preference is left unchanged, so initFlashlight relights the torch when the
        // camera is next created.
        CameraSystem.turnOffFlash(this);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        capture.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mBroadcast);

    }

    /**
     * 顯示對話窗
     */
    private AlertDialog showAlert(
            Context context,
            View alert,
            String title,
            DialogInterface.OnClickListener positiveButton_listener,
            DialogInterface.OnClickListener negativeButton_listener) {

        // The dialog cannot be cancelled, and a button appears only for a non-null listener. Any
        // exception from show is caught and null returned, so callers must allow null.
        AlertDialog alertDialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setView(alert);
        builder.setCancelable(false);

        if (positiveButton_listener != null) {
            builder.setPositiveButton(R.string.zxing_button_ok, positiveButton_listener);
        }

        if (negativeButton_listener != null) {
            builder.setNegativeButton(R.string.cancel, negativeButton_listener);
        }

        try {
            alertDialog = builder.show();
        } catch (Exception e) {
        }

        return alertDialog;

    }

    /**
     * 顯示窗
     */
    private AlertDialog showAlert(
            Context context,
            View alert,
            String title,
            DialogInterface.OnClickListener positiveButton_listener) {

        // Unlike the five-argument form, this dialog stays cancellable, but touches outside it are
        // ignored once shown. It returns null if showing throws.
        AlertDialog alertDialog = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setView(alert);

        if (positiveButton_listener != null) {
            builder.setPositiveButton(R.string.zxing_button_ok, positiveButton_listener);
        }

        try {
            alertDialog = builder.show();
            alertDialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
        }

        return alertDialog;

    }

}
