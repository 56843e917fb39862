/*
 * Stand-in for the konekta crypto helpers (com.lambdaworks.konekta), which no registry serves:
 * AES-256 in CBC mode with PKCS5 padding on the JDK's javax.crypto. The caller makes a fresh
 * 16-byte IV for every message (RandomUtils.generateIVBytes) and sends it along with the
 * ciphertext, so both methods take the IV as given.
 */
package com.lambdaworks.konekta;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Encrypts the UTF-8 bytes of text with a 32-byte key. The caller has no try block here, so a
     * failure (a key of the wrong length) comes out unchecked.
     */
    public static byte[] encrypt(byte[] ivBytes, byte[] keyBytes, String text) {
        try {
            return cipher(Cipher.ENCRYPT_MODE, ivBytes, keyBytes).doFinal(text.getBytes(Charset.forName("UTF-8")));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-256 encryption failed", e);
        }
    }

    /**
     * Decrypts what encrypt made with the same IV and key and returns the plain bytes.
     */
    public static byte[] decrypt(byte[] ivBytes, byte[] keyBytes, byte[] textBytes)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {
        return cipher(Cipher.DECRYPT_MODE, ivBytes, keyBytes).doFinal(textBytes);
    }

    private static Cipher cipher(int mode, byte[] ivBytes, byte[] keyBytes)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
        return cipher;
    }
}
