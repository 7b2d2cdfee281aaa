package com.syronix.android;

import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.syronix.android.util.FaceInfo;

import java.nio.ByteBuffer;

/**
 * Stand-in for the face SDK's detector (a native library that is not here). Plain: detection
 * finds no face, init and destroy do nothing; the two PBO helpers do their GL work through GLES30.
 * The class object is also the lock the callers share for detector calls.
 */
public class FaceDetectApi {

    public static int qkFaceDetectInit(String modelDir, int maxFaces, int detectMode) {
        return 0;
    }

    public static void qkFaceDetectDestroy() {
    }

    /** No face found. */
    public static FaceInfo[] faceDetectYUV(byte[] nv21, int width, int height, int orientation) {
        return new FaceInfo[0];
    }

    /** No face found. */
    public static FaceInfo[] faceDetectBitmap(Bitmap bitmap, int sampleSize, int orientation) {
        return new FaceInfo[0];
    }

    /** Reads the bound framebuffer into the bound pixel-pack buffer. */
    public static void glReadPixels(int x, int y, int width, int height, int format, int type) {
        GLES30.glReadPixels(x, y, width, height, format, type, 0);
    }

    /** Maps the bound buffer and copies length bytes of it into dst; the caller unmaps it. */
    public static void glMapCopyBufferRange(int target, int offset, int length, int access, byte[] dst) {
        ByteBuffer mapped = (ByteBuffer) GLES30.glMapBufferRange(target, offset, length, access);
        if (mapped != null) {
            mapped.get(dst, 0, Math.min(length, dst.length));
        }
    }
}
