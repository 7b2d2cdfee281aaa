/*
 * Handles a capture mode whose shutter does nothing; instead it drives GIF capture on a
 * FaceuRender handed in through setModuleEffect. startGIF records the camera rotation and a start
 * time. Each updateRecordingTime call then checks the elapsed time and, past the limit, tells the
 * renderer to stop. The encoder reports back through the EncodeListener callbacks, which return
 * the renderer to IDLE and, when frames exist, save the GIF and open a page to check it.
 */
package com.syronix.android.moji.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;

import com.syronix.android.gif.GifConfig;
import com.syronix.android.gif.GifEncoder;
import com.syronix.android.moji.activity.GifCheckPage;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.faceu.FaceuRender;
import com.syronix.android.moji.faceu.guide.GuideManager;
import com.syronix.android.moji.image.AppConfig.EditMode;
import com.syronix.android.moji.image.MediaFileUtils;

import java.util.ArrayList;

public class AiPhotoModule extends BaseModule implements GifEncoder.EncodeListener {
    private boolean recording;
    private long startTime;
    /**
     * Captured in startGIF and sent with the saved GIF, so the check page gets the rotation that
     * was in force when capture began.
     */
    private int rotation;
    /**
     * Null until setModuleEffect receives a FaceuRender; every use checks it first.
     */
    private FaceuRender layout;

    public AiPhotoModule(CaptureCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Intent params) {
        // The intent is ignored; only the preview is stopped, and only when a listener is set.
        if (listener != null) {
            listener.onPreviewStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GuideManager.resetInstance();
    }

    @Override
    public EditMode getModuleType() {
        return EditMode.AIPHOTO;
    }

    @Override
    public void onCaptureEnd(Context activity, int faceCount) {
        // Reports the capture as saved whatever the face count.
        listener.onCaptureSaved();
    }

    @Override
    public void setModuleEffect(Object obj) {
        // Objects of any other type are ignored, and the previous renderer is kept.
        if (obj instanceof FaceuRender) {
            this.layout = (FaceuRender) obj;
        }
    }

    @Override
    public void onEncodeOver(ArrayList<byte[]> output) {
        if (layout != null) {
            layout.initGif(GifEncoder.State.IDLE);
        }
        // Empty output opens nothing. The listener is cast to Context, so it must be a Context and
        // must still be set; onDestroy clears it.
        if (!output.isEmpty()) {
            Uri uri = MediaFileUtils.writeGif(output, GifConfig.options);
            Context activity = (Context) listener;
            Intent intent = new Intent(activity, GifCheckPage.class);
            intent.setDataAndType(uri, "image/gif");
            intent.putExtra("rotation", this.rotation);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onEncode(int progress) {

    }

    @Override
    public void onEncodeError() {
        stopGIF(false);
        if (layout != null) {
            layout.initGif(GifEncoder.State.IDLE);
        }
    }

    @Override
    public void gotoGallery(Activity activity) {

    }

    @Override
    public void onNextStep(Context activity, Bitmap result, String peoplePath) {

    }

    @Override
    public void onShutterClick() {

    }

    public void startGIF() {
        recording = false;
        rotation = CameraManager.getInstance().getCaptureRotation();
        if (layout != null) {
            layout.setGifRotation(rotation);
        }
        // uptimeMillis is monotonic, so the elapsed time is not affected by wall-clock changes.
        startTime = SystemClock.uptimeMillis();
        updateRecordingTime();
    }

    protected void updateRecordingTime() {
        long now = SystemClock.uptimeMillis();
        long delta = now - startTime;
        // The first call past 1 s only sets recording. Because of the else-if, the 5 s stop can
        // only fire on a later call, so a first check at 6 s sets recording and the next call
        // stops. Every call past 5 s repeats the stop.
        if (delta > 1000L && !recording) {
            recording = true;
        } else if (delta > 5000L && layout != null) {
            stopGIF(true);
        }
    }

    public void stopGIF(boolean running) {
        if (layout != null) {
            layout.setGifRunning(running);
        }
    }
}
