/*
 * Decrypts Base64-encoded AES ciphertext using a key made from the raw bytes of the constructor's
 * string, giving back bytes or UTF-8 text. decryptBytes builds a new Cipher and key spec on every
 * call. Any failure, such as a bad key length, bad Base64 or bad padding, is logged and yields
 * null, which decrypt turns into an empty string.
 */
package com.zalmedor.musicplayer;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    Cipher cipher = null;

    private SecretKeySpec keySpec = null;
    private byte[] keyBytes = null;

    public AesCrypto(String key) throws IllegalArgumentException {
        // getBytes uses the platform default charset, so the key length in bytes depends on the
        // characters used; Cipher.init accepts only 16, 24 or 32 bytes.
        keyBytes = key.getBytes();

    }

    protected byte[] decryptBytes(String str) {
        byte[] source = null;
        try {
            cipher = Cipher.getInstance("AES");
            keySpec = new SecretKeySpec(keyBytes, "AES");

            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            source = cipher.doFinal(android.util.Base64.decode(str.getBytes(), Base64.DEFAULT));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return source;
    }

    public String decrypt(String str) {
        byte[] source = decryptBytes(str);
        return source == null ? "" : new String(source, Charset.forName("UTF-8"));
    }
}
