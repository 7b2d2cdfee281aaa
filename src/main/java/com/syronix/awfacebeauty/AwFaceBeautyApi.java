/*
 * JNI bridge to the aw_jni_facebeauty native library. It beautifies faces in ARGB or NV21 byte
 * buffers, either returning a new array or working in place, and draws beautified GL textures.
 * Settings reach the native side through setBeautyLevel, setFaceInfo, setMask and setUseOES, and
 * release frees it.
 */
package com.syronix.awfacebeauty;

public class AwFaceBeautyApi {
    /**
     * destroy sets this to -1 after release has run, so -1 marks an instance whose native side has
     * been released.
     */
    public long mFaceBeautyPtr;

    public static final int SMALL_FACE = 0;     //小脸
    public static final int BIG_EYE = 1;        //大眼
    public static final int BRIGHT_EYE = 2;     //亮眼
    public static final int BIG_NOSE = 3;       //大鼻
    public static final int SMOOTH_FACE = 4;    //磨皮
    public static final int BRIGHT_WHITE = 5;   //美白
    public static final int DETAIL_EYE = 6;     //细节眼
    public static final int DETAIL_NOSE = 7;    //细节鼻
    public static final int BEAUTY_ALL = 8;     //全部美颜

    public native int init(boolean isShot);
    public native byte[] processArgb(byte[] data, int width, int height);
    public native void optProcessArgb(byte[] data, int width, int height);
    public native byte[] processNv21(byte[] data, int width, int height);
    public native void optProcessNv21(byte[] data, int width, int height);
    public native void setMask(byte[] data, int width, int height);
    public native void setFaceInfo(AwFaceInfo[] faceInfoArra);

    public native void setBeautyLevel(int level, float param);
    public native void setUseOES(boolean nv21);
    public native void release();
    public native void drawFaceBeautyFrame(int textureID, float[] matrix, int width, int height, int rotate, int up, int left, float param);
    public native void drawSoftBeautyFrame(int textureID, float[] matrix, int width, int height, int rotate, int up, int left, float param);

    /**
     * Runs release first and only then marks the pointer field. The wrapper classes call this once
     * and then drop their reference, so no later call reaches the released native object through
     * them.
     */
    public void destroy() {
        release();
        mFaceBeautyPtr = -1;
    }

    static {
        // Runs when the class is first initialized, so the native methods resolve before any call.
        // A missing library fails class initialization with UnsatisfiedLinkError.
        System.loadLibrary("aw_jni_facebeauty");

    }
}
