/*
 * Drives the main activity through its sound-download and app-upgrade menus against the test
 * server, then checks the dialogs, files and request counts that result. The sound tests record
 * each media source the shadow player is asked to prepare, so a later scan can be checked for the
 * sound it played. The upgrade tests go through askedToUpgrade, which counts uploadlist.aspx
 * requests before launch so that the ask at start and the ask after the staff scan can be told
 * apart from earlier requests. Each upgrade case uses its own staff code and expects a different
 * server answer for it.
 */
package com.alvavel.utikiscanner;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.library.common.FileUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.alvavel.utikiscanner.TicketTest.a13;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SoundAndUpgradeTest extends AppTest {

    @Test
    public void downloadsTheSoundsInOrderAndPlaysThemForResults() {
        List<DataSource> played = new ArrayList<>();
        // Every source the app prepares is recorded, and each is given a 100 ms length with no
        // preparation delay, so the shadow player accepts any file path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        MainActivity main = ready();
        shadowOf(main).clickMenuItem(R.id.download_sound);
        awaitMessage(main.getString(R.string.dwnload_sound_finish) + ":\n1.wav, 2.wav, 3.wav, 4.wav, 5.wav, 6.wav, 7.wav, 8.wav, 9.wav, 10.wav");
        click(DialogInterface.BUTTON_POSITIVE);
        // A WAV header alone is 44 bytes, so a longer last file holds sound data and not only a
        // header.
        assertTrue(new File(FileUtil.soundSDCardPath, "10.wav").length() > 44);

        // The passing result is expected to play 2.wav, one of the files the download just wrote.
        scan(main, a13("00000201"));
        awaitMessage("驗票成功");
        assertTrue(played.contains(DataSource.toDataSource(FileUtil.soundSDCardPath + "2.wav")));
    }

    @Test
    public void aFailedSoundOffersRetrySkipAndCancel() {
        MainActivity main = launch();
        login(main, "AUTH200", "李小華");
        shadowOf(main).clickMenuItem(R.id.download_sound);
        // 11.wav fails on the server in this login's list, and the same failure text comes back
        // after each retry.
        String failed = "11.wav: " + main.getString(R.string.upgrade_fail);
        awaitMessage(failed);
        click(DialogInterface.BUTTON_POSITIVE);
        awaitMessage(failed);
        // Two requests for 11.wav: the first attempt and the retry started by the positive button.
        assertEquals(2, server.requests("11.wav"));
        // The negative button ends the run, and the finish list names only 1.wav to 9.wav, the
        // files before the failure.
        click(DialogInterface.BUTTON_NEGATIVE);
        awaitMessage(":\n1.wav, 2.wav, 3.wav, 4.wav, 5.wav, 6.wav, 7.wav, 8.wav, 9.wav");
        click(DialogInterface.BUTTON_POSITIVE);

        shadowOf(main).clickMenuItem(R.id.download_sound);
        awaitMessage(failed);
        // The neutral button, the third choice, is expected to end with a finish message naming
        // only 1.wav.
        click(DialogInterface.BUTTON_NEUTRAL);
        awaitMessage(main.getString(R.string.dwnload_sound_finish) + ":\n1.wav");
    }

    @Test
    public void soundsNeedALoginTheNetworkAndTheServersYes() {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.download_sound);
        // No await here: the login check answers before any request is made.
        assertEquals(main.getString(R.string.please_login), message());
        click(DialogInterface.BUTTON_POSITIVE);

        login(main, "AUTH300", "陳早班");
        shadowOf(main).clickMenuItem(R.id.download_sound);
        // This staff is expected to get the server's no-sound-settings message instead of a file
        // list.
        awaitMessage("查無音效設定");
        click(DialogInterface.BUTTON_POSITIVE);

        // With no active network the menu is refused before anything is sent.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.download_sound);
        assertEquals(main.getString(R.string.no_network_connection), message());
    }

    /** Logs in as the staff whose venue the update list answers for, and waits for the question. */
    private MainActivity askedToUpgrade(String staff, String apk) {
        // Counted before launch: the app asks uploadlist.aspx once when it starts and again after
        // the staff scan, and the check at asked + 2 shows that no third ask came before the
        // question.
        int asked = server.requests("uploadlist.aspx");
        MainActivity main = launch();
        await(() -> server.requests("uploadlist.aspx") == asked + 1);
        scan(main, staff);
        // is_upgrade is a format string filled with the APK name the server offers.
        awaitMessage(String.format(main.getString(R.string.is_upgrade), apk));
        assertEquals(asked + 2, server.requests("uploadlist.aspx"));
        click(DialogInterface.BUTTON_POSITIVE);
        return main;
    }

    @Test
    public void upgradeDownloadsChecksAndStartsTheInstaller() {
        MainActivity main = askedToUpgrade("AUTH400", "SCAN_0000_0000_0190.APK");
        // The loop takes started intents until the ACTION_VIEW one, since other activities may be
        // started before it.
        Intent install = started(main, null);
        while (!Intent.ACTION_VIEW.equals(install.getAction()))
            install = started(main, null);
        // This MIME type is the one the Android package installer opens.
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(new File(FileUtil.newApkSDCardPath, "SCAN_0000_0000_0190.APK").getAbsolutePath(), apk.getAbsolutePath());
        assertTrue(apk.length() > 0);
    }

    @Test
    public void upgradeFailuresShowTheirDialogs() {
        MainActivity main = askedToUpgrade("AUTH500", "SCAN_0000_0000_0191.APK");
        // The 0191 answer ends in the version-mismatch message, and no APK file is kept.
        awaitMessage(main.getString(R.string.upgrade_ver_unequal));
        assertTrue(!new File(FileUtil.newApkSDCardPath, "SCAN_0000_0000_0191.APK").exists());

        main = askedToUpgrade("AUTH600", "SCAN_0000_0000_0193.APK");
        awaitMessage(main.getString(R.string.upgrade_fail));

        main = askedToUpgrade("AUTH700", "SCAN_0000_0000_0194.APK");
        awaitMessage(main.getString(R.string.timeout));

        // a version of twelve digits past the int range
        main = askedToUpgrade("AUTH900", "SCAN_2026_1218_0200.APK");
        awaitMessage(main.getString(R.string.upgrade_fail));
    }

    /**
     * No dialog may appear: the loop runs about 400 ms of real time (20 rounds of 20 ms), idling
     * the main looper each round, before checking.
     */
    @Test
    public void aNameThatBreaksTheFormEndsQuietly() throws Exception {
        MainActivity main = launch();
        login(main, "AUTH800", "升級戊");
        // Two asks: one at launch and one after login.
        await(() -> server.requests("uploadlist.aspx") == 2);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNull(dialog());
    }
}
