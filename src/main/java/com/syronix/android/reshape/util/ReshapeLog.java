/*
 * Thin wrappers over android.util.Log. debug, log, logTagged and logWithTag all write at debug
 * level, info writes at info level and print writes at verbose level. Each one-argument form uses
 * TAG, and each two-argument form uses the caller's tag.
 */
package com.syronix.android.reshape.util;

import android.util.Log;

/**
 * Debug logging of the reshape engine; the one-argument forms log under the tag "Reshape".
 */
public class ReshapeLog {
    private static final String TAG = "Reshape";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logTagged(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logWithTag(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void print(String msg) {
        Log.v(TAG, msg);
    }

    public static void print(String tag, String msg) {
        Log.v(tag, msg);
    }
}
