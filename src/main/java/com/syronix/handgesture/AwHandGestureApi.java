/*
 * Static JNI bridge to the aw_handgesture library. init loads a model, detect examines one raw
 * frame and returns an AwHandInfo array, and destroy frees the model. The rotation codes equal
 * their degree values, while the RESIZE codes are small indexes 0 to 4 rather than pixel widths.
 */
package com.syronix.handgesture;

public class AwHandGestureApi {

    public static final int PIX_FMT_GRAY8 = 0;
    public static final int PIX_FMT_YUV420P = 1;
    public static final int PIX_FMT_YUVI420 = 2;
    public static final int PIX_FMT_NV12 = 3;
    public static final int PIX_FMT_NV21 = 4;
    public static final int PIX_FMT_YUV422P = 5;
    public static final int PIX_FMT_BGRA8888 = 6;
    public static final int PIX_FMT_BGR888 = 7;
    public static final int PIX_FMT_RGBA8888 = 8;

    public static final int RESIZE_160 = 0;
    public static final int RESIZE_320 = 1;
    public static final int RESIZE_480 = 2;
    public static final int RESIZE_640 = 3;
    public static final int RESIZE_1280 = 4;

    public static final int ROTATE_0 = 0;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    public static native int init(String modelPath);
    public static native int destroy();
    public static native AwHandInfo[] detect(byte[] data, int pixfmt, int width, int height,
                                          int resizeWidth, int rotate, int detectNum, float score);


    static {
        System.loadLibrary("aw_handgesture");
    }
}
