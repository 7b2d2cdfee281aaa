/*
 * Drives a started MediaCodec decoder through the array-based buffer API, keeping FIFO queues of
 * free input indices and filled output indices. Callers feed extractor samples with queueSample
 * and take output with fillNextSampleInfo or a pop method. Each of those first calls pumpBuffers,
 * which moves the codec's ready indices into the queues without blocking. queueSample does not
 * pump, so it succeeds only after an earlier fill or pop has collected free input buffers. Output
 * format changes update the stored format and layout fields and are posted to the listener set
 * with setCallback. No method may be used after release, because the codec is nulled.
 */
package com.syronix.android.videoedit.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

public class MediaCodecWrapper {
    private MediaCodec codec;
    private Handler handler;
    private OutputFormatListener listener = null;
    private MediaFormat outputFormat;

    /**
     * A single static object shared by all instances; it is refilled from the extractor just
     * before each secure sample is queued.
     */
    private static MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();

    private boolean isRawOutput;
    private ByteBuffer inputBuffers[];
    private ByteBuffer outputBuffers[];
    private MediaCodec.BufferInfo outputBufferInfos[];

    /**
     * Both queues hold indices into inputBuffers and outputBuffers and are filled only by
     * pumpBuffers; the oldest entry is served first.
     */
    private Queue<Integer> availableInputIndices;
    private Queue<Integer> availableOutputIndices;
    /**
     * Frame layout values taken from the last reported output format; each stays 0 until the codec
     * reports its key.
     */
    private int stride;
    private int sliceHeight;
    private int cropLeft;
    private int cropTop;
    private int cropRight;
    private int cropBottom;


    public static interface OutputFormatListener {
        void onOutputFormatChanged(MediaCodecWrapper codec, MediaFormat format);
    }

    /**
     * Only createDecoder builds instances. The codec is started first because the buffer arrays
     * can be fetched only from a started codec.
     */
    private MediaCodecWrapper(MediaCodec codec, boolean isRawOutput) {
        Log.i("MediaCodecWrapper", "MediaCodecWrapper: constructor this = " + this);
        this.codec = codec;
        this.codec.start();

        inputBuffers = this.codec.getInputBuffers();
        outputBuffers = this.codec.getOutputBuffers();
        // Entries are created lazily in pumpBuffers, one per output index, and are indexed the
        // same way as outputBuffers.
        outputBufferInfos = new MediaCodec.BufferInfo[outputBuffers.length];
        availableInputIndices = new ArrayDeque<Integer>(outputBuffers.length);
        availableOutputIndices = new ArrayDeque<Integer>(inputBuffers.length);
        this.isRawOutput = isRawOutput;
        Log.i("MediaCodecWrapper", "MediaCodecWrapper: mOutputBuffers length = " + outputBuffers.length + ", mInputBuffers.length = " + inputBuffers.length);
    }

    /**
     * A second call does nothing, because codec is already null.
     */
    public void release() {
        if (codec != null) {
            Log.i("MediaCodecWrapper", "MediaCodecWrapper: release this = " + this + ", E");
            codec.stop();
            codec.release();
            codec = null;
            handler = null;
            Log.i("MediaCodecWrapper", "MediaCodecWrapper: release this = " + this + ", X");
        }
    }

    /**
     * If a listener comes without a handler, a Handler is bound to the calling thread's looper,
     * and the call throws if that thread has none. A null listener turns notifications off.
     */
    public void setCallback(OutputFormatListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
        if (this.listener != null && this.handler == null) {
            if (Looper.myLooper() == null) {
                throw new IllegalArgumentException(
                        "Looper doesn't exist in the calling thread");
            }
            this.handler = new Handler();
        }
    }

    /**
     * Video decoders render to the given surface, and the operating rate of 120 asks the codec to
     * decode faster than real time; other tracks decode into buffers only.
     */
    public static MediaCodecWrapper createDecoder(MediaFormat format, Surface surface) throws IOException {
        MediaCodec codecWrapper = null;
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime.contains("video/")) {
            codecWrapper = MediaCodec.createDecoderByType(mime);
            format.setFloat(MediaFormat.KEY_OPERATING_RATE, 120);
            codecWrapper.configure(format, surface, null, 0);
        } else {
            codecWrapper = MediaCodec.createDecoderByType(mime);
            codecWrapper.configure(format, null, null, 0);
        }

        return codecWrapper != null ? new MediaCodecWrapper(codecWrapper, false) : null;
    }


    /**
     * Returns false without reading when no free input index is queued. The extractor is not
     * advanced here, so the caller must advance it only after a true result. At the end of the
     * stream readSampleData gives -1, so END_OF_STREAM is added to flags.
     */
    public boolean queueSample(MediaExtractor mediaExtractor, boolean secure, long presentationTimeUs, int flags) {
        boolean result = false;
        if (!availableInputIndices.isEmpty()) {
            int index = availableInputIndices.remove();
            int size = mediaExtractor.readSampleData(inputBuffers[index], 0);
            if (size <= 0) {
                flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }

            // A secure sample is queued with the crypto info of the extractor's current sample
            // instead of a plain size.
            if (!secure) {
                codec.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
            } else {
                mediaExtractor.getSampleCryptoInfo(cryptoInfo);
                codec.queueSecureInputBuffer(index, 0, cryptoInfo, presentationTimeUs, flags);
            }

            result = true;
        }

        return result;
    }

    /**
     * Peeks without removing, so the next pop takes the same buffer. The fields are copied, so the
     * caller's info object is not tied to the stored one.
     */
    public boolean fillNextSampleInfo(MediaCodec.BufferInfo info) {
        pumpBuffers();
        boolean result = false;
        if (!availableOutputIndices.isEmpty()) {
            int index = availableOutputIndices.peek();
            MediaCodec.BufferInfo srcInfo = outputBufferInfos[index];
            info.set(srcInfo.offset, srcInfo.size, srcInfo.presentationTimeUs, srcInfo.flags);
            result = true;
        }
        return result;
    }

    /**
     * Removes the oldest output buffer and copies its bytes, from position to limit, only when its
     * timestamp is at or after the target. An earlier frame is released and null is returned, so
     * null means either that nothing was ready or that a frame was dropped.
     */
    public byte[] popByteSample(long presentationTimeUs) {
        pumpBuffers();
        byte[] frameBytes = null;
        if (!availableOutputIndices.isEmpty()) {
            int index = availableOutputIndices.remove();
            MediaCodec.BufferInfo info = outputBufferInfos[index];
            Log.i("MediaCodecWrapper", "popByteSampleAtTime: info.presentationTimeUs = " + info.presentationTimeUs + ", presentationTimeUs = " + presentationTimeUs + ", index = " + index);
            if (info.presentationTimeUs >= presentationTimeUs) {
                ByteBuffer rgba = outputBuffers[index];
                frameBytes = new byte[rgba.remaining()];
                rgba.get(frameBytes, 0, rgba.remaining());
                codec.releaseOutputBuffer(index, false);
            } else {
                codec.releaseOutputBuffer(index, false);
            }
        }

        return frameBytes;
    }

    /**
     * For example, with a target of 2,000,000 µs, a frame at 1,966,666 µs is released unrendered
     * and -1 is returned. A frame at 2,000,000 µs is released with updateSurface, and 2,000,000 is
     * returned.
     */
    public long popSample(boolean updateSurface, long presentationTimeUs) {
        pumpBuffers();
        long result = -1;
        if (!availableOutputIndices.isEmpty()) {
            int index = availableOutputIndices.remove();
            MediaCodec.BufferInfo info = outputBufferInfos[index];
            Log.i("MediaCodecWrapper", "popSample: info.presentationTimeUs = " + info.presentationTimeUs + ", presentationTimeUs = " + presentationTimeUs + ", index = " + index);
            if (info.presentationTimeUs >= presentationTimeUs) {
                codec.releaseOutputBuffer(index, updateSurface);
                result = info.presentationTimeUs;
            } else {
                codec.releaseOutputBuffer(index, false);
            }
        }
        return result;
    }

    /**
     * presentationTimeUs is not read; frames are compared against endTimeUs. Both branches release
     * with updateSurface, so earlier frames are rendered too when it is true, but only frames at
     * or after endTimeUs return their timestamp; otherwise the result is -1.
     */
    public long popSampleAtDuration(boolean updateSurface, long presentationTimeUs, long endTimeUs) {
        pumpBuffers();
        long result = -1;
        if (!availableOutputIndices.isEmpty()) {
            int index = availableOutputIndices.remove();
            MediaCodec.BufferInfo info = outputBufferInfos[index];
            Log.i("MediaCodecWrapper", "popSampleAtDuration: info.presentationTimeUs = " + info.presentationTimeUs + ", endTimeUs = " + endTimeUs);
            if (info.presentationTimeUs >= endTimeUs) {
                codec.releaseOutputBuffer(index, updateSurface);
                result = info.presentationTimeUs;
            } else {
                codec.releaseOutputBuffer(index, updateSurface);
            }
        }
        return result;
    }

    /**
     * Works like popSample with endTimeUs as the threshold: earlier frames are logged and released
     * without rendering. presentationTimeUs is not read.
     */
    public long popSampleAtDurationInvert(boolean updateSurface, long presentationTimeUs, long endTimeUs) {
        pumpBuffers();
        long result = -1;
        if (!availableOutputIndices.isEmpty()) {
            int index = availableOutputIndices.remove();
            MediaCodec.BufferInfo info = outputBufferInfos[index];
            Log.i("MediaCodecWrapper", "popSampleAtDurationInvert: info.presentationTimeUs = " + info.presentationTimeUs + ", endTimeUs = " + endTimeUs);
            if (info.presentationTimeUs >= endTimeUs) {
                codec.releaseOutputBuffer(index, updateSurface);
                result = info.presentationTimeUs;
            } else {
                Log.i("MediaCodecWrapper", "popSampleAtDurationInvert: drop info.presentationTimeUs = " + info.presentationTimeUs + ", endTimeUs = " + endTimeUs);
                codec.releaseOutputBuffer(index, false);
            }
        }
        return result;
    }

    /**
     * Flushing gives back every dequeued buffer, so the stored indices are stale and both queues
     * are emptied; the next pump collects fresh input indices.
     */
    public void flush() {
        codec.flush();
        availableInputIndices.clear();
        availableOutputIndices.clear();
    }

    // Collects the codec's free input buffers and its ready output buffers without blocking.
    private void pumpBuffers() {
        int index;
        // A zero timeout makes each dequeue return at once, so the loop stops as soon as the codec
        // has no more free inputs.
        while ((index = codec.dequeueInputBuffer(0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            availableInputIndices.add(index);
        }

        // One scratch info is reused for every dequeue, and its fields are copied into the
        // per-index entry.
        MediaCodec.BufferInfo tmpInfo = new MediaCodec.BufferInfo();
        while (true) {
            index = codec.dequeueOutputBuffer(tmpInfo, 0);
            switch (index) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    return;
                // Indices from before the change refer to the old arrays, so the queued output
                // indices and their infos are thrown away.
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBuffers = codec.getOutputBuffers();
                    outputBufferInfos = new MediaCodec.BufferInfo[outputBuffers.length];
                    availableOutputIndices.clear();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    outputFormat = codec.getOutputFormat();
                    Log.i("MediaCodecWrapper", "update: outputFormatChanged: " + outputFormat);
                    if (!isRawOutput) {
                        // Only when not raw output; the constructor is always passed false, so
                        // these keys are always checked and an absent key is skipped.
                        if (outputFormat.containsKey("stride")) stride = outputFormat.getInteger("stride");
                        if (outputFormat.containsKey("slice-height")) sliceHeight = outputFormat.getInteger("slice-height");
                        if (outputFormat.containsKey("crop-left")) cropLeft = outputFormat.getInteger("crop-left");
                        if (outputFormat.containsKey("crop-right")) cropRight = outputFormat.getInteger("crop-right");
                        if (outputFormat.containsKey("crop-top")) cropTop = outputFormat.getInteger("crop-top");
                        if (outputFormat.containsKey("crop-bottom")) cropBottom = outputFormat.getInteger("crop-bottom");
                    }
                    // The posted runnable reads the outputFormat field when it runs, so it passes
                    // the format stored at that moment.
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onOutputFormatChanged(MediaCodecWrapper.this, outputFormat);
                            }
                        });
                    }
                    break;
                default:
                    // A non-negative status is a filled buffer index; its info object is created
                    // on first use and reused afterwards.
                    if (index >= 0) {
                        MediaCodec.BufferInfo dstInfo = outputBufferInfos[index];

                        if (dstInfo == null) {
                            dstInfo = outputBufferInfos[index] = new MediaCodec.BufferInfo();
                        }

                        dstInfo.set(tmpInfo.offset, tmpInfo.size, tmpInfo.presentationTimeUs, tmpInfo.flags);
                        availableOutputIndices.add(index);
                    } else {
                        throw new IllegalStateException("Unknown status from dequeueOutputBuffer");
                    }
                    break;
            }
        }
    }

    /**
     * Null until a pump has seen a format change.
     */
    public MediaFormat getOutputFormat() {
        return outputFormat;
    }
}
