package com.syronix.handgesture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the hand-gesture detector (native library aw_handgesture) behind AwHandGestureApi,
 * as a Robolectric shadow. Plain: the model loads and no hand is found.
 */
@Implements(value = AwHandGestureApi.class, isInAndroidSdk = false)
public class ShadowAwHandGestureApi {

    @Implementation
    protected static int init(String modelPath) {
        return 0;
    }

    @Implementation
    protected static int destroy() {
        return 0;
    }

    @Implementation
    protected static AwHandInfo[] detect(byte[] data, int pixfmt, int width, int height, int resizeWidth,
                                         int rotate, int detectNum, float score) {
        return null;
    }
}
