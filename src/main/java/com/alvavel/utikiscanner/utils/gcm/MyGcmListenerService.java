/*
 * Receives GCM messages, shows the whole bundle in a toast, and rebroadcasts the payload's
 * "message" string inside the app under the ACTION action. It also serves as the listener for the
 * version-check and upgrade tasks. On DO_UPDATE it asks the user to confirm and starts
 * UpgradeNewVerTask, then installs the downloaded APK or shows an error alert. Those callbacks use
 * the context and alert fields, which are set only in onMessageReceived, so a message must arrive
 * before them.
 */
package com.alvavel.utikiscanner.utils.gcm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alvavel.utikiscanner.MainActivity;
import com.alvavel.utikiscanner.R;
import com.alvavel.utikiscanner.task.CheckNewVerTask;
import com.alvavel.utikiscanner.task.UpgradeNewVerTask;
import com.google.android.gms.gcm.GcmListenerService;
import com.library.common.FileUtil;
import com.library.decode.item.MyAlertMessage;

public class MyGcmListenerService extends GcmListenerService implements CheckNewVerTask.CheckListener, UpgradeNewVerTask.UpgradeListener {
    private String TAG = MyGcmListenerService.class.getSimpleName();
    /**
     * Receivers must register for this action. MESSAGE is the key both in the incoming bundle and
     * in the outgoing intent extra.
     */
    public static String ACTION = "com.acer.khamtickets.GCM_RECEIVED";
    public static String MESSAGE = "message";
    public static String expected_message = "pushok";
    private String message = "";
    private Context context;
    private MyAlertMessage alert;


    @Override
    public void onMessageReceived(String from, final Bundle bundle) {
        // Bundle.getString gives null when the key is absent; that null is then logged and
        // broadcast unchanged.
        message = bundle.getString(MESSAGE);
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        //Toast on UI thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "" + bundle.toString(), Toast.LENGTH_SHORT).show();
            }
        });

        from.startsWith("/topics/");
        // The service itself serves as the context for the alert and for the later task callbacks.
        context = this;
        alert = new MyAlertMessage(context);
        sendBroadcastToUpdateUI(context, message);
    }

    private void sendBroadcastToUpdateUI(Context context, String message) {
        // Sent as a broadcast, so every receiver registered for ACTION gets the message string.
        Intent intent = new Intent(ACTION);
        intent.putExtra(MESSAGE, message);
        context.sendBroadcast(intent);
    }

    @Override
    public void onCheckVerCompleted(CheckNewVerTask.TaskResult result, String strNewVerOrg, String strNewVer) {
        switch (result) {
            case DO_UPDATE:
                alert.showalert(R.string.upgrade, R.string.is_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Confirming starts the upgrade only when both version strings are
                        // non-empty; the "no" listener below does nothing.
                        if (!strNewVerOrg.isEmpty() && !strNewVer.isEmpty()) {
                            new UpgradeNewVerTask(context, strNewVerOrg, strNewVer).execute();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }, null, R.string.yes, R.string.no, 0);
                break;
        }
    }

    @Override
    public void onUpgradeCompleted(UpgradeNewVerTask.TaskResult result, String apkPath) {
        switch (result) {
            case DO_UPDATE:
                // A DO_UPDATE result with an empty path does nothing, and any result not listed
                // here is ignored silently.
                if (!apkPath.isEmpty()) FileUtil.installApk(context, apkPath);
                break;
            case VERSION_NOT_EQUAL:
                // Each failure case shows an alert titled with the upgrade string, whose body is
                // built by MainActivity.getMsgViewAlram from the matching string resource.
                alert.showalert(getString(R.string.upgrade), MainActivity.getMsgViewAlram(context, getString(R.string.upgrade_ver_unequal), "", ""));
                break;
            case DWN_APK_FAILED:
                alert.showalert(getString(R.string.upgrade), MainActivity.getMsgViewAlram(context, getString(R.string.upgrade_fail), "", ""));
                break;
            case TIMEOUT:
                alert.showalert(getString(R.string.upgrade), MainActivity.getMsgViewAlram(context, getString(R.string.timeout), "", ""));
                break;
        }
    }
}
