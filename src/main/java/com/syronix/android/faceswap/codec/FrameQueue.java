package com.syronix.android.faceswap.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes an MP4: NV21 frames go through an H.264 encoder, microphone PCM (11025 Hz mono 16 bit)
 * through an AAC encoder, and already-encoded samples of a pass-through track (the source's audio)
 * straight to the muxer. Samples that come before the muxer has every track are held until it
 * starts. Timestamps are milliseconds. The methods may be called from several threads.
 */
public class FrameQueue {
    private static final String TAG = "FrameQueue";
    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 11025;
    private static final int VIDEO = 0;
    private static final int AUDIO = 1;
    private static final int PASS = 2;
    private static final long TIMEOUT_US = 10000;

    private final int width;
    private final int height;
    private MediaMuxer muxer;
    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private MediaFormat passFormat;
    /**
     * Muxer track per kind (VIDEO, AUDIO, PASS), -1 until added.
     */
    private final int[] tracks = {-1, -1, -1};
    private boolean muxerStarted;
    /**
     * Each entry is {kind, sample bytes, info}; the track index is looked up only when the muxer
     * starts.
     */
    private final List<Object[]> heldSamples = new ArrayList<>();
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private byte[] frameBuffer;
    private long lastVideoUs;
    private long lastAudioUs;

    public FrameQueue(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Opens the encoders and the muxer for output at frameRate. passThrough is the format of a
     * track whose samples come through writeSample (null for none); withAudio adds the microphone
     * track fed by queueBuffer. Returns false when a codec or the file cannot be opened.
     */
    public synchronized boolean start(File output, int frameRate, MediaFormat passThrough, boolean withAudio) {
        try {
            int colorFormat = VideoEncoder.getColorFormat();
            MediaFormat video = MediaFormat.createVideoFormat(VideoEncoder.MIME, width, height);
            video.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            // Four bits a pixel: 720 x 1280 gives 3,686,400 bit/s. One key frame a second.
            video.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            video.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoCodec = MediaCodec.createEncoderByType(VideoEncoder.MIME);
            videoCodec.configure(video, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            videoCodec.start();
            if (withAudio) {
                MediaFormat audio = MediaFormat.createAudioFormat(AUDIO_MIME, SAMPLE_RATE, 1);
                audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audio.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                audioCodec = MediaCodec.createEncoderByType(AUDIO_MIME);
                audioCodec.configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioCodec.start();
            }
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            passFormat = passThrough;
            // One NV21-sized frame: 720 x 1280 needs 1,382,400 bytes.
            frameBuffer = new byte[width * height * 3 / 2];
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start failed", e);
            // Frees whatever opened before the failure, so a later start begins from nothing.
            reset();
            return false;
        }
    }

    /** Encodes one width x height NV21 frame shown at timestampMs. */
    public synchronized void enqueueFrame(byte[] nv21, long timestampMs, boolean endOfStream) {
        if (videoCodec == null) {
            return;
        }
        VideoEncoder.fromNv21(nv21, frameBuffer, width, height, VideoEncoder.getColorFormat());
        lastVideoUs = timestampMs * 1000;
        feed(videoCodec, frameBuffer, lastVideoUs, endOfStream);
        drain(videoCodec, VIDEO, endOfStream);
    }

    /** Encodes microphone PCM recorded at timestampMs. */
    public synchronized void queueBuffer(ByteBuffer pcm, long timestampMs) {
        if (audioCodec == null) {
            return;
        }
        // Copies what remains and leaves pcm's position at its limit.
        byte[] data = new byte[pcm.remaining()];
        pcm.get(data);
        lastAudioUs = timestampMs * 1000;
        feed(audioCodec, data, lastAudioUs, false);
        drain(audioCodec, AUDIO, false);
    }

    /** Writes an encoded sample of the pass-through track. */
    public synchronized void writeSample(ByteBuffer sample, MediaCodec.BufferInfo sampleInfo) {
        if (muxer == null || passFormat == null) {
            return;
        }
        write(PASS, sample, sampleInfo);
    }

    /** Finishes the file; true when it holds a playable stream. */
    public synchronized boolean stop() {
        if (muxer == null) {
            return false;
        }
        boolean written = false;
        try {
            // An empty buffer with the end flag at the last timestamp closes each stream; drain
            // then waits for the encoder's last buffer.
            feed(videoCodec, new byte[0], lastVideoUs, true);
            drain(videoCodec, VIDEO, true);
            if (audioCodec != null) {
                feed(audioCodec, new byte[0], lastAudioUs, true);
                drain(audioCodec, AUDIO, true);
            }
            // Unstarted means not every track's format arrived: nothing was written and stop
            // returns false.
            if (muxerStarted) {
                muxer.stop();
                written = true;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "stop failed", e);
        }
        // Runs after success and failure alike, so the queue can be started again.
        reset();
        return written;
    }

    /** Drops the run and frees the codecs and the muxer; the file is left unfinished. */
    public synchronized void reset() {
        if (videoCodec != null) {
            release(videoCodec);
            videoCodec = null;
        }
        if (audioCodec != null) {
            release(audioCodec);
            audioCodec = null;
        }
        if (muxer != null) {
            try {
                muxer.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "muxer release", e);
            }
            muxer = null;
        }
        muxerStarted = false;
        heldSamples.clear();
        tracks[VIDEO] = tracks[AUDIO] = tracks[PASS] = -1;
    }

    private static void release(MediaCodec codec) {
        try {
            // stop may throw on a codec in an error state; release must still run.
            codec.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "codec stop", e);
        }
        codec.release();
    }

    /** Queues data (several input buffers when it is larger than one) at timeUs. */
    private void feed(MediaCodec codec, byte[] data, long timeUs, boolean endOfStream) {
        int offset = 0;
        // A do-while so that empty data still queues one buffer, which is how the end flag is
        // sent.
        do {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                Log.w(TAG, "no input buffer, data dropped");
                // Without an input buffer within 10 ms the rest of data, end flag included, is not
                // queued.
                return;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            int length = Math.min(data.length - offset, input.remaining());
            input.put(data, offset, length);
            offset += length;
            // Every part of data gets the same timestamp; only the last carries the end flag.
            boolean last = offset >= data.length;
            codec.queueInputBuffer(index, 0, length, timeUs, last && endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        } while (offset < data.length);
    }

    /** Moves the codec's output to the muxer; at the end of stream it waits for the last buffer. */
    private void drain(MediaCodec codec, int kind, boolean endOfStream) {
        int idleTries = 0;
        while (true) {
            // Outside the end of stream it only collects ready output and never waits.
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At the end it waits up to 100 idle tries of 10 ms, about one second.
                if (!endOfStream || ++idleTries > 100) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Tracks must be added before muxer.start, which happens once every codec track
                // has one.
                tracks[kind] = muxer.addTrack(codec.getOutputFormat());
                startMuxerWhenReady();
            } else if (index >= 0) {
                // Codec config buffers are skipped; the output format added as the track carries
                // that data.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    write(kind, codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void startMuxerWhenReady() {
        // Needs the video track and, with a microphone encoder, the audio track.
        if (tracks[VIDEO] == -1 || (audioCodec != null && tracks[AUDIO] == -1)) {
            return;
        }
        if (passFormat != null) {
            // The pass-through track is added last, since its format is known from start.
            tracks[PASS] = muxer.addTrack(passFormat);
        }
        muxer.start();
        muxerStarted = true;
        // Held samples go out in arrival order.
        for (Object[] held : heldSamples) {
            muxer.writeSampleData(tracks[(Integer) held[0]], ByteBuffer.wrap((byte[]) held[1]), (MediaCodec.BufferInfo) held[2]);
        }
        heldSamples.clear();
    }

    private void write(int kind, ByteBuffer sample, MediaCodec.BufferInfo sampleInfo) {
        // Limits the buffer to this sample so writeSampleData or the copy reads only its bytes.
        sample.position(sampleInfo.offset);
        sample.limit(sampleInfo.offset + sampleInfo.size);
        if (muxerStarted) {
            muxer.writeSampleData(tracks[kind], sample, sampleInfo);
            return;
        }
        // Held samples are copied because the codec reuses its output buffer after
        // releaseOutputBuffer and the pass-through buffer is refilled.
        byte[] copy = new byte[sampleInfo.size];
        sample.get(copy);
        MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
        copyInfo.set(0, copy.length, sampleInfo.presentationTimeUs, sampleInfo.flags);
        heldSamples.add(new Object[]{kind, copy, copyInfo});
    }
}
