package com.alvavel.utikiscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.utikiscanner.item.LockService;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.library.common.SysPrefer;
import com.library.decode.item.LoginData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ServicesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the device's state, the stand-in server the app is pointed at, the
 * launcher start, and the dialogs the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ServicesServer server;
    private final List<ActivityController<?>> launched = new ArrayList<>();
    /** The request that started the last scanner screen built by scannerFrom. */
    protected ShadowActivity.IntentForResult scanRequest;

    @Before
    public void startServer() throws Exception {
        server = ServicesServer.start(0);
        System.setProperty("utiki.server", "http://127.0.0.1:" + server.port());
        device();
    }

    @After
    public void stopServer() {
        for (int i = launched.size() - 1; i >= 0; i--) {
            if (!launched.get(i).get().isDestroyed())
                launched.get(i).pause().stop().destroy();
        }
        idle();
        server.stop();
        System.clearProperty("utiki.server");
    }

    /** Storage mounted, on Wi-Fi at 54 Mbps, and bound services answer with their binder as Android does. */
    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setLinkSpeed(54);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        LockService lockService = Robolectric.setupService(LockService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LockService.class), lockService.onBind(null));
    }

    /** A staff left logged in by an earlier run today (the app stores the screen-off time on pause). */
    public static void loggedIn(String userJson) {
        Application app = RuntimeEnvironment.getApplication();
        new LoginData(app).saveData(userJson);
        SysPrefer.setScreenOffTime(app, System.currentTimeMillis());
    }

    /** Starts MainActivity from the launcher intent, as a phone does. */
    public static ActivityController<MainActivity> start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.alvavel.utikiscanner", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return controller;
    }

    protected MainActivity launch() {
        ActivityController<MainActivity> controller = start();
        launched.add(controller);
        return controller.get();
    }

    /** The scanner screen that the activity started for a result, built as Android builds it. */
    protected ActivityController<CaptureActivity> scannerFrom(Activity activity) {
        scanRequest = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class, scanRequest.intent).setup();
        launched.add(scanner);
        idle();
        return scanner;
    }

    /** Taps the scan button and opens the scanner screen it starts. */
    protected ActivityController<CaptureActivity> openScanner(MainActivity main) {
        tap(main.findViewById(R.id.scanner));
        return scannerFrom(main);
    }

    /** The drawable resource an ImageView shows. */
    protected static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Tap the scan button and hand back what the scanner read, as the scanner returns it. */
    protected void scan(Activity activity, String code) {
        tap(activity.findViewById(R.id.scanner));
        ShadowActivity shadow = shadowOf(activity);
        Intent scanner = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(CaptureManager.SCAN_RESULT, code));
        idle();
    }

    /** The rows of the performance dialog, laid out as on a screen. */
    public static ListView rows() {
        ListView list = (ListView) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Logs in by scanning the code, as the given staff. */
    protected void login(MainActivity activity, String code, String staffName) {
        scan(activity, code);
        awaitMessage(activity.getString(R.string.wellcome) + staffName);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits until the activity starts the given screen (null: one with no component), and gives its intent. */
    public static Intent started(Activity activity, Class<?> screen) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null && found[0] == null;
                 next = shadowOf(activity).getNextStartedActivity())
                if (screen == null ? next.getComponent() == null
                        : next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName()))
                    found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    /** Logged in as 王小明 (bf_code 01, platform P1) with performance 123 chosen. */
    protected MainActivity ready() {
        SysPrefer.setExaminePno(RuntimeEnvironment.getApplication(), true);
        MainActivity main = launch();
        login(main, "AUTH100", "王小明");
        tap(rows().getChildAt(0).findViewById(R.id.item_layout));
        click(DialogInterface.BUTTON_POSITIVE);
        return main;
    }

    /** Logs out through the toolbar's navigation icon and its question. */
    protected static void logout(MainActivity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                tap(toolbar.getChildAt(i));
        assertEquals(activity.getString(R.string.islogout), message());
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /** Lets the app's background work finish until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits for a dialog with this message. */
    public static void awaitMessage(String text) {
        await(() -> dialog() != null && message().contains(text));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The message of the latest dialog: its text, or the first line of its message view. */
    public static String message() {
        AlertDialog dialog = dialog();
        TextView text = dialog.findViewById(R.id.messagetext1);
        if (text == null)
            text = dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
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
