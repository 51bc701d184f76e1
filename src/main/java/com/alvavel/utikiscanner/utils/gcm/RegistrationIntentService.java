/*
 * Registers with Google Cloud Messaging on the IntentService worker thread each time the service
 * is started, and stores the returned registration id through SysPrefer.setRegId.
 */
package com.alvavel.utikiscanner.utils.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.library.common.SysPrefer;

import java.io.IOException;

/**
 * 向 GCM 註冊並保存註冊碼
 */
public class RegistrationIntentService extends IntentService {

    private static final String SENDER_ID = "utikiscanner";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String regId = GoogleCloudMessaging.getInstance(this).register(SENDER_ID);
            SysPrefer.setRegId(this, regId);
        } catch (IOException e) {
            // On IOException nothing is stored, so SysPrefer keeps the id it already held, which
            // is an empty string if none was ever saved.
            Log.e("RegistrationIntentService", "register failed: " + e.getMessage());
        }
    }
}
