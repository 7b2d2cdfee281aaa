package com.syronix.android.blur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the portrait segmentation engine (native libraries MNN and aw_portrait_mask)
 * behind PortraitMask, as a Robolectric shadow of the natives the app calls. Plain: the model
 * loads, settings are taken, and segmentation succeeds leaving the caller's mask as it is.
 */
@Implements(value = PortraitMask.class, isInAndroidSdk = false)
public class ShadowPortraitMask {

    @Implementation
    protected static int Init(String modelPath, int rotationMode) {
        return 0;
    }

    @Implementation
    protected static void SetDualModelRunning(boolean dualRunning) {
    }

    @Implementation
    protected static void SetForwardType(int type) {
    }

    @Implementation
    protected static void SetThreadNum(int num) {
    }

    @Implementation
    protected static void SetEffectParams(int mode, int index) {
    }

    @Implementation
    protected static void EnableMaskFalseDetection(boolean enable) {
    }

    @Implementation
    protected static void Uninit() {
    }

    @Implementation
    protected static int PortraitSegmentWithFace2(byte[] nv21, int width, int height, int orientation,
                                                  int smoothValue, int smoothOrient, int mirror, byte[] mask,
                                                  int faceCount, float facePointX, float facePointY, float from, float to) {
        return 0;
    }
}
