/*
 * Declares instance native methods whose code lives in the ndkutil library.
 */
package com.seldeto.util;

public class Checksum {
    public native String getChecksum(String params);

    public native boolean isChecksum(String params, String checksum);

    static {
        // Runs at class initialization, before any native method can be called.
        System.loadLibrary("ndkutil");
    }

}
