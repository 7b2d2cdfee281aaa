/*
 * Declares the Java entry points of a native library that renders effects onto Android bitmaps and
 * GL textures. Callers pass texture and framebuffer ids, output sizes, a rotation degree and flip
 * value, vertex and texture coordinate buffers, a matrix, a points array and per-region strength
 * floats. All the work happens in native code; the only Java logic is loading the library and
 * defining the effect bit flags.
 */
package com.qihoo.makeup.gpu;

import android.graphics.Bitmap;

import java.nio.FloatBuffer;

public class QhMakeUpApi {
    static {
        // Runs once when the class is first used, so the library is loaded before any native
        // method below can be called; if it cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("aisoften");
    }

    public static final int EFFECT_NO = 0;
    public static final int EFFECT_SOFT = 1;
    public static final int EFFECT_SLIM = 1 << 1;
    /**
     * Each effect is its own bit, so flags combine with OR and are tested with AND: SOFT is 1,
     * SLIM is 1 << 1 = 2, and BOTH is 1 | 2 = 3.
     */
    public static final int EFFECT_BOTH = (EFFECT_SOFT | EFFECT_SLIM);

    public static native String getVersion();

    public static native int init(Bitmap bitmap, int degree, int flip);

    public static native void setLogable(boolean isLogAble);

    public static native int setFrameBuffer(int textureId, int FrameBufferId);

    public static native int setUseOES(int textureId, int useOES);

    public static native int drawBitmap(Bitmap bitmap, int textureId, int degree, int flip, int width, int height,
                                        int effectStatus, float[] points,
                                        float soft, float L_Eye, float R_Eye, float L_Cheek, float R_Cheek);

    public static native int drawFrame(int textureId, int flip, int degree, int x, int y, int width, int height,
                                       int FboId, int FboWidth, int FboHeight, FloatBuffer vertexBuffer, FloatBuffer textureBuffer,
                                       float[] matrix, float[] points, float soft, float L_Eye, float R_Eye, float L_Cheek, float R_Cheek);

    public static native int drawFrameV2(int textureId, int flip, int degree, int x, int y, int width, int height,
                                         int FboId, int FboWidth, FloatBuffer vertexBuffer, FloatBuffer textureBuffer,
                                         float[] matrix, float[] points, float soft, float L_Eye, float R_Eye, float L_Cheek, float R_Cheek, float L_Eyeline, float R_Eyeline, float jaw);

    public static native int release(int FrameBufferId);

    public static native int loadOverstateModel(String path);

    public static native int drawOverstateFrame(int textureId, int flip, int degree, int x, int y, int width, int height,
                                                int FboId, int FboWidth, int FboHeight, FloatBuffer vertexBuffer,
                                                FloatBuffer textureBuffer, float[] matrix, float[] points, float L_Eye,
                                                float R_Eye, float Nose, float mouth);

    public static native void setOverstateFace(String path);
}
