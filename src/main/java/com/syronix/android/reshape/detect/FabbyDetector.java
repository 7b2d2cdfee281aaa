/*
 * Manages detection around camera preview frames. startDetection tears down any earlier session,
 * initializes PortraitEngine at FaceBuffers.defaultSize, creates the keypoint history arrays,
 * allocates FaceBuffers, starts a HandlerThread driving a LandmarkHandler and sizes the preview
 * buffers. onPreviewFrame then updates the rotation code and copies each frame into previewBufferA
 * under BUFFER_LOCK, setting hasNewFrame. stopPreviewDetection and stopDetection undo these steps,
 * and releaseEngine uninitializes the engine separately. setPreviewSize must come before
 * startDetection, since the buffers are sized from it.
 */
package com.syronix.android.reshape.detect;

import android.content.Context;
import android.os.HandlerThread;

import com.syronix.android.fabby.PoseKeypoint;
import com.syronix.android.fabby.PortraitEngine;
import com.syronix.android.reshape.data.FaceBuffers;
import com.syronix.android.reshape.result.ResultHolder;
import com.syronix.android.reshape.util.ReshapeLog;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FabbyDetector {
    public static final String TAG = "a";
    /**
     * Static, so every instance shares it; it keeps a frame copy and the buffer teardown from
     * overlapping.
     */
    static final Object BUFFER_LOCK = new Object();
    private int detectCount;
    private boolean firstRun = true;
    volatile boolean initialized = false;
    private volatile boolean running = false;
    boolean started = false;
    private HandlerThread handlerThread;
    int cameraFacing;
    int rotation;
    LandmarkHandler workHandler;
    /**
     * Each holds previewWidth * previewHeight * 2 bytes; only previewBufferA receives frames in
     * this class.
     */
    byte[] previewBufferA = null;
    byte[] previewBufferB = null;
    /**
     * Volatile so another thread sees the flag as soon as a copy completes.
     */
    volatile boolean hasNewFrame = false;
    int previewWidth;
    int previewHeight;
    int lastCameraFacing;
    /**
     * Raw lists emptied together by resetBuffers.
     */
    List faceRects = new ArrayList();
    List earJumps = new ArrayList();
    List shoulderJumps = new ArrayList();
    List elbowJumps = new ArrayList();
    List wristJumps = new ArrayList();
    List hipJumps = new ArrayList();
    List kneeJumps = new ArrayList();
    List ankleJumps = new ArrayList();
    /**
     * Created by startDetection with 2 floats for the nose and 4 for each of the others, and
     * zeroed by resetBuffers.
     */
    float[] lastNose = null;
    float[] lastEars = null;
    float[] lastShoulders = null;
    float[] lastElbows = null;
    float[] lastWrists = null;
    float[] lastHips = null;
    float[] lastKnees = null;
    float[] lastAnkles = null;
    ResultHolder resultHolder;

    public boolean isInitialized() {
        return this.initialized;
    }

    public static FabbyDetector getInstance() {
        return DetectorHolder.INSTANCE;
    }

    /**
     * A frame arriving while stopped or before the buffers exist is dropped; one longer than
     * previewBufferA throws inside arraycopy, is caught, and leaves hasNewFrame unchanged. For a
     * 640x480 preview the buffer is 614400 bytes.
     */
    private void copyPreviewFrame(byte[] data) {
        if (this.running) {
            synchronized (BUFFER_LOCK) {
                try {
                    if (data != null && this.previewBufferA != null) {
                        System.arraycopy(data, 0, this.previewBufferA, 0, data.length);
                        this.hasNewFrame = true;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onPreviewFrame(byte[] data, int facing, int displayRotate) {
        // The rotation is updated before the copy, so it is already current when hasNewFrame is
        // raised.
        setRotation(facing, displayRotate);
        copyPreviewFrame(data);
    }

    /**
     * Writes normalized points into FaceBuffers.landmarksC, which allocate must have created; a
     * null or one-element array zeroes it. Otherwise lmks[0] is skipped and entries 1 to 36 are
     * read as 18 pairs, the first of each divided by previewHeight and the second by previewWidth,
     * so lmks needs at least 37 entries. For example lmks[1] = 240 with previewHeight 480 gives
     * landmarks[0] = 0.5.
     */
    void copyLandmarks(int[] lmks) {
        float[] landmarks = FaceBuffers.getInstance().landmarksC.array();
        if (lmks == null || lmks.length <= 1) {
            Arrays.fill(landmarks, 0.0f);
            return;
        }
        ReshapeLog.print("jordan", lmks[0] + " | " + lmks.length);
        float[] tmp = new float[37];
        for (int c = 0; c < 1; c++) {
            for (int i = 0; i < 18; i++) {
                int rIndex = ((c * 37) + 1) + (i * 2);
                int cIndex = ((c * 37) + 2) + (i * 2);
                float px = (float) lmks[rIndex] / this.previewHeight;
                float py = (float) lmks[cIndex] / this.previewWidth;
                tmp[rIndex - 1] = px;
                tmp[cIndex - 1] = py;
                if (px == -1.0f) {
                    int yState = py > -1.0f ? 1 : py == -1.0f ? 0 : -1;
                }
            }
        }
        System.arraycopy(tmp, 0, landmarks, 0, landmarks.length);
    }

    /**
     * If previewBufferA's allocation fails with OutOfMemoryError it stays null, and
     * copyPreviewFrame then drops every frame.
     */
    private void startPreviewDetection() {
        this.running = true;
        ReshapeLog.print("mmj", " startPreviewDetection ...");
        try {
            this.previewBufferA = new byte[this.previewWidth * this.previewHeight * 2];
            this.previewBufferB = new byte[this.previewWidth * this.previewHeight * 2];
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
            ReshapeLog.print("startPreviewDetection new byte error : " + exception.toString());
        }
    }

    public void stopPreviewDetection() {
        // running goes false before taking the lock, so new copies return at once, while the lock
        // makes this wait for a copy already in progress.
        this.running = false;
        synchronized (BUFFER_LOCK) {
            this.previewBufferA = null;
            this.previewBufferB = null;
        }
    }

    public void setPreviewSize(int width, int height) {
        this.previewWidth = width;
        this.previewHeight = height;
    }

    public int startDetection(Context context, String modelPath) {
        // Any previous session is torn down first, so calling this again restarts detection.
        stopPreviewDetection();
        stopDetection();
        if (this.started) {
            return 0;
        }
        this.started = true;
        this.detectCount = 0;
        int ret = PortraitEngine.getInstance().FaceInit(modelPath, FaceBuffers.defaultSize);
        ReshapeLog.print("mml", " startPreviewDetection ... ... " + ret);
        // A negative FaceInit result returns -2 with started already true and nothing else set up.
        if (ret < 0) {
            return -2;
        }
        if (this.lastNose == null) {
            this.lastNose = new float[2];
        }
        if (this.lastEars == null) {
            this.lastEars = new float[4];
        }
        if (this.lastShoulders == null) {
            this.lastShoulders = new float[4];
        }
        if (this.lastHips == null) {
            this.lastHips = new float[4];
        }
        if (this.lastKnees == null) {
            this.lastKnees = new float[4];
        }
        if (this.lastAnkles == null) {
            this.lastAnkles = new float[4];
        }
        if (this.lastElbows == null) {
            this.lastElbows = new float[4];
        }
        if (this.lastWrists == null) {
            this.lastWrists = new float[4];
        }
        // Allocation failure also returns 0, with no worker thread or preview buffers started.
        try {
            FaceBuffers.getInstance().allocate();
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
            ReshapeLog.log("startFabbyDetection new byte error : " + exception.toString());
            return 0;
        }
        startWorkerThread();
        startPreviewDetection();
        return 0;
    }

    private void startWorkerThread() {
        if (this.handlerThread == null) {
            this.handlerThread = new HandlerThread("Fabby Detect Handler Thread");
        }
        // getLooper blocks until the new thread's looper exists; message 1 is the code
        // stopDetection later removes.
        this.handlerThread.start();
        ReshapeLog.log("kkt", "startFabbyDetection ");
        this.workHandler = new LandmarkHandler(this, this.handlerThread.getLooper());
        this.workHandler.obtainMessage(1).sendToTarget();
    }

    /**
     * The worker is drained and joined before the buffers are released, so it cannot touch freed
     * buffers. lastKnees is not cleared here.
     */
    public void stopDetection() {
        if (!this.started) {
            return;
        }
        this.started = false;
        ReshapeLog.log("kkt", "stopFabbyDetection ");
        if (this.workHandler != null) {
            this.workHandler.removeMessages(1);
            this.workHandler = null;
        }
        if (this.handlerThread != null) {
            this.handlerThread.quitSafely();
            try {
                this.handlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.handlerThread = null;
        }
        this.lastNose = null;
        this.lastEars = null;
        this.lastShoulders = null;
        this.lastHips = null;
        this.lastAnkles = null;
        this.lastElbows = null;
        this.lastWrists = null;
        FaceBuffers.getInstance().release();
    }

    public void releaseEngine() {
        PortraitEngine.getInstance().FaceUninit();
    }

    /**
     * Stores the facing and maps the angle to a code: for facing 1, 0 gives 1, 90 gives 2, 180
     * gives 3 and 270 gives 0; for any other facing, 0 gives 3, 90 gives 2, 180 gives 1 and 270
     * gives 0. Any other remainder, such as -90 or 45, leaves rotation unchanged.
     */
    private void setRotation(int facing, int displayRotate) {
        this.cameraFacing = facing;
        if (1 == facing) {
            switch (displayRotate % 360) {
                case 0:
                    this.rotation = 1;
                    return;
                case 90:
                    this.rotation = 2;
                    return;
                case 180:
                    this.rotation = 3;
                    return;
                case 270:
                    this.rotation = 0;
                    return;
                default:
                    return;
            }
        }
        switch (displayRotate % 360) {
            case 0:
                this.rotation = 3;
                return;
            case 90:
                this.rotation = 2;
                return;
            case 180:
                this.rotation = 1;
                return;
            case 270:
                this.rotation = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Callable only while the history arrays exist, between startDetection and stopDetection;
     * clear on landmarksB resets its position but leaves its values.
     */
    final void resetBuffers() {
        FaceBuffers.getInstance().ready = false;
        Arrays.fill(this.lastNose, 0.0f);
        Arrays.fill(this.lastEars, 0.0f);
        Arrays.fill(this.lastShoulders, 0.0f);
        Arrays.fill(this.lastHips, 0.0f);
        Arrays.fill(this.lastKnees, 0.0f);
        Arrays.fill(this.lastAnkles, 0.0f);
        Arrays.fill(this.lastElbows, 0.0f);
        Arrays.fill(this.lastWrists, 0.0f);
        this.faceRects.clear();
        this.earJumps.clear();
        this.shoulderJumps.clear();
        this.hipJumps.clear();
        this.kneeJumps.clear();
        this.ankleJumps.clear();
        this.elbowJumps.clear();
        this.wristJumps.clear();
        if (FaceBuffers.getInstance().landmarksB != null) {
            ((Buffer) FaceBuffers.getInstance().landmarksB).clear();
        }
    }

    /**
     * True only when each shoulder's y is smaller than both hip y values and each knee's y is
     * smaller than both ankle y values, that is above them when y grows downward; null or arrays
     * of one element or fewer give false.
     */
    final boolean isUpright(int[] points) {
        if (points != null && points.length > 1) {
            boolean lShouldersTop = points[PoseKeypoint.L_Sho_Y.getIndex()] < points[PoseKeypoint.L_Hip_Y.getIndex()] && points[PoseKeypoint.L_Sho_Y.getIndex()] < points[PoseKeypoint.R_Hip_Y.getIndex()];
            boolean rShouldersTop = points[PoseKeypoint.R_Sho_Y.getIndex()] < points[PoseKeypoint.R_Hip_Y.getIndex()] && points[PoseKeypoint.R_Sho_Y.getIndex()] < points[PoseKeypoint.L_Hip_Y.getIndex()];
            boolean lKneesTop = points[PoseKeypoint.L_Knee_Y.getIndex()] < points[PoseKeypoint.L_Ank_Y.getIndex()] && points[PoseKeypoint.L_Knee_Y.getIndex()] < points[PoseKeypoint.R_Ank_Y.getIndex()];
            boolean rKneesTop = points[PoseKeypoint.R_Knee_Y.getIndex()] < points[PoseKeypoint.R_Ank_Y.getIndex()] && points[PoseKeypoint.R_Knee_Y.getIndex()] < points[PoseKeypoint.L_Ank_Y.getIndex()];
            if (lShouldersTop && rShouldersTop && lKneesTop && rKneesTop) {
                return true;
            }
        }
        return false;
    }

    /**
     * Euclidean distance with both x values first, then both y values; from (0, 0) to (3, 4) gives
     * 5.
     */
    private double distance(float x1, float x2, float y1, float y2) {
        float x = x1 > x2 ? x1 - x2 : x2 - x1;
        float y = y1 > y2 ? y1 - y2 : y2 - y1;
        return Math.sqrt((x * x) + (y * y));
    }

    /**
     * Reorders the point arguments into distance's x1, x2, y1, y2 order and logs the result under
     * tag.
     */
    final double compareRects(String tag, float x1, float y1, float x2, float y2) {
        double cp = distance(x1, x2, y1, y2);
        ReshapeLog.log("tag: " + tag + " compareRect: " + cp);
        return cp;
    }

    /**
     * Only a strictly greater difference counts: new 1.5, old 1.0, threshold 0.5 gives false,
     * while threshold 0.4 gives true.
     */
    boolean exceedsThreshold(float newVal, float oldVal, float baseThresh) {
        float diff = Math.abs(newVal - oldVal);
        if (diff <= baseThresh) {
            return false;
        }
        return true;
    }
}
