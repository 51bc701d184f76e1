/*
 * Static helpers for screens: the version name (delegated to Utils), a colour lookup through
 * ContextCompat, a device label and copying text to the clipboard.
 */
package com.library.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PageUtils {

    public static String getVersionName(Context context) {
        return Utils.getVersionName(context);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static String getMobileType() {
        // Brand and model joined by a single space.
        return Build.BRAND + " " + Build.MODEL;
    }

    public static void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The same text serves as the clip label and as its content, and it replaces the current
        // primary clip.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }
}
