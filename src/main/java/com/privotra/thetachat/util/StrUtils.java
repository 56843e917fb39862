/*
 * Static string helpers for emptiness checks, lenient number parsing, size labels, digit-only
 * phone checks and cleanup, list joining and XML parsing, plus an instance check of whether text
 * fits a TextView. The helpers are independent, except that isPhoneNumber calls isEmpty.
 */
package com.privotra.thetachat.util;

import android.widget.TextView;

import java.io.StringReader;
import java.text.NumberFormat;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class StrUtils {

    public static final int KB = 1024;
    public static final int MB = KB * KB;

    /**
     * Trims first, so "  " counts as empty here while isEmpty below reports it as not empty.
     */
    public static boolean isNotEmpty(String val) {
        if (val != null && val.trim().length() > 0) {
            return true;
        }
        return false;
    }

    public static boolean isEmpty(String msg) {
        return (msg == null || msg.length() == 0);
    }

    /**
     * Any exception, including from null or out-of-range input, yields defaultValue, so "12x"
     * gives the default rather than 12; the int and double versions below behave the same.
     */
    public static long parseLong(String v, long defaultValue) {
        try {
            return Long.parseLong(v);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int parseInt(String v, int defaultValue) {
        try {
            return Integer.parseInt(v);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double parseDouble(String v, double defaultValue) {
        try {
            return Double.parseDouble(v);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Below 1024 it prints whole bytes ("512 B"); below 1024*1024 it divides as a double and
     * formats in the default locale, so 1536 becomes "1.5 KB" in an English locale.
     */
    public static String fileSize(long size) {
        if (size < KB) {
            return new StringBuilder()
                    .append(String.valueOf(size))
                    .append(" B").toString();
        }

        if (size < (KB * KB)) {
            return new StringBuilder()
                    .append(NumberFormat.getInstance().format(
                            (double) size / KB)).append(" KB").toString();
        }

        return new StringBuilder()
                .append(NumberFormat.getInstance().format(size / MB))
                .append(" MB").toString();
    }

    /**
     * Accepts only 10 to 20 ASCII digits, so "+15550100000" fails on the plus sign, and null or
     * empty input fails before the loop.
     */
    public static boolean isPhoneNumber(String phoneNo) {
        if (isEmpty(phoneNo) || phoneNo.length() < 10 || phoneNo.length() > 20) {
            return false;
        }
        for (int i = 0; i < phoneNo.length(); i++) {
            if (phoneNo.charAt(i) < '0' || phoneNo.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends the delimiter after every item and then cuts the last one off, so ["a","b"] with ","
     * gives "a,b" and an empty list gives "".
     */
    public static String join(List<String> list, String delim) {

        StringBuilder txt = new StringBuilder();
        for (String item : list) {
            txt.append(item).append(delim);
        }

        if (txt.length() > 0) {
            txt.setLength(txt.length() - delim.length());
        }

        return txt.toString();
    }

    /**
     * Checks only the length (7 to 20 characters), not the content; a null argument throws.
     */
    public static boolean validNumberLength(String number) {
        if (number.length() < 7 || number.length() > 20) {
            return false;
        }
        return true;
    }

    /**
     * Keeps the ASCII digits in order, so "+1 (555) 010" becomes "1555010".
     */
    public static String trimNumber(String number) {

        int size = number.length();
        char[] newChars = new char[size];
        int j = 0;
        for (int i = 0; i < size; i++) {
            char t = number.charAt(i);
            if ('0' <= t && t <= '9') {
                newChars[j++] = t;
            }
        }
        return new String(newChars, 0, j);
    }

    /**
     * Long.parseLong also throws NumberFormatException for null, so null gives false.
     */
    public static boolean isLong(String text) {
        boolean isLong = false;
        try {
            Long.parseLong(text);
            isLong = true;
        } catch (NumberFormatException e) {
            isLong = false;
        }
        return isLong;
    }

    public static Document loadXMLFromString(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        // External entities resolve to empty input instead of being fetched
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        InputSource is = new InputSource(new StringReader(xml));
        return builder.parse(is);
    }

    /**
     * Before the view is measured its width is 0, so any text, even "", is reported as too large.
     */
    public boolean isTooLarge(TextView text, String newText) {
        float textWidth = text.getPaint().measureText(newText);
        return (textWidth >= text.getMeasuredWidth ());
    }
}
