/*
 * Date-formatting helpers plus an NTP lookup. getNetTime runs askNetTime on a new thread.
 * askNetTime tries hosts one at a time with a 3-second timeout and builds a NetTime from the
 * device clock and the first offset it gets. The result is then delivered on the activity's UI
 * thread after the optional progress dialog is dismissed.
 */
package com.library.common;

import android.app.Activity;
import android.app.ProgressDialog;

import com.library.common.enums.TimeHost;
import com.library.common.model.NetTime;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeUtil {

    /**
     * Milliseconds passed to NTPUDPClient.setDefaultTimeout, so each host gets about 3 s before
     * the next one is tried.
     */
    private static final int NTP_TIMEOUT = 3000;

    public interface NetTimeListener {
        void onNetTimeOK(NetTime netTime);

        void onNetTimeFail();
    }

    public static String getNow(String format) {
        // A new SimpleDateFormat is built on each call, in the default locale and time zone, so no
        // formatter instance is shared between threads.
        return new SimpleDateFormat(format).format(new Date());
    }

    public static Calendar getCalDate(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    public static String getStrDate(String format, Calendar cal) {
        return new SimpleDateFormat(format).format(cal.getTime());
    }

    /**
     * 以 NTP 向時間伺服器(隨機順序)取得網路時間，完成後關閉進度框並在 UI 執行緒回呼
     */
    public static void getNetTime(final ProgressDialog progressDialog, final Activity activity, final NetTimeListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final NetTime netTime = askNetTime();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog may be null.
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        // A null result means every host failed or none returned an offset.
                        if (netTime == null)
                            listener.onNetTimeFail();
                        else
                            listener.onNetTimeOK(netTime);
                    }
                });
            }
        }).start();
    }

    private static NetTime askNetTime() {
        List<String> hosts = new ArrayList<String>();
        // When a server host is configured it is the only host tried. The TimeHost list is not
        // used as a fallback, so a failure there returns null.
        String server = ConnUtils.getServerHost();
        if (server != null) {
            hosts.add(server);
        } else {
            List<TimeHost> timeHosts = new ArrayList<TimeHost>(Arrays.asList(TimeHost.values()));
            // The order in which hosts are tried comes from TimeHost.shuffle, applied to a copy of
            // TimeHost.values().
            TimeHost.shuffle(timeHosts);
            for (TimeHost host : timeHosts)
                hosts.add(host.getHost());
        }
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(NTP_TIMEOUT);
        try {
            for (String host : hosts) {
                try {
                    TimeInfo info = client.getTime(InetAddress.getByName(host));
                    info.computeDetails();
                    Long offset = info.getOffset();
                    // If no offset could be computed, this host is skipped and the next one is
                    // tried.
                    if (offset == null)
                        continue;
                    NetTime netTime = new NetTime();
                    netTime.setMobileTimeInMills(System.currentTimeMillis());
                    // Example: the device clock reads 1,000,000 ms and the offset is +2,500 ms, so
                    // the net time is 1,002,500 ms.
                    netTime.setNetTimeInMills(netTime.getMobileTimeInMills() + offset);
                    return netTime;
                } catch (Exception e) {
                    // 換下一台
                }
            }
        } finally {
            // Runs on every exit path: a successful return, all hosts failing, or an exception
            // that is not caught, so the UDP socket is always released.
            client.close();
        }
        return null;
    }
}
