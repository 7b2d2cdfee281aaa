package com.syronix.android.gif;

import android.net.Uri;

import com.syronix.android.gif.GifEncoder.GifState;
import com.syronix.android.moji.gif.GifControl;
import com.syronix.android.moji.image.MediaFileUtils;

import java.util.ArrayList;

/**
 * GIF capture of the photo camera: the shutter starts it, its release stops it. The sticker
 * renderer grabs the frames and encodes them; the GIF is written to GifFiles.normalGifPath and
 * handed to the callback with its frame rate.
 */
public class GifManager implements GifRenderer {
    /** Frames a second of the normal-speed GIF, a delay of 20 hundredths as the review page's normal speed. */
    private static final int FPS = 5;

    public interface Callback {
        void onGifReady(Uri uri, int type);

        void onGifStart();

        void onGifEnd();
    }

    private final Callback callback;
    private GifControl gifControl;

    public GifManager(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setFaceuRender(GifControl faceuRender) {
        gifControl = faceuRender;
    }

    /** Starts a capture unless there is no renderer yet or the last one is still being encoded. */
    public void start() {
        // Ignored while the previous capture waits for its encoder. onEncodeOver and onEncodeError
        // put the state back to IDLE.
        if (gifControl == null || GifState.WAITENCODE.name().equals(gifControl.getState())) {
            return;
        }
        gifControl.start(FPS);
    }

    /**
     * Stops grabbing; async encodes what was grabbed (onGifStart, the screen waits until
     * onGifEnd), otherwise it is dropped. The shutter stays free while grabbing, so it can stop.
     */
    public void stop(boolean async) {
        if (gifControl != null) {
            // onGifStart only when frames were being grabbed and will now be encoded.
            if (async && GifState.GETDATE.name().equals(gifControl.getState())) {
                callback.onGifStart();
            }
            gifControl.stop(async);
            // If stop did not leave it waiting for the encoder, onGifEnd goes out here so the
            // screen stops waiting.
            if (!GifState.WAITENCODE.name().equals(gifControl.getState())) {
                callback.onGifEnd();
            }
        }
    }

    public void release() {
        if (gifControl != null) {
            // Drops any grabbed frames without encoding them.
            gifControl.stop(false);
            gifControl = null;
        }
    }

    @Override
    public void onEncode(int progress) {
    }

    @Override
    public void onEncodeOver(ArrayList<byte[]> buffers) {
        if (gifControl != null) {
            // Back to IDLE first, so start() accepts a new capture even if writing the file fails.
            gifControl.setState(GifState.IDLE.name());
        }
        // No buffers or no written file means no onGifReady, but onGifEnd is still sent.
        Uri uri = buffers.isEmpty() ? null : MediaFileUtils.writeGif(buffers, GifFiles.normalGifPath);
        if (uri != null) {
            callback.onGifReady(uri, FPS);
        }
        callback.onGifEnd();
    }

    @Override
    public void onEncodeError() {
        if (gifControl != null) {
            gifControl.setState(GifState.IDLE.name());
        }
        callback.onGifEnd();
    }
}
