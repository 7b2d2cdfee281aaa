/*
 * Runs a portrait, front-camera capture screen that takes photos, records video segments and
 * encodes GIFs, then opens a review page for each result. Views, recorder, GIF encoder and camera
 * callbacks reach the activity through CameraHandler, either through its methods or through
 * numeric message codes. Because the handler holds the activity only by weak reference, it turns
 * every call into a no-op once the activity is gone or finishing. At most one review page lives in
 * captureController at a time, and each page's callback clears it and reverses the panel
 * animation. A photo is taken either from the GL preview or, when high quality is set and no
 * effect is active, from the camera as a full JPEG. That JPEG is converted, watermarked and saved
 * in shotCallback, which reports back through message 2003. onCreate must create the handler
 * before the views and recorder that use it, and onDestroy detaches the handler before releasing
 * the shared managers.
 */
package com.syronix.android.moji.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.syronix.android.aiphoto.R;
import com.syronix.android.faceswap.FaceSwapImplJni;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.faceswap.support.PrefsManager.PrefsType;
import com.syronix.android.gif.GifManager;
import com.syronix.android.moji.backgroundSwap.BackgroundSwapManager;
import com.syronix.android.moji.camera.BeautyShotProcessor;
import com.syronix.android.moji.camera.BestFaceFinder;
import com.syronix.android.moji.camera.CameraFocusView;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.camera.CaptureData;
import com.syronix.android.moji.camera.VideoRecorder;
import com.syronix.android.moji.faceu.FaceuRender;
import com.syronix.android.moji.faceu.FaceuStickerManager;
import com.syronix.android.moji.faceu.guide.GuideManager;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.FileScanner;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.MediaFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.image.WakeLockUtils;
import com.syronix.android.moji.modeui.PreviewLayout;
import com.syronix.android.moji.realtime.RealTimeCache;
import com.syronix.android.moji.realtime.RealTimeMultiView;
import com.syronix.android.moji.stat.CameraStat;
import com.syronix.android.moji.view.PhotoCameraGLRootView;
import com.syronix.android.moji.view.PhotoCameraRootView;
import com.syronix.android.util.FaceInfo;
import com.syronix.yuvUtil.YuvEncodeJni;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;

import java.io.File;
import java.lang.ref.WeakReference;

public class PhotoCameraActivity extends BaseCameraActivity {

    /**
     * Created in onCreate only when the launch intent has extras; it stays null otherwise, and
     * onDestroy uses that null to skip teardown.
     */
    private CameraHandler handler;
    private PhotoCameraGLRootView glRootView;
    private PhotoCameraRootView rootView;
    private VideoRecorder recorder;
    private CameraFocusView focusView;
    private GifManager gifManager;
    /**
     * The open review page, or null while the live camera is showing; each start method does
     * nothing while it is set, so only one page can exist at once.
     */
    private VideoCheckPage captureController;
    /**
     * Smile auto-capture latch: set when a smile fires the shutter and cleared by message 2004
     * when the photo review page closes.
     */
    private boolean smileTriggered;
    /**
     * Time in milliseconds of the last smile-triggered shot, used to keep triggers at least 1500
     * ms apart.
     */
    private long lastSmileTime;
    /**
     * Cleared when the activity is opened with a two-level entry extra, which stops the exit
     * statistic from being recorded on back press.
     */
    private boolean trackBackPress = true;

    // shows the recorded video for review
    private void startCapture() {
        // Reached from message 2001 after a successful recording; if a review page is already
        // open, the call is ignored.
        if (captureController == null) {
            captureController = new VideoResultPage(new NoOpVideoCheckCallback() {
                @Override
                public void onResult(boolean save) {
                    animatePanel(false);
                    captureController = null;
                    // The recording UI is reset when the video was saved or the normal theme is
                    // active; otherwise its recorded state is left as it is.
                    if (save || rootView.isNormalThemeActive()) {
                        rootView.resetRecording();
                    }
                }

                @Override
                public void removeOverlay() {
                    // Message 2005 makes the handler hide the system UI again.
                    handler.sendEmptyMessage(2005);
                }

                @Override
                public void setPanelShown(boolean show) {
                    if (show) {
                        // Any pending 2006 is removed first so only one timeout is queued; 2006
                        // then releases the wake lock after getRecordingProgress() milliseconds,
                        // e.g. a value of 3000 keeps the screen awake for three seconds.
                        handler.removeMessages(2006);
                        showProcessing();
                        handler.sendEmptyMessageDelayed(2006, rootView.getRecordingProgress());
                    } else {
                        hideProcessing();
                    }
                }
            });
            captureController.show(this, rootView, AppConfig.videoFilePath, rootView.getBottomIndex());
            // With the auto_save setting on, the page is asked to exit straight after being shown.
            if (PrefsManager.getInstance(getBaseContext()).getBooleanOrDefault("auto_save", false, PrefsType.SETTING)) {
                ((VideoResultPage) captureController).requestExit();
            }
            // The controls animate out, and only when that animation ends does the page get
            // setPanelShown(true) (see animatePanel).
            animatePanel(true);
        }
    }

    /**
     * Runs on the handler thread after the GIF encoder reports a finished file; type is passed
     * through to the GIF page unchanged.
     */
    private void startImportMode(final Uri uriFile, final int type) {
        if (captureController == null) {
            captureController = new GifCheckPage(new NoOpVideoCheckCallback() {
                @Override
                public void onResult(boolean save) {
                    animatePanel(false);
                    captureController = null;
                }
                @Override
                public void removeOverlay() {
                    handler.sendEmptyMessage(2005);
                }
            }, type);
            captureController.show(this, rootView, uriFile.getPath(), rootView.getBottomIndex());
            animatePanel(true);
            focusView.hideExposureBar();
        } else {
            if (rootView != null) {
                rootView.setEnabled(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // 111 is the request code openGallery uses; cancelled results and other codes are ignored.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            if (data != null) {
                // Size hints default to 1000 by 1000 when the gallery result carries none.
                int width = data.getIntExtra("width", 1000);
                int height = data.getIntExtra("height", 1000);
                final int renderType = data.getIntExtra("renderType", 0);
                // Only the realtime face-swap and background-swap modes are handled; any other
                // render type does nothing.
                final FaceuRender.RenderMode renderMode = FaceuRender.RenderMode.fromValue(renderType);
                if (renderMode == FaceuRender.RenderMode.REALTIME) {
                    // The chosen image is decoded asynchronously; the subscriber runs directly on
                    // the thread that delivers the result.
                    final DataSource<CloseableReference<CloseableImage>> dataSource = ImageFileUtils
                            .fetchDecodedBitmap(data.getData(), width, height, getApplicationContext());
                    dataSource.subscribe(new BaseBitmapDataSubscriber() {
                        @Override
                        protected void onNewResultImpl(final Bitmap source) {
                            if (source != null) {
                                // Face points come from the same result intent as the image and
                                // are handed to the GL view together with the bitmap;
                                // getFloatArrayExtra yields null when none were sent.
                                final float[] pts = data.getFloatArrayExtra("pts");
                                glRootView.setFaceSwapModel(source, pts);
                                rootView.openPanel("5");
                            }
                            // The data source is closed on both success and failure so the
                            // pipeline can release its references.
                            dataSource.close();
                        }
                        @Override
                        protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                            dataSource.close();
                        }
                    }, CallerThreadExecutor.getInstance());
                } else if (renderMode == FaceuRender.RenderMode.BACKGGROUND_SWAP) {
                    // The previous background and any guide are cleared before the new background
                    // is loaded.
                    BackgroundSwapManager.getInstance().clearSource();
                    GuideManager.getInstance().remove(null);
                    final int screenWidth = ScreenUtils.getScreenWidth(getApplicationContext());
                    final int screenHeight = ScreenUtils.getScreenHeight(getApplicationContext());
                    // Unlike the face-swap path, the bitmap is also fitted to the screen size.
                    final DataSource<CloseableReference<CloseableImage>> dataSource = ImageFileUtils
                            .fetchProcessedBitmap(data.getData(), width, height, screenWidth, screenHeight, getApplicationContext());
                    dataSource.subscribe(new BaseBitmapDataSubscriber() {
                        @Override
                        protected void onNewResultImpl(Bitmap source) {
                            if (source != null) {
                                glRootView.setBackgroundBitmap(source);
                                rootView.openPanel("6");
                            }
                            dataSource.close();
                        }
                        @Override
                        protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                            dataSource.close();
                        }
                    }, CallerThreadExecutor.getInstance());
                }
            }
        }
    }

    private void showProcessing() {
        // The wake lock is held while recording or processing; hideProcessing releases it, and
        // onPause does the same.
        WakeLockUtils.acquireWakeLock(this);
    }

    private void hideProcessing() {
        WakeLockUtils.releaseWakeLock();
    }

    /**
     * Hands the frame converted from a high-quality camera shot to the open photo review page;
     * nothing happens when no page is open or the page is not a PhotoResultPage.
     */
    private void setPreviewData(byte[] jpegData, int w, int h, int r) {
        if (captureController != null && captureController instanceof PhotoResultPage) {
            final PhotoResultPage resultPage = (PhotoResultPage) captureController;
            resultPage.imageData = jpegData;
            resultPage.imageWidth = w;
            resultPage.imageHeight = h;
            resultPage.imageRotation = r;
        }
    }

    /**
     * Opened from takePicture when auto_save is off; the capture supplies the file path shown on
     * the page.
     */
    private void startBeautyShot(final CaptureData capture) {
        if (captureController == null) {
            captureController = new PhotoResultPage(new NoOpVideoCheckCallback() {
                @Override
                public void onResult(boolean save) {
                    animatePanel(false);
                    captureController = null;
                    // 2004 clears the smile latch so smile auto-capture can fire again.
                    handler.sendEmptyMessage(2004);
                }

                @Override
                public void encodeFrame(byte[] jpegData, int w, int h, int r) {
                    // Frames the page encodes go through GL processing with shotCallback, which
                    // watermarks and saves them and then posts 2003 back to this page.
                    glRootView.processShot(jpegData, w, h, handler.shotCallback, r);
                }

                @Override
                public void removeOverlay() {
                    handler.sendEmptyMessage(2005);
                }
            }, capture);
            captureController.show(this, rootView, capture.getFilePath(), rootView.getBottomIndex());
            animatePanel(true);
        }
    }

    private void animatePanel(final boolean show) {
        rootView.animateControls(show, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The controller is checked again at the end because the page may have closed
                // while the animation ran.
                if (show && captureController != null) {
                    captureController.setPanelShown(true);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fullscreen and portrait are set before the content view is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final PrefsManager instance = PrefsManager.getInstance(getApplicationContext());
        // The stored capture mode is reset to NORMAL on every launch.
        instance.putInt("key_aiphoto_mode", PreviewLayout.CaptureMode.NORMAL.getCode(), PrefsType.SETTING);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_camera_aiphoto);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rootView = findViewById(R.id.view_root);
        final Intent intent = getIntent();
        // Without extras the activity finishes at once; super.onCreate is still called because an
        // Activity must call it before returning.
        if (intent == null || intent.getExtras() == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // The camera manager is shared, so the front camera is selected before any preview starts.
        CameraManager.getInstance().setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        handler = new CameraHandler(this);
        // The same handler is given to the background swap manager, the root view and later the GL
        // view and recorder, so all of them post into one queue.
        BackgroundSwapManager.getInstance().setHandler(handler);
        rootView.setUIHandler(handler);
        final View leftSurface = findViewById(R.id.surface_left);
        final View rightSurface = findViewById(R.id.surface_right);
        rootView.setPreviewViews(leftSurface, rightSurface);
        rootView.setRealtimeMultiListener(new RealTimeMultiView.SelectListener() {
            @Override
            public void onMultiSelected() {
                glRootView.disableRealtimeMos();
            }
            @Override
            public void onSingleSelected() {
                glRootView.switchMosFace();
            }
        });
        // The long-press hint is shown only once per install: the flag is stored first, then
        // message 2007 with arg1 1 and the string id in arg2 is sent after 100 ms.
        final boolean hintShown = PrefsManager.getInstance(this).getBooleanOrDefault("has_show_longpress", false, PrefsType.SETTING);
        if (!hintShown) {
            PrefsManager.getInstance(this).putBoolean("has_show_longpress", true, PrefsType.SETTING);
            final Message message = handler.obtainMessage(2007, 1, R.string.photo_longpress_record);
            handler.sendMessageDelayed(message, 100);
        }
        // Runs before glRootView is bound; it touches only rootView and the intent.
        applyEntryExtras();
        glRootView = findViewById(R.id.camera_preview);
        glRootView.setUIHandler(handler);
        glRootView.setRatio();
        final View coverView = findViewById(R.id.surface_cover);
        glRootView.setCoverView(coverView);
        glRootView.setExitDialog(createExitDialog());
        focusView = findViewById(R.id.focus_view);
        super.onCreate(savedInstanceState);
        focusView.setFocusCallback(new CameraFocusView.FocusCallback() {
            @Override
            public void onFocusRequested(float x, float y) {
                // The root view gets each tap first; only taps it does not handle and that fall
                // inside the preview area focus the camera. With a 1920-pixel screen height, a top
                // edge of 200 and a bottom edge of 300, y must lie between 200 and 1620.
                final boolean result = rootView.handleTouch(x, y);
                if (!result) {
                    if (CameraManager.getInstance().isPreviewing() && (x > handler.modeState.getLeftEdge())
                            && (x < ScreenUtils.getScreenWidth(getApplicationContext()) - handler.modeState.getRightEdge())
                            && (y > handler.modeState.getTopEdge())
                            && (y < ScreenUtils.getScreenHeight(getApplicationContext()) - handler.modeState.getBottomEdge())) {
                        focusView.showFocus(false, !rootView.isRealtimeMultiShown(), x, y);
                        glRootView.focusAt(x, y);
                    }
                }
            }
            @Override
            public void onHoldChanged(boolean held) {
                // While the focus control is held, hiding is scheduled with scheduleHide; on
                // release, scheduleHideOnRelease is used instead.
                if (held) {
                    focusView.scheduleHide(false);
                } else {
                    focusView.scheduleHideOnRelease(false);
                }
            }
            @Override
            public void onExposureChanged(float value) {
                glRootView.setExposure(value);
            }
        });
        // The recorder starts with the handler's current mode state; later mode changes replace it
        // through setMode.
        recorder = new VideoRecorder(glRootView, true, handler.modeState);
        recorder.setErrorHandler(handler);
        // GIF callbacks may arrive on other threads, so each one posts to the handler, which was
        // created on the main thread, before touching views.
        gifManager = new GifManager(new GifManager.Callback() {
            @Override
            public void onGifReady(final Uri uriFile, final int type) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startImportMode(uriFile, type);
                    }
                });
            }
            @Override
            public void onGifStart() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rootView.setEnabled(false);
                    }
                });
            }
            @Override
            public void onGifEnd() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rootView.setEnabled(true);
                    }
                });
            }
        });
        glRootView.setGifManager(gifManager);
        // Sticker, realtime and background lists are refreshed on a pool thread so onCreate does
        // not wait on them.
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                FaceuStickerManager.getInstance().refreshInstalled(getBaseContext(), true);
                RealTimeCache.getInstance().reloadCachedIds(getBaseContext(), true);
                BackgroundSwapManager.getInstance().refreshBackgrounds(getBaseContext(), true);
            }
        });
    }

    /**
     * Opens a menu named by the launch extras; without a two-level entry it leaves everything
     * unchanged and back-press tracking stays on.
     */
    private void applyEntryExtras() {
        final Intent intent = getIntent();
        final String twoLevelEntry = intent.getStringExtra("two_level_entry");
        if (TextUtils.isEmpty(twoLevelEntry)) {
            return;
        }
        trackBackPress = false;
        final String itemsString = intent.getStringExtra("three_level_entry");
        rootView.openMoreMenu(twoLevelEntry, itemsString);
    }

    public void unregisterSensor() {
        // Hides the system UI only when a GIF review page is open and its overlay is playing.
        if (captureController instanceof GifCheckPage && ((GifCheckPage) captureController).isOverlayPlaying()) {
            hideSystemUi();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open review page, unless that page is still processing, in which
        // case the press is ignored.
        if (captureController != null) {
            unregisterSensor();
            if (captureController.isProcessing()) {
                return;
            }
            captureController.setPanelShown(false);
        } else {
            // With no page open, an exit-recording confirmation or an open panel consumes the
            // press before the activity is allowed to finish.
            if (rootView.confirmExitRecording()) {
                return;
            }
            if (rootView.dismissPanels()) {
                return;
            }
            if (trackBackPress) {
                CameraStat.recordPhotoPageExit(this);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The focus view is reset each time the activity becomes visible.
        focusView.reset();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        rootView.setEnabled(true);
        rootView.refreshGallery();
        glRootView.resumePreview();
        // A video review page resumes playback after the activity returns to the foreground.
        if (captureController != null && captureController instanceof VideoResultPage) {
            final VideoResultPage resultPage = (VideoResultPage) captureController;
            resultPage.startPlayback();
        }
    }

    @Override
    protected void onPause() {
        // The preview is paused only if it is not already paused, and the wake lock is always
        // released before the activity pauses.
        if (!glRootView.isPaused()) {
            glRootView.pausePreview();
        }
        hideProcessing();
        super.onPause();
        if (captureController != null && captureController instanceof VideoResultPage) {
            final VideoResultPage resultPage = (VideoResultPage) captureController;
            resultPage.pausePlayback();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null handler means onCreate finished early and none of the components below were
        // created.
        if (handler == null) {
            return;
        }
        glRootView.release();
        recorder.destroy();
        gifManager.release();
        // The handler's activity reference and queued messages are cleared before it is dropped,
        // so a late shotCallback or message finds no activity and returns.
        handler.releaseActivity();
        handler.removeCallbacksAndMessages(null);
        handler = null;
        FaceuStickerManager.getInstance().release();
        RealTimeCache.getInstance().clearAll();
        BackgroundSwapManager.getInstance().destroy();
        rootView.resetState();
        focusView.cancelHide();
        YuvEncodeJni.release();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // The device orientation goes to both the GL view and the camera manager, whose rotation
        // takePicture reads when shooting.
        glRootView.setOrientation(orientation);
        CameraManager.getInstance().setRotation(orientation);
    }

    /**
     * Static so queued messages and callbacks do not keep the activity alive; every method fetches
     * the activity again and returns when it is gone or finishing.
     */
    public static class CameraHandler extends Handler {

        private WeakReference<PhotoCameraActivity> activityRef;
        /**
         * Current preview layout and capture mode; it decides the recording path, the tap-to-focus
         * bounds and whether smile capture applies.
         */
        private PreviewLayout modeState;
        /**
         * Set by each takePicture from the auto_save setting and read when 2003 arrives to end the
         * auto-save indicator.
         */
        private boolean autoSave;
        /**
         * Camera rotation saved when a high-quality picture arrives; shotCallback uses it to place
         * the watermark and when scanning the saved file.
         */
        private int rotation;
        /**
         * Receives a processed frame, optionally stamps the logo into the buffer, saves a cropped
         * JPEG and posts 2003 with the resulting uri.
         */
        private BeautyShotProcessor.FrameCallback shotCallback = new BeautyShotProcessor.FrameCallback() {
            @Override
            public void onFrameProcessed(byte[] jpegData, int w, int h, int r) {
                final PhotoCameraActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                Log.d("PhotoCameraActivity", "onBeautyShot w:" + w + ",h:" + h + ",jpegRotate:" + r);
                Log.d("PhotoCameraActivity", "onBeautyShot end BodyReshape");

                // add water mark
                final PrefsManager mPrefsMgr = PrefsManager.getInstance(activity);
                // The water_mark setting defaults to 1, so the logo is stamped unless the setting
                // holds another value.
                final int settingVal = mPrefsMgr.getIntOrDefault("water_mark", 1, PrefsType.SETTING);
                final boolean openwater = (settingVal == 1) ? true : false;
                if (openwater) {
                    final Bitmap bitmap28 = ImageFileUtils.decodeDensityBitmap(activity.getResources(), R.drawable.moji_logo);
                    int rotate = rotation;

                    int offsetX = 0;
                    int offsetY = 0;
                    final float screen = activity.glRootView.getRatioValue();
                    // Margins outside the screen's aspect ratio are worked out first. For w 1080,
                    // h 1920 and a ratio of 1.5, 1920/1080 is about 1.78, which exceeds 1.5, so
                    // offsetY is (1920 - 1620) / 2 = 150 and offsetX stays 0.
                    if (h * 1.0f / w > screen) {
                        offsetY = (h - (int) (w * screen)) / 2;
                    } else {
                        offsetX = (w - (int) (h / screen)) / 2;
                    }

                    // The logo is scaled to 20 percent of the visible width; in the example above
                    // that is 216 pixels.
                    final int size = (int) ((w - 2 * offsetX) * 0.2f);
                    final float scale = size * 1.0F / bitmap28.getWidth();
                    final Matrix matrix = new Matrix();
                    if (rotate % 180 != 0) { // swaps 90 and 270
                        rotate = (rotate + 180) % 360;
                    }
                    matrix.postScale(scale, scale);
                    matrix.postRotate(rotate);
                    // The scale and rotation are applied together, so at 90 or 270 degrees the
                    // logo bitmap's width and height are swapped.
                    final Bitmap bitmap = Bitmap.createBitmap(bitmap28, 0, 0, bitmap28.getWidth(), bitmap28.getHeight(), matrix, true);

                    // at 90 degrees the centered offsets are kept
                    if (rotate == 0) {
                        // At 0 degrees the logo sits at the bottom of the visible area, e.g. with
                        // h 1920, a 100-pixel logo and offsetY 150 it starts at y 1670.
                        offsetY = h - bitmap.getHeight() - offsetY;
                    } else if (rotate == 180) {
                        // At 180 degrees it moves to the right edge; at 270 degrees to the
                        // bottom-right corner.
                        offsetX = w - bitmap.getWidth() - offsetX;
                    } else if (rotate == 270) {
                        offsetX = w - bitmap.getWidth() - offsetX;
                        offsetY = h - bitmap.getHeight() - offsetY;
                    } else if (rotate != 90) {
                        // Any rotation other than the four right angles places the logo at the
                        // top-left of the full frame.
                        offsetX = 0;
                        offsetY = 0;
                    }
                    // The logo is drawn into jpegData in place, so the save below writes the
                    // stamped frame; both bitmaps are recycled afterwards.
                    FaceSwapImplJni.addWaterLogoNV21(w, h, jpegData, bitmap, offsetX, offsetY);
                    bitmap28.recycle();
                    bitmap.recycle();
                    Log.d("PhotoCameraActivity", "onBeautyShot addWaterLogoNV21");
                }

                // The uri stays null if saving throws, and 2003 is still sent so the review page
                // is told either way.
                Uri uri = null;
                try {
                    final String pathName = MediaFileUtils.newImagePath();

                    // The frame is cropped to the GL view's ratio value before it is written to a
                    // new image path, which then becomes the gallery thumbnail's target.
                    MediaFileUtils.saveCroppedJpeg(pathName, jpegData, w, h, activity.glRootView.getRatioValue(), 96);
                    final File file = new File(pathName);
                    activity.rootView.setGalleryPath(file.getAbsolutePath());
                    uri = FileScanner.scanFile(activity, file, rotation);
                } catch (Exception e) {

                }
                Log.d("PhotoCameraActivity", "onBeautyShot finish");
                final Message message = obtainMessage(2003, uri);
                message.sendToTarget();
            }
        };

        public CameraHandler(PhotoCameraActivity activity) {
            // The handler keeps only a weak reference and builds its first mode state from the
            // activity.
            activityRef = new WeakReference<>(activity);
            modeState = new PreviewLayout(activity);
        }

        public void releaseActivity() {
            // After this, every method and shotCallback sees a null activity and returns.
            activityRef.clear();
        }

        public CameraFocusView getFocusView() {
            // Returns null once the activity is gone or finishing.
            final PhotoCameraActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                return activity.focusView;
            }
            return null;
        }

        public boolean isActivityAlive() {
            final PhotoCameraActivity activity = activityRef.get();
            return activity != null && !activity.isFinishing();
        }

        public void goBack() {
            if (isActivityAlive()) {
                activityRef.get().onBackPressed();
            }
        }

        public void onCameraModeChanged(PreviewLayout.AspectRatio lastRatio, PreviewLayout.AspectRatio currentRatio) {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // A switch between paired aspect ratios passes false to prepareCameraSwitch; any other
            // change passes true.
            if (PreviewLayout.isSwitchPair(lastRatio, currentRatio)) {
                activity.glRootView.prepareCameraSwitch(false);
            } else {
                activity.glRootView.prepareCameraSwitch(true);
            }
            // The mode state is rebuilt from the activity and passed to the recorder and focus
            // view so both follow the new layout.
            modeState = new PreviewLayout(activity);
            if (activity.recorder != null) {
                activity.recorder.setMode(modeState);
            }
            if (activity.focusView != null) {
                activity.focusView.updateGifMode(modeState);
            }
        }

        public void onModeChanged(PreviewLayout lastState, PreviewLayout currentState) {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Unlike onCameraModeChanged, the state the caller supplies is adopted as it is.
            if (PreviewLayout.isModeSwitch(lastState, currentState)) {
                activity.glRootView.prepareModeSwitch(false);
            } else {
                activity.glRootView.prepareModeSwitch(true);
            }
            modeState = currentState;
            if (activity.recorder != null) {
                activity.recorder.setMode(modeState);
            }
            if (activity.focusView != null) {
                activity.focusView.updateGifMode(modeState);
            }
        }

        public void refreshPreview() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.glRootView.switchCamera();
        }

        /**
         * The capture menu calls map to the root view's busy state.
         */
        public void hideCaptureMenu() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.rootView.enterBusyState();
        }

        public void showCaptureMenu() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.rootView.exitBusyState();
        }

        public void resetEffects() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.glRootView.notifyBodyReshapeFocus();
        }

        public void hideOverlay() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // hideOverlay restores the beauty panel and showOverlay shrinks it, driven by messages
            // 3003 and 3002.
            activity.rootView.restoreBeautyPanel();
        }

        public void showOverlay() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.rootView.shrinkBeautyPanel();
        }

        public void startRecording() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // VIDEO and NORMAL both record video; in NORMAL the recorder is reset first, so each
            // press starts a new recording instead of adding a segment.
            if (modeState.getCaptureMode() == PreviewLayout.CaptureMode.VIDEO || modeState.getCaptureMode() == PreviewLayout.CaptureMode.NORMAL) {
                if (modeState.getCaptureMode() == PreviewLayout.CaptureMode.NORMAL) {
                    resetRecord();
                }
                Log.v("PhotoCameraActivity", "startVideoRecording");
                activity.recorder.incrementSegment();
                activity.recorder.startRecording(activity);
                activity.showProcessing();
                // Parameters are reported only when the root view is not already capturing: video
                // ones in VIDEO mode, photo retry ones in NORMAL.
                if (!activity.rootView.isCapturing()) {
                    if (modeState.getCaptureMode() == PreviewLayout.CaptureMode.VIDEO) {
                        activity.rootView.reportVideoParameters();
                    } else {
                        activity.rootView.reportPhotoRetryParameters(1);
                    }
                }
            } else if (modeState.getCaptureMode() == PreviewLayout.CaptureMode.GIF) {
                // In GIF mode the GIF manager starts encoding instead, and its callbacks later
                // open the GIF review page.
                Log.v("PhotoCameraActivity", "startGifEncoding");
                activity.gifManager.start();
                activity.showProcessing();
                activity.rootView.reportGifParameters();
            }
        }

        public void stopRecording() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Log.v("PhotoCameraActivity", "stopVideoRecording");
            // The UI stays disabled until the recorder reports it has finished, and is re-enabled
            // on the handler thread; the wake lock is released at once without waiting.
            activity.rootView.setEnabled(false);
            activity.recorder.stopRecording(activity, new VideoRecorder.VideoStateListener() {
                @Override
                public void onFinished(boolean success) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            activity.rootView.setEnabled(true);
                        }
                    });
                }
            });
            activity.hideProcessing();
        }

        public void deleteLastRecord() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Log.v("PhotoCameraActivity", "deleteLastRecord");
            // Drops the last recorded segment from the recorder.
            activity.recorder.discardSegment();
        }

        public void cancelRecord() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Log.v("PhotoCameraActivity", "cancelRecord");
            // Stops with no listener, so no 2001 follows and no review page opens.
            activity.recorder.stopRecording(activity, null);
            activity.hideProcessing();
        }

        public void resetRecord() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Log.v("PhotoCameraActivity", "resetRecord");
            activity.recorder.reset();
        }

        public void finishRecording(boolean longPress) {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (modeState.getCaptureMode() == PreviewLayout.CaptureMode.VIDEO || modeState.getCaptureMode() == PreviewLayout.CaptureMode.NORMAL) {
                Log.v("PhotoCameraActivity", "overVideoRecord");
                // After a long press the recorder is stopped and 2001 carries its success flag;
                // otherwise 2001 is sent at once with true.
                if (longPress) {
                    activity.recorder.stopRecording(activity, new VideoRecorder.VideoStateListener() {
                        @Override
                        public void onFinished(boolean success) {
                            final Message message = obtainMessage(2001, success);
                            message.sendToTarget();
                        }
                    });
                } else {
                    final Message message = obtainMessage(2001, true);
                    message.sendToTarget();
                }
            } else if (modeState.getCaptureMode() == PreviewLayout.CaptureMode.GIF) {
                Log.v("PhotoCameraActivity", "startGifEncoding");
                // In GIF mode the encoder is stopped with true and the wake lock is released.
                activity.gifManager.stop(true);
                activity.hideProcessing();
            }
        }

        public void openGallery(FaceuRender.RenderMode renderMode) {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Intent intent = new Intent(activity, FaceGalleryActivity.class);
            intent.putExtra("renderType", renderMode.getValue());
            // The chosen image comes back in onActivityResult under request code 111.
            activity.startActivityForResult(intent, 111);
        }

        public void takePicture() {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.rootView.reportPhotoParameters();
            // The auto_save setting is read once here and stored in autoSave so that 2003 can
            // later close the auto-save indicator.
            final boolean saveDirectly = autoSave = PrefsManager.getInstance(
                    activity).getBooleanOrDefault("auto_save", false, PrefsType.SETTING);
            activity.glRootView.capture(new PhotoCameraGLRootView.ShotCallback() {
                @Override
                public void onShot(final CaptureData capture) {
                    // A 34 dp square thumbnail, rotated by the camera rotation, becomes the
                    // gallery preview.
                    final int thumbSize = ImageFileUtils.dpToPx(activity, 34.0F);
                    final Bitmap thumb = ThumbnailUtils.extractThumbnail(capture.getBitmap(), thumbSize, thumbSize);
                    final int camRotation = CameraManager.getInstance().getRotation();
                    final Bitmap bitmap = BestFaceFinder.rotateBitmap(thumb, camRotation, true);
                    if (!saveDirectly) {
                        activity.startBeautyShot(capture);
                        activity.rootView.updateGallery(bitmap, capture.getFilePath());
                    } else {
                        final PrefsManager mPrefsManager = PrefsManager.getInstance(activity);
                        final boolean highQuality = mPrefsManager.getBooleanOrDefault("hight_picture_quality", false, PrefsType.SETTING);
                        activity.rootView.updateGallery(bitmap, capture.getFilePath());
                        if (!highQuality) {
                            activity.rootView.startAutoSave();
                        }
                        // The preview capture is saved unless high quality is on and no guide,
                        // realtime, background or body-reshape effect is active; that case is
                        // handled by the camera picture below, so only one path saves a shot.
                        if (!highQuality || !TextUtils.isEmpty(GuideManager.getInstance().getText()) ||
                                !TextUtils.isEmpty(RealTimeCache.getInstance().getSelectedId()) ||
                                !TextUtils.isEmpty(BackgroundSwapManager.getInstance().getSelectedId()) ||
                                activity.glRootView.isBodyReshapeActive()) {
                            capture.saveCapture(activity);
                        }
                        if (!highQuality) {
                            activity.rootView.endAutoSave();
                        }
                    }
                }
            });
            // The full-resolution camera picture is taken only in the complement of the condition
            // above: no effect active and high quality on.
            if (TextUtils.isEmpty(GuideManager.getInstance().getText()) &&
                    TextUtils.isEmpty(RealTimeCache.getInstance().getSelectedId()) &&
                    TextUtils.isEmpty(BackgroundSwapManager.getInstance().getSelectedId()) &&
                    !activity.glRootView.isBodyReshapeActive()) {
                final PrefsManager mPrefsManager = PrefsManager.getInstance(activity);
                final boolean highQuality = mPrefsManager.getBooleanOrDefault("hight_picture_quality", false, PrefsType.SETTING);
                if (highQuality) {
                    if (autoSave) {
                        activity.rootView.startAutoSave();
                    }
                    CameraManager.getInstance().takePicture(new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            rotation = CameraManager.getInstance().getRotation();
                            // Android's camera stops the preview after takePicture, so it is
                            // restarted before conversion begins.
                            activity.glRootView.restartPreview();
                            final Camera.Size size = CameraManager.getInstance().getPictureSize();
                            // Without a picture size the frame cannot be converted and the shot is
                            // dropped.
                            if (size == null) {
                                return;
                            }
                            final byte[] rgbaData;
                            final int width, height;
                            int rotate = 0;
                            // EXIF rotation is read only on Android N and later; older versions
                            // use 0.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                rotate = MediaFileUtils.readExifRotation(data);
                            }
                            // Both branches swap the picture size, so a 4000 by 3000 picture gives
                            // width 3000 and height 4000; at 90 or 270 degrees the converter gets
                            // 4000, 3000, otherwise 3000, 4000.
                            if (rotate == 90 || rotate == 270) {
                                width = size.height;
                                height = size.width;
                                rgbaData = YuvEncodeJni.getInstance().jpegToNv21(data, height, width, 1, rotate, CameraManager.getInstance().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT);
                            } else {
                                width = size.height;
                                height = size.width;
                                rgbaData = YuvEncodeJni.getInstance().jpegToNv21(data, width, height, 1, rotate, CameraManager.getInstance().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT);
                            }
                            // With auto_save on, the frame goes through GL processing and
                            // shotCallback; otherwise it is stored on the open photo review page.
                            if (PrefsManager.getInstance(activity).getBooleanOrDefault("auto_save", false, PrefsType.SETTING)) {
                                activity.glRootView.processShot(rgbaData, width, height, shotCallback, rotate);
                            }  else {
                                activity.setPreviewData(rgbaData, width, height, rotate);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Message 2000 sets a beauty level from the category in obj and the index in arg1.
         */
        public void applyEffect(String category, int index) {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.glRootView.setBeautyLevel(category, index);
        }

        /**
         * Message 3000 sets a reshape value the same way.
         */
        public void removeEffect(String category, int index) {
            final PhotoCameraActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.glRootView.setReshapeValue(category, index);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final PhotoCameraActivity activity = activityRef.get();
            // Messages that arrive after the activity is gone or finishing are dropped.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 2000:
                    applyEffect((String) msg.obj, msg.arg1);
                    break;
                case 3000:
                    removeEffect((String) msg.obj, msg.arg1);
                    break;
                case 3001:
                    resetEffects();
                    break;
                case 3002:
                    showOverlay();
                    break;
                case 3003:
                    hideOverlay();
                    break;
                // 555 and 556 show a failure or permission toast and reset the recording UI.
                case 555:
                    Toast.makeText(activity, R.string.video_record_fail, Toast.LENGTH_SHORT).show();
                    activity.rootView.resetRecording();
                    break;
                case 556:
                    Toast.makeText(activity, R.string.denied_required_permission, Toast.LENGTH_SHORT).show();
                    activity.rootView.resetRecording();
                    break;
                case 2100: {
                    // effect compare toggle
                    final boolean highLevel = (Boolean) msg.obj;
                    activity.glRootView.setEffectCompare(highLevel);
                    break;
                }
                case 2001: {
                    // recording finished
                    final boolean success = (Boolean) msg.obj;
                    // A successful recording opens the video review page; a failed one only
                    // releases the wake lock.
                    if (success) {
                        activity.startCapture();
                    } else {
                        activity.hideProcessing();
                    }
                    break;
                }
                case 2004: {
                    activity.smileTriggered = false;
                    break;
                }
                // 2006 is the delayed timeout queued when the video page is shown.
                case 2006:
                    activity.hideProcessing();
                    break;
                case 2007:
                    // arg1 of 1 shows the string resource in arg2; any other value passes 0 to
                    // showHint.
                    if (activity.rootView != null) {
                        activity.rootView.showHint(msg.arg1 == 1 ? msg.arg2 : 0);
                    }
                    // clear the hint after a delay
                    sendMessageDelayed(obtainMessage(2007, 0, 0), 3800);
                    break;
                case 4000: {
                    // obj is converted to a string key and arg1 is the badge count.
                    activity.rootView.setBadgeCount(msg.obj.toString(), msg.arg1);
                    break;
                }
                case 2003: {
                    // photo saved
                    if (autoSave) {
                        activity.rootView.endAutoSave();
                    }
                    if (activity.captureController != null) {
                        // The open page receives the saved uri, or null when saving failed.
                        final PhotoResultPage resultPage = (PhotoResultPage) activity.captureController;
                        resultPage.onUriReady((Uri) msg.obj);
                    }
                    break;
                }
                case 2005:
                    activity.hideSystemUi();
                    break;
                case 2002: {
                    // face detection result
                    final FaceInfo[] faces = (FaceInfo[]) msg.obj;
                    // Smile capture applies only in NORMAL mode with the key_smile setting on and
                    // the guide off.
                    if (modeState.getCaptureMode() == PreviewLayout.CaptureMode.NORMAL) {
                        final PrefsManager prefsMgr = PrefsManager.getInstance(activity);
                        final boolean autoCapture = prefsMgr.getBooleanOrDefault("key_smile", false, PrefsType.SETTING);
                        if (autoCapture && !GuideManager.getInstance().isEnabled()) {
                            // The first face must smile, the latch must be clear and more than
                            // 1500 ms must have passed. A trigger at 10000 ms and a latch reset at
                            // 10800 mean a smile at 11200 is ignored, while one at 11600 fires.
                            if (faces != null && faces.length != 0 && faces[0].smile == 1 && !activity.smileTriggered) {
                                final long now = System.currentTimeMillis();
                                if (now - activity.lastSmileTime > 1500L) {
                                    activity.lastSmileTime = now;
                                    activity.smileTriggered = true;
                                    activity.rootView.performShutterClick();
                                }
                            }
                        }
                    }
                    // The realtime multi-face view is shown only while realtime is enabled and no
                    // review page is open; the exposure bar is hidden while it shows.
                    if (RealTimeCache.getInstance().isEnabled() && activity.captureController == null) {
                        activity.rootView.setRealtimeMultiShow(true);
                        activity.focusView.hideExposureBar();
                    } else {
                        activity.rootView.setRealtimeMultiShow(false);
                    }
                    // The face array, which may be null or empty, goes to the root view on every
                    // detection message.
                    activity.rootView.setFaceInfo(faces);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
