/*
 * Turns a scanned or typed ticket code into a verification result on screen. The public entry
 * points decode the code with ScanTicketDecode, may call the server through UpTicketTask, and then
 * show a dialog built by the getMsgView helpers, which also play sound and vibrate. Results go
 * back to the scanner screen through broadcasts on the ZXing SCAN action that are limited to this
 * app's package. The main extra is "scan", which asks for the next scan once a dialog is
 * confirmed; other extras carry log records and order details. onlineScan and offlineScan store
 * the scan mode and formatted times in fields, and later dialog callbacks and procOnlineFail read
 * those fields, so they always hold the latest scan's values. Offline results are kept in a local
 * table through DbLoaclScan, which also backs duplicate detection and the E004 local time lookup.
 */
package com.library.decode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.library.common.SysPrefer;
import com.library.common.TimeUtil;
import com.library.common.model.NetTime;
import com.library.decode.item.DbLoaclScan;
import com.library.decode.item.LoginData;
import com.library.decode.item.MyAlertMessage;
import com.library.decode.item.PerformanceParameter;
import com.library.decode.item.SaveCurrScanLog;
import com.library.decode.item.ScanTicketDecode;
import com.library.decode.item.Sound;
import com.library.decode.item.StaMode;
import com.library.decode.item.StaUpload;
import com.library.decode.item.TicketVerify;
import com.library.decode.item.TicketVerifyParser;
import com.library.decode.task.UpTicketTask;
import com.library.log.LogType;
import com.library.ping.task.Connectivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Holds the logged-in user, the performance parameters used to decode codes, and a sound player.
 * Its methods show dialogs and create a Handler, so they expect to be called on the activity's UI
 * thread.
 */
public class DecodeScan {
    /**
     * Resources, system services and most preferences are read through context. Broadcasts, the
     * log preference and the dialog helper use activity.
     */
    private Context context;
    private Activity activity;
    private LoginData user;
    /**
     * Handed to every ScanTicketDecode and UpTicketTask. onlineScan and offlineScan return early
     * when it is null, and manualModeProcess reads its first entry for the performance name.
     */
    private List<PerformanceParameter> scan_performanceParameterList;
    private ViewGroup viewGroup;
    private Sound sound;
    /**
     * Dialog helper created in the constructor from the activity. offlineScan and scanModeProcess
     * declare a local named alert that hides this field inside some of their branches.
     */
    private MyAlertMessage alert;


    /**
     * Stores the collaborators as given. No null checks happen here; a null user or parameter list
     * is only caught later by the guards in onlineScan and offlineScan.
     */
    public DecodeScan(Activity activity, Context context, LoginData user, List<PerformanceParameter> scan_performanceParameterList, ViewGroup viewGroup, Sound sound) {
        this.context = context;
        this.activity = activity;
        this.user = user;
        this.scan_performanceParameterList = scan_performanceParameterList;
        this.viewGroup = viewGroup;
        this.sound = sound;
        alert = new MyAlertMessage(activity);
    }

    /**
     * Static, so code without a DecodeScan instance can request a logout. Like every sender in
     * this class, it uses the ZXing SCAN action with setPackage, so only receivers inside this
     * app's package get the intent.
     */
    public static void sendBroadcastToLogout(Context context) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage(context.getPackageName());
        intent.putExtra("logout", true);
        context.sendBroadcast(intent);
    }

    /**
     * Builds a SaveCurrScanLog record and broadcasts it as JSON, but only when the saving
     * preference is on; otherwise it returns before doing any work. Callers pass new
     * Exception().getStackTrace()[0], which is the frame of the calling line, so each record
     * points at the place where it was logged.
     */
    public void sendBroadcastToSaveCurrScanLog(LogType mode, StackTraceElement ste, String stdStatus, String api, String msg) {
        if (!SysPrefer.getSaveCurrScanLog(activity)) return;

        SaveCurrScanLog currScanLogItem = new SaveCurrScanLog();
        currScanLogItem.setLogType(mode);
        currScanLogItem.setTraceElement(ste);
        currScanLogItem.setStdStatus(stdStatus);
        currScanLogItem.setApi(api);
        currScanLogItem.setMsg(msg);

        String currScanLogType = "save_curr_scan_offline_log";
        // Only BATCH_UPLOAD changes the extra key. LogType.SCAN, which every call in this class
        // passes, keeps the offline log key, so all records from here go to that log.
        switch (mode) {
            case BATCH_UPLOAD:
                currScanLogType = "save_curr_batch_upload_log";
                break;
        }

        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage(activity.getPackageName());
        intent.putExtra(currScanLogType, new Gson().toJson(currScanLogItem));
        activity.sendBroadcast(intent);
    }

    /**
     * Asks the scanner screen to start the next scan. The dialogs here reach it through the
     * confirm button of showAlertAndBroadcastToDoScan, through delayDismissDialog, or through the
     * E004 confirm button.
     */
    private void sendBroadcastToDoScan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage(activity.getPackageName());
        intent.putExtra("scan", true);
        activity.sendBroadcast(intent);
    }

    /**
     * Sends the whole TicketVerify as JSON under the OrderDetailActivity key. The verify flows use
     * it for every parsed reply, and the E004 result dialog uses it for its detail button.
     */
    private void sendBroadcastToShowDetail(TicketVerify td) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage(activity.getPackageName());
        intent.putExtra("OrderDetailActivity", new Gson().toJson(td));
        activity.sendBroadcast(intent);
    }

    private void sendBroadcastToCheckOffline() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage(activity.getPackageName());
        intent.putExtra("check_offline", true);
        activity.sendBroadcast(intent);
    }

    //---------------
    public void manualScan(String scanModel, String mApi, String manualScanContent) {
        //第一次Call檢查網路拿時間
        if (!Connectivity.isInternetOn(activity)) {
            // Manual entry first requires a network connection, because every accepted length ends
            // in a server call or a network time fetch. Without one, it shows the no-network
            // alert, whose confirm asks for the next scan, and logs the attempt. The input length
            // then picks the route: 8 characters go straight to the manual-mode upload, 13 or 15
            // characters fetch network time and continue in onlineScan, and any other length, for
            // example 10, gets the L000 alert.
            showAlertAndBroadcastToDoScan(activity.getString(R.string.error), getMsgViewAlram(context.getString(R.string.no_network_connection), "", ""));
            sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent, "", context.getString(R.string.no_network_connection));
            return;
        }

        // A null code is dropped only after the network check, so nothing is shown or logged for
        // it.
        if (manualScanContent == null) return;

        switch (manualScanContent.length()) {
            case 8:
                // An 8-character code is sent as it is, together with the current user, and
                // manualModeProcess judges the reply. Each failure callback shows its own error
                // alert and logs a tag that names the callback, so the log tells the failure paths
                // apart.
                final UpTicketTask upTicketTask = new UpTicketTask(context, user.getUser(), manualScanContent, new UpTicketTask.OnTicketVerify() {
                    @Override
                    public void onJsonReceived(String result, String upApi) {
                        // The result dialog is built before the log is sent, and the log carries
                        // the raw JSON reply whatever manualModeProcess decided.
                        manualModeProcess(scan_performanceParameterList, result);

                        sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent, upApi, result);
                    }

                    @Override
                    public void onSystemError(int httpCode, String upApi) {
                        showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.sys_error), "", ""));

                        sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent, upApi, "manualScanContent:len8:UpTicketTask:onSystemError");
                    }

                    @Override
                    public void onTimeoutException(String upApi) {
                        showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.timeout), "", ""));

                        sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent, upApi, "manualScanContent:len8:UpTicketTask:onTimeoutException");
                    }

                    @Override
                    public void onExecutionException(String err, String upApi) {
                        showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.exec_exception), "", ""));

                        sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent, upApi, "manualScanContent:len8:UpTicketTask:onExecutionException");
                    }
                });
                //直接call api
                upTicketTask.execManualMode(mApi, scan_performanceParameterList, UpTicketTask.TimeStamp.OK);
                break;

            case 13:
            case 15:
                // setCanceledOnTouchOutside(false) stops a stray tap from closing the spinner
                // while the time is fetched. The dialog object is handed to getNetTime together
                // with the listener.
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(context.getString(R.string.data_lodding));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                //取得網路時間
                TimeUtil.getNetTime(progressDialog, activity, new TimeUtil.NetTimeListener() {
                    @Override
                    public void onNetTimeOK(NetTime netTime) {
                        // The network time is cut down to the same dd HH:mm:ss pattern that
                        // onlineScan uses for the QR and scanner times, so all three line up in
                        // one message.
                        String strNetTime = TimeUtil.getStrDate("dd HH:mm:ss", TimeUtil.getCalDate(netTime.getNetTimeInMills()));
                        onlineScan(scanModel, mApi, manualScanContent, strNetTime);
                    }

                    @Override
                    public void onNetTimeFail() {
                        // A failed time fetch does not stop the scan. onlineScan runs with a fixed
                        // text in place of the time, and that text appears wherever the net time
                        // is formatted.
                        onlineScan(scanModel, mApi, manualScanContent, "暫時無法取得網路時間");
                    }
                });
                break;

            default:
                // Lengths other than 8, 13 and 15 are rejected here without any network call.
                showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewAlram(context.getString(R.string.L000) + "\n" + context.getString(R.string.aginscan), "", ""));
                sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent, "", context.getString(R.string.L000));
        }
    }

    //---------------
    public void onlineScan(final String scanModel, final String api, final String scanContent, String strNetTime) {
        // Decodes the code locally, records the times used in its messages, and branches on the
        // decode status. S000 uploads at once with TimeStamp.OK. L001 asks the user, or only
        // informs when the timestamp prompt is hidden. Any other status is shown as an error.
        // scanModel is stored before the null guards, so later logging uses this mode; a null
        // code, user or parameter list returns silently.
        this.scanModel = scanModel;

        if (scanContent == null) return;
        if (user == null) return;
        if (scan_performanceParameterList == null) return;

        final ScanTicketDecode std = new ScanTicketDecode(context, user, scan_performanceParameterList, scanContent);
        // The local time is the 14-digit yyyyMMddHHmmss number from gettime(). scanModeProcess
        // later formats it for display, and saveLocalDB stores it.
        std.setLoacaltime(gettime());

        // The message values go into fields rather than locals because procOnlineFail and the L001
        // dialog callbacks read them after this method has returned.
        strQrTime = std.getQrTime("dd HH:mm:ss");

        // The scanner time is the device clock at this moment. It appears beside the QR time and
        // the network time in the L001 and L003 texts.
        strScannerTime = TimeUtil.getNow("dd HH:mm:ss");
        this.strNetTime = strNetTime;
        // A non-empty difference gets the prefix and unit, so a difference of 5 becomes ", 差5分".
        // An empty one stays empty and adds nothing to the formatted messages.
        strTimeDiff = std.getTimeDiff();
        if (!strTimeDiff.isEmpty())
            strTimeDiff = ", 差" + strTimeDiff + "分";

        Log.e("onlineScanContent", scanContent + "");
        Log.e("onlineScanContent", std.getStatus() + "");
        // Statuses are compared against resource strings, so R.string.S000 and R.string.L001 must
        // match what ScanTicketDecode.getStatus returns.
        if (std.getStatus().equals(context.getString(R.string.S000))) {
            Log.e("onlineScanContent", context.getString(R.string.online_scan_S000) + "");
            doUpTicket(scanContent, api, std, UpTicketTask.TimeStamp.OK);
        } else if (std.getStatus().equals(context.getString(R.string.L001))) {//L001
            // With the timestamp prompt hidden, an L001 code is only reported with the L003 text
            // and is never uploaded. Confirming asks for the next scan and logs the outcome.
            if (SysPrefer.getDontShowTimestampUi(context)) {
                String title = getAlertTitle();
                String message = "";
                message += String.format(context.getString(R.string.L003), strQrTime, strScannerTime, this.strNetTime, strTimeDiff);
                View messageView = getMsgViewAlram(message + "\n" + context.getString(R.string.aginscan), "", "");
                alert.showalert(title, messageView, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String msg = "";
                        // DecodeScan.this picks the field instead of the method parameter of the
                        // same name, so the value is read when the button is clicked.
                        msg += String.format(context.getString(R.string.online_scan_L001_N), strQrTime, strScannerTime, DecodeScan.this.strNetTime, strTimeDiff);
                        Log.e("onlineScanContent", msg);
                        sendBroadcastToDoScan();
                        sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), "", msg);
                    }
                }, null, null, R.string.confirm, 0, 0);

                return;
            }

            String message = "";
            // Otherwise the user chooses. Yes uploads with TimeStamp.FAIL through doUpTicket,
            // whose own dialogs later ask for the next scan. No only logs and sends no scan
            // request from this dialog.
            message += String.format(context.getString(R.string.L001_1), strQrTime, strScannerTime, this.strNetTime, strTimeDiff);
            alert.showalert(R.string.scaning, message,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String msg = "";
                            msg += String.format(context.getString(R.string.online_scan_L001_Y), strQrTime, strScannerTime, DecodeScan.this.strNetTime, strTimeDiff);
                            Log.e("onlineScanContent", msg + "");
                            doUpTicket(scanContent, api, std, UpTicketTask.TimeStamp.FAIL);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String msg = "";
                            msg += String.format(context.getString(R.string.online_scan_L001_N), strQrTime, strScannerTime, DecodeScan.this.strNetTime, strTimeDiff);
                            Log.e("onlineScanContent", msg);
                            sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), "", msg);
                        }
                    },
                    null, R.string.yes, R.string.no, 0);
        } else {
            Log.e("onlineScanContent", std.getStatus() + "");
            // Every other decode status is shown as an alert that restarts scanning on confirm,
            // and is logged with the scan_error text.
            showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewAlram(std.getStatus() + "\n" + context.getString(R.string.aginscan), "", ""));

            sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), "", context.getString(R.string.scan_error));
        }
    }

    //---------------
    public void offlineScan(final String scanModel, final String scanContent, String strNetTime) {
        // The offline counterpart of onlineScan. It prepares the decode the same way, rejects
        // codes already stored locally, and saves accepted codes to the local table as UN_UPLOAD
        // instead of calling the server. procOnlineFail also calls it, passing the AUTO_SWITCH
        // mode and the net time stored by the preceding onlineScan.
        this.scanModel = scanModel;

        if (scanContent == null) return;
        if (user == null) return;
        if (scan_performanceParameterList == null) return;

        final ScanTicketDecode std = new ScanTicketDecode(context, user, scan_performanceParameterList, scanContent);
        std.setLoacaltime(gettime());

        strQrTime = std.getQrTime("dd HH:mm:ss");

        strScannerTime = TimeUtil.getNow("dd HH:mm:ss");
        this.strNetTime = strNetTime;
        strTimeDiff = std.getTimeDiff();
        if (!strTimeDiff.isEmpty())
            strTimeDiff = ", 差" + strTimeDiff + "分";

        //檢查是否重複掃瞄
        if (isDupliOfflineRec(scanContent, std)) {
            // isDupliOfflineRec has already shown the duplicate alert, so this branch only logs.
            // It stops before any save, so a known ticket is not stored again.
            sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), "", context.getString(R.string.offline_repeat_scan));
            return;
        }

        if (std.getStatus().equals(context.getString(R.string.S000))) {
            Log.e("offlineScanContent", context.getString(R.string.S000) + "");

            // The result dialog is shown before the row is written, and the write still happens if
            // the dialog is later auto-dismissed. A null dialog returns before both the log and
            // the save.
            AlertDialog alert = showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewOfflinePass(context.getString(R.string.offline_scan_S000) + "\n" + context.getString(R.string.aginscan), "", ""));
            if (alert == null) return;

            /*連續掃瞄時，延遲後自動關閉對話框並繼續掃瞄*/
            if (SysPrefer.getContinueScan(context))
                delayDismissDialog(alert, SysPrefer.getContinueScanDelay(context));

            sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), "", context.getString(R.string.offline_scan_S000));

            // saveLocalDB catches any exception itself, so a failed write puts no error on screen.
            saveLocalDB(scanContent, std, StaUpload.UN_UPLOAD);
        } else if (std.getStatus().equals(context.getString(R.string.L001))) {//L001
            // When the prompt is hidden, confirming this notice only logs the outcome and saves
            // nothing.
            if (SysPrefer.getDontShowTimestampUi(context)) {
                String message = "";
                message += String.format(context.getString(R.string.L003), strQrTime, strScannerTime, this.strNetTime, strTimeDiff);
                alert.showalert(R.string.scaning, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String msg = "";
                        msg += String.format(context.getString(R.string.online_scan_L001_N), strQrTime, strScannerTime, DecodeScan.this.strNetTime, strTimeDiff);
                        Log.e("onlineScanContent", msg);
                        sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), "", msg);
                    }
                }, null, null, R.string.confirm, 0, 0);

                return;
            }

            String message = "";
            message += String.format(context.getString(R.string.L001_1), strQrTime, strScannerTime, this.strNetTime, strTimeDiff);
            // Yes logs and then stores the code as UN_UPLOAD, the same as an S000 scan. No only
            // logs.
            alert.showalert(R.string.scaning, message,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String msg = "";
                            msg += String.format(context.getString(R.string.offline_scan_L001_Y), strQrTime, strScannerTime, DecodeScan.this.strNetTime, strTimeDiff);
                            Log.e("offlineScanContent", msg);
                            sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), "", msg);
                            saveLocalDB(scanContent, std, StaUpload.UN_UPLOAD);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String msg = "";
                            msg += String.format(context.getString(R.string.offline_scan_L001_N), strQrTime, strScannerTime, DecodeScan.this.strNetTime, strTimeDiff);
                            Log.e("offlineScanContent", msg);
                            sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), "", msg);
                        }
                    },
                    null, R.string.yes, R.string.no, 0);
        } else {
            Log.e("offlineScanContent", std.getStatus() + "");
            // Other decode statuses are shown and logged with the offline_scan_error text, and
            // nothing is stored.
            showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewAlram(std.getStatus() + "\n" + context.getString(R.string.aginscan), "", ""));
            sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), "", context.getString(R.string.offline_scan_error));
        }
    }

    //---------------
    public void manualVerify(String scanModel, String mApi, String manualScanContent) {
        // Looks a code up on the server and passes the parsed reply to the order detail screen
        // instead of judging it. A parse error shows sys_error. The length decides the request: 8
        // characters use manual mode with the user, 13 characters are decoded locally and sent in
        // scan mode, and any other length, including 15, which manualScan accepts, gets the L000
        // alert.
        if (!Connectivity.isInternetOn(context)) {
            showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.no_network_connection), "", ""));
            sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent, "", context.getString(R.string.no_network_connection));
            return;
        }

        if (manualScanContent == null) return;

        switch (manualScanContent.length()) {
            case 8:
                final UpTicketTask upTicketTask = new UpTicketTask(context, user.getUser(), manualScanContent, new UpTicketTask.OnTicketVerify() {
                    @Override
                    public void onJsonReceived(String result, String upApi) {
                        try {
                            // TicketVerifyParser.getData may throw on a malformed reply. The catch
                            // turns that into a sys_error alert and a log tag that names this
                            // path.
                            TicketVerify mTicketVerify = TicketVerifyParser.getData(result);
                            sendBroadcastToShowDetail(mTicketVerify);

                            sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent, upApi, result);
                        } catch (Exception ex) {
                            showAlertAndBroadcastToDoScan(getAlertTitle(), context.getString(R.string.sys_error) + " \n" + context.getString(R.string.aginscan));

                            sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent, upApi, "manualVerify:len8:UpTicketTask:onJsonReceived:" + context.getString(R.string.sys_error));
                        }
                    }

                    @Override
                    public void onSystemError(int httpCode, String upApi) {
                        showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.sys_error), "", ""));

                        sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent, upApi, "manualVerify:len8:UpTicketTask:onSystemError");
                    }

                    @Override
                    public void onTimeoutException(String upApi) {
                        showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.timeout), "", ""));

                        sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent, upApi, "manualVerify:len8:UpTicketTask:onTimeoutException");
                    }

                    @Override
                    public void onExecutionException(String err, String upApi) {
                        showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.exec_exception), "", ""));

                        sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent, upApi, "manualVerify:len8:UpTicketTask:onExecutionException");
                    }
                });
                //直接call api
                upTicketTask.execManualMode(mApi, scan_performanceParameterList, UpTicketTask.TimeStamp.OK);
                break;
            case 13:
                // This local decode only feeds the request and the logged status. Unlike
                // onlineScan, a non-S000 status does not stop the lookup.
                final ScanTicketDecode std = new ScanTicketDecode(context, user, scan_performanceParameterList, manualScanContent);
                std.setLoacaltime(gettime());

                final UpTicketTask upScanVerifyTicketTask = new UpTicketTask(context, std, new UpTicketTask.OnTicketVerify() {
                    @Override
                    public void onJsonReceived(String result, String upApi) {
                        try {
                            TicketVerify mTicketVerify = TicketVerifyParser.getData(result);
                            sendBroadcastToShowDetail(mTicketVerify);

                            sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent + ": " + std.getStatus(), upApi, result);
                        } catch (Exception ex) {
                            showAlertAndBroadcastToDoScan(getAlertTitle(), context.getString(R.string.sys_error) + " \n" + context.getString(R.string.aginscan));

                            sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent + ": " + std.getStatus(), upApi, "manualVerify:len13:UpTicketTask:onJsonReceived:" + context.getString(R.string.sys_error));
                        }
                    }

                    @Override
                    public void onSystemError(int httpCode, String upApi) {
                        showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.sys_error), "", ""));

                        sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent + ": " + std.getStatus(), upApi, "manualVerify:len13:UpTicketTask:onSystemError");
                    }

                    @Override
                    public void onTimeoutException(String upApi) {
                        showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.timeout), "", ""));

                        sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent + ": " + std.getStatus(), upApi, "manualVerify:len13:UpTicketTask:onTimeoutException");
                    }

                    @Override
                    public void onExecutionException(String err, String upApi) {
                        showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.exec_exception), "", ""));

                        sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent + ": " + std.getStatus(), upApi, "manualVerify:len13:UpTicketTask:onExecutionException");
                    }
                });

                upScanVerifyTicketTask.execScanMode(mApi, manualScanContent, UpTicketTask.TimeStamp.OK);
                break;
            default:
                showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewAlram(context.getString(R.string.L000) + "\n" + context.getString(R.string.aginscan), "", ""));

                sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + manualScanContent, "", context.getString(R.string.L000));
        }
    }

    //---------------
    public void scanVerify(String scanModel, String mApi, String scanContent) {
        // The camera counterpart of the 13-character branch of manualVerify. The decode runs
        // before the network check, so the no-network log line can still carry the decode status.
        Log.e("scanVerify", "UpScanVerifyTicketTask");
        final ScanTicketDecode std = new ScanTicketDecode(context, user, scan_performanceParameterList, scanContent);
        std.setLoacaltime(gettime());

        if (!Connectivity.isInternetOn(context)) {
            showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.no_network_connection), "", ""));

            sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), "", context.getString(R.string.no_network_connection));
            return;
        }


        // Every parsed reply goes to the detail screen through sendBroadcastToShowDetail. Only the
        // failure paths show a dialog here.
        final UpTicketTask upScanVerifyTicketTask = new UpTicketTask(context, std, new UpTicketTask.OnTicketVerify() {
            @Override
            public void onJsonReceived(String result, String upApi) {
                try {
                    TicketVerify mTicketVerify = TicketVerifyParser.getData(result);
                    sendBroadcastToShowDetail(mTicketVerify);

                    sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), upApi, result);
                } catch (Exception ex) {
                    showAlertAndBroadcastToDoScan(getAlertTitle(), context.getString(R.string.sys_error) + " \n" + context.getString(R.string.aginscan));

                    sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), upApi, "scanVerify:UpTicketTask:onJsonReceived:" + context.getString(R.string.sys_error));
                }
            }

            @Override
            public void onSystemError(int httpCode, String upApi) {
                showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.sys_error), "", ""));

                sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), upApi, "scanVerify:UpTicketTask:onSystemError");
            }

            @Override
            public void onTimeoutException(String upApi) {
                showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.timeout), "", ""));

                sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), upApi, "scanVerify:UpTicketTask:onTimeoutException");
            }

            @Override
            public void onExecutionException(String err, String upApi) {
                showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.exec_exception), "", ""));

                sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), upApi, "scanVerify:UpTicketTask:onExecutionException");
            }
        });

        upScanVerifyTicketTask.execScanMode(mApi, scanContent, UpTicketTask.TimeStamp.OK);
    }

    /**
     * Decides what happens after an online upload could not finish. With auto switch on, the
     * failure is logged under the AUTO_SWITCH mode, and the same code is scanned offline with the
     * net time kept from the last onlineScan, so it may be saved locally. With auto switch off,
     * the failure is only logged under the stored scanModel. The caller has already shown an error
     * dialog, so with auto switch on, a second dialog from offlineScan can follow.
     */
    private void procOnlineFail(LogType mode, StackTraceElement ste, String scanContent, ScanTicketDecode std, String api, String msg) {
        if (SysPrefer.getAutoSwitch(context)) {
            sendBroadcastToSaveCurrScanLog(LogType.SCAN, ste, StaMode.AUTO_SWITCH_ONLINE_FAIL_2_OFFLINE_SCAN.getVal() + ": " + scanContent + ": " + std.getStatus(), api, msg);
            offlineScan(StaMode.AUTO_SWITCH_ONLINE_FAIL_2_OFFLINE_SCAN.getVal(), scanContent, this.strNetTime);
        } else {
            sendBroadcastToSaveCurrScanLog(LogType.SCAN, ste, scanModel + ": " + scanContent + ": " + std.getStatus(), api, msg);
        }
    }

    /**
     * Uploads a decoded code in scan mode with the given TimeStamp flag: OK for an S000 decode,
     * FAIL when the user accepted an L001 code. A success is logged before scanModeProcess builds
     * the result dialog. Every failure, including a lost connection found here, shows an error
     * alert and then goes through procOnlineFail.
     */
    private void doUpTicket(final String scanContent, String mApi, final ScanTicketDecode std, UpTicketTask.TimeStamp timeStamp) {
        if (!Connectivity.isInternetOn(context)) {
            showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.no_network_connection), "", ""));

            // Even without a connection, procOnlineFail can still continue offline when auto
            // switch is on.
            procOnlineFail(LogType.SCAN, new Exception().getStackTrace()[0], scanContent, std, "", context.getString(R.string.no_network_connection));
            return;
        }

        UpTicketTask upTicketTask = new UpTicketTask(context, std, new UpTicketTask.OnTicketVerify() {
            @Override
            public void onJsonReceived(String result, String upApi) {
                sendBroadcastToSaveCurrScanLog(LogType.SCAN, new Exception().getStackTrace()[0], scanModel + ": " + scanContent + ": " + std.getStatus(), upApi, result);
                // The raw reply is logged before scanModeProcess parses it, so the record exists
                // whatever the parse does.
                scanModeProcess(std, result);
            }

            @Override
            public void onSystemError(int httpCode, String upApi) {
                showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.sys_error), "", ""));

                procOnlineFail(LogType.SCAN, new Exception().getStackTrace()[0], scanContent, std, upApi, "doUpTicket:UpTicketTask:onSystemError");
            }

            @Override
            public void onTimeoutException(String upApi) {
                showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.timeout), "", ""));

                procOnlineFail(LogType.SCAN, new Exception().getStackTrace()[0], scanContent, std, upApi, "doUpTicket:UpTicketTask:onTimeoutException");
            }

            @Override
            public void onExecutionException(String err, String upApi) {
                showAlertAndBroadcastToDoScan(context.getString(R.string.error), getMsgViewAlram(context.getString(R.string.exec_exception), "", ""));

                procOnlineFail(LogType.SCAN, new Exception().getStackTrace()[0], scanContent, std, upApi, "doUpTicket:UpTicketTask:onExecutionException");
            }
        });
        //直接call api
        upTicketTask.execScanMode(mApi, scanContent, timeStamp);
    }

    private void scanModeProcess(final ScanTicketDecode std, String result) {
        try {
            // Turns a server reply for a camera scan into the result dialog. A missing or empty
            // status, and any exception, show sys_error. E002, E003 and E001 map to fixed texts.
            // E080 and E023 to E026 show the server's message. All other statuses show the full
            // result, with colour and sound taken from the reply.
            TicketVerify mTicketVerify = TicketVerifyParser.getData(result);
            if (mTicketVerify.getStatus() == null || mTicketVerify.getStatus().isEmpty()) {
                showAlertAndBroadcastToDoScan(getAlertTitle(), context.getString(R.string.sys_error) + "\n" + context.getString(R.string.aginscan));
                return;
            }

            if (mTicketVerify.getStatus().equals("E002")) {
                showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewAlram(context.getString(R.string.staff_error) + "\n" + context.getString(R.string.aginscan), "", ""));
            } else if (mTicketVerify.getStatus().equals("E003")) {
                showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewAlram(context.getString(R.string.e003_error) + "\n" + context.getString(R.string.aginscan), "", ""));
            } else if (mTicketVerify.getStatus().equals("E001")) {
                showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewAlram(context.getString(R.string.scan_fail) + "\n" + context.getString(R.string.aginscan), "", ""));
            } else if (mTicketVerify.getStatus().equals("E080")) {
                showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewAlram(mTicketVerify.getMessage() + "\n" + context.getString(R.string.aginscan), "", ""));
            } else if (mTicketVerify.getStatus().equals("E023")
                    || mTicketVerify.getStatus().equals("E024")
                    || mTicketVerify.getStatus().equals("E025")
                    || mTicketVerify.getStatus().equals("E026")
                    ) {
                showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewAlram(mTicketVerify.getMessage() + "\n" + context.getString(R.string.aginscan), "", ""));
            } else {
                // The displayed scan time defaults to the decode's own local time. For E004, the
                // local_check_time stored for this ticket replaces it when a matching row exists.
                String msgTime = String.valueOf(std.getLoacaltime());
                if (mTicketVerify.getStatus().equals("E004")) {
                    String temp = getLocalTime(std);
                    if (!temp.isEmpty()) msgTime = temp;
                }

                // getRstStatus classifies the status. Only its red classes are used below, to
                // choose the view.
                TicketVerifyParser.RST_STATUS rst_status = TicketVerifyParser.getRstStatus(mTicketVerify.getStatus());

                // The detail line is HTML: a break, the performance name, and the reply's dynamic
                // data coloured with the text colour derived from the reply's background colour.
                String msg = "<br>" + std.getTarget().getPerformance_name() + mTicketVerify.getDynamicDataStr(context.getResources().getColor(TicketVerifyParser.RST.COLOR_BG.getMsgSuccessColor(mTicketVerify.getBgColor())), "color", "sound", "order_detail");

                // Every full result, red or not, goes to the local history before the dialog is
                // shown.
                saveHistoryMsg(mTicketVerify.getMessage(), gettime(msgTime), msg);

                String dlgMsg = mTicketVerify.getMessage() + "\n" + getAlertTime() + gettime(msgTime);
                View view;
                // Only FAIL_RED and REPEAT_RED get the alarm view with vibration. Other results
                // get the coloured pass view with the reply's sound.
                if (rst_status == TicketVerifyParser.RST_STATUS.FAIL_RED || rst_status == TicketVerifyParser.RST_STATUS.REPEAT_RED) {
                    view = getMsgViewAlram(dlgMsg, msg, context.getString(R.string.aginscan));
                } else {
                    view = getMsgViewPass(dlgMsg, msg, context.getString(R.string.aginscan), mTicketVerify);
                }

                //要展示詳細內容
                if (mTicketVerify.getStatus().equals("E004")) {
                    // E004 gets a two-button dialog: detail opens the order detail, and confirm
                    // asks for the next scan. The continue-scan setting never auto-dismisses it.
                    alert.showalert(getAlertTitle(), view,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    sendBroadcastToShowDetail(mTicketVerify);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    sendBroadcastToDoScan();
                                }
                            },
                            null, R.string.detail, R.string.confirm, 0);
                } else {
                    // Other results may close themselves when continuous scanning is on, and
                    // delayDismissDialog then sends the scan request itself.
                    AlertDialog alert = showAlertAndBroadcastToDoScan(getAlertTitle(), view);
                    if (alert == null) return;

                    if (SysPrefer.getContinueScan(context)) {
                        delayDismissDialog(alert, SysPrefer.getContinueScanDelay(context));
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception while reading the reply or building the view ends in the plain
            // sys_error alert, which still asks for the next scan on confirm.
            showAlertAndBroadcastToDoScan(getAlertTitle(), context.getString(R.string.sys_error) + " \n" + context.getString(R.string.aginscan));
        }
    }

//==============================================================================

    private String getLocalTime(ScanTicketDecode std) {
        // Finds this ticket's row in the local table and returns its local_check_time, or an empty
        // string when no row matches. The key is bf, pl, no, the ticket id and the sub items as
        // JSON.
        List<PerformanceParameter.TicketSubItemBean> mTicketSubItem = std.getTarget().getTicketSubItem();
        // A null sub-item list becomes an empty string, matching how saveLocalDB stores it,
        // because the JSON text of the list is part of the lookup key.
        String sub_item = mTicketSubItem == null ? "" : new Gson().toJson(mTicketSubItem);

        DbLoaclScan dbScan = new DbLoaclScan(context);
        Cursor cursor = dbScan.getrow(std.getBf(), std.getPl(), std.getNo(), std.getTicket_id(), sub_item);
        try {
            // getCount is checked before moveToFirst. If either fails, the result is empty and
            // scanModeProcess keeps its default time.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("local_check_time"));
            } else
                return "";
        } finally {
            // The cursor is closed in finally, which also covers the return of the found value.
            cursor.close();
        }
    }

    /**
     * Scan mode label of the latest onlineScan or offlineScan. procOnlineFail and the doUpTicket
     * callbacks prefix their log lines with it.
     */
    private String scanModel = "";

    /**
     * Display texts of the latest scan in dd HH:mm:ss form. onlineScan and offlineScan write them;
     * dialog callbacks and procOnlineFail read them again, and procOnlineFail passes strNetTime on
     * to offlineScan.
     */
    private String strQrTime = "";
    private String strScannerTime = "";
    private String strNetTime = "";
    /**
     * Either empty, or the prefixed difference text built in onlineScan and offlineScan.
     */
    private String strTimeDiff = "";

    //==============================================================================
    //依據訊息內容做處理
    private AlertDialog showAlertAndBroadcastToDoScan(String title, View message) {
        // Shows a view-based dialog with a single confirm button that asks for the next scan. The
        // returned dialog may be null, and callers check for that before scheduling auto-dismiss.
        return alert.showalert(title, message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendBroadcastToDoScan();
                    }
                },
                null, null, R.string.confirm, 0, 0);
    }

    /**
     * Plain-text variant used for the sys_error and online_error messages. It builds no alarm
     * view, so this class triggers no sound or vibration for it.
     */
    private AlertDialog showAlertAndBroadcastToDoScan(String title, String message) {
        return alert.showalert(title, message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendBroadcastToDoScan();
                    }
                });
    }

    //==============================================================================
    //儲存歷史資料
    private void saveHistoryMsg(String message, String gettime, String msg) {
        // Adds one history row with the message, the formatted scan time, the HTML detail and the
        // current time in milliseconds, then calls delHistory(3) to trim the table. Any exception
        // is caught and ignored, so the history never affects the result dialog.
        try {
            DbLoaclScan dbScan = new DbLoaclScan(context);
            dbScan.insertHistory(message, gettime, msg, System.currentTimeMillis());
            //保留N筆，刪除超過的歷史資料
            dbScan.delHistory(3);
        } catch (Exception e) {
        }
    }

    /**
     * Closes a result dialog after delay milliseconds and asks for the next scan, as if confirm
     * had been pressed. new Handler() binds to the calling thread's looper, so this must run on a
     * thread that has one. If the user already closed the dialog, isShowing is false and nothing
     * is sent, so the scan request from the confirm button is not sent twice.
     */
    private void delayDismissDialog(final AlertDialog alert, long delay) {
        /*延遲後，若對話框仍顯示則關閉並繼續掃瞄*/
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("DecodeScan", "alert.dismiss()");
                if (alert == null)
                    return;
                if (!alert.isShowing()) {
                    return;
                }
                alert.dismiss();
                sendBroadcastToDoScan();
            }
        }, delay);
    }


    /**
     * Result handling for 8-character manual codes, with the same status branches as
     * scanModeProcess. It differs in these ways: an empty status shows online_error, the
     * performance name comes from the first parameter entry, the shown time is the current time,
     * no history is written, and there is no continue-scan auto-dismiss. An empty parameter list
     * makes get(0) throw; the catch handles that and shows sys_error.
     */
    private void manualModeProcess(List<PerformanceParameter> performanceParameterList, String result) {
        try {
            TicketVerify mTicketVerify = TicketVerifyParser.getData(result);
            if (mTicketVerify.getStatus() == null || mTicketVerify.getStatus().isEmpty()) {
                showAlertAndBroadcastToDoScan(getAlertTitle(), context.getString(R.string.online_error) + "\n" + context.getString(R.string.aginscan));
                return;
            }

            if (mTicketVerify.getStatus().equals("E002")) {
                showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewAlram(context.getString(R.string.staff_error) + "\n" + context.getString(R.string.aginscan), "", ""));
            } else if (mTicketVerify.getStatus().equals("E003")) {
                showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewAlram(context.getString(R.string.e003_error) + "\n" + context.getString(R.string.aginscan), "", ""));
            } else if (mTicketVerify.getStatus().equals("E001")) {
                showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewAlram(context.getString(R.string.scan_fail) + "\n" + context.getString(R.string.aginscan), "", ""));
            } else if (mTicketVerify.getStatus().equals("E080")) {
                showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewAlram(mTicketVerify.getMessage() + "\n" + context.getString(R.string.aginscan), "", ""));
            } else if (mTicketVerify.getStatus().equals("E023")
                    || mTicketVerify.getStatus().equals("E024")
                    || mTicketVerify.getStatus().equals("E025")
                    || mTicketVerify.getStatus().equals("E026")
                    ) {
                showAlertAndBroadcastToDoScan(getAlertTitle(), getMsgViewAlram(mTicketVerify.getMessage() + "\n" + context.getString(R.string.aginscan), "", ""));
            } else {
                TicketVerifyParser.RST_STATUS rst_status = TicketVerifyParser.getRstStatus(mTicketVerify.getStatus());
                String msg = "<br>" + performanceParameterList.get(0).getPerformance_name() + mTicketVerify.getDynamicDataStr(context.getResources().getColor(TicketVerifyParser.RST.COLOR_BG.getMsgSuccessColor(mTicketVerify.getBgColor())), "color", "sound", "order_detail");

                View view;
                if (rst_status == TicketVerifyParser.RST_STATUS.FAIL_RED || rst_status == TicketVerifyParser.RST_STATUS.REPEAT_RED) {
                    // The red view shows only the server message, without the scan time line that
                    // the pass view adds.
                    view = getMsgViewAlram(mTicketVerify.getMessage(), msg, context.getString(R.string.aginscan));
                } else {
                    view = getMsgViewPass(mTicketVerify.getMessage() + "\n" + getAlertTime() + gettime(), msg, context.getString(R.string.aginscan), mTicketVerify);
                }
                //要展示詳細內容
                if (mTicketVerify.getStatus().equals("E004")) {
                    alert.showalert(getAlertTitle(), view,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    sendBroadcastToShowDetail(mTicketVerify);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    sendBroadcastToDoScan();
                                }
                            },
                            null, R.string.detail, R.string.confirm, 0);
                } else {
                    showAlertAndBroadcastToDoScan(getAlertTitle(), view);
                }
            }
        } catch (Exception ex) {
            showAlertAndBroadcastToDoScan(getAlertTitle(), context.getString(R.string.sys_error) + " \n" + context.getString(R.string.aginscan));
        }
    }

    /**
     * Reports whether this ticket already has a local row that blocks a new offline save, and
     * shows the duplicate alert itself when it does. The key is bf, pl, no, the ticket id and the
     * sub items as JSON; a 13-character code uses getTicket_id_13. Only the first matching row is
     * read. A row with status UPLOADED_RTN_ERR does not count, so that ticket can be scanned and
     * saved again. No row, or a null cursor, also returns false.
     */
    private boolean isDupliOfflineRec(String scanContent, ScanTicketDecode std) {
        String ticket_id = std.getTicket_id();
        //qrcode 13碼時檢查個別 ticket_id
        if (scanContent.length() == 13) {
            ticket_id = std.getTicket_id_13();
        }

        Cursor cursor = null;
        List<PerformanceParameter.TicketSubItemBean> mTicketSubItem = std.getTarget().getTicketSubItem();
        String sub_item = mTicketSubItem == null ? "" : new Gson().toJson(mTicketSubItem);

        DbLoaclScan dbScan = new DbLoaclScan(context);
        cursor = dbScan.getrow(std.getBf(), std.getPl(), std.getNo(), ticket_id, sub_item);
        if (cursor != null) {
            Log.e("isDupliOfflineRec", cursor.getCount() + "<<<");
            if (cursor.getCount() != 0) {
                //抓第一
                boolean found = cursor.moveToFirst();
                if (found) {
                    String local_check_time = cursor.getString(cursor.getColumnIndex("local_check_time"));
                    String status = cursor.getString(cursor.getColumnIndex("status"));

                    String msg = "";
                    String alert_msg = "";
                    // Status Y adds the stored performance name below the alert. Any other status
                    // except UPLOADED_RTN_ERR shows the same alert without it.
                    if (status.equals("Y")) {
                        alert_msg = context.getString(R.string.offline_repeat_scan);
                        msg = "\n" + cursor.getString(cursor.getColumnIndex("performance_name"));
                    } else if (status.equals(StaUpload.UPLOADED_RTN_ERR.getVal())) {
                        // Closed here because this early return skips the close calls below.
                        cursor.close();
                        return false;
                    } else {
                        alert_msg = context.getString(R.string.offline_repeat_scan);
                    }

                    // The time shown is the stored local_check_time formatted by gettime(String),
                    // so it must be in the 14-digit form that saveLocalDB writes.
                    View view = getMsgViewAlram(alert_msg + "\n" + getAlertTime() + gettime(local_check_time), msg, context.getString(R.string.aginscan));
                    showAlertAndBroadcastToDoScan(getAlertTitle(), view);
                }

                cursor.close();
                // found is true here only when the first row was read and was not an
                // UPLOADED_RTN_ERR row.
                return found;
            }
            cursor.close();
        }

        return false;
    }

    /**
     * Writes one local row with the same key fields that isDupliOfflineRec reads, so a saved
     * ticket is found as a duplicate next time. The 13-character rule and the JSON sub items must
     * stay in step between the two methods. The caller gives the upload state, which is UN_UPLOAD
     * in every call shown. The local time is the decode's yyyyMMddHHmmss number. Any exception is
     * caught and ignored.
     */
    private void saveLocalDB(String scanContent, ScanTicketDecode std, StaUpload upload) {
        try {
            //寫入SQL
            String ticket_id = std.getTicket_id();
            //qrcode 13碼時存個別 ticket_id
            if (scanContent.length() == 13) {
                ticket_id = std.getTicket_id_13();
            }

            String sub_item = "";
            List<PerformanceParameter.TicketSubItemBean> mTicketSubItem = std.getTarget().getTicketSubItem();
            if (mTicketSubItem != null) {
                sub_item = new Gson().toJson(mTicketSubItem);
            }

            DbLoaclScan dbScan = new DbLoaclScan(context);
            dbScan.inserRow(std.getBf(), std.getPl(), std.getStaff_account(), std.getStaff_name(), user.getUser().getInterface_token_id(), std.getNo(), std.getTarget().getPerformance_name(), ticket_id, upload.getVal(), std.getLoacaltime(), sub_item);

        } catch (Exception ex) {
        }
    }

    /**
     * The title shared by most result and error dialogs in this class.
     */
    public String getAlertTitle() {
        return context.getString(R.string.scaning);
    }

    public String getAlertTime() {
        return context.getString(R.string.scan_time);
    }

    /**
     * Offline success view. It has the same vibration and red message text as the alarm view, but
     * calls sound.start with different arguments.
     */
    private View getMsgViewOfflinePass(String message, String detail, String prompt) {
        setVibrate(context, 200);
        sound.start(true, "1");
        View messView = getMsgView(message, Html.fromHtml(detail), prompt);

        TextView tvMessage = messView.findViewById(R.id.messagetext1);
        tvMessage.setTextColor(context.getResources().getColor(R.color.red));
        TextView tvMessage2 = messView.findViewById(R.id.messagetext2);
        tvMessage2.setTextColor(context.getResources().getColor(R.color.black));

        return messView;
    }

    /**
     * Alarm view for errors and rejections. Building it vibrates for 200 ms and starts a sound at
     * once, before any dialog appears, so every call gives feedback even if the view is never
     * shown.
     */
    private View getMsgViewAlram(String message, String detail, String prompt) {
        setVibrate(context, 200);
        sound.start(false, "10");
        View messView = getMsgView(message, Html.fromHtml(detail), prompt);

        TextView tvMessage = messView.findViewById(R.id.messagetext1);
        tvMessage.setTextColor(context.getResources().getColor(R.color.red));
        TextView tvMessage2 = messView.findViewById(R.id.messagetext2);
        tvMessage2.setTextColor(context.getResources().getColor(R.color.black));

        return messView;
    }

    /**
     * Success view. The background colour comes from the reply, and both text colours are derived
     * from it through the COLOR_BG mappings. The sound index also comes from the reply, and there
     * is no vibration.
     */
    private View getMsgViewPass(String message, String detail, String prompt, TicketVerify result) {
        sound.start(true, result.getSoundIdx());
        View messView = getMsgView(message, Html.fromHtml(detail), prompt);

        LinearLayout msg_bg = messView.findViewById(R.id.msg_bg);
        msg_bg.setBackgroundColor(context.getResources().getColor(result.getBgColor()));

        TextView tvMessage = messView.findViewById(R.id.messagetext1);
        tvMessage.setTextColor(context.getResources().getColor(TicketVerifyParser.RST.COLOR_BG.getMsgSuccessColor(result.getBgColor())));
        TextView tvMessage2 = messView.findViewById(R.id.messagetext2);
        tvMessage2.setTextColor(context.getResources().getColor(TicketVerifyParser.RST.COLOR_BG.getDynamicColor(result.getBgColor())));

        return messView;
    }

    /**
     * Inflates item_message without a parent and fills its three text views: the main message, the
     * HTML detail as a Spanned, and the prompt in black. Callers recolour the first two
     * afterwards.
     */
    private View getMsgView(String message, Spanned detail, String prompt) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View messView = li.inflate(R.layout.item_message, null);

        TextView tvMessage = messView.findViewById(R.id.messagetext1);
        TextView tvMessage2 = messView.findViewById(R.id.messagetext2);
        TextView tvMessage3 = messView.findViewById(R.id.messagetext3);

        tvMessage.setText(message);
        tvMessage2.setText(detail);
        tvMessage3.setText(prompt);
        tvMessage3.setTextColor(context.getResources().getColor(R.color.black));

        return messView;
    }

    /**
     * Vibrates for time milliseconds using the system vibrator of the given context.
     */
    public void setVibrate(Context context, int time) {
        Vibrator myVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        myVibrator.vibrate(time);
    }

    //==============================================================================
    public static long gettime() {
        // Returns the current local time as a number whose digits read yyyyMMddHHmmss; 14 digits
        // fit easily in a long. A parse failure is logged and 0 is returned.
        long mTimestamp = 0;
        Date curDate = new Date(System.currentTimeMillis());

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String tem = formatter.format(curDate);

        try {
            mTimestamp = Long.parseLong(tem);
        } catch (Exception e) {
            Log.e("gettime", e.getMessage());
        }
        return mTimestamp;
    }

    /**
     * Reformats a yyyyMMddHHmmss text by slicing fixed positions; for example "12345678901234"
     * becomes "1234/56/78 90:12:34". The input is not checked, so a string shorter than 14
     * characters makes substring throw StringIndexOutOfBoundsException.
     */
    private String gettime(String temp) {
        StringBuffer date;
        String mTimestamp = "";
        // The positions are 0 to 4 for the year, 4 to 6 month, 6 to 8 day, 8 to 10 hour, 10 to 12
        // minute and 12 to 14 second. Characters after the fourteenth are ignored.
        String mYear = temp.substring(0, 4);
        String mMonth = temp.substring(4, 6);
        String mDay = temp.substring(6, 8);
        String mHour = temp.substring(8, 10);
        String mMinute = temp.substring(10, 12);
        String mSecond = temp.substring(12, 14);

        date = new StringBuffer();
        date.append(mYear).append("/").append(mMonth).append("/")
                .append(mDay).append(" ").append(mHour).append(":")
                .append(mMinute).append(":").append(mSecond);

        mTimestamp = date.toString();
        return mTimestamp;
    }
}
