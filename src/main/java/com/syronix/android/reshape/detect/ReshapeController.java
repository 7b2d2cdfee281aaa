/*
 * Forwards detection lifecycle calls to one of two detectors chosen by mode, so setMode must come
 * before initialize and stay unchanged until release. mode starts at 0, which selects
 * FabbyDetector.
 */
package com.syronix.android.reshape.detect;

import android.content.Context;

public class ReshapeController {

    // 4104 routes to PoseDetector, any other mode to FabbyDetector
    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public static ReshapeController getInstance() {
        return ReshapeControllerHolder.instance;
    }

    public int initialize(Context context, String assetPath) {
        if (4104 == mode) {
            return PoseDetector.getInstance().startDetection(context, assetPath);
        }
        return FabbyDetector.getInstance().startDetection(context, assetPath);
    }

    public void setPreviewSize(int width, int height) {
        if (4104 == mode) {
            PoseDetector.getInstance().setPreviewSize(width, height);
        } else {
            FabbyDetector.getInstance().setPreviewSize(width, height);
        }
    }

    public void onFrame(byte[] data, int cameraId, int orientation) {
        if (4104 == mode) {
            PoseDetector.getInstance().onFrame(data, cameraId, orientation);
        } else {
            FabbyDetector.getInstance().onPreviewFrame(data, cameraId, orientation);
        }
    }

    /**
     * On the FabbyDetector path the answer is whether that detector is initialized, not a
     * per-frame face result.
     */
    public boolean isFaceDetected() {
        if (4104 == mode) {
            return PoseDetector.getInstance().isFaceDetected();
        } else {
            return FabbyDetector.getInstance().isInitialized();
        }
    }

    /**
     * On both paths detection is stopped before buffers are released.
     */
    public void stop() {
        if (4104 == mode) {
            PoseDetector.getInstance().stopDetection();
            PoseDetector.getInstance().releaseBuffers();
        } else {
            FabbyDetector.getInstance().stopDetection();
            FabbyDetector.getInstance().stopPreviewDetection();
        }
    }

    /**
     * Shuts down only the engine; the detection thread and buffers are left to stop.
     */
    public void release() {
        if (4104 == mode) {
            PoseDetector.getInstance().releaseEngine();
        } else {
            FabbyDetector.getInstance().releaseEngine();
        }
    }
}
