/*
 * Logging facade whose methods accept a tag and message but do nothing with them.
 */
package com.bralefen.utils;

public class LogUtils {

    private static final String TAG = "d";

    // No-op.
    public static void info(String TAG , String msg){
    }

    // No-op.
    public static void error(String TAG , String msg){
    }
}
