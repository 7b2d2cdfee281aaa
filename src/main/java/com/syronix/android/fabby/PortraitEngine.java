/*
 * Wraps native face-landmark calls in one shared instance; aw_body_reshape is loaded once at class
 * load, and a load failure is only printed.
 */
package com.syronix.android.fabby;

public class PortraitEngine {

	public native int FaceInit(String model, int type);
	public native void FaceUninit();
	public native int[] FaceLandmardDetect(byte[] image, int type, int channel, int height, int width,
							int mod_w, int mod_h, int mod_c);

	static {
		try {
			System.loadLibrary("aw_body_reshape");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	public static PortraitEngine getInstance()
	{
		return PortraitEngineHolder.instance;
	}
}
