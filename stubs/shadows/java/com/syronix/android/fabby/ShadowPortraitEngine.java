package com.syronix.android.fabby;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the body keypoint engine (native library aw_body_reshape) behind PortraitEngine,
 * as a Robolectric shadow. Plain: the model loads and no body is found in any frame.
 */
@Implements(value = PortraitEngine.class, isInAndroidSdk = false)
public class ShadowPortraitEngine {

    @Implementation
    protected int FaceInit(String model, int type) {
        return 0;
    }

    @Implementation
    protected void FaceUninit() {
    }

    @Implementation
    protected int[] FaceLandmardDetect(byte[] image, int type, int channel, int height, int width,
                                       int modW, int modH, int modC) {
        return null;
    }
}
