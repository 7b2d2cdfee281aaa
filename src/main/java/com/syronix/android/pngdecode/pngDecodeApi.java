/*
 * Loads the aw_jni_pngdecode native library once, when the class initializes, and declares native
 * calls that take a long handle, the type init returns; a load error is only logged, not rethrown.
 */
package com.syronix.android.pngdecode;

import android.util.Log;

import java.nio.ByteBuffer;

public class pngDecodeApi {

    private static final String TAG = "pngDecodeApi";

    static {
        try {
            System.loadLibrary("aw_jni_pngdecode");
        } catch (Error e) {
            Log.e(TAG, "loadlibrary error :" + e);
        }
    }

    public native long init(String modelPath);
    public native int decode(long handle, ByteBuffer buffer, int width, int height);
    public native int width(long handle);
    public native int height(long handle);
    public native int release(long handle);
}
