/*
 * Robolectric tests for entry points outside the main scan flow: the query web page, a push
 * message, the crash handler, the scan log and cleanup at launch, the new-day logout and the
 * battery reminder. They rely on AppTest's simulated device and on its helpers, such as launch,
 * scan, await and dialog.
 */
package com.alvavel.utikiscanner;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.alvavel.utikiscanner.utils.gcm.MyGcmListenerService;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.library.common.FileUtil;
import com.library.common.SysPrefer;
import com.library.decode.item.DbLoaclScan;
import com.library.decode.item.LoginData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EntryPointsTest extends AppTest {

    /**
     * Login JSON stored by loggedIn. Its bf_code and interface_token_id appear in the query page
     * URL as bf_code and authentication.
     */
    private static final String STAFF = "{\"status\":\"S000\",\"staff_name\":\"Amy\",\"bf_code\":\"01\",\"interface_token_id\":\"TOK\"}";
    /**
     * Query page URL. Links on this same host stay inside the WebView.
     */
    private static final String PAGE = "http://portal.example/UTK_APP6100_.aspx";

    /**
     * Starts QueryScanActivity directly with the page in the "url" extra, bypassing the launcher.
     */
    private static QueryScanActivity query(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueryScanActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(QueryScanActivity.class, intent).setup().get();
    }

    private static WebView web(QueryScanActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * Calls onKeyDown directly, the same way a back-key press would reach it.
     */
    private static void back(QueryScanActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void queryPageCarriesTheStaffKeepsOwnLinksAndGoesBack() {
        // With no staff logged in, the URL is loaded unchanged.
        assertEquals(PAGE, shadowOf(web(query(PAGE))).getLastLoadedUrl());
        loggedIn(STAFF);
        QueryScanActivity activity = query(PAGE);
        WebView web = web(activity);
        String start = PAGE + "?bf_code=01&authentication=TOK";
        assertEquals(start, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link on the same host is loaded in the WebView itself.
        client.shouldOverrideUrlLoading(web, "http://portal.example/UTK_APP6120_.aspx");
        assertEquals("http://portal.example/UTK_APP6120_.aspx", shadowOf(web).getLastLoadedUrl());
        // A link to another host is handed to an ACTION_VIEW intent instead of the WebView.
        client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page");
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://elsewhere.example/page", out.getDataString());

        // Back from UTK_APP6120_ reloads the start URL and keeps the activity open. Back from
        // UTK_APP6160_ finishes the activity.
        back(activity);
        assertEquals(start, shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        web.loadUrl("http://portal.example/UTK_APP6160_.aspx");
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void queryPageWithoutNetworkShowsTheNoNetworkPage() {
        // Removes the active network.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        QueryScanActivity activity = query(PAGE);
        WebView web = web(activity);
        // Loading any resource while offline replaces the page with the nonet text and shows a
        // toast.
        shadowOf(web).getWebViewClient().onLoadResource(web, "http://portal.example/style.css");
        assertEquals(activity.getString(R.string.nonet), shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(activity.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPushMessageShowsItsBundle() {
        // The service is driven directly with a topic and a bundle.
        MyGcmListenerService service = Robolectric.setupService(MyGcmListenerService.class);
        Bundle data = new Bundle();
        data.putString("message", "pushok");
        service.onMessageReceived("/topics/scanner", data);
        idle();
        // The toast shows Bundle.toString(), so the test compares against that same call rather
        // than a fixed text.
        assertEquals(data.toString(), ShadowToast.getTextOfLatestToast());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent carries the message text under MyGcmListenerService.MESSAGE.
        Intent update = sent.get(sent.size() - 1);
        assertEquals(MyGcmListenerService.ACTION, update.getAction());
        assertEquals("pushok", update.getStringExtra(MyGcmListenerService.MESSAGE));
    }

    /**
     * Gives eight digits for year, month and day, followed by the suffix, the same naming the
     * app's log files use.
     */
    private static String today(String suffix) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date()) + suffix;
    }

    @Test
    public void anUncaughtExceptionIsWrittenToTheCrashLogAndHandedOn() throws Exception {
        // The recording handler is installed before launch so that the handler the app sets during
        // launch wraps it and passes each exception on to it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        try {
            launch();
            RuntimeException crash = new RuntimeException("scanner crashed", new IllegalStateException("cause"));
            // Calls the handler that is now the default, which is the app's.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            String log = new String(Files.readAllBytes(new File(FileUtil.dwnloadSDCardPath, today(".crash.log")).toPath()), StandardCharsets.UTF_8);
            // Both the message and the cause must appear in the log, and the log text is used as
            // the failure message.
            assertTrue(log, log.contains("scanner crashed") && log.contains("IllegalStateException: cause"));
            assertEquals(crash, handedOn[0]);
        } finally {
            // Restores the saved handler so later tests do not call into this test's lambda.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * Returns "" while the file does not exist yet, so await can poll this until entries appear.
     */
    private static String scanLog() {
        try {
            return new String(Files.readAllBytes(new File(FileUtil.dwnloadSDCardPath, today(".scan.log")).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void scanEventsAreLoggedAndOldLogsAndScansAreDeleted() throws Exception {
        new File(FileUtil.dwnloadSDCardPath).mkdirs();
        // A log dated in the past, which launch is expected to delete.
        File old = new File(FileUtil.dwnloadSDCardPath, "20200101.scan.log");
        old.createNewFile();
        DbLoaclScan db = new DbLoaclScan(RuntimeEnvironment.getApplication());
        // Inserts three rows with status Y, E and N. After launch only the N row remains.
        for (String status : new String[]{"Y", "E", "N"})
            db.inserRow("01", "P1", "wang", "王小明", "T", "123", "夏日音樂會", "A12300000" + status, status, 20200101120000L, "");
        // Scan logging has to be switched on before launch for the entries below to be written.
        SysPrefer.setSaveCurrScanLog(RuntimeEnvironment.getApplication(), true);
        MainActivity main = launch();
        assertFalse(old.exists());
        assertEquals(1, db.getAllrow().getCount());
        assertEquals(1, db.getrow("N").getCount());

        scan(main, "AUTH100");
        // Login writes a doLogin entry that includes the staff name.
        await(() -> scanLog().contains("doLogin") && scanLog().contains("王小明"));
        // Dismisses the welcome dialog.
        click(DialogInterface.BUTTON_POSITIVE);

        // an event of the scanner screen, broadcast by DecodeScan
        SysPrefer.setManualMode(main, true);
        CaptureActivity scanner = openScanner(main).get();
        // With manual mode on, this button opens a dialog where the code is typed in.
        tap(scanner.findViewById(R.id.manual_scan_mode));
        ((EditText) dialog().findViewById(R.id.edit_text)).setText("12345");
        click(DialogInterface.BUTTON_POSITIVE);
        // The scanner screen's event reaches the log through MainActivity.
        await(() -> scanLog().contains("manualMode: 12345"));
        // The L000 message text is logged as well.
        assertTrue(scanLog().contains(main.getString(R.string.L000)));
    }

    @Test
    public void aNewDayLogsOut() {
        loggedIn(STAFF);
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        // Moving the screen-off time back one day (86,400,000 ms) makes the next screen-on log the
        // staff out.
        SysPrefer.setScreenOffTime(main, System.currentTimeMillis() - 86400000L);
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNull(new LoginData(main).getUser());
        // The status label returns to please_login.
        assertEquals(main.getString(R.string.please_login), main.login_status.getText().toString());

        // Same check again, this time triggered by resume instead of by screen-on.
        loggedIn(STAFF);
        controller.pause();
        SysPrefer.setScreenOffTime(main, System.currentTimeMillis() - 86400000L);
        controller.resume();
        assertNull(new LoginData(main).getUser());
        // This controller came from start() rather than launch(), so it is not in launched and
        // stopServer would not tear it down.
        controller.pause().stop().destroy();
    }

    @Test
    public void theBatteryReminderShowsOnceWhileShowing() {
        // Turns the reminder on with a 20% threshold.
        SysPrefer.setBatteryReminder(RuntimeEnvironment.getApplication(), true);
        SysPrefer.setBatteryPercent(RuntimeEnvironment.getApplication(), 20);
        MainActivity main = launch();
        // Scale 100, so the level equals the percentage.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 100);
        main.sendBroadcast(new Intent(battery).putExtra(BatteryManager.EXTRA_LEVEL, 50));
        idle();
        // 50% is above the threshold, so no dialog appears.
        assertNull(dialog());
        main.sendBroadcast(new Intent(battery).putExtra(BatteryManager.EXTRA_LEVEL, 20));
        idle();
        // At 20%, equal to the threshold, the hint is shown.
        assertEquals(main.getString(R.string.battery_hint), message());
        int shown = ShadowDialog.getShownDialogs().size();
        main.sendBroadcast(new Intent(battery).putExtra(BatteryManager.EXTRA_LEVEL, 10));
        idle();
        // A further drop to 10% while the hint is still showing adds no new dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
