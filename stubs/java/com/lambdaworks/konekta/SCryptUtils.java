/*
 * Stand-in for the konekta crypto helpers (com.lambdaworks.konekta), which no registry serves:
 * derives the 32-byte AES-256 / HMAC key of a secured chat from its password and salt with
 * scrypt (com.lambdaworks.crypto.SCrypt of com.lambdaworks:scrypt). Every client must use the
 * same parameters, so they are fixed here: N=16384, r=8, p=1, password as UTF-8.
 */
package com.lambdaworks.konekta;

import com.lambdaworks.crypto.SCrypt;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

public class SCryptUtils {

    private static final int N = 16384;
    private static final int R = 8;
    private static final int P = 1;
    private static final int KEY_LENGTH = 32;

    /** The callers have no try block, so a failure comes out unchecked. */
    public static byte[] scrypt(String password, byte[] salt) {
        try {
            return SCrypt.scrypt(password.getBytes(Charset.forName("UTF-8")), salt, N, R, P, KEY_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("scrypt failed", e);
        }
    }
}
