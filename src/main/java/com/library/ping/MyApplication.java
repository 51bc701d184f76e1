/*
 * Static flags shared across the process: whether an activity is visible, switched by
 * activityResumed and activityPaused, and a switch for the login-code format. Both flags start
 * false each time the process starts.
 */
package com.library.ping;

import android.app.Application;

public class MyApplication extends Application {

    private static boolean activityVisible;
    private static boolean newLoginFormat;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /** 登入碼格式 "bf_code,authentication" (不送 platform_code) */
    public static boolean getIsNewLoginFromat() {
        return newLoginFormat;
    }

    public static void setNewLoginFromat(boolean isNew) {
        newLoginFormat = isNew;
    }
}
