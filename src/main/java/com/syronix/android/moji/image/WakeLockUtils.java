/*
 * Holds one static screen-bright wake lock: acquireWakeLock creates and takes it only if none
 * exists, and releaseWakeLock frees it and clears the field so a later acquire creates a new one.
 */
package com.syronix.android.moji.image;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtils {
    private static PowerManager.WakeLock wakeLock;

    public static void acquireWakeLock(Context context) {
        if (wakeLock == null && context != null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Acquired without a timeout, so the screen stays bright until releaseWakeLock runs.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Tag");
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    public static void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
}
