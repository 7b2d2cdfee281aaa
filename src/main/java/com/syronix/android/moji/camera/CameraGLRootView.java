/*
 * Shows the camera preview on a GL surface, with effects. The renderer thread owns an external OES
 * texture that a SurfaceTexture fills with camera frames. It draws each frame flipped into a
 * FrameBufferManager input buffer and can read that buffer back for face detection.
 * ModuleCameraView then renders effects into an output buffer, which is drawn to the window.
 * Opening the camera, starting preview, focus and exposure run as CameraOperateHandler messages on
 * a separate HandlerThread, and SURFACE_LOCK keeps the SurfaceTexture from being released while
 * that thread starts preview on it. Other threads request a capture by setting atomic flags, which
 * onDrawFrame checks once per frame.
 */
package com.syronix.android.moji.camera;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.activity.CameraActivity;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.MediaFileUtils;
import com.syronix.android.moji.module.BaseModule;
import com.syronix.android.moji.render.SurfaceHost;
import com.syronix.android.util.FaceInfo;
import com.syronix.yuvUtil.YuvEncodeJni;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as its own Renderer and frame listener, so each new camera frame schedules exactly the
 * draws the surface needs in RENDERMODE_WHEN_DIRTY.
 */
public class CameraGLRootView extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer, SurfaceHost {
    private static final String TAG = "CameraGLRootView";

    /**
     * Guards mSurfaceTexture between the GL thread, {@link #releaseCamera}
     * and the camera handler's start preview.
     **/
    private static final Object SURFACE_LOCK = new Object();
    /**
     * Built with 3 in onSurfaceCreated and set to null by releaseGlResources.
     */
    private FrameBufferManager mFilterChain;
    /**
     * Created on the GL thread in onSurfaceCreated, or on the camera thread at MSG_START_PREVIEW
     * if it was released in between; released and nulled by mReleaseTask or destroy. The
     * forwarding setters below do nothing while it is null, so settings made then are dropped.
     */
    private ModuleCameraView mBeautyProcessor;
    private boolean mPaused;
    /**
     * Set by startFaceDetection only once the processor reports ready; gates the pixel read-back
     * in onDrawFrame.
     */
    private boolean mFaceDetecting;
    /**
     * When true, onDrawFrame shows the unprocessed input buffer and returns before effects,
     * capture and overlay for that frame.
     */
    private boolean mEffectCompare;
    private int mEffectType;
    /**
     * External OES texture name that mSurfaceTexture writes camera frames into; -1 until the first
     * surface is created.
     */
    private int mCameraTexId;
    /**
     * Measured view size as [width, height], filled by onMeasure; also passed to CameraManager to
     * choose the preview size.
     */
    private int[] mSurfaceSize;
    /**
     * Height divided by width, used by onMeasure; the default 4/3 makes a 1080-wide view measure
     * 1440 tall.
     */
    private float mAspectRatio;
    /**
     * True after prepareOutputDir. In this mode capturePhoto saves the bitmap itself instead of
     * posting it to the callback, and the captured frame is drawn with near-zero alpha.
     */
    private boolean mVideoMode;
    private SurfaceTexture mSurfaceTexture;
    private FirstFrameListener mFirstFrameListener;
    /**
     * Scaled copy of the first detected face, made only on frames with a pending capture;
     * capturePhoto consumes it and then clears it.
     */
    private FaceInfo[] mFaceInfos;
    private HandlerThread mCameraThread;
    private GlHelper mGlHelper;
    /**
     * Set by capturePhoto in photo mode only; video-mode captures reuse the values of the last
     * photo capture.
     */
    private String mFileDir,mFileName,mFilePath;
    private CameraCaptureLayout.CaptureListener mCaptureCallback;
    private CameraActivity.CameraUiHandler mUiHandler;
    /**
     * Texture transform for framebuffer textures, which need no SurfaceTexture correction.
     */
    private static final float[] IDENTITY_MATRIX = {1, 0, 0, 0,
                                                    0, 1, 0, 0,
                                                    0, 0, 1, 0,
                                                    0, 0, 0, 1};

    /** Written and read only on the renderer thread **/
    private final float[] mTexMatrix = new float[16];
    /**
     * Toggled by enableMask and clearMask from any thread; while set, each processed frame is
     * blitted and handed to the processor through renderFrame.
     */
    private final AtomicBoolean mPendingFaceOverlay = new AtomicBoolean();
    /**
     * Set by setCaptureCallback and read several times within one onDrawFrame; it is cleared at
     * the end of the first frame that reaches the effect stage.
     */
    private final AtomicBoolean mCaptureRequested = new AtomicBoolean();
    /**
     * True only while capturePhoto composes the bitmap; read through isCapturing.
     */
    private final AtomicBoolean mCapturing = new AtomicBoolean();

    private int mCameraTexture = -1;
    /**
     * Output buffer size reported by the filter chain, refreshed every processed frame; used for
     * capture, blit and the final draw.
     */
    private int[] mCaptureSize = new int[2];
    private int mBlitTexture = -1;
    /**
     * Remembers a startBeauty call made before the processor exists, so onSurfaceCreated attaches
     * the context when it creates one.
     */
    private boolean mStartRequested;
    private int mViewWidth;
    private Context mContext = null;
    private BaseModule mModule;
    /**
     * Shown on the UI thread when opening a camera fails; setExitDialog must have been called
     * before a resume or switch message runs.
     */
    private Dialog mExitDialog;
    /**
     * Runs camera operations on the CameraThread looper. It holds the view weakly, so pending
     * messages do not keep the view alive, and after detachView every message is dropped at the
     * null check.
     */
    static class CameraOperateHandler extends Handler {
        private static final String TAG = "CameraOperateHandler";
        private WeakReference<CameraGLRootView> mGlViewRef;

        public CameraOperateHandler(CameraGLRootView glView, Looper looper) {
            super(looper);
            mGlViewRef = new WeakReference<CameraGLRootView>(glView);
        }

        /**
         * Called from the GL thread after each detection. With a face present, focus is requested
         * only when CameraManager reports no focus area, and any queued face focus is replaced.
         * The face rect is then recorded as the focus area. A frame without a face passes null
         * instead.
         */
        public void updateFaceFocus(FaceInfo[] faceInfos) {
            if(faceInfos != null && faceInfos.length > 0 && faceInfos[0].faceRect != null){
               if(!CameraManager.getInstance().hasFocusArea()) {
                   removeMessages(MSG_UPDATE_FACE);
                   Message msg = obtainMessage(MSG_UPDATE_FACE, faceInfos[0].faceRect.centerX(), faceInfos[0].faceRect.centerY());
                   msg.sendToTarget();
               }
                CameraManager.getInstance().setFocusArea(faceInfos[0].faceRect);
            } else {
                CameraManager.getInstance().setFocusArea((Rect) null);
            }
        }

        public void detachView() {
            mGlViewRef.clear();
        }

        /**
         * MSG_UPDATE_FACE carries the face center in arg1/arg2; MSG_MANUAL_FOCUS and
         * MSG_REFRESH_EXPOSURE carry their value in obj.
         */
        private static final int MSG_RELEASE = 3;
        private static final int MSG_RESUME = 1;
        private static final int MSG_START_PREVIEW = 2;
        private static final int MSG_PREVIEW = 0;
        private static final int MSG_SWITCH_CAMERA = 5;
        private static final int MSG_MANUAL_FOCUS = 6;
        private static final int MSG_RESET_FOCUS = 7;
        private static final int MSG_UPDATE_FACE = 8;
        private static final int MSG_REFRESH_EXPOSURE = 9;
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            final CameraGLRootView glView = mGlViewRef.get();
            if (glView == null) {
                Log.w(TAG, "CameraOperateHandler: glView is null");
                return;
            }
            switch (what) {
                case MSG_RELEASE:
                    if(glView == null){
                        Log.w(TAG, "CameraOperateHandler.release: glView is null");
                        return;
                    }
                    removeMessages(MSG_RELEASE);
                    break;
                case MSG_RESUME:
                    removeMessages(MSG_RESUME);
                    // Reopens the camera id CameraManager currently holds. On failure the exit
                    // dialog is posted to the UI thread, and in either case the UI handler is
                    // notified afterwards.
                    boolean result = CameraManager.getInstance().openCamera(CameraManager.getInstance().getCameraId());
                    if(!result){
                        glView.post(new Runnable() {
                            @Override
                            public void run() {
                                glView.mExitDialog.show();
                            }
                        });
                    }
                    glView.sendUiMessage();
                    break;
                case MSG_START_PREVIEW:
                    removeMessages(MSG_START_PREVIEW);
                    // Recreated here if a release nulled the processor after onSurfaceCreated sent
                    // this message.
                    if(glView.mBeautyProcessor == null) {
                        glView.mBeautyProcessor = new ModuleCameraView(glView.mContext,glView.mModule);
                    }
                    // Held for the whole preview start, so mReleaseTask cannot release the texture
                    // mid-call. If the texture is already gone, the handler returns and skips the
                    // effect and focus steps below as well.
                    synchronized (SURFACE_LOCK) {
                        if (glView.mSurfaceTexture == null) {
                            Log.w(TAG, "CameraOperateHandler.startPreview: mSurfaceTexture is null");
                            return;
                        }
                        glView.mSurfaceTexture.setOnFrameAvailableListener(glView);
                        // The preview size is chosen from the measured view size, and the texture
                        // buffer is sized to match before preview starts. A null size leaves
                        // preview unstarted.
                        Camera.Size size = CameraManager.getInstance().choosePreviewSize(glView.mSurfaceSize);

                        if (size != null) {
                            glView.mSurfaceTexture.setDefaultBufferSize(size.width, size.height);
                            try {
                                CameraManager.getInstance().startPreview(glView.mContext,glView.mSurfaceTexture, glView.mSurfaceSize, size);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    glView.setEffect(glView.mEffectType);
                    // Focuses at the view center once preview starts; a 1080x1440 view focuses at
                    // (540, 720).
                    int maxWidth = glView.getWidth();
                    int maxHeight = glView.getHeight();
                    glView.focusAt(maxWidth/2.0f, maxHeight/2.0f);
                    break;
                case MSG_PREVIEW:
                    break;
                case MSG_SWITCH_CAMERA:
                    removeMessages(MSG_SWITCH_CAMERA);
                    // Asks CameraManager for the id that follows the current one and opens it;
                    // failure is handled as in MSG_RESUME.
                    int currentId = CameraManager.getInstance().getCameraId();
                    int nextId = CameraManager.getInstance().switchCameraId(currentId);
                    boolean result1 = CameraManager.getInstance().openCamera(nextId);
                    if(!result1){
                        glView.post(new Runnable() {
                            @Override
                            public void run() {
                                glView.mExitDialog.show();
                            }
                        });
                    }
                    glView.sendUiMessage();
                    break;
                case MSG_MANUAL_FOCUS:

                    // Only while previewing: cancels any pending reset, focuses at the point
                    // (passing the UI focus view's callback when there is one), and schedules a
                    // focus reset 3 seconds later.
                    if(CameraManager.getInstance().isPreviewing()
                        && msg.obj instanceof PointF) {
                        removeMessages(MSG_RESET_FOCUS);

                        PointF point = (PointF)msg.obj;
                        CameraManager.getInstance().handleFocus(point.x, point.y, glView.mUiHandler.getFocusView() != null ? glView.mUiHandler.getFocusView().getFocusCallback():null);
                        sendEmptyMessageDelayed(MSG_RESET_FOCUS, 3000);
                    }
                    // Queued face focus and further manual focus requests are dropped either way,
                    // so a tap overrides a pending face focus.
                    removeMessages(MSG_UPDATE_FACE);
                    removeMessages(MSG_MANUAL_FOCUS);
                    break;
                case MSG_RESET_FOCUS:
                    removeMessages(MSG_RESET_FOCUS);
                    if(CameraManager.getInstance().isPreviewing()) {
                        CameraManager.getInstance().cancelManualFocus();
                    }
                    break;
                case MSG_UPDATE_FACE:
                    removeMessages(MSG_UPDATE_FACE);
                    // A face center at (0, 0) is skipped. Otherwise a manual focus at that point
                    // is sent 200 ms later, and a focusAt call arriving first replaces it.
                    if(msg.arg1 + msg.arg2 > 0) {
                        Message message = obtainMessage(MSG_MANUAL_FOCUS);
                        message.obj = new PointF(msg.arg1,msg.arg2);
                        Log.d(TAG,"face Focus msg send");
                        sendMessageDelayed(message, 200);
                    }
                    break;
                case MSG_REFRESH_EXPOSURE:
                    removeMessages(MSG_REFRESH_EXPOSURE);
                    // obj must be a Float, as setExposure sends; it is unboxed to the compensation
                    // value.
                    float exposureCompensation = (float) msg.obj;
                    CameraManager.getInstance().setExposure(exposureCompensation);
                    break;
                default:
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    private CameraOperateHandler mCameraHandler;
    public CameraGLRootView(Context context) {
        this(context, null);
    }

    /**
     * Requests an RGB888 surface with 24-bit depth and 8-bit stencil. The camera thread starts
     * here and is quit only by destroy.
     */
    public CameraGLRootView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setBackground(null);
        setEGLContextClientVersion(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 2 : 1);
        setEGLConfigChooser(8, 8, 8, 0, 24, 8);
        setRenderer(this);
        getHolder().setFormat(PixelFormat.RGB_888);
        mCameraTexId = -1;
        mSurfaceSize = new int[2];
        mAspectRatio = 4.0f / 3;
        mVideoMode = false;
        mCameraThread = new HandlerThread("CameraThread");
        mCameraThread.start();
        mCameraHandler = new CameraGLRootView.CameraOperateHandler(this, mCameraThread.getLooper());

    }

    /**
     * Under SURFACE_LOCK it drops queued resume and start-preview messages and closes the camera.
     * It then queues mReleaseTask so the texture, GL objects and processor are freed on the GL
     * thread, and pauses rendering.
     */
    public void releaseCamera() {
        mCameraHandler.sendEmptyMessage(CameraOperateHandler.MSG_RELEASE);
        synchronized (SURFACE_LOCK) {
            mCameraHandler.removeMessages(CameraOperateHandler.MSG_RESUME);
            mCameraHandler.removeMessages(CameraOperateHandler.MSG_START_PREVIEW);
            CameraManager.getInstance().releaseCamera();
        }
        queueEvent(mReleaseTask);
        onPause();
        mPaused = true;
    }

    /**
     * Opening the camera is queued on the camera thread. Preview itself starts only when
     * onSurfaceCreated sends MSG_START_PREVIEW.
     */
    public void resumeCamera() {
        mCameraHandler.sendEmptyMessage(CameraOperateHandler.MSG_RESUME);
        onResume();
        mPaused = false;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void setOnFirstFrameAvaliale(FirstFrameListener listener) {
        mFirstFrameListener = listener;
    }

    public void startBeauty(){
        mStartRequested = true;
        if (mBeautyProcessor != null) {
            mBeautyProcessor.onAttachContext(mContext);
        }
    }

    /**
     * These SurfaceHost calls forward to the processor and are ignored while it is null, for
     * example before the first surface or after a release.
     */
    @Override
    public void setVideoHandler(Handler mHandler) {
        if(mBeautyProcessor != null) {
            mBeautyProcessor.setHandler(mHandler);
        }
    }

    @Override
    public void setVideoSurfaceRecording(boolean recording) {
        if(mBeautyProcessor != null) {
            mBeautyProcessor.setProcessing(recording);
        }
    }

    @Override
    public void setConditionVariable(ConditionVariable conditionVariable) {
        if(mBeautyProcessor != null){
            mBeautyProcessor.setInitCondition(conditionVariable);
        }
    }

    /**
     * Reports false while no processor exists.
     */
    @Override
    public boolean isBeautyReady() {
        return mBeautyProcessor == null ? false : mBeautyProcessor.isProcessing();
    }

    public void setModule(BaseModule module){
        mModule = module;
    }
    /**
     * The switch message is queued after releaseCamera and before resumeCamera's MSG_RESUME. The
     * camera thread therefore handles the switch first, then the resume's open.
     */
    public void restart() {
        releaseCamera();
        mCameraHandler.sendEmptyMessage(CameraOperateHandler.MSG_SWITCH_CAMERA);
        resumeCamera();
    }

    public void setUIHandler(CameraActivity.CameraUiHandler handler) {
        mUiHandler = handler;
    }

    /**
     * Posts message code 19 to the UI handler, if one is set; the camera thread calls it after
     * each open attempt.
     */
    public void sendUiMessage(){
        if(mUiHandler != null){
            mUiHandler.sendEmptyMessage(19);
        }
    }
    /**
     * Detaches the handler first, so any camera message still queued becomes a no-op. It then
     * queues the processor release on the GL thread and quits the camera thread once messages
     * already due have run. mCameraHandler is null afterwards; detectFaces and setExposure check
     * for that.
     */
    public void destroy() {
        mCameraHandler.detachView();
        mCameraHandler = null;
        CameraGLRootView.this.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Processor should be released in
                // GLThread
                if (mBeautyProcessor != null) {
                    mBeautyProcessor.release();
                    mBeautyProcessor = null;
                }
            }
        });
        mCameraThread.quitSafely();
        mCameraThread = null;
        releaseGlResources();
        mPaused = true;
        stopFaceDetection();
    }

    public int[] getSurfaceSize() {
        return mSurfaceSize;
    }

    public void setEffect(int effectType) {
        if (mBeautyProcessor != null) {
            mBeautyProcessor.setEffectType(effectType);
        }
    }
    /**
     * The processor receives the raw key in every case. beauty_level is not stored under its own
     * name: its value is written to the five per-feature keys instead. Any other key is stored
     * under its own name.
     */
    public void setSetting(String key, int value){
        if(mBeautyProcessor != null) {
            mBeautyProcessor.setBeautyParam(key,value);
        }
        if("beauty_level".equalsIgnoreCase(key)){
            applyBeautyLevels(value);
        } else {
            PrefsManager.getInstance(mContext).putInt(key,value, PrefsManager.PrefsType.SETTING);
        }
    }

    private void applyBeautyLevels(int value) {
        final String keyEye = "beauty_eye_level";
        final String keyBright = "beauty_eyebright_level";
        final String keyFace = "beauty_face_level";
        final String keyMorph = "beauty_morph_level";
        final String keyNose = "beauty_nose_level";

        PrefsManager.getInstance(mContext).putInt(keyEye,value, PrefsManager.PrefsType.SETTING);
        PrefsManager.getInstance(mContext).putInt(keyBright,value, PrefsManager.PrefsType.SETTING);
        PrefsManager.getInstance(mContext).putInt(keyFace,value, PrefsManager.PrefsType.SETTING);
        PrefsManager.getInstance(mContext).putInt(keyMorph,value, PrefsManager.PrefsType.SETTING);
        PrefsManager.getInstance(mContext).putInt(keyNose,value, PrefsManager.PrefsType.SETTING);


    }


    public void setEffectCompare(boolean isEffectCompare) {
        mEffectCompare = isEffectCompare;
    }
    /**
     * Returns early while detection already runs. It does nothing until the processor is ready, so
     * a call from onSurfaceCreated made before readiness leaves detection off until the next
     * surface creation.
     */
    private void startFaceDetection() {
        if (mFaceDetecting) {
            Log.d(TAG, "Face Detecting");
            return;
        }
        if (mBeautyProcessor != null && mBeautyProcessor.isReady()) {
            Log.d(TAG, "startFaceDetection start");
            mBeautyProcessor.initFaceDetect();
            mFaceDetecting = true;
            Log.d(TAG, "startFaceDetection over");
        } else {
            Log.d(TAG, "Beauty Frame has not init yet");
        }
    }

    /**
     * Does nothing when detection is already off. The flag is cleared before the detector is
     * destroyed, so onDrawFrame stops its read-back.
     */
    private void stopFaceDetection() {
        if (!mFaceDetecting) {
            Log.d(TAG, "Face Detecting has stopped");
            return ;
        }
        Log.d(TAG, "stopFaceDetection start");
        mFaceDetecting = false;
        if (mBeautyProcessor != null) {
            mBeautyProcessor.destroyFaceDetect();
        }
        Log.d(TAG, "stopFaceDetection over");
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
        if(mBeautyProcessor == null){
            mBeautyProcessor = new ModuleCameraView(mContext,mModule);
            if (mStartRequested) {
                mBeautyProcessor.onAttachContext(mContext);
            }
        }
        // Frames are drawn only when onFrameAvailable requests a render.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        mCameraTexId = GlHelper.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mSurfaceTexture = new SurfaceTexture(mCameraTexId);
        // The camera thread reads mSurfaceTexture under SURFACE_LOCK and skips preview if it is
        // null.
        mCameraHandler.sendEmptyMessage(CameraOperateHandler.MSG_START_PREVIEW);
        mGlHelper = new GlHelper();
        mGlHelper.init();
        mFilterChain = new FrameBufferManager(3);
        startFaceDetection();
    }
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Only sets the GlHelper viewport; the draw code resets the viewport to mSurfaceSize
        // before each draw.
        Log.d(TAG, "onSurfaceChanged " + width + "x" + height);
        mViewWidth = width;
        mGlHelper.setViewport(width, height);
    }

    /**
     * The listener is detached before release, so no further frame callbacks reach this view.
     */
    private static void releaseSurfaceTexture(SurfaceTexture texture) {
        texture.setOnFrameAvailableListener(null);
        Log.d(TAG, "renderer pausing -- releasing SurfaceTexture");
        texture.release();
    }
    /**
     * Queued by releaseCamera to run on the GL thread. The texture is released under SURFACE_LOCK
     * so the camera thread is not starting preview on it at the same moment. Nulling it makes
     * onDrawFrame and later start-preview messages skip their work.
     */
    private Runnable mReleaseTask = new Runnable() {
        @Override
        public void run() {
            synchronized (SURFACE_LOCK) {
                if (mSurfaceTexture != null) {
                    releaseSurfaceTexture(mSurfaceTexture);
                    mSurfaceTexture = null;
                }
            }
            releaseGlResources();
            stopFaceDetection();
            if (mBeautyProcessor != null) {
                mBeautyProcessor.release();
                mBeautyProcessor = null;
            }
        }
    };
    /**
     * Each handle is deleted only when set and is then reset to -1, so a repeated call skips
     * handles already deleted. GlHelper is released but kept, while the filter chain is nulled
     * until onSurfaceCreated rebuilds it.
     */
    private void releaseGlResources(){
        if (mScreenTexture != -1) {
            GlHelper.deleteTextures(new int[]{ mScreenTexture });
            mScreenTexture = -1;
        }
        if (mScreenFbo != -1) {
            GlHelper.deleteFramebuffers(new int[]{ mScreenFbo });
            mScreenFbo = -1;
        }
        if (mCameraTexture != -1) {
            GlHelper.deleteTextures(new int[] { mCameraTexture });
            mCameraTexture = -1;
        }
        if (mBlitTexture != -1) {
            GlHelper.deleteFramebuffers(new int[]{ mBlitTexture });
            mBlitTexture = -1;
        }
        if(mGlHelper != null) {
            mGlHelper.release();
        }
        if (mFilterChain != null) {
            mFilterChain.release();
            mFilterChain = null;
        }
    }
    /**
     * Used when no preview size is known: draws the raw camera texture straight to the window at
     * the view size, without effects.
     */
    private void drawPassthrough() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mGlHelper.setViewport(mSurfaceSize[0], mSurfaceSize[1]);
        mGlHelper.drawOesTexture(mCameraTexId, mTexMatrix, mSurfaceSize[1], mSurfaceSize[0], false);
    }
    @Override
    public void onDrawFrame(GL10 gl) {
        // Skipped once the texture is released or the camera is not previewing. The capture flag
        // is left as it is, so a pending capture waits for a later frame.
        if(mSurfaceTexture == null || !CameraManager.getInstance().isPreviewing()){
            return;
        }

        try {
            mSurfaceTexture.updateTexImage();
        } catch (final Exception e) {
        }
        // The transform matrix read here belongs to the frame just latched into mCameraTexId.
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        // saveMatrix and restoreMatrix bracket the flip, so the flip does not leak into later
        // draws.
        mGlHelper.saveMatrix();

        Camera.Size previewSize;
        previewSize = CameraManager.getInstance().getPreviewSize();
        if (previewSize == null) {
            drawPassthrough();
            return;
        }
        // Portrait: the shorter side is the width
        int previewW, previewH;
        previewW = Math.min(previewSize.width, previewSize.height);
        previewH = Math.max(previewSize.width, previewSize.height);
        // The input buffer is configured from the view size. The flip is done around its center:
        // for 1080x1440 it translates to (540, 720), negates y and translates back.
        mFilterChain.configureInput(mSurfaceSize[0], mSurfaceSize[1]);
        int captureWidth = mFilterChain.getInputWidth();
        int captureHeight = mFilterChain.getInputHeight();
        int[] inputFbo = mFilterChain.bindInputFramebuffer();
        mGlHelper.resetMatrix();
        mGlHelper.setViewport(mSurfaceSize[0], mSurfaceSize[1]);
        int cx = captureWidth / 2;
        int cy = captureHeight / 2;
        mGlHelper.translate(cx, cy);
        mGlHelper.scale(1, -1, 1);
        mGlHelper.translate(-cx, -cy);
        mGlHelper.drawOesTexture(mCameraTexId, mTexMatrix, previewW, previewH);
        mGlHelper.restoreMatrix();
        if(mFaceDetecting){
            detectFaces(inputFbo[0], captureWidth, captureHeight);
        }
        // A negative second value from bindInputFramebuffer ends the frame here, after detection
        // but before effects, capture and the window draw.
        if (inputFbo[1] < 0) {
            return;
        }
        int texture = mFilterChain.getInputTexture();
        int fbo = mFilterChain.getInputFramebuffer();
        // Compare mode draws the unprocessed input texture to the window and returns, leaving any
        // capture request pending.
        if (mEffectCompare) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            mGlHelper.setViewport(mSurfaceSize[0], mSurfaceSize[1]);
            mGlHelper.drawTexture(texture, IDENTITY_MATRIX, mSurfaceSize[0], mSurfaceSize[1], true);
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        mFilterChain.configureOutput(captureWidth, captureHeight);
        mCaptureSize[0] = mFilterChain.getOutputWidth();
        mCaptureSize[1] = mFilterChain.getOutputHeight();
        int outputFbo = mFilterChain.getOutputFramebuffer(0);
        int outTexture = mFilterChain.getOutputTexture(0);
        // The processor renders from the input texture into output buffer 0. A result of 0 or less
        // makes both the capture and the final draw fall back to the raw camera texture.
        int effectTexture = mBeautyProcessor.renderFrame(texture,IDENTITY_MATRIX,outputFbo,outTexture,mCaptureSize,1.0f);
        // Capture runs before the overlay blit and before the flag is cleared, so capturePhoto
        // sees this frame's processed texture.
        if (mCaptureRequested.get()) {
            capturePhoto(effectTexture);
        }
        if(mPendingFaceOverlay.get()){
            renderFrame(outputFbo);
        }
        mGlHelper.resetMatrix();
        if(mCaptureRequested.get() && mVideoMode){
            mGlHelper.setAlpha(0.001f);
        }
        // Cleared after both the capture and the alpha check, so one request is consumed by the
        // first frame that reaches this point.
        mCaptureRequested.set(false);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mGlHelper.setViewport(mSurfaceSize[0], mSurfaceSize[1]);
        if(effectTexture > 0) {
            mGlHelper.drawTexture(effectTexture, IDENTITY_MATRIX, mCaptureSize[0], mCaptureSize[1], true);
        } else {
            mGlHelper.drawOesTexture(mCameraTexId, mTexMatrix, mSurfaceSize[1], mSurfaceSize[0],false);
        }
    }

    /**
     * Screen-copy texture and framebuffer used by the overlay blit, sized mScreenWidth x
     * mScreenHeight.
     */
    private int mScreenTexture = -1, mScreenFbo = -1;
    private int mScreenWidth, mScreenHeight;
    /**
     * Copies the color attachment of srcFbo into mScreenTexture at 1:1 size with a GLES 3.0
     * framebuffer blit, then leaves the window framebuffer bound.
     */
    private void blitToScreen(int srcFbo, int width, int height) {
            ensureScreenTexture(width, height);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, srcFbo);
            GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, mScreenFbo);
            GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, srcFbo);
            GLES30.glReadBuffer(GLES30.GL_COLOR_ATTACHMENT0);
            GLES30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    GL10.GL_COLOR_BUFFER_BIT, GL10.GL_LINEAR);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void ensureScreenTexture(int width, int height) {
        // Allocated at the first size; a later size change recreates the texture and framebuffer.
        if (mScreenTexture != -1 && (mScreenWidth != width || mScreenHeight != height)) {
            GlHelper.deleteTextures(new int[]{ mScreenTexture });
            mScreenTexture = -1;
            if (mScreenFbo != -1) {
                GlHelper.deleteFramebuffers(new int[]{ mScreenFbo });
                mScreenFbo = -1;
            }
        }
        if (mScreenTexture == -1) {
            mScreenTexture = GlHelper.createTexture(GL10.GL_TEXTURE_2D);
            GlHelper.allocateTexture(mScreenTexture, GL10.GL_TEXTURE_2D, width, height);
            mScreenFbo = GlHelper.createFramebuffer(mScreenTexture);
            mScreenWidth = width;
            mScreenHeight = height;
        }
    }

    /**
     * Called from onDrawFrame while mPendingFaceOverlay is set. It copies the output buffer into
     * mScreenTexture and hands that texture to the processor with the capture size.
     */
    public void renderFrame(int input) {
        blitToScreen(input, mCaptureSize[0], mCaptureSize[1]);
        if (mBeautyProcessor != null){
            mBeautyProcessor.postEvent(mCaptureSize[0], mCaptureSize[1], mScreenTexture);
        }
    }

    /**
     * Runs on the GL thread inside onDrawFrame. It composes a bitmap at mCaptureSize from the
     * processed texture, or from the camera texture with its SurfaceTexture matrix when there is
     * no effect result. In photo mode it picks new paths and posts the CaptureData to the callback
     * on the UI thread. In video mode it saves the capture only when exactly one face was found.
     */
    public void capturePhoto(int processedTexture) {
        mCapturing.set(true);
        mGlHelper.finishCompose();
        Bitmap bitmap ;
        if(processedTexture > 0) {
            bitmap = mGlHelper.composeFrame(processedTexture, -1, IDENTITY_MATRIX, null, mCaptureSize, false, mEffectType, mAspectRatio);
        } else {
            bitmap = mGlHelper.composeFrame(mCameraTexId, -1, mTexMatrix, null, mCaptureSize, true, mEffectType, mAspectRatio);
        }
        mGlHelper.finishCompose();
        mCapturing.set(false);
        if(!mVideoMode){
            final File mediaFile = new File(MediaFileUtils.newImagePath());
            mFileName = mediaFile.getName();
            mFileDir = mediaFile.getParent();
            // The cache path drops the extension: a name IMG_1.jpg gives AppConfig.cacheDir +
            // IMG_1, while a name without a dot is used whole.
            int index = mFileName.lastIndexOf(".");
            if (index < 0) {
                mFilePath = AppConfig.cacheDir + mFileName;
            } else {
                mFilePath = AppConfig.cacheDir + mFileName.substring(0, index);
            }
        }
        final CaptureData capture = new CaptureData(bitmap, mEffectType, mVideoMode);
        capture.setPaths(mFileDir,mFileName,mFilePath);
        // mFaceInfos is set only if detection ran on this capture frame and found a face;
        // otherwise it is null.
        capture.detectFaces(mFaceInfos);
        if (mVideoMode) {
            if(bitmap != null && !bitmap.isRecycled() && capture.getFaceCount() == 1) {
                capture.saveCapture(mContext);
            }
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    if(mCaptureCallback != null && (capture != null)){
                        mCaptureCallback.onCapture(capture);
                    }
                }
            });
        }
        clearFaceInfos();
    }

    /**
     * Reads the input buffer back as RGBA with a row stride of 4 bytes per pixel and converts it
     * to YUV. It rotates the data 90 degrees for the front camera and 270 otherwise, so detection
     * gets width and height swapped. A null read skips detection for the frame. Each frame's
     * results go to the processor and to the camera thread for face focus.
     */
    private void detectFaces(int inputTexture, int captureWidth, int captureHeight) {
        mFilterChain.initReadBackBuffers(captureWidth, captureHeight);
        byte[] bytes = mFilterChain.readPixels(inputTexture, captureWidth, captureHeight);
        if (bytes == null) {
            return;
        }
        int readWidth = mFilterChain.getReadWidth();
        int readHeight = mFilterChain.getReadHeight();
        byte[] yuvbuffer = YuvEncodeJni.getInstance().argbToYuv(bytes, readWidth, readHeight, readWidth * 4, 17);
        byte[] yuvouts = YuvEncodeJni.getInstance().rotateYuv(yuvbuffer, 17, readWidth, readHeight, CameraManager.getInstance().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT ? 90 : 270, true, false);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        FaceInfo[] faceInfos;
        faceInfos = FaceDetectApi.faceDetectYUV(yuvouts, readHeight, readWidth, mBeautyProcessor.getOrientation());
        if(mCaptureRequested.get()){
            // On capture frames a copy scaled from read size to capture size is kept for
            // capturePhoto.
            scaleFaceInfos(faceInfos,(float)captureWidth / readWidth);
        }
        mBeautyProcessor.setFaceInfos(faceInfos,readWidth, readHeight, captureWidth, captureHeight);
        if(mCameraHandler != null){
            mCameraHandler.updateFaceFocus(faceInfos);
        }
    }
    /**
     * The array length matches the input, but only index 0 is filled: its points and rect are
     * multiplied by scale, and the rect is truncated to ints. With read width 270 and capture
     * width 1080 the scale is 4, so a point at 50 becomes 200.
     */
    private void scaleFaceInfos(FaceInfo[] faceInfos, float scale) {
        if(faceInfos == null || faceInfos.length == 0){
            return;
        }
        mFaceInfos = new FaceInfo[faceInfos.length];
        mFaceInfos[0] = new FaceInfo();
        mFaceInfos[0].points = new float[faceInfos[0].points.length];
        for(int i = 0;i < faceInfos[0].points.length;i++){
            mFaceInfos[0].points[i] = faceInfos[0].points[i]*scale;
        }
        mFaceInfos[0].faceRect = new Rect((int)(faceInfos[0].getFaceRect().left*scale),(int)(faceInfos[0].getFaceRect().top*scale),(int)(faceInfos[0].getFaceRect().right*scale),(int)(faceInfos[0].getFaceRect().bottom*scale));
        mFaceInfos[0].pointsNum = faceInfos[0].pointsNum;
    }


    private void clearFaceInfos() {
        mFaceInfos = null;
    }

    /**
     * Switches to video mode and creates mFilePath, the path chosen by the last photo capture, as
     * a directory.
     */
    public void prepareOutputDir() {
        mVideoMode = true;
        File dir = new File(mFilePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public void setPhotoMode() {
        mVideoMode = false;
    }

    public synchronized boolean isCapturing() {
        return mCapturing.get();
    }

    /**
     * Stores the listener and requests a capture from the next frame that reaches the effect
     * stage. The flags are atomic, so the GL thread reads them without taking the view's lock.
     */
    public synchronized void setCaptureCallback(CameraCaptureLayout.CaptureListener callback) {
        mCaptureCallback = callback;
        mCaptureRequested.set(true);
    }

    /**
     * Withdraws the request if no frame has consumed it yet.
     */
    public synchronized void cancelCaptureRequest() {
        mCaptureRequested.set(false);
    }
    @Override
    public synchronized void enableMask() {
        mPendingFaceOverlay.set(true);
    }

    @Override
    public synchronized void clearMask() {
        mPendingFaceOverlay.set(false);
    }

    /** True while frames are handed to the video recorder. */
    @Override
    public boolean isRecording() {
        return mPendingFaceOverlay.get();
    }

    /**
     * Takes effect at the next measure: ratio 16/9 on a 1080-wide view gives a height of 1920.
     */
    public void setRatio(float ratio) {
        mAspectRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width =  MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        mSurfaceSize[0] = width;
        mSurfaceSize[1] = (int)(mSurfaceSize[0]*mAspectRatio);
        setMeasuredDimension(mSurfaceSize[0],mSurfaceSize[1]);
        Log.d(TAG,"onMeasure="+width+"x"+height);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
        if(mFirstFrameListener != null && !mPaused){
            mFirstFrameListener.onFirstFrame();
        }

    }
    public interface FirstFrameListener{
        void onFirstFrame();
    }
    /**
     * Replaces any queued tap focus. The handler then drops pending face focus, so an explicit
     * point wins.
     */
    public void focusAt(float x, float y) {
        mCameraHandler.removeMessages(CameraOperateHandler.MSG_MANUAL_FOCUS);
        Message msg = mCameraHandler.obtainMessage(CameraOperateHandler.MSG_MANUAL_FOCUS);
        msg.obj = new PointF(x,y);
        mCameraHandler.sendMessage(msg);
    }
    /**
     * Only the latest exposure value queued before the camera thread gets to it is applied.
     */
    public void setExposure(float exposure){
        if(mCameraHandler != null){
            mCameraHandler.removeMessages(CameraOperateHandler.MSG_REFRESH_EXPOSURE);
            Message refreshMsg = mCameraHandler.obtainMessage(CameraOperateHandler.MSG_REFRESH_EXPOSURE);
            refreshMsg.obj = Float.valueOf(exposure);
            mCameraHandler.sendMessage(refreshMsg);
        }
    }
    public void setExitDialog(Dialog exitDialog)
    {
        this.mExitDialog = exitDialog;
    }
}
