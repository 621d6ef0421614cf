package com.evdaria.mqviewer.jni;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-CBC (PKCS#5 padding) decryption of the check-in device's commands, in plain Java.
 */
public class TfmApi {
    public static final TfmApi INSTANCE = new TfmApi();

    /**
     * Decrypts inLen bytes of in from offset with key[0..16) and iv[0..16) into out. Returns the
     * plain text's length, or -1 when it can't (wrong key or padding, out too small).
     */
    public int decAesData(byte[] out, byte[] key, byte[] iv, byte[] in, int inLen, int offset) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Only the first 16 bytes of key and iv are used; shorter arrays throw here and give
            // -1.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv, 0, 16));
            // out is written only when the whole plain text fits, so a too-small out is left
            // untouched.
            byte[] plain = cipher.doFinal(in, offset, inLen);
            if (plain.length > out.length) {
                return -1;
            }
            System.arraycopy(plain, 0, out, 0, plain.length);
            return plain.length;
        } catch (Exception e) {
            return -1;
        }
    }
}
