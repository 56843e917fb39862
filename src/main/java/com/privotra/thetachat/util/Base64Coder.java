package com.privotra.thetachat.util;

import android.util.Base64;

/**
 * Base64 in lines: encodeLines breaks the text into lines, decodeLines ignores the breaks and any
 * other white space.
 */
public class Base64Coder {

    private static final String SYSTEM_LINE_SEPARATOR = System.getProperty("line.separator");

    /** Lines of 76 characters, each ended by the system line separator. */
    public static String encodeLines(byte[] in) {
        return encodeLines(in, 0, in.length, 76, SYSTEM_LINE_SEPARATOR);
    }

    /** Lines of lineLen characters, each ended by lineSeparator. */
    public static String encodeLines(byte[] in, int iOff, int iLen, int lineLen, String lineSeparator) {
        // NO_WRAP, so the only line breaks are the ones added below.
        String text = Base64.encodeToString(in, iOff, iLen, Base64.NO_WRAP);
        // Room for one separator per started line. For example, 100 characters at lineLen 76 give
        // two lines and two separators. Empty input gives "".
        StringBuilder sb = new StringBuilder(text.length() + (text.length() / lineLen + 1) * lineSeparator.length());
        for (int i = 0; i < text.length(); i += lineLen) {
            sb.append(text, i, Math.min(text.length(), i + lineLen));
            sb.append(lineSeparator);
        }
        return sb.toString();
    }

    public static byte[] decodeLines(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only these four white space characters are dropped.
            if (c != ' ' && c != '\r' && c != '\n' && c != '\t') {
                sb.append(c);
            }
        }
        // Throws IllegalArgumentException on text that is not valid Base64.
        return Base64.decode(sb.toString(), Base64.DEFAULT);
    }
}
