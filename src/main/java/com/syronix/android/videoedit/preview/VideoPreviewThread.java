/*
 * Decodes preview frames of the video at path onto a Surface on its own looper thread, driven by
 * integer message codes handled in handleMessage. Callers get the handler through getHandler(),
 * which blocks until the looper is ready, and send code 0 with the Surface before anything else,
 * since lazy decoder setup and MediaPlayer playback both reuse that Surface. Codes 1 to 5 work on
 * a MediaExtractor and MediaCodecWrapper pair that is created lazily; codes 6 and 7 switch to
 * MediaPlayer playback, and code 8 frees the decoder and extractor. The shared position field
 * holds the timestamp of the last rendered frame, and the render methods compare against it to
 * skip redundant work.
 */
package com.syronix.android.videoedit.preview;

import android.animation.TimeAnimator;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.syronix.android.videoedit.media.MediaCodecWrapper;

import java.io.IOException;

public class VideoPreviewThread extends HandlerThread implements Handler.Callback {
    /**
     * The two-argument MediaPlayer.seekTo with a seek mode exists only from API 26 (O), so
     * startPlayback checks this flag before calling it.
     */
    private static final boolean seekModeSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    private String path;
    private Surface surface;
    /**
     * Reset to 0 by releaseResources and stopPlayback; render methods overwrite it with the
     * decoded frame time and use it to skip renders.
     */
    private long position; // microsecond
    /**
     * 1 while MediaPlayer playback is active, 0 otherwise; isPlaying reads it.
     */
    private int playbackState;


    private MediaExtractor extractor;
    private MediaCodecWrapper decoder;

    private Handler handler;

    private MediaPlayer player;
    private TimeAnimator timeAnimator = new TimeAnimator();

    /**
     * Only the path is stored here; the extractor and decoder are opened later on this thread.
     */
    public VideoPreviewThread(String name, String mediaPath) {
        super(name);
        path = mediaPath;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Assigning the handler and notifying under the same lock pairs with the wait loop in
        // getHandler, so a waiting caller wakes up and sees the new value.
        synchronized (this) {
            handler = new Handler(getLooper(), this);
            notify();
        }
    }

    /**
     * Because methods on the handler should not be called until the thread completes initialization, getHandler()
     * waits for the handler field to become valid.
     *
     * @return the handler used to send messages to this thread
     */
    public Handler getHandler() {
        synchronized (this) {
            // The loop re-checks after each wakeup, and an interrupt is only printed, so the
            // caller keeps waiting until the handler exists.
            while (handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return handler;
    }

    /**
     * Opens the extractor, deselects every track, then selects the first video track for which a
     * decoder can be created. If no decoder results, the extractor is released and set to null,
     * which makes every render method return early.
     */
    private void initDecoder() {
        Log.i("VideoPreviewThread2", "init: E");
        try {
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(path, null);
            } catch (IOException e) {
                // A failed setDataSource is only printed; the following calls then run on an
                // extractor with no source, and anything they throw is caught by the outer catch.
                e.printStackTrace();
            }

            int nTracks = extractor.getTrackCount();
            Log.i("VideoPreviewThread2", "init: nTracks = " + nTracks + ", path = " + path);

            // Unselect all tracks and only select video tracks for decoder.
            for (int i = 0; i < nTracks; i++) {
                extractor.unselectTrack(i);
            }

            for (int i = 0; i < nTracks; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);

                // Audio tracks, and tracks whose mime is neither audio nor video, never get a
                // decoder.
                if (mime != null && mime.contains("audio/")) {
                    continue;
                }

                if (mime != null && mime.contains("video/")) {
                    // Create a new decoder for the selected video track.
                    decoder = MediaCodecWrapper.createDecoder(format, surface);
                    // When createDecoder returns null for a video track, the loop moves on to the
                    // next video track.
                    if (decoder != null) {
                        extractor.selectTrack(i);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (decoder != null) {
            // The output format listener only logs the new format.
            decoder.setCallback(new MediaCodecWrapper.OutputFormatListener() {
                @Override
                public void onOutputFormatChanged(MediaCodecWrapper mediaCodecWrapper, MediaFormat format) {
                    Log.i("VideoPreviewThread2", "init: outputFormatChanged format = " + format);
                }
            }, null);
        } else {
            if (extractor != null) {
                Log.i("VideoPreviewThread2", "init: media extractor release");
                extractor.release();
                extractor = null;
            }
        }

        Log.i("VideoPreviewThread2", "init: X");
    }

    /**
     * Decodes from wherever the extractor currently stands, without seeking. This is the first
     * frame after a fresh initDecoder.
     */
    private void renderFirstFrame() {
        Log.i("VideoPreviewThread2", "renderFirstFrame: E");
        if (decoder == null) {
            initDecoder();
        }

        if (extractor == null) {
            Log.i("VideoPreviewThread2", "renderFirstFrame: X, should not be here.");
            return;
        }

        boolean isEndOfStream = (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        int sampleSize = 0;
        while (true) {
            // Once the extractor reports end of stream, the flag stays true for the rest of the
            // loop.
            isEndOfStream = isEndOfStream || (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            if (!isEndOfStream && sampleSize < 2) {
                // At most two samples are queued, and the second one carries END_OF_STREAM so the
                // decoder gives up its output. Trace: the first pass queues with the sample's own
                // flags (sampleSize 0 to 1), the second pass ORs in END_OF_STREAM (1 to 2), and
                // later passes only poll output.
                int flags = sampleSize > 0 ? extractor.getSampleFlags() | MediaCodec.BUFFER_FLAG_END_OF_STREAM : extractor.getSampleFlags();
                // The extractor advances only after the decoder accepts the sample, so a rejected
                // sample is offered again on the next pass.
                if (decoder.queueSample(extractor, false, extractor.getSampleTime(), flags)) {
                    sampleSize++;
                    extractor.advance();
                }
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            decoder.fillNextSampleInfo(info);
            // No output and no more input means nothing can be rendered; the decoder is flushed
            // and the method gives up.
            if (info.size <= 0 && isEndOfStream) {
                decoder.flush();
                break;
            }
            if (info.size <= 0) {
                continue;
            }
            // Position first takes the time of the pending output buffer and keeps it even if
            // popSample returns -1 and the loop runs on.
            position = info.presentationTimeUs;
            long presentationTimeUs = decoder.popSample(true, 0L);
            if (presentationTimeUs != -1L) {
                position = presentationTimeUs;
                Log.i("VideoPreviewThread2", "renderFirstFrame: mPosition = " + position);
                break;
            }
        }
        Log.i("VideoPreviewThread2", "renderFirstFrame: X");
    }

    /**
     * Flushes, seeks with the caller's MediaExtractor seek mode, and renders one frame, queueing
     * at most two samples as in renderFirstFrame. The found sample time is passed to popSample.
     */
    private void renderKeyframeAtTime(long timeUs, int mode) {
        Log.i("VideoPreviewThread2", "renderKeyframeAtTime: E");
        if (decoder == null) {
            initDecoder();
        }

        if (extractor == null) {
            Log.i("VideoPreviewThread2", "renderKeyframeAtTime: X, should not be here.");
            return;
        }

        decoder.flush();
        extractor.seekTo(timeUs, mode);
        long presentationTimeUs = extractor.getSampleTime();
        // getSampleTime returns -1 when no sample is left after the seek, for example past the
        // end. The code then retries 100000 microseconds (0.1 s) earlier at the previous sync
        // frame: a request for 5,000,000 retries at 4,900,000.
        if (presentationTimeUs == -1L) {
            extractor.seekTo(timeUs - 100000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            presentationTimeUs = extractor.getSampleTime();
        }
        // When the seek lands on the frame already shown, rendering is skipped, but the decoder
        // stays flushed and the extractor stays at the new position.
        if (position == presentationTimeUs) {
            Log.i("VideoPreviewThread2", "renderKeyframeAtTime: X, same frame, bypass render");
            return;
        }
        Log.i("VideoPreviewThread2", "renderKeyframeAtTime: presentationTimeUs = " + presentationTimeUs + ", seek timeUs = " + timeUs);

        boolean isEndOfStream = (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        int sampleSize2 = 0;
        while (true) {
            isEndOfStream = isEndOfStream || (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            if (!isEndOfStream && sampleSize2 < 2) {
                int flags = sampleSize2 > 0 ? extractor.getSampleFlags() | MediaCodec.BUFFER_FLAG_END_OF_STREAM : extractor.getSampleFlags();
                Log.i("VideoPreviewThread2", "renderKeyframeAtTime: writeSample: E, flags = " + flags + ", SampleTime = " + extractor.getSampleTime());
                if (decoder.queueSample(extractor, false, extractor.getSampleTime(), flags)) {
                    sampleSize2++;
                    extractor.advance();
                }
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            decoder.fillNextSampleInfo(info);
            if (info.size <= 0 && isEndOfStream) {
                decoder.flush();
                break;
            }
            if (info.size <= 0) {
                continue;
            }
            position = info.presentationTimeUs;
            long frameTimeUs = decoder.popSample(true, presentationTimeUs);
            if (frameTimeUs != -1L) {
                position = frameTimeUs;
                break;
            }
        }
        Log.i("VideoPreviewThread2", "renderKeyframeAtTime: X");
    }

    // Like renderKeyframeAtTime, but without limiting the number of queued samples
    private void renderKeyframeAtTime2(long timeUs, int mode) {
        Log.i("VideoPreviewThread2", "renderKeyframeAtTime2: E");
        if (decoder == null) {
            initDecoder();
        }

        if (extractor == null) {
            Log.i("VideoPreviewThread2", "renderKeyframeAtTime2: X, should not be here.");
            return;
        }
        decoder.flush();
        extractor.seekTo(timeUs, mode);
        long presentationTimeUs = extractor.getSampleTime();
        if (presentationTimeUs == -1L) {
            extractor.seekTo(timeUs - 100000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            presentationTimeUs = extractor.getSampleTime();
        }
        if (position == presentationTimeUs) {
            Log.i("VideoPreviewThread2", "renderKeyframeAtTime2: X, same frame, bypass render");
            return;
        }

        Log.i("VideoPreviewThread2", "renderKeyframeAtTime2: presentationTimeUs = " + presentationTimeUs + ", seek timeUs = " + timeUs);

        boolean isEndOfStream = (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        while (true) {
            isEndOfStream = isEndOfStream || (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            if (!isEndOfStream) {
                int flags = extractor.getSampleFlags();
                Log.i("VideoPreviewThread2", "renderKeyframeAtTime2: writeSample: E, flags = " + flags + ", SampleTime = " + extractor.getSampleTime());
                if (decoder.queueSample(extractor, false, extractor.getSampleTime(), flags)) {
                    extractor.advance();
                }
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            decoder.fillNextSampleInfo(info);
            if (info.size <= 0 && isEndOfStream) {
                decoder.flush();
                break;
            }
            if (info.size <= 0) {
                continue;
            }
            position = info.presentationTimeUs;
            long frameTimeUs = decoder.popSample(true, presentationTimeUs);
            if (frameTimeUs != -1L) {
                position = frameTimeUs;
                break;
            }
        }
        Log.i("VideoPreviewThread2", "renderKeyframeAtTime2: X");
    }

    // Render frame begin with the timeUs
    private void renderFrameAtDuration(long timeUs, long endTimeUs) {
        Log.i("VideoPreviewThread2", "renderFrameAtDuration: E, startUs = " + timeUs + ", endUs = " + endTimeUs);
        if (decoder == null) {
            initDecoder();
        }

        if (extractor == null) {
            Log.i("VideoPreviewThread2", "renderFrameAtDuration: X, should not be here.");
            return;
        }

        // A frame at or past the window end is already shown, so nothing is decoded.
        if (position >= endTimeUs) {
            Log.i("VideoPreviewThread2", "renderFrameAtDuration: X, bypass render, mPosition = " + position);
            return;
        }

        boolean isEndOfStream = (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        while (true) {
            isEndOfStream = isEndOfStream || (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            if (!isEndOfStream && decoder.queueSample(extractor, false, extractor.getSampleTime(), extractor.getSampleFlags())) {
                extractor.advance();
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            decoder.fillNextSampleInfo(info);
            if (info.size <= 0 && isEndOfStream) {
                decoder.flush();
                break;
            }

            if (info.size <= 0) {
                continue;
            }
            position = info.presentationTimeUs;
            long frameTimeUs = decoder.popSampleAtDuration(true, timeUs, endTimeUs);
            if (frameTimeUs != -1L) {
                position = frameTimeUs;
                break;
            }
        }
        Log.i("VideoPreviewThread2", "renderFrameAtDuration: X");
    }

    // Render frame ends with the timeUs invert
    private void renderFrameAtDurationInvert(long timeUs, long endTimeUs) {
        Log.i("VideoPreviewThread2", "renderFrameAtDurationInvert: E, startUs = " + timeUs + ", endUs = " + endTimeUs);
        if (decoder == null) {
            initDecoder();
        }

        if (extractor == null) {
            Log.i("VideoPreviewThread2", "renderFrameAtDurationInvert: X, should not be here.");
            return;
        }
        decoder.flush();
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        long presentationTimeUs = extractor.getSampleTime();

        // When the current frame is already at or before that sync frame, there is nothing earlier
        // to step back to.
        if (position <= presentationTimeUs) {
            Log.i("VideoPreviewThread2", "renderFrameAtDurationInvert: X, bypass render, mPosition = " + position + ", presentationTimeUs = " + presentationTimeUs);
            return;
        }

        // It bails out when the end lies more than 800000 microseconds (0.8 s) after the sync
        // frame. Example: with timeUs 3,000,000, endTimeUs 2,900,000, sync frame 2,500,000 and
        // position 3,100,000, the three checks pass (3,100,000 > 2,500,000; 400,000 <= 800,000;
        // 2,900,000 < 3,100,000) and decoding runs.
        if (endTimeUs - presentationTimeUs > 800000L) {
            Log.i("VideoPreviewThread2", "renderFrameAtDurationInvert: X, bypass render, endUs = " + endTimeUs + ", presentationTimeUs = " + presentationTimeUs);
            return;
        }
        if (endTimeUs >= position) {
            return;
        }

        boolean isEndOfStream = (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        while (true) {
            isEndOfStream = isEndOfStream || (extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            if (!isEndOfStream && decoder.queueSample(extractor, false, extractor.getSampleTime(), extractor.getSampleFlags())) {
                extractor.advance();
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            decoder.fillNextSampleInfo(info);
            if (info.size <= 0 && isEndOfStream) {
                decoder.flush();
                break;
            }

            if (info.size <= 0) {
                continue;
            }
            // Unlike the forward methods, position changes here only when a frame is actually
            // returned.
            long frameTimeUs = decoder.popSampleAtDurationInvert(true, timeUs, endTimeUs);
            if (frameTimeUs != -1L) {
                position = frameTimeUs;
                break;
            }
        }
        Log.i("VideoPreviewThread2", "renderFrameAtDurationInvert: X");
    }

    /**
     * Only repositions an existing decoder and extractor and never creates them. Position changes
     * only when the fallback seek 0.1 s earlier was needed.
     */
    private void flushAndSeek(long timeUs, int mode) {
        if (decoder != null) {
            Log.i("VideoPreviewThread2", "flushAndSeek: timeUs = " + timeUs + ", seekMode = " + mode);
            decoder.flush();
            extractor.seekTo(timeUs, mode);
            if (extractor.getSampleTime() == -1L) {
                extractor.seekTo(timeUs - 100000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                position = extractor.getSampleTime();
            }
        }
    }

    public boolean isPlaying() {
        return playbackState == 1;
    }

    /**
     * Render messages sent after this rebuild the decoder through initDecoder, because each render
     * method checks for a null decoder first.
     */
    public void releaseResources() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        position = 0;
        playbackState = 0;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // arg1 and arg2 are multiplied by 1000L, so the int values are widened to long before
        // scaling, e.g. arg1 1500 becomes 1,500,000 microseconds. For codes 2, 3 and 5, arg2 is
        // passed on as the seek mode.
        switch (msg.what) {
            case 0:
                surface = (Surface) msg.obj;
                initDecoder();
                break;
            case 1:
                renderFirstFrame();
                break;
            case 2:
                renderKeyframeAtTime(msg.arg1 * 1000L, msg.arg2);
                break;
            case 3:
                renderKeyframeAtTime2(msg.arg1 * 1000L, msg.arg2);
                break;
            case 4:
                long ts = msg.arg1 * 1000L;
                long te = msg.arg2 * 1000L;
                // A window whose end is after its start decodes forward (arg1 2000, arg2 2500
                // gives 2,000,000 to 2,500,000); an equal or earlier end takes the invert path.
                if (te > ts) {
                    renderFrameAtDuration(ts, te);
                } else {
                    renderFrameAtDurationInvert(ts, te);
                }
                break;
            case 5:
                flushAndSeek(msg.arg1 * 1000L, msg.arg2);
                break;
            case 6:
                startPlayback(msg.arg1 * 1000L, msg.arg2);
                break;
            case 7:
                stopPlayback();
                break;

            case 8:
                releaseResources();
                break;
        }
        // Returning false lets Handler.handleMessage run as well, but the handler here is a plain
        // Handler, so nothing further happens.
        return false;
    }

    @Override
    public boolean quitSafely() {
        return super.quitSafely();
    }

    /**
     * Leaves decoding for MediaPlayer playback on the same Surface, starting at timeUs converted
     * back to milliseconds.
     */
    private void startPlayback(long timeUs, int mode) {
        Log.i("VideoPreviewThread2", "startPlayback: timeUs = " + timeUs);

        // Release the decoder and extractor before playing with MediaPlayer.
        releaseResources();

        // This comes after releaseResources, which cleared the state to 0, so the playing state
        // set here is what remains.
        position = 0;
        playbackState = 1;

        // Any earlier player is released before a new one replaces it.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();

        try {
            player.reset();
            player.setDataSource(path);
            player.setSurface(surface);
            // prepare() is synchronous and blocks this thread until the file is ready, so messages
            // queued meanwhile wait.
            player.prepare();

            // Set the playback position.
            if (seekModeSupported) {
                player.seekTo((int) (timeUs / 1000), MediaPlayer.SEEK_CLOSEST);
            } else {
                player.seekTo((int) (timeUs / 1000));
            }

            // Start video playback.
            player.start();
        } catch (Exception ex) {
            // A failure here is only printed, and playbackState stays 1.
            ex.printStackTrace();
        }
    }

    /**
     * Stops and frees the player. Like every other code, it resets position to 0, so the next
     * render does not skip a frame.
     */
    private void stopPlayback() {
        Log.i("VideoPreviewThread2", "stopPlayback");
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }

        position = 0;
        playbackState = 0;
    }
}
