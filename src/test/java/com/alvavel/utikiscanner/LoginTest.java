/*
 * Drives MainActivity through login and logout under Robolectric, using the test server and
 * helpers inherited from AppTest. Each test launches the activity and feeds a code through login
 * or scan. It then checks the labels, dialogs, stored preferences and server request counts that
 * follow. Login state is kept in LoginData and SysPrefer, so it outlasts recreation and relaunch
 * within a test, which the recreation and saved-login tests depend on. Request counts include
 * every request made earlier in the same test method.
 */
package com.alvavel.utikiscanner;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.library.common.SysPrefer;
import com.library.decode.item.LoginData;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    /**
     * Fills in the staff name that most codes here log in as; codes for another staff member call
     * the three-argument login directly.
     */
    private void login(MainActivity activity, String code) {
        login(activity, code, "王小明");
    }

    @Test
    public void logsInByEveryCodeForm() {
        MainActivity activity = launch();
        // Three code shapes: two comma-separated fields, three fields, and a bare code. All must
        // log in the same staff member.
        for (String code : new String[]{"01,AUTH100", "01,P1,AUTH100", "AUTH100"}) {
            login(activity, code);
            // The status label is the staff string resource and the name, joined by one space.
            assertEquals(activity.getString(R.string.staff) + " 王小明", activity.login_status.getText().toString());
            assertEquals(activity.getString(R.string.scan_ticket), activity.scanner_btn.getText().toString());
            // Logging out on each pass makes the next pass start logged out, which the following
            // assertion confirms.
            logout(activity);
            assertEquals(activity.getString(R.string.please_login), activity.login_status.getText().toString());
        }
        // One login request per code form gives three. The later logins in this test happen after
        // this count.
        assertEquals(3, server.requests("DI0505_.aspx"));
        // a code with form characters reaches the server as it was scanned
        login(activity, "K9+bQ/2x", "林小芳");
        logout(activity);

        // the manager password came from the server
        login(activity, "AUTH100");
        // The password here comes from the login reply. With it the settings dialog opens, and its
        // official row stays hidden.
        tap(activity.findViewById(R.id.fab));
        ((EditText) dialog().findViewById(R.id.edit_text)).setText("2468");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, dialog().findViewById(R.id.lin_switch_official).getVisibility());
    }

    @Test
    public void unknownCodeShowsTheServersMessageAndNoNetworkSendsNothing() {
        MainActivity activity = launch();
        // The server rejects this code. Its message is shown in a dialog and no user is stored.
        scan(activity, "01,NOBODY");
        awaitMessage("查無此驗證碼");
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(new LoginData(activity).getUser());

        // Clearing the active network makes the next scan fail locally with the no-connection
        // message.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        scan(activity, "AUTH100");
        assertEquals(activity.getString(R.string.no_network_connection), message());
        // Only the rejected scan reached the server; the offline scan added no request.
        assertEquals(1, server.requests("DI0505_.aspx"));
    }

    @Test
    public void choosesTodaysPerformancesAndRefreshes() {
        // With the performance check on, login opens the show picker instead of going straight to
        // scanning.
        SysPrefer.setExaminePno(activityContext(), true);
        MainActivity activity = launch();
        login(activity, "AUTH100");
        assertEquals(activity.getString(R.string.select_show), shadowOf(dialog()).getTitle().toString());
        assertEquals(2, rows().getCount());

        // Tapping the second row, which has sub-items, while none is checked raises the toast
        // asking for a verification item.
        tap(rows().getChildAt(0).findViewById(R.id.item_layout));
        tap(rows().getChildAt(1).findViewById(R.id.item_layout));
        assertEquals("請選擇驗證核銷項目", ShadowToast.getTextOfLatestToast());
        // The sub list is looked up again after each tap, so each tap acts on the views the row
        // currently holds.
        ViewGroup subs = rows().getChildAt(1).findViewById(R.id.innerListView);
        tap(subs.getChildAt(1).findViewById(R.id.sub_check));
        subs = rows().getChildAt(1).findViewById(R.id.innerListView);
        tap(subs.getChildAt(0).findViewById(R.id.sub_check));
        subs = rows().getChildAt(1).findViewById(R.id.innerListView);
        // Checking the second sub-item and then the first leaves only the first checked, so the
        // sub-items act as a single choice.
        assertTrue(((CheckBox) subs.getChildAt(0).findViewById(R.id.sub_check)).isChecked());
        assertFalse(((CheckBox) subs.getChildAt(1).findViewById(R.id.sub_check)).isChecked());
        click(DialogInterface.BUTTON_POSITIVE);

        // The chosen shows are stored as JSON keyed by performance_no, and both must be present.
        String chosen = SysPrefer.getScanPerformanceList(activity);
        assertTrue(chosen, chosen.contains("\"performance_no\":\"123\"") && chosen.contains("\"performance_no\":\"456\""));
        WebView web = activity.findViewById(R.id.webview);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The rendered page holds the show title and the checked sub-item's text, but not the
        // unchecked one's.
        assertTrue(html, html.contains("夏日音樂會") && html.contains("全票入場") && !html.contains("兒童票入場"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refresh).getVisibility());

        // Blanking the web view first means the wait below can only pass on a fresh load caused by
        // the refresh button.
        web.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        tap(activity.findViewById(R.id.refresh));
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("夏日音樂會"));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("全票入場"));
        // The login plus the refresh make two requests.
        assertEquals(2, server.requests("DI0505_.aspx"));
    }

    @Test
    public void aSavedLoginOffersTodaysPerformancesAtStartAndARowWithoutSubItemsIsChosen() {
        // Builds two shows dated on the device's current day, in yyyy/MM/dd form, running 19:30 to
        // 22:00 with empty HTML.
        String day = new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date());
        String show = "{\"performance_no\":\"%s\",\"html_string\":\"\",\"start_time\":\"" + day + " 19:30\",\"end_time\":\"" + day + " 22:00\"}";
        // Stores a login reply before launch, so startup opens the picker itself without any scan.
        loggedIn("{\"status\":\"S000\",\"staff_name\":\"Amy\",\"bf_code\":\"01\",\"performance\":["
                + String.format(show, "321") + "," + String.format(show, "322") + "]}");
        SysPrefer.setExaminePno(activityContext(), true);
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.select_show), shadowOf(dialog()).getTitle().toString());
        // The first row has no sub-items, so tapping it alone is enough for OK to store it.
        tap(rows().getChildAt(0).findViewById(R.id.item_layout));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(SysPrefer.getScanPerformanceList(activity).contains("\"performance_no\":\"321\""));
    }

    @Test
    public void noPerformanceTodayAndTheSwitchOff() {
        SysPrefer.setExaminePno(activityContext(), true);
        MainActivity activity = launch();
        // This staff member has no show today. After the welcome dialog is dismissed, the
        // no-performance message follows.
        scan(activity, "AUTH200");
        awaitMessage("李小華");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.no_performance), message());
        logout(activity);

        // With the check off, opening the scanner stores a list whose first entry has an empty
        // performance_no, then starts the scanner for a result.
        SysPrefer.setExaminePno(activity, false);
        login(activity, "AUTH100");
        tap(activity.findViewById(R.id.scanner));
        // The expected prefix is exactly 21 characters long, which matches substring(0, 21).
        assertEquals("[{\"performance_no\":\"\"", SysPrefer.getScanPerformanceList(activity).substring(0, 21));
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void logoutAndLoginSurviveTheActivityBeingCreatedAgain() {
        // start() returns the controller, so the same activity can be recreated and torn down.
        ActivityController<MainActivity> first = start();
        login(first.get(), "AUTH100");
        first.recreate();
        idle();
        // After recreation the button still offers ticket scanning, so login survived.
        assertEquals(first.get().getString(R.string.scan_ticket), first.get().scanner_btn.getText().toString());

        logout(first.get());
        // After logout the activity is fully destroyed and a new one launched. It must show the
        // logged-out label, so the logout was stored and not only kept in the old instance.
        first.pause().stop().destroy();
        MainActivity again = launch();
        assertEquals(again.getString(R.string.please_login), again.login_status.getText().toString());
    }

    @Test
    public void scanningAfterTheWorkingPeriodLogsOut() {
        MainActivity activity = launch();
        // This staff member's working period has passed. The next ticket scan is refused with the
        // period message, and the user is logged out.
        scan(activity, "AUTH300");
        awaitMessage("陳早班");
        click(DialogInterface.BUTTON_POSITIVE);
        scan(activity, "A1230000000110");
        assertEquals(activity.getString(R.string.exceed_login_period), message());
        assertEquals(activity.getString(R.string.please_login), activity.login_status.getText().toString());
    }

    /**
     * Application context for preference writes made before any activity exists.
     */
    private static android.content.Context activityContext() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
