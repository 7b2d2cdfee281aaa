/*
 * Decoding runs on a thread that start creates, and all callbacks are made from that thread.
 * decode opens two extractors on the same file, one for the chosen video track and one for the
 * first audio track. It reports the formats, copies the whole audio track out, and then runs
 * decodeFrames. decodeFrames turns each decoder output buffer into NV21 through toNv21 and
 * VideoEncoder. The only state shared with other threads is the volatile state field, which
 * decodeFrames polls.
 */
package com.syronix.android.faceswap.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Decodes a video file on its own thread and reports to its callback: first the video's frame
 * rate and duration with the format of its audio track, then the audio samples as they are
 * (for pass-through), then each video frame as NV21 (numbered from 1, the last one flagged), and
 * at the end the frame count and one of success, failure or cancel. State 1 means cancelled: the
 * run stops at the next frame. The given video track is decoded (the first one for -1).
 */
public class FaceSwapState {
    private static final String TAG = "FaceSwapState";
    /**
     * Every dequeue waits at most 10 ms (10000 µs), so the loop comes back to its cancel check
     * often even when the codec is idle.
     */
    private static final long TIMEOUT_US = 10000;

    private DecodeCallback callback;
    /**
     * Volatile so that a setState call from another thread is seen by the decoding thread; only
     * the value 1 is acted on.
     */
    private volatile int state;

    public interface DecodeCallback {
        void onFrame(int index, byte[] nv21, boolean isLast);

        void onFrameEnd(int total);

        void onEncodedData(ByteBuffer sample, MediaCodec.BufferInfo info);

        void onFormatReady(int frameRate, long durationUs, MediaFormat audioFormat);

        void onFailEnd();

        void onSuccessEnd();

        void onCancelEnd();
    }

    public void setCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** Starts decoding the given video track of path (-1 for its first video track). */
    public void start(final String path, final int videoTrack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                decode(path, videoTrack);
            }
        }, TAG).start();
    }

    private void decode(String path, int videoTrack) {
        MediaExtractor video = new MediaExtractor();
        // A separate extractor lets the audio track be read to its end without moving the video
        // extractor's position.
        MediaExtractor audio = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            video.setDataSource(path);
            if (videoTrack < 0) {
                // findTrack returns the first track whose mime starts with "video/". When it still
                // gives -1, the exception below ends the run through onFailEnd.
                videoTrack = findTrack(video, "video/");
            }
            if (videoTrack < 0) {
                throw new IllegalArgumentException("no video track in " + path);
            }
            MediaFormat videoFormat = video.getTrackFormat(videoTrack);
            video.selectTrack(videoTrack);
            // Missing keys fall back to 30 frames a second and a duration of 0.
            int frameRate = videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ? videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
            long durationUs = videoFormat.containsKey(MediaFormat.KEY_DURATION) ? videoFormat.getLong(MediaFormat.KEY_DURATION) : 0;

            audio.setDataSource(path);
            int audioTrack = findTrack(audio, "audio/");
            // This call always comes before any onEncodedData or onFrame call; the audio format is
            // null when the file has no audio track.
            callback.onFormatReady(frameRate, durationUs, audioTrack < 0 ? null : audio.getTrackFormat(audioTrack));
            if (audioTrack >= 0) {
                audio.selectTrack(audioTrack);
                // The whole audio track is passed on before the first video frame is decoded.
                passAudio(audio);
            }

            decoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            // Without an output surface, decoded frames come back in byte buffers, which
            // decodeFrames copies.
            decoder.configure(videoFormat, null, null, 0);
            decoder.start();
            int count = decodeFrames(video, decoder, videoFormat.getInteger(MediaFormat.KEY_WIDTH), videoFormat.getInteger(MediaFormat.KEY_HEIGHT));
            // A negative count only comes from cancelling; in that case onFrameEnd is not called.
            if (count < 0) {
                callback.onCancelEnd();
                return;
            }
            callback.onFrameEnd(count);
            callback.onSuccessEnd();
        } catch (Exception e) {
            Log.e(TAG, "decode failed", e);
            callback.onFailEnd();
        } finally {
            // This also runs after the early return on cancel.
            video.release();
            audio.release();
            if (decoder != null) {
                decoder.release();
            }
        }
    }

    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    private void passAudio(MediaExtractor audio) {
        // One buffer is reused for every sample, so the callback must use or copy it before
        // returning.
        ByteBuffer sample = ByteBuffer.allocate(1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int size;
        while ((size = audio.readSampleData(sample, 0)) >= 0) {
            info.set(0, size, audio.getSampleTime(), audio.getSampleFlags());
            callback.onEncodedData(sample, info);
            sample.clear();
            audio.advance();
        }
    }

    /**
     * Hands each frame on one frame late, so that the last can be flagged. Returns the frame
     * count, or -1 when cancelled.
     */
    private int decodeFrames(MediaExtractor video, MediaCodec decoder, int width, int height) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        MediaFormat outputFormat = decoder.getOutputFormat();
        boolean inputDone = false;
        byte[] previous = null;
        int count = 0;
        while (true) {
            // Cancelling drops the frame held in previous, and its callback never comes.
            if (state == 1) {
                return -1;
            }
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    int size = video.readSampleData(decoder.getInputBuffer(index), 0);
                    // readSampleData returns a negative size at the end of the track; an empty
                    // buffer flagged END_OF_STREAM is then queued in its place.
                    inputDone = size < 0;
                    decoder.queueInputBuffer(index, 0, Math.max(size, 0), inputDone ? 0 : video.getSampleTime(),
                            inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    video.advance();
                }
            }
            int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            // The new format supplies the real stride, slice height and colour format used by
            // toNv21. Its index is negative, so the loop continues.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormat = decoder.getOutputFormat();
            }
            if (index < 0) {
                continue;
            }
            byte[] frame = null;
            // An output buffer with size 0, often the final end-of-stream one, yields no frame.
            if (info.size > 0) {
                ByteBuffer output = decoder.getOutputBuffer(index);
                byte[] raw = new byte[info.size];
                output.position(info.offset);
                output.get(raw);
                frame = toNv21(outputFormat, raw, width, height);
            }
            decoder.releaseOutputBuffer(index, false);
            boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (previous != null) {
                // For frames A and B followed by an empty end-of-stream buffer: A goes out as 1
                // when B arrives; at the end B goes out as 2 flagged last, and 2 is returned. If
                // the end buffer holds a frame C, B goes out unflagged and C goes out flagged
                // last.
                callback.onFrame(++count, previous, end && frame == null);
            }
            previous = frame;
            if (end) {
                if (previous != null) {
                    callback.onFrame(++count, previous, true);
                }
                return count;
            }
        }
    }

    private static byte[] toNv21(MediaFormat format, byte[] raw, int width, int height) {
        // Stride and slice height are raised to at least width and height; when a key is missing,
        // rows or planes are taken as tightly packed.
        int stride = format.containsKey("stride") ? Math.max(width, format.getInteger("stride")) : width;
        int sliceHeight = format.containsKey("slice-height") ? Math.max(height, format.getInteger("slice-height")) : height;
        return VideoEncoder.toNv21(raw, width, height, stride, sliceHeight, format.getInteger(MediaFormat.KEY_COLOR_FORMAT));
    }
}
