package com.syronix.android.reshape.device;

import android.content.Context;

public class DeviceUtil {

    /**
     * Whether the engine's logo over the reshaped preview is left out. No device or app here is
     * granted that, so the logo always shows.
     */
    public static boolean shouldHideLogo(Context context) {
        // The context is not read, so the answer is the same everywhere.
        return false;
    }
}
