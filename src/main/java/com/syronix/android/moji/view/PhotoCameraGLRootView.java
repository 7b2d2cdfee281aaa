/*
 * Runs the live camera preview and its real-time effects on a GLSurfaceView, and captures finished
 * frames. Camera frames land in an external OES texture through a SurfaceTexture. onFrameAvailable
 * then requests a render. onDrawFrame, on the GL thread, draws each frame mirrored into an
 * off-screen buffer, reads it back for face detection and face-mask building, runs the beauty,
 * face swap, background swap and body reshape passes, and draws the result to the screen or into a
 * captured Bitmap. Opening the camera, starting preview, focus and exposure run on a dedicated
 * HandlerThread through CameraHandler messages. Camera and mode switches are sequenced with
 * ModeFlags: mark the switch, pause and resume, then end it on the first new frame or after a
 * timeout. The UI, GL, camera and pool threads share state through LOCKCAMERA, LOCKBODY, LOCKFACE
 * and atomic flags.
 */
package com.syronix.android.moji.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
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
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.aiphoto.R;
import com.syronix.android.faceswap.FaceSwapImplJni;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.gif.GifManager;
import com.syronix.android.moji.activity.PhotoCameraActivity;
import com.syronix.android.moji.backgroundSwap.BackgroundSwapManager;
import com.syronix.android.moji.camera.BeautyEngine;
import com.syronix.android.moji.camera.BeautyShotProcessor;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.camera.FrameBufferManager;
import com.syronix.android.moji.camera.GlHelper;
import com.syronix.android.moji.camera.CaptureData;
import com.syronix.android.moji.gesture.HandGestureDetector;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.MediaFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.image.TextureLoader;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.modeui.ModeFlags;
import com.syronix.android.moji.modeui.PreviewLayout;
import com.syronix.android.moji.realtime.RealTimeCache;
import com.syronix.android.moji.render.BodyReshaper;
import com.syronix.android.moji.render.SurfaceHost;
import com.syronix.android.portrait.PortraitProcessor;
import com.syronix.android.util.FaceInfo;
import com.syronix.yuvUtil.YuvEncodeJni;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PhotoCameraGLRootView extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback, GLSurfaceView.Renderer, SurfaceHost {
    private static final String TAG = "PhotoCameraGLRootView";
    /**
     * Texture transform of the latest camera image, refreshed by getTransformMatrix each drawn
     * frame and used wherever the OES texture is drawn directly rather than an off-screen copy.
     */
    private final float[] mSTMatrix = new float[16];
    private Context mContext = null;
    private Dialog exit_dialog;
    private ShotCallback mShotFrameCallback;
    private PreviewLayout previewLayoutHelper;
    /**
     * Guards mSurfaceTexture between the GL thread, which releases it, and the camera thread,
     * which starts preview on it. pausePreview also holds it while dropping queued preview
     * messages and releasing the camera.
     */
    private static final Object LOCKCAMERA = new Object();
    private int mOrientation;
    private BeautyEngine mBeautyEngine;
    private FaceInfo[] mFaces;
    /**
     * LOCKBODY serializes body detector start and stop with portrait processor creation on a pool
     * thread and its release.
     */
    private static final Object LOCKBODY = new Object();
    /**
     * Guards realtimeMos and the face selection done during detection against switchMosFace and
     * disableRealtimeMos called from other threads.
     */
    private static final Object LOCKFACE = new Object();
    /**
     * Centre of the last tracked face in detector coordinates. (-1, -1) means no face is tracked,
     * so the next selection measures distances from that corner point.
     */
    private Point mFaceCenter = new Point(-1, -1);
    /**
     * Set while frames are handed to the video recorder; each drawn frame is then blitted into the
     * mask buffer and posted to the beauty engine.
     */
    private final AtomicBoolean mEnableMask = new AtomicBoolean();
    /**
     * Set by capture() and cleared near the end of the next onDrawFrame, so exactly one drawn
     * frame is composed into a shot per request.
     */
    private final AtomicBoolean mCapturing = new AtomicBoolean();
    /**
     * True only while captureFrame is composing the bitmap.
     */
    private final AtomicBoolean mShooting = new AtomicBoolean();

    private GifManager mGifManager;
    private boolean saveToGallery;
    private GlHelper mGlHelper;
    private PreviewLayout previewLayoutConfig;
    private boolean mCompareMode;

    private SurfaceTexture mSurfaceTexture;
    private HandlerThread mCameraThread;
    private PhotoCameraActivity.CameraHandler mUIHandler;
    private CameraHandler mCameraHandler;
    private int mOesTextureId;
    private FrameBufferManager mFrameBufferManager;
    private ModeFlags mModeFlags;
    /**
     * Timeout fallback for a switch. It ends the switch only if a switch flag is still set, so it
     * does nothing once the first-frame path in onFrameAvailable has already reset the flags.
     */
    private Runnable mEndSwitchRun = new Runnable() {
        @Override
        public void run() {
            if (!mModeFlags.isEmpty()) {
                Log.d(TAG, "endSwitch in runnable");
                endSwitch();
            }
        }
    };

    /**
     * Runs after the cover view has been shown. The layout ratio is re-applied between pause and
     * resume so the camera restarts with the new surface size, and the flags then wait for the
     * first new frame to end the switch.
     */
    private Runnable mEnterSwitchRun = new Runnable() {
        @Override
        public void run() {
            pausePreview();
            setRatio();
            resumePreview();

            mModeFlags.markAwaitingFrame();
            Log.d(TAG, "enterSwitching");
        }
    };
    private View mCoverView;
    /**
     * Hides the cover only when no switch is in progress, so a switch started during the 80 ms
     * delay keeps the cover visible.
     */
    private Runnable mHideCoverView = new Runnable() {
        @Override
        public void run() {
            if (mModeFlags.isEmpty()) {
                if (mCoverView != null) {
                    mCoverView.setVisibility(INVISIBLE);
                }
                Log.d(TAG, "hideCover");
            }
        }
    };

    /**
     * Output width and height reported by the frame buffer manager, used for shot composition,
     * reshape buffers and drawing the final texture.
     */
    private int[] mFrameSize = new int[2];
    /**
     * -1 means no watermark texture exists; captureFrame loads it before composing and deletes it
     * afterwards.
     */
    private int mWaterMarkTextureId = -1;
    private int[] mWaterMarkSize = new int[2];

    private boolean mFaceDetecting;
    private int[] mSurfaceSize;

    private HandGestureDetector mHandGestureDetector;

    private boolean mFaceSwapOn;

    /**
     * Passed when a texture is already upright in an off-screen buffer, so no texture transform is
     * applied.
     */
    private static final float[] identityMatrix = new float[]{
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f,
    };

    /**
     * Pause-time teardown queued to the GL thread. The SurfaceTexture is released under LOCKCAMERA
     * so the camera thread cannot start preview on a released texture. GL objects, detectors and
     * the beauty engine are freed after that. bodyReshaper is nulled here and rebuilt by
     * resumePreview, and the beauty engine is rebuilt in onSurfaceCreated or MSG_STARTPREVIEW.
     */
    private Runnable mReleaseRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (LOCKCAMERA) {
                if (mSurfaceTexture != null) {
                    releaseSurfaceTexture(mSurfaceTexture);
                    mSurfaceTexture = null;
                }
            }
            releaseGl();
            stopFaceDetection();

            stopHandGesture();
            if (mBeautyEngine != null) {
                mBeautyEngine.release();
                mBeautyEngine = null;
            }
            stopPortraitBgSwap();
            stopBodyDetect();
            if (bodyReshaper != null) {
                bodyReshaper.release();
            }
            bodyReshaper = null;
        }
    };
    /**
     * Face data scaled to frame size for the pending shot. detectFacesInFrame fills it while a
     * capture is requested, captureFrame reads it, then clearShotFaces drops it.
     */
    private FaceInfo[] mFacesForShot;

    /**
     * Request for body detection that outlives preview restarts: MSG_STARTPREVIEW starts detection
     * when it is set, and starting background swap with a selected background clears it.
     */
    private boolean bodyDetectPending;
    private boolean mPaused;
    private BodyReshaper bodyReshaper;
    private PortraitProcessor portraitSwapper;
    private boolean portraitSwapActive;
    /**
     * Face-swap mask texture uploaded from the readback on each frame with faces. Its id is reused
     * across uploads; -1 means none yet.
     */
    private int mFaceTexture = -1;
    private long mFaceLastTimeStamp = 0L;
    /**
     * Keys and defaults are read in pairs by index, so bodyLevelKeys and bodyLevelDefaults
     * must keep the same length and order.
     */
    private final String[] realtime_body_reshape_key = AppConfig.bodyLevelKeys;

    /**
     * Per-size frame resources, with -1 meaning not allocated. deleteFrameResources frees and
     * resets them whenever the output size changes, and the ensure helpers allocate them again at
     * the new size.
     */
    private int mBodyTexture = -1;
    private int mBodyFb = -1;
    private int mMaskTexture = -1;
    private int mMaskFb = -1;
    private int mEffectTexture = -1;
    private int mEffectFb = -1;
    private int mRenderedTexture = -1;
    private int mOutputTexture = -1;
    private int mOutputFb = -1;
    /**
     * Set after the first detection pass completes; body reshape is not applied before it.
     */
    private boolean frameProcessed;
    /**
     * True when the summed body reshape levels are non-zero; one of the conditions for applying
     * reshape in onDrawFrame.
     */
    private boolean mReshapeScheme;
    /**
     * Defaults read index-by-index alongside realtime_body_reshape_key.
     */
    private int[] realtime_body_reshape_val = AppConfig.bodyLevelDefaults;
    private boolean faceLost;
    private int noFaceFrames;
    /**
     * Consecutive detected frames with faces while face swap is enabled. The face-swap draw path
     * waits until this reaches 2, so a mask texture from a recent frame exists.
     */
    private int swapFrameCount;
    /**
     * Keeps the multi-face tip to one showing per view instance.
     */
    private boolean tipShown;

    /**
     * When true a single tracked face receives the swap mask; when false every detected face is
     * masked. Initialised from the cached preference, default true.
     */
    private boolean realtimeMos;

    public PhotoCameraGLRootView(Context context) {
        this(context, null);
    }

    public PhotoCameraGLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        setBackground(null);
        // Requests an OpenGL ES 2 context on API 11 and above, otherwise ES 1.
        setEGLContextClientVersion(Build.VERSION.SDK_INT >= 11 ? 2 : 1);
        // 8-bit red, green and blue with no alpha, a 24-bit depth buffer and an 8-bit stencil
        // buffer; chosen before setRenderer, which GLSurfaceView requires.
        setEGLConfigChooser(8, 8, 8, 0, 24, 8);
        setRenderer(this);
        getHolder().setFormat(PixelFormat.RGB_888);
        mOesTextureId = -1;
        mSurfaceSize = new int[2];

        saveToGallery = false;
        Context ctx = getContext();
        // Fixed 4:3 layout whose ratio and top edge resizeView uses for surface heights, whatever
        // mode previewLayoutHelper describes.
        previewLayoutConfig = PreviewLayout.createWithRatio(ctx, PreviewLayout.AspectRatio.LEVEL_4_3);

        bodyDetectPending = false;
        // The camera thread runs until release() quits it; every CameraHandler message is handled
        // there in send order.
        mCameraThread = new HandlerThread("CameraThread");
        mCameraThread.start();
        mCameraHandler = new CameraHandler(this, mCameraThread.getLooper());
        mModeFlags = new ModeFlags();
        bodyReshaper = new BodyReshaper(getContext());
        mHandGestureDetector = new HandGestureDetector();
        realtimeMos = PrefsManager.getInstance(context).getBooleanOrDefault("key_realtime_mos", true, PrefsManager.PrefsType.CACHE);
    }

    /**
     * Loads the model bitmap and its landmark array into the native swapper synchronously, then
     * enables the real-time cache. Clearing mFaceSwapOn lets detectFacesInFrame resume building
     * masks on each frame.
     */
    public void setFaceSwapModel(Bitmap bitmap, float[] faceArray) {
        FaceSwapImplJni.setMaskModelSync(bitmap, faceArray, false);
        // open switch face
        RealTimeCache.getInstance().setSelectedId("-2_");
        RealTimeCache.getInstance().setEnabled(true);
        mFaceSwapOn = false;
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        BackgroundSwapManager.getInstance().setSourceBitmap(bitmap);
    }

    /**
     * The cover is drawn over the preview during switches; it is made non-focusable, disabled and
     * non-clickable so it does not take touches, and starts hidden.
     */
    public void setCoverView(View view) {
        this.mCoverView = view;
        view.setFocusable(false);
        view.setEnabled(false);
        view.setClickable(false);
        view.setVisibility(INVISIBLE);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * MSG_RELEASE is queued first. Then, under LOCKCAMERA, queued resume and start-preview
     * messages are dropped so they cannot reopen the camera after it is released here on the
     * calling thread. GL teardown is queued to the GL thread before the view itself is paused.
     */
    public void pausePreview() {
        mCameraHandler.sendEmptyMessage(CameraHandler.MSG_RELEASE);
        synchronized (LOCKCAMERA) {
            mCameraHandler.removeMessages(CameraHandler.MSG_RESUME);
            mCameraHandler.removeMessages(CameraHandler.MSG_STARTPREVIEW);
            CameraManager.getInstance().releaseCamera();
        }

        queueEvent(mReleaseRunnable);
        onPause();
        mPaused = true;
    }

    /**
     * Rebuilds the body reshaper nulled by the release runnable, asks the camera thread to open
     * the camera, then resumes the view. The new surface leads to onSurfaceCreated, which queues
     * MSG_STARTPREVIEW behind the already queued open.
     */
    public void resumePreview() {
        if (bodyReshaper == null) {
            bodyReshaper = new BodyReshaper(getContext());
        }
        mCameraHandler.sendEmptyMessage(CameraHandler.MSG_RESUME);

        onResume();
        mPaused = false;
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * Restarts only once the camera has a picture size. Removing queued requests first coalesces
     * repeated calls into one start.
     */
    public void restartPreview() {
        synchronized (LOCKCAMERA) {
            if (CameraManager.getInstance().getPictureSize() != null) {
                mCameraHandler.removeMessages(CameraHandler.MSG_STARTPREVIEW);
                mCameraHandler.sendEmptyMessage(CameraHandler.MSG_STARTPREVIEW);
            }
        }
    }

    /**
     * Pause releases the camera. MSG_SWITCHCAMERA then opens the other facing on the camera
     * thread, queued between the release and the resume messages. The awaiting-frame flag makes
     * the next onFrameAvailable finish the camera switch.
     */
    public void switchCamera() {
        pausePreview();
        mCameraHandler.sendEmptyMessage(CameraHandler.MSG_SWITCHCAMERA);
        mModeFlags.markCameraSwitch();

        resumePreview();
        mModeFlags.markAwaitingFrame();

        setBodyOrientation(mOrientation);
    }

    /**
     * Cancelling both callbacks lets a repeated call restart the timeout instead of stacking it.
     */
    private void startSwitch(boolean isInstantCapture) {
        removeCallbacks(mEndSwitchRun);
        removeCallbacks(mEnterSwitchRun);
        // ends the switch anyway if no frame arrives in time
        postDelayed(mEndSwitchRun, 2300);

        // Instant capture shows the cover at once and reconfigures 380 ms later through
        // mEnterSwitchRun. Otherwise the ratio is applied now and the switch ends synchronously
        // through the same runnable the timeout uses.
        if (isInstantCapture) {
            removeCallbacks(mHideCoverView);
            if (mCoverView != null) {
                mCoverView.setVisibility(VISIBLE);
            }
            Log.d(TAG, "showCover");
            postDelayed(mEnterSwitchRun, 380);
        } else {
            setRatio();
            mEndSwitchRun.run();
        }
    }

    /**
     * Cancels the timeout and any pending reconfigure, and hides the cover 80 ms later. A camera
     * switch is checked before a mode switch, so a set camera flag decides which finish runs.
     */
    private void endSwitch() {
        removeCallbacks(mEndSwitchRun);
        removeCallbacks(mEnterSwitchRun);
        postDelayed(mHideCoverView, 80);

        if (mModeFlags.isCameraSwitch()) {
            finishCameraSwitch();
        } else if (mModeFlags.isModeSwitch()) {
            finishModeSwitch();
        }
    }

    /**
     * for Instant Cover
     *
     * @param isInstantCapture
     */
    public void prepareCameraSwitch(boolean isInstantCapture) {
        mModeFlags.markCameraSwitch();
        startSwitch(isInstantCapture);
    }

    /**
     * Resets the switch flags, then shows the capture menu 200 ms later through the UI handler, if
     * one is set.
     */
    public void finishCameraSwitch() {
        mModeFlags.reset();
        if (mUIHandler != null) {
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mUIHandler.showCaptureMenu();
                }
            }, 200);
        }
    }

    /**
     * for Instant Cover
     *
     * @param isInstantCapture
     */
    public void prepareModeSwitch(boolean isInstantCapture) {
        mModeFlags.markModeSwitch();
        startSwitch(isInstantCapture);
    }

    /**
     * Resets the switch flags and shows the capture menu at once, if a UI handler is set.
     */
    public void finishModeSwitch() {
        mModeFlags.reset();
        if (mUIHandler != null) {
            mUIHandler.showCaptureMenu();
        }
    }

    /**
     * Clearing the weak reference turns any camera message still queued into an early return. GL
     * cleanup is queued to the GL thread, and quitSafely lets already queued camera messages
     * finish. focusAt and setExposure check for the nulled handler.
     */
    public void release() {
        mCameraHandler.clearView();
        mCameraHandler = null;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mBeautyEngine != null) {
                    mBeautyEngine.release();
                    mBeautyEngine = null;
                }
                stopPortraitBgSwap();
                stopBodyDetect();
                // Deletes GL objects, so it runs here on the GL thread.
                releaseGl();
            }
        });
        mCameraThread.quitSafely();
        mCameraThread = null;
        mPaused = true;
        stopFaceDetection();

        mModeFlags.reset();

        RealTimeCache.getInstance().clearAll();
        BackgroundSwapManager.getInstance().destroy();
    }

    public int[] getSurfaceSize() {
        return mSurfaceSize;
    }

    /**
     * Stores the rotation for shot composition and pushes it to every detector and renderer that
     * exists; MSG_STARTPREVIEW re-applies the stored value after each preview start.
     */
    public void setOrientation(int orientation) {
        if (mBeautyEngine != null) {
            mBeautyEngine.setCameraRotation(orientation);
        }
        this.mOrientation = orientation;
        setBodyOrientation(orientation);

        if (portraitSwapper != null) {
            portraitSwapper.setDisplayAngle(orientation);
        }
        if (mHandGestureDetector != null) {
            mHandGestureDetector.setRotation(orientation);
        }
    }

    /**
     * The engine gets only the named parameter. "beauty_level" acts as a master value and is
     * persisted under all six beauty keys, while any other key is persisted alone.
     */
    public void setBeautyLevel(String funType, int seekBarValue) {
        if (mBeautyEngine != null) {
            mBeautyEngine.setBeautyParam(funType, seekBarValue);
        }
        if ("beauty_level".equalsIgnoreCase(funType)) {
            saveAllBeautyLevels(seekBarValue);
        } else {
            PrefsManager.getInstance(mContext).putInt(funType, seekBarValue, PrefsManager.PrefsType.SETTING);
        }
    }

    private void saveAllBeautyLevels(int seekBarValue) {
        PrefsManager.getInstance(mContext).putInt("beauty_level", seekBarValue, PrefsManager.PrefsType.SETTING);
        PrefsManager.getInstance(mContext).putInt("beauty_eye_level", seekBarValue, PrefsManager.PrefsType.SETTING);
        PrefsManager.getInstance(mContext).putInt("beauty_eyebright_level", seekBarValue, PrefsManager.PrefsType.SETTING);
        PrefsManager.getInstance(mContext).putInt("beauty_face_level", seekBarValue, PrefsManager.PrefsType.SETTING);
        PrefsManager.getInstance(mContext).putInt("beauty_morph_level", seekBarValue, PrefsManager.PrefsType.SETTING);
        PrefsManager.getInstance(mContext).putInt("beauty_nose_level", seekBarValue, PrefsManager.PrefsType.SETTING);
    }

    public void setEffectCompare(boolean isCompare) {
        this.mCompareMode = isCompare;
    }

    /**
     * Persists the value, then recomputes every body level with the changed key so setReshapeLevel
     * can treat all-body and the index-5 key specially.
     */
    public void setReshapeValue(String reshapeName, int seekBarValue) {
        PrefsManager.getInstance(mContext).putInt(reshapeName, seekBarValue, PrefsManager.PrefsType.SETTING);
        setReshapeLevel(reshapeName);
    }

    /**
     * The pending flag is set before any early return, so a later MSG_STARTPREVIEW still starts
     * detection if preview is not running yet. When preview is running, detection starts on the GL
     * thread after the conditions are checked again, since they may change before the runnable
     * executes.
     */
    public void notifyBodyReshapeFocus() {
        Log.d(TAG, "notifyBodyReshapeFocus");
        boolean isDetecting = bodyReshaper != null && bodyReshaper.isDetecting();
        bodyDetectPending = true;
        if (isDetecting) {
            return;
        }

        if (mSurfaceTexture == null || !CameraManager.getInstance().isPreviewing()
                || CameraManager.getInstance().getPreviewSize() == null) {
            return;
        }
        if (mSurfaceTexture == null) {
            return;
        }
        queueEvent(new Runnable() {

            @Override
            public void run() {
                boolean isDetect = bodyReshaper != null && bodyReshaper.isDetecting();
                if (isDetect || !bodyDetectPending) {
                    return;
                }
                if (mSurfaceTexture == null || !CameraManager.getInstance().isPreviewing()) {
                    return;
                }
                Camera.Size t_size = CameraManager.getInstance().getPreviewSize();
                Log.d(TAG, "notifyBodyReshapeFocus startBodyDetect");
                startBodyDetect(t_size.width, t_size.height);
            }
        });

    }

    /**
     * Does nothing if detection is already on. It needs a ready beauty engine; otherwise it only
     * logs, and onSurfaceCreated is where it gets called.
     */
    private void startFaceDetection() {
        if (mFaceDetecting) {
            Log.d(TAG, "Face Detecting");
            return;
        }
        if (mBeautyEngine != null && mBeautyEngine.isReady()) {
            Log.d(TAG, "startFaceDetection start");
            mBeautyEngine.initFaceDetect();
            mFaceDetecting = true;
            Log.d(TAG, "startFaceDetection over");
        } else {
            Log.d(TAG, "Beauty Frame has not init yet");
        }
    }

    /**
     * Does nothing when detection is already off; clears the flag before the native detector is
     * destroyed.
     */
    private void stopFaceDetection() {
        if (!mFaceDetecting) {
            Log.d(TAG, "Face Detecting has stopped");
            return;
        }
        Log.d(TAG, "stopFaceDetection start");
        mFaceDetecting = false;
        if (mBeautyEngine != null) {
            mBeautyEngine.destroyFaceDetect();
        }
        Log.d(TAG, "stopFaceDetection over");
    }

    /**
     * Runs on the GL thread for each new EGL surface, including after every resume. The new OES
     * texture backs a new SurfaceTexture, and the camera thread is then asked to start preview on
     * it. Render-when-dirty means frames are drawn only when onFrameAvailable requests a render.
     * The reshape scheme is read from preferences before the levels are applied.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        Log.d(TAG, "onSurfaceCreated");
        if (mBeautyEngine == null) {
            mBeautyEngine = new BeautyEngine(mContext, mGifManager);
        }
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mOesTextureId = GlHelper.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mSurfaceTexture = new SurfaceTexture(mOesTextureId);
        mCameraHandler.sendEmptyMessage(CameraHandler.MSG_STARTPREVIEW);

        mGlHelper = new GlHelper();
        mGlHelper.init();
        mFrameBufferManager = new FrameBufferManager(3);
        if (bodyReshaper != null) {
            bodyReshaper.init();
        }

        updateReshapeScheme();

        applyReshapeLevel();

        startFaceDetection();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        Log.d(TAG, "onSurfaceChanged " + width + "x" + height);
        // Viewport follows the surface; onDrawFrame also resets it from mSurfaceSize before each
        // on-screen draw.
        mGlHelper.setViewport(width, height);

    }

    /**
     * The listener is detached first so no frame callback arrives for a texture being released.
     */
    private static void releaseSurfaceTexture(SurfaceTexture surfaceTexture) {
        surfaceTexture.setOnFrameAvailableListener(null);
        Log.d(TAG, "renderer pausing -- releasing SurfaceTexture");
        surfaceTexture.release();
    }

    /**
     * Each handle is reset to -1 so the ensure helpers allocate again at the next size. The OES
     * texture and watermark texture are handled elsewhere.
     */
    private void deleteFrameResources() {
        if (mFaceTexture != -1) {
            GlHelper.deleteTextures(new int[]{mFaceTexture});
            mFaceTexture = -1;
        }
        if (mEffectTexture != -1) {
            GlHelper.deleteTextures(new int[]{mEffectTexture});
            mEffectTexture = -1;
        }
        if (mEffectFb != -1) {
            GlHelper.deleteFramebuffers(new int[]{mEffectFb});
            mEffectFb = -1;
        }
        if (mMaskTexture != -1) {
            GlHelper.deleteTextures(new int[]{mMaskTexture});
            mMaskTexture = -1;
        }
        if (mMaskFb != -1) {
            GlHelper.deleteFramebuffers(new int[]{mMaskFb});
            mMaskFb = -1;
        }
        if (mRenderedTexture != -1) {
            GlHelper.deleteTextures(new int[]{mRenderedTexture});
            mRenderedTexture = -1;
        }
        if (mOutputTexture != -1) {
            GlHelper.deleteTextures(new int[]{mOutputTexture});
            mOutputTexture = -1;
        }
        if (mOutputFb != -1) {
            GlHelper.deleteFramebuffers(new int[]{mOutputFb});
            mOutputFb = -1;
        }
        if (mBodyTexture != -1) {
            GlHelper.deleteTextures(new int[]{mBodyTexture});
            mBodyTexture = -1;
        }
        if (mBodyFb != -1) {
            GlHelper.deleteFramebuffers(new int[]{mBodyFb});
            mBodyFb = -1;
        }
    }

    /**
     * mGlHelper is released but kept, and onSurfaceCreated replaces it. The frame buffer manager
     * is nulled and recreated there too.
     */
    private void releaseGl() {
        deleteFrameResources();

        if (mGlHelper != null) {
            mGlHelper.release();
        }

        if (mFrameBufferManager != null) {
            mFrameBufferManager.release();
            mFrameBufferManager = null;
        }
    }

    /**
     * Fallback used when the preview size is unknown. It passes surface height before width, the
     * same order as the raw fallback at the end of onDrawFrame.
     */
    private void drawCameraFrame() {
        // draw to the default frame buffer object
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mGlHelper.setViewport(mSurfaceSize[0], mSurfaceSize[1]);
        // draw frame
        mGlHelper.drawOesTexture(mOesTextureId, mSTMatrix, mSurfaceSize[1], mSurfaceSize[0], false);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Nothing is drawn until a SurfaceTexture exists and the camera is previewing.
        if (mSurfaceTexture == null || !CameraManager.getInstance().isPreviewing()) {
            return;
        }

        try {
            // Latches the newest camera image into the OES texture; a failed update leaves the
            // last image in place.
            mSurfaceTexture.updateTexImage();
        } catch (Exception e) {
            // a failed update keeps the previous frame
        }
        mSurfaceTexture.getTransformMatrix(mSTMatrix);
        // clean frame buffer
        mGlHelper.clear();

        Camera.Size size = CameraManager.getInstance().getPreviewSize();
        if (size == null) {
            // draw to the default frame buffer object
            drawCameraFrame();
            return;
        }
        // Orders the preview size so the short side comes first whatever the camera reports; a
        // 1280x720 preview gives 720 and 1280.
        int minVal = Math.min(size.width, size.height);
        int maxVal = Math.max(size.width, size.height);

        // Sizes the input buffers to the view surface, then reads back the dimensions the manager
        // settled on.
        mFrameBufferManager.configureInput(mSurfaceSize[0], mSurfaceSize[1]);

        int frameWidth = mFrameBufferManager.getInputWidth();
        int frameHeight = mFrameBufferManager.getInputHeight();

        int[] buffers = mFrameBufferManager.bindInputFramebuffer();
        // draw to off-screen frame buffer, flipped vertically
        mGlHelper.saveMatrix();
        mGlHelper.setViewport(mSurfaceSize[0], mSurfaceSize[1]);
        // The translate, scale and translate pair mirrors the frame vertically about its centre;
        // for a 720x1280 input the pivot is (360, 640).
        int offWidth = frameWidth / 2;
        int offHeight = frameHeight / 2;
        mGlHelper.translate((float) offWidth, (float) offHeight);
        mGlHelper.scale(1.0F, -1.0F, 1.0F);
        mGlHelper.translate((float) -offWidth, (float) -offHeight);
        mGlHelper.drawOesTexture(mOesTextureId, mSTMatrix, minVal, maxVal);
        mGlHelper.restoreMatrix();

        // Detection reads this input buffer back. The returned ARGB bytes are handed to the
        // portrait processor later in this frame, or are null when detection is off or the
        // readback failed.
        byte[] faceBitmap = mFaceDetecting ? detectFacesInFrame(buffers[0], frameWidth, frameHeight) : null;

        // A negative second buffer id ends the frame here with nothing drawn to the screen.
        if (buffers[1] < 0) {
            return;
        }

        int currentTexture = mFrameBufferManager.getInputTexture();
        int currentFb = mFrameBufferManager.getInputFramebuffer();
        // Compare mode shows the unprocessed input straight on screen and skips every effect.
        if (mCompareMode) {
            // draw to the default frame buffer object
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            mGlHelper.setViewport(mSurfaceSize[0], mSurfaceSize[1]);
            mGlHelper.drawTexture(currentTexture, identityMatrix, mSurfaceSize[0], mSurfaceSize[1], true);
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFb);
        // configureOutput returns true when the output size changed. Size-bound resources are then
        // freed so they are reallocated, and the beauty engine is rebound to output slot 1 at the
        // new size.
        boolean valueChanged = mFrameBufferManager.configureOutput(frameWidth, frameHeight);

        mFrameSize[0] = mFrameBufferManager.getOutputWidth();
        mFrameSize[1] = mFrameBufferManager.getOutputHeight();
        int firstTexture = mFrameBufferManager.getOutputTexture(0);
        int firstFb = mFrameBufferManager.getOutputFramebuffer(0);
        int targetWidth = mFrameSize[0];
        int targetHeight = mFrameSize[1];
        if (valueChanged) {
            deleteFrameResources();
            mBeautyEngine.setOutputBuffer(mFrameBufferManager.getOutputFramebuffer(1), mFrameBufferManager.getOutputTexture(1));
            mBeautyEngine.onSizeChanged(mFrameSize[0], mFrameSize[1]);
        }

        int outputFb;
        int outputTexture;
        // The face-swap path needs detected faces, an enabled cache, a mask texture, mFaceSwapOn
        // false and at least two consecutive face frames. It renders from the mask texture with
        // the readback size as input size.
        if (mFaces != null && mFaces.length != 0 && RealTimeCache.getInstance().isEnabled() && mFaceTexture != -1
                && !mFaceSwapOn && swapFrameCount >= 2) {
            int effectTexture = mBeautyEngine.renderFrame(mFaceTexture, identityMatrix, firstFb, firstTexture,
                    new int[]{mFrameBufferManager.getReadWidth(), mFrameBufferManager.getReadHeight()}, mFrameSize, 1.0F);
            // With background swap active and a background chosen, the portrait processor writes
            // into the input framebuffer, and the foreground filters then run on the input texture
            // instead of the effect output.
            if (portraitSwapper != null && portraitSwapActive && BackgroundSwapManager.getInstance().hasSelectedItem()) {
                portraitSwapper.processFrame(firstTexture, identityMatrix, mFrameSize[0], mFrameSize[1], mFrameSize[0], mFrameSize[1], currentFb, 1.0F, effectTexture, faceBitmap, mFrameBufferManager.getReadWidth(), mFrameBufferManager.getReadHeight());
                outputTexture = mBeautyEngine.applyForegroundFilters(currentTexture, currentFb);
            } else {
                outputTexture = mBeautyEngine.applyForegroundFilters(effectTexture, -1);
            }
            outputFb = mFrameBufferManager.getOutputFramebuffer(1);
        } else {
            int effectTexture = mBeautyEngine.renderFrame(currentTexture, identityMatrix, firstFb, firstTexture, mFrameSize, 1.0F);
            if (portraitSwapper != null && portraitSwapActive && BackgroundSwapManager.getInstance().hasSelectedItem()) {
                portraitSwapper.processFrame(firstTexture, identityMatrix, mFrameSize[0], mFrameSize[1], mFrameSize[0], mFrameSize[1], currentFb, 1.0F, effectTexture, faceBitmap, mFrameBufferManager.getReadWidth(), mFrameBufferManager.getReadHeight());
                outputTexture = mBeautyEngine.applyForegroundFilters(currentTexture, currentFb);
                outputFb = mFrameBufferManager.getOutputFramebuffer(1);
            } else {
                outputTexture = mBeautyEngine.applyForegroundFilters(effectTexture, -1);
                outputFb = mFrameBufferManager.getOutputFramebuffer(1);
                // Body reshape runs only on the plain path without background swap. It draws the
                // filtered texture into mOutputFb at frame size, and GlHelper.finish is called
                // before mOutputTexture becomes the source.
                if (outputTexture > 0 && isBodyReshapeActive()) {
                    ensureReshapeBuffers(mGlHelper, mFrameSize[0], mFrameSize[1], mFrameSize[0], mFrameSize[1]);
                    bodyReshaper.applyReshape(outputTexture, identityMatrix, false, mFrameSize[0], mFrameSize[1], mFrameSize[0], mFrameSize[1], mOutputFb);
                    GlHelper.finish();
                    outputTexture = mOutputTexture;
                    outputFb = mOutputFb;
                }
            }
        }

        // Capture composes from the final effect texture before the on-screen draw of the same
        // frame.
        if (mCapturing.get()) {
            captureFrame(outputTexture);
        }
        // Recording copies the finished frame into the mask buffer; the effect-path size is used,
        // as captured before any resize above.
        if (mEnableMask.get()) {
            updateMask(outputFb, targetWidth, targetHeight);
        }

        // Small copy 240 wide with the input aspect kept; a 720x1280 input gives 240x426 by
        // integer division.
        int rgrViewHeight = frameHeight * 240 / frameWidth;
        int rgrViewWidth = 240;

        ensureEffectBuffer(rgrViewWidth, rgrViewHeight);
        mBeautyEngine.onFrameRendered(mGlHelper, outputTexture, identityMatrix, mEffectFb, rgrViewWidth, rgrViewHeight);
        // render on-screen frame
        mGlHelper.saveMatrix();

        // When saving a capture straight to the gallery, the on-screen draw is nearly transparent
        // for that one frame; clearing mCapturing right after limits it to a single frame.
        if (mCapturing.get() && saveToGallery) {
            mGlHelper.setAlpha(0.001f);
        }
        mCapturing.set(false);
        // draw to the default frame buffer object
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mGlHelper.setViewport(mSurfaceSize[0], mSurfaceSize[1]);
        // A non-positive output texture means the effect chain produced nothing, so the raw camera
        // texture is drawn instead.
        if (outputTexture > 0) {
            mGlHelper.drawTexture(outputTexture, identityMatrix, mFrameSize[0], mFrameSize[1], true);
        } else {
            mGlHelper.drawOesTexture(mOesTextureId, mSTMatrix, mSurfaceSize[1], mSurfaceSize[0], false);
        }
        mGlHelper.restoreMatrix();
    }


    /**
     * Allocated once at the first size seen; a new size takes effect only after
     * deleteFrameResources resets the handle.
     */
    private void ensureEffectBuffer(int frameWidth, int frameHeight) {
        if (mEffectTexture == -1) {
            mEffectTexture = GlHelper.createTexture(GLES20.GL_TEXTURE_2D);
            GlHelper.allocateTexture(mEffectTexture, GLES20.GL_TEXTURE_2D, frameWidth, frameHeight);
            mEffectFb = GlHelper.createFramebuffer(mEffectTexture);
        }
    }

    /**
     * Binds the source as read framebuffer and the mask as draw framebuffer, blits color
     * attachment 0 at the same size, then rebinds the default framebuffer.
     */
    private void copyToMask(int sourceFb, int frameWidth, int frameHeight) {
        ensureMaskBuffer(frameWidth, frameHeight);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, sourceFb);
        GLES20.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, mMaskFb);

        GLES20.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, sourceFb);
        GLES30.glReadBuffer(GLES20.GL_COLOR_ATTACHMENT0);
        GLES30.glBlitFramebuffer(0, 0, frameWidth, frameHeight, 0, 0, frameWidth, frameHeight, GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void ensureMaskBuffer(int frameWidth, int frameHeight) {
        if (mMaskTexture == -1) {
            mMaskTexture = GlHelper.createTexture(GLES20.GL_TEXTURE_2D);
            GlHelper.allocateTexture(mMaskTexture, GLES20.GL_TEXTURE_2D, frameWidth, frameHeight);
            mMaskFb = GlHelper.createFramebuffer(mMaskTexture);
        }
    }

    /**
     * Copies the frame into the mask texture, then posts it with its size to the beauty engine for
     * the recorder.
     */
    public void updateMask(int sourceFb, int frameWidth, int frameHeight) {
        copyToMask(sourceFb, frameWidth, frameHeight);
        if (mBeautyEngine != null) {
            mBeautyEngine.postEvent(frameWidth, frameHeight, mMaskTexture);
        }
    }

    /**
     * Loaded only when the "water_mark" setting is 1, which is also its default. The bitmap is
     * recycled after upload, while its size is kept for composition.
     */
    private void loadWaterMark() {
        if (mWaterMarkTextureId == -1) {
            boolean needWaterMark = PrefsManager.getInstance(getContext()).getIntOrDefault("water_mark", 1, PrefsManager.PrefsType.SETTING) == 1;
            if (needWaterMark) {
                Bitmap bitmap = ImageFileUtils.decodeDensityBitmap(getContext().getResources(), R.drawable.moji_logo);
                mWaterMarkTextureId = TextureLoader.loadTexture(bitmap, -1);
                mWaterMarkSize[0] = bitmap.getWidth();
                mWaterMarkSize[1] = bitmap.getHeight();
                bitmap.recycle();
            }
        }
    }

    private void releaseWaterMark() {
        if (mWaterMarkTextureId != -1) {
            GlHelper.deleteTextures(new int[]{mWaterMarkTextureId});
            mWaterMarkTextureId = -1;
        }
    }

    /**
     * Full-screen mode uses the surface's height to width ratio, so a 1080x2340 surface gives
     * about 2.17; other modes use the layout's fixed ratio. It reads previewLayoutHelper, which
     * setRatio creates.
     */
    public float getRatioValue() {
        float mRatio = 0.0f;
        if (previewLayoutHelper.isLevelFull()) {
            mRatio = (float) mSurfaceSize[1] / mSurfaceSize[0];
        } else {
            mRatio = previewLayoutHelper.getRatioValue();
        }

        return mRatio;
    }


    /**
     * Called on the GL thread from onDrawFrame. A positive texture is composed with the identity
     * matrix; otherwise the raw OES texture is composed with the camera transform. In gallery mode
     * the shot is saved only for a live bitmap with exactly one detected face; otherwise the
     * callback gets it on the UI thread. Shot faces and the watermark texture are dropped
     * afterwards.
     */
    public void captureFrame(int texture) {
        mShooting.set(true);
        loadWaterMark();
        Bitmap bitmap;
        if (texture > 0) {
            bitmap = mGlHelper.composeFrame(texture, mWaterMarkTextureId, identityMatrix, mWaterMarkSize, mFrameSize, false, mOrientation, getRatioValue());
        } else {
            bitmap = mGlHelper.composeFrame(mOesTextureId, mWaterMarkTextureId, mSTMatrix, mWaterMarkSize, mFrameSize, true, mOrientation, getRatioValue());
        }
        mGlHelper.finishCompose();
        mShooting.set(false);

        final CaptureData shot = new CaptureData(bitmap, mOrientation, saveToGallery);
        File file = new File(MediaFileUtils.newImagePath());
        shot.setPaths(file.getParent(), file.getName(), AppConfig.cacheDir);
        shot.detectFaces(mFacesForShot);
        if (this.saveToGallery) {
            if (bitmap != null && !bitmap.isRecycled() && shot.getFaceCount() == 1) {
                shot.saveCapture(mContext);
            }
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mShotFrameCallback != null && shot != null) {
                        mShotFrameCallback.onShot(shot);
                    }
                }
            });
        }
        clearShotFaces();
        releaseWaterMark();
    }

    // maps detector points into the orientation of the face mask input
    private float[] transformFacePoints(float[] inP, int width, int height) {

        boolean isFrontCamera = false;
        if (CameraManager.getInstance().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            isFrontCamera = true;
        }

        int orientation = mBeautyEngine.getOrientation();
        float[] outP;
        switch (orientation) {
            case 0:
                outP = new float[inP.length];
                if (isFrontCamera) {
                    for (int i = 0; i < inP.length; i += 2) {
                        outP[i] = inP[i + 1];
                        outP[i + 1] = height - inP[i];
                    }
                } else {
                    for (int i = 0; i < inP.length; i += 2) {
                        outP[i] = width - inP[i + 1];
                        outP[i + 1] = inP[i];
                    }
                }
                return outP;
            case 1:
                if (isFrontCamera) {
                    break;
                }
                outP = new float[inP.length];
                for (int i = 0; i < inP.length; i += 2) {
                    outP[i] = width - inP[i];
                    outP[i + 1] = height - inP[i + 1];
                }
                return outP;
            case 2:
                outP = new float[inP.length];
                if (isFrontCamera) {
                    for (int i = 0; i < inP.length; i += 2) {
                        outP[i] = width - inP[i + 1];
                        outP[i + 1] = inP[i];
                    }
                } else {
                    for (int i = 0; i < inP.length; i += 2) {
                        outP[i] = inP[i + 1];
                        outP[i + 1] = height - inP[i];
                    }
                }
                return outP;
            case 3:
                if (isFrontCamera) {
                    outP = new float[inP.length];
                    for (int i = 0; i < inP.length; i += 2) {
                        outP[i] = width - inP[i];
                        outP[i + 1] = height - inP[i + 1];
                    }
                    return outP;
                }
                break;
            default:
                break;
        }
        return inP;
    }

    /**
     * Reads the input buffer back as ARGB, converts it to NV21, and rotates it 90 degrees for
     * camera id 1 and 270 for others. The detector therefore gets height and width swapped. The
     * faces then drive face-swap masks, beauty engine face data, the UI and camera focus. Returns
     * the ARGB bytes, or null if the readback failed.
     */
    private byte[] detectFacesInFrame(int frameBufferId, int frameWidth, int frameHeight) {
        mFrameBufferManager.initReadBackBuffers(frameWidth, frameHeight);
        byte[] argbData = mFrameBufferManager.readPixels(frameBufferId, frameWidth, frameHeight);
        if (argbData == null) {
            return null;
        }

        int tempWidth = mFrameBufferManager.getReadWidth();
        int tempHeight = mFrameBufferManager.getReadHeight();
        byte[] yuvData = YuvEncodeJni.getInstance().argbToYuv(argbData, tempWidth, tempHeight, tempWidth * 4, ImageFormat.NV21);
        byte[] rotatedYuv = YuvEncodeJni.getInstance().rotateYuv(yuvData, ImageFormat.NV21, tempWidth, tempHeight,
                CameraManager.getInstance().getCameraId() == 1 ? 90 : 270,
                true, false);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mFaces = FaceDetectApi.faceDetectYUV(rotatedYuv, tempHeight, tempWidth, mBeautyEngine.getOrientation());

        if (mFaces != null && mFaces.length != 0) {
            // The first face's gender picks the selected tab in the real-time cache.
            RealTimeCache.getInstance().setSelectedTab(mFaces[0].gender);
        }

        // Stays -1 unless the single-face mask path picks a face; passed to setRealtimeParam.
        int index = -1;
        if (RealTimeCache.getInstance().isEnabled()) {
            if (mFaces != null && mFaces.length != 0) {
                noFaceFrames = 0;
                faceLost = false;
                if (!mFaceSwapOn) {
                    swapFrameCount++;
                    byte[] maskData;
                    synchronized (LOCKFACE) {
                        // In multi-face mode each call takes the previous output as input, so
                        // masks for all faces accumulate in one buffer.
                        if (!realtimeMos) {
                            FaceInfo[] faces = mFaces;
                            int faceNum = faces.length;
                            maskData = argbData;
                            for (int m = 0; m < faceNum; m++) {
                                maskData = FaceSwapImplJni.getFaceMask(tempWidth, tempHeight, maskData, transformFacePoints(faces[m].points, tempWidth, tempHeight));
                            }
                        } else {
                            // Single-face mode masks the face nearest the previously tracked one,
                            // so the swap follows the same person between frames.
                            index = selectFace(mFaces);
                            maskData = FaceSwapImplJni.getFaceMask(tempWidth, tempHeight, argbData, transformFacePoints(mFaces[index].points, tempWidth, tempHeight));
                        }
                    }
                    // Passing the current id makes the loader reuse the existing texture after the
                    // first upload.
                    mFaceTexture = TextureLoader.loadTexture(ByteBuffer.wrap(maskData), tempWidth, tempHeight, mFaceTexture);
                }
            } else {
                // With no faces the counter restarts, so the swap path waits two frames after
                // faces return; selectFace also resets the tracked centre to (-1, -1).
                swapFrameCount = 0;
                selectFace(mFaces);
            }
            // Shown once, the first time two or more faces appear while single-face mode is on.
            if (mFaces != null && mFaces.length >= 2 && realtimeMos && !tipShown) {
                tipShown = true;
                showTrySwitchTip();
            }
        } else {
            // Disabled face swap resets all per-frame swap counters and flags.
            noFaceFrames = 0;
            swapFrameCount = 0;
            faceLost = false;
            mFaceSwapOn = false;
        }

        // During capture, faces are scaled from readback size to frame size; a 720-wide frame read
        // back at 360 gives a factor of 2.0.
        if (mCapturing.get()) {
            scaleFaces(mFaces, (float) frameWidth / tempWidth);
        }

        mBeautyEngine.setFaceInfos(mFaces, tempWidth, tempHeight, frameWidth, frameHeight);
        mBeautyEngine.setRealtimeParam(index);
        // Sends the faces to the UI handler under message code 2002 and lets the camera handler
        // refocus on them.
        mUIHandler.obtainMessage(2002, mFaces).sendToTarget();
        if (mCameraHandler != null) {
            mCameraHandler.onFacesDetected(mFaces);
        }
        frameProcessed = true;
        return argbData;
    }

    // picks the face closest to the previously selected one
    private int selectFace(FaceInfo[] faces) {
        int index;
        if (faces != null && faces.length != 0) {
            if (faces.length == 1) {
                index = 0;
                mFaceCenter.x = faces[0].getFaceRect().centerX();
                mFaceCenter.y = faces[0].getFaceRect().centerY();
            } else {
                double minDis = Integer.MAX_VALUE;
                index = 0;
                for (int i = 0; i < faces.length; i++) {
                    double dis = distance(mFaceCenter.x, mFaceCenter.y, faces[i].getFaceRect().centerX(), faces[i].getFaceRect().centerY());
                    if (minDis > dis) {
                        index = i;
                        minDis = dis;
                    }
                }
                mFaceCenter.x = faces[index].getFaceRect().centerX();
                mFaceCenter.y = faces[index].getFaceRect().centerY();
            }
        } else {
            mFaceCenter.x = -1;
            mFaceCenter.y = -1;
            index = -1;
        }
        return index;
    }

    /**
     * Euclidean distance using int differences and squares.
     */
    private double distance(int x1, int y1, int x2, int y2){
        int xC = x1-x2;
        int yC = y1-y2;
        return Math.sqrt(xC*xC+yC*yC);
    }

    /**
     * Fills only index 0 of mFacesForShot with the first face's points and rectangle multiplied by
     * the factor; the other array slots stay null. Null or empty input leaves mFacesForShot
     * unchanged.
     */
    private void scaleFaces(FaceInfo[] faces, float scaleValue) {
        if (faces == null || faces.length == 0) {
            return;
        }
        int pointCount = faces[0].points.length;
        mFacesForShot = new FaceInfo[faces.length];
        mFacesForShot[0] = new FaceInfo();
        mFacesForShot[0].points = new float[pointCount];
        for (int i = 0; i < faces[0].points.length; i++) {
            mFacesForShot[0].points[i] = faces[0].points[i] * scaleValue;
        }
        mFacesForShot[0].faceRect = new Rect((int) (faces[0].getFaceRect().left * scaleValue), (int) (faces[0].getFaceRect().top * scaleValue),
                (int) (faces[0].getFaceRect().right * scaleValue), (int) (faces[0].getFaceRect().bottom * scaleValue));
        mFacesForShot[0].pointsNum = faces[0].pointsNum;
    }

    private void clearShotFaces() {
        mFacesForShot = null;
    }

    /**
     * Arms a single capture for the next drawn frame and tells the beauty engine that face info
     * for it is pending.
     */
    public synchronized void capture(ShotCallback cb) {
        mShotFrameCallback = cb;
        mCapturing.set(true);
        if (mBeautyEngine != null) {
            mBeautyEngine.setFaceInfoPending(true);
        }
    }

    @Override
    public synchronized void enableMask() {
        mEnableMask.set(true);
    }

    /**
     * The flag clears at once, while the mask texture and framebuffer are deleted on the GL
     * thread, where they were created.
     */
    @Override
    public synchronized void clearMask() {
        mEnableMask.set(false);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mMaskTexture != -1) {
                    GlHelper.deleteTextures(new int[]{mMaskTexture});
                    mMaskTexture = -1;
                }
                if (mMaskFb != -1) {
                    GlHelper.deleteFramebuffers(new int[]{mMaskFb});
                    mMaskFb = -1;
                }
            }
        });
    }

    /** True while frames are handed to the video recorder. */
    @Override
    public boolean isRecording() {
        return mEnableMask.get();
    }

    /**
     * Builds a new PreviewLayout, sizes the view to screen width and asks for a new layout pass,
     * which onMeasure answers from mSurfaceSize.
     */
    public void setRatio() {
        previewLayoutHelper = new PreviewLayout(getContext());
        Log.d(TAG, "setRatio wh=" + getMeasuredWidth() + "x" + getMeasuredHeight() + "," + getWidth() + "x" + getHeight());
        resizeView(ScreenUtils.getScreenWidth(getContext()));
        requestLayout();
    }

    public void setUIHandler(PhotoCameraActivity.CameraHandler uiHandler) {
        mUIHandler = uiHandler;
    }

    public void disableRealtimeMos() {
        synchronized (LOCKFACE) {
            realtimeMos = false;
        }
    }

    /**
     * In single-face mode the tracked centre jumps to the next face in detection order, wrapping
     * round; with three faces and face 2 tracked, face 0 is next. In multi-face mode the call
     * switches to single-face mode instead.
     */
    public void switchMosFace() {
        synchronized (LOCKFACE) {
            if (realtimeMos) {
                if (mFaces != null && mFaces.length != 0) {
                    int newIndex = (selectFace(mFaces) + 1) % mFaces.length;
                    mFaceCenter.x = mFaces[newIndex].getFaceRect().centerX();
                    mFaceCenter.y = mFaces[newIndex].getFaceRect().centerY();
                }
            } else {
                realtimeMos = true;
            }
        }
    }

    /**
     * Posted to the UI handler because detection calls it on the GL thread; shows a centred short
     * toast with a white shadowed label.
     */
    private void showTrySwitchTip() {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                TextView t = new TextView(mContext);
                t.setText(R.string.try_switch_faceswap);
                t.setTextColor(Color.WHITE);
                t.setTextSize(14);
                t.setShadowLayer(2, 0, 0, mContext.getColor(R.color.color_preview_text_shader));
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                t.setLayoutParams(params);
                Toast toast = new Toast(mContext);
                toast.setView(t);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Ignores the parent's specs and reports the size resizeView computed, which stays 0x0 until
     * setRatio has run.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mSurfaceSize[0], mSurfaceSize[1]);
    }

    /**
     * The 1:1 layout uses screen width minus both side edges, with a 4:3 height taken from
     * previewLayoutConfig, and shifts the view up by half the extra height. A width of 1000 gives
     * height 1333 and a margin of top edge minus 166. Full mode uses screen height; 4:3 and wide
     * modes use the 4:3 height. In any other mode the previous height stays.
     */
    private void resizeView(int viewWidth) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        if (previewLayoutHelper.isRatio1to1()) {
            mSurfaceSize[0] = ScreenUtils.getScreenWidth(getContext()) - previewLayoutHelper.getLeftEdge() * 2;
            mSurfaceSize[1] = (int) (mSurfaceSize[0] * previewLayoutConfig.getRatioValue());
            int topMargin = previewLayoutHelper.getTopEdge() - (mSurfaceSize[1] - mSurfaceSize[0]) / 2;

            lp.topMargin = topMargin;
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else {
            lp.gravity = Gravity.TOP;

            mSurfaceSize[0] = viewWidth;
            if (previewLayoutHelper.isLevelFull()) {
                mSurfaceSize[1] = ScreenUtils.getScreenHeight(getContext());
                lp.topMargin = previewLayoutHelper.getTopEdge();
            } else if (previewLayoutHelper.isRatio4to3() || ScreenUtils.isWideRatio(previewLayoutHelper.getRatioValue())) {
                mSurfaceSize[1] = (int) (mSurfaceSize[0] * previewLayoutConfig.getRatioValue());
                lp.topMargin = previewLayoutConfig.getTopEdge();
            }
        }
        lp.width = mSurfaceSize[0];
        lp.height = mSurfaceSize[1];
        setLayoutParams(lp);
        Log.d(TAG, "onViewResize=,size:" + mSurfaceSize[0] + "x" + mSurfaceSize[1] + ",top:" + lp.topMargin + ",lp.gravity:" + lp.gravity);
    }

    /**
     * Each new camera image schedules a render. The first image after a switch, while not paused,
     * ends the switch and clears the awaiting flag so only one frame does so.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
        if (!mPaused && mModeFlags.isAwaitingFrame()) {
            mModeFlags.clearAwaitingFrame();
            Log.d(TAG, "exitSwitching & endSwitch");
            endSwitch();
        }
    }

    /**
     * Drops any queued focus request so only the latest point is handled on the camera thread.
     */
    public void focusAt(float x, float y) {
        if (mCameraHandler != null) {
            mCameraHandler.removeMessages(CameraHandler.MSG_AF);
            Message msg = mCameraHandler.obtainMessage(CameraHandler.MSG_AF);
            msg.obj = new PointF(x, y);
            mCameraHandler.sendMessage(msg);
        }
    }

    /**
     * Drops any queued exposure change so rapid slider updates collapse to the latest value.
     */
    public void setExposure(float value) {
        if (mCameraHandler != null) {
            mCameraHandler.removeMessages(CameraHandler.MSG_EXPOSURE);
            Message msg = mCameraHandler.obtainMessage(CameraHandler.MSG_EXPOSURE);
            msg.obj = value;
            mCameraHandler.sendMessage(msg);
        }
    }


    @Override
    public void setVideoHandler(Handler handler) {
        if (mBeautyEngine != null) {
            mBeautyEngine.setHandler(handler);
        }
    }

    @Override
    public void setVideoSurfaceRecording(boolean isVideoSurfaceRecording) {
        if (mBeautyEngine != null) {
            mBeautyEngine.setProcessing(isVideoSurfaceRecording);
        }
    }

    @Override
    public boolean isBeautyReady() {
        return mBeautyEngine == null ? false : mBeautyEngine.isReady();
    }

    @Override
    public void setConditionVariable(ConditionVariable cond) {
        if (mBeautyEngine != null) {
            mBeautyEngine.setInitCondition(cond);
        }
    }

    public void setGifManager(GifManager gifManager) {
        mGifManager = gifManager;
    }

    /**
     * Sets saturation to 113 for the back camera and 0 otherwise before the engine processes the
     * still frame.
     */
    public void processShot(byte[] data, int width, int height, BeautyShotProcessor.FrameCallback cb, int backCameraOrientation) {
        if (mBeautyEngine != null) {
            if (CameraManager.getInstance().getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mBeautyEngine.setBeautyParam("beauty_shot_saturation", 113);
            } else {
                mBeautyEngine.setBeautyParam("beauty_shot_saturation", 0);
            }
            mBeautyEngine.processFrame(data, width, height, cb, backCameraOrientation);
        }
    }

    /**
     * Raw preview bytes feed body detection and hand gesture detection. When a reshaper exists but
     * preview is not running, the early return skips gesture detection too.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (bodyReshaper != null) {
            if (mSurfaceTexture == null || !CameraManager.getInstance().isPreviewing()) {
                return;
            }
            bodyReshaper.feedFrame(data, CameraManager.getInstance().getCameraId());
        }
        if (mBeautyEngine != null && mHandGestureDetector != null) {
            mBeautyEngine.onHandDetected(mHandGestureDetector.detect(data));
        }
    }

    /**
     * All five conditions must hold, including a completed detection pass, before onDrawFrame
     * applies body reshape.
     */
    public boolean isBodyReshapeActive() {
        return bodyReshaper != null && bodyReshaper.isDetecting() && bodyReshaper.hasBody() && mReshapeScheme && frameProcessed;
    }

    /**
     * Sums the stored level of every body key, using its default when unset; a sum of 0 turns the
     * scheme off.
     */
    private void updateReshapeScheme() {
        int reshapeSum = 0;
        for (int i = 0; i < realtime_body_reshape_key.length; i++) {
            reshapeSum = reshapeSum + PrefsManager.getInstance(mContext).getIntOrDefault(realtime_body_reshape_key[i], realtime_body_reshape_val[i], PrefsManager.PrefsType.SETTING);
        }
        if (reshapeSum == 0) {
            mReshapeScheme = false;
        } else {
            mReshapeScheme = true;
        }
    }

    private void applyReshapeLevel() {
        setReshapeLevel(null);
    }

    /**
     * A null key, as passed by applyReshapeLevel, applies the stored values unchanged. Changing
     * the all-body key copies its level to every part. Changing the index-5 key copies it only to
     * parts stored at 0 or below. Thigh is halved in the first case and otherwise lowered by 50,
     * so an all-body level of 60 gives thigh 30 and a stored 70 gives 20. The sum sets
     * mReshapeScheme, and it is 0 while the reshaper is not detecting.
     */
    private void setReshapeLevel(String key) {
        boolean bodyChange = AppConfig.bodyLevelKeys[0].equalsIgnoreCase(key);
        boolean headNeckChange = AppConfig.bodyLevelKeys[5].equalsIgnoreCase(key);
        int allBodyLevel = 0;
        if (bodyChange || headNeckChange) {
            allBodyLevel = PrefsManager.getInstance(mContext).getIntOrDefault(realtime_body_reshape_key[0], realtime_body_reshape_val[0], PrefsManager.PrefsType.SETTING);
        }

        int ALL_BODY = 0;
        int BODY = 1;
        int LEG = 2;
        int WAIST = 3;
        int THIGH = 4;
        int BOOBS = 5;

        int reshapeSum = 0;
        if (bodyReshaper != null && bodyReshaper.isDetecting()) {
            for (int i = 0; i < realtime_body_reshape_key.length; i++) {
                int val = PrefsManager.getInstance(mContext).getIntOrDefault(realtime_body_reshape_key[i], realtime_body_reshape_val[i], PrefsManager.PrefsType.SETTING);
                int type;
                if (bodyChange || (headNeckChange && val <= 0)) {
                    val = allBodyLevel;
                }
                String key_now = realtime_body_reshape_key[i];
                // Parts are matched by key string, and any key not listed falls to the all-body
                // type.
                switch (key_now) {
                    case "body_stature_level":
                        type = BODY;
                        break;
                    case "body_thin_leg_level":
                        type = LEG;
                        break;
                    case "body_thin_waist_level":
                        type = WAIST;
                        break;
                    case "body_breast_level":
                        type = BOOBS;
                        break;
                    case "body_thigh_level":
                        type = THIGH;
                        if (bodyChange) {
                            val = val / 2;
                        } else {
                            val -= 50;
                        }
                        break;
                    case "all_body_level":
                    default:
                        type = ALL_BODY;
                        break;
                }
                bodyReshaper.setLevel(type, (float) val);
                reshapeSum += val;
            }
        }
        if (reshapeSum == 0) {
            mReshapeScheme = false;
        } else {
            mReshapeScheme = true;
        }

    }

    /**
     * All three textures are allocated together at frame size, and only mOutputTexture is checked,
     * so they stay in step until deleteFrameResources resets them.
     */
    private void ensureReshapeBuffers(GlHelper glHelper, int frameWidth, int frameHeight, int outputWidth, int outputHeight) {
        if (mOutputTexture == -1) {
            mBodyTexture = GlHelper.createTexture(GLES20.GL_TEXTURE_2D);
            GlHelper.allocateTexture(mBodyTexture, GLES20.GL_TEXTURE_2D, frameWidth, frameHeight);
            mBodyFb = GlHelper.createFramebuffer(mBodyTexture);

            mRenderedTexture = GlHelper.createTexture(GLES20.GL_TEXTURE_2D);
            GlHelper.allocateTexture(mRenderedTexture, GLES20.GL_TEXTURE_2D, frameWidth, frameHeight);

            mOutputTexture = GlHelper.createTexture(GLES20.GL_TEXTURE_2D);
            GlHelper.allocateTexture(mOutputTexture, GLES20.GL_TEXTURE_2D, frameWidth, frameHeight);
            mOutputFb = GlHelper.createFramebuffer(mOutputTexture);
        }
    }

    /**
     * Checks for a surface on the caller and again on the GL thread, since a pause may release it
     * in between.
     */
    public void requestPortraitBgSwap() {
        if (mSurfaceTexture == null) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mSurfaceTexture == null) {
                    return;
                }
                startPortraitBgSwap();
            }
        });
    }

    private void startHandGesture(int width, int height) {
        if (mHandGestureDetector != null) {
            mHandGestureDetector.start(mContext, width, height);
        }
    }

    private void stopHandGesture() {
        if (mHandGestureDetector != null) {
            mHandGestureDetector.stop();
        }
    }

    /**
     * Refused while a background is selected, so background swap and body detection do not run
     * together. It restarts the detector at preview size and re-applies the stored levels.
     */
    private void startBodyDetect(int w, int h) {
        synchronized (LOCKBODY) {
            if (BackgroundSwapManager.getInstance().hasSelectedItem()) {
                Log.d(TAG, "startBodyDetect while is in bgswap mode");
                return;
            }
            if (bodyReshaper != null) {
                bodyReshaper.stop();
                bodyReshaper.start(w, h);
                applyReshapeLevel();
            }
            Log.d(TAG, "startBodyDetect");
        }
    }

    private void stopBodyDetect() {
        synchronized (LOCKBODY) {
            if (bodyReshaper != null) {
                bodyReshaper.stop();
            }
            Log.d(TAG, "stopBodyDetect");
        }
    }

    /**
     * With a background chosen, stops body detection and clears any pending request first. The
     * portrait processor loads its models on a pool thread, so it becomes active some frames later.
     */
    private void startPortraitBgSwap() {
        if (BackgroundSwapManager.getInstance().hasSelectedItem()) {
            stopBodyDetect();
            bodyDetectPending = false;
        }
        if (portraitSwapper != null) {
            stopPortraitBgSwap();
        }
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCKBODY) {
                    Log.d(TAG, "startPortraitBgSwap");
                    portraitSwapper = new PortraitProcessor(mContext);
                    portraitSwapper.initModel(ModelCopier.getSyronixModelsDir(mContext));
                    portraitSwapper.setCameraId(CameraManager.getInstance().getCameraId());
                    portraitSwapActive = true;
                    Log.d(TAG, "startPortraitBgSwap end");
                }
            }
        });
    }

    /**
     * Releases and nulls the processor under LOCKBODY, so it cannot overlap creation on the pool
     * thread.
     */
    private void stopPortraitBgSwap() {
        synchronized (LOCKBODY) {
            if (portraitSwapper != null) {
                portraitSwapper.release();
            }
            portraitSwapper = null;
            portraitSwapActive = false;
            Log.d(TAG, "stopPortraitBgSwap end");
        }
    }

    public void setBodyOrientation(int orientation) {
        if (bodyReshaper != null) {
            bodyReshaper.setOrientation(orientation);
        }
    }

    public void setExitDialog(Dialog exit_dialog) {
        this.exit_dialog = exit_dialog;
    }

    /**
     * Runs camera work on the camera thread. It holds the view weakly so queued messages do not
     * keep it alive, and once clearView runs, each message returns early.
     */
    static class CameraHandler extends Handler {
        public static final int MSG_PAUSE = 0;
        public static final int MSG_RESUME = 1;
        public static final int MSG_STARTPREVIEW = 2;
        public static final int MSG_RELEASE = 3;
        public static final int MSG_SWITCHCAMERA = 5;
        public static final int MSG_AF = 6;
        public static final int MSG_AE = 7;
        public static final int MSG_FACE_FOCUS = 8;
        public static final int MSG_EXPOSURE = 9;
        private WeakReference<PhotoCameraGLRootView> mGLView;

        public CameraHandler(PhotoCameraGLRootView rootView, Looper looper) {
            super(looper);
            mGLView = new WeakReference<>(rootView);
        }

        /**
         * Called from detection on the GL thread. A face whose width is above the fixed fraction
         * of the surface width queues a focus on its centre when the camera is not already
         * focusing. Any face sets the focus area, and no face clears it.
         */
        public void onFacesDetected(FaceInfo[] faces) {
            if (faces != null && faces.length > 0 && faces[0].faceRect != null) {
                // refocus only on faces large enough relative to the preview width
                if (!CameraManager.getInstance().isFocusing() && mGLView.get() != null &&
                        mGLView.get().mSurfaceSize != null && faces[0].faceRect.width() * 1.0F / mGLView.get().mSurfaceSize[0] > 0.060185187F) {
                    removeMessages(MSG_FACE_FOCUS);
                    Message msg = obtainMessage(MSG_FACE_FOCUS, faces[0].faceRect.centerX(), faces[0].faceRect.centerY());
                    msg.sendToTarget();
                }
                CameraManager.getInstance().setFocusArea(faces[0].faceRect);
            } else {
                CameraManager.getInstance().setFocusArea(null);
            }
        }

        public void clearView() {
            mGLView.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            final PhotoCameraGLRootView view = mGLView.get();
            if (view == null) {
                Log.w("CameraOperateHandler", "CameraOperateHandler: glView is null");
                return;
            }
            switch (what) {
                case MSG_PAUSE:
                    break;
                // A failed open shows the exit dialog on the UI thread.
                case MSG_RESUME:
                    removeMessages(MSG_RESUME);

                    boolean isOpenCamera = CameraManager.getInstance().openCamera(CameraManager.getInstance().getCameraId());

                    if (!isOpenCamera) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.exit_dialog.show();
                            }
                        });
                    }
                    break;
                // The engine may be created here if this message runs before onSurfaceCreated
                // creates it. The preview is set up under LOCKCAMERA because the GL thread may
                // release the SurfaceTexture concurrently. Orientation is re-applied afterwards,
                // background swap is requested, pending body detection and hand gestures start at
                // preview size, and focus goes to the view centre.
                case MSG_STARTPREVIEW: {
                    removeMessages(MSG_STARTPREVIEW);
                    if (view.mBeautyEngine == null) {
                        view.mBeautyEngine = new BeautyEngine(view.mContext, view.mGifManager);
                    }
                    synchronized (LOCKCAMERA) {
                        if (view.mSurfaceTexture == null) {
                            Log.w("CameraOperateHandler", "CameraOperateHandler.startPreview: mSurfaceTexture is null");
                            return;
                        }
                        view.mSurfaceTexture.setOnFrameAvailableListener(view);
                        Camera.Size previewSize = CameraManager.getInstance().choosePreviewSize(view.mSurfaceSize);
                        if (previewSize != null) {
                            view.mSurfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
                            CameraManager.getInstance().startPreview(view.mContext, view.mSurfaceTexture, view.mSurfaceSize, previewSize);
                            CameraManager.getInstance().setPreviewCallback(view);
                        }
                    }
                    view.setOrientation(view.mOrientation);
                    Camera.Size mPSize = CameraManager.getInstance().getPreviewSize();
                    view.requestPortraitBgSwap();
                    if (view.bodyDetectPending && mPSize != null) {
                        view.startBodyDetect(mPSize.width, mPSize.height);
                    }
                    if (mPSize != null) {
                        view.startHandGesture(mPSize.width, mPSize.height);
                    }
                    view.focusAt(view.getWidth() / 2f, view.getHeight() / 2f);
                }
                break;
                case MSG_RELEASE: {
                    if (view == null) {
                        Log.w("CameraOperateHandler", "CameraOperateHandler.release: glView is null");
                        return;
                    }
                    removeMessages(MSG_RELEASE);
                }
                break;
                // The portrait processor learns the new camera id before the camera opens; a
                // failed open shows the exit dialog.
                case MSG_SWITCHCAMERA: {
                    removeMessages(MSG_SWITCHCAMERA);
                    int mFacing = CameraManager.getInstance().getCameraId();
                    int toFacing = CameraManager.getInstance().switchCameraId(mFacing);
                    if (view.portraitSwapper != null)
                        view.portraitSwapper.setCameraId(toFacing);
                    boolean isOpenToFacing = CameraManager.getInstance().openCamera(toFacing);
                    if (!isOpenToFacing) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.exit_dialog.show();
                            }
                        });
                    }
                    break;
                }
                // A touch focus schedules a reset to automatic focus 3 seconds later and drops
                // pending face-focus and focus messages, so a face refocus does not override the
                // touch.
                case MSG_AF: {
                    if (CameraManager.getInstance().isPreviewing() && msg.obj instanceof PointF) {
                        removeMessages(MSG_AE);
                        PointF point = (PointF) msg.obj;
                        CameraManager.getInstance().handleFocus(point.x, point.y, view.mUIHandler.getFocusView() != null ? view.mUIHandler.getFocusView().getFocusCallback() : null);
                        sendEmptyMessageDelayed(MSG_AE, 3000);
                    }
                    removeMessages(MSG_FACE_FOCUS);
                    removeMessages(MSG_AF);
                }
                break;
                case MSG_AE: {
                    removeMessages(MSG_AE);
                    if (CameraManager.getInstance().isPreviewing()) {
                        CameraManager.getInstance().cancelManualFocus();
                    }
                }
                break;

                // Centres summing to 0 or less are ignored; otherwise a focus request on the face
                // centre follows 200 ms later.
                case MSG_FACE_FOCUS: {
                    removeMessages(MSG_FACE_FOCUS);
                    final int faceCenterX = msg.arg1;
                    final int faceCenterY = msg.arg2;
                    if (faceCenterX + faceCenterY > 0) {
                        Message message = obtainMessage(MSG_AF);
                        message.obj = new PointF(faceCenterX, faceCenterY);
                        Log.d("CameraOperateHandler", "face Focus msg send");
                        sendMessageDelayed(message, 200);
                    }
                }
                break;
                case MSG_EXPOSURE:
                    removeMessages(MSG_EXPOSURE);
                    // The message object is a boxed Float set by setExposure.
                    float value = (Float) msg.obj;
                    CameraManager.getInstance().setExposure(value);
                    break;
                default:
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    /**
     * Receives the shot on the UI thread when captures are not saved straight to the gallery.
     */
    public interface ShotCallback {
        void onShot(CaptureData shot);
    }
}
