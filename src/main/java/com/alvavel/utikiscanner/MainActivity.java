/*
 * Runs the scanner's main screen: it logs a staff member in from a scanned QR code, lets them pick
 * today's performances, and sends each scanned ticket to an online check, an offline local check
 * or a verify call, chosen by settings stored in SysPrefer. Scanner results come back through
 * onActivityResult, while a broadcast receiver on the SCAN action lets other screens ask this
 * activity to scan, log out, write a log entry, refresh the offline banner or open order details.
 * While the activity is visible, two handler loops run: one pings network and server about every
 * ten seconds and rebroadcasts the quality, the other tries a silent upload of pending offline
 * tickets every minute when auto upload is on. Pending offline tickets live in the DbLoaclScan
 * database and are uploaded one at a time through a callback chain. A day change, detected from
 * the saved screen-off time, forces a logout, and a password-guarded dialog edits the device
 * settings.
 */
package com.alvavel.utikiscanner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.utikiscanner.Model.SelPerfor;
import com.alvavel.utikiscanner.item.DoSomething;
import com.alvavel.utikiscanner.item.LockService;
import com.alvavel.utikiscanner.item.MyInterface;
import com.alvavel.utikiscanner.item.OfflineData;
import com.alvavel.utikiscanner.item.SelectPerformanceAdapter;
import com.alvavel.utikiscanner.task.CheckNewVerTask;
import com.alvavel.utikiscanner.task.DwnSoundRunnable;
import com.alvavel.utikiscanner.task.DwnSoundUrlTask;
import com.alvavel.utikiscanner.task.GetSacnStatusTask;
import com.alvavel.utikiscanner.task.LoginTask;
import com.alvavel.utikiscanner.task.UpOfflineTicketTask;
import com.alvavel.utikiscanner.task.UpgradeNewVerTask;
import com.alvavel.utikiscanner.task.UploadLogTask;
import com.alvavel.utikiscanner.utils.WebviewUtil;
import com.alvavel.utikiscanner.utils.ZxingUtil;
import com.alvavel.utikiscanner.utils.gcm.DeviceIdFactory;
import com.alvavel.utikiscanner.utils.gcm.GCMCheck;
import com.alvavel.utikiscanner.utils.gcm.RegistrationIntentService;
import com.alvavel.utikiscanner.utils.sys.PermissionUtil;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.library.common.AESUtil;
import com.library.common.CallByRef;
import com.library.common.FileUtil;
import com.library.common.GsonUtil;
import com.library.common.PageUtils;
import com.library.common.SysPrefer;
import com.library.common.TimeUtil;
import com.library.common.Utils;
import com.library.common.model.NetTime;
import com.library.decode.DecodeScan;
import com.library.decode.item.CheckSum2;
import com.library.decode.item.DbLoaclScan;
import com.library.decode.item.JsonDecode;
import com.library.decode.item.LoginData;
import com.library.decode.item.LoginUserParameter;
import com.library.decode.item.MyAlertMessage;
import com.library.decode.item.PerformanceParameter;
import com.library.decode.item.SaveCurrScanLog;
import com.library.decode.item.ScanTicketDecode;
import com.library.decode.item.Sound;
import com.library.decode.item.StaMode;
import com.library.decode.item.StaUpload;
import com.library.decode.item.TicketVerify;
import com.library.log.LogSta;
import com.library.log.LogType;
import com.library.log.SaveLog;
import com.library.log.TopExceptionHandler;
import com.library.ping.MyApplication;
import com.library.ping.task.Connectivity;
import com.library.ping.task.PingTask;
import com.library.ping.task.Quality;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements four listener interfaces so that screen events from the bound LockService, the
 * new-version check, the APK download and the sound URL lookup report back to the matching
 * callbacks in this activity: onScreenOn and onScreenOff, onCheckVerCompleted, onUpgradeCompleted
 * and onDwnSoundUrlCompleted.
 */
public class MainActivity extends AppCompatActivity implements
        LockService.OnScreenReceiverListener,
        CheckNewVerTask.CheckListener,
        UpgradeNewVerTask.UpgradeListener,
        DwnSoundUrlTask.DwnSoundUrlListener
{
    /**
     * Holds the saved login. user.getUser() returning null is the not-logged-in test used by the
     * scan button, onActivityResult and the menu, and dologout clears it by saving an empty
     * string.
     */
    public LoginData user;
    /**
     * Dialog helper created in onCreate before any login handling. Every alert in this class goes
     * through it, so it must exist before the receiver or a click can fire.
     */
    public MyAlertMessage alert;
    /**
     * Performances the next scans are checked against, passed to DecodeScan. It is filled either
     * by the selection dialog's confirm button or by create_empty_performance with a single blank
     * entry, mirrored as JSON in SysPrefer, and emptied by dologout. An empty list makes the scan
     * button reopen the selection dialog when performance checking is on.
     */
    public List<PerformanceParameter> scan_performanceParameterList;
    /**
     * Static reference to this activity, assigned in onCreate. The receiver, the settings dialog
     * and the background threads read SysPrefer and resources through it, so it is only valid
     * after onCreate has run.
     */
    public static Context context;
    public TextView login_status,scan_info,scantext,maintext;
    public Button scanner_btn;
    public Toolbar toolbar;
    /**
     * Rows ticked in the performance selection dialog. The dialog's listener keeps at most one
     * entry per main position, replacing it when a different sub-item is chosen, and getSel and
     * the refresh button read it afterwards. A null or empty map makes the refresh button do
     * nothing.
     */
    public HashMap<SelPerfor, Boolean> selPerforHash;
    private List selPerforList;
    private SelectPerformanceAdapter selectPerformanceAdapter;
    private Button refresh;
    private Sound sound;
    private WebView webview;
    /**
     * Static, so a new instance sees a loop that is already running. A null value means the ping
     * loop is stopped, and startPingHandler returns early while it is non-null, so the loop is
     * never doubled.
     */
    private static Handler pingHandler;
    /**
     * Same null-means-stopped rule as pingHandler, applied to the one-minute offline upload loop.
     */
    private static Handler uploadOfflineHandler;
    /**
     * Last network quality from the ping loop. doScan hands it to the scanner together with
     * serverResult, and both stay null until the first ping finishes.
     */
    private Quality netResult;
    private ImageView net_status;
    private Quality serverResult;
    private ImageView server_status;
    /**
     * Ping started by saveCurrScanLog before each log write. It is kept apart from pingTask so
     * that stopLogPingTask can stop it independently of the status loop.
     */
    private PingTask logPingTask;
    private PingTask pingTask;
    /**
     * Kept so that the frequent battery broadcasts open a new low-battery alert only when the
     * previous one is gone or dismissed.
     */
    private AlertDialog pwrDialog;
    private PermissionUtil permissionUtil;

    /**
     * Handles the two actions registered in onCreate: battery changes, for the low-battery alert,
     * and the SCAN action, whose extras choose one command by key. The keys are tested in order,
     * and only the first one present is acted on.
     */
    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both branches read extras, so an intent without them is dropped here rather than
            // failing on the bundle lookups.
            if (intent == null || intent.getExtras() == null)
                return;

            Bundle bundle = intent.getExtras();

            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())
                    && SysPrefer.getBatteryReminder(MainActivity.context)) {
                // Missing extras fall back to level 0 and scale 100. That gives 0 percent, so the
                // alert fires whenever the reminder is on. Both values are floats, so the division
                // below is not integer division.
                float level = bundle.containsKey(BatteryManager.EXTRA_LEVEL) ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) : 0;
                float scale = bundle.containsKey(BatteryManager.EXTRA_SCALE) ? intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100) : 100;
                // For example, a level of 37 on a scale of 200 gives 37 / 200 * 100 = 18.5,
                // truncated to 18. With a threshold of 20 that is low enough to alert.
                int percent = (int) (level / scale * 100);
                if (percent <= SysPrefer.getBatteryPercent(MainActivity.context)) {
                    if (pwrDialog == null || !pwrDialog.isShowing()) {
                        pwrDialog = alert.showalert(MainActivity.this.getString(R.string.attention),
                                getMsgViewAlram(MainActivity.context, MainActivity.this.getString(R.string.battery_hint), "", ""));
                    }
                }
            }

            // The same action is also sent by sendBroadcastToCaptureActivity, carrying only
            // net_result and server_result extras. None of the keys below match those, so this
            // activity ignores its own ping broadcasts.
            if ("com.google.zxing.client.android.SCAN".equals(intent.getAction())) {
                // Restarts both loops. Each start method returns early if its loop is already
                // running, so repeated requests do not add a second loop.
                if (bundle.containsKey("handler_ping_and_uploadoffline")) {
                    startPingHandler();
                    startUploadOfflineHandler();
                } else if (bundle.containsKey("logout")) {
                    // The alert is built before dologout resets the screen, so the expiry message
                    // is shown over the logged-out view.
                    alert.showalert(context.getString(R.string.error),
                            getMsgViewAlram(MainActivity.context,
                                    context.getString(R.string.exceed_login_period), "", ""));
                    dologout(); //強制登出
                } else if (bundle.containsKey("save_curr_scan_offline_log")) {
                    String logJson = intent.getStringExtra("save_curr_scan_offline_log");
                    // Lets another screen write a scan log through this activity. The extra is a
                    // SaveCurrScanLog as JSON, and a body that Gson turns into null is skipped.
                    SaveCurrScanLog log = new Gson().fromJson(logJson, SaveCurrScanLog.class);
                    if (log == null)
                        return;
                    saveCurrScanLog(
                            log.getLogType(),
                            log.getTraceElement(),
                            log.getStdStatus(),
                            log.getApi(),
                            log.getMsg());
                } else if (bundle.containsKey("scan")) {
                    // Starts the scanner again with the current ping qualities, as the scan button
                    // does, but without the login and performance checks of scanQRListener.
                    doScan();
                }
                else if (bundle.containsKey("check_offline"))
                {
                    Log.e("checkOffline","checkOffline");
                    // Refreshes the pending-offline-ticket banner from the database.
                    checkOffline();
                }
                else if (bundle.containsKey("OrderDetailActivity"))
                {
                    String order_detailjson=intent.getStringExtra("OrderDetailActivity");
                    // Only the order detail text of the TicketVerify JSON is used. An empty or
                    // missing detail is replaced by a localized placeholder before
                    // OrderDetailActivity is opened.
                    String order_detail = new Gson().fromJson(order_detailjson, TicketVerify.class).getOrderDetail();
                    order_detail=(order_detail==null || order_detail.isEmpty())?context.getString(R.string.verify_scan_order_detail_null):order_detail;
                    Intent orderdetail = new Intent(context, OrderDetailActivity.class);
                    orderdetail.putExtra("order_detail", order_detail);
                    startActivity(orderdetail);
                }
            }
        }
    };

    /**
     * Second password accepted by the settings dialog besides the stored manager password. Only
     * this one shows the test/production switch row.
     */
    private String acer_pwd = "<VENDOR_ADMIN_PASSWORD>";

    //系統設定(需先輸入管理密碼)
    private View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds both dialogs up front: the password prompt and the settings view. The
            // settings checkboxes are loaded from SysPrefer now, but nothing is saved until the
            // settings dialog is confirmed. The two seek bars are the exception: they write on
            // every change.
            LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View identiView = factory.inflate(R.layout.fab_alert_identi, null);
            final EditText password = identiView.findViewById(R.id.edit_text);
            final View settAlertView = factory.inflate(R.layout.fab_alert_setting, null);
            final CheckBox chk_switch_official = settAlertView.findViewById(R.id.chk_switch_official);
            final CheckBox chk_examine_pno = settAlertView.findViewById(R.id.chk_examine_pno);
            final CheckBox chk_auto_switch = settAlertView.findViewById(R.id.chk_auto_switch);
            final CheckBox chk_curr_scan_log = settAlertView.findViewById(R.id.chk_curr_scan_log);
            final CheckBox chk_today_status = settAlertView.findViewById(R.id.chk_today_status);
            final CheckBox chk_auto_upload = settAlertView.findViewById(R.id.chk_auto_upload);
            final CheckBox chk_veri_mode = settAlertView.findViewById(R.id.chk_veri_mode);
            final CheckBox chk_manual_mode = settAlertView.findViewById(R.id.chk_manual_mode);
            final CheckBox chk_stop_offline = settAlertView.findViewById(R.id.chk_stop_offline);
            final CheckBox chk_dont_show_timestemp_ui = settAlertView.findViewById(R.id.chk_dont_show_timestemp_ui);
            final CheckBox chk_continue_scan = settAlertView.findViewById(R.id.chk_continue_scan);
            SeekBar bar_continue_scan_delay = settAlertView.findViewById(R.id.bar_continue_scan_delay);
            final TextView txt_continue_scan_delay = settAlertView.findViewById(R.id.txt_continue_scan_delay);
            final CheckBox chk_battery_reminder = settAlertView.findViewById(R.id.chk_battery_reminder);
            SeekBar bar_battery_percent = settAlertView.findViewById(R.id.bar_battery_percent);
            final TextView txt_battery_percent = settAlertView.findViewById(R.id.txt_battery_percent);

            // The three values that need a before/after comparison on confirm are final so the
            // confirm listener can read them. Changing the environment or the performance check
            // logs the user out, and changing offline mode may clear offline data.
            final boolean isSwitchOfficial = SysPrefer.getSwitchOfficial(context);
            final boolean isExaminePno = SysPrefer.getExaminePno(context);
            boolean isAutoSwitch = SysPrefer.getAutoSwitch(context);
            boolean isSaveCurrScanLog = SysPrefer.getSaveCurrScanLog(context);
            final boolean isStopOffline = SysPrefer.getStopOffline(context);
            boolean isTodayTicketStatus = SysPrefer.getTodayTicketStatus(context);
            boolean isAutoUpload = SysPrefer.getAutouplod(context);
            boolean isVeriMode = SysPrefer.getVeriMode(context);
            boolean isManualMode = SysPrefer.getManualMode(context);
            boolean isDontShowTimestampUi = SysPrefer.getDontShowTimestampUi(context);
            boolean isContinueScan = SysPrefer.getContinueScan(context);
            long continueScanDelay = SysPrefer.getContinueScanDelay(context);
            boolean isBatteryReminder = SysPrefer.getBatteryReminder(context);
            int batteryPercent = SysPrefer.getBatteryPercent(context);

            chk_switch_official.setChecked(isSwitchOfficial);
            chk_examine_pno.setChecked(isExaminePno);
            chk_auto_switch.setChecked(isAutoSwitch);
            chk_curr_scan_log.setChecked(isSaveCurrScanLog);
            chk_stop_offline.setChecked(isStopOffline);
            chk_today_status.setChecked(isTodayTicketStatus);
            chk_auto_upload.setChecked(isAutoUpload);
            chk_veri_mode.setChecked(isVeriMode);
            chk_manual_mode.setChecked(isManualMode);
            chk_dont_show_timestemp_ui.setChecked(isDontShowTimestampUi);
            chk_continue_scan.setChecked(isContinueScan);
            // Applies the rule that verify mode excludes continuous scanning from the moment the
            // dialog opens; the listeners below keep it on every change.
            if (isVeriMode)
                chk_continue_scan.setEnabled(false);
            chk_battery_reminder.setChecked(isBatteryReminder);

            //離線模式與自動切換互斥
            chk_stop_offline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offline mode and automatic switching cannot both be on. Ticking offline
                    // unticks and disables auto switch, and unticking it enables auto switch
                    // again.
                    chk_auto_switch.setEnabled(!chk_stop_offline.isChecked());
                    if (chk_stop_offline.isChecked())
                        chk_auto_switch.setChecked(false);
                }
            });
            chk_auto_switch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirror of the rule above: ticking auto switch unticks and disables the
                    // offline box.
                    chk_stop_offline.setEnabled(!chk_auto_switch.isChecked());
                    if (chk_auto_switch.isChecked())
                        chk_stop_offline.setChecked(false);
                }
            });
            //驗票模式不可連續掃描
            chk_veri_mode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning verify mode on unticks and disables continuous scanning. SysPrefer
                    // is also forced to false on confirm, so the rule holds in the stored settings
                    // too.
                    chk_continue_scan.setEnabled(!chk_veri_mode.isChecked());
                    if (chk_veri_mode.isChecked())
                        chk_continue_scan.setChecked(false);
                }
            });

            // Row holding the environment switch and its divider. It is hidden or shown after the
            // password check, depending on which password matched.
            final LinearLayout lin_switch_official_hr = settAlertView.findViewById(R.id.lin_switch_official_hr);
            final LinearLayout lin_switch_official = settAlertView.findViewById(R.id.lin_switch_official);
            lin_switch_official.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row toggles its checkbox, so the whole line responds to a tap.
                    chk_switch_official.setChecked(!chk_switch_official.isChecked());
                }
            });
            settAlertView.findViewById(R.id.lin_examine_pno).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chk_examine_pno.setChecked(!chk_examine_pno.isChecked());
                }
            });
            settAlertView.findViewById(R.id.lin_auto_switch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row respects the disabled state set by the offline box, then
                    // reapplies the exclusivity rule in the other direction.
                    if (chk_auto_switch.isEnabled())
                        chk_auto_switch.setChecked(!chk_auto_switch.isChecked());
                    chk_stop_offline.setEnabled(!chk_auto_switch.isChecked());
                    if (chk_auto_switch.isChecked())
                        chk_stop_offline.setChecked(false);
                }
            });
            settAlertView.findViewById(R.id.lin_curr_scan_log).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chk_curr_scan_log.setChecked(!chk_curr_scan_log.isChecked());
                }
            });
            settAlertView.findViewById(R.id.lin_today_status).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chk_today_status.setChecked(!chk_today_status.isChecked());
                }
            });
            settAlertView.findViewById(R.id.lin_stop_offline).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chk_stop_offline.isEnabled())
                        chk_stop_offline.setChecked(!chk_stop_offline.isChecked());
                    chk_auto_switch.setEnabled(!chk_stop_offline.isChecked());
                    if (chk_stop_offline.isChecked())
                        chk_auto_switch.setChecked(false);
                }
            });
            settAlertView.findViewById(R.id.lin_auto_upload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chk_auto_upload.setChecked(!chk_auto_upload.isChecked());
                }
            });
            settAlertView.findViewById(R.id.lin_veri_mode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the other guarded rows, this one toggles without an enabled check and
                    // then applies the continuous-scan rule.
                    chk_veri_mode.setChecked(!chk_veri_mode.isChecked());
                    chk_continue_scan.setEnabled(!chk_veri_mode.isChecked());
                    if (chk_veri_mode.isChecked())
                        chk_continue_scan.setChecked(false);
                }
            });
            settAlertView.findViewById(R.id.lin_manual_mode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chk_manual_mode.setChecked(!chk_manual_mode.isChecked());
                }
            });
            settAlertView.findViewById(R.id.lin_dont_show_timestemp_ui).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chk_dont_show_timestemp_ui.setChecked(!chk_dont_show_timestemp_ui.isChecked());
                }
            });
            settAlertView.findViewById(R.id.lin_continue_scan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles only while the checkbox is enabled, which is only while verify mode
                    // is off.
                    if (chk_continue_scan.isEnabled())
                        chk_continue_scan.setChecked(!chk_continue_scan.isChecked());
                }
            });
            settAlertView.findViewById(R.id.lin_battery_reminder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chk_battery_reminder.isEnabled())
                        chk_battery_reminder.setChecked(!chk_battery_reminder.isChecked());
                }
            });

            //連續掃描延遲(每格100毫秒)
            String delaySec = String.format("%.1f", continueScanDelay / 1000.0F);
            // The stored delay is in milliseconds. Each seek bar step is 100 ms and the label
            // shows seconds with one decimal, so 1500 ms is step 15 and reads 1.5.
            txt_continue_scan_delay.setText(getString(R.string.delay) + " " + delaySec + " " + getString(R.string.second));
            bar_continue_scan_delay.setProgress((int) (continueScanDelay / 100L));
            bar_continue_scan_delay.setMax(100);
            // The listener is attached after the initial setProgress, so loading the current value
            // does not write it back. Any later move is stored at once, even if the settings
            // dialog is then cancelled or the password is wrong.
            bar_continue_scan_delay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Converts the step to milliseconds; for example, step 7 gives 700 ms and the
                    // label 0.7.
                    long delay = seekBar.getProgress() * 100;
                    String sec = String.format("%.1f", delay / 1000.0F);
                    txt_continue_scan_delay.setText(getString(R.string.delay) + " " + sec + " " + getString(R.string.second));
                    SysPrefer.setContinueScanDelay(context, delay);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The battery threshold is a plain percentage from 0 to 100 on the bar and is saved on
            // every move, like the delay. The receiver compares the current charge against it.
            txt_battery_percent.setText(batteryPercent + "%");
            bar_battery_percent.setProgress(batteryPercent);
            bar_battery_percent.setMax(100);
            bar_battery_percent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    txt_battery_percent.setText(seekBar.getProgress() + "%");
                    SysPrefer.setBatteryPercent(context, seekBar.getProgress());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Password prompt. An empty entry and a wrong entry both show the same error and end
            // the flow. A match with either accepted password opens the settings dialog.
            alert.showalert(getString(R.string.manager_pwd), identiView, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String pwd = password.getText().toString().trim();
                    if (pwd.isEmpty()) {
                        alert.showalert(getString(R.string.manager_pwd),
                                getMsgViewAlram(MainActivity.context, getString(R.string.manager_pwd_error), "", ""));
                        return;
                    }

                    // getAdmin reads and decrypts the stored manager password on each attempt,
                    // falling back to a built-in default when none is stored.
                    if (!pwd.equals(getAdmin()) && !pwd.equals(acer_pwd)) {
                        alert.showalert(getString(R.string.manager_pwd),
                                getMsgViewAlram(MainActivity.context, getString(R.string.manager_pwd_error), "", ""));
                    } else {
                        //切換正式/測試環境只開放給維護密碼
                        if (pwd.equals(acer_pwd)) {
                            lin_switch_official_hr.setVisibility(View.VISIBLE);
                            lin_switch_official.setVisibility(View.VISIBLE);
                        } else {
                            lin_switch_official_hr.setVisibility(View.GONE);
                            lin_switch_official.setVisibility(View.GONE);
                        }

                        // Confirm handler of the settings dialog, where the checkbox values are
                        // written to SysPrefer.
                        alert.showalert(getString(R.string.system_settings), settAlertView, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Compares against the values read when the dialog opened.
                                // Changing the environment or the performance check logs out
                                // before the new values are saved, so the next login happens under
                                // the new setting. If both changed, dologout simply runs twice.
                                if (isSwitchOfficial != chk_switch_official.isChecked())
                                    dologout();
                                if (isExaminePno != chk_examine_pno.isChecked())
                                    dologout();
                                // Offline mode is not among the saves below; it is written only
                                // here or by clearOfflineData. Turning it on is stored directly.
                                // Turning it off is delegated to the dialog in clearOfflineData,
                                // which decides whether the flag ends up false (data deleted) or
                                // stays true.
                                if (isStopOffline != chk_stop_offline.isChecked()) {
                                    if (chk_stop_offline.isChecked())
                                        SysPrefer.setStopOffline(context, true);
                                    else
                                        clearOfflineData();
                                }
                                SysPrefer.setSwitchOfficial(context, chk_switch_official.isChecked());
                                SysPrefer.setExaminePno(context, chk_examine_pno.isChecked());
                                SysPrefer.setAutoSwitch(context, chk_auto_switch.isChecked());
                                SysPrefer.setSaveCurrScanLog(context, chk_curr_scan_log.isChecked());
                                SysPrefer.setTodayTicketStatus(context, chk_today_status.isChecked());
                                SysPrefer.setAutouplod(context, chk_auto_upload.isChecked());
                                SysPrefer.setVeriMode(context, chk_veri_mode.isChecked());
                                SysPrefer.setManualMode(context, chk_manual_mode.isChecked());
                                SysPrefer.setDontShowTimestampUi(context, chk_dont_show_timestemp_ui.isChecked());
                                // Verify mode forces continuous scanning off, whatever the box
                                // shows.
                                if (chk_veri_mode.isChecked())
                                    SysPrefer.setContinueScan(context, false);
                                else
                                    SysPrefer.setContinueScan(context, chk_continue_scan.isChecked());
                                SysPrefer.setBatteryReminder(context, chk_battery_reminder.isChecked());
                                // Refreshes the test-environment tag on the last-scan title and
                                // rebuilds the menu, whose item visibility depends on the
                                // today-status and performance-check settings.
                                setScanInfo();
                                supportInvalidateOptionsMenu();
                            }
                        });
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is started before anything else, so failures during the rest of setup
        // are reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        // Must be assigned before Sound, the file copies and the SysPrefer reads below, which all
        // take this static context.
        context = this;
        sound = new Sound(context);
        // Copies the bundled sound folder from the assets to FileUtil.soundSDCardPath, the same
        // folder dwnloadSound later downloads into.
        FileUtil.copyAssetsFile(context, Sound.Folder, FileUtil.soundSDCardPath);
        FileUtil.exportDatabse(context, "DBLoaclScan");
        scantext = findViewById(R.id.textView1);
        login_status = findViewById(R.id.login_status);
        scan_info = findViewById(R.id.scan_info);
        maintext = findViewById(R.id.maintext);
        toolbar = findViewById(R.id.toolbar);
        webview = findViewById(R.id.webview);
        refresh = findViewById(R.id.refresh);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh re-runs the login call with the credentials of the last doLogin. It
                // therefore needs a selection to show and a login made in this process, since the
                // stored credential fields start empty.
                if (selPerforHash == null || selPerforHash.size() <= 0)
                    return;
                doRefresh(bf_code, platform_code, authentication);
            }
        });

        scanner_btn = findViewById(R.id.scanner);

        net_status = findViewById(R.id.net_status);
        server_status = findViewById(R.id.server_status);
        // The views must be found before this call, since setScanInfo writes into scan_info.
        setScanInfo();
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.logout);
        toolbar.setBackgroundResource(R.color.zxing_possible_result_points);
        // Starts in the logged-out look. loginset below swaps the icon and attaches the logout
        // listener when a saved login exists.
        toolbar.setNavigationOnClickListener(null);
        setSupportActionBar(toolbar);

        // alert and user must exist before loginset, select_performance and checkOffline run.
        alert = new MyAlertMessage(this);
        user = new LoginData(context);

        // A saved login survives restarts. If one exists, the performance dialog opens straight
        // away when performance checking is on; otherwise a blank performance is set up so
        // scanning works without a choice.
        if ((user == null) || (user.getUser() == null)) {
            logoutset();
        } else {
            loginset();
            if (SysPrefer.getExaminePno(context)) {
                select_performance();
            } else {
                create_empty_performance();
            }
        }

        scanner_btn.setOnClickListener(scanQRListener);
        // Startup housekeeping: shows the offline banner if pending tickets exist, then drops
        // local scan rows and scan log files older than seven days.
        checkOffline();
        deleteOldDBData();
        removeOldScanLog();
        findViewById(R.id.gen_qrcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genQRCode();
            }
        });
        findViewById(R.id.fab).setOnClickListener(fabClickListener);
        IntentFilter i = new IntentFilter();
        i.addAction("com.google.zxing.client.android.SCAN");
        i.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The receiver requires senders to hold this app's SCAN permission. It is unregistered in
        // onDestroy.
        registerReceiver(mBroadcast, i, getPackageName() + ".permission.SCAN", null);
        // LockService is started here and stopped in onDestroy. Binding happens separately in
        // onStart, so screen events reach this activity.
        startService(new Intent(getApplicationContext(), LockService.class));
        caughtUncaughtExceptionToCrashLog();
        setGCM();
        // Checks for a new app version, with the result arriving in onCheckVerCompleted. It runs
        // again after each login so that the branch code is included.
        upgradeAPK();

        // Runtime permissions exist from API 23. The answer comes back through
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            permissionUtil = new PermissionUtil(this);
            permissionUtil.requestPermission();
        }
    }

    /**
     * Shows a QR code that identifies this device. Its text is the current day and time, an
     * underscore and the device UUID, encrypted with AESUtil, so a regenerated code differs from
     * second to second. The plain UUID is shown below the code and copied to the clipboard on tap.
     */
    private void genQRCode() {
        LayoutInflater factory =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.alert_gen_qrcode, null);
        ImageView qr_code = view.findViewById(R.id.qrcode);
        TextView aid_status = view.findViewById(R.id.device_sn);
        // Uses the default locale and time zone and gives 8 digits: day of month, hour, minutes
        // and seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("ddHHmmss");
        String dateFormat = sdf.format(new Date());
        String qrcode_text = AESUtil.encrypt(dateFormat + "_" + getUUID(context));
        qr_code.setImageBitmap(ZxingUtil.createQrCode(context, false, false, qrcode_text, ""));
        aid_status.setText(getUUID(context));
        aid_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageUtils.setClipboard(context, getUUID(context));
                Toast.makeText(context, R.string.txt_copy, Toast.LENGTH_SHORT).show();
            }
        });
        alert.showalert(context.getString(R.string.reg_device_sn), view);
    }

    /**
     * Device identifier from DeviceIdFactory, used in the QR code and shown as the device serial.
     */
    public static String getUUID(Context context) {
        return new DeviceIdFactory(context).getDeviceUuid().toString();
    }

    /**
     * Forwards only the request code issued by PermissionUtil, and only when the utility exists,
     * which is on API 23 and later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtil.REQUEST_PERMISSION &&
                permissionUtil != null) {
            permissionUtil.procPermissionResult(permissions, grantResults);
        }
    }

    /**
     * Starts the push registration service when GCMCheck reports usable Play Services; otherwise
     * it only logs.
     */
    private void setGCM() {
        // Check api level 8 (2.2) or higher
        if (Build.VERSION.SDK_INT < 8)
            return;

        GCMCheck gcmCheck = new GCMCheck(this);
        // Check device for Play Services APK.
        if (gcmCheck.checkServices()) {
            Intent regIntent = new Intent(this, RegistrationIntentService.class);
            startService(regIntent);
        } else {
            Log.e("GCM", "No valid Google Play Services APK found.");
        }
    }

    /**
     * Returns CheckSum2's getSumNew value for the input and also writes it to the log.
     */
    public static String genCheckSum(String input) {
        CheckSum2 checkSum2 = new CheckSum2(input);
        Log.e("genCheckSum", checkSum2.getSumNew());
        return checkSum2.getSumNew();
    }

    /**
     * First child of the content frame, which is the root of activity_main; it is passed to
     * DecodeScan.
     */
    public ViewGroup getRootView() {
        return (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Installs TopExceptionHandler as the process-wide default handler for uncaught exceptions.
     */
    private void caughtUncaughtExceptionToCrashLog() {
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
    }

    /**
     * 最後掃描標題
     */
    private void setScanInfo() {
        // Tags the title with the test-environment label whenever the production switch is off.
        // Called at startup and after the settings are saved.
        String last_scan = getString(R.string.last_scan);
        if (!SysPrefer.getSwitchOfficial(context))
            last_scan += " (" + getString(R.string.api_to_test) + ")";

        // Guards against a call made before the view has been found.
        if (scan_info != null)
            scan_info.setText(last_scan);
    }

    public void setToolBarProgress(String progress) {
        TextView upload_progress = findViewById(R.id.upload_progress);
        upload_progress.setText(progress);
    }

    /**
     * Shows upload progress as position/count, for example 0/3 while the first of three tickets
     * uploads. The position shown is zero-based, because onPreExecute passes the chain index.
     */
    public void setToolBarProgress(int i, int size) {
        TextView upload_progress = findViewById(R.id.upload_progress);
        upload_progress.setText("" + i + "/" + size);
    }

    /**
     * Shows the progress row and starts the loading animation. doOffLine calls it before every
     * ticket, so it is repeated for each item of a batch.
     */
    private void enableToolBarProgress() {
        LinearLayout lin_upload_progress = findViewById(R.id.lin_upload_progress);
        lin_upload_progress.setVisibility(View.VISIBLE);

        ImageView img_load = findViewById(R.id.img_load);
        showLoadIcon(img_load, View.VISIBLE);
    }

    private void disableToolBarProgress() {
        LinearLayout lin_upload_progress = findViewById(R.id.lin_upload_progress);
        lin_upload_progress.setVisibility(View.INVISIBLE);

        ImageView img_load = findViewById(R.id.img_load);
        showLoadIcon(img_load, View.INVISIBLE);
    }

    /**
     * The image's drawable must be an AnimationDrawable, or the cast fails. Setting the callback
     * ties frame updates to the view. The animation restarts from the first frame when shown and
     * is stopped when hidden.
     */
    private void showLoadIcon(ImageView img_load, int state) {
        img_load.setVisibility(state);
        AnimationDrawable frame = (AnimationDrawable) img_load.getDrawable();
        frame.setCallback(img_load);

        if (state == View.VISIBLE) {
            frame.setVisible(true, true);
            frame.start();
        } else {
            frame.stop();
            frame.setVisible(false, true);
        }
    }

    /**
     * Reads the encrypted manager password saved at login from the local database and decrypts it.
     * With no row or an empty value it returns the built-in default, the same default doLogin
     * stores when the server sends a blank one. The cursor is closed in finally, even when
     * decryption throws.
     */
    private String getAdmin() {
        DbLoaclScan dbh0 = new DbLoaclScan(this.getBaseContext());
        Cursor c1 = dbh0.getAdmin();
        try {
            if (c1 != null && c1.moveToFirst()) {
                int indexOfValue = c1.getColumnIndex("password");
                String admin = c1.getString(indexOfValue);
                if (admin != null && !admin.isEmpty())
                    return AESUtil.decrypt(admin);
            }
        } finally {
            if (c1 != null) c1.close();
        }
        return "<DEFAULT_MANAGER_PASSWORD>";
    }

    /**
     * Asked when offline mode is turned off. Confirming deletes all offline data, refreshes the
     * banner and clears the flag; cancelling keeps offline mode on. A failure while deleting is
     * swallowed, and the flag then keeps its old value.
     */
    private void clearOfflineData() {
        View msgViewAlram = getMsgViewAlram(context,
                context.getString(R.string.stop_offline_hint), "", "");

        alert.showalert(context.getString(R.string.attention),
                msgViewAlram,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            System.gc();
                            DbLoaclScan dbh0 = new DbLoaclScan(MainActivity.this.getBaseContext());
                            boolean isDelete = dbh0.deleteOfflineData();
                            Log.e("isDelete", isDelete + "");
                            checkOffline();
                            SysPrefer.setStopOffline(context, false);
                        } catch (Exception e) {
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SysPrefer.setStopOffline(context, true);
                    }
                });
    }

    /**
     * Scan button. Without a login it opens the scanner to read a login code. With a login and
     * performance checking on, it refuses when today has no performances, and it opens the
     * selection dialog instead of scanning when nothing is selected yet. With checking off, it
     * resets the list to one blank performance before every scan.
     */
    public View.OnClickListener scanQRListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (user.getUser() == null) { //還沒登入
                    doScan();
                } else {
                    if (SysPrefer.getExaminePno(context)) {
                        if (user.getUser().getPerformance(getToday()).size() == 0) {
                            alert.showalert(context.getString(R.string.error),
                                    getMsgViewAlram(MainActivity.context,
                                            context.getString(R.string.no_performance),
                                            "", ""));
                            return;
                        }

                        if (scan_performanceParameterList == null || scan_performanceParameterList.size() == 0) {
                            select_performance();
                            return;
                        }
                    } else {
                        create_empty_performance();
                    }

                    doScan();
                }
            } catch (Exception e) {
                // Any exception from the checks above is logged, and its message is shown in an
                // alert.
                Log.e("Error", e.getMessage() + "");
                alert.showalert(context.getString(R.string.error),
                        getMsgViewAlram(MainActivity.context, e.getMessage(), "", ""));
            }
        }
    };

    /**
     * Opens the scanner through IntentIntegrator, passing the latest ping qualities, which are
     * null before the first ping completes. The result returns in onActivityResult.
     */
    public void doScan() {
        new IntentIntegrator(this)
                .initiateScan(
                        netResult
                        , serverResult
                );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Refreshes the offline banner first, since the previous scan may have stored an offline
        // ticket.
        checkOffline();
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // A null result means the returned activity result was not a scanner result.
        if (scanResult == null) {
            alert.showalert(R.string.error,
                    getMsgViewAlram(MainActivity.context, context.getString(R.string.scanerror), "", ""));
            return;
        }
        String contents = scanResult.getContents();
        // No contents means the scan was cancelled, so nothing is shown.
        if (contents == null)
            return;

        // Before login, any scanned text is treated as a login code.
        if (user.getUser() == null) { //還沒登入
            checkLoginFormat(contents);
        } else {
            // The login is valid only within the worker start and end times. Outside that window
            // the user is logged out before the ticket is processed.
            if (Utils.isExceedLoginPeriod(user.getUser().getWorkerStartTimeInMills(), user.getUser().getWorkerEndTimeInMills())) {
                alert.showalert(context.getString(R.string.error),
                        getMsgViewAlram(MainActivity.context,
                                context.getString(R.string.exceed_login_period), "", ""));
                dologout(); //強制登出
                return;
            }
            // DecodeScan gets the selected performances, the root view and the sound player. Which
            // of its methods runs is chosen by the settings in this order: verify mode, forced
            // offline mode, online mode without auto switching, then automatic switching.
            DecodeScan scan = new DecodeScan(this, MainActivity.context, user, scan_performanceParameterList, getRootView(), sound);
            // Verify mode always calls the verify API, with no time lookup.
            if (SysPrefer.getVeriMode(MainActivity.context)) {
                scan.scanVerify(StaMode.SCAN_VERIFY.getVal(), "DI0511_.aspx",
                        contents);
            }
            else if (SysPrefer.getStopOffline(MainActivity.context)) {
                // Forced offline mode checks the ticket locally and passes a fixed note instead of
                // a network time.
                scan.offlineScan(StaMode.OFFLINE_SCAN.getVal(),
                        contents,
                        "離線模式不取得網路時間");
            }
            else if (!SysPrefer.getAutoSwitch(MainActivity.context)) {
                // Online mode without auto switching. A spinner that cannot be cancelled by
                // touching outside it is shown while TimeUtil fetches the network time. The scan
                // runs either way: with the time formatted as dd HH:mm:ss, or with a fixed note
                // when the lookup fails.
                ProgressDialog progressDialog = new ProgressDialog(MainActivity.context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(context.getString(R.string.data_lodding));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                TimeUtil.getNetTime(progressDialog, this, new TimeUtil.NetTimeListener() {
                    @Override
                    public void onNetTimeOK(NetTime netTime) {
                        String local_time = TimeUtil.getStrDate("dd HH:mm:ss",
                                TimeUtil.getCalDate(netTime.getNetTimeInMills()));
                        gotoOnlineScan(StaMode.ONLINE_SCAN.getVal(), scan, contents, local_time);
                    }

                    @Override
                    public void onNetTimeFail() {
                        gotoOnlineScan(StaMode.ONLINE_SCAN.getVal(), scan, contents,
                                "暫時無法取得網路時間");
                    }
                });
            }
            else {
                // Auto switching decides by the last stored ping qualities. Only when both network
                // and server count as OK (getPingSta counts BUSY as OK) does it go online;
                // otherwise the ticket is checked offline under the auto-switch status.
                CallByRef<LogSta> netRef = new CallByRef<>(LogSta.NET_NONE);
                CallByRef<LogSta> serverRef = new CallByRef<>(LogSta.SERVER_NONE);
                getPingSta(netRef, serverRef);
                if (netRef.get() == LogSta.NET_OK && serverRef.get() == LogSta.SERVER_OK) {
                    ProgressDialog progressDialog = new ProgressDialog(MainActivity.context);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(context.getString(R.string.data_lodding));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    TimeUtil.getNetTime(progressDialog, this, new TimeUtil.NetTimeListener() {
                        @Override
                        public void onNetTimeOK(NetTime netTime) {
                            String local_time = TimeUtil.getStrDate("dd HH:mm:ss",
                                    TimeUtil.getCalDate(netTime.getNetTimeInMills()));
                            gotoOnlineScan(StaMode.AUTO_SWITCH_ONLINE_SCAN.getVal(), scan, contents, local_time);
                        }

                        @Override
                        public void onNetTimeFail() {
                            gotoOnlineScan(StaMode.AUTO_SWITCH_ONLINE_SCAN.getVal(), scan, contents,
                                    "自動切換暫時無法取得網路時間");
                        }
                    });
                }
                else {
                    scan.offlineScan(StaMode.AUTO_SWITCH_OFFLINE_SCAN.getVal(),
                            contents,
                            "自動切換離線模式不取得網路時間");
                }
            }
        }
    }

    /**
     * Chooses the online API by the code's length and first letter. A 13- or 15-character code
     * starting with A goes to DI0512_.aspx, and every other code goes to DI0507_.aspx. For
     * example, a 13-character code starting with B and a 14-character code starting with A both
     * use DI0507_.aspx.
     */
    private void gotoOnlineScan(String scanSta, DecodeScan scan, String contents, String local_time) {
        String api;
        if (contents.length() != 13) {
            if (contents.length() == 15) {
                if (!contents.substring(0, 1).equals("A")) {
                    api = "DI0507_.aspx";
                }
                else if (contents.substring(0, 1).equals("D")) {
                    api = "DI0507_.aspx";
                }
                else {
                    api = "DI0512_.aspx";
                }
            } else {
                api = "DI0507_.aspx";
            }
        } else {
            if (!contents.substring(0, 1).equals("A")) {
                api = "DI0507_.aspx";
            }
            else {
                api = "DI0512_.aspx";
            }
        }

        scan.onlineScan(scanSta, api, contents, local_time);
    }

    /**
     * Splits the login code on commas. Two parts are bf_code and authentication, with the
     * new-format flag on. Three parts are bf_code, platform_code and authentication. Any other
     * count sends the whole text as authentication with empty codes. For example, X,P,T logs in
     * with X, P and T, while text without commas is one part and takes the last branch.
     * String.split drops trailing empty parts, so X,T, counts as two.
     */
    private void checkLoginFormat(String login) {
        String[] loginArray = login.split(",");
        String bf_code = loginArray[0];
        String platform_code = "";
        String authentication;
        if (loginArray.length == 2) {
            MyApplication.setNewLoginFromat(true);
            authentication = loginArray.length > 1 ? loginArray[1] : "";
            doLogin(bf_code, "", authentication);
        } else if (loginArray.length == 3) {
            MyApplication.setNewLoginFromat(false);
            platform_code = loginArray.length > 1 ? loginArray[1] : "";
            authentication = loginArray.length > 2 ? loginArray[2] : "";
            doLogin(bf_code, platform_code, authentication);
        } else {
            MyApplication.setNewLoginFromat(false);
            doLogin("", "", login);
        }
    }

    /**
     * Credentials of the last online login attempt, kept so the refresh button can repeat the same
     * login call. They are set before the result is known and are not persisted.
     */
    private String bf_code = "", platform_code = "", authentication = "";

    /**
     * When offline, the failure is logged, and the alert's confirm button reopens the scanner so
     * another code can be tried. The same retry alert follows every failure callback of LoginTask
     * below.
     */
    private void doLogin(String bf_code, String platform_code, String authentication) {
        if (!Connectivity.isInternetOn(context)) {
            // new Exception().getStackTrace()[0] captures the location where the exception object
            // is created, so the log records this method as its source.
            saveCurrScanLog(
                    LogType.SCAN,
                    new Exception().getStackTrace()[0],
                    "doLogin",
                    "",
                    context.getString(R.string.no_network_connection));

            showAlertAndDoScan(context.getString(R.string.error),
                    getMsgViewAlram(context, context.getString(R.string.no_network_connection), "", ""));
        }
        else {
            this.bf_code = bf_code;
            this.platform_code = platform_code;
            this.authentication = authentication;

            // LoginTask reports through DoSomething. The two exception callbacks and the int and
            // String action overloads are failures; action(Object, String) carries the login
            // response.
            new LoginTask(context, bf_code, platform_code, authentication, new DoSomething() {
                @Override
                public void onExecutionException(String api, String msg) {
                    saveCurrScanLog(
                            LogType.SCAN,
                            new Exception().getStackTrace()[0],
                            "doLogin",
                            api, msg);

                    showAlertAndDoScan(MainActivity.this.getString(R.string.error),
                            getMsgViewAlram(MainActivity.context,
                                    MainActivity.this.getString(R.string.exec_exception), "", ""));
                }

                @Override
                public void onTimeoutException(String api) {
                    saveCurrScanLog(
                            LogType.SCAN,
                            new Exception().getStackTrace()[0],
                            "doLogin",
                            api,
                            MainActivity.this.getString(R.string.timeout));

                    showAlertAndDoScan(MainActivity.this.getString(R.string.error),
                            getMsgViewAlram(MainActivity.context,
                                    MainActivity.this.getString(R.string.timeout), "", ""));
                }

                @Override
                public void action(int sta, String api) {
                    saveCurrScanLog(
                            LogType.SCAN,
                            new Exception().getStackTrace()[0],
                            "doLogin",
                            api,
                            MainActivity.this.getString(R.string.sys_error));

                    showAlertAndDoScan(MainActivity.this.getString(R.string.error),
                            getMsgViewAlram(MainActivity.context,
                                    MainActivity.this.getString(R.string.sys_error), "", ""));
                }

                @Override
                public void action(String msg, String api) {
                    saveCurrScanLog(
                            LogType.SCAN,
                            new Exception().getStackTrace()[0],
                            "doLogin",
                            api,
                            msg);

                    showAlertAndDoScan(MainActivity.this.getString(R.string.error),
                            getMsgViewAlram(MainActivity.context, msg, "", ""));
                }

                @Override
                public void action(Object obj, String api) {
                    saveCurrScanLog(
                            LogType.SCAN,
                            new Exception().getStackTrace()[0],
                            "doLogin",
                            api,
                            obj.toString());

                    // On success the raw response is saved as the login. The manager password from
                    // it then replaces the stored one, encrypted, with the built-in default used
                    // when the server sends a blank value. getAdmin reads it back for the settings
                    // dialog.
                    user.saveData(obj.toString());
                    DbLoaclScan dbh0 = new DbLoaclScan(MainActivity.this.getBaseContext());
                    dbh0.deleteAdmin();
                    String admin = user.getUser().getMgrPwd().trim();
                    admin = (admin.isEmpty()) ? "<DEFAULT_MANAGER_PASSWORD>" : admin;
                    String insertdata = AESUtil.encrypt(admin);
                    dbh0.insertAdmin(insertdata);
                    loginset();
                    alert.showalert(MainActivity.this.getString(R.string.login),
                            MainActivity.this.getString(R.string.wellcome) + user.getUser().getStaff_name() + MainActivity.this.getString(R.string.login),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After the welcome dialog is confirmed, pending offline
                                    // tickets are offered for upload first. Then the performance
                                    // choice opens when checking is on, unless today has no
                                    // performances.
                                    upofflineTicket(OfflineUploadType.Force.getVal());
                                    if (SysPrefer.getExaminePno(context)) {
                                        if (user != null && user.getUser() != null && user.getUser().getPerformance(getToday()).size() == 0) {
                                            alert.showalert(MainActivity.this.getString(R.string.error),
                                                    getMsgViewAlram(MainActivity.context,
                                                            MainActivity.this.getString(R.string.no_performance), "", ""));
                                            return;
                                        }
                                        select_performance();
                                    }
                                }
                            });
                    // Repeats the version check now that the logged-in user's branch code is
                    // known.
                    upgradeAPK();
                }
            }).execute();
        }
    }

    /**
     * Repeats the last login call to fetch fresh performance data, then rebuilds the page from the
     * rows currently ticked and shows it in the web view. Failures only show an alert, without
     * reopening the scanner.
     */
    private void doRefresh(String bf_code, String platform_code, String authentication) {
        if (!Connectivity.isInternetOn(context)) {
            saveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], "doLogin", "",
                    context.getString(R.string.no_network_connection));

            showAlert(context.getString(R.string.error),
                    getMsgViewAlram(context, context.getString(R.string.no_network_connection), "", ""));
        } else {
            this.bf_code = bf_code;
            this.platform_code = platform_code;
            this.authentication = authentication;
            new LoginTask(context, bf_code, platform_code, authentication, new DoSomething() {
                @Override
                public void onExecutionException(String api, String msg) {
                    Log.e("doRefresh", "111111111");
                    saveCurrScanLog(
                            LogType.SCAN,
                            new Exception().getStackTrace()[0],
                            "doLogin",
                            api,
                            msg);

                    showAlert(MainActivity.this.getString(R.string.error),
                            getMsgViewAlram(MainActivity.context,
                                    MainActivity.this.getString(R.string.exec_exception), "", ""));
                }

                @Override
                public void onTimeoutException(String api) {
                    Log.e("doRefresh", "22222222222");
                    saveCurrScanLog(
                            LogType.SCAN,
                            new Exception().getStackTrace()[0],
                            "doLogin",
                            api,
                            MainActivity.this.getString(R.string.timeout));

                    showAlert(MainActivity.this.getString(R.string.error),
                            getMsgViewAlram(MainActivity.context,
                                    MainActivity.this.getString(R.string.timeout), "", ""));
                }

                @Override
                public void action(int sta, String api) {
                    Log.e("doRefresh", "3333333333");
                    saveCurrScanLog(
                            LogType.SCAN,
                            new Exception().getStackTrace()[0],
                            "doLogin",
                            api,
                            MainActivity.this.getString(R.string.sys_error));

                    showAlert(MainActivity.this.getString(R.string.error),
                            getMsgViewAlram(MainActivity.context,
                                    MainActivity.this.getString(R.string.sys_error), "", ""));
                }

                @Override
                public void action(String msg, String api) {
                    Log.e("doRefresh", "444444444444");
                    saveCurrScanLog(
                            LogType.SCAN,
                            new Exception().getStackTrace()[0],
                            "doLogin",
                            api,
                            msg);

                    showAlert(MainActivity.this.getString(R.string.error),
                            getMsgViewAlram(MainActivity.context, msg, "請重新登入才能使用此功能", ""));
                }

                @Override
                public void action(Object obj, String api) {
                    saveCurrScanLog(
                            LogType.SCAN,
                            new Exception().getStackTrace()[0],
                            "doRefresh",
                            api,
                            obj.toString());

                    // The response is decoded through a separate LoginData instance rather than
                    // through user.
                    LoginData tempData = new LoginData(context);
                    LoginUserParameter parameter = tempData.deLogindata(obj.toString()).getUser();
                    String content = getSel(parameter);
                    WebviewUtil.setContent(webview, false, content, 150);
                    Log.e("doRefresh", content);
                }
            }).execute();
        }
    }

    /**
     * Joins the HTML of each ticked row, adding an <hr> after each non-empty piece. subPos -1
     * means the whole performance; any other value is a sub-item index. HashMap iteration order is
     * not defined, so the sections need not follow the list order.
     */
    private String getSel(LoginUserParameter parameter) {
        StringBuffer sb = new StringBuffer();
        Iterator iter = selPerforHash.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            SelPerfor key = (SelPerfor) entry.getKey();
            Boolean val = (Boolean) entry.getValue();
            Log.e("getSel sel1", key.mainPos + " " + key.subPos + " " + key.performance_no);
            Log.e("getSel sel2", key.html_string + "<<");
            if (val == true) {
                if (key.subPos == -1) {
                    String hr = getHtmlString(key.performance_no, key.mainPos, parameter);
                    if (!hr.isEmpty()) {
                        hr += "<hr>";
                    }
                    sb.append(hr);
                } else {
                    String hr = getHtmlString(key.performance_no, key.mainPos, key.subPos, parameter);
                    if (!hr.isEmpty()) {
                        hr += "<hr>";
                    }
                    sb.append(hr);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the HTML of the first performance whose number matches, or an empty string when none
     * does.
     */
    private String getHtmlString(String performance_no, int i, LoginUserParameter parameter) {
        List<PerformanceParameter> performancelist = parameter.getPerformance();
        for (int mainPos = 0; mainPos < performancelist.size(); mainPos++) {
            if (performancelist.get(mainPos).getPerformance_no().equals(performance_no)) {
                return performancelist.get(mainPos).getHtml_string();
            }
        }
        return "";
    }

    /**
     * Searches performances with a matching number and returns the HTML of sub-item subPos of the
     * first one that has that many sub-items. Returns an empty string when none does.
     */
    private String getHtmlString(String performance_no, int mainPos, int subPos, LoginUserParameter parameter) {
        List<PerformanceParameter> performancelist = parameter.getPerformance();
        for (int i = 0; i < performancelist.size(); i++) {
            if (performancelist.get(i).getPerformance_no().equals(performance_no)) {
                List<PerformanceParameter.TicketSubItemBean> list1 = performancelist.get(i).getTicketSubItem();
                for (int j = 0; j < list1.size(); j++) {
                    if (j == subPos) {
                        return list1.get(j).getHtml_string();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Error alert whose confirm reopens the scanner. The login flow uses it so that a failed login
     * goes straight back to scanning.
     */
    private AlertDialog showAlertAndDoScan(String title, View view) {
        return alert.showalert(title, view, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doScan();
            }
        }, null, null, R.string.confirm, 0, 0);
    }

    /**
     * Same alert, with a confirm button that does nothing.
     */
    private AlertDialog showAlert(String title, View view) {
        return alert.showalert(title, view, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }, null, null, R.string.confirm, 0, 0);
    }

    /**
     * Item visibility follows the settings. Calling supportInvalidateOptionsMenu after the
     * settings are saved makes this run again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        boolean todayTicketStatus = SysPrefer.getTodayTicketStatus(context);
        boolean examinePno = SysPrefer.getExaminePno(context);
        menu.findItem(R.id.today_scan_status).setVisible(todayTicketStatus);
        menu.findItem(R.id.select_show).setVisible(examinePno);
        menu.findItem(R.id.upload_log).setVisible(false); //「上傳Log紀錄」不使用
        return true;
    }

    /**
     * Menu actions. The items that need a login check user.getUser() themselves, because the menu
     * stays available while logged out.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e("MainActivity", "onOptionsItemSelected");

        switch (item.getItemId()) {
            case R.id.about:
                String strVersionName = Utils.getVersionName(context);
                alert.showalert(getString(R.string.about), getString(R.string.version) + " " + strVersionName);
                break;
            case R.id.histroy_scan:
                Intent intent = new Intent(context, HistoryActivity.class);
                startActivity(intent);
                break;
            case R.id.select_show:
                if ((user != null) && (user.getUser() != null)) {
                    if (user.getUser().getPerformance(getToday()).size() == 0) {
                        alert.showalert(getString(R.string.error),
                                getMsgViewAlram(MainActivity.context, getString(R.string.no_performance), "", ""));
                    } else {
                        select_performance();
                    }
                } else {
                    alert.showalert(getString(R.string.error),
                            getMsgViewAlram(MainActivity.context, getString(R.string.please_login), "", ""));
                }
                break;
            case R.id.today_scan_status:
                if ((user != null) && (user.getUser() != null)) {
                    showScanStatus();
                } else {
                    alert.showalert(getString(R.string.error),
                            getMsgViewAlram(MainActivity.context, getString(R.string.please_login), "", ""));
                }
                break;
            // Choice type: ask before uploading, and report when there is nothing to upload.
            case R.id.upload_offline_ticket:
                upofflineTicket(OfflineUploadType.Choice.getVal());
                break;
            case R.id.upload_log:
                doUploadLogByFtp();
                break;
            case R.id.download_sound:
                dwnloadSound();
                break;
        }
        return true;
    }

    /**
     * Runs UploadLogTask and maps each result to an alert, dismissing the task's progress dialog
     * first. Success uses a plain message, without the vibration and beep that the error views
     * trigger.
     */
    private void doUploadLogByFtp() {
        if (!Connectivity.isInternetOn(context)) {
            alert.showalert(getString(R.string.upload_log),
                    getMsgViewAlram(MainActivity.context, getString(R.string.no_network_connection), "", ""));
        } else {
            new UploadLogTask(context, new UploadLogTask.UploadLogListener() {
                @Override
                public void onUploadLogCompleted(ProgressDialog progressDialog, UploadLogTask.TaskResult ret) {
                    progressDialog.dismiss();

                    switch (ret) {
                        case FORMAT_ERR:
                            alert.showalert(getString(R.string.upload_log),
                                    getMsgViewAlram(MainActivity.context, getString(R.string.upload_log_fmt_err), "", ""));
                            break;
                        case ZIP_NO_LOG:
                            alert.showalert(getString(R.string.upload_log),
                                    getMsgViewAlram(MainActivity.context, getString(R.string.upload_log_notfound), "", ""));
                            break;
                        case ZIP_ERROR:
                            alert.showalert(getString(R.string.upload_log),
                                    getMsgViewAlram(MainActivity.context, getString(R.string.upload_log_zipcre_err), "", ""));
                            break;
                        case UPLOAD_CONN_ERR:
                            alert.showalert(getString(R.string.upload_log),
                                    getMsgViewAlram(MainActivity.context, getString(R.string.upload_log_conn_err), "", ""));
                            break;
                        case UPLOAD_ERR:
                            alert.showalert(getString(R.string.upload_log),
                                    getMsgViewAlram(MainActivity.context, getString(R.string.upload_log_err), "", ""));
                            break;
                        case UPLOAD_ALREADY_EXIST:
                            alert.showalert(getString(R.string.upload_log),
                                    getMsgViewAlram(MainActivity.context, getString(R.string.upload_log_exist), "", ""));
                            break;
                        case UPLOAD_SUCC:
                            alert.showalert(getString(R.string.upload_log),
                                    getString(R.string.upload_log_succ),
                                    null, null, null, R.string.confirm, 0, 0);
                            break;
                    }
                }
            }).execute();
        }
    }

    /**
     * Asks DI0515_.aspx for the sound URLs of the logged-in user's branch, with the sound folder
     * as the target. The answer comes back in onDwnSoundUrlCompleted.
     */
    private void dwnloadSound() {
        if (!Connectivity.isInternetOn(context)) {
            alert.showalert(getString(R.string.dwnload_sound),
                    getMsgViewAlram(MainActivity.context, getString(R.string.no_network_connection), "", ""));
        } else {
            if (user != null && user.getUser() != null) {
                String bf_code = user.getUser().getBf_code();
                new DwnSoundUrlTask(context,
                        "DI0515_.aspx",
                        bf_code,
                        FileUtil.soundSDCardPath).execute();
            } else {
                alert.showalert(getString(R.string.dwnload_sound),
                        getMsgViewAlram(MainActivity.context, getString(R.string.please_login), "", ""));
            }
        }
    }

    /**
     * DO_DOWNLOAD passes the still-open progress dialog on to the download thread. Every other
     * result closes it here and shows the matching error.
     */
    @Override
    public void onDwnSoundUrlCompleted(ProgressDialog progressDialog,
                                       DwnSoundUrlTask.TaskResult ret,
                                       String msg,
                                       ArrayList<String> urls) {
        switch (ret) {
            case DO_DOWNLOAD:
                doDwnSound(progressDialog, urls);
                break;
            case NOT_ESTALISH_SOUND_LINK:
                if (progressDialog != null)
                    progressDialog.dismiss();
                alert.showalert(getString(R.string.dwnload_sound),
                        getMsgViewAlram(MainActivity.context, getString(R.string.not_establish_sound_link), "", ""));
                break;
            case JSONEXCEPTION:
                if (progressDialog != null)
                    progressDialog.dismiss();
                alert.showalert(getString(R.string.dwnload_sound),
                        getMsgViewAlram(MainActivity.context, getString(R.string.sys_error), "", ""));
                break;
            case API_ERROR:
                if (progressDialog != null)
                    progressDialog.dismiss();
                alert.showalert(getString(R.string.dwnload_sound),
                        getMsgViewAlram(MainActivity.context, msg, "", ""));
                break;
            case TIMEOUT:
                if (progressDialog != null)
                    progressDialog.dismiss();
                alert.showalert(getString(R.string.dwnload_sound),
                        getMsgViewAlram(MainActivity.context, getString(R.string.timeout), "", ""));
                break;
            case EXECEXCEPTION:
                if (progressDialog != null)
                    progressDialog.dismiss();
                alert.showalert(getString(R.string.dwnload_sound),
                        getMsgViewAlram(MainActivity.context, getString(R.string.exec_exception), "", ""));
                break;
        }
    }

    /**
     * The downloads run on a plain thread that receives the progress dialog and the alert helper.
     */
    private void doDwnSound(ProgressDialog progressDialog, ArrayList<String> urls) {
        DwnSoundRunnable runnable = new DwnSoundRunnable(context, progressDialog, alert, urls);
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * The branch code stays empty before login.
     */
    private void upgradeAPK() {
        String bf_code = "";
        if (user != null && user.getUser() != null)
            bf_code = user.getUser().getBf_code();

        new CheckNewVerTask(this, bf_code).execute();
    }

    /**
     * Only DO_UPDATE is handled, so other results produce nothing. Choosing yes starts the
     * download unless either version string is empty.
     */
    @Override
    public void onCheckVerCompleted(CheckNewVerTask.TaskResult result, String strNewVerOrg, String strNewVer) {
        switch (result) {
            case DO_UPDATE:
                String msg = String.format(getResources().getString(R.string.is_upgrade),
                        strNewVerOrg);

                alert.showalert(R.string.upgrade, msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (strNewVerOrg.isEmpty() || strNewVer.isEmpty())
                                    return;

                                new UpgradeNewVerTask(context, strNewVerOrg, strNewVer).execute();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        },
                        null,
                        R.string.yes, R.string.no, 0);
                break;
        }
    }

    /**
     * DO_UPDATE installs the downloaded APK when a path was returned; the other handled results
     * show an alert.
     */
    @Override
    public void onUpgradeCompleted(UpgradeNewVerTask.TaskResult result, String apkFilePath) {
        switch (result) {
            case DO_UPDATE:
                if (!apkFilePath.isEmpty()) {
                    FileUtil.installApk(context, apkFilePath);
                }
                break;
            case DWN_APK_FAILED:
                alert.showalert(getString(R.string.upgrade),
                        getMsgViewAlram(MainActivity.context,
                                getString(R.string.upgrade_fail), "", ""));
                break;
            case VERSION_NOT_EQUAL:
                alert.showalert(getString(R.string.upgrade),
                        getMsgViewAlram(MainActivity.context,
                                getString(R.string.upgrade_ver_unequal), "", ""));
                break;
            case TIMEOUT:
                alert.showalert(getString(R.string.upgrade),
                        getMsgViewAlram(MainActivity.context,
                                getString(R.string.timeout), "", ""));
                break;
        }
    }

    /**
     * Used when performance checking is off. A single empty PerformanceParameter keeps the list
     * passed to DecodeScan from being empty, and the list is persisted like a real selection.
     */
    private void create_empty_performance() {
        PerformanceParameter pp = new PerformanceParameter();
        scan_performanceParameterList = new ArrayList<PerformanceParameter>();
        scan_performanceParameterList.add(pp);
        String performanceParameterListJson = new Gson().toJson(scan_performanceParameterList);
        SysPrefer.setScanPerformanceList(context, performanceParameterListJson);
    }

    /**
     * Kept so that screenOnLogout can close the selection dialog when the day changes.
     */
    private AlertDialog select_performance_alert;

    /**
     * Starts a fresh selection each time it opens, so earlier ticks are discarded. Confirm turns
     * the ticked rows into scan_performanceParameterList and the page shown in the web view.
     * Cancel does nothing, the third button asks to log out, and the key listener closes the
     * dialog on any key.
     */
    private void select_performance() {
        final ListView listView = new ListView(this);
        selPerforHash = new HashMap<SelPerfor, Boolean>();
        // Requires a login. Today's date as yyyyMMdd selects the performances.
        final List<PerformanceParameter> performancelist = user.getUser().getPerformance(getToday());
        // The Gson round trip gives the adapter separate copies, so the setSelected calls on
        // confirm change these copies and not the list returned by user.getUser().
        String json = new Gson().toJson(performancelist);
        ArrayList<PerformanceParameter> performanceArrayList = GsonUtil.jsonToArrayList(json, PerformanceParameter.class);

        selectPerformanceAdapter = new SelectPerformanceAdapter(true, this, performanceArrayList, 0, new MyInterface() {
            @Override
            public void action(boolean yn, int mainPos, int subPos, String performance_no, String html_string) {
                SelPerfor selPerfor = new SelPerfor();
                selPerfor.mainPos = mainPos;
                selPerfor.subPos = subPos;
                selPerfor.performance_no = performance_no;
                selPerfor.html_string = html_string;
                Log.e("action xxxx", "action xxxx");
                // Ticking a row replaces any entry with the same main position, so a performance
                // holds at most one chosen sub-item, and this listener stores only true. Unticking
                // removes that main position's entry. Stopping at the first match is enough,
                // because the rule keeps one entry per position.
                if (yn == true) {
                    Iterator iter = selPerforHash.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        if (((SelPerfor) entry.getKey()).mainPos == mainPos) {
                            iter.remove();
                            Log.e("action1 rem", ((SelPerfor) entry.getKey()).mainPos + " " + ((SelPerfor) entry.getKey()).subPos);
                            break;
                        }
                    }
                    Log.e("action1 put", selPerfor.mainPos + " " + selPerfor.subPos + " " + yn);
                    selPerforHash.put(selPerfor, yn);
                } else {
                    Iterator iter = selPerforHash.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        if (((SelPerfor) entry.getKey()).mainPos == mainPos) {
                            Log.e("action2 rem", ((SelPerfor) entry.getKey()).mainPos + " " + ((SelPerfor) entry.getKey()).subPos);
                            iter.remove();
                            break;
                        }
                    }
                }
            }
        });
        listView.setAdapter(selectPerformanceAdapter);

        select_performance_alert = alert.showNoKeyBackAlert(getString(R.string.select_show),
                listView,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rebuilt from scratch on every confirm.
                        scan_performanceParameterList = new ArrayList<PerformanceParameter>();
                        StringBuffer stringBuffer = new StringBuffer();

                        Iterator iter = selPerforHash.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            SelPerfor key = (SelPerfor) entry.getKey();
                            Boolean val = (Boolean) entry.getValue();

                            Log.e("already sel1", key.mainPos + " " + key.subPos);
                            Log.e("already sel2", key.html_string + "<<");

                            // Non-empty HTML pieces get an <hr> separator; empty ones add nothing.
                            if (key.html_string.isEmpty()) {
                                stringBuffer.append(key.html_string);
                            } else {
                                stringBuffer.append(key.html_string + "<hr>");
                            }

                            // mainPos indexes the adapter's copy built above.
                            PerformanceParameter pp = (PerformanceParameter) listView.getAdapter().getItem(key.mainPos);
                            List<PerformanceParameter.TicketSubItemBean> subitem = pp.getTicketSubItem();
                            // A performance with sub-items is added when any of its sub-items is
                            // marked selected, the chosen one having just been marked. A
                            // performance without sub-items is added when its stored value is
                            // true.
                            if (subitem != null && subitem.size() > 0) {
                                for (int i = 0; i < subitem.size(); i++) {
                                    if (i == key.subPos)
                                        subitem.get(i).setSelected(true);
                                }
                                boolean conti = false;
                                for (int i = 0; i < subitem.size(); i++) {
                                    Log.e("sel_1a", subitem.get(i).getSelected() + "");
                                    if (subitem.get(i).getSelected())
                                        conti = true;
                                }
                                if (conti) {
                                    scan_performanceParameterList.add(pp);
                                }
                            } else {
                                if (val) {
                                    scan_performanceParameterList.add(pp);
                                }
                            }
                        }

                        // The selection is persisted as JSON even when empty.
                        String performanceParameterListJson = new Gson().toJson(scan_performanceParameterList);
                        SysPrefer.setScanPerformanceList(context, performanceParameterListJson);

                        // No selection hides refresh and blanks the page. Otherwise refresh
                        // appears only when there is HTML to show.
                        if (scan_performanceParameterList == null || scan_performanceParameterList.size() <= 0) {
                            if (refresh != null)
                                refresh.setVisibility(View.INVISIBLE);
                            WebviewUtil.setContent(webview, false, "", 150);
                        } else if (scan_performanceParameterList != null && scan_performanceParameterList.size() > 0) {
                            if (!stringBuffer.toString().isEmpty() && refresh != null)
                                refresh.setVisibility(View.VISIBLE);
                            WebviewUtil.setContent(webview, false, stringBuffer.toString(), 150);
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dologoutalert();
                    }
                },
                R.string.confirm,
                R.string.cancel,
                R.string.logout,
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        dialog.dismiss(); //任意鍵關閉
                        return true;
                    }
                });
    }

    /**
     * Logged-in look: a login icon whose tap asks to log out, the staff name, and the ticket-scan
     * label.
     */
    private void loginset() {
        toolbar.setNavigationIcon(R.drawable.login);
        toolbar.setNavigationOnClickListener(NavigationOnClickListener);
        String login_status_text = getString(R.string.staff) + " " + user.getUser().getStaff_name();
        login_status.setText(login_status_text);
        scanner_btn.setText(R.string.scan_ticket);
    }

    /**
     * Logged-out look: no navigation action, login prompts, an empty page and a hidden refresh
     * button.
     */
    private void logoutset() {
        toolbar.setNavigationIcon(R.drawable.logout);
        toolbar.setNavigationOnClickListener(null);
        toolbar.setSubtitle("");
        login_status.setText(R.string.please_login);
        scanner_btn.setText(R.string.scan_login);
        scantext.setText(R.string.scan_login1);
        WebviewUtil.setContent(webview, false, "", 150);
        if (refresh != null)
            refresh.setVisibility(View.INVISIBLE);
    }

    View.OnClickListener NavigationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dologoutalert();
        }
    };

    /**
     * Yes logs out first and then offers the pending offline upload. The upload data comes from
     * the database rows, each with its own staff and token columns, not from the cleared login.
     */
    private void dologoutalert() {
        alert.showalert(getString(R.string.logout), getString(R.string.islogout),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dologout();
                        upofflineTicket(OfflineUploadType.Force.getVal());
                    }
                }, R.string.yes, R.string.no);
    }

    /**
     * Clears the saved login and both the stored and in-memory performance lists, then resets the
     * screen. It neither closes dialogs nor stops the loops.
     */
    private void dologout() {
        if (user != null)
            user.saveData("");
        SysPrefer.setScanPerformanceList(context, "");
        if (scan_performanceParameterList != null)
            scan_performanceParameterList.clear();
        logoutset();
    }

    /**
     * Current local time as a 14-digit yyyyMMddHHmmss number, so later times compare larger. It
     * stamps each updated row and returns 0 if parsing fails.
     */
    private long gettime() {
        Date now = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String localtimenow = simpleDateFormat.format(now);
        long back = 0;
        try {
            back = Long.parseLong(localtimenow);
        } catch (Exception e) {
            Log.e("gettime", e.getMessage());

        }
        return back;
    }

    /**
     * Formats a 14-digit yyyyMMddHHmmss string as yyyy/MM/dd HH:mm:ss. A shorter string throws
     * StringIndexOutOfBoundsException.
     */
    private String gettime(String timeDataTimeLong) {
        return timeDataTimeLong.substring(0, 4) + "/" + timeDataTimeLong.substring(4, 6) + "/" + timeDataTimeLong.substring(6, 8) + " "
                + timeDataTimeLong.substring(8, 10) + ":" + timeDataTimeLong.substring(10, 12) + ":" + timeDataTimeLong.substring(12, 14);
    }

    /**
     * Writes the upload outcome of one decoded ticket back to its database row, stamped with
     * gettime().
     */
    private void savelocalnetrequest(ScanTicketDecode decode, String DataTimeLong, String uploadtime, String fail_reason) {
        DbLoaclScan dbh0 = new DbLoaclScan(this);
        dbh0.updateRow(decode.getBf(), decode.getPl(), decode.getNo(), decode.getTicket_id(),
                decode.getLoacaltime(), uploadtime, fail_reason, DataTimeLong, gettime());
    }

    /**
     * Same row update from separate fields. LocalTime must be numeric, because it is parsed as a
     * long.
     */
    private void savelocalnetrequest(String bf_code, String platform_code, String performance_no, String ticket_id, String LocalTime, String DataTimeLong, String uploadtime, String fail_reason) {
        DbLoaclScan dbh0 = new DbLoaclScan(this);
        dbh0.updateRow(bf_code, platform_code, performance_no, ticket_id, Long.parseLong(LocalTime), uploadtime, fail_reason, DataTimeLong, gettime());
    }

    //上傳離線票券
    private void upofflineTicket(int offlineUploadType) {
        Log.e("upofflineTicket", "upofflineTicket");
        // Counts the rows flagged N. With none, only the Choice type says so. With some, Force
        // shows the upoffline2_1 message with a single listener, and Choice shows upoffline2 with
        // yes and no buttons; both start doOffLineCount. The Background type takes neither branch.
        DbLoaclScan dbh0 = new DbLoaclScan(this);
        Cursor c0 = dbh0.getrow("N");
        // A null cursor ends the method quietly, without touching the banner.
        if (c0 == null)
            return;

        int c0c = c0.getCount();
        if (c0c == 0) {
            if (offlineUploadType == OfflineUploadType.Choice.getVal()) {
                alert.showalert(getString(R.string.upload_offline_ticket),
                        getMsgViewAlram(context, getString(R.string.upoffline0), "", ""));
            }
            checkOffline();
        } else {
            if (offlineUploadType == OfflineUploadType.Force.getVal()) {
                alert.showalert(
                        getString(R.string.upload_offline_ticket),
                        getString(R.string.upoffline1) + c0.getCount() + getString(R.string.upoffline2_1),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doOffLineCount(offlineUploadType);
                            }
                        });
            } else if (offlineUploadType == OfflineUploadType.Choice.getVal()) {
                alert.showalert(
                        getString(R.string.upload_offline_ticket),
                        getString(R.string.upoffline1) + c0.getCount() + getString(R.string.upoffline2),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doOffLineCount(offlineUploadType);
                            }
                        }, R.string.yes, R.string.no);
            }
        }
        // The dialogs capture only the count, so the cursor can be closed before they are
        // answered.
        c0.close();
    }

    /**
     * Rereads the pending rows when the prompt is confirmed, copies each into OfflineData together
     * with its sub-item JSON, and starts the upload chain at position 0. It expects at least one
     * row, which the count check in upofflineTicket provides.
     */
    private void doOffLineCount(int offlineUploadType) {
        Log.e("doOffLineCount", "doOffLineCount");
        if (Connectivity.isInternetOn(context)) {
            List<OfflineData> mdata = new ArrayList<OfflineData>();
            DbLoaclScan dbh0 = new DbLoaclScan(this.getBaseContext());
            Cursor c0 = dbh0.getrow("N");
            for (boolean record = c0.moveToFirst(); record; record = c0.moveToNext()) {
                OfflineData offlineData = new OfflineData();
                offlineData.setBf_code(c0.getString(c0.getColumnIndex("bf_code")));
                offlineData.setPlatform_code(c0.getString(c0.getColumnIndex("platform_code")));
                offlineData.setStaff_account(c0.getString(c0.getColumnIndex("staff_account")));
                offlineData.setStaff_name(c0.getString(c0.getColumnIndex("staff_name")));
                offlineData.setInterface_token_id(c0.getString(c0.getColumnIndex("interface_token_id")));
                offlineData.setPerformance_no(c0.getString(c0.getColumnIndex("performance_no")));
                offlineData.setPerformance_name(c0.getString(c0.getColumnIndex("performance_name")));
                offlineData.setTicket_id(c0.getString(c0.getColumnIndex("ticket_id")));
                offlineData.setLocal_time(c0.getString(c0.getColumnIndex("local_check_time")));
                offlineData.setTicketSubItem(GsonUtil.
                        jsonToArrayList(c0.getString(c0.getColumnIndex("SubItemBeanList")),
                                OfflineData.TicketSubItemBean.class));
                mdata.add(offlineData);
            }
            doOffLine(mdata, 0, c0.getCount(), offlineUploadType);
            c0.close();
        } else {
            alert.showalert(getString(R.string.login), getMsgViewAlram(MainActivity.context, getString(R.string.no_network_connection), "", ""));
        }
    }

    //開始上傳
    private void doOffLine(final List<OfflineData> data, final int position, final int count, final int type) {
        // Uploads data[position] and, whatever the outcome, calls doOffLineCompleteCheck, which
        // starts the next item. Tickets therefore go out one request at a time, and a failure does
        // not stop the batch. The Background type suppresses the error alerts.
        enableToolBarProgress();

        new UpOfflineTicketTask(this, data.get(position), position, count, type,
                new UpOfflineTicketTask.OnOfflineTicketUpload() {
                    @Override
                    public void onPreExecute(int position, int count) {
                        setToolBarProgress(position, count);
                    }

                    @Override
                    public void onExecutionException(String api, String msg) {
                        Log.e("MainActivity", "onExecutionException");

                        if (type != OfflineUploadType.Background.getVal()) {
                            alert.showalert(getString(R.string.error),
                                    getMsgViewAlram(MainActivity.context, getString(R.string.exec_exception), "", ""));
                        }

                        doOffLineCompleteCheck(data, position, count, type);
                        saveCurrScanLog(
                                LogType.BATCH_UPLOAD,
                                new Exception().getStackTrace()[0],
                                StaMode.BATCH_UPLOAD.getVal(),
                                api,
                                "doOffLine:onExecutionException");
                    }

                    @Override
                    public void onTimeoutException(String api) {
                        Log.e("MainActivity", "onTimeoutException");

                        if (type != OfflineUploadType.Background.getVal()) {
                            alert.showalert(getString(R.string.error),
                                    getMsgViewAlram(MainActivity.context, getString(R.string.timeout), "", ""));
                        }

                        doOffLineCompleteCheck(data, position, count, type);
                        saveCurrScanLog(
                                LogType.BATCH_UPLOAD,
                                new Exception().getStackTrace()[0],
                                StaMode.BATCH_UPLOAD.getVal(),
                                api,
                                "doOffLine:onTimeoutException");
                    }

                    @Override
                    public void onSystemError(String api) {
                        Log.e("MainActivity", "onSystemError");

                        if (type != OfflineUploadType.Background.getVal()) {
                            alert.showalert(getString(R.string.error),
                                    getMsgViewAlram(MainActivity.context, getString(R.string.sys_error), "", ""));
                        }

                        doOffLineCompleteCheck(data, position, count, type);
                        saveCurrScanLog(
                                LogType.BATCH_UPLOAD,
                                new Exception().getStackTrace()[0],
                                StaMode.BATCH_UPLOAD.getVal(),
                                api,
                                "doOffLine:onSystemError");
                    }

                    @Override
                    public void onJsonReceived(String json, String api) {
                        Log.e("MainActivity", "onJsonReceived");

                        try {
                            JSONObject jo1 = new JSONObject(json);
                            String status = JsonDecode.decode(jo1, "status");
                            JsonDecode.decode(jo1, "message");
                            // Status s000, in any letter case, marks the row as uploaded (Y). Any
                            // other status marks it with the returned-error state. The exception
                            // callbacks above leave the row unchanged.
                            if (status.toLowerCase().equals("s000")) {
                                savelocalnetrequest(data.get(position).getBf_code(), data.get(position).getPlatform_code(),
                                        data.get(position).getPerformance_no(), data.get(position).getTicket_id(),
                                        data.get(position).getLocal_time(), "Y", "", "");

                            } else {
                                savelocalnetrequest(data.get(position).getBf_code(), data.get(position).getPlatform_code(),
                                        data.get(position).getPerformance_no(), data.get(position).getTicket_id(),
                                        data.get(position).getLocal_time(), StaUpload.UPLOADED_RTN_ERR.getVal()
                                        , "", "");
                            }

                            doOffLineCompleteCheck(data, position, count, type);
                            saveCurrScanLog(
                                    LogType.BATCH_UPLOAD,
                                    new Exception().getStackTrace()[0],
                                    StaMode.BATCH_UPLOAD.getVal(),
                                    api,
                                    json);
                        } catch (Exception e) {
                            // Unparsable JSON is treated like a system error, and the chain
                            // continues.
                            if (type != OfflineUploadType.Background.getVal()) {
                                alert.showalert(getString(R.string.error),
                                        getMsgViewAlram(MainActivity.context, getString(R.string.sys_error), "", ""));
                            }

                            doOffLineCompleteCheck(data, position, count, type);
                            saveCurrScanLog(
                                    LogType.BATCH_UPLOAD,
                                    new Exception().getStackTrace()[0],
                                    StaMode.BATCH_UPLOAD.getVal(),
                                    api,
                                    getString(R.string.sys_error) + " " + json);
                        }
                    }
                }).execute();
    }

    /**
     * Ends the chain after the last index. With count 3, positions 0, 1 and 2 run; after 2, next
     * equals 3, so the summary appears (except for Background), the banner refreshes and the
     * progress row hides.
     */
    private void doOffLineCompleteCheck(final List<OfflineData> data, final int position, final int count, int type) {
        final int next = position + 1;
        if (next == count) {
            if (type != OfflineUploadType.Background.getVal()) {
                alert.showalert(R.string.upload_offline_ticket, R.string.upoffline3);
            }

            Log.e("upload", "離線票券上傳結束");
            checkOffline();
            disableToolBarProgress();
        } else {
            doOffLine(data, next, count, type);
        }
    }

    /**
     * Fetches today's scan counts using the logged-in user's branch, platform and token. The menu
     * handler checks the login before calling.
     */
    private void showScanStatus() {
        Log.e("showScanStatus", "showScanStatus");
        if (!Connectivity.isInternetOn(context)) {
            alert.showalert(getString(R.string.error),
                    getMsgViewAlram(MainActivity.context, getString(R.string.no_network_connection), "", ""));
        } else {
            new GetSacnStatusTask(this,
                    user.getUser().getBf_code(),
                    user.getUser().getPlatform_code(),
                    user.getUser().getInterface_token_id(),
                    new GetSacnStatusTask.OnTodayScanStatus() {
                        @Override
                        public void onTimeoutException() {
                            alert.showalert(getString(R.string.error),
                                    getMsgViewAlram(MainActivity.context, getString(R.string.timeout), "", ""));
                        }

                        @Override
                        public void onExecutionException(String api) {
                            alert.showalert(getString(R.string.error),
                                    getMsgViewAlram(MainActivity.context, getString(R.string.exec_exception), "", ""));
                        }

                        @Override
                        public void onSystemError(int i) {
                            alert.showalert(getString(R.string.error),
                                    getMsgViewAlram(MainActivity.context, getString(R.string.sys_error), "", ""));
                        }

                        @Override
                        public void onJsonReceived(String json) {
                            JSONObject jo1;
                            try {
                                int s_sum = 0, e_sum = 0;
                                jo1 = new JSONObject(json);
                                String status = JsonDecode.decode(jo1, "status");
                                String message = JsonDecode.decode(jo1, "message");
                                Log.e("showScanStatus", status + "__" + message);
                                // Sums the success and fail amounts over all performances; for
                                // example, entries 5/1 and 3/0 give 8 and 1. Here the status must
                                // be exactly S000, and a non-numeric amount falls through to the
                                // generic error.
                                if (status.equals("S000")) {
                                    JSONArray jarray = jo1.getJSONArray("performance");
                                    for (int i = 0; i < jarray.length(); i++) {
                                        JSONObject jos;
                                        jos = jarray.getJSONObject(i);
                                        String s_amt = JsonDecode.decode(jos, "success_amount");//成功次數
                                        String e_amt = JsonDecode.decode(jos, "fail_amount");//失敗次數
                                        s_sum += (Integer.parseInt(s_amt));
                                        e_sum += (Integer.parseInt(e_amt));
                                    }

                                    String str1 = getString(R.string.S000) + ":" + s_sum + " " + getString(R.string.E001) + ":" + e_sum;
                                    alert.showalert(getString(R.string.today_scan_status), str1);
                                } else {
                                    alert.showalert(getString(R.string.error),
                                            getMsgViewAlram(MainActivity.context, message, "", ""));
                                }
                            } catch (Exception e) {
                                alert.showalert(getString(R.string.error),
                                        getMsgViewAlram(MainActivity.context, getString(R.string.sys_error), "", ""));
                            }
                        }
                    }).execute();
        }
    }

    //刪除7天前掃描LOG
    private void removeOldScanLog() {
        // Deletes files named yyyyMMdd.scan.log in the download folder that are more than seven
        // days older than now, measured from midnight of the file date. Batch logs and other names
        // are skipped.
        long now = new Date().getTime();

        List<File> flist = FileUtil.getFileList(FileUtil.dwnloadSDCardPath);
        if (flist.size() == 0)
            return;

        for (File f : flist) {
            String fileName = f.getName();
            if (fileName.indexOf(".scan.log") == -1)
                continue;

            String fileDate = fileName.replace(".scan.log", "");
            if (!Utils.isNumeric(fileDate))
                continue;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date d = null;
            try {
                d = sdf.parse("" + fileDate);
                if (d == null)
                    return;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if ((now - d.getTime()) > Utils.oneDayInMills * 7) {
                Log.e("isDeleted?", f.delete()+", "+fileName); //刪除超過7天的LOG檔
            }
            else {
                Log.e("isDeleted?", "<false>, "+fileName);
            }
        }
    }

    //刪除7天前本機端掃描資料
    private void deleteOldDBData() {
        // The threshold is the date seven days ago with 000000 appended, giving midnight of that
        // day in the same 14-digit shape gettime produces. Any failure is ignored.
        try {
            DbLoaclScan dbh0 = new DbLoaclScan(this.getBaseContext());
            dbh0.deleteOldData(Long.parseLong(getDateBerforToday(7) + "000000"));
        } catch (Exception e) {
        }
    }

    /**
     * Every view built here also vibrates for 200 ms and beeps for 1000 ms, so callers get the
     * alarm just by building the view. The first line is red and the second black.
     */
    public static View getMsgViewAlram(Context context, String msg, String reason, String exception) {
        setVibrate(context, 200);
        setFailureBeep(context, 1000);
        View view = getMsgView(context, msg, reason, exception);
        TextView textView1 = view.findViewById(R.id.messagetext1);
        textView1.setTextColor(context.getResources().getColor(R.color.red));
        TextView textView2 = view.findViewById(R.id.messagetext2);
        textView2.setTextColor(context.getResources().getColor(R.color.black));
        return view;
    }

    /**
     * Three-line message view holding the message, the reason and the exception text.
     */
    private static View getMsgView(Context context, String msg, String reason, String exception) {
        LayoutInflater factory =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.item_message, null);
        TextView textView1 = view.findViewById(R.id.messagetext1);
        TextView textView2 = view.findViewById(R.id.messagetext2);
        TextView textView3 = view.findViewById(R.id.messagetext3);
        textView1.setText(msg);
        textView2.setText(reason);
        textView3.setText(exception);
        textView3.setTextColor(context.getResources().getColor(R.color.black));
        return view;
    }

    public static void setVibrate(Context c, int milliseconds) {
        Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }

    /**
     * Plays tone 93 on the alarm stream at the ring stream's volume in percent; for example, ring
     * at 5 of 7 gives 500 / 7 = 71. The generator is released on the main thread after the tone
     * length. Failures to create or play it are ignored.
     */
    public static void setFailureBeep(Context c, int milliseconds) {
        AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        int streamType = AudioManager.STREAM_RING;
        int streamMax = audio.getStreamMaxVolume(streamType);
        int streamVolume = audio.getStreamVolume(streamType);
        int volume = (streamVolume * 100) / streamMax;
        try {
            final ToneGenerator beeper = new ToneGenerator(AudioManager.STREAM_ALARM, volume);
            beeper.startTone(93, milliseconds);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    beeper.release();
                }
            }, milliseconds);
        } catch (Exception e) {
        }
    }

    //檢查是否有離線票券
    private void checkOffline() {
        // Shows the offline banner while any row has flag N. It runs after scans, uploads and
        // logins, so the banner follows the database.
        DbLoaclScan dbh0 = new DbLoaclScan(this);
        Cursor c0 = dbh0.getrow("N");
        if (c0 == null)
            return;

        if (c0.getCount() > 0) {
            maintext.setVisibility(View.VISIBLE);
        } else {
            maintext.setVisibility(View.GONE);
        }
        c0.close();
    }

    //取得今天日期
    public int getToday() {
        // Today as a yyyyMMdd integer in the default time zone, used to select the day's
        // performances.
        Date now = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String localtimenow = simpleDateFormat.format(now);
        return Integer.parseInt(localtimenow);
    }

    //取得i天前的日期
    public int getDateBerforToday(int i) {
        // The date i days before now as yyyyMMdd; the cleanup uses i = 7.
        Date now = new Date(System.currentTimeMillis() - (i * Utils.oneDayInMills));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String localtimenow = simpleDateFormat.format(now);
        return Integer.parseInt(localtimenow);
    }

    /**
     * Opens another installed app by package name, or shows a toast when it has no launch intent.
     */
    public static void startAnotherApp(Context context, String packageName) {
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null)
            context.startActivity(intent);
        else {
            String message = "startAnotherApp(): Doesn't know how to launch " + packageName;
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Silent upload, used by the one-minute loop and on exit. In the loop it runs on a worker
     * thread, so it only reads the database here and posts doOffLine, which touches views and
     * dialogs, to the UI thread. When offline or with nothing pending, it returns without any
     * message.
     */
    private void uploadOfflineTicket() {
        if (!Connectivity.isInternetOn(context))
            return;

        DbLoaclScan dbh0 = new DbLoaclScan(this);
        Cursor c0 = dbh0.getrow("N");
        if (c0 == null)
            return;

        int c0c = c0.getCount();
        if (c0c == 0) {
            Log.e("upload", "無離線票券");
            return;
        }

        final List<OfflineData> mdata = new ArrayList<OfflineData>();
        for (boolean record = c0.moveToFirst(); record; record = c0.moveToNext()) {
            OfflineData offlineData = new OfflineData();
            offlineData.setBf_code(c0.getString(c0.getColumnIndex("bf_code")));
            offlineData.setPlatform_code(c0.getString(c0.getColumnIndex("platform_code")));
            offlineData.setStaff_account(c0.getString(c0.getColumnIndex("staff_account")));
            offlineData.setStaff_name(c0.getString(c0.getColumnIndex("staff_name")));
            offlineData.setInterface_token_id(c0.getString(c0.getColumnIndex("interface_token_id")));
            offlineData.setPerformance_no(c0.getString(c0.getColumnIndex("performance_no")));
            offlineData.setPerformance_name(c0.getString(c0.getColumnIndex("performance_name")));
            offlineData.setTicket_id(c0.getString(c0.getColumnIndex("ticket_id")));
            offlineData.setLocal_time(c0.getString(c0.getColumnIndex("local_check_time")));
            offlineData.setTicketSubItem(GsonUtil.
                    jsonToArrayList(c0.getString(c0.getColumnIndex("SubItemBeanList")),
                            OfflineData.TicketSubItemBean.class));
            mdata.add(offlineData);
        }

        c0.close();

        // Starts only when every counted row was read.
        if (mdata.size() > 0 && mdata.size() == c0c) {
            final int count_offlineTicket = c0c;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doOffLine(mdata, 0, count_offlineTicket, OfflineUploadType.Background.getVal());
                }
            });
        }
    }

    /**
     * Shares the latest ping qualities as JSON with the capture screen through the SCAN action.
     */
    private void sendBroadcastToCaptureActivity(Quality netResult, Quality serverResult) {
        Gson gson = new Gson();
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("net_result", gson.toJson(netResult));
        intent.putExtra("server_result", gson.toJson(serverResult));
        sendBroadcast(intent);
    }

    /**
     * The first ping runs one second after start; the ping callback schedules the later ones.
     */
    private void startPingHandler() {
        if (pingHandler != null)
            return;

        pingHandler = new Handler();
        pingHandler.postDelayed(pingRunnable, (1000));
    }

    /**
     * The first upload attempt runs one second after start, then every minute.
     */
    private void startUploadOfflineHandler() {
        if (uploadOfflineHandler != null)
            return;

        uploadOfflineHandler = new Handler();
        uploadOfflineHandler.postDelayed(uploadOfflineRunnable, (1000));
    }

    /**
     * Calls quit, then interrupt, then drops the reference, so a later call does nothing.
     */
    private void stopLogPingTask() {
        if (logPingTask != null) {
            logPingTask.quit();
            logPingTask.interrupt();
            logPingTask = null;
        }
    }

    private void stopPingTask() {
        if (pingTask != null) {
            pingTask.quit();
            pingTask.interrupt();
            pingTask = null;
        }
    }

    /**
     * Removing the callbacks and nulling the field ends the loop, because the ping callback
     * reschedules only through a non-null pingHandler.
     */
    private void stopPingHandler() {
        if (pingHandler != null) {
            pingHandler.removeCallbacks(pingRunnable);
            pingHandler = null;
        }
    }

    /**
     * Stops the log ping, the status ping and its loop. Used when the activity is no longer
     * visible and in onDestroy.
     */
    public void stopPing() {
        stopLogPingTask();
        stopPingTask();
        stopPingHandler();
    }

    private void stopUploadOfflineHandler() {
        if (uploadOfflineHandler != null) {
            uploadOfflineHandler.removeCallbacks(uploadOfflineRunnable);
            uploadOfflineHandler = null;
        }
    }

    /**
     * Runs on the handler's thread but moves the work to a new thread each minute. The next run is
     * queued from that thread only if the handler is still set, so stopUploadOfflineHandler ends
     * the loop after the current attempt.
     */
    private Runnable uploadOfflineRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    System.gc();
                    if (SysPrefer.getAutouplod(context)) {
                        uploadOfflineTicket();
                    }

                    if (uploadOfflineHandler != null)
                        uploadOfflineHandler.postDelayed(uploadOfflineRunnable, (60 * 1000));
                }
            }).start();
        }
    };

    /**
     * Checked before each ping. When the activity is no longer visible, both loops stop and set
     * their handlers to null, so onResume or the restart broadcast can start them again.
     */
    private Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            if (!MyApplication.isActivityVisible()) {
                Log.e("time", "stop ping, stop upload");
                stopPing();
                stopUploadOfflineHandler();
                return;
            }
            // A new PingTask runs each round. When it finishes, the results are stored for doScan,
            // the status icons are updated, the task is stopped, the results are broadcast and the
            // next round is queued ten seconds later.
            pingTask = new PingTask("MainActivity", context);
            pingTask.setCallback(new PingTask.PingTaskListener() {
                @Override
                public void onPingTaskFinished(Quality netResult, Quality serverResult) {
                    MainActivity.this.netResult = netResult;
                    MainActivity.this.serverResult = serverResult;

                    if (net_status != null)
                        net_status.setImageResource(PingTask.getResId(context, Quality.TYPE.NET, netResult));
                    if (server_status != null)
                        server_status.setImageResource(PingTask.getResId(context, Quality.TYPE.SERVER, serverResult));

                    stopPingTask();
                    sendBroadcastToCaptureActivity(netResult, serverResult);

                    if (pingHandler != null)
                        pingHandler.postDelayed(pingRunnable, (1000 * 10));
                }
            });

            pingTask.start();
        }
    };

    /**
     * How an offline upload was started. Force comes after login or logout, with a prompt. Choice
     * comes from the menu, with yes/no and a nothing-to-upload notice. Background comes from the
     * loop or on exit, with no alerts. The upload methods compare getVal against the int passed
     * through them.
     */
    public enum OfflineUploadType {
        Force(0), Choice(1), Background(2);

        private int val;

        OfflineUploadType(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }

    /**
     * Asks before closing; when a user is logged in, the message mentions the logout. Yes logs
     * out, starts a silent upload attempt and finishes the activity.
     */
    private void ConfirmExit() {
        int msgRes = R.string.is_quit;
        if (user != null && user.getUser() != null)
            msgRes = R.string.is_quit_and_logout;

        alert.showalert(R.string.scaning, msgRes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (user != null && user.getUser() != null) { //已登入,登出
                            dologout();
                            uploadOfflineTicket(); //上傳離線票券
                        }
                        finish();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                },
                null,
                R.string.yes, R.string.no, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so closing always goes through the confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ConfirmExit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound here and unbound in onStop, so the pair stays balanced over start/stop cycles.
        bindService(new Intent(context, LockService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks the activity visible before the loops restart, because pingRunnable stops both
        // loops when it finds the activity invisible. The day-change logout check runs before the
        // loops start.
        MyApplication.activityResumed();
        screenOnLogout();
        startPingHandler();
        startUploadOfflineHandler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.gc();

        // Saving the time here means a return on a later day logs out in onResume, even if no
        // screen-off event arrived.
        SysPrefer.setScreenOffTime(context, System.currentTimeMillis());

        MyApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Matches the bindService call in onStart.
        unbindService(mConnection);
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate: stops the loops and the service, unregisters the receiver and removes
        // the cached qualities, so a new run starts without old values.
        super.onDestroy();

        stopPing();
        stopUploadOfflineHandler();

        stopService(new Intent(getApplicationContext(), LockService.class));
        unregisterReceiver(mBroadcast);
        SysPrefer.removeCurrNetQuality(context);
        SysPrefer.removeCurrPingQuality(context);
        System.gc();
    }

    /**
     * When bound, registers this activity with LockService for screen events. Nothing is done on
     * disconnect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LockService.LocalBinder binder = (LockService.LocalBinder) service;
            LockService mService = binder.getService();
            mService.setOnScreenReceiverListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    @Override
    public void onUnlock() {
    }

    @Override
    public void onScreenOn() {
        // Same day-change check as onResume.
        screenOnLogout();
    }

    @Override
    public void onScreenOff() {
        // Records the time that screenOnLogout later compares against today.
        SysPrefer.setScreenOffTime(context, System.currentTimeMillis());
    }

    //螢幕恢復要登出
    private void screenOnLogout() {
        // Compares the calendar day (yyyy-MM-dd, default zone) of the last saved screen-off time
        // with today. A different day closes the selection dialog and logs out. For example,
        // leaving at 23:50 and returning at 00:10 logs out, while a ten-hour pause within one day
        // does not.
        long offTime = SysPrefer.getScreenOffTime(context);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(offTime);
        String offDate = sdf.format(cal.getTime());
        String curDate = sdf.format(new Date());
        if (!offDate.equals(curDate)) { //不同天自動登出
            if (select_performance_alert != null)
                select_performance_alert.dismiss();
            dologout();
        }
    }

    @Override
    public void onBootComplete() {
    }

    /**
     * Does nothing unless scan logging is on. Otherwise it starts a ping and writes the entry when
     * that ping finishes; the entry then reads the qualities stored in SysPrefer, not the callback
     * arguments. Each call replaces logPingTask.
     */
    public void saveCurrScanLog(final LogType logType,
                                final StackTraceElement traceElement,
                                final String stdStatus,
                                final String api,
                                final String msg) {
        if (!SysPrefer.getSaveCurrScanLog(context))
            return;

        logPingTask = new PingTask("MainActivity", context);
        logPingTask.setCallback(new PingTask.PingTaskListener() {
            @Override
            public void onPingTaskFinished(Quality netQuality, Quality serverQuality) {
                saveCurrScanLogAfterPing(logType, traceElement, stdStatus, api, msg);
            }
        });

        logPingTask.start();
    }

    /**
     * Turns the stored quality codes into log statuses. BUSY and OK both count as OK and NONE
     * stays NONE; any other value leaves the value the caller passed in.
     */
    private void getPingSta(CallByRef<LogSta> net, CallByRef<LogSta> server) {
        int currNetQuality = SysPrefer.getCurrNetQuality(context);
        int currServerQuality = SysPrefer.getCurrPingQuality(context);

        Quality q1 = Quality.getQuality(currNetQuality);
        switch (q1) {
            case NONE:
                net.set(LogSta.NET_NONE);
                break;
            case BUSY:
                net.set(LogSta.NET_OK);
                break;
            case OK:
                net.set(LogSta.NET_OK);
                break;
        }
        Quality q2 = Quality.getQuality(currServerQuality);
        switch (q2) {
            case NONE:
                server.set(LogSta.SERVER_NONE);
                break;
            case BUSY:
                server.set(LogSta.SERVER_OK);
                break;
            case OK:
                server.set(LogSta.SERVER_OK);
                break;
        }
    }

    /**
     * Builds one entry on a background thread, each part on its own line: version, environment and
     * time; the caller's class, method and line; net and server status; the status text; the API
     * when non-empty; and the message.
     */
    private void saveCurrScanLogAfterPing(final LogType logType,
                                          final StackTraceElement traceElement,
                                          final String stdStatus,
                                          final String api,
                                          final String msg) {
        new Thread() {
            @Override
            public void run() {
                CallByRef<LogSta> net = new CallByRef<>(LogSta.NET_NONE);
                CallByRef<LogSta> server = new CallByRef<>(LogSta.SERVER_NONE);
                getPingSta(net, server);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                String e = context.getString(R.string.api_to_test);
                if (SysPrefer.getSwitchOfficial(context))
                    e = context.getString(R.string.api_to_prod);
                StringBuffer sb = new StringBuffer();
                sb.append("V" + Utils.getVersionName(context) + ", " + e + ": " + sdf.format(new Date()));
                sb.append(System.getProperty("line.separator"));
                sb.append(traceElement.getClassName() + "/" + traceElement.getMethodName() + ":" + traceElement.getLineNumber());
                sb.append(System.getProperty("line.separator"));
                sb.append("net " + net.get().getVal() + ", server " + server.get().getVal());
                sb.append(System.getProperty("line.separator"));
                sb.append(stdStatus);
                if (!api.isEmpty()) {
                    sb.append(System.getProperty("line.separator"));
                    sb.append(api);
                }
                sb.append(System.getProperty("line.separator"));
                sb.append(msg);
                sb.append(System.getProperty("line.separator"));

                SimpleDateFormat sdfFile = new SimpleDateFormat("yyyyMMdd");
                // One file per day, yyyyMMdd.scan.log, or yyyyMMdd.batch.log for batch uploads,
                // written in append mode.
                String logFileName = sdfFile.format(new Date()) + ".scan.log";
                if (logType == LogType.BATCH_UPLOAD)
                    logFileName = sdfFile.format(new Date()) + ".batch.log";

                SaveLog.writeSepcName(logFileName, sb.toString(), true);
                System.gc();
            }
        }.start();
    }
}
