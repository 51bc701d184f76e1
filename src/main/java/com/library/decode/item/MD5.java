/*
 * Hashes a string's bytes in the platform default charset with MD5 and returns 32 lowercase hex
 * digits, or an empty string if MD5 is unavailable.
 */
package com.library.decode.item;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// MD5摘要
public class MD5 {
    public static String md5(String string) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(string.getBytes());
            byte[] b = md5.digest();
            StringBuilder result = new StringBuilder();
            for (byte aB : b) {
                // Masking with 255 maps a negative byte into 0 to 255. The loop pads single
                // digits, so 10 becomes a and then 0a.
                StringBuilder sb = new StringBuilder(Integer.toHexString(aB & 255));
                while (sb.length() < 2) {
                    sb.insert(0, "0");
                }

                result.append(sb);
            }

            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
