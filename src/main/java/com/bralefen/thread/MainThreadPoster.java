/*
 * Runs a task on the Android main thread: inline when the caller already is that thread, otherwise
 * by posting it to a Handler bound to the main Looper.
 */
package com.bralefen.thread;

import android.os.Handler;
import android.os.Looper;

public class MainThreadPoster {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static long currentThreadId() {
        return Thread.currentThread().getId();
    }

    public static void runOnUiThread(Runnable runnable){
        // A null task is dropped silently.
        if (runnable == null){
            return;
        }

        // Running inline keeps ordering with the caller's code; posting would defer the task.
        if (currentThreadId() == Looper.getMainLooper().getThread().getId()){
            runnable.run();
            return;
        }

        mainHandler.post(runnable);
    }
}
