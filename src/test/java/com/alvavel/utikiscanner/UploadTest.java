/*
 * Checks how tickets stored in offline mode reach the server: from the menu, at logout or the next
 * login, and in the background, and how the day's scan totals are shown. scanOffline stores
 * tickets by switching offline mode on around the scans, and stored counts local rows by status.
 * Stored tickets wait as N; after an upload each is Y, or E for the unknown 9999 ticket. Menu
 * checks run before login, with no network, and after scans.
 */
package com.alvavel.utikiscanner;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.library.common.SysPrefer;
import com.library.decode.item.DbLoaclScan;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static com.alvavel.utikiscanner.TicketTest.a13;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppTest {

    /** Scans the tickets in offline mode, then turns offline mode off again. */
    private void scanOffline(MainActivity main, String... tickets) {
        // Offline mode is switched off again afterwards so that later scans and uploads go online.
        SysPrefer.setStopOffline(main, true);
        for (String ticket : tickets) {
            scan(main, ticket);
            click(DialogInterface.BUTTON_POSITIVE);
        }
        SysPrefer.setStopOffline(main, false);
    }

    private static int stored(MainActivity main, String status) {
        return new DbLoaclScan(main).getrow(status).getCount();
    }

    @Test
    public void theMenuUploadsStoredTicketsOneByOne() {
        MainActivity main = ready();
        shadowOf(main).clickMenuItem(R.id.upload_offline_ticket);
        // With nothing stored, the menu answers with upoffline0.
        assertEquals(main.getString(R.string.upoffline0), message());
        click(DialogInterface.BUTTON_POSITIVE);

        scanOffline(main, a13("00000101"), a13("00000102"), a13("00009999"));
        shadowOf(main).clickMenuItem(R.id.upload_offline_ticket);
        // The count of waiting tickets sits between upoffline1 and upoffline2.
        assertEquals(main.getString(R.string.upoffline1) + 3 + main.getString(R.string.upoffline2), message());
        click(DialogInterface.BUTTON_POSITIVE);
        awaitMessage(main.getString(R.string.upoffline3));
        // Progress reaches 3/3, and each ticket takes one DI0513_.aspx request.
        assertEquals("3/3", ((TextView) main.findViewById(R.id.upload_progress)).getText().toString());
        assertEquals(2, stored(main, "Y"));
        assertEquals(1, stored(main, "E"));
        assertEquals(0, stored(main, "N"));
        // The maintext view, shown while tickets wait, is hidden once no N rows are left.
        assertEquals(View.GONE, main.findViewById(R.id.maintext).getVisibility());
        assertEquals(3, server.requests("DI0513_.aspx"));
    }

    private void assertSingleConfirm(MainActivity main, int count) {
        assertEquals(main.getString(R.string.upoffline1) + count + main.getString(R.string.upoffline2_1), message());
        // The logout and login prompts have no negative button, so confirming is the only choice.
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void loggingOutAndInSendsStoredTicketsAfterOneConfirm() {
        MainActivity main = ready();
        scanOffline(main, a13("00000111"));
        logout(main);
        assertSingleConfirm(main, 1);
        awaitMessage(main.getString(R.string.upoffline3));
        assertEquals(1, stored(main, "Y"));

        // stored, and not sent at logout as the network was down: sent after the next login
        login(main, "AUTH100", "王小明");
        tap(rows().getChildAt(0).findViewById(R.id.item_layout));
        click(DialogInterface.BUTTON_POSITIVE);
        scanOffline(main, a13("00000112"));
        // With no network, confirming the logout prompt gives no_network_connection and the ticket
        // stays stored.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        logout(main);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.no_network_connection), message());
        device();
        SysPrefer.setExaminePno(main, false);
        // The next login finds the waiting ticket and asks once before sending it.
        login(main, "AUTH100", "王小明");
        assertSingleConfirm(main, 1);
        awaitMessage(main.getString(R.string.upoffline3));
        assertEquals(2, stored(main, "Y"));
    }

    @Test
    public void autoUploadSendsInTheBackgroundWithoutDialogs() {
        SysPrefer.setAutouplod(RuntimeEnvironment.getApplication(), true);
        MainActivity main = ready();
        scanOffline(main, a13("00000121"), a13("00000122"));
        // Sixty idled seconds of main-looper time let the background upload run for both tickets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> stored(main, "Y") == 2);
        // The background upload shows no upoffline3 dialog.
        assertFalse(dialog() != null && message().equals(main.getString(R.string.upoffline3)));
    }

    @Test
    public void todaysScanStatusSumsTheServersCounts() {
        Toolbar toolbar;
        MainActivity main = launch();
        toolbar = main.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.today_scan_status).isVisible());
        SysPrefer.setTodayTicketStatus(main, true);
        // The menu is rebuilt so the item follows the new setting.
        main.supportInvalidateOptionsMenu();
        idle();
        assertTrue(toolbar.getMenu().findItem(R.id.today_scan_status).isVisible());
        shadowOf(main).clickMenuItem(R.id.today_scan_status);
        assertEquals(main.getString(R.string.please_login), message());
        click(DialogInterface.BUTTON_POSITIVE);

        main = ready();
        for (String ticket : new String[]{a13("00000131"), a13("00000132"), a13("00000131")}) {
            scan(main, ticket);
            await(() -> dialog() != null && message().contains("驗票"));
            // The repeat of 131 is dismissed with the negative button; the totals count two S000
            // and one E001.
            click(message().contains("重複") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
        }
        shadowOf(main).clickMenuItem(R.id.today_scan_status);
        awaitMessage(main.getString(R.string.S000) + ":2 " + main.getString(R.string.E001) + ":1");

        // With no active network the totals are refused before any request.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.today_scan_status);
        assertEquals(main.getString(R.string.no_network_connection), message());
    }
}
