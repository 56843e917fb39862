/*
 * Stand-in for the konekta crypto helpers (com.lambdaworks.konekta), which no registry serves:
 * random bytes from SecureRandom for scrypt salts, the secured-chat check message and AES IVs.
 */
package com.lambdaworks.konekta;

import java.security.SecureRandom;

public class RandomUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Salt for SCryptUtils.scrypt. */
    public static byte[] generateSaltBytes() {
        return bytes(16);
    }

    /** Random message whose HMAC lets a peer check a typed password. */
    public static byte[] randomMessageBytes() {
        return bytes(32);
    }

    /** IV for AES256Cipher: one AES block. */
    public static byte[] generateIVBytes() {
        return bytes(16);
    }

    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        RANDOM.nextBytes(b);
        return b;
    }
}
