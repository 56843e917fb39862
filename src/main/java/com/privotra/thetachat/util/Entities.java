/*
 * Turns named XML entities and decimal or hex character references back into characters, leaving
 * anything it cannot resolve untouched. unescape scans for '&', takes the text up to the next ';'
 * and asks lookup for a code point. lookup matches names against chars by index.
 */
package com.privotra.thetachat.util;

/**
 * Character entities of a markup language. XML knows the five predefined entities plus numeric
 * character references.
 */
public class Entities {

    public static final Entities XML = new Entities(
            new String[] { "quot", "amp", "lt", "gt", "apos" },
            new char[] { '"', '&', '<', '>', '\'' });

    private final String[] names;
    private final char[] chars;

    private Entities(String[] names, char[] chars) {
        this.names = names;
        this.chars = chars;
    }

    /**
     * Replaces entities and character references with their characters; unknown ones stay as
     * they are. Null gives null.
     */
    public String unescape(String str) {
        if (str == null || str.indexOf('&') < 0) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str.length());
        int i = 0;
        while (i < str.length()) {
            char c = str.charAt(i);
            // The ';' may lie far ahead. In "a & b;" the candidate " b" is unknown, so '&' is
            // copied and scanning resumes one character later.
            int semi = c == '&' ? str.indexOf(';', i + 1) : -1;
            // Needs at least one character between '&' and ';', so "&;" is copied as is.
            if (semi > i + 1) {
                String entity = str.substring(i + 1, semi);
                int value = lookup(entity);
                if (value >= 0) {
                    // "&#x41;" gives code point 0x41, 'A', and scanning continues after the ';'.
                    sb.appendCodePoint(value);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private int lookup(String entity) {
        if (entity.charAt(0) == '#') {
            try {
                boolean hex = entity.length() > 1
                        && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X');
                // "#" or "#x" alone leaves an empty number, which throws and yields -1. Negative
                // or too large values fail the code point check.
                int cp = hex ? Integer.parseInt(entity.substring(2), 16)
                        : Integer.parseInt(entity.substring(1));
                return Character.isValidCodePoint(cp) ? cp : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        for (int n = 0; n < names.length; n++) {
            if (names[n].equals(entity)) {
                return chars[n];
            }
        }
        return -1;
    }
}
