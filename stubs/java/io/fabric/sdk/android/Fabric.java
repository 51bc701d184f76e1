package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's crash-reporting setup (the service is not rebuilt here): it only keeps the
 * kits it is given.
 */
public class Fabric {
    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        return new Fabric(kits);
    }
}
