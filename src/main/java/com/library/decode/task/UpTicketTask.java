/*
 * Builds the form parameters for a ticket-verification request and sends them through MyAsyncTask,
 * reporting the outcome to an OnTicketVerify listener. A ticket arrives by one of two routes.
 * execManualMode derives the ticket number and the MD5 check code from a typed-in number and the
 * logged-in user. execScanMode takes them from an already decoded scan. Both routes fill the same
 * keys, add sub_id for DI0507_.aspx and end in the static execute, which reads the static context
 * and listener set by the most recently constructed instance.
 */
package com.library.decode.task;

import android.content.Context;
import android.os.Build;

import com.library.common.PageUtils;
import com.library.common.Utils;
import com.library.decode.DecodeScan;
import com.library.decode.R;
import com.library.decode.item.LoginUserParameter;
import com.library.decode.item.MD5;
import com.library.decode.item.PerformanceParameter;
import com.library.decode.item.ScanTicketDecode;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UpTicketTask {

    /**
     * Static and overwritten by every constructor; execute uses it for strings, the domain and the
     * async task.
     */
    private static Context context = null;
    /**
     * Static like context and read only when a response arrives, so an earlier task's result
     * reaches the listener of the last task constructed.
     */
    private static OnTicketVerify callback = null;
    /**
     * Set only by the scan constructor; execScanMode needs it non-null.
     */
    private ScanTicketDecode data;
    /**
     * Set only by the manual constructor; execManualMode reads the account, token, bf code and
     * platform code from it.
     */
    private LoginUserParameter user;
    private String scan_ticket_no;

    /**
     * Chains to the two-argument constructor to set the shared context and listener, then keeps
     * the user and the typed number.
     */
    public UpTicketTask(Context c, LoginUserParameter user, String scan_ticket_no, OnTicketVerify callback) {

        this(c, callback);

        this.user = user;

        this.scan_ticket_no = scan_ticket_no;
    }


    /**
     * Leaves user and scan_ticket_no null, so only execScanMode can run on instances made here.
     */
    public UpTicketTask(Context c, ScanTicketDecode data, OnTicketVerify callback) {

        this(c, callback);
        this.data = data;
    }

    /**
     * Sets only the shared static state; both exec methods need fields that this constructor
     * leaves null.
     */
    public UpTicketTask(Context c, OnTicketVerify callback) {
        context = c;
        UpTicketTask.callback = callback;
    }


    /**
     * Needs a non-empty record list, since only the first record's performance number and selected
     * sub item are used, and a user from the manual constructor.
     */
    public void execManualMode(final String url, List<PerformanceParameter> device_performance_records, TimeStamp ts) {

        /* 手動模式 */

        String performance_no = device_performance_records.get(0).getPerformance_no();

        HashMap<String, String> paras = new HashMap<String, String>();

        paras.put("staff_account", user.getStaff_account());

        // The ticket number is the bf code, then the performance number, then the typed number:
        // "AB" + "0012" + "3456" gives "AB00123456". The check code is the MD5 of the interface
        // token id prefixed to that same string.
        paras.put("check_code", MD5.md5(user.getInterface_token_id() + user.getBf_code() + performance_no + scan_ticket_no));
        paras.put("ticket_no", user.getBf_code() + performance_no + scan_ticket_no);
        paras.put("check_sum", "true");
        // TimeStamp.OK sends "1" and FAIL sends "2".
        paras.put("type", ts.getVal() + "");
        // The scan time is taken now, while scan mode sends the time stored in the decoded record.
        paras.put("scan_time", DecodeScan.gettime() + "");
        paras.put("status_code", "M001");

        paras.put("device_mac", Utils.getMacAddress(context));

        paras.put("mobile_type", PageUtils.getMobileType());
        paras.put("os_version", android.os.Build.VERSION.RELEASE);
        paras.put("app_version", PageUtils.getVersionName(context));
        paras.put("api_ver", getApiVer(url));

        // Only DI0507_.aspx gets sub_id, and the first selected sub item wins. No sub_id is sent
        // when the list is null or nothing is selected.
        if (url.contains("DI0507_.aspx")) {
            PerformanceParameter target = device_performance_records.get(0);
            if (target != null) {
                List<PerformanceParameter.TicketSubItemBean> ticketSubInfoList = target.getTicketSubItem();
                if (ticketSubInfoList != null) {
                    /** 子票 */
                    for (PerformanceParameter.TicketSubItemBean subItem : ticketSubInfoList) {
                        if (subItem.getSelected()) {
                            paras.put("sub_id", subItem.getSub_id());

                            break;
                        }
                    }
                }
            }
        }

        // Bf and platform codes come from the user here, and from the decoded record in scan mode.
        execute(url, paras, user.getBf_code(), user.getPlatform_code());
    }


    public void execScanMode(final String url, String ticketNo, TimeStamp ts) {
        String ticket_no = data.getTicket_no();
        String check_code = data.getCheck_Code();

        // The defaults are the record's ticket number and check code. A 13-character ticketNo on
        // DI0507_.aspx or DI0512_.aspx switches both to the 13-variant fields, while a
        // 12-character one keeps the defaults.
        if (url.contains("DI0507_.aspx") || url.contains("DI0512_.aspx")) {
            if (ticketNo.length() == 13) {
                ticket_no = data.getTicket_id_13();
                check_code = data.getCheck_Code_13();
            }
        }

        HashMap<String, String> paras = new HashMap<String, String>();

        paras.put("staff_account", data.getStaff_account());

        paras.put("check_code", check_code);
        paras.put("ticket_no", ticket_no);
        paras.put("check_sum", "true");
        paras.put("type", ts.getVal() + "");
        paras.put("scan_time", data.getLoacaltime() + "");
        paras.put("status_code", "M001");

        paras.put("device_mac", Utils.getMacAddress(context));

        paras.put("mobile_type", PageUtils.getMobileType());
        paras.put("os_version", android.os.Build.VERSION.RELEASE);
        paras.put("app_version", PageUtils.getVersionName(context));
        paras.put("api_ver", getApiVer(url));

        // Same sub_id rule as manual mode, but the performance comes from the decoded record's
        // target.
        if (url.contains("DI0507_.aspx")) {
            PerformanceParameter target = data.getTarget();
            if (target != null) {
                List<PerformanceParameter.TicketSubItemBean> ticketSubInfoList = target.getTicketSubItem();
                if (ticketSubInfoList != null) {
                    /** 子票 */
                    for (PerformanceParameter.TicketSubItemBean subItem : ticketSubInfoList) {
                        if (subItem.getSelected()) {
                            paras.put("sub_id", subItem.getSub_id());

                            break;
                        }
                    }
                }
            }
        }

        execute(url, paras, data.getBf(), data.getPl());
    }


    /**
     * Returns "1.1" for every url, because each case only breaks and api is never reassigned.
     */
    public static String getApiVer(String url) {
        String api = "1.1";
        switch (url) {
            case "DI0510_.aspx":
                break;

            case "DI0511_.aspx":
                break;

            case "DI0513_.aspx":
                break;

            case "DI0515_.aspx":
                break;

            case "DI0507_.aspx":
                break;

            case "DI0508_.aspx":
                break;

            case "DI0512_.aspx":
                break;

            case "DI0505_.aspx":
                break;
        }

        return api;
    }


    /**
     * Synchronized on the class, so only the building and starting of each task is serialised
     * between callers.
     */
    public static synchronized void execute(final String url, HashMap<String, String> paras, final String bc, final String platform) {


        MyAsyncTaskParameter para = new MyAsyncTaskParameter(
                context.getString(R.string.data_lodding),
                false,
                Shared.getDomain(context),
                url,
                paras);

        new MyAsyncTask(context, bc, platform, para, new MyasyncTaskonPostExecuteInterface() {
            @Override
            public void onTimeoutException(String url) {
                callback.onTimeoutException(url);
            }

            // Passes msg before url, matching the listener interface's parameter order rather than
            // this method's.
            @Override
            public void onExecutionException(String url, String msg) {

                // 執行 AsyncTask 發生非預期的例外情況
                callback.onExecutionException(msg, url);
            }


            @Override
            public void onPreExecute(int min, int max){

            }

            @Override
            public void Execute(JSONObject result, String url) {
                // A non-null result goes to onJsonReceived as JSON text. If the listener throws,
                // it is called again with the exception message as the result. A null result
                // becomes onSystemError with code 0.
                if (result != null && !result.toString().equals("")) {
                    try {
                        callback.onJsonReceived(result.toString(), url);
                    } catch (Exception e) {
                        callback.onJsonReceived(e.getMessage(), url);
                    }

                    return;
                } else {
                    callback.onSystemError(0, url);
                }
            }
        }).execute();
    }


    /** 驗票作業結束後的相關次要作業 */
    public interface OnTicketVerify {

        void onTimeoutException(String url);
        void onExecutionException(String msg, String url);

        /**
         * 透過背景程式取得資料後的處理
         *
         * @param result
         * @param url
         */
        void onJsonReceived(String result, String url);

        /**
         * Receives code 0 when the request returned no JSON.
         */
        void onSystemError(int code, String url);
    }


    /** 時戳 */
    public enum TimeStamp {
        /**
         * getVal gives the number sent as the type parameter.
         */
        OK(1), FAIL(2);

        private int val;

        TimeStamp(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }
}
