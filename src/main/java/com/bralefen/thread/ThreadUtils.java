/*
 * Forwards to MainThreadPoster, so null tasks are ignored and main-thread calls run inline.
 */
package com.bralefen.thread;

public class ThreadUtils {

    public static void runOnUiThread(Runnable runnable) {
        MainThreadPoster.runOnUiThread(runnable);
    }
}
