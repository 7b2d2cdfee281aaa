/*
 * Applies face beautification to camera frames on two paths. In the GL path, renderFrame draws the
 * live preview through a FaceBeautyRenderer. In the still path, processFrame hands an NV21 buffer
 * to a dedicated handler thread, which runs a SingleFaceBeauty engine and returns the result
 * through FrameCallback. The constructor starts that thread and queues the engine's creation, so
 * the still engine appears asynchronously and every use of it is null-checked. Beauty levels come
 * from preferences and setBeautyParam and are pushed to both engines scaled by 0.7. Face
 * detections arrive through setFaceInfos, are filtered by size and are shared with renderFrame
 * under faceLock.
 */
package com.syronix.android.moji.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera.CameraInfo;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.beautysdk.FaceBeautyRenderer;
import com.syronix.android.beautysdk.SingleFaceBeauty;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.faceswap.support.PrefsManager.PrefsType;
import com.syronix.android.util.FaceInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class BeautyShotProcessor {
    protected HandlerThread renderThread;
    /**
     * Runs on renderThread, so the message cases below create and use beautyEngine on that thread
     * only.
     */
    protected BeautyWorkerHandler workerHandler;
    /**
     * Holds the callback from the most recent processFrame call; a queued frame is delivered to
     * whatever callback is current when it is handled, not the one passed with it.
     */
    protected FrameCallback frameCallback;
    protected FaceBeautyRenderer faceBeauty;

    protected SingleFaceBeauty beautyEngine;
    protected int beautyLevel;
    protected int faceLevel;
    protected int eyeLevel;
    protected int morphLevel;
    protected int noseLevel;
    protected int eyeBrightLevel;
    protected Context context;
    /**
     * Column-major 4x4 identity, used by renderFrame when no texture matrix is given.
     */
    protected static final float[] IDENTITY_MATRIX = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    /**
     * Detections for the current preview frame, replaced and read under faceLock; set to null when
     * the first face fails the size check in hasLargeFace.
     */
    protected FaceInfo[] faceInfos = null;
    /**
     * Rotation code from computeRotationCode; it stays 1 until setCameraRotation succeeds, which
     * is also the code for a front camera at 0 degrees.
     */
    private int orientation = 1;
    protected final Object faceLock = new Object();
    /**
     * When set, the next setFaceInfos call also sends the faces to beautyEngine and then clears
     * the flag, so each set yields at most one update.
     */
    protected AtomicBoolean faceInfoPending = new AtomicBoolean(false);

    private boolean processing;
    private ConditionVariable initCondition;
    private Handler handler;

    public BeautyShotProcessor(Context ctx) {
        context = ctx;
        faceBeauty = new FaceBeautyRenderer();
        renderThread = new HandlerThread("SyroNixShot");
        renderThread.start();
        workerHandler = new BeautyWorkerHandler(renderThread.getLooper());
        // Posted before initBeautyEngine, so beautyEngine may still be null when loadBeautyLevels
        // runs; message 300 then loads the levels again into the new engine.
        workerHandler.sendEmptyMessage(300);
        initBeautyEngine();
    }

    public void setCameraRotation(int rotation) {
        // Without camera infos the previous orientation is kept.
        if (CameraManager.getInstance().getCameraInfos() == null)
            return;
        int cameraId = CameraManager.getInstance().getCameraId();
        int orientation = computeRotationCode(cameraId, rotation);
        this.orientation = orientation;
    }

    private void initBeautyEngine() {
        faceBeauty.init(context);
        loadBeautyLevels();
        Log.d("BeautyFrame", "MakeUpApi init success");
    }

    public boolean isReady() {
        return faceBeauty.isReady();
    }

    public void release() {
        synchronized (this) {
            faceBeauty.release();
            // The worker handles 301 after any frames already queued ahead of it: it calls init on
            // the engine if one exists and then quits the looper, so later messages are never
            // handled.
            workerHandler.sendEmptyMessage(301);
            faceInfos = null;
            Log.d("BeautyFrame", "MakeUpApi destroy success");
        }
    }

    public void setFaceInfoPending(boolean faceInfoPending) {
        this.faceInfoPending.set(faceInfoPending);
    }

    public void processFrame(byte[] data, int width, int height, FrameCallback callback, int jpegRotate) {
        frameCallback = callback;
        // Width and height travel in arg1 and arg2, and the buffer and rotation in a Bundle; the
        // worker reads them back under the same keys.
        Message msg = workerHandler.obtainMessage(302);
        msg.arg1 = width;
        msg.arg2 = height;
        Bundle bundle = new Bundle(2);
        bundle.putInt("jpegRotate", jpegRotate);
        bundle.putByteArray("nv21", data);
        msg.obj = bundle;
        msg.sendToTarget();
    }

    /**
     * beauty_level overwrites all five sub-levels, while a sub-level key changes only its own.
     * Every call, with any key, then re-pushes all sub-levels to both engines at 70 percent: value
     * 50 gives (int)35.0 = 35 and 99 gives (int)69.3 = 69. The morph level feeds both slots 4 and
     * 5.
     */
    public void setBeautyParam(String key, int value) {
        switch (key) {
            case "beauty_level":
                beautyLevel = value;
                faceLevel = beautyLevel;
                eyeLevel = beautyLevel;
                morphLevel = beautyLevel;
                noseLevel = beautyLevel;
                eyeBrightLevel = beautyLevel;
                break;
            case "beauty_face_level":
                faceLevel = value;
                break;
            case "beauty_eye_level":
                eyeLevel = value;
                break;
            case "beauty_morph_level":
                morphLevel = value;
                break;
            case "beauty_nose_level":
                noseLevel = value;
                break;
            case "beauty_eyebright_level":
                eyeBrightLevel = value;
                break;
            default:
                break;
        }

        faceBeauty.setSmoothLevel(0, (int)(faceLevel * 0.7f));
        faceBeauty.setSmoothLevel(1, (int)(eyeLevel * 0.7F));
        faceBeauty.setSmoothLevel(5, (int)(morphLevel * 0.7F));
        faceBeauty.setSmoothLevel(4, (int)(morphLevel * 0.7F));
        faceBeauty.setSmoothLevel(3, (int)(noseLevel * 0.7F));
        faceBeauty.setSmoothLevel(2, (int)(eyeBrightLevel * 0.7F));
        // beautyEngine is created on the worker thread by message 300, so until then only the GL
        // renderer receives the levels.
        if (beautyEngine != null) {
            beautyEngine.setViewSize(0, (int) (faceLevel * 0.7f));
            beautyEngine.setViewSize(1, (int) (eyeLevel * 0.7f));
            beautyEngine.setViewSize(5, (int) (morphLevel * 0.7f));
            beautyEngine.setViewSize(4, (int) (morphLevel * 0.7f));
            beautyEngine.setViewSize(3, (int) (noseLevel * 0.7f));
            beautyEngine.setViewSize(2, (int) (eyeBrightLevel * 0.7f));
        }
        // Saturation is not a switch key, so it leaves the levels unchanged but still re-pushes
        // them; a value of 80 becomes an intensity of 0.8.
        if ("beauty_shot_saturation".equals(key)) {
            setSaturation(value / 100.0f);
        }
    }

    public void setSaturation(float value) {
        // Dropped when the engine does not exist yet; the value is not stored for later.
        if (beautyEngine != null)
            beautyEngine.setIntensity(value);
    }

    /**
     * Each stored sub-level goes to its own slot; setting the face level to its own value reapplies
     * them all.
     */
    private void loadBeautyLevels() {
        // Defaults are 50 for the overall level and 0 for each sub-level. The sub-levels keep
        // their own stored values rather than being derived from beautyLevel.
        beautyLevel = PrefsManager.getInstance(context).getIntOrDefault("beauty_level", 50, PrefsType.SETTING);
        faceLevel = PrefsManager.getInstance(context).getIntOrDefault("beauty_face_level", 0, PrefsType.SETTING);
        eyeLevel = PrefsManager.getInstance(context).getIntOrDefault("beauty_eye_level", 0, PrefsType.SETTING);
        morphLevel = PrefsManager.getInstance(context).getIntOrDefault("beauty_morph_level", 0, PrefsType.SETTING);
        noseLevel = PrefsManager.getInstance(context).getIntOrDefault("beauty_nose_level", 0, PrefsType.SETTING);
        eyeBrightLevel = PrefsManager.getInstance(context).getIntOrDefault("beauty_eyebright_level", 0, PrefsType.SETTING);
        setBeautyParam("beauty_face_level", faceLevel);
    }

    class BeautyWorkerHandler extends Handler {
        public BeautyWorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 300:
                    // Created on the worker thread, then the stored levels are applied again so
                    // the new engine receives them.
                    beautyEngine = new SingleFaceBeauty();
                    loadBeautyLevels();
                    break;
                case 301:
                    if (beautyEngine != null) {
                        beautyEngine.init();
                    }
                    // Ends this HandlerThread's loop; messages still queued are discarded.
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                case 302:
                    // Frames are skipped until the engine exists and a callback has been set.
                    if (beautyEngine != null && frameCallback != null && msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        byte[] data = bundle.getByteArray("nv21");
                        int jpegRotate = bundle.getInt("jpegRotate");
                        msg.obj = null;
                        // Only the frame being handled is processed. Any 302 messages queued
                        // behind it are removed, so a slow engine drops frames instead of building
                        // a backlog.
                        removeMessages(302);
                        byte[] result = beautyEngine.process(data, msg.arg1, msg.arg2, 0);
                        // Runs on renderThread, not on the thread that called processFrame.
                        frameCallback.onFrameProcessed(result, msg.arg1, msg.arg2, jpegRotate);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public interface FrameCallback {
        public void onFrameProcessed(byte[] data, int width, int height, int jpegRotate);
    }

    // Maps the camera facing and sensor orientation to the renderer's rotation code.
    public static int computeRotationCode(int cameraId, int nativeCameraOrientation) {

        // Example: a front camera at 90 gives 0 and a back camera at 90 gives 2. Any angle that is
        // not a multiple of 90 after % 360 falls to the default 1, including negative angles such
        // as -90.
        if (CameraInfo.CAMERA_FACING_FRONT == cameraId) {
            switch (nativeCameraOrientation % 360) {
                case 0:
                    return 1;
                case 90:
                    return 0;
                case 180:
                    return 3;
                case 270:
                    return 2;

                default:
                    return 1;
            }
        } else {
            switch (nativeCameraOrientation % 360) {
                case 0:
                    return 3;
                case 90:
                    return 2;
                case 180:
                    return 1;
                case 270:
                    return 0;

                default:
                    return 1;
            }
        }
    }

    public void destroyFaceDetect() {
        FaceDetectApi.qkFaceDetectDestroy();


    }

    public void initFaceDetect() {
        FaceDetectApi.qkFaceDetectInit(ModelCopier.getFaceModelsDir(context), 5, getDetectMode());
    }

    /**
     * initFaceDetect passes this as its third argument; it returns 0 here, and a subclass can
     * override it to choose another mode.
     */
    protected int getDetectMode() {
        return 0;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * faceInfos is replaced under faceLock, which renderFrame reads under.
     */
    public void setFaceInfos(FaceInfo[] faceInfos, int cameraWidth, int cameraHeight, int surfaceWidth, int surfaceHeight) {
        // Until preview has started, the stored faces are left untouched and neither engine is
        // updated.
        if (CameraManager.getInstance().getPreviewSize() == null) {
            Log.d("BeautyFrame", "setFaceInfos,camera has not start preview yet");
            return;
        }
        int cameraId = CameraManager.getInstance().getCameraId();

        synchronized (faceLock) {
            this.faceInfos = faceInfos;
            if (faceInfos != null && faceInfos.length > 0) {
                // Camera-to-surface scale from widths, e.g. 1080 / 720 = 1.5.
                float scale = surfaceWidth * 1.0f / cameraWidth;
                // Height and width are passed in swapped order, but hasLargeFace only multiplies
                // them, so the result is the same. A first face that is too small clears all
                // detections, so the renderers behave as if no face were seen.
                if (!hasLargeFace(faceInfos, scale, surfaceHeight, surfaceWidth)) {
                    this.faceInfos = null;
                }
            }
        }

        if (beautyEngine != null && faceInfoPending.get()) {
            faceInfoPending.set(false);
            // The still engine gets height before width, the opposite order from the faceBeauty
            // call below.
            beautyEngine.setFaces(this.faceInfos, cameraId, surfaceHeight, surfaceWidth, orientation, surfaceWidth * 1.0f / cameraWidth);
        }
        // The GL renderer gets the faces on every call, including null when none passed the check.
        faceBeauty.setFaces(this.faceInfos, cameraId, surfaceWidth, surfaceHeight, orientation, surfaceWidth * 1.0f / cameraWidth);
    }

    // True when the first face, scaled to the surface, covers more than 0.6% of it.
    private boolean hasLargeFace(FaceInfo[] infos, float scale, int surfaceWidth, int surfaceHeight) {
        if (infos == null || infos.length == 0)
            return false;
        // Only the first face is examined; its rect is scaled into a new FaceInfo, so the caller's
        // detections are not modified.
        FaceInfo[] cloneInfos = new FaceInfo[infos.length];
        cloneInfos[0] = new FaceInfo();
        cloneInfos[0].faceRect = new Rect((int) (infos[0].getFaceRect().left * scale), (int) (infos[0].getFaceRect().top * scale),
                (int) (infos[0].getFaceRect().right * scale), (int) (infos[0].getFaceRect().bottom * scale));
        FaceInfo first = cloneInfos[0];
        if (first != null) {
            Rect rect = first.faceRect;
            // Example: a 100x100 face at scale 1.5 becomes 150x150 = 22500 pixels; on a 1080x1920
            // surface that is 22500 / 2073600 ≈ 0.0109, which is above 0.006.
            int area = rect.width() * rect.height();
            //如果太小
            float areaScale = area * 1.0f / (surfaceWidth * surfaceHeight);
            return areaScale > 0.006f;
        }
        return false;
    }

    public int renderFrame(int inputTex, float[] texMatrix, int outputFbo, int resultTexture,
                           int[] toTextures, float scale
    ) {
        // Returns -1 without drawing when the target size is not positive or the FBO or result
        // texture id is negative.
        if (toTextures[0] <= 0 || toTextures[1] <= 0 || resultTexture < 0 || outputFbo < 0)
            return -1;
        final float[] mtx = texMatrix == null ? IDENTITY_MATRIX : texMatrix;
        // toTextures supplies the target width and height, not texture ids.
        GLES20.glViewport(0, 0, toTextures[0], toTextures[1]);
        final float[] points;
        // Drawing stays inside the lock so setFaceInfos cannot replace the faces in the middle of
        // a draw.
        synchronized (faceLock) {
            points = faceInfos == null || faceInfos.length <= 0 ? null : faceInfos[0].points;

            // A camera id equal to CAMERA_FACING_FRONT always uses drawBeauty. Otherwise
            // drawBeauty needs a first face with points, and drawBeautyAlt is used when there is
            // none.
            if (CameraManager.getInstance().getCameraId() == CameraInfo.CAMERA_FACING_FRONT) {
                faceBeauty.drawBeauty(inputTex, mtx, outputFbo, toTextures, scale);
            } else if (points != null && points.length >= 1) {
                faceBeauty.drawBeauty(inputTex, mtx, outputFbo, toTextures, scale);

            } else {
                faceBeauty.drawBeautyAlt(inputTex, mtx, outputFbo, toTextures, scale);
            }

        }
        GlHelper.afterDraw();
        GlHelper.finishDraw();
        // Returns the caller's resultTexture unchanged; the drawing itself goes to outputFbo.
        return resultTexture;
    }

    public void onAttachContext(Context ctx) {

    }

    public void onFrameRendered(GlHelper filterHelper, int textureId, float[] fboTextureMatrix, int width, int height, int orientation) {

    }

    public void onSizeChanged(int width, int height) {

    }

    public void onPreviewSizeChanged(int width, int height) {
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public void setInitCondition(final ConditionVariable initCondition) {
        this.initCondition = initCondition;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void postEvent(final int arg1, final int arg2, final Object object) {
        // Sends what 17 with the given arguments; nothing is sent before setHandler has been
        // called.
        if (handler != null) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(17, arg1, arg2, object));
            }
        }
    }
}
