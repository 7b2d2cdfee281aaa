/*
 * Feeds camera preview frames to the pose engine on a dedicated handler thread. startDetection
 * initializes PortraitEngine, FaceBuffers and the state arrays, starts a HandlerThread whose
 * PortraitHandler receives this instance, posts message 1 and sizes the frame buffers. Each
 * onFrame maps the camera and rotation to an orientation code and pushes it to FaceBuffers and
 * ReshapePipeline. It then copies the frame into frameBuffer under LOCK and raises frameReady.
 * stopDetection ends the thread before releasing FaceBuffers.
 */
package com.syronix.android.reshape.detect;

import android.content.Context;
import android.hardware.Camera;
import android.os.HandlerThread;

import com.syronix.android.fabby.PortraitEngine;
import com.syronix.android.fabby.PoseKeypoint;
import com.syronix.android.reshape.control.ReshapePipeline;
import com.syronix.android.reshape.data.FaceBuffers;
import com.syronix.android.reshape.util.ReshapeLog;

import java.util.ArrayList;
import java.util.List;

public class PoseDetector {

    public static final String TAG = "d";

    /**
     * Guards frameBuffer writes in copyFrame; releaseBuffers takes the same lock, so the two
     * exclude each other.
     */
    static final Object LOCK = new Object();

    int frameWidth;
    int frameHeight;

    int previewWidth;
    int previewHeight;
    float scale;

    /**
     * Sized width*height*2 bytes; for example, 1280x720 gives 1,843,200 bytes, so frames of up to
     * two bytes per pixel fit.
     */
    byte[] frameBuffer = null;
    byte[] backBuffer = null;
    int missedFrames = 0;
    volatile boolean frameReady = false;
    /**
     * Gate that copyFrame reads before it takes LOCK; allocateBuffers sets it and releaseBuffers
     * clears it.
     */
    private volatile boolean detecting = false;

    /**
     * Set by startDetection; stopDetection uses it to skip cleanup when nothing was started.
     */
    boolean started = false;

    List bodyList = new ArrayList();
    List earJumps = new ArrayList();
    List shoulderJumps = new ArrayList();
    List hipJumps = new ArrayList();
    List kneeJumps = new ArrayList();
    List ankleJumps = new ArrayList();

    volatile boolean hasFace = false;
    float[] landmarks = null;
    float[] lastEars = null;
    float[] lastShoulders = null;
    float[] lastHips = null;
    float[] lastKnees = null;
    float[] lastAnkles = null;

    PortraitHandler handler;
    private HandlerThread handlerThread;

    private boolean autoDetect = true;
    private boolean paused = false;

    int cameraId;
    int orientation;
    int faceOrientation;

    public boolean isFaceDetected() {
        return hasFace;
    }

    public static PoseDetector getInstance() {
        return PoseDetectorHolder.detector;
    }

    /**
     * Drops the frame unless detecting is set. The null checks repeat inside LOCK because
     * releaseBuffers can null frameBuffer between the gate and the lock. A frame longer than
     * frameBuffer makes arraycopy throw; that is caught, so the frame is skipped and frameReady
     * keeps its value.
     */
    private void copyFrame(byte[] data) {
        if (detecting) {
            synchronized (LOCK) {
                try {
                    if ((data != null) && (frameBuffer != null)) {
                        System.arraycopy(data, 0, frameBuffer, 0, data.length);
                        frameReady = true;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * The orientation is updated before the copy, so FaceBuffers and ReshapePipeline hold the code
     * for the frame being stored.
     */
    public void onFrame(byte[] data, int cameraId, int orientation) {
        updateOrientation(cameraId, orientation);
        copyFrame(data);
    }

    /**
     * Uses the current preview size, so without an earlier setPreviewSize the arrays are
     * zero-length and each non-empty frame is skipped. On OutOfMemoryError the error is logged,
     * and a buffer not yet replaced keeps its old value.
     */
    private void allocateBuffers() {
        detecting = true;
        try {
            frameBuffer = new byte[previewWidth * previewHeight * 2];
            backBuffer = new byte[previewWidth * previewHeight * 2];
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            ReshapeLog.log("startPreviewDetection new byte error : " + error.toString());
        }
    }

    /**
     * Clears the gate and both buffers together under LOCK, so a copy already in progress finishes
     * before they are dropped.
     */
    public void releaseBuffers() {
        synchronized (LOCK) {
            detecting = false;
            frameBuffer = null;
            backBuffer = null;
        }
    }

    /**
     * Passes the width/height ratio as a float, for example 1280/720 gives about 1.78. A zero
     * height yields Infinity or NaN rather than an exception, because the division is done in
     * float.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        FaceBuffers.getInstance().setConfidence((float) previewWidth / previewHeight);
        allocateBuffers();
    }


    /**
     * Ends any earlier session before starting. Returns -2 when FaceInit is negative; by then the
     * state arrays exist and started is true, but no thread or frame buffers are created.
     * Otherwise returns 0, even when FaceBuffers allocation runs out of memory, in which case the
     * thread is not started.
     */
    public int startDetection(Context context, String assetPath) {
        releaseBuffers();
        stopDetection();
        if (started) {
            return 0;
        }
        started = true;
        scale = 0f;

        int ret = PortraitEngine.getInstance().FaceInit(assetPath, FaceBuffers.getInstance().defaultSize);
        ReshapeLog.logWithTag("kku", "startFabbyDetection ret : " + ret);

        // Only missing arrays are created, so arrays kept from an earlier session are reused with
        // their old contents.
        if (landmarks == null) {
            landmarks = new float[2];
        }
        if (lastEars == null) {
            lastEars = new float[4];
        }
        if (lastShoulders == null) {
            lastShoulders = new float[4];
        }
        if (lastHips == null) {
            lastHips = new float[4];
        }
        if (lastKnees == null) {
            lastKnees = new float[4];
        }
        if (lastAnkles == null) {
            lastAnkles = new float[4];
        }

        if (ret < 0) {
            return -2;
        }

        try {
            FaceBuffers.getInstance().allocate();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            ReshapeLog.log("startFabbyDetection new byte error : " + error.toString());
            return 0;
        }

        startHandlerThread();
        allocateBuffers();
        return 0;
    }

    public void startHandlerThread() {
        handlerThread = new HandlerThread("Preview Handler Thread");
        handlerThread.start();
        handler = new PortraitHandler(this, handlerThread.getLooper());
        // Posts what=1 to the new handler; stopDetection removes any that are still pending before
        // quitting the thread.
        handler.obtainMessage(1).sendToTarget();
    }

    public void stopDetection() {
        if (!started) {
            return;
        }
        started = false;

        if (handler != null) {
            handler.removeMessages(1);
        }
        if (handlerThread != null) {
            // quitSafely lets messages that are already due run, and join waits for the thread to
            // end, so FaceBuffers.release below cannot overlap work on that thread.
            handlerThread.quitSafely();
            try {
                handlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handlerThread = null;
        }

        FaceBuffers.getInstance().release();

        landmarks = null;
        lastEars = null;
        lastShoulders = null;
        lastHips = null;
        // lastKnees is not cleared here, so it survives a stop and is reused on the next start.
        lastAnkles = null;
    }

    public void releaseEngine() {
        PortraitEngine.getInstance().FaceUninit();
    }

    // Maps the camera and display orientation to the engine's face orientation code (0..3)
    private void updateOrientation(int cameraId, int orientation) {
        this.cameraId = cameraId;
        if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraId) {
            // Values that match no case after % 360, such as 45 or -90, keep the previous code.
            // Example: the front camera at 90 gives 2, and the back camera at 0 gives 3.
            switch (orientation % 360) {
                case 0:
                    faceOrientation = 1;
                    break;
                case 90:
                    faceOrientation = 2;
                    break;
                case 180:
                    faceOrientation = 3;
                    break;
                case 270:
                    faceOrientation = 0;
                    break;
                default:
            }
        } else {
            switch (orientation % 360) {
                case 0:
                    faceOrientation = 3;
                    break;
                case 90:
                    faceOrientation = 2;
                    break;
                case 180:
                    faceOrientation = 1;
                    break;
                case 270:
                    faceOrientation = 0;
                    break;
                default:
            }
        }
        ReshapeLog.log("mCameraID: " + this.cameraId + "mOrientation: " + orientation + " faceOrientation: " + faceOrientation);
        FaceBuffers.getInstance().setDetectMode(faceOrientation);
        ReshapePipeline.getInstance().setRotation(faceOrientation);
    }

    /**
     * Euclidean distance; note the x1, x2, y1, y2 parameter order. Example: (0,0) to (3,4) gives
     * 5.
     */
    private double calcDistance(float x1, float x2, float y1, float y2) {
        float dx = (x1 > x2) ? (x1 - x2) : (x2 - x1);
        float dy = (y1 > y2) ? (y1 - y2) : (y2 - y1);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Reorders its point-wise arguments into calcDistance's order and logs the distance under the
     * tag.
     */
    final double compareRect(String tag, float x1, float y1, float x2, float y2) {
        double d = calcDistance(x1, x2, y1, y2);
        ReshapeLog.log("tag: " + tag + " compareRect: " + d);
        return d;
    }

    /**
     * The test is strictly greater, so a difference equal to the threshold, such as 1.0 against
     * 0.5 with threshold 0.5, returns false.
     */
    boolean exceedsThreshold(float value1, float value2, float threshold) {
        return Math.abs(value1 - value2) > threshold;
    }

    /**
     * Reads the Y entries of keyPointX by PoseKeypoint index. Returns true only when both shoulder
     * Y values are smaller than both hip Y values and both knee Y values are smaller than both
     * ankle Y values. Null or one-element input gives false; other arrays shorter than the largest
     * index throw.
     */
    boolean isUpright(int[] keyPointX) {
        if (null == keyPointX || keyPointX.length <= 1) {
            return false;
        }
        boolean shoulderUp = keyPointX[PoseKeypoint.L_Sho_Y.getIndex()] < keyPointX[PoseKeypoint.L_Hip_Y.getIndex()]
                && keyPointX[PoseKeypoint.L_Sho_Y.getIndex()] < keyPointX[PoseKeypoint.R_Hip_Y.getIndex()]
                && keyPointX[PoseKeypoint.R_Sho_Y.getIndex()] < keyPointX[PoseKeypoint.R_Hip_Y.getIndex()]
                && keyPointX[PoseKeypoint.R_Sho_Y.getIndex()] < keyPointX[PoseKeypoint.L_Hip_Y.getIndex()];

        boolean landFootUp = keyPointX[PoseKeypoint.L_Knee_Y.getIndex()] < keyPointX[PoseKeypoint.L_Ank_Y.getIndex()]
                && keyPointX[PoseKeypoint.L_Knee_Y.getIndex()] < keyPointX[PoseKeypoint.R_Ank_Y.getIndex()]
                && keyPointX[PoseKeypoint.R_Knee_Y.getIndex()] < keyPointX[PoseKeypoint.R_Ank_Y.getIndex()]
                && keyPointX[PoseKeypoint.R_Knee_Y.getIndex()] < keyPointX[PoseKeypoint.L_Ank_Y.getIndex()];
        return shoulderUp && landFootUp;
    }
}
