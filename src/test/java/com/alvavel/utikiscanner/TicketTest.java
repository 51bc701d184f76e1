/*
 * Scans tickets of each barcode form through the main activity and checks the result dialogs, the
 * sounds played, the local scan store and the requests the test server receives. Before each test
 * an empty 2.wav is placed on the sound path, and every player created and every source prepared
 * is recorded, so a pass can be checked by its sound. Ticket strings are built by a13, b and
 * everyForm from a prefix, an eight-digit id, sometimes a ddHHmmss time, and a check value from
 * CheckSum2 or ChecksumV2. SysPrefer flags are set before launch to pick the offline, auto-switch,
 * verify and continuous modes.
 */
package com.alvavel.utikiscanner;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.library.common.FileUtil;
import com.library.common.SysPrefer;
import com.library.decode.item.CheckSum2;
import com.library.decode.item.DbLoaclScan;
import com.seldeto.util.ChecksumV2;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TicketTest extends AppTest {

    /**
     * Filled by the media-info provider with every source the app prepares; the form test clears
     * it for each ticket.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Every MediaPlayer the app creates, in creation order, so index 0 is the first.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void soundsOnTheDevice() throws Exception {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        // An empty file is enough because the provider supplies its length, so the shadow player
        // never needs the content.
        new File(FileUtil.soundSDCardPath).mkdirs();
        new File(FileUtil.soundSDCardPath, "2.wav").createNewFile();
    }

    private static String now(long offsetMinutes) {
        // Day, hour, minute and second of now shifted by the offset; e.g. offset -30 at 14:05:09
        // on the 18th gives 18133509.
        return new SimpleDateFormat("ddHHmmss").format(new Date(System.currentTimeMillis() + offsetMinutes * 60000));
    }

    private static String sum(String s) {
        return new CheckSum2(s).getSum();
    }

    /**
     * The 12-character body, prefix A123 and the id, followed by its check value; e.g.
     * a13("00000001") is A12300000001 plus the sum of that text.
     */
    static String a13(String id) {
        return "A123" + id + sum("A123" + id);
    }

    /**
     * The dash sits between id and time, but the sum covers only prefix, id and time, without the
     * dash.
     */
    static String b(String id, long offsetMinutes) {
        String date = now(offsetMinutes);
        return "B123" + id + "-" + date + sum("B123" + id + date);
    }

    /** Every form the decoder reads, each with its own ticket id. */
    private static String[] everyForm() {
        // One date for all the forms, taken once so every timed ticket carries the same time.
        String date = now(0);
        // The C and E tickets carry 01 after the letter, and the C ticket a trailing P1, but their
        // sums are taken over the plain C123 or E123 prefix, id and date; the F ticket's check
        // comes from ChecksumV2 with an empty second argument; the last B ticket has a time field
        // that is not all digits.
        return new String[]{
                a13("00000001"),
                "A01123" + "00000002" + sum("A01123" + "00000002"),
                "D01123" + "00000003" + sum("D01123" + "00000003"),
                b("00000004", 0),
                "C01123" + "00000005" + "-" + date + "P1" + sum("C123" + "00000005" + date),
                "E01123" + "00000006" + "-" + date + sum("E123" + "00000006" + date),
                "F01123" + "00000007" + "-" + date + ChecksumV2.getChecksumStrWt("F123" + "00000007" + date, ""),
                "B123" + "00000008" + "-" + "18pm1030" + sum("B123" + "00000008" + "18pm1030"),
        };
    }

    @Test
    public void everyTicketFormPassesOnlineAndTheRepeatShowsItsDetail() {
        MainActivity main = ready();
        for (String ticket : everyForm()) {
            played.clear();
            scan(main, ticket);
            awaitMessage("驗票成功");
            View bg = dialog().findViewById(R.id.msg_bg);
            // The ticket is the assertion message, so a failure names the form; a pass shows a
            // ticket_blue background.
            assertEquals(ticket, main.getResources().getColor(R.color.ticket_blue), ((ColorDrawable) bg.getBackground()).getColor());
            assertTrue(played.contains(DataSource.toDataSource(FileUtil.soundSDCardPath + "2.wav")));
            // The first player must still be playing, so the sound was started and not only
            // prepared; no looper time passes, so the 100 ms length has not run out.
            assertTrue(players.get(0).isPlaying());
            click(DialogInterface.BUTTON_POSITIVE);
        }
        // Eight passes leave three rows in the local history; the history test also finds only
        // three pages.
        assertEquals(3, new DbLoaclScan(main).getAllHistory().getCount());

        // A second scan of the first form gives the repeat message, and confirming it opens the
        // order detail, which holds that ticket's body.
        scan(main, everyForm()[0]);
        awaitMessage("重複驗票");
        click(DialogInterface.BUTTON_POSITIVE);
        Intent detail = started(main, OrderDetailActivity.class);
        assertTrue(detail.getStringExtra("order_detail").contains("A12300000001"));
    }

    @Test
    public void aWrongCheckCharacterIsRefusedWithoutSending() {
        MainActivity main = ready();
        String ticket = a13("00000009");
        // Keeps the 12-character body and swaps the last character for 0, or 1 when it already was
        // 0, so the check can never match.
        scan(main, ticket.substring(0, 12) + (ticket.endsWith("0") ? "1" : "0"));
        await(() -> dialog() != null && message().contains(main.getString(R.string.L002)));
        // No DI0512_.aspx request: the ticket is refused on the device.
        assertEquals(0, server.requests("DI0512_.aspx"));
    }

    @Test
    public void aTicketTenMinutesOffAsksAndShowsTheNetworkTime() {
        MainActivity main = ready();
        // Thirty minutes back is more than ten minutes off, so the app asks first and shows the
        // network time.
        scan(main, b("00000011", -30));
        await(() -> dialog() != null && message().contains("網路時間"));
        // The network time is shown as dd HH:mm:ss.
        assertTrue(message(), message().matches("(?s).*網路時間：\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
        click(DialogInterface.BUTTON_POSITIVE);
        awaitMessage("驗票成功");
        // Confirming sends the ticket with type 2 in the DI0507_.aspx form.
        assertEquals("2", server.lastForm("DI0507_.aspx").get("type"));
        click(DialogInterface.BUTTON_POSITIVE);

        // With the server's time stopped, the same kind of ticket gives the no-network-time
        // message instead.
        server.stopTime();
        scan(main, b("00000012", -30));
        await(() -> dialog() != null && message().contains("暫時無法取得網路時間"));
    }

    @Test
    public void offlineModeStoresTheTicketAndRefusesItsRepeat() {
        // Set before launch so the activity starts in offline mode.
        SysPrefer.setStopOffline(RuntimeEnvironment.getApplication(), true);
        MainActivity main = ready();
        scan(main, a13("00000021"));
        assertTrue(message().contains(main.getString(R.string.offline_scan_S000)));
        // The offline pass is stored as one row with status N.
        assertEquals(1, new DbLoaclScan(main).getrow("N").getCount());
        click(DialogInterface.BUTTON_POSITIVE);

        scan(main, a13("00000021"));
        // The maintext view is shown while stored tickets wait.
        assertEquals(View.VISIBLE, main.findViewById(R.id.maintext).getVisibility());
        assertTrue(message().contains(main.getString(R.string.offline_repeat_scan)));
        click(DialogInterface.BUTTON_POSITIVE);
        // A wrong check character is refused with L002 even offline, and no DI0512_.aspx request
        // is made in the whole test.
        scan(main, "A12300000022X");
        assertTrue(message().contains(main.getString(R.string.L002)));
        assertEquals(0, server.requests("DI0512_.aspx"));
    }

    @Test
    public void offlineRepeatIsRefusedForATicketWithoutSubItems() {
        SysPrefer.setStopOffline(RuntimeEnvironment.getApplication(), true);
        MainActivity main = launch();
        login(main, "AUTH100", "王小明");
        // A ticket that starts with digits; its repeat is also caught offline, and the store still
        // holds one N row.
        scan(main, "12300025-1230002512300");
        assertTrue(message().contains(main.getString(R.string.offline_scan_S000)));
        click(DialogInterface.BUTTON_POSITIVE);
        scan(main, "12300025-1230002512300");
        assertTrue(message().contains(main.getString(R.string.offline_repeat_scan)));
        assertEquals(1, new DbLoaclScan(main).getrow("N").getCount());
    }

    @Test
    public void autoSwitchFollowsThePingAndFallsBackOffline() {
        SysPrefer.setAutoSwitch(RuntimeEnvironment.getApplication(), true);
        MainActivity main = ready();
        // One idled second lets the first ping run; with the server up it reports quality 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> SysPrefer.getCurrPingQuality(main) == 0);
        scan(main, a13("00000031"));
        awaitMessage("驗票成功");
        click(DialogInterface.BUTTON_POSITIVE);

        // The scan after the stop falls back to offline storage even before the next ping reports
        // the loss.
        server.stop();
        scan(main, a13("00000032"));
        awaitMessage(main.getString(R.string.offline_scan_S000));
        click(DialogInterface.BUTTON_POSITIVE);

        // Ten idled seconds let the ping run again, and it now reports quality 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> SysPrefer.getCurrPingQuality(main) == 2);
        scan(main, a13("00000033"));
        assertTrue(message().contains(main.getString(R.string.offline_scan_S000)));
        // Two offline rows, and only the first online ticket reached DI0512_.aspx.
        assertEquals(2, new DbLoaclScan(main).getrow("N").getCount());
        assertEquals(1, server.requests("DI0512_.aspx"));
    }

    @Test
    public void verifyModeShowsTheOrderDetailAndClosingItScansAgain() {
        SysPrefer.setExaminePno(RuntimeEnvironment.getApplication(), true);
        MainActivity main = launch();
        login(main, "01,P1,AUTH100", "王小明");
        // Opens the second row's sub list, checks its second sub item and confirms the choice.
        tap(rows().getChildAt(1).findViewById(R.id.item_layout));
        ViewGroup subs = rows().getChildAt(1).findViewById(R.id.innerListView);
        tap(subs.getChildAt(1).findViewById(R.id.sub_check));
        click(DialogInterface.BUTTON_POSITIVE);
        String underSub = "D01456" + "00000041" + sum("D01456" + "00000041");
        String aForm = "A456" + "00000042" + sum("A456" + "00000042");
        // Both tickets are first scanned normally, so verify mode later finds them entered.
        for (String ticket : new String[]{underSub, aForm}) {
            scan(main, ticket);
            awaitMessage("驗票成功");
            click(DialogInterface.BUTTON_POSITIVE);
        }

        // In verify mode a scan opens OrderDetailActivity with the detail text instead of a pass
        // dialog.
        SysPrefer.setVeriMode(main, true);
        scan(main, underSub);
        String entered = "(?s).*入場：\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d.*";
        String text = started(main, OrderDetailActivity.class).getStringExtra("order_detail");
        // The detail names the entry time and the ticket type, as plain text without <br> tags.
        assertTrue(text, text.matches(entered) && text.contains("票別：兒童票") && !text.contains("<br>"));
        scan(main, aForm);
        text = started(main, OrderDetailActivity.class).getStringExtra("order_detail");
        assertTrue(text, text.matches(entered) && text.contains("票別：一般票"));

        // A ticket never scanned shows as not entered, and the detail activity shows its ticket
        // number.
        scan(main, "A456" + "00000043" + sum("A456" + "00000043"));
        Intent intent = started(main, OrderDetailActivity.class);
        assertTrue(intent.getStringExtra("order_detail").contains("未入場"));
        ActivityController<OrderDetailActivity> detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup();
        assertTrue(((TextView) detail.get().findViewById(R.id.order_detail)).getText().toString().contains("0145600000043"));
        // Closing the detail makes the main activity start the scanner again for a result.
        detail.pause().stop().destroy();
        idle();
        assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // An id the server does not know gives the verify_scan_order_detail_null text as the whole
        // detail.
        scan(main, "A456" + "00009999" + sum("A456" + "00009999"));
        assertEquals(main.getString(R.string.verify_scan_order_detail_null), started(main, OrderDetailActivity.class).getStringExtra("order_detail"));
    }

    @Test
    public void continuousScanClosesThePassByItself() {
        SysPrefer.setContinueScan(RuntimeEnvironment.getApplication(), true);
        SysPrefer.setContinueScanDelay(RuntimeEnvironment.getApplication(), 500);
        MainActivity main = ready();
        scan(main, a13("00000051"));
        awaitMessage("驗票成功");
        // After the 500 ms delay set above, the pass dialog closes by itself and the scanner is
        // started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(dialog());
        assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void historyShowsTheLastThreeResults() {
        MainActivity main = ready();
        // Three different tickets and then one repeat: four results, of which the history keeps
        // three.
        for (String ticket : new String[]{a13("00000061"), a13("00000062"), a13("00000063"), a13("00000063")}) {
            scan(main, ticket);
            await(() -> dialog() != null && message().contains("驗票"));
            click(DialogInterface.BUTTON_POSITIVE);
        }
        shadowOf(main).clickMenuItem(R.id.histroy_scan);
        Intent intent = started(main, HistoryActivity.class);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        ViewPager pager = history.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        ViewGroup page = (ViewGroup) pager.getAdapter().instantiateItem(pager, 0);
        String all = ((TextView) page.findViewById(R.id.msg)).getText() + " " + ((TextView) page.findViewById(R.id.dynamic_data)).getText();
        // Page 0 shows a result together with the event name the server answers with.
        assertTrue(all, all.contains("驗票") && all.contains("夏日音樂會"));
        assertTrue(((TextView) page.findViewById(R.id.scan_time)).getText().toString().startsWith(main.getString(R.string.scan_time)));
    }

    @Test
    public void thePingSetsTheStatusIconsHereAndOnTheScanner() {
        MainActivity main = launch();
        CaptureActivity scanner = openScanner(main).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one idled second the ping sets server_ok on the main screen; the scanner activity
        // opened before it shows the same icons.
        await(() -> icon(main.findViewById(R.id.server_status)) == R.drawable.server_ok);
        assertEquals(R.drawable.wifi_ok, icon(main.findViewById(R.id.net_status)));
        assertEquals(R.drawable.wifi_ok, icon(scanner.findViewById(R.id.net_status)));
        assertEquals(R.drawable.server_ok, icon(scanner.findViewById(R.id.server_status)));

        server.stop();
        // After the server stops, ten idled seconds let the ping turn the scanner's icon to
        // server_none, and the main activity stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> icon(scanner.findViewById(R.id.server_status)) == R.drawable.server_none);
        assertFalse(main.isFinishing());
    }
}
