package com.syronix.android.blur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GL bokeh renderer (native library aw_portrait_bokeh_opengl) behind
 * PortraitBokehOpenGL, as a Robolectric shadow. Plain: GL setup succeeds, the read-back gives a
 * blank RGBA buffer of the model size, mask and draw calls do nothing.
 */
@Implements(value = PortraitBokehOpenGL.class, isInAndroidSdk = false)
public class ShadowPortraitBokehOpenGL {

    @Implementation
    protected static void setLoggable(boolean level) {
    }

    @Implementation
    protected static int initGL(boolean isOes, int width, int height) {
        return 0;
    }

    @Implementation
    protected static byte[] glReadPixel(int texture, float[] matrix, int viewHeight, int viewWidth, int width, int height) {
        return new byte[width * height * 4];
    }

    @Implementation
    protected static void uninit() {
    }

    @Implementation
    protected static void drawFrame(int texture, float[] matrix, int viewHeight, int viewWidth, int width, int height,
                                    int orientation, float sigma, int focusPos) {
    }

    @Implementation
    protected static void setMask(byte[] mask) {
    }
}
