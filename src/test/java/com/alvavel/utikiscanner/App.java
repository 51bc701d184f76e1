package com.alvavel.utikiscanner;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alvavel.utikiscanner.item.LockService;
import com.library.common.SysPrefer;
import com.library.decode.item.LoginData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the device's state, the launcher start, and the dialogs the app shows. */
public class App {

    /** Storage mounted, and bound services answer with their binder as Android does. */
    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        LockService lockService = Robolectric.setupService(LockService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LockService.class), lockService.onBind(null));
    }

    /** A staff left logged in by an earlier run today (the app stores the screen-off time on pause). */
    public static void loggedIn(String userJson) {
        device();
        Application app = RuntimeEnvironment.getApplication();
        new LoginData(app).saveData(userJson);
        SysPrefer.setScreenOffTime(app, System.currentTimeMillis());
    }

    public static ActivityController<MainActivity> launch() {
        device();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.alvavel.utikiscanner", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The message of the latest dialog: its text, or the first line of its message view. */
    public static String message() {
        AlertDialog dialog = dialog();
        TextView text = dialog.findViewById(R.id.messagetext1);
        if (text == null)
            text = dialog.findViewById(android.R.id.message);
        return text.getText().toString();
    }

    public static void click(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    public static void tap(View view) {
        view.performClick();
        idle();
    }
}
