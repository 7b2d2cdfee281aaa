package com.syronix.awfacebeauty;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the face-beauty engine (native library aw_jni_facebeauty) behind AwFaceBeautyApi,
 * as a Robolectric shadow of its natives. Plain: init succeeds (a positive handle), a still frame
 * comes back unchanged, settings and GL draws do nothing.
 */
@Implements(value = AwFaceBeautyApi.class, isInAndroidSdk = false)
public class ShadowAwFaceBeautyApi {

    @Implementation
    protected int init(boolean isShot) {
        return 1;
    }

    @Implementation
    protected byte[] processNv21(byte[] data, int width, int height) {
        return data;
    }

    @Implementation
    protected void setFaceInfo(AwFaceInfo[] faces) {
    }

    @Implementation
    protected void setBeautyLevel(int level, float param) {
    }

    @Implementation
    protected void setUseOES(boolean oes) {
    }

    @Implementation
    protected void release() {
    }

    @Implementation
    protected void drawFaceBeautyFrame(int texture, float[] matrix, int width, int height, int rotate, int up, int left, float param) {
    }

    @Implementation
    protected void drawSoftBeautyFrame(int texture, float[] matrix, int width, int height, int rotate, int up, int left, float param) {
    }
}
