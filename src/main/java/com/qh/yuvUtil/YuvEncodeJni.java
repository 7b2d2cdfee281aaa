/*
 * Wraps a native image-conversion library behind a lazily created singleton. The library loads
 * when the class initializes, and creating the instance calls native_Init. release drops the
 * instance and calls native_UnInit, so the next getInstance initializes the native side again. The
 * public instance methods pass their arguments straight to matching static native functions;
 * jpeg2Nv21 adds only the array length. Every native function is static, so the Java instance
 * holds no state of its own beyond marking that native_Init has run.
 */
package com.qh.yuvUtil;

import android.graphics.Bitmap;

/**
 * YuvEncodeJni 管理Yuv编码的类
 * 
 */
public class YuvEncodeJni {

	/**
	 * Null until the first getInstance call and again after release.
	 */
	private static YuvEncodeJni instance = null;

	
	static {
		// Runs once at class load, before any native method here can be bound; if the library
		// cannot be found, class initialization fails with an error.
		System.loadLibrary("jni_yuv_encode");
	}
	
	/**
	 * Private so that instances come only from getInstance; the int that native_Init returns is
	 * discarded.
	 */
	private YuvEncodeJni() {
		native_Init();
	}

	/**
	 * Returns the same object on every call until release clears it; the first call after that
	 * builds a new one and reruns native_Init.
	 */
	public static YuvEncodeJni getInstance() {

		if (instance == null) {
			instance = new YuvEncodeJni();
			return instance;
		} else {
			return instance;
		}
	}

	/**
	 * Does nothing when no instance exists, so native_UnInit runs at most once for each
	 * native_Init; the reference is cleared before the native teardown.
	 */
	public static void release() {
		if (instance != null) {
			instance = null;
			native_UnInit();
		}
	}

	private static native int native_Init();

	private static native void native_UnInit();

	/**
	 * 获取纯净的YUV
	 * 
	 * @param src
	 *            原始的YUV
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 * @param barHeight
	 *            纯净的YUV高度
	 * @return 纯净的YUV
	 */
	private static native byte[] native_YuvEncode(byte[] src, int width,
			int height, int barHeight, int inYuvFmt, int outYuvFmt);
	
	private static native byte native_getYFromBmp(Bitmap bmp, int new_width, int new_height);
	
	private static native void native_getPixelsFromYuv(byte[] Y, int srcYStride, int srcWidth, int srcHeight, byte[] UV, int[] pixels, int dstStride, int width, int height);

	private static native byte[] native_Bmp2Jpeg(Bitmap bmp, int width, int height, int quality);

	private static native byte[] native_EncodeJpegFromYuv(byte[] yData, byte[] uData, byte[] vData,
			int width, int height, int yStride, int uvStride, int yuvFmt, int quality);

	private static native void native_FaceCut(Bitmap bmp, byte[] data, int width, int height,
			int stride, int yuvFmt, int left, int top, int right, int bottom);

	private static native byte[] native_FlipJpeg(byte[] jpg_data, int jpg_data_len, int width,
			int height, boolean isHorizontal);

	private static native void native_Gray2Bmp(Bitmap bmp, byte[] data, int width, int height, int stride);

	private static native boolean native_Jpeg2Bmp(Bitmap bmp, byte[] jpg_data, int jpg_data_len,
			int width, int height);

	private static native byte[] native_Jpeg2Rgb(byte[] jpg_data, int jpg_data_len, int width,
			int height, int stride);

	private static native byte[] native_Jpeg2Yuv(byte[] jpg_data, int jpg_data_len, int width,
			int height, int yuvFmt);

	private static native byte[] native_Jpeg2YuvByFilePath(String filePath, int width, int height,
			int stride, int yuvFmt);

	private static native byte[] native_Nv21Scale(byte[] data, int width, int height, int new_width,
			int new_height);

	private static native byte[] native_Rgb2Jpeg(byte[] data, int width, int height, int stride,
			int quality);

	private static native byte[] native_RotateJpeg(byte[] jpg_data, int jpg_data_len, int width,
			int height, int degree);

	private static native byte[] native_Yuv2Rgb(byte[] data, int width, int height, int stride,
			int yuvFmt);

	private static native void native_Yuv2RgbNew(Bitmap bmp, byte[] yData, byte[] uData, byte[] vData,
			int width, int height, int yStride, int uStride, int vStride, int yuvFmt);

	public void yuv2Bmp(byte[] data, Bitmap argb, int width, int height,
			int stride, int yuvFmt) {
		// Reorders the arguments to put the target Bitmap first, as native_Yuv2Bmp takes it.
		native_Yuv2Bmp(argb, data, width, height, stride, yuvFmt);
	}

	private static native void native_Yuv2Bmp(Bitmap argb, byte[] data,
			int width, int height, int yuv_stride, int yuvFmt);

	public byte[] jpeg2Nv21(byte[] data, int width, int height, int stride,
			int yuvFmt, boolean isMovie) {
		// Uses data.length as the JPEG length, so the whole array must be the compressed image; a
		// null array throws NullPointerException here before any native code runs.
		return native_Jpeg2Nv21(data, data.length, width, height, stride,
				yuvFmt, isMovie);
	}

	private static native byte[] native_Jpeg2Nv21(byte[] jpg_data,
			int jpg_data_len, int width, int height, int stride, int yuvFmt,
			boolean isMovie);

	public byte[] rotateYuv(byte[] data, int width, int height, int stride,
			int format, boolean isFront, boolean isMirror) {
		return native_RotateYuv(data, width, height, stride, format, isFront,
				isMirror);
	}

	private static native byte[] native_RotateYuv(byte[] data, int width,
			int height, int stride, int format, boolean isFront,
			boolean isMirror);

	public byte[] argb2Yuv(byte[] data, int width, int height, int yuvFmt) {
		return native_Argb2Yuv(data, width, height, yuvFmt);
	}

	private static native byte[] native_Argb2Yuv(byte[] data, int width,
			int height, int yuv_fmt);
	
}
