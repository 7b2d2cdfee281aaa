/*
 * Reads the rotation, duration, width and height of a file's first video track once, in the
 * constructor, using a MediaExtractor, then releases the extractor. The getters only return the
 * stored values, and each value stays 0 when it cannot be read.
 */
package com.syronix.android.videoedit.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;

public class VideoMetadata {

    private MediaExtractor extractor;
    private int rotation, width, height;
    private long durationUs;

    public VideoMetadata(String path) {
        extractor = new MediaExtractor();
        MediaFormat format = null;
        try {
            Log.i("VideoRetrieverMetadata", "mMediaExtractor.setDataSource path = " + path);
            // If opening fails, the IOException is logged and format stays null, so the early
            // return leaves all values at 0.
            extractor.setDataSource(path, null);
            int numTracks = extractor.getTrackCount();
            Log.i("VideoRetrieverMetadata", "mMediaExtractor.setDataSource numTracks = " + numTracks);
            String mimeType = null;
            // The loop stops at the first video track; if no track is video, format holds the last
            // track's format, and the values are read from that.
            for (int i = 0; i < numTracks; ++i) {
                format = extractor.getTrackFormat(i);
                mimeType = format.getString(MediaFormat.KEY_MIME);
                Log.i("VideoRetrieverMetadata", "format = " + format + ", mimeType = " + mimeType + ", numTracks = " + numTracks);
                if (mimeType.startsWith("video/")) {
                    extractor.selectTrack(i);
                    break;
                }
            }
        } catch (IOException e) {
            Log.w("VideoRetrieverMetadata", "VideoRetrieverMetadata: error");
            e.printStackTrace();
        }
        Log.i("VideoRetrieverMetadata", "format = " + format);
        if (format == null) return;

        // Each key has its own try block because getInteger and getLong throw when a key is
        // absent, and one missing key must not stop the others.
        try {
            rotation = format.getInteger("rotation-degrees");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            durationUs = format.getLong(MediaFormat.KEY_DURATION);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Width and height share one try block, so a missing width also leaves the height at
            // 0.
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ( extractor != null) {
            Log.i("VideoRetrieverMetadata", "release: media extractor release");
            extractor.release();
            extractor = null;
        }
    }

    public void release() {

    }

    public int getRotation() {
        return rotation;
    }

    public long getDuration() {
        // A negative duration is reported as 0.
        return durationUs >= 0 ? durationUs : 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
