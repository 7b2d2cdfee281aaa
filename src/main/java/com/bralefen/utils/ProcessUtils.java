/*
 * Finds the current process name by reading the command line file under /proc and caches it in a
 * static field after the first success.
 */
package com.bralefen.utils;

import android.text.TextUtils;

import com.syronix.android.moji.image.ImageFileUtils;

import java.io.FileInputStream;

public class ProcessUtils {

    /**
     * Cached only when non-empty; failures are not cached and are retried.
     */
    private static String processName;

    public static String getProcessName() {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            byte[] buffer = new byte[256];
            int len = 0;
            int b;
            // Stops at the first NUL byte (which ends the first command-line argument), at end of
            // stream (-1), or after 256 bytes.
            while ((b = in.read()) > 0 && len < buffer.length) {
                buffer[len++] = (byte) b;
            }

            // An empty read leaves the cache unset and returns "".
            if (len > 0) {
                processName = new String(buffer, 0, len, "UTF-8");
                return processName;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Closes the stream on every path, including after an exception.
            ImageFileUtils.closeQuietly(in);
        }

        return "";
    }
}
