/*
 * Decodes frames from a video file on its own looper thread and posts thumbnail bitmaps to a
 * handler supplied by the caller. A caller starts the thread, gets the handler from
 * getWorkerHandler, sets the callback handler and then sends MSG_BG_ messages. handleMessage
 * routes these messages to initDecoder, extractKeyFrames, extractFrames or releaseDecoder.
 * Extraction creates the extractor and decoder on first use, seeks, and feeds samples until a
 * decoded YUV buffer comes out. That buffer is rearranged for YuvToBitmapConverter, then scaled,
 * rotated and sent with its index and a last-frame flag. Decoder, extractor, frame size and
 * color-format fields persist between messages until MSG_BG_RELEASE.
 */
package com.syronix.android.videoedit.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.syronix.android.videoedit.media.MediaCodecWrapper;

import java.io.IOException;
import java.util.Arrays;

public class VideoThumbnailThread extends HandlerThread implements Handler.Callback {

    private static final String TAG = "VideoThumbnailThread";

    /**
     * Requests handled on the worker thread; the MSG_UI_ values below are sent to callbackHandler,
     * so each set is read by a different handler.
     */
    private static final int MSG_BG_INIT = 0;
    private static final int MSG_BG_GET_UNIFORM_KEY_FRAMES = 1;
    private static final int MSG_BG_GET_20_FRAMES_BY_DURATION = 2;
    private static final int MSG_BG_GET_10_FRAMES_BY_DURATION = 3;
    private static final int MSG_BG_RELEASE = 4;

    /**
     * Each UI message has the frame index in arg1, and arg2 is 1 for the last frame of a batch.
     * FIRST comes from key-frame extraction, UPDATE_BITMAP from the first 20-frame batch and SUB
     * from 10-frame batches.
     */
    private static final int MSG_UI_UPDATE_BITMAP_FIRST = 3;
    private static final int MSG_UI_UPDATE_BITMAP = 4;
    private static final int MSG_UI_UPDATE_BITMAP_SUB = 5;

    // Qualcomm vendor semi-planar layout, rows padded to stride and slice height.
    private static final int COLOR_QCOM_FORMAT_YVU420_SEMI_PLANAR = 2141391876;

    /**
     * Created on the worker looper in onLooperPrepared, and null until the thread has started.
     */
    private Handler workerHandler;
    /**
     * Receives every thumbnail message; it must be set before any extraction message, because
     * sendMessage is called on it without a null check.
     */
    private Handler callbackHandler;
    private Context context;
    private String videoPath;
    /**
     * Zero until the decoder reports its output format; convertAndSendKeyframe reads the format
     * itself while this is still zero.
     */
    private int colorFormat;
    private String mimeType;

    private MediaCodecWrapper videoDecoder;
    private MediaExtractor extractor;
    private long durationUs;
    /**
     * Degrees read from the track format; only 90 and 270 lead to a rotated thumbnail.
     */
    private int rotation;
    private int width;
    private int height;
    /**
     * Row length and plane height of the decoder output, defaulting to width and height when the
     * format omits them; only the vendor semi-planar path uses them.
     */
    private int stride;
    private int sliceHeight;
    private int frameIndex = 0;

    private YuvToBitmapConverter yuvConverter;

    public VideoThumbnailThread(String name, Context context, String videoPath) {
        super(name);
        this.context = context;
        this.videoPath = videoPath;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        synchronized (this) {
            // Set under the lock so that getWorkerHandler, waiting on the same monitor, wakes once
            // the handler exists.
            workerHandler = new Handler(getLooper(), this);
            notify();
        }
    }

    public Handler getWorkerHandler() {
        synchronized (this) {
            // Blocks until onLooperPrepared runs, so start() must have been called first; an
            // interrupt is logged and the wait resumes.
            while (workerHandler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return workerHandler;
    }

    public void setCallbackHandler(Handler uiHandler) {
        this.callbackHandler = uiHandler;
    }

    private void initDecoder() {
        MediaFormat format = null;
        Log.i(TAG, "init: E");
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(videoPath, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int nTracks = extractor.getTrackCount();
        Log.i(TAG, "init: nTracks = " + nTracks + ", path = " + videoPath);
        for (int i = 0; i < nTracks; ++i) {
            // All tracks are deselected first so that only the chosen video track supplies
            // samples.
            extractor.unselectTrack(i);
        }

        for (int i = 0; i < nTracks; ++i) {
            format = extractor.getTrackFormat(i);
            Log.i(TAG, "init: track id = " + i + ", format = " + format);
            String tmpStr = format.getString(MediaFormat.KEY_MIME);
            // The first video track for which a decoder can be created is chosen; any later video
            // tracks are ignored.
            if (tmpStr != null && !tmpStr.contains("audio/") && tmpStr.contains("video/")) {
                mimeType = tmpStr;
                try {
                    videoDecoder = MediaCodecWrapper.createDecoder(format, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (videoDecoder != null) {
                    extractor.selectTrack(i);
                    break;
                }
            }
        }
        if (videoDecoder != null) {
            // Refreshes size, color format, stride and slice height when the decoder reports its
            // output format, which can differ from the track's values.
            videoDecoder.setCallback(new MediaCodecWrapper.OutputFormatListener() {
                @Override
                public void onOutputFormatChanged(MediaCodecWrapper codecWrapper, MediaFormat format) {
                    Log.i(TAG, "init: outputFormatChanged format = " + format);
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                    stride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : width;
                    sliceHeight = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;
                }
            }, null);
        }

        // After the loop breaks on success, format holds the selected track's format.
        if (format != null && videoDecoder != null) {
            Log.i(TAG, "init: format = " + format);

            try {
                // MediaFormat.getInteger throws NullPointerException when the key is absent, which
                // leaves rotation at 0.
                rotation = format.getInteger(MediaFormat.KEY_ROTATION);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            durationUs = format.getLong(MediaFormat.KEY_DURATION);
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);

            yuvConverter = new YuvToBitmapConverter(context);

            // Only logs the color formats the device decoder advertises; nothing is stored.
            queryDecoderColorFormats();

            Log.i(TAG, "init: X");
        } else {
            Log.e(TAG, "init: codec is null, should not be here.");
            // Without a decoder the extractor is released, so a later initDecoder call starts
            // over.
            if (extractor != null) {
                Log.i(TAG, "init: media extractor release");
                extractor.release();
                extractor = null;
            }
        }
    }

    private void releaseDecoder() {
        if (videoDecoder != null) {
            Log.i(TAG, "release: media codec stop and release");
            videoDecoder.release();
            videoDecoder = null;
        }
        if (extractor != null) {
            Log.i(TAG, "release: media extractor release");
            extractor.release();
            extractor = null;
        }
    }

    @Override
    public boolean quitSafely() {
        Log.i(TAG, "quitSafely");
        return super.quitSafely();
    }

    /* return null means not get bytes. */
    private byte[] getKeyframeAtTimeUs(long timeUs) {
        Log.i(TAG, "getKeyframeAtTimeUs: seek timeUs = " + timeUs);
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        long presentationTimeUs = extractor.getSampleTime();

        // If the seek finds no sample, or lands on a sync sample less than 50 ms before the end,
        // it seeks again from 100 ms earlier to the previous sync sample. Example: with durationUs
        // 10,000,000, a sync sample at 9,980,000 leaves 20,000 µs, which triggers the second seek.
        if (presentationTimeUs == -1
                || (durationUs - presentationTimeUs) < 50000) {
            timeUs = timeUs - 100000;
            Log.i(TAG, "getKeyframeAtTimeUs: seek2 timeUs = " + timeUs);
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            presentationTimeUs = extractor.getSampleTime();
        }
        Log.i(TAG, "getKeyframeAtTimeUs: presentationTimeUs = " + presentationTimeUs);

        boolean sawEos = ((extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        byte[] frame = null;
        int frameCount = 0;
        while (true) {
            if (!sawEos) {
                sawEos = ((extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            // At most two samples are queued. The second carries the end-of-stream flag so the
            // decoder drains its output instead of waiting for more input.
            if (!sawEos && frameCount < 2) {
                int sampleFlag = extractor.getSampleFlags();
                if (frameCount > 0) {
                    sampleFlag = sampleFlag | MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
                boolean hasSample = videoDecoder.queueSample(extractor, false, extractor.getSampleTime(), sampleFlag);
                if (hasSample) {
                    frameCount++;
                    extractor.advance();
                }
            }

            MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
            boolean hasSample = videoDecoder.fillNextSampleInfo(bufInfo);

            // End of stream with no output data means no frame came out, so the decoder is flushed
            // and null is returned.
            if (bufInfo.size <= 0 && sawEos) {
                videoDecoder.flush();
                return null;
            }
            if (hasSample && bufInfo.size > 0) {
                // The frame is requested at the sync sample's time found by the seek, not at the
                // caller's time.
                frame = videoDecoder.popByteSample(presentationTimeUs);
                if (frame != null) {
                    // Flushing before returning clears the remaining buffers, so the next seek
                    // starts with an empty decoder.
                    videoDecoder.flush();
                    return frame;
                }
            }
        }
    }

    /*return null means not get bytes. */
    private byte[] getFrameAtTimeUs(long timeUs, boolean needFlush) {

        Log.i(TAG, "getFrameAtTimeUs: seek timeUs = " + timeUs);
        // Only the first frame of a batch seeks. Later calls keep decoding forward from where the
        // extractor stands, so frames come out in stream order.
        if (needFlush) {   // flush for the first frame.
            videoDecoder.flush();
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            long presentationTimeUs = extractor.getSampleTime();

            if (presentationTimeUs == -1) {
                timeUs = timeUs - 100000;
                Log.i(TAG, "getFrameAtTimeUs: seek2 timeUs = " + timeUs);
                extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                presentationTimeUs = extractor.getSampleTime();
            }
            // The target becomes the actual sync sample time; without needFlush the caller's time
            // is used unchanged.
            timeUs = presentationTimeUs;
            Log.i(TAG, "getFrameAtTimeUs: presentationTimeUs = " + timeUs);
        }

        boolean sawEos = ((extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        byte[] frame = null;
        while (true) {
            if (!sawEos) {
                sawEos = ((extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            // Unlike the key-frame path, samples are queued without limit until a frame is
            // returned. The decoder is not flushed on success, so its state carries into the next
            // call.
            if (!sawEos) {
                int sampleFlag = extractor.getSampleFlags();
                boolean hasSample = videoDecoder.queueSample(extractor, false, extractor.getSampleTime(), sampleFlag);
                if (hasSample) {
                    extractor.advance();
                }
            }

            MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
            boolean hasSample = videoDecoder.fillNextSampleInfo(bufInfo);

            if (bufInfo.size <= 0 && sawEos) {
                videoDecoder.flush();
                return null;
            }
            if (hasSample && bufInfo.size > 0) {
                frame = videoDecoder.popByteSample(timeUs);
                if (frame != null) {
                    return frame;
                }
            }
        }
    }


    /**
     * The short-video branch divides by frameNum - 1, so frameNum must be at least 2 there.
     */
    private void extractKeyFrames(long startMs, long endMs, int frameNum) {
        if (videoDecoder == null) {
            Log.i(TAG, "getKeyFrameAtDuration: mVideoCodec is not be created");
            initDecoder();
            if (videoDecoder == null) {
                return;
            }
            // handleMessage passes durationUs as the end, which is still 0 before the first init,
            // so the end is reset once initDecoder has read the real duration.
            endMs = durationUs;
        }
        long durationParts = durationUs / 1000;

        // durationUs / 1000 is in milliseconds, so this branch covers videos under 30 seconds.
        // Example: 10 s and 10 frames gives a gap of 10,000,000 / 9 = 1,111,111 µs, spreading
        // frames from 0 to 9,999,999.
        if (durationParts < 30000) {
            long timeGap = (endMs - startMs) / (frameNum - 1);
            for (int i = 0; i < frameNum; i++) {
                long time = startMs + timeGap * i;
                byte[] bytes = getKeyframeAtTimeUs(time);
                convertAndSendKeyframe(i, frameNum, bytes);
            }
        } else {
            // Longer videos take a frame every 3,000,000 µs for every slot but the last, which
            // uses the end time. Example: 60 s and 10 frames gives 0, 3 s … 24 s, then 60 s.
            long thumbTimeGap = 3000000;
            for (int i = 0; i < frameNum - 1; i++) {
                long time = startMs + thumbTimeGap * i;
                byte[] bytes = getKeyframeAtTimeUs(time);
                convertAndSendKeyframe(i, frameNum, bytes);
            }
            byte[] bytes = getKeyframeAtTimeUs(endMs);
            convertAndSendKeyframe(frameNum - 1, frameNum, bytes);
        }
    }

    /**
     * Null bytes skip the slot without sending anything, so the receiver can see gaps in the frame
     * indexes.
     */
    private void convertAndSendKeyframe(int frameIndex, int allFrames, byte[] bytes) {
        if (bytes == null) {
            Log.i(TAG, "getKeyFrameAtDuration: bytes is null");
            return;
        }

        // Reads the format directly when no output-format callback has set colorFormat yet.
        if (colorFormat == 0) {
            MediaFormat currentOutputFormat = videoDecoder.getOutputFormat();
            width = currentOutputFormat.getInteger(MediaFormat.KEY_WIDTH);
            height = currentOutputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            colorFormat = currentOutputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            stride = currentOutputFormat.containsKey(MediaFormat.KEY_STRIDE) ? currentOutputFormat.getInteger(MediaFormat.KEY_STRIDE) : width;
            sliceHeight = currentOutputFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? currentOutputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;
        }
        Bitmap bitmap = null;
        // Keeps the Y plane and swaps each interleaved chroma byte pair to build NV21. Example:
        // width 4 and height 2 copies bytes 0 to 7, then swaps the pairs at 8,9 and 10,11.
        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            Log.i(TAG, "getKeyFrameAtDuration: nv12_2_nv21 start");
            byte[] decodeBuffer = new byte[bytes.length];
            for (int i = 0; i < width * height; i++) {
                decodeBuffer[i] = bytes[i];
            }
            for (int j = width * height; j < width * height * 3 / 2; j += 2) {
                decodeBuffer[j + 1] = bytes[j];
                decodeBuffer[j] = bytes[j + 1];
            }
            Log.i(TAG, "getKeyFrameAtDuration: nv12_2_nv21 end");
            bitmap = yuvConverter.nv21ToBitmap(decodeBuffer, width, height);
            Log.i(TAG, "getKeyFrameAtDuration: nv21ToBitmap end");
        } else if (colorFormat == COLOR_QCOM_FORMAT_YVU420_SEMI_PLANAR) {
            Log.i(TAG, "getKeyFrameAtDuration: OMX_QCOM_COLOR_FormatYVU420SemiPlanar start");
            byte[] decodeBuffer = new byte[bytes.length];
            Log.i(TAG, "getKeyFrameAtDuration: mWidth = " + width + ", mStride = " + stride);
            // Copies each Y row from its stride-padded position into a tightly packed row.
            // Example: width 4 and stride 8 reads row 1 from byte 8 and writes it at byte 4.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    decodeBuffer[x + y * width] = bytes[x + y * stride]; //y
                }
            }
            int byPos = width * height;
            // Chroma starts after stride × sliceHeight bytes of the Y plane, not after width ×
            // height.
            int cidx = stride * sliceHeight;
            // Each packed chroma row of width bytes is read from a stride-wide source row, with
            // the two bytes of each pair swapped.
            for (int i = 0; i < height / 2; i++) {
                for (int j = 0; j < width; j += 2) {
                    decodeBuffer[j + i * width + byPos + 1] = bytes[j + cidx + i * stride];
                    decodeBuffer[j + i * width + byPos] = bytes[j + 1 + cidx + i * stride];
                }
            }
            Log.i(TAG, "getKeyFrameAtDuration: OMX_QCOM_COLOR_FormatYVU420SemiPlanar end");

            bitmap = yuvConverter.nv21ToBitmap(decodeBuffer, width, height);
            Log.i(TAG, "getKeyFrameAtDuration: nv21ToBitmap end");
        } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            Log.i(TAG, "getKeyFrameAtDuration: yv12ToBitmap start");
            // Planar data goes to the converter unchanged.
            bitmap = yuvConverter.yv12ToBitmap(bytes, width, height);
            Log.i(TAG, "getKeyFrameAtDuration: yv12ToBitmap end");
        } else {
            // Any other color format produces no thumbnail for this slot.
            Log.w(TAG, "getKeyFrameAtDuration: should not be here, format = " + colorFormat);
            return;
        }

        try {
            // A scaling failure is caught and leaves the unscaled bitmap, or null if conversion
            // produced none.
            bitmap = Bitmap.createScaledBitmap(bitmap, VideoTrimUtil.thumbWidth,
                    VideoTrimUtil.thumbHeight, false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            // Rotation happens after scaling, so a 90 or 270 degree thumbnail ends up thumbHeight
            // wide and thumbWidth high.
            if (rotation == 90) {
                bitmap = rotateBitmap(bitmap, 90);
            } else if (rotation == 270) {
                bitmap = rotateBitmap(bitmap, 270);
            }
            boolean isLast = (frameIndex == allFrames - 1);
            Log.i(TAG, "getKeyFrameAtDuration: sendMessage MSG_UI_UPDATE_BITMAP_FIRST");
            // The frameIndex parameter shadows the field of the same name; the message carries the
            // slot index passed in.
            callbackHandler.sendMessage(Message.obtain(callbackHandler, MSG_UI_UPDATE_BITMAP_FIRST, frameIndex, isLast ? 1 : 0, bitmap));
        }
    }

    private void extractFrames(long startMs, long endMs, int frameNum, boolean isFirst) {
        if (videoDecoder == null) {
            Log.i(TAG, "getFrameAtDuration: mVideoCodec is not be created");
            initDecoder();
            if (videoDecoder == null) {
                return;
            }
        }

        // Frames are spaced evenly, with none at the end time. Example: 0 to 20,000,000 µs with 20
        // frames gives one frame every 1,000,000 µs, the last at 19,000,000.
        long timeGap = (endMs - startMs) / frameNum;
        for (int i = 0; i < frameNum; i++) {
            long time = startMs + timeGap * i;
            // Only frame 0 of a 20-frame batch flushes and seeks; a 10-frame batch continues from
            // where the decoder stopped.
            byte[] bytes = getFrameAtTimeUs(time, isFirst && (i == 0));
            // The first frame that fails to decode ends the batch, and in that case the last-frame
            // flag is never sent.
            if (bytes == null) {
                return;
            }
            Bitmap bitmap = null;
            // Same layout conversion as in convertAndSendKeyframe.
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                Log.i(TAG, "getFrameAtDuration: nv12_2_nv21 start");
                byte[] decodeBuffer = new byte[bytes.length];
                for (int k = 0; k < width * height; k++) {
                    decodeBuffer[k] = bytes[k];
                }
                for (int j = width * height; j < width * height * 3 / 2; j += 2) {
                    decodeBuffer[j + 1] = bytes[j];
                    decodeBuffer[j] = bytes[j + 1];
                }
                Log.i(TAG, "getFrameAtDuration: nv12_2_nv21 end");
                bitmap = yuvConverter.nv21ToBitmap(decodeBuffer, width, height);
                Log.i(TAG, "getFrameAtDuration: nv21ToBitmap end");
            } else if (colorFormat == COLOR_QCOM_FORMAT_YVU420_SEMI_PLANAR) {
                Log.i(TAG, "getFrameAtDuration: OMX_QCOM_COLOR_FormatYVU420SemiPlanar start");
                byte[] decodeBuffer = new byte[bytes.length];
                Log.i(TAG, "getFrameAtDuration: mWidth = " + width + ", mStride = " + stride);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        decodeBuffer[x + y * width] = bytes[x + y * stride]; //y
                    }
                }
                int byPos = width * height;
                int cidx = stride * sliceHeight;
                for (int ii = 0; ii < height / 2; ii++) {
                    for (int j = 0; j < width; j += 2) {
                        decodeBuffer[j + ii * width + byPos + 1] = bytes[j + cidx + ii * stride];
                        decodeBuffer[j + ii * width + byPos] = bytes[j + 1 + cidx + ii * stride];
                    }
                }
                Log.i(TAG, "getFrameAtDuration: OMX_QCOM_COLOR_FormatYVU420SemiPlanar end");

                bitmap = yuvConverter.nv21ToBitmap(decodeBuffer, width, height);
                Log.i(TAG, "getFrameAtDuration: nv21ToBitmap end");
            } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                Log.i(TAG, "getFrameAtDuration: yv12ToBitmap start");
                bitmap = yuvConverter.yv12ToBitmap(bytes, width, height);
                Log.i(TAG, "getFrameAtDuration: yv12ToBitmap end");
            } else {
                Log.w(TAG, "getFrameAtDuration: should not be here, format = " + colorFormat);
                return;
            }
            try {
                bitmap = Bitmap.createScaledBitmap(bitmap, VideoTrimUtil.thumbWidth,
                        VideoTrimUtil.thumbHeight, false);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                if (rotation == 90) {
                    bitmap = rotateBitmap(bitmap, 90);
                } else if (rotation == 270) {
                    bitmap = rotateBitmap(bitmap, 270);
                }
                boolean isLast = (i == frameNum - 1);
                Log.i(TAG, "getFrameAtDuration: sendMessage MSG_UI_UPDATE_BITMAP");
                // The message type tells the receiver which kind of batch this frame belongs to.
                if (isFirst) {
                    // start get wait 20 frames.
                    callbackHandler.sendMessage(Message.obtain(callbackHandler, MSG_UI_UPDATE_BITMAP, i, isLast ? 1 : 0, bitmap));
                } else {
                    // start get wait 10 frames.
                    callbackHandler.sendMessage(Message.obtain(callbackHandler, MSG_UI_UPDATE_BITMAP_SUB, i, isLast ? 1 : 0, bitmap));
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            case MSG_BG_INIT:
                initDecoder();
                break;
            case MSG_BG_GET_UNIFORM_KEY_FRAMES:
                // obj must be an Integer frame count; the cast unboxes it.
                int num = (int) msg.obj;
                // Spreads the frames over the whole video, from 0 to durationUs.
                extractKeyFrames(0, durationUs, num);
                break;
            case MSG_BG_GET_20_FRAMES_BY_DURATION:
                // arg1 and arg2 are milliseconds. They are multiplied as long, so long ranges
                // convert to microseconds without overflow.
                long start = msg.arg1 * 1000L;
                long end = msg.arg2 * 1000L;
                extractFrames(start, end, 20, true);
                break;
            case MSG_BG_GET_10_FRAMES_BY_DURATION:
                start = msg.arg1 * 1000L;
                end = msg.arg2 * 1000L;
                extractFrames(start, end, 10, false);
                break;
            case MSG_BG_RELEASE:
                releaseDecoder();
                break;
            default:
                break;
        }
        // Returning false also passes the message to the Handler's own handleMessage, which does
        // nothing for a plain Handler.
        return false;
    }

    /**
     * Returns a rotated copy and recycles the source, unless createBitmap returned the source
     * itself.
     */
    private Bitmap rotateBitmap(Bitmap source, float angle) {
        if (source == null) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        Bitmap dst = Bitmap.createBitmap(source, 0, 0, w, h, matrix, false);
        if (dst.equals(source)) {
            return dst;
        }
        source.recycle();
        return dst;
    }

    private void queryDecoderColorFormats() {
        try {
            // A separate decoder is created only to read its capability list, then released.
            MediaCodec codec = MediaCodec.createDecoderByType(mimeType);
            int[] colors = codec.getCodecInfo().getCapabilitiesForType(mimeType).colorFormats;
            Log.i(TAG, "getDeviceDecoderFormat: colorFormats = " + Arrays.toString(colors));
            codec.stop();
            codec.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
