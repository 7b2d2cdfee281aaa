package com.syronix.android.moji.module;

import android.content.Intent;

/**
 * What a capture module asks of the module camera's host (the activity, which modules also use as
 * their Context).
 */
public interface CaptureCallback {
    /** The mode records video (true) or takes a face photo (false). */
    void onRecordingStateChanged(boolean video);

    /** Capture the next preview frame. */
    void startTakePictures();

    /** The captured photo is accepted: show it for confirmation. */
    void onCaptureCompleted();

    /** Shows the face-distance hint of that string, or the default hint for 0. */
    void showFaceHint(int resId);

    /** Stop the video recording and show it for confirmation. */
    void prepareVideo();

    void startVideoRecording();

    /** False: the capture was refused (no face) and the camera waits for the next one. */
    void onTakePictureStateChanged(boolean taking);

    /** Ends the screen with this result for the screen that asked for it. */
    void finishWithResult(int resultCode, Intent data);
}
