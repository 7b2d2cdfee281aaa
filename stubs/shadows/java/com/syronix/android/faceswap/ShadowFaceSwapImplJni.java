package com.syronix.android.faceswap;

import android.graphics.Bitmap;

import com.syronix.yuvUtil.ShadowYuvEncodeJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the face-swap engine (native library aw_jni_faceswap) behind FaceSwapImplJni, as a
 * Robolectric shadow of the natives the camera calls. Plain: the mask model is only taken, the
 * live face mask is the input pixels unchanged; the logo is really blended into the NV21 shot.
 */
@Implements(value = FaceSwapImplJni.class, isInAndroidSdk = false)
public class ShadowFaceSwapImplJni {

    @Implementation
    protected static void setMaskModel(Bitmap mask, float[] maskPoints, boolean highQuality) {
    }

    @Implementation
    protected static byte[] facemask(int width, int height, byte[] data, float[] points) {
        return data;
    }

    /** Blends the logo, by its alpha, into the width x height NV21 frame with its top-left at (x, y). */
    @Implementation
    protected static void addWaterLogoNV21(int width, int height, byte[] nv21, Bitmap logo, int x, int y) {
        int w = logo.getWidth();
        int h = logo.getHeight();
        int[] pixels = new int[w * h];
        logo.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int px = x + i;
                int py = y + j;
                int c = pixels[j * w + i];
                int a = c >>> 24;
                if (px < 0 || py < 0 || px >= width || py >= height || a == 0) {
                    continue;
                }
                byte[] yuv = ShadowYuvEncodeJni.argbToNv21(new int[]{c, c, c, c}, 2, 2);
                nv21[py * width + px] = blend(nv21[py * width + px], yuv[0], a);
                if ((px & 1) == 0 && (py & 1) == 0) {
                    int uv = width * height + (py >> 1) * width + px;
                    nv21[uv] = blend(nv21[uv], yuv[4], a);
                    nv21[uv + 1] = blend(nv21[uv + 1], yuv[5], a);
                }
            }
        }
    }

    private static byte blend(byte under, byte over, int alpha) {
        return (byte) (((under & 0xff) * (255 - alpha) + (over & 0xff) * alpha) / 255);
    }
}
