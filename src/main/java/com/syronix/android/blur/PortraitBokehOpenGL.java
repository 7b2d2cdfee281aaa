/*
 * Static JNI bindings to a native portrait bokeh renderer, loaded when the class initializes.
 * initGL takes an OES flag and size, setMask supplies a mask, drawFrame renders with blur sigma
 * and focus position, glReadPixel returns pixels as bytes, and uninit ends the session.
 */
package com.syronix.android.blur;

public class PortraitBokehOpenGL {

    static {
    	System.loadLibrary("aw_portrait_bokeh_opengl");
    }

    public static native void setLoggable(boolean level);

    public static native int initGL(boolean isOes, int width, int height);

    public static native byte[] glReadPixel(int texture,float[] matrix,
    									int viewHeight,int viewWidth,
    									int width,int height);
    

    public static native void uninit();

    /**
     * View height is passed before view width.
     */
    public static native void drawFrame(int texture,float[] matrix,
										int viewHeight,int viewWidth,
										int width,int height, int orientation,
										float sigma,int focusPos);
    
    public static native void setMask(byte[] mask);   
    
}
