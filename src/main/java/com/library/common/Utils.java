/*
 * Static helpers for strings, file names, device identity and time windows. The device UUID comes
 * from DeviceIdFactory and the version name from the package manager.
 */
package com.library.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alvavel.utikiscanner.utils.gcm.DeviceIdFactory;
import com.library.decode.item.ImageUtils;

import java.util.UUID;

public class Utils {

    /**
     * 86,400,000 ms.
     */
    public static final long oneDayInMills = 24 * 60 * 60 * 1000L;

    public static boolean isNumeric(String str) {
        return ImageUtils.isNumeric(str);
    }

    /** "1.mp3" → "1" */
    public static String removeExtension(String fileName) {
        int i = fileName.lastIndexOf('.');
        // Only the last dot counts, so "a.tar.gz" becomes "a.tar". A name with no dot comes back
        // unchanged.
        return i == -1 ? fileName : fileName.substring(0, i);
    }

    /** "1.mp3" → "mp3" */
    public static String removeNameKeepExtension(String fileName) {
        int i = fileName.lastIndexOf('.');
        // No dot gives "", and a trailing dot such as "a." also gives "".
        return i == -1 ? "" : fileName.substring(i + 1);
    }

    /** "http://host/a/1.mp3" → "1.mp3" */
    public static String getLastPathSegment(String url) {
        // With no '/', lastIndexOf returns -1, so the whole string comes back.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** 交易序號，讓每次連線都不同 */
    public static String getTxNoKeyPair(Context context) {
        // The random UUID without its four hyphens is 32 hex characters, so each call gives a
        // different value.
        return "tx_no=" + UUID.randomUUID().toString().replace("-", "");
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        // Returns "" when the Wi-Fi service, the connection info or the address is missing, so the
        // result is never null.
        return mac == null ? "" : mac;
    }

    public static String getUUID(Context context) {
        // Each call builds a new DeviceIdFactory, which reads the preferences again but returns
        // the same stored id.
        return new DeviceIdFactory(context).getDeviceUuid().toString();
    }

    /** 是否超出工作時段 (0 表示未設定) */
    public static boolean isExceedLoginPeriod(long startMillis, long endMillis) {
        long now = System.currentTimeMillis();
        // A bound of 0 is ignored. Example: start 0, end 1000, now 1500 gives true because now is
        // past the end. Start 2000, end 0, now 1500 gives true because now is before the start.
        return (startMillis != 0 && now < startMillis) || (endMillis != 0 && now > endMillis);
    }

    public static boolean isArray(Object o) {
        return o != null && o.getClass().isArray();
    }
}
