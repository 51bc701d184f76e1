/*
 * Checks whether Google Play services is usable on the device and pushes a data message through
 * the GCM HTTP endpoint. checkServices works on the Activity passed to the constructor and returns
 * true only on SUCCESS; otherwise it shows a resolution dialog or logs, then returns false.
 * sendGCM is static and needs no instance: it posts from a background AsyncTask to the
 * registration id that SysPrefer returns, so that id must already be stored.
 */
package com.alvavel.utikiscanner.utils.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.library.common.ConnUtils;
import com.library.common.SysPrefer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMCheck {
    /**
     * Request code for the error dialog; the Activity gets it back in onActivityResult after the
     * user acts on the dialog.
     */
    private int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private Activity activity;
    private GoogleCloudMessaging gcm;

    public GCMCheck(Activity activity) {
        this.activity = activity;
        gcm = GoogleCloudMessaging.getInstance(activity);
    }

    public boolean checkServices() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Recoverable errors, such as Play services missing or out of date, get a dialog the
            // user can act on; any other error is only logged. Both paths return false.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                try {
                    // The dialog needs a live window, so it is skipped when the activity is null
                    // or already finishing.
                    if ((null != activity) && (!activity.isFinishing())) {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                } catch (NoClassDefFoundError ex) {
                    Log.e("checkPlayServices", "NoClassDefFoundError");
                }
            } else {
                Log.e("checkPlayServices", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public static void sendGCM(final Context context, final String msg) {

        Log.e("sendGCM 1", "<<<<");
        // The request runs off the main thread, since network I/O on the UI thread throws
        // NetworkOnMainThreadException. The outer msg is handed to execute and arrives here as
        // msg[0].
        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... msg) {
                try {
                    Log.e("sendGCM 2", "<<<<");
                    HttpURLConnection httpcon = (HttpURLConnection) ((new URL("https://gcm-http.googleapis.com/gcm/send").openConnection()));

                    httpcon.setRequestProperty("Accept-Charset", "UTF-8");
                    httpcon.setRequestProperty("Authorization", "key=YOUR_SERVER_KEY");
                    httpcon.setRequestProperty("Content-Type", "application/json");

                    httpcon.setRequestMethod("POST");
                    httpcon.setDoOutput(true);

                    // The body has the form {"to": regId, "data": {"message": msg}}. For example,
                    // msg "pushok" becomes data.message "pushok", which a receiver reads under the
                    // "message" key.
                    JSONObject data = new JSONObject();
                    data.put("message", msg[0]);

                    JSONObject obj = new JSONObject();
                    obj.put("to", SysPrefer.getRegId(context));
                    obj.put("data", data);

                    Log.e("sendGCM 3", msg[0] + SysPrefer.getRegId(context) + "<<<<");

                    // Writing to the output stream sends the request. getInputStream then reads
                    // the reply and throws IOException on an HTTP error status, which lands in the
                    // catch below.
                    OutputStream os = httpcon.getOutputStream();
                    os.write(obj.toString().getBytes("UTF-8"));

                    Log.e("sendGCM response", ConnUtils.readStreamByLine(httpcon.getInputStream()));

                } catch (IOException e) {
                    Log.e("sendGCM", "Unable to send GCM message.");
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(msg);

    }

}
