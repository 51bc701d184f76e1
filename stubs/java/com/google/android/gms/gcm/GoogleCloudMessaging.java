package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Cloud Messaging (a push service that is not rebuilt here): without Play
 * services registration always fails as the real client does, with SERVICE_NOT_AVAILABLE.
 */
public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
