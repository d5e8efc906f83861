/*
 * Null-tolerant string helpers: length counts null as empty, and toString turns null into the text
 * "null".
 */
package com.lorlabex.tools;

/**
 * Null-safe string helpers.
 */
public final class StrUtil {
    private StrUtil() {}

    public static int length(String s) {
        return s == null ? 0 : s.length();
    }

    public static String toString(Object o) {
        return String.valueOf(o);
    }
}
