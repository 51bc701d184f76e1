/*
 * Supplies a per-installation UUID. The constructor reads it from a private shared-preferences
 * file; on first use it generates a random UUID and commits it synchronously, so later instances
 * read back the same value.
 */
package com.alvavel.utikiscanner.utils.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 裝置識別碼：第一次產生後存起來，之後不變
 */
public class DeviceIdFactory {

    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final UUID uuid;

    public DeviceIdFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        // Only a missing key leads to a new id. A stored string that is not a UUID makes
        // UUID.fromString throw IllegalArgumentException.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        }
        uuid = UUID.fromString(id);
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
