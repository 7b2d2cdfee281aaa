/*
 * Derives a lowercase, trimmed device model string once, at class initialization, and exposes it
 * as a constant.
 */
package com.bralefen.utils;

import android.os.Build;
import android.text.TextUtils;

public class DeviceInfo {

    private static final String manufacturer = Build.MANUFACTURER.toLowerCase();

    public static final String model;

    private static final int sdkInt = Build.VERSION.SDK_INT;

    static {
        String ret = null;
        // A model that is empty after removing all whitespace is replaced by "unknown".
        if (!TextUtils.isEmpty(Build.MODEL.replaceAll("\\s*",""))) {
            ret = Build.MODEL.toLowerCase().trim();
        } else {
            ret = "unknown";
        }
        boolean unicode = true;
        int len = ret.length();
        for (int i = 0; i < len; i++) {
            char tmp = ret.charAt(i);
            // Any control character (≤31) or character ≥127 empties the whole model. For example,
            // "Pixel 7" stays as "pixel 7", while a model with an accented letter becomes "".
            if (tmp <= 31 || tmp >= 127) {
                unicode = false;
                break;
            }
        }
        if (unicode == false) {
            ret = "";
        }
        model = ret;
    }
}
