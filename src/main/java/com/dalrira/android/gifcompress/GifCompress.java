/*
 * Compresses a camera frame into GIF data through the native library "cximg" and writes the result
 * to an OutputStream. The static block loads the library when the class loads. The constructor
 * checks its arguments, stores the frame settings and calls native_setup. Each compressToGif call
 * passes those stored settings and a scratch buffer to the native side. release() calls
 * native_finalize, so it belongs after the last compression.
 */
package com.dalrira.android.gifcompress;

import android.graphics.ImageFormat;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;

public class GifCompress {

	// loading native lib
	static {
		// Both branches only log; the library is loaded the same way at every SDK level.
		if (Build.VERSION.SDK_INT > 23) {
			Log.d("Cximg", "Cximg lib 7.0");
		}else if (Build.VERSION.SDK_INT > 22) {
			Log.d("Cximg", "Cximg lib 6.0");
		}
		System.loadLibrary("cximg");
	}

	private int[] sizes;
	private int format;
	private int width;
	private int height;
	private int quality;

	// importe other param and lib init
	public GifCompress(int format, int width, int height, int quality, int[] sizes) {
		// only support NV21
		if (format != ImageFormat.NV21) {
			throw new IllegalArgumentException("only support ImageFormat.NV21 ");
		}
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("width and height must large than 0");
		}
		// With null sizes, an NV21 frame 640 wide gets {640, 640}: the row stride of the Y plane
		// and of the interleaved VU plane.
		this.sizes = (sizes==null) ? computeSizes(width, format) : sizes;
		this.format = format;
		this.width = width;
		this.height = height;
		this.quality = quality;
		native_setup();
	}

	// compute bypeSize for the format
	private int[] computeSizes(int width, int format) {
		// Only the constructor calls this, after its NV21 check, so the NV21 branch is the one
		// taken; YUY2 would give a single stride of two bytes per pixel.
		if (format == ImageFormat.NV21) {
			return new int[] {width, width};
		}else if (format == ImageFormat.YUY2) {
			return new int[] {width * 2};
		}
		return null;
	}

	// release lib
	public void release() {
		native_finalize();
	}

	private static native boolean nativeCompressToGif(byte[] bytes, int format, int width, int height, int quality, int[] bypeSize, int MaxSize, OutputStream stream, byte[] temp, int outMaxModesize);
	private static final native void native_setup();
	private static final native void native_finalize();

	public boolean compressToGif(byte[] bytes, int MaxSize, OutputStream stream, int outMaxModesize) {
		// Null input returns false before any native call; MaxSize and outMaxModesize are passed
		// on unchecked.
		if (bytes == null || stream == null)
			return false;
		// A new 4096-byte scratch buffer is made for each call and handed to the native code with
		// the stream.
		byte[] temp = new byte[4096];
		return nativeCompressToGif(bytes, format, width, height, quality, sizes, MaxSize, stream, temp, outMaxModesize);
	}

}
