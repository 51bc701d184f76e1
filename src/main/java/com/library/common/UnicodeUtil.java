/*
 * Re-encodes UTF-16 bytes into the named charset. An unknown charset name throws
 * UnsupportedEncodingException.
 */
package com.library.common;

import java.io.UnsupportedEncodingException;

public class UnicodeUtil {

    /** UTF-16 (BOM 判斷位元組序) 轉成指定編碼 */
    public static byte[] convert(byte[] utf16, String charset) throws UnsupportedEncodingException {
        return new String(utf16, "UTF-16").getBytes(charset);
    }
}
