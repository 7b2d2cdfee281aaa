package com.syronix.android.faceswap.codec;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Reads a video file's size, duration and still frames. The frame rate is the one set by the
 * decoding run (30 until then); the frame delay is in milliseconds.
 */
public class VideoDecoder {
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    /**
     * Not read from the file; only setFrameRate changes it.
     */
    private int frameRate = 30;

    /** Throws IllegalArgumentException when the file cannot be read. */
    public VideoDecoder(String path) {
        try {
            retriever.setDataSource(path);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("cannot read video " + path, e);
        }
    }

    /** The frame nearest to ms milliseconds, or null. */
    public Bitmap getFrameAt(int ms) {
        // Microseconds as a long; in int, ms * 1000 would overflow past about 35 minutes.
        return retriever.getFrameAtTime(ms * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
    }

    public int getWidth() {
        return readInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    }

    public int getHeight() {
        return readInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    }

    /** Milliseconds. */
    public long getDuration() {
        // 0 when the metadata is missing or not a number.
        return readInt(MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    public void setFrameRate(int frameRate) {
        // Non-positive rates are ignored, so getFrameDelay never divides by zero.
        if (frameRate > 0) {
            this.frameRate = frameRate;
        }
    }

    public int getFrameRate() {
        return frameRate;
    }

    /** Milliseconds between two frames. */
    public long getFrameDelay() {
        // Integer milliseconds: 30 fps gives 33, not 33.3.
        return 1000L / frameRate;
    }

    private int readInt(int key) {
        String value = retriever.extractMetadata(key);
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
