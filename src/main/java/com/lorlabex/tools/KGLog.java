/*
 * One volatile flag gates the quiet levels; the _F variants build their text with MessageFormat,
 * and i_F skips formatting entirely while debug is off.
 */
package com.lorlabex.tools;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Logging to android.util.Log; v, d and i only while debug is on, w and e always.
 */
public final class KGLog {
    /**
     * Starts false, so v, d and i stay silent until setDebug(true); volatile so a change made on
     * one thread reaches loggers on others.
     */
    private static volatile boolean sDebug;

    private KGLog() {}

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void v(String tag, String msg) {
        if (sDebug) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (sDebug) Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        if (sDebug) Log.d(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        if (sDebug) Log.i(tag, msg);
    }

    /**
     * Logs msg with the object appended.
     */
    public static void i(String tag, String msg, Object obj) {
        // Plain concatenation, so a null obj appends "null".
        if (sDebug) Log.i(tag, msg + obj);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /**
     * Formats with java.text.MessageFormat ({0}, {1}, ...).
     */
    public static void i_F(String tag, String pattern, Object... args) {
        // e.g. "id {0}" with 7 gives "id 7"; an apostrophe must be written as two, since a single
        // quote starts quoted text in MessageFormat.
        if (sDebug) Log.i(tag, MessageFormat.format(pattern, args));
    }

    public static void w_F(String tag, String pattern, Object... args) {
        // Formats on every call, as warnings and errors are always logged.
        Log.w(tag, MessageFormat.format(pattern, args));
    }

    public static void e_F(String tag, String pattern, Object... args) {
        Log.e(tag, MessageFormat.format(pattern, args));
    }
}
