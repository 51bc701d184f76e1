package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;
import com.library.ping.task.PingTask;
import com.library.ping.task.Quality;

/**
 * Stand-in for the modified barcode-scanner library's IntentIntegrator (that library is not
 * served): starts the app's CaptureActivity for a result and reads the scanned text back.
 */
public class IntentIntegrator {

    public static final int REQUEST_CODE = 0x0000c0de;

    private final Activity activity;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    /** The two qualities travel as Gson JSON, as CaptureActivity.setToolbarPingStatus reads them. */
    public void initiateScan(Quality netQuality, Quality serverQuality) {
        Gson gson = new Gson();
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra(PingTask.NET_RESULT, gson.toJson(netQuality));
        intent.putExtra(PingTask.SERVER_RESULT, gson.toJson(serverQuality));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** null for another request code; contents null when the scan was left without a result. */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE)
            return null;
        if (resultCode != Activity.RESULT_OK || intent == null)
            return new IntentResult(null);
        return new IntentResult(intent.getStringExtra(CaptureManager.SCAN_RESULT));
    }
}
