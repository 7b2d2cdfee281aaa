/*
 * Wrapper over the jni_yuv_encode native library for converting between YUV, RGB, Bitmap and JPEG
 * data. Most native converters are private and reached through instance methods of a lazily
 * created singleton. The NV21/I420 conversions, scaling and setLoggingEnabled are public statics
 * that can be called without an instance. Creating the singleton runs native_Init and release runs
 * native_UnInit.
 */
package com.syronix.yuvUtil;

import android.graphics.Bitmap;
import android.util.Log;

public class YuvEncodeJni {

    /**
     * Null until the first getInstance and again after release. A later getInstance builds a new
     * object and runs native_Init again.
     */
    private static YuvEncodeJni instance = null;

    private static native int native_Init();
    private static native void native_UnInit();
    private static native byte[] native_YuvEncode(byte[] ori_img, int width, int height, int quality, int level, int ori_fmt);
    private static native void native_Yuv2Bmp(Bitmap bmp, byte[] yuvdata, int width, int height, int bmp_type, int ori_fmt);
    private static native void native_Yuv2RgbNew(Bitmap buffer, byte[] y, byte[] u, byte[] v, int width, int height, int stride, int offset, int type, int ori_fmt);
    private static native byte[] native_Yuv2Rgb(byte[] yuvdata, int width, int height, int rgb_type, int ori_fmt);
    private static native void native_getPixelsFromYuv(byte[] yuvdata, int width, int height, int format, byte[] rgbdata, int[] argbdata, int offset, int stride, int ori_fmt);
    private static native byte[] native_Rgb2Jpeg(byte[] rgbdata, int width, int height, int quality, int rgb_type);
    private static native void native_Gray2Bmp(Bitmap bmp, byte[] yuvdata, int width, int height, int tmpFormat);
    private static native byte[] native_Jpeg2Yuv(byte[] jpgdata, int jpg_len, int width, int height, int yuv_type);
    private static native byte[] native_Jpeg2YuvByFilePath(String filepath, int width, int height, int rotate, int yuv_type);
    private static native byte[] native_RotateJpeg(byte[] jpegdata, int degree, int quality, int width, int height);

    private static native byte[] native_Bmp2Jpeg(Bitmap bmp, int quality, int width, int height);
    private static native boolean native_Jpeg2Bmp(Bitmap bmp, byte[] jpgData, int jpgLen, int rotateAngle, int opt);
    private static native byte native_getYFromBmp(Bitmap bmp, int x, int y);
    private static native void native_FaceCut(Bitmap bmp, byte[] oriData, int x, int y, int width, int height, int format, int rotate, int quality, int ori_fmt);
    private static native byte[] native_FlipJpeg(byte[] oriData, int quality, int rotate, int ori_fmt, boolean filp_v);
    private static native byte[] native_Bmp2Yuv(Bitmap bmp, int ori_fmt, int width, int height);


    public static native void NV21ToI420(byte[] src_nv21_data, byte[] dst_i420_data, int width, int height);
    public static native void I420ToNV21(byte[] src_i420_data, byte[] dst_nv21_data, int width, int height);
    public static native void NV12ToI420(byte[] src_nv12_data, byte[] dst_i420_data, int width, int height);
    public static native void I420Scale(byte[] src_i420_data, int src_width, int src_height, byte[] dst_i420_data, int dst_width, int dst_height, int mode);
    public static native void NV21Scale(byte[] src_nv21_data, int src_width, int src_height, byte[] dst_nv21_data, int dst_width, int dst_height, int mode);
    private static native byte[] native_EncodeJpegFromYuv(byte[] yuv_data, byte[] y, byte[] cb, int width, int height, int eff, int yuv_type, int rotate, int quality);
    private static native byte[] native_Jpeg2Nv21(byte[] jpg_data, int jpg_len, int width, int height, int quality, int rotate, boolean needScale);
    private static native byte[] native_Nv21Scale(byte[] nv21_data, int src_width, int src_height, int dst_width, int dst_height);
    public static native void setLoggingEnabled(boolean enabled);

    private static native byte[] native_RotateYuv(byte[] oriData,int w, int h, int quality, int rotate, boolean filp_v, boolean filp_h);
    private static native byte[] native_Argb2Yuv( byte[] oriData, int w, int h, int quality, int dstFmt);

    private YuvEncodeJni() {
        Log.w("AW_YuvEncodeJni", "SYRONIX_YuvEncode_V1.1.3");
        // The int returned by native_Init is discarded, so the caller is not told whether
        // initialization succeeded.
        native_Init();
    }

    public static YuvEncodeJni getInstance() {
        if (instance == null) {
            instance = new YuvEncodeJni();
        }

        return instance;
    }

    /**
     * 销毁实例，反初始化JNI
     */
    public static void release() {
        // The reference is cleared before native_UnInit, so a second release finds null and skips
        // the uninit.
        if (instance != null) {
            instance = null;
            native_UnInit();
        }
    }

    /**
     * 将Yuv数据转为Bitmap
     * @param bmp 返回bitmap对象
     * @param yuvdata 原始Yuv数据
     * @param width 原始Yuv数据宽度
     * @param height 原始Yuv数据高度
     * @param bmp_type 指定Bitmap类型
     * @param ori_fmt 指定Yuv数据类型
     */
    public void yuvToBitmap(byte[] yuvdata, Bitmap bmp, int width,
                            int height, int bmp_type, int ori_fmt) {
        // The arguments are reordered, because the native function takes the Bitmap first and then
        // the YUV data.
        native_Yuv2Bmp(bmp, yuvdata, width, height, bmp_type, ori_fmt);
    }

    /**
     * 将jpeg数据转为nv21数据
     * @param jpg_data jpeg数据
     * @param width 期望nv21数据宽度
     * @param height 期望nv21数据高度
     * @param quality 如果needScale为true指定期望数据大小quality*1M
     * @param rotate 期望旋转角度
     * @param needScale 是否需要缩放
     */
    public byte[] jpegToNv21(byte[] jpg_data, int width, int height, int quality, int rotate, boolean needScale) {
        // The length passed on is the whole array, so jpg_data must contain exactly the JPEG
        // bytes. A null array throws NullPointerException here before reaching native code.
        return native_Jpeg2Nv21(jpg_data, jpg_data.length, width, height, quality, rotate, needScale);
    }

    /**
     * 旋转角度（snapshot相关）
     * @param oriData 源jpeg数据
     * @param width 源宽度
     * @param height 源高度
     * @param quality 输出jpeg质量
     * @param rotate_degree 输出jpeg数据旋转角度
     * @return 返回旋转之后的jpeg数据
     */
    public byte[] rotateYuv(byte[] oriData, int width, int height, int quality, int rotate_degree, boolean filp_v, boolean filp_h) {
        // The flip flags are passed through in the same order, vertical and then horizontal.
        return native_RotateYuv(oriData, width, height, quality, rotate_degree, filp_v, filp_h);
    }

    /**
     * 将Argb数据转换为YUV数据
     * @param oriData 源Argb数据
     * @param w 源数据宽度
     * @param h 源数据高度
     * @param quality 输出数据质量
     * @param dstFmt 输出数据类型
     * @return 返回转换之后的yuv数据
     */
    public byte[] argbToYuv(byte[] oriData, int w, int h, int quality, int dstFmt) {
        return native_Argb2Yuv(oriData, w, h, quality, dstFmt);
    }

    static {
        // Loaded at class initialization, so even the public static natives can be called before
        // getInstance.
        System.loadLibrary("jni_yuv_encode");

    }
}
