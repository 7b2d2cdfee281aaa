/*
 * Turns a source video into a face-swapped copy. A FaceSwapState decoder calls onFrame with each
 * YUV frame. Frames with a face go to VideoFaceChanger through composeFrame, and the rest go
 * through applyFilter on pool threads, with no more than about threadLimit in flight. Each result
 * is serialized to cacheDir plus its index. A writer thread started in onFormatReady reads those
 * files in index order and enqueues them into a FrameQueue that writes the temp file, adding
 * ending-logo frames in END mode. Call setSourcePath, setPreviewBitmap before setFaceInfo,
 * setListener and setModes before start; saveVideo copies the finished temp file.
 */
package com.syronix.android.faceswap.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.Log;
import android.widget.Toast;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.faceswap.FaceSwapCallback;
import com.syronix.android.faceswap.FaceSwapper;
import com.syronix.android.faceswap.R;
import com.syronix.android.faceswap.codec.FaceSwapState;
import com.syronix.android.faceswap.codec.FrameQueue;
import com.syronix.android.faceswap.codec.VideoDecoder;
import com.syronix.android.faceswap.codec.VideoEncoder;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.moji.AppImpl;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.FileScanner;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.MediaFileUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.watermark.ImageFilter;
import com.syronix.android.util.FaceInfo;
import com.syronix.yuvUtil.YuvEncodeJni;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Video face-swap pipeline : decode → detect & compose per frame → re-encode
 *
 * The feature applies these treatments to each frame :
 *
 * 1. Face swap via {@link VideoFaceChanger}
 * 2. {@link ImageFilter} when {@link Mode#NORMAL} is active
 * 3. An ending-logo overlay when {@link Mode#END} is active
 *
 * Frames are processed in parallel on a thread pool, cached on
 * disk, then pushed through {@link FrameQueue} into the output file.
 */
public class VideoSwapManager implements FaceSwapState.DecodeCallback {
    /**
     * Source of the ending logo, fetched scaled to the frame size in start only when END mode is
     * active.
     */
    private static final Uri placeholderUri = Uri.parse("res://com.syronix.android.moji/2131165526");

    private Context context;

    private VideoDecoder reader;        // source video reader
    private FrameQueue encoder;         // output video writer

    private String sourcePath;
    private FaceInfo faceInfo;
    private Bitmap previewBitmap;       // face image handed to the face changer
    /**
     * Set in start from a thumbnail frame, or from the reader when none is returned; every
     * detection, YUV conversion and the encoder use these dimensions.
     */
    private int width, height;

    /**
     * Estimated in onFormatReady as whole seconds times frame rate, so 10,500,000 µs at 30 fps
     * gives 10 * 30 = 300; frameCount starts equal to it and is replaced by the decoder's real
     * total in onFrameEnd.
     */
    private int totalFrames;
    private int frameCount;
    /**
     * Kept at most 15, matching frameQueue's capacity, so addLast in onFrame is never called on a
     * full deque.
     */
    private int pendingFrames;          // frames buffered while no face is detected

    private File outputFile;

    private Listener listener;
    private FaceSwapState processor;    // state 1 means the run was cancelled

    /**
     * Highest percentage reported so far; reportProgress only reports values above it.
     */
    private float progress;

    // Disk caches
    private String cacheDir = AppConfig.thumbCacheDir;
    /**
     * Both defaults are replaced in the constructor by initCacheDirs with paths under the app's
     * files directory.
     */
    private String tempPath = AppConfig.tmpVideoFile;

    private boolean frameEnded;         // true once onFrameEnd fires
    private boolean running;
    private boolean writerDone;         // true once the writer thread finished

    // Frame buffer for when no face is detected
    private LinkedBlockingDeque<byte[]> frameQueue = new LinkedBlockingDeque<byte[]>(15);

    // Thread-pool coordination
    volatile int threadCount;
    private final Object threadCountLock = new Object();
    /**
     * Maximum workers in flight, and also the fade length in addEndingLogo and the number of tail
     * frames the writer darkens.
     */
    private int threadLimit;
    /**
     * Opened by each finishing worker and by cancel; frame producers block on it while threadCount
     * is at threadLimit.
     */
    ConditionVariable workerSlot = new ConditionVariable();
    /**
     * Opened when a worker finishes, when decoding ends and when the writer exits; the writer and
     * onSuccessEnd wait on it.
     */
    ConditionVariable decodeSignal = new ConditionVariable();
    /**
     * Set only after onFrameEnd has seen threadCount reach 0, so the writer may then stop at
     * frameCount.
     */
    private boolean allFramesQueued;
    /**
     * Position in the detected face array chosen when tracking starts; faceTracked is cleared on
     * every faceless frame, so the largest face is chosen again after a gap.
     */
    private int faceIndex = 0;
    private boolean faceTracked;

    private Bitmap endingBitmap;        // ending logo image loaded from a resource
    /**
     * Gates both the NORMAL filter and the END logo; nothing in this class sets it to false.
     */
    private boolean enhanceEnabled = true;
    /**
     * Set by cancel; start, the writer and padEndLogo check it, and reset clears it.
     */
    private boolean cancelledFlag = false;

    private long startTime;

    public enum Mode {
        NORMAL,
        END
    }

    /**
     * onProgress is called from whichever worker or face-changer callback finished a frame, not
     * necessarily the thread that called start.
     */
    public interface Listener {
        void onSuccess();

        void onProgress(float progress);

        void onThumbnail(Bitmap thumbnail);

        void onFail();

        void onCancel();
    }

    /** Which treatments are active for this run */
    private Mode[] modes;

    /** Number of ending-logo frames already emitted */
    private int logoFrames;

    public boolean isRunning() { return running; }
    public void setModes(Mode... modes) { this.modes = modes; }

    /**
     * A null array means no treatment is active; otherwise a linear scan for the exact constant.
     */
    private boolean supportsMode(Mode mode) {
        if (modes == null) return false;
        for (Mode m : modes) {
            if (m == mode) return true;
        }
        return false;
    }

    // Landmarks kept from earlier frames, for stabilisation
    private float[] prevPoints = new float[200];

    public void setPreviewBitmap(Bitmap bitmap) { previewBitmap = bitmap; }

    /**
     * initFace only runs when a preview bitmap is already set, so setPreviewBitmap must come
     * first.
     */
    public void setFaceInfo(FaceInfo faceInfo) {
        this.faceInfo = faceInfo;
        if (previewBitmap != null) {
            VideoFaceChanger.getInstance().initFace(faceInfo, previewBitmap);
        }
    }
    public void setSourcePath(String p) { sourcePath = p; }
    public void setListener(Listener l) { listener = l; }

    /**
     * Selects the semi-planar YUV input format for the encoder and empties the frame cache
     * directory before any run.
     */
    public VideoSwapManager(Context ctx) {
        context = ctx;
        VideoEncoder.selectColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        initCacheDirs();
    }

    /**
     * Sets up size, state machine, worker limit and logo, then starts decoding; everything after
     * that arrives through the DecodeCallback methods.
     */
    public void start() {
        reader = new VideoDecoder(sourcePath);

        // Take the size from a thumbnail frame when one is available
        Bitmap thumb = reader.getFrameAt(1000);
        width = thumb != null ? thumb.getWidth() : reader.getWidth();
        height = thumb != null ? thumb.getHeight() : reader.getHeight();

        // A cancel that arrives before decoding starts ends the run here through the normal cancel
        // path.
        if (cancelledFlag) { onCancelEnd(); return; }
        if (listener != null) listener.onThumbnail(thumb);

        processor = new FaceSwapState();
        processor.setCallback(this);
        // The face changer reports to the same state object that drives the decode callbacks.
        VideoFaceChanger.getInstance().setListener(processor);

        // Worker limit : processor count plus four
        threadLimit = Runtime.getRuntime().availableProcessors();
        // For example, 8 cores give a limit of 12.
        threadLimit += 4;
        startTime = System.currentTimeMillis();

        // Only load the ending-logo bitmap when the END mode is active
        if (enhanceEnabled && supportsMode(Mode.END)) {
            // The logo is sized from the shorter side: 720x1280 gives dim 720, so 309 x 106
            // pixels; a dim of 10 or less, including 0, becomes 100, giving 43 x 14.
            int dim = width < height ? width : height;
            if (dim <= 10) dim = 100;
            Uri logoUri = placeholderUri;
            int logoW = (int) (0.43f * dim);
            int logoH = (int) (dim * 0.1478f);
            final DataSource ds = ImageFileUtils.fetchDecodedBitmap(logoUri, logoW, logoH, context);
            // The bitmap is copied because it belongs to the image pipeline and ds is closed right
            // after; with CallerThreadExecutor the subscriber runs on the thread that delivers the
            // result.
            ds.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(Bitmap bitmap) {
                    if (bitmap != null) endingBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    ds.close();
                }
                @Override
                public void onFailureImpl(DataSource ds) { ds.close(); }
            }, CallerThreadExecutor.getInstance());
        }

        // Decoding starts here; encoder and writer setup wait for onFormatReady.
        processor.start(sourcePath, -1);
        running = true;
    }

    /**
     * State 1 makes onFrame, workers and the writer stop; opening workerSlot wakes a producer
     * blocked in processFrame or composeFrame so it sees the new state.
     */
    public void cancel() {
        cancelledFlag = true;
        if (processor != null) processor.setState(1);
        workerSlot.open();
    }

    /**
     * Copies the encoded temp file to a new video path and scans it into the media store
     *
     * @return the final output file, or null on failure
     */
    public File saveVideo(Context context) {
        // onFailEnd, onCancelEnd and release clear outputFile, so only a finished run can be
        // saved; reset keeps it.
        if (outputFile == null) return null;

        String destPath = MediaFileUtils.newVideoPath();
        try {
            File dest = new File(destPath);
            // Files.copy needs API 26, and it throws if dest already exists, which lands in the
            // toast path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Files.copy(outputFile.toPath(), dest.toPath());
            } else {
                ImageFileUtils.copyFile(outputFile, dest);
            }
            // Needs reader, which release sets to null, so saving must come before release.
            FileScanner.scanFile(context, dest, reader.getDuration(), width, height);
            return dest;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getResources().getString(R.string.savetocardFailed), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Clearing the directory matters because the writer treats any existing cacheDir+index file as
     * a finished frame; stale files would be encoded.
     */
    private void initCacheDirs() {
        cacheDir = context.getFilesDir().getAbsolutePath() + File.separator + "VideoThumCache/";
        tempPath = context.getFilesDir().getAbsolutePath() + File.separator + "video.tmp";
        ImageFileUtils.deletePath(cacheDir);
        File dir = new File(cacheDir);
        if (!dir.exists()) dir.mkdirs();
    }

    /** Releases the encoder and resets state for reuse */
    private void reset() {
        // Setting processor to null also ends the writer loop, which runs while processor is
        // non-null.
        processor = null;
        if (encoder != null) { encoder.reset(); encoder = null; }
        if (endingBitmap != null) endingBitmap = null;
        modes = null;
        pendingFrames = 0;
        faceTracked = false;
        frameQueue.clear();
        threadCount = 0;
        cancelledFlag = false;
        faceIndex = 0;
        logoFrames = 0;
        frameCount = 0;
        progress = 0;
        frameEnded = false;
        writerDone = false;
        allFramesQueued = false;
        running = false;
        VideoFaceChanger.getInstance().clearState();
        initCacheDirs();
    }

    public void initFaceDetector() {
        // Destroying first means repeated calls re-initialise the detector rather than stacking
        // instances.
        FaceDetectApi.qkFaceDetectDestroy();
        FaceDetectApi.qkFaceDetectInit(
                ModelCopier.getFaceModelsDir(context), 0x03, -1);
    }

    public void release() {
        if (previewBitmap != null && !previewBitmap.isRecycled()) previewBitmap.recycle();
        previewBitmap = null;
        faceInfo = null;
        sourcePath = null;
        reader = null;
        outputFile = null;
    }

    // ---- FaceSwapState.DecodeCallback ----

    @Override
    public void onFrame(int index, byte[] data, boolean isLastFrame) {
        // Frames that arrive after cancel are dropped.
        int state = processor.getState();
        if (state == 1) return;

        // Detect face on recently decoded frame
        FaceInfo[] faces = FaceDetectApi.faceDetectYUV(data, width, height, 0);
        if (faces == null || faces.length == 0) {
            // No face: buffer or flush pending frames
            VideoFaceChanger.getInstance().drainQueue(previewBitmap);
            faceTracked = false;

            // On the last frame every buffered frame is flushed in order before this one: at index
            // 100 with 3 buffered, they get 97, 98, 99, then 100.
            if (isLastFrame) {
                int remaining = frameQueue.size();
                byte[] fb;
                while ((fb = frameQueue.pollFirst()) != null) {
                    processFrame(fb, index - remaining--, false);
                }
                pendingFrames = 0;
                processFrame(data, index, isLastFrame);
                return;
            }

            // When the buffer is full the oldest frame leaves unswapped; at index 40 with frames
            // 25 to 39 buffered it is frame 25, that is 40 - 15.
            if (pendingFrames < 15) {
                frameQueue.addLast(data);
                pendingFrames++;
                return;
            }
            byte[] oldest = frameQueue.pollFirst();
            frameQueue.addLast(data);
            processFrame(oldest, index - 15, false);
            return;
        }

        // Run detection again and prefer that result when it finds faces
        FaceInfo[] repeat = detectFaces(data);
        if (repeat != null && repeat.length != 0) {
            faces = repeat;
        }

        // Lock onto one face for consistent tracking
        if (!faceTracked) {
            faceIndex = VideoFaceChanger.getInstance().indexOfLargestFace(faces);
            faceTracked = true;
        }

        // Buffered frames come before the current one, so they are submitted first and take lower
        // indices.
        if (frameQueue.peekFirst() != null) {
            flushQueue(index);
        }

        FaceSwapper.getInstance().setMode(2);
        composeFrame(data, faces, index, isLastFrame);
    }

    /**
     * Runs detection five times and returns only the last result.
     */
    private FaceInfo[] detectFaces(byte[] data) {
        FaceInfo[] faces = null;
        for (int i = 0; i < 5; i++) {
            faces = FaceDetectApi.faceDetectYUV(data, width, height, 0);
        }
        return faces;
    }

    @Override
    public void onFrameEnd(int total) {
        Log.d("VideoSwapManager", "onFrameEnd : " + total);
        frameCount = total;
        frameEnded = true;
        VideoFaceChanger.getInstance().drainQueue(previewBitmap);

        int remaining = frameQueue.size();
        byte[] fb;
        while ((fb = frameQueue.pollFirst()) != null) {
            processFrame(fb, frameCount - --remaining, false);
        }

        // Wait for all worker threads to finish their compositing
        while (threadCount > 0) {
            workerSlot.close();
            workerSlot.block(300);
        }

        // From here the writer no longer waits on decodeSignal and may finish once threadCount is
        // 0 and index reaches frameCount.
        allFramesQueued = true;
        decodeSignal.open();
        Log.d("VideoSwapManager", "VideoDecodeOver");
    }

    @Override
    public void onEncodedData(ByteBuffer buf, MediaCodec.BufferInfo info) {
        // Relies on onFormatReady having created encoder before any sample arrives.
        encoder.writeSample(buf, info);
    }

    /** Output format known : start the encoder and the writer thread */
    @Override
    public void onFormatReady(int frameRate, long duration, MediaFormat format) {
        // Integer division drops the fraction of a second before multiplying by the frame rate.
        totalFrames = (int) (duration / 1000000) * frameRate;
        frameCount = totalFrames;
        reader.setFrameRate(frameRate);

        // The temp output is deleted and recreated for every run.
        outputFile = new File(tempPath);
        if (outputFile.exists()) outputFile.delete();
        try {
            outputFile.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        encoder = new FrameQueue(width, height);
        encoder.start(outputFile, frameRate, format, false);
        Log.d("VideoSwapManager", "fps : " + frameRate + ", duration : " + duration + ", allFrame : " + totalFrames);

        // Spawn a writer thread that reads cached frames and feeds the encoder
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The writer blocks here until the first worker finishes or decoding ends. Both of
                // those open decodeSignal; an open that came before this close is lost, so the wait
                // ends after 300 ms, as the loop's own waits do.
                decodeSignal.close();
                decodeSignal.block(300);
                // The writer reads cache files in order starting at 1; a missing index holds the
                // loop until a worker saves it.
                int index = 1;

                while (processor != null) {
                    if (processor.getState() == 1) return;

                    File frameFile = new File(cacheDir + index);
                    if (!frameFile.exists()) {
                        // Once decoding has ended the loop stops waiting and re-checks until the
                        // file appears or this end condition holds.
                        if (threadCount == 0 && allFramesQueued && index >= frameCount) {
                            // All frames are processed : append the ending logo
                            padEndLogo();
                            break;
                        }
                        // Wait for a frame to be processed
                        if (!allFramesQueued) {
                            decodeSignal.close();
                            decodeSignal.block(300);
                        }
                        continue;
                    }

                    Log.v("VideoSwapManager", "read index : " + index + ", thread count : " + threadCount);
                    byte[] frameData = loadFrame(index);
                    // An unreadable file is skipped so one bad frame does not stop the output.
                    if (frameData == null) { index++; continue; }
                    if (reader == null) break;

                    // Timestamps are evenly spaced: frame delay times index.
                    long timestamp = reader.getFrameDelay() * index;

                    // The last threadLimit frames get the darkening overlay; with frameCount 300
                    // and limit 12, indices 289 to 300.
                    if (frameEnded && frameCount - index < threadLimit) {
                        frameData = addEndingLogo(frameData);
                    }
                    if (cancelledFlag || encoder == null) break;

                    encoder.enqueueFrame(frameData, timestamp, false);
                    index++;
                }
                // onSuccessEnd waits for this flag before stopping the encoder.
                writerDone = true;
                decodeSignal.open();
            }
        });
    }

    @Override
    public void onFailEnd() {
        Log.d("VideoSwapManager", "onFailEnd");
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
            outputFile = null;
        }
        reset();
        if (listener != null) listener.onFail();
    }

    @Override
    public void onSuccessEnd() {
        // The writer must drain before encoder.stop, and reset must follow stop because it sets
        // encoder to null.
        Log.d("VideoSwapManager", "onSuccessEnd");
        while (!writerDone) {
            decodeSignal.close();
            decodeSignal.block(300);
        }
        encoder.stop();
        reset();
        if (listener != null) listener.onSuccess();
        Log.d("VideoSwapManager", "VideoEncodeOver");
    }

    @Override
    public void onCancelEnd() {
        Log.d("VideoSwapManager", "onCancel");
        // Opening decodeSignal releases any thread waiting on it before state is cleared.
        decodeSignal.open();
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
            outputFile = null;
        }
        reset();
        if (listener != null) listener.onCancel();
    }

    private void addThreadCount(int delta) {
        synchronized (threadCountLock) {
            threadCount += delta;
        }
    }

    /** Submits a worker thread to apply the filter and cache the result */
    private void processFrame(final byte[] data, final int index, final boolean isLast) {
        if (processor.getState() == 1) return;

        if (threadCount >= threadLimit) {
            workerSlot.close();
            workerSlot.block();
            if (processor.getState() == 1) return;
        }
        addThreadCount(1);

        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Re-checks state because cancel or reset may happen between submission and run.
                if (processor == null || processor.getState() == 1) return;
                Log.v("VideoSwapManager", "model index : " + index + ", thread count : " + threadCount);
                byte[] processed = applyFilter(data, index);
                saveFrame(index, processed);
                reportProgress(index, isLast);
                // threadCount is changed from several threads, so it is updated under a lock.
                // onFrameEnd and the writer both depend on it reaching 0.
                addThreadCount(-1);
                workerSlot.open();
                decodeSignal.open();
            }
        });
    }

    /**
     * Groups 0-18, 19-38, 39-62, 63-74 and 75-94 are stabilised with limits 3, 3, 1, 3, 1. The
     * shift runs after group 0-18 is blended, so prevPoints keeps unshifted values and the shift
     * is not compounded across frames.
     */
    private void adjustLandmarks(FaceInfo face) {
        // Stabilise each landmark group against the previous frame
        blendLandmarks(face, 0, 19, 3);

        // Move landmarks 8-10 a quarter of the way away from landmarks 85-83
        face.points[16] += -0.25f * (face.points[170] - face.points[16]);
        // p += -0.25 * (q - p) moves p away from q: p = 100 and q = 140 give 90.
        face.points[17] += -0.25f * (face.points[171] - face.points[17]);
        face.points[18] += -0.25f * (face.points[168] - face.points[18]);
        face.points[19] += -0.25f * (face.points[169] - face.points[19]);
        face.points[20] += -0.25f * (face.points[166] - face.points[20]);
        face.points[21] += -0.25f * (face.points[167] - face.points[21]);

        blendLandmarks(face, 19, 39, 3);
        blendLandmarks(face, 39, 63, 1);
        blendLandmarks(face, 63, 75, 3);
        blendLandmarks(face, 75, 95, 1);
    }

    /** Keeps a landmark group from the previous frame unless it moved more than a face-size-based limit */
    private void blendLandmarks(FaceInfo current, int from, int to, int threshold) {
        float delta = 0.0f;
        for (int i = from; i < to; i++) {
            delta = delta + Math.abs(prevPoints[i * 2] - current.points[i * 2])
                   + Math.abs(prevPoints[i * 2 + 1] - current.points[i * 2 + 1]);
        }

        int segLen = to - from;
        float scaleFactor = threshold * segLen * current.getFaceRect().width() * 1.0f / 275.0f;

        if (delta > scaleFactor) {
            // Face moved a lot : trust the fresh detection only
            System.arraycopy(current.points, from * 2, prevPoints, from * 2, segLen * 2);
        } else {
            // Face barely moved : keep the previous coordinates
            System.arraycopy(prevPoints, from * 2, current.points, from * 2, segLen * 2);
        }
    }

    /** Hands off a frame to the native face-swap engine */
    private void composeFrame(final byte[] data, FaceInfo[] faces, final int index, final boolean isLast) {
        if (processor.getState() == 1) return;

        if (threadCount >= threadLimit) {
            workerSlot.close();
            workerSlot.block();
            if (processor.getState() == 1) return;
        }

        // Fall back to the first face when the tracked index is out of range
        FaceInfo face = faces[faceIndex >= faces.length ? 0 : faceIndex];
        adjustLandmarks(face);

        addThreadCount(1);

        VideoFaceChanger.getInstance().processFrame(index, data, width, height, previewBitmap, face.points, new FaceSwapCallback() {
            @Override
            public void onResult(final Bitmap bitmap) {
                if (processor == null || processor.getState() == 1) return;
                Log.v("VideoSwapManager", "compose index : " + index + ", thread count : " + threadCount);

                Bitmap composed;
                if (enhanceEnabled && supportsMode(Mode.NORMAL)) {
                    // The face-changer bitmap is recycled once the filter has produced a separate
                    // result.
                    composed = ImageFilter.addLogo(AppImpl.getInstance(), bitmap);
                    bitmap.recycle();
                } else {
                    composed = bitmap;
                }

                // ARGB_8888 uses 4 bytes a pixel, so 720x1280 needs 3,686,400 bytes.
                ByteBuffer buf = ByteBuffer.allocate(width * height * 4);
                byte[] yuv = null;
                if (buf != null) {
                    ((Buffer) buf).position(0);
                    if (composed != null) composed.copyPixelsToBuffer(buf);
                    yuv = YuvEncodeJni.getInstance().argbToYuv(buf.array(), bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth() * 4, 17);
                    ((Buffer) buf).clear();
                    saveFrame(index, yuv);
                }
                if (composed != null) composed.recycle();

                reportProgress(index, isLast);
                addThreadCount(-1);
                workerSlot.open();
                decodeSignal.open();
            }

            @Override
            public void onProgress(int code) {
                if (processor == null || processor.getState() == 1) return;
                Log.e("VideoSwapManager", "compose index : " + index + " fail");
                // The fallback still saves a file for this index so the writer is not left waiting
                // on it.
                byte[] fallback = applyFilter(data, index);
                saveFrame(index, fallback);
                reportProgress(index, isLast);
                addThreadCount(-1);
                workerSlot.open();
                decodeSignal.open();
            }
        }, isLast);
    }

    /**
     * Divides by the larger of frameCount and totalFrames: index 150 of 300 gives 50. Only rising
     * values below 100 are reported, and a last frame turns such a value into 100.
     */
    private void reportProgress(final int index, final boolean isLast) {
        float totalPct;
        float currentPct;

        if (frameCount < totalFrames) {
            totalPct = totalFrames;
            currentPct = index * 1.0f / totalPct * 100;
        } else {
            totalPct = frameCount;
            currentPct = index * 1.0f / totalPct * 100;
        }

        if (currentPct > progress && currentPct < 100) {
            progress = currentPct;
            if (isLast) currentPct = 100;
            if (listener != null) listener.onProgress(currentPct);
        }
    }

    /** Drains the pending frame buffer once a face is detected again */
    private void flushQueue(int index) {
        LinkedBlockingDeque<byte[]> pending = new LinkedBlockingDeque<>(15);
        Map<Integer, FaceInfo[]> faceCache = new HashMap<>();
        int i = 0;
        boolean needDetect = true;

        byte[] frame;
        while ((frame = frameQueue.pollLast()) != null) {
            i++;
            if (needDetect) {
                FaceInfo[] faces = FaceDetectApi.faceDetectYUV(frame, width, height, 0);
                FaceInfo[] repeat = detectFaces(frame);
                if (repeat != null && repeat.length != 0) faces = repeat;

                if (faces != null && faces.length != 0) {
                    faceCache.put(index - i, faces);
                } else {
                    faceCache.put(index - i, null);
                    needDetect = false;
                }
            } else {
                faceCache.put(index - i, null);
            }
            pending.addLast(frame);
        }

        byte[] pendingFrame;
        while ((pendingFrame = pending.pollLast()) != null) {
            int idx = index - i--;
            FaceInfo[] facesAtFrame = faceCache.get(idx);
            if (facesAtFrame == null || facesAtFrame.length == 0) {
                processFrame(pendingFrame, idx, false);
                continue;
            }
            FaceDetectApi.faceDetectYUV(pendingFrame, width, height, 0);
            FaceSwapper.getInstance().setMode(2);
            composeFrame(pendingFrame, facesAtFrame, idx, false);
        }

        faceCache.clear();
        pendingFrames = 0;
    }

    /** Darkens the last video frames, and draws the fading-in ending logo on tail frames */
    private byte[] addEndingLogo(byte[] frameData) {
        if (!enhanceEnabled || !supportsMode(Mode.END)) return frameData;
        if (endingBitmap == null || endingBitmap.isRecycled()) return frameData;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);

        if (frameData != null) {
            YuvEncodeJni.getInstance().yuvToBitmap(frameData, bitmap, 17, width, height, 0);
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        if (frameData != null) {
            // Video frame : a black overlay growing more opaque
            paint.setColor(Color.BLACK);
            // With threadLimit 12 and logoFrames 6, alpha is 0.5, giving paint alpha 127.
            float alpha = logoFrames * 1.0f / threadLimit;
            if (alpha > 1) alpha = 1;
            paint.setAlpha((int) (alpha * 255));
            canvas.drawRect(0, 0, width, height, paint);
        } else {
            // Tail frame : background from black towards (7, 4, 39), logo fading in
            float alpha = (logoFrames - threadLimit) * 1.0f / threadLimit;
            if (alpha > 1) alpha = 1;
            if (alpha < 0) alpha = 0;

            int r = (int) (7 * alpha);
            int g = (int) (4 * alpha);
            int b = (int) (39 * alpha);
            paint.setColor(Color.rgb(r, g, b));
            canvas.drawRect(0, 0, width, height, paint);

            // Set after setColor, because setColor also sets the paint's alpha.
            paint.setAlpha((int) (alpha * 255));
            canvas.drawBitmap(endingBitmap,
                    (width - endingBitmap.getWidth()) / 2,
                    (height - endingBitmap.getHeight()) / 2,
                    paint);
        }

        // Encode back to YUV
        byte[] result = frameData;
        ByteBuffer buf = ByteBuffer.allocate(width * height * 4);
        if (buf != null) {
            ((Buffer) buf).position(0);
            bitmap.copyPixelsToBuffer(buf);
            result = YuvEncodeJni.getInstance().argbToYuv(
                    buf.array(), bitmap.getWidth(), bitmap.getHeight(),
                    bitmap.getWidth() * 4, 17);
            ((Buffer) buf).clear();
        }
        bitmap.recycle();

        if (logoFrames < 30) logoFrames++;
        return result;
    }

    /** Appends tail frames showing the ending logo */
    private void padEndLogo() {
        android.util.Log.v("VideoSwapManager", "videoLogoInEndFinal, index : " + logoFrames);
        if (!enhanceEnabled || !supportsMode(Mode.END) || endingBitmap == null) return;

        int idx = frameCount + 1;
        // Two seconds of frames minus the logo frames already emitted, three seconds when more than half a second was emitted
        int padFrames = reader.getFrameRate() * 2 - logoFrames;
        if (reader.getFrameRate() * 1.0f / logoFrames < 2.0f) {
            padFrames = reader.getFrameRate() * 3 - logoFrames;
        }
        for (int i = 0; i < padFrames && reader != null; i++) {
            long timestamp = reader.getFrameDelay() * idx;
            byte[] frame = addEndingLogo(null);
            if (cancelledFlag || encoder == null) return;
            encoder.enqueueFrame(frame, timestamp, false);
            idx++;
        }
    }

    /** Runs the frame through ImageFilter and encodes it back to YUV */
    private byte[] applyFilter(byte[] data, int index) {
        if (!enhanceEnabled || !supportsMode(Mode.NORMAL)) return data;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        YuvEncodeJni.getInstance().yuvToBitmap(data, bitmap, 17, width, height, 0);
        Bitmap filtered = ImageFilter.addLogo(AppImpl.getInstance(), bitmap);

        ByteBuffer buf = ByteBuffer.allocate(width * height * 4);
        if (buf != null) {
            ((Buffer) buf).position(0);
            if (filtered != null) filtered.copyPixelsToBuffer(buf);
            data = YuvEncodeJni.getInstance().argbToYuv(
                    buf.array(), bitmap.getWidth(), bitmap.getHeight(),
                    bitmap.getWidth() * 4, 17);
            ((Buffer) buf).clear();
        }

        bitmap.recycle();
        if (filtered != null) filtered.recycle();
        return data;
    }

    // ---- Frame cache I/O (Java serialization to temp files) ----

    private synchronized byte[] loadFrame(int index) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(cacheDir + index);
            ois = new ObjectInputStream(fis);
            return (byte[]) ois.readObject();
        } catch (Exception e) {
            Log.w("VideoSwapManager", "getFloatFromFile e:" + e);
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
            closeQuietly(ois);
        }
        return null;
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try { c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Write failures are only logged; a partial file makes loadFrame return null, and the writer
     * then skips that index.
     */
    private synchronized void saveFrame(int index, byte[] data) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File f = new File(cacheDir + index);
            f.createNewFile();
            fos = new FileOutputStream(f);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(data);
        } catch (Exception e) {
            Log.w("VideoSwapManager", "compressToFile e:" + e);
            e.printStackTrace();
        } finally {
            closeQuietly(fos);
            closeQuietly(oos);
        }
    }

    public String getTempPath() { return tempPath; }
}
