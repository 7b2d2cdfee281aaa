/*
 * Callback through which an asynchronous swap hands back its bitmap or an int value.
 */
package com.syronix.android.faceswap;

import android.graphics.Bitmap;

public interface FaceSwapCallback {
    void onResult(Bitmap bitmap);

    void onProgress(int progress);
}
