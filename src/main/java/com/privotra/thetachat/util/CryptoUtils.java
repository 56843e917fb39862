/*
 * Generates RSA keys, encrypts strings with RSA into Base64 text, hashes text with SHA-1 into hex,
 * makes random identifiers, and offers a nested password-based cipher. The public encrypt and
 * decrypt rebuild the key from its Base64 text on every call, reading public keys as X.509 and
 * private keys as PKCS#8, the forms createKeys emits. All random strings come from one shared
 * Random. The per-process UID suffix is fixed once at class load. Cryptor derives its key in the
 * constructor and then reuses its two ciphers for every call.
 */
package com.privotra.thetachat.util;

import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class CryptoUtils {
    static final String HEXES = "0123456789ABCDEF";
    /**
     * Used for both RSA directions. PKCS#1 padding limits one call to the key size in bytes minus
     * 11, so a 2048-bit key takes at most 245 input bytes.
     */
    static String xform = "RSA/ECB/PKCS1Padding";
    private static char[] numbersAndLetters = ("0123456789abcdefghijklmnopqrstuvwxyz" +
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();

    private static Random randGen = new Random();

    /**
     * Static initializers run in order, and randomString needs numbersAndLetters and randGen,
     * which are declared above. Since the suffix is computed once per class load, every UID made
     * in one process ends with the same three characters.
     */
    private static String suffix = "-" + randomString(3);

    /**
     * Holds a generated pair as Base64 text: pub is X.509-encoded and pri is PKCS#8-encoded.
     */
    public static class Keys {
        public String pub;
        public String pri;
    }

    private static byte[] encrypt(byte[] inpBytes, PublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(xform);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(inpBytes);
    }

    private static byte[] decrypt(byte[] inpBytes, PrivateKey key) throws Exception {
        Cipher cipher = Cipher.getInstance(xform);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(inpBytes);
    }

    public static String encrypt(String keyText, String data) throws Exception {
        PublicKey key = getPublicKey(keyText);
        // data.getBytes uses the platform default charset, and decrypt rebuilds the string with
        // the same default, so both sides must share it.
        byte[] bytes = encrypt(data.getBytes(), key);
        return toBase64(bytes);
    }

    public static String decrypt(String keyText, String data) throws Exception {
        PrivateKey key = getPrivateKey(keyText);
        // Input is expected to be the Base64 text returned by encrypt.
        byte[] bytes = decrypt(Base64Coder.decodeLines(data), key);
        return new String(bytes);
    }

    /**
     * Returns null for a length below 1. Otherwise each character is taken from numbersAndLetters
     * at an index from randGen.nextInt(35), which ranges from 0 to 34.
     */
    private static String randomString(int length) {
        if (length < 1) {
            return null;
        }
        // Create a char buffer to put random letters and numbers in.
        char[] randBuffer = new char[length];
        for (int i = 0; i < randBuffer.length; i++) {
            randBuffer[i] = numbersAndLetters[randGen.nextInt(35)];
        }
        return new String(randBuffer);
    }

    /**
     * Joins ten random characters, the current time in milliseconds written in base 36, and the
     * shared suffix, separated by dashes.
     */
    public static String createUID() {
        return randomString(10) + "-" + Long.toString(System.currentTimeMillis(), 36) + suffix;
    }

    /**
     * Generates a 2048-bit RSA pair and returns both halves as Base64. CRLF breaks are stripped
     * from the private key, while the public key keeps the encoder's output as is.
     */
    public static Keys createKeys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        PublicKey pubk = kp.getPublic();
        PrivateKey prvk = kp.getPrivate();
        String pubKeyIn64 = toBase64(pubk.getEncoded());
        String priKeyIn64 = toBase64(prvk.getEncoded()).replace("\r\n", "");

        Keys kpx = new Keys();
        kpx.pub = pubKeyIn64;
        kpx.pri = priKeyIn64;

        return kpx;
    }

    private static String toBase64(byte[] raw) {
        return Base64Coder.encodeLines(raw);
    }

    public static String toSHA1(String data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The digest covers data.getBytes in the default charset. toHex turns the 20 SHA-1 bytes
        // into 40 uppercase hex characters.
        md.update(data.getBytes());

        return toHex(md.digest());
    }

    public static String toHex(byte[] bytes) {
        if (bytes != null) {
            StringBuilder hex = new StringBuilder(2 * bytes.length);

            for (byte b : bytes) {
                // High nibble first, masked before shifting so negative bytes still give indices 0
                // to 15: 0x3C gives 3 then 12, "3C", and -1 gives "FF".
                hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
            }

            return hex.toString();
        } else {
            return null;
        }
    }

    /**
     * Decodes Base64 text into PKCS#8 bytes. If the key spec is rejected or RSA is unavailable,
     * the error is printed and null is returned.
     */
    private static PrivateKey getPrivateKey(String privText) throws IOException {
        byte[] bytes = Base64Coder.decodeLines(privText);

        PrivateKey privateKey = null;
        System.out.print("bytes " + bytes.length);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(bytes));
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return privateKey;
    }

    /**
     * Decodes Base64 text into X.509 bytes. It returns null after printing the error if the spec
     * is rejected or RSA is unavailable.
     */
    private static PublicKey getPublicKey(String pubText) throws IOException {
        byte[] bytes = Base64Coder.decodeLines(pubText);

        PublicKey publicKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(bytes));
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    /**
     * Every instance uses the same salt and iteration count, so two Cryptors built from the same
     * password produce the same ciphertext and can decrypt each other's output.
     */
    public static class Cryptor {
        private final static String ALGORITHM = "PBEWithMD5AndDES"; // 加密算法
        private static byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};// salt 的作用在于增强算法安全性
        static int count = 20;// 加密迭代次数
        private Key key = null;
        private AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, count);
        Cipher encCipher = null;
        Cipher decCipher = null;
        public String password;

        /**
         * If key derivation throws, the exception is printed and password and both ciphers stay
         * null.
         */
        public Cryptor(String Key) {
            try {
                // 初始化
                init(Key);
                password = Key;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the UTF-8 bytes' ciphertext as Base64 with line length 76 and an empty
         * separator. On any failure the input token comes back unchanged.
         */
        public String encrypt(String token) {
            try {
                // token加密
                byte[] TokenBytes = encCipher.doFinal(token.getBytes("UTF-8"));
                //BASE+64文件块
                token = Base64Coder.encodeLines(TokenBytes, 0, TokenBytes.length, 76, "");
            } catch (Exception e) {
            }
            return token;
        }

        /**
         * Reverses encrypt. On any failure, such as bad Base64 or a different password, the input
         * is returned unchanged, so the result alone does not show whether decryption worked.
         */
        public String decrypt(String token) {
            try {
                // 解密
                byte[] TokenBytes = decCipher.doFinal(Base64Coder.decodeLines(token));
                token = new String(TokenBytes, "UTF-8");

            } catch (Exception e) {
            }
            return token;
        }

        /**
         * Derives a secret key from the password and initializes one cipher for each direction
         * with the shared PBE parameters. Both must use the same salt and count, or decryption
         * fails.
         */
        private synchronized void init(String Key) throws Exception {
            // 密钥
            if (key == null) {
                KeySpec keySpec = new PBEKeySpec(Key.toCharArray(), salt,
                        count);
                SecretKey secretKey = SecretKeyFactory.getInstance(
                        ALGORITHM).generateSecret(keySpec);

                encCipher = Cipher.getInstance(ALGORITHM);
                decCipher = Cipher.getInstance(ALGORITHM);

                encCipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);

                decCipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);

            }
        }
    }
}
