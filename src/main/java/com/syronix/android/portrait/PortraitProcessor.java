/*
 * Runs portrait segmentation and bokeh rendering per camera frame. initModel configures
 * PortraitMask and loads the model, setting initialized on success; processFrame then segments
 * each frame with PortraitSegmentWithFace2, hands the mask to PortraitBokehOpenGL and draws, and
 * release uninitializes both. The model size (192x192) and face parameters are static, so every
 * instance shares them and each constructor call rewrites the size. setCameraId and
 * setDisplayAngle keep the rotation code sent with every frame. GL work happens only while
 * renderMode is 0, its only value here.
 */
package com.syronix.android.portrait;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.widget.Toast;

import com.syronix.android.blur.PortraitBokehOpenGL;
import com.syronix.android.blur.PortraitMask;

import java.util.Arrays;

public class PortraitProcessor {
    public static final String TAG = "a";
    public static final int[] inputSize = getInputSize();
    // Identity transform used when reading back the texture pixels
    private static final float[] identityMatrix = new float[]{
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f};
    public static int modelHeight;
    public static int modelWidth;
    /**
     * These face settings start at 0 and are passed unchanged into every segmentation call.
     */
    public static int faceMode;
    public static float effectStrength;
    public static float faceOffsetX;
    public static float faceOffsetY;
    public static float faceScale;
    private int cameraId;
    private Context context;
    private boolean enabled;
    private boolean initialized;
    private volatile boolean ready;
    /**
     * While true, the next processFrame runs initGl and clears it, so GL setup happens in the same
     * call, and thread, that draws.
     */
    private boolean needsGlInit = true;
    private int renderMode = 0;
    private int displayAngle = 0;
    /**
     * Rotation code 0 to 3 for display angles 0, 90, 180 and 270.
     */
    private int rotation = 0;

    public PortraitProcessor(Context ctx) {
        this.enabled = isDefaultEnabled();
        this.context = ctx;
        modelWidth = inputSize[0];
        modelHeight = inputSize[1];
        this.ready = true;
        Log.w(TAG, "SYRONIX_PORTRAIT_syronix_portrait_V2.7.3_20191111");
    }

    public void initModel(final String modelPath) {
        PortraitMask.SetDualModelRunning(false);
        PortraitMask.SetForwardType(0);
        PortraitMask.SetThreadNum(4);
        PortraitMask.SetEffectParams(3, 180);
        PortraitMask.EnableMaskFalseDetection(false);
        String modelFile = modelPath + "/PS_F_v1_n.m.bin";
        int ret = PortraitMask.Init(modelFile, modelWidth);
        // On failure initialized stays false, so processFrame and release skip all native calls;
        // the toast is posted with runOnUiThread because a Toast must be shown from the UI thread,
        // and no toast appears for a non-Activity context.
        if (ret < 0) {
            this.initialized = false;
            if (this.context instanceof Activity) {
                final String msg = "This version is out of date. Please contact Larkfield!";
                ((Activity) this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PortraitProcessor.this.context, msg, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            return;
        }
        this.initialized = true;
    }

    public void release() {
        Log.i(TAG, "destroy");
        if (this.initialized) {
            PortraitMask.Uninit();
            if (this.renderMode == 0) {
                PortraitBokehOpenGL.uninit();
            }
        }
    }

    public void setCameraId(int cameraId) {
        Log.i(TAG, "setCameraID = " + cameraId);
        this.cameraId = cameraId;
        updateRotation(cameraId, this.displayAngle);
    }

    public void setDisplayAngle(int angle) {
        updateRotation(this.cameraId, angle);
        this.displayAngle = angle;
    }

    /**
     * Setting needsGlInit here means a direct call is followed by another initGl on the next
     * processFrame.
     */
    public void initGl(boolean sharedGL) {
        Log.i(TAG, "initGLEnvironment");
        this.needsGlInit = true;
        if (this.renderMode == 0) {
            PortraitBokehOpenGL.initGL(sharedGL, modelWidth, modelWidth);
        }
    }

    public void processFrame(int texId, float[] mtx, int width, int height, int n, int n2, int sourceWidth, float blurLevel, int drawMode, byte[] input, int inputWidth, int inputHeight) {
        if (this.initialized) {
            if (this.renderMode != 0) {
                return;
            }
            // The bokeh renderer is set up on the GL thread with the first frame it draws.
            if (this.needsGlInit) {
                initGl(false);
                this.needsGlInit = false;
            }
            // Without a CPU copy, the texture is read back at model size, so the input becomes
            // 192x192 whatever the frame size.
            if (input == null) {
                input = PortraitBokehOpenGL.glReadPixel(texId, identityMatrix, width, height, modelWidth, modelWidth);
                inputWidth = modelWidth;
                inputHeight = modelWidth;
            }
            // One byte per model pixel, 192 * 192 = 36864 bytes, allocated fresh each frame.
            byte[] mask = new byte[modelWidth * modelWidth];
            int maskState = PortraitMask.PortraitSegmentWithFace2(input, inputWidth, inputHeight, 42, this.rotation, modelWidth, modelWidth, mask, faceMode, effectStrength, faceOffsetX, faceOffsetY, faceScale);
            if (maskState < 0) {
                // A failed segmentation still gives drawFrame a complete mask, every byte 0xFF.
                Arrays.fill(mask, (byte) -1);
            }
            PortraitBokehOpenGL.setMask(mask);
            PortraitBokehOpenGL.drawFrame(texId, mtx, width, height, n, n2, sourceWidth, blurLevel, drawMode);
        }
    }

    public static int[] getInputSize() {
        return new int[]{192, 192};
    }

    /**
     * angle % 360 picks the code: 450 gives 90 and code 1, but -90 stays -90 and matches no case,
     * leaving rotation unchanged; both camera branches give the same codes.
     */
    private void updateRotation(int cameraId, int rotateAngle) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (1 == cameraId) {
            switch (rotateAngle % 360) {
                case 0:
                    this.rotation = 0;
                    return;
                case 90:
                    this.rotation = 1;
                    return;
                case 180:
                    this.rotation = 2;
                    return;
                case 270:
                    this.rotation = 3;
                    return;
                default:
                    return;
            }
        }
        switch (rotateAngle % 360) {
            case 0:
                this.rotation = 0;
                return;
            case 90:
                this.rotation = 1;
                return;
            case 180:
                this.rotation = 2;
                return;
            case 270:
                this.rotation = 3;
                return;
            default:
                return;
        }
    }

    /**
     * Always false, so a new processor starts with enabled false.
     */
    public static boolean isDefaultEnabled() {
        return false;
    }
}
