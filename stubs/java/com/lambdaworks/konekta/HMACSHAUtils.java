/*
 * Stand-in for the konekta crypto helpers (com.lambdaworks.konekta), which no registry serves:
 * HMAC-SHA512 on the JDK's javax.crypto.Mac. Callers have no try block, so nothing checked is
 * thrown.
 */
package com.lambdaworks.konekta;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMACSHAUtils {

    private static final String ALGORITHM = "HmacSHA512";

    /** HMAC-SHA512 of data under key (64 bytes). */
    public static byte[] createByteArrayHMACSHA512(byte[] data, byte[] key) {
        return mac(key, data, null);
    }

    /** HMAC-SHA512 of the ciphertext followed by its IV, under key (64 bytes). */
    public static byte[] createByteArrayHMACSHA512(byte[] data, byte[] iv, byte[] key) {
        return mac(key, data, iv);
    }

    private static byte[] mac(byte[] key, byte[] first, byte[] second) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key, ALGORITHM));
            mac.update(first);
            if (second != null) {
                mac.update(second);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA512 failed", e);
        }
    }
}
