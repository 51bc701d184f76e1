/*
 * Declares static native methods from the same ndkutil library, callable without an instance.
 */
package com.seldeto.util;

public class ChecksumV2 {
    public static native boolean isChecksum(String roomId,String checksum);
    public static native String getChecksumIntAryWt(int[] params,String weight);
    public static native String getChecksumStrWt(String params,String weight);

    static {
        // A repeat load in the same class loader is ignored.
        System.loadLibrary("ndkutil");
    }
}
