/*
 * Keeps app settings in one private shared-preferences file named SysPrefer, with one key per
 * setting, accessed through static getter and setter pairs. Every write uses commit, so the value
 * is stored before the setter returns. Reads fall back to defaults when a key is absent: false for
 * flags, 0 for numbers and an empty string for strings. The two quality values instead default to
 * -1 and have remove methods that bring reads back to -1.
 */
package com.library.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 系統設定 (SharedPreferences)
 */
public class SysPrefer {

    private static final String NAME = "SysPrefer";

    /**
     * Looks the file up by name on every call. Any Context of the app reaches the same file.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Absent flags read as false, so every switch below starts off until it is set.
     */
    private static boolean getBoolean(Context context, String key) {
        return get(context).getBoolean(key, false);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded, but that result is
     * discarded here.
     */
    private static void setBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).commit();
    }

    //正式/測試環境
    public static boolean getSwitchOfficial(Context context) { return getBoolean(context, "switch_official"); }
    /**
     * Each key is a string literal repeated in its getter and its setter. Renaming it on one side
     * only would split the setting into two keys.
     */
    public static void setSwitchOfficial(Context context, boolean value) { setBoolean(context, "switch_official", value); }

    //檢查演出號碼
    public static boolean getExaminePno(Context context) { return getBoolean(context, "examine_pno"); }
    public static void setExaminePno(Context context, boolean value) { setBoolean(context, "examine_pno", value); }

    //自動切換線上/離線
    public static boolean getAutoSwitch(Context context) { return getBoolean(context, "auto_switch"); }
    public static void setAutoSwitch(Context context, boolean value) { setBoolean(context, "auto_switch", value); }

    //離線模式
    public static boolean getStopOffline(Context context) { return getBoolean(context, "stop_offline"); }
    public static void setStopOffline(Context context, boolean value) { setBoolean(context, "stop_offline", value); }

    //儲存掃描紀錄
    public static boolean getSaveCurrScanLog(Context context) { return getBoolean(context, "save_curr_scan_log"); }
    public static void setSaveCurrScanLog(Context context, boolean value) { setBoolean(context, "save_curr_scan_log", value); }

    //今日票券狀態
    public static boolean getTodayTicketStatus(Context context) { return getBoolean(context, "today_ticket_status"); }
    public static void setTodayTicketStatus(Context context, boolean value) { setBoolean(context, "today_ticket_status", value); }

    //自動上傳離線票券
    public static boolean getAutouplod(Context context) { return getBoolean(context, "auto_upload"); }
    /**
     * The methods keep the spelling Autouplod while the key is auto_upload.
     */
    public static void setAutouplod(Context context, boolean value) { setBoolean(context, "auto_upload", value); }

    //驗票模式
    public static boolean getVeriMode(Context context) { return getBoolean(context, "veri_mode"); }
    public static void setVeriMode(Context context, boolean value) { setBoolean(context, "veri_mode", value); }

    //手動輸入模式
    public static boolean getManualMode(Context context) { return getBoolean(context, "manual_mode"); }
    public static void setManualMode(Context context, boolean value) { setBoolean(context, "manual_mode", value); }

    //不顯示時間戳記畫面
    public static boolean getDontShowTimestampUi(Context context) { return getBoolean(context, "dont_show_timestamp_ui"); }
    public static void setDontShowTimestampUi(Context context, boolean value) { setBoolean(context, "dont_show_timestamp_ui", value); }

    //連續掃描
    public static boolean getContinueScan(Context context) { return getBoolean(context, "continue_scan"); }
    public static void setContinueScan(Context context, boolean value) { setBoolean(context, "continue_scan", value); }

    //連續掃描延遲(毫秒)
    public static long getContinueScanDelay(Context context) { return get(context).getLong("continue_scan_delay", 0); }
    /**
     * Reads as 0 when unset.
     */
    public static void setContinueScanDelay(Context context, long value) { get(context).edit().putLong("continue_scan_delay", value).commit(); }

    //電量提醒
    public static boolean getBatteryReminder(Context context) { return getBoolean(context, "battery_reminder"); }
    public static void setBatteryReminder(Context context, boolean value) { setBoolean(context, "battery_reminder", value); }

    //電量提醒百分比
    public static int getBatteryPercent(Context context) { return get(context).getInt("battery_percent", 0); }
    /**
     * The value is stored as given, with no range check.
     */
    public static void setBatteryPercent(Context context, int value) { get(context).edit().putInt("battery_percent", value).commit(); }

    //手電筒
    public static boolean getFlashlightStatus(Context context) { return getBoolean(context, "flashlight"); }
    public static void setFlashlightStatus(Context context, boolean value) { setBoolean(context, "flashlight", value); }

    //鏡頭縮放
    public static int getZoomLens(Context context) { return get(context).getInt("zoom_lens", 0); }
    public static void setZoomLens(Context context, int value) { get(context).edit().putInt("zoom_lens", value).commit(); }

    //螢幕關閉時間
    public static long getScreenOffTime(Context context) { return get(context).getLong("screen_off_time", 0); }
    /**
     * The tests store System.currentTimeMillis() here to mark the moment the screen went off. A
     * value one day (86,400,000 ms) older than now makes the app log the staff out on the next
     * screen-on or resume.
     */
    public static void setScreenOffTime(Context context, long value) { get(context).edit().putLong("screen_off_time", value).commit(); }

    //選擇的演出 (JSON)
    public static String getScanPerformanceList(Context context) { return get(context).getString("scan_performance_list", ""); }
    /**
     * Holds a JSON string. Unset reads return an empty string rather than null, so a caller
     * parsing it gets "" first.
     */
    public static void setScanPerformanceList(Context context, String value) { get(context).edit().putString("scan_performance_list", value).commit(); }

    //推播註冊碼
    public static String getRegId(Context context) { return get(context).getString("reg_id", ""); }
    /**
     * Written by RegistrationIntentService after a successful registration; reads as an empty
     * string until then.
     */
    public static void setRegId(Context context, String value) { get(context).edit().putString("reg_id", value).commit(); }

    //目前網路品質
    public static int getCurrNetQuality(Context context) { return get(context).getInt("curr_net_quality", -1); }
    /**
     * -1 is returned when no value is stored.
     */
    public static void setCurrNetQuality(Context context, int value) { get(context).edit().putInt("curr_net_quality", value).commit(); }
    /**
     * Removing the key makes getCurrNetQuality return -1 again.
     */
    public static void removeCurrNetQuality(Context context) { get(context).edit().remove("curr_net_quality").commit(); }

    //目前伺服器品質
    public static int getCurrPingQuality(Context context) { return get(context).getInt("curr_ping_quality", -1); }
    /**
     * -1 is returned when no value is stored.
     */
    public static void setCurrPingQuality(Context context, int value) { get(context).edit().putInt("curr_ping_quality", value).commit(); }
    /**
     * Removing the key makes getCurrPingQuality return -1 again.
     */
    public static void removeCurrPingQuality(Context context) { get(context).edit().remove("curr_ping_quality").commit(); }
}
