package com.syronix.yuvUtil;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native library jni_yuv_encode behind YuvEncodeJni (a Robolectric shadow of its
 * natives). The conversions the app calls are done for real in Java: RGBA to NV21, NV21 rotation
 * and flips, JPEG to NV21 (decoded with javax.imageio, scaled, rotated), NV21 to Bitmap. Its
 * static helpers serve the other shadows too. Parameters follow the order the callers pass.
 */
@Implements(value = YuvEncodeJni.class, isInAndroidSdk = false)
public class ShadowYuvEncodeJni {

    @Implementation
    protected static int native_Init() {
        return 0;
    }

    @Implementation
    protected static void native_UnInit() {
    }

    /** Callers pass (rgba, width, height, row stride in bytes, format). */
    @Implementation
    protected static byte[] native_Argb2Yuv(byte[] rgba, int width, int height, int stride, int format) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = y * stride + x * 4;
                argb[y * width + x] = 0xff000000 | (rgba[p] & 0xff) << 16 | (rgba[p + 1] & 0xff) << 8 | (rgba[p + 2] & 0xff);
            }
        }
        return argbToNv21(argb, width, height);
    }

    /** Callers pass (nv21, format, width, height, degrees, flip vertically, flip horizontally). */
    @Implementation
    protected static byte[] native_RotateYuv(byte[] nv21, int format, int width, int height, int degrees,
                                             boolean flipV, boolean flipH) {
        int[] argb = nv21ToArgb(nv21, width, height);
        int turn = ((degrees % 360) + 360) % 360;
        int outW = turn % 180 == 0 ? width : height;
        int outH = turn % 180 == 0 ? height : width;
        int[] out = new int[argb.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = flipH ? width - 1 - x : x;
                int sy = flipV ? height - 1 - y : y;
                int dx;
                int dy;
                if (turn == 90) {
                    dx = height - 1 - y;
                    dy = x;
                } else if (turn == 180) {
                    dx = width - 1 - x;
                    dy = height - 1 - y;
                } else if (turn == 270) {
                    dx = y;
                    dy = width - 1 - x;
                } else {
                    dx = x;
                    dy = y;
                }
                out[dy * outW + dx] = argb[sy * width + sx];
            }
        }
        return argbToNv21(out, outW, outH);
    }

    /** Decodes the JPEG, scales it to width x height, turns it by degrees; null when it is no JPEG. */
    @Implementation
    protected static byte[] native_Jpeg2Nv21(byte[] jpeg, int length, int width, int height, int quality,
                                             int degrees, boolean needScale) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(jpeg, 0, length));
        } catch (IOException e) {
            return null;
        }
        if (image == null) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                argb[y * width + x] = image.getRGB(x * image.getWidth() / width, y * image.getHeight() / height);
            }
        }
        return native_RotateYuv(argbToNv21(argb, width, height), 17, width, height, degrees, false, false);
    }

    /** Callers pass (bitmap, nv21, format, width, height, 0). */
    @Implementation
    protected static void native_Yuv2Bmp(Bitmap bitmap, byte[] nv21, int format, int width, int height, int unused) {
        bitmap.setPixels(nv21ToArgb(nv21, width, height), 0, width, 0, 0, width, height);
    }

    /** BT.601 studio-range NV21 (Y plane, then V,U pairs per 2x2 block) from ARGB pixels. */
    public static byte[] argbToNv21(int[] argb, int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = c >> 16 & 0xff;
                int g = c >> 8 & 0xff;
                int b = c & 0xff;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0 && uv + 1 < nv21.length) {
                    nv21[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    public static int[] nv21ToArgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frame = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int uv = frame + (y >> 1) * width + (x & ~1);
                argb[y * width + x] = yuvToArgb(nv21[y * width + x] & 0xff, nv21[uv + 1] & 0xff, nv21[uv] & 0xff);
            }
        }
        return argb;
    }

    static int yuvToArgb(int y, int u, int v) {
        int c = 298 * (y - 16);
        int d = u - 128;
        int e = v - 128;
        int r = clip((c + 409 * e + 128) >> 8);
        int g = clip((c - 100 * d - 208 * e + 128) >> 8);
        int b = clip((c + 516 * d + 128) >> 8);
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    private static int clip(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}
