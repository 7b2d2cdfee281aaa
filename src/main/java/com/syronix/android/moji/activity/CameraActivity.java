/*
 * Runs a camera capture screen for one mode, building its views in code: a GL preview offset below
 * the hidden top area, a focus overlay and the capture controls, stacked in one FrameLayout. The
 * mode's module, made from the "type" extra, is wired both ways. The preview and controls report
 * to this activity through CaptureListener, and it passes those events on to the module. The
 * module calls back through CaptureCallback to start captures or recording, show hints or finish
 * the screen. CameraUiHandler, created on the main thread, brings messages from other parts back
 * to the controls, the preview or the module. The capture field holds the latest CaptureData until
 * it is released or handed to the module.
 */
package com.syronix.android.moji.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.R;
import com.syronix.android.moji.camera.CameraCaptureLayout;
import com.syronix.android.moji.camera.CameraFocusView;
import com.syronix.android.moji.camera.CameraGLRootView;
import com.syronix.android.moji.camera.CaptureData;
import com.syronix.android.moji.camera.VideoRecorder;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.AppConfig.EditMode;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.modeui.PreviewLayout;
import com.syronix.android.moji.module.BaseModule;
import com.syronix.android.moji.module.CaptureCallback;

import java.lang.ref.WeakReference;

/**
 * The module camera: face capture for face swap, animation face and AI video. It is started with
 * "type" (AppConfig.EditMode) and the extras its mode reads ("isVideo", "setResult", "peoplePath",
 * "videoPath", "faceRect", "lastUsedPic", "swap_tab_entry"). The preview hands each capture and
 * the faces it sees to the mode's module, which decides what the shutter does and what a
 * confirmed capture leads to; the capture layout holds the controls and the mode's UI.
 */
public class CameraActivity extends BaseCameraActivity implements CaptureCallback, CameraCaptureLayout.CaptureListener {
    private CameraGLRootView glRootView;
    private CameraFocusView focusView;
    private CameraCaptureLayout captureLayout;
    private BaseModule module;
    private CameraUiHandler handler;
    /**
     * Made only when the module switches to video, so prepareVideo and startVideoRecording expect
     * onRecordingStateChanged(true) to have come first.
     */
    private VideoRecorder recorder;
    /**
     * The latest capture, set by onCapture. It is released when taking pictures stops, or handed
     * to the module on confirm, where it is cleared without release.
     */
    private CaptureData capture;
    /**
     * The path shown in the confirm view and passed to the module on confirm: the capture's file
     * for a photo, or AppConfig.tmpVideoFile for a video.
     */
    private String confirmPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode picks both the module and the capture layout's setup, so it is read before
        // either is built.
        EditMode mode = (EditMode) getIntent().getSerializableExtra("type");
        handler = new CameraUiHandler(this);
        module = BaseModule.create(mode, this);
        FrameLayout root = new FrameLayout(this);
        glRootView = new CameraGLRootView(this);
        // Full width; the preview's height is left to the view itself.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The mode UIs place their views on a 4:3 preview right under the hidden top area.
        params.topMargin = ScreenUtils.getTopHideHeight(this);
        root.addView(glRootView, params);
        focusView = new CameraFocusView(this);
        root.addView(focusView);
        captureLayout = new CameraCaptureLayout(this);
        root.addView(captureLayout);
        setContentView(root);
        // The preview gets the module, the message handler and the exit dialog here, before
        // onResume opens the camera.
        glRootView.setModule(module);
        glRootView.setUIHandler(handler);
        glRootView.setExitDialog(createExitDialog());
        focusView.setFocusCallback(new CameraFocusView.FocusCallback() {
            @Override
            public void onFocusRequested(float x, float y) {
                // A single tap goes to the capture layout first, and becomes a focus request at
                // the tap point only when the layout does not take it.
                if (!captureLayout.handleSingleTop()) {
                    focusView.showFocus(false, true, x, y);
                    glRootView.focusAt(x, y);
                }
            }

            @Override
            public void onHoldChanged(boolean hold) {
                if (hold) {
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
        captureLayout.setCaptureListener(this);
        captureLayout.setUIHandler(handler);
        // The layout is set up for the mode before module.onCreate reads the same intent.
        captureLayout.setupCaptureMode(mode, getIntent());
        module.onCreate(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopMode in onStop, so the mode UI runs only while the screen is visible.
        captureLayout.startMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        glRootView.resumeCamera();
    }

    @Override
    protected void onPause() {
        // The camera is released before super.onPause, and it is opened again in onResume.
        glRootView.releaseCamera();
        super.onPause();
    }

    @Override
    protected void onStop() {
        captureLayout.stopMode();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        module.onDestroy();
        captureLayout.releaseCaptureListener();
        glRootView.destroy();
        if (recorder != null) {
            recorder.destroy();
        }
        // Drops pending messages so none reaches a destroyed screen. handleMessage also checks
        // isFinishing.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the module whatever the request code; the module reads resultCode
        // and data itself.
        module.setResult(resultCode, data);
    }

    // CaptureCallback: what the module asks

    @Override
    public void onRecordingStateChanged(boolean video) {
        captureLayout.setVideoMode(video);
        if (video) {
            // A new recorder with a 4:3 preview layout is made each time video is switched on. Its
            // failures come back as handler messages 555 and 556.
            recorder = new VideoRecorder(glRootView, false,
                    PreviewLayout.createWithRatio(this, PreviewLayout.AspectRatio.LEVEL_4_3));
            recorder.setErrorHandler(handler);
        }
    }

    @Override
    public void startTakePictures() {
        glRootView.setCaptureCallback(this);
    }

    @Override
    public void onCaptureCompleted() {
        // Relies on onCapture having stored the capture before the preview reports completion.
        confirmPath = capture.getFilePath();
        captureLayout.onPhotoCaptured();
        captureLayout.showConfirmImage(capture.getBitmap(), confirmPath);
    }

    @Override
    public void showFaceHint(final int resId) {
        // The module hears about faces on the GL thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                captureLayout.setFaceHintText(resId);
            }
        });
    }

    @Override
    public void prepareVideo() {
        recorder.stopRecording(this, new VideoRecorder.VideoStateListener() {
            @Override
            public void onFinished(final boolean success) {
                // The result is posted to the handler before the layout is touched. On failure
                // nothing is shown and the screen stays as it was.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            confirmPath = AppConfig.tmpVideoFile;
                            captureLayout.showConfirmImage(null, confirmPath);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void startVideoRecording() {
        recorder.startRecording(this);
    }

    @Override
    public void onTakePictureStateChanged(boolean taking) {
        // Only the end of taking pictures frees the capture; the start leaves it alone.
        if (!taking && capture != null) {
            capture.release();
            capture = null;
        }
    }

    @Override
    public void finishWithResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    // CameraCaptureLayout.CaptureListener: what the controls and the preview report

    @Override
    public void onAlbumClick() {
        module.gotoGallery(this);
    }

    /** The capture is accepted: a photo is saved, and the module takes it on. */
    @Override
    public void onConfirmed(boolean show) {
        if (capture != null) {
            capture.saveCapture(this);
        }
        // With no capture, as after a video, the module gets a null bitmap and confirmPath.
        module.onNextStep(this, capture == null ? null : capture.getBitmap(), confirmPath);
        // The module keeps the bitmap now.
        capture = null;
        captureLayout.exitCaptureState();
    }

    @Override
    public void onConfirmViewShown(boolean show) {
        // Closing the confirm view without confirming drops the capture:
        // onTakePictureStateChanged(false) releases it.
        if (!show) {
            captureLayout.hideConfirmImage();
            captureLayout.exitCaptureState();
            onTakePictureStateChanged(false);
        }
    }

    @Override
    public void onSwitchCamera() {
        glRootView.restart();
    }

    @Override
    public void onCapture(CaptureData data) {
        capture = data;
        // The module decides what follows from the number of faces in the capture.
        module.onCaptureEnd(this, data.getFaceCount());
    }

    /** Each shutter event ends here, and the module decides what it does. */
    @Override
    public void onCaptureFinished() {
        module.onShutterClick();
    }

    @Override
    public void onBackPressed() {
        // The layout gets back first, for example to leave a confirm or sub panel; the screen
        // closes only if it declines.
        if (!captureLayout.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    /** A long press after a capture keeps the face at each angle it turns to, beside the photo. */
    @Override
    public void onContinuePicturesChanged(boolean pressed) {
        // Only a press with a capture present prepares the output folder; a release, or a press
        // with no capture, returns the preview to photo mode.
        if (pressed && capture != null) {
            glRootView.prepareOutputDir();
        } else {
            glRootView.setPhotoMode();
        }
    }

    /** The last used picture goes on without a new capture. */
    @Override
    public void onPeopleClick() {
        // Uses the path stored under "key_last_used_pic" in the cache preferences, with no bitmap.
        module.onNextStep(this, null, PrefsManager.getInstance(this).getString("key_last_used_pic",
                PrefsManager.PrefsType.CACHE));
    }

    /**
     * The camera thread's "camera opened" (19), the beauty panel's level (2000) and compare (2100),
     * and the recorder's failures (555, 556).
     */
    public static class CameraUiHandler extends Handler {
        /**
         * A weak reference, so messages still queued do not keep a closed screen in memory.
         */
        private final WeakReference<CameraActivity> activityRef;

        CameraUiHandler(CameraActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Returns null once the screen is gone.
         */
        public CameraFocusView getFocusView() {
            CameraActivity activity = activityRef.get();
            return activity == null ? null : activity.focusView;
        }

        @Override
        public void handleMessage(Message msg) {
            CameraActivity activity = activityRef.get();
            // Messages that arrive after the screen is gone or finishing are dropped.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 19:
                    activity.captureLayout.refreshFlashState();
                    activity.captureLayout.enableSwitchButton();
                    break;
                case 2000:
                    // Message 2000 carries the setting's name in obj and its level in arg1.
                    activity.glRootView.setSetting((String) msg.obj, msg.arg1);
                    break;
                case 2100:
                    // For 2100, obj must be a Boolean, or the cast throws.
                    activity.glRootView.setEffectCompare((Boolean) msg.obj);
                    break;
                case 555:
                case 556:
                    // 555 shows the record-failed text and 556 the permission text. Both then tell
                    // the module and restore the controls.
                    Toast.makeText(activity, msg.what == 555 ? R.string.video_record_fail
                            : R.string.denied_required_permission, Toast.LENGTH_SHORT).show();
                    activity.module.videoError();
                    activity.captureLayout.restoreControls();
                    break;
                default:
                    break;
            }
        }
    }
}
