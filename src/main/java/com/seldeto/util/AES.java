/*
 * Loads the ndkutil native library when the class is initialised; both methods are implemented in
 * native code.
 */
package com.seldeto.util;

public class AES {
    public native String getSecretKey();

    public native String getIvParameter();

    static {
        System.loadLibrary("ndkutil");
    }
}
