/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, taking the key and IV
 * from a new AES helper on each call and carrying ciphertext as unwrapped Base64. Both methods
 * catch every exception and return an empty string instead.
 */
package com.library.common;

import android.util.Base64;

import com.seldeto.util.AES;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密工具
 */

public class AESUtil {

    /**
     * 加密字串 (AES/CBC/PKCS5Padding)加密方式
     *
     * @param content 等待加密字串
     * @return 回傳加密後字串，若例外錯誤則回傳空字串 ""
     */
    public static String encrypt(String content) {
        AES util = new AES();
        // The IV bytes use the platform default charset while the key below uses UTF-8; AES in CBC
        // mode needs exactly 16 IV bytes or init throws.
        IvParameterSpec iv = new IvParameterSpec(util.getIvParameter().getBytes());
        try {
            SecretKeySpec skeyspec = new SecretKeySpec(util.getSecretKey().getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeyspec, iv);
            byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
            return new String(Base64.encode(encrypted, Base64.NO_WRAP), "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * 解密字串 (AES/CBC/PKCS5Padding)加密方式
     *
     * @param content Base64 字串
     * @return 回傳解密後字串，若例外錯誤則回傳空字串 ""
     */
    public static String decrypt(String content) {
        AES util = new AES();
        IvParameterSpec iv = new IvParameterSpec(util.getIvParameter().getBytes());
        try {
            SecretKeySpec skeyspec = new SecretKeySpec(util.getSecretKey().getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeyspec, iv);
            byte[] original = cipher.doFinal(Base64.decode(content, Base64.NO_WRAP));
            return new String(original, "UTF-8");
        } catch (Exception ex) {
            // Unlike encrypt, an empty return here is ambiguous, since a ciphertext of an empty
            // plaintext also decrypts to "".
            return "";
        }
    }

}
