/*
 * Static JNI bindings for native portrait segmentation and mask utilities. Class initialization
 * loads the MNN runtime and its optional add-ons before the segmentation library. Init takes a
 * model path and rotation mode, and the Set* calls configure the native side. The PortraitSegment*
 * calls turn a raw frame into a mask. colour, mixPicWithMask, gray2rgba and rectifyMask
 * post-process masks, and Uninit ends the session.
 */
package com.syronix.android.blur;

import android.util.Log;

public class PortraitMask {
	
    static {
        // MNN goes through System.loadLibrary directly, so a failure here throws and aborts class
        // initialization. MNN_CL and MNN_Express only log a failure. All three load before
        // aw_portrait_mask, so they are already in the process when it loads.
        System.loadLibrary("MNN");
        loadMnnLibrary("MNN_CL");
        loadMnnLibrary("MNN_Express");
        System.loadLibrary("aw_portrait_mask");
    }
    
    /**
     * Catching Throwable also covers UnsatisfiedLinkError, so a missing optional library never
     * stops the static initializer.
     */
    static void loadMnnLibrary(String library_name) {
        try {
            System.loadLibrary(library_name);
            Log.w("PortraitMask", "load MNN " + library_name + " success");
        } catch (Throwable e) {
            // This is the Log.w overload that takes a Throwable, so the exception's stack trace is
            // logged after the message.
            Log.w("PortraitMask", "load MNN " + library_name + " GPU so exception=%s", e);
        }
    }
    
    /**
     * Returns an int status from the native side, given a model file path and rotation mode.
     */
    public static native int Init(String modelPath, int rotationMode);

    public static native void SetDualModelRunning(boolean dualRunning);

    public static native void SetLogable(boolean level);
    
    public static native void Uninit();

    public static native void SetForwardType(int type);

    public static native void SetThreadNum(int num);
  
	public static native void SetEffectParams(int mode, int index);

	/**
	 * The array-returning variants hand back a new byte array. Each takes frame size, orientation,
	 * smoothing value and direction, and a mirror flag.
	 */
	public static native byte[] PortraitSegment(byte[] raw, int inputWidth, int inputHeight, 
    									 int orientation, int smoothValue, int smoothOrient, int mirror);

	public static native byte[] PortraitSegment2(byte[] raw, int inputWidth, int inputHeight, 
										 int orientation, int smoothValue, int smoothOrient, int mirror);
        
    public static native byte[] PortraitSegment3(byte[] raw, int inputWidth, int inputHeight, 
    		                             int orientation, int smoothValue, int smoothOrient, int mirror);
	
	/**
	 * Adds a face count, one face point and a width and height to the shared segmentation
	 * parameters.
	 */
	public static native byte[] PortraitSegmentWithFace(byte[] raw, int inputWidth, int inputHeight, 
							     			 			int orientation, int smoothValue, int smoothOrient,int mirror,
							     			 			int faceCount,float facePointX,float facePointY,float width,float height);
	
	public static native byte[] PortraitSegmentPhotograph(byte[] raw, int inputWidth, int inputHeight,
                                               int orientation, int smoothValue, int smoothOrient, int mirror);
	
	public static native byte[] PortraitSegmentPhotograph2(byte[] raw, int inputWidth, int inputHeight,
                                                int orientation, int smoothValue, int smoothOrient, int mirror);
    public static native byte[] PortraitSegmentPhotograph3(byte[] raw, int inputWidth, int inputHeight,
                                                int orientation, int smoothValue, int smoothOrient, int mirror);

	/**
	 * Takes the first byte array with a source picture size and orientation, plus a second byte
	 * array with its own size.
	 */
	public static native byte[] colour(byte[] mask,
							     		int sourcePicWidth,int sourcePicHeight,int orient,
							     		byte[] mask2,int maskWidth,int maskHeight);
	
    public static native byte[] mixPicWithMask(byte[] mask,
    								    	int sourcePicWidth,int sourcePicHeight,int orient,
    								    	byte[] sourcePic,int picWidth,int picHeight);
    
    public static native int[] gray2rgba(byte[] image, int width, int height, 
    											 boolean invert, int min, int shift);
    
    public static native void EnableMaskFalseDetection(boolean enable);
    
    public static native byte[] rectifyMask(byte[] mask,int image_width,int image_height,
											  int ox,int threshold,int window_size,
											  int median_size);
    
    /**
     * Unlike the earlier variants, these take a caller-supplied mask array and return an int
     * instead of allocating a new array.
     */
    public static native int PortraitSegment4(byte[] nv21, int width, int height, int orientation, 
    									int smoothValue, int smoothOrient, int mirror, byte[] mask);

    public static native int PortraitSegment5(byte[] nv21, int width, int height, int orientation, 
                                        int smoothValue, int smoothOrient, int mirror, byte[] mask);
      
    public static native int PortraitSegmentWithFace2(byte[] nv21, int width, int height, int orientation,
                                         int smoothValue, int smoothOrient, int mirror, byte[] mask,
                                         int faceCount, float facePointX, float facePointY, float from, float to);

}
