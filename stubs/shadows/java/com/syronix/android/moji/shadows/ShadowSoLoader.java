package com.syronix.android.moji.shadows;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Fresco's native library loader, com.facebook.soloader.SoLoader, under Robolectric:
 * there the application has no native library folder, and the app runs Fresco with native code
 * disabled, so init has nothing to load.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    /**
     * Does nothing here, unlike the real SoLoader, whose init sets up native library loading.
     */
    @Implementation
    protected static void init(Context context, int flags) {
    }
}
