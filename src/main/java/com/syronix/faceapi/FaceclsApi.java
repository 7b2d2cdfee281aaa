/*
 * Static wrapper that loads a model into the facecls native library, checks a Bitmap against it
 * and frees it. All three calls lock on FaceDetectApi.class. That serializes them with any other
 * code taking the same lock, and isInitialized is only read or written under that lock.
 */
package com.syronix.faceapi;

import android.graphics.Bitmap;
import android.util.Log;

import com.syronix.android.FaceDetectApi;

public class FaceclsApi {
    static final String TAG = "FaceclsApi";
    private static boolean isInitialized = false;

    private static native int faceInit(String modelPath);
    private static native int faceCheck(Bitmap frame);
    private static native void faceDestroy();

    /**
     * Repeated calls return 0 without reloading the model. The flag is set only when faceInit
     * returns 0, so a failed init can be retried.
     */
    public static int init(String modelPath) {
        synchronized (FaceDetectApi.class) {
            if(isInitialized) {
                return 0;
            }
            Log.d(TAG, "faceclsInit");
            int ret = faceInit(modelPath);
            isInitialized = ret == 0;
            return ret;
        }
    }

    public static int check(Bitmap frame)
    {
        // Does not consult isInitialized, so the call reaches native code whether or not init
        // succeeded.
        synchronized (FaceDetectApi.class) {
            return faceCheck(frame);
        }
    }

    public static void destroy() {
        synchronized (FaceDetectApi.class) {
            if(!isInitialized){
                return;
            }
            // Clearing the flag first means a repeated destroy returns early and never calls
            // faceDestroy twice.
            isInitialized = false;
            faceDestroy();
        }
    }


    static {
        System.loadLibrary("facecls");
    }
}
