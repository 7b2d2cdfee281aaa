/*
 * Records video by reading rendered frames back from a surface, converting each one to NV21 and
 * queuing it into a FrameQueue writer, together with microphone audio when that permission is
 * granted. Start and stop run as tasks on one HandlerThread, and so do frame conversion, audio
 * reads and temp-folder cleanup. startRecording opens the writer and the audio, enables the host's
 * mask, builds the texture encoder and a FrameReader, and points the encoder at the reader's
 * surface. stopRecording releases the audio, encoder, reader and writer in that order. Segment
 * files are numbered by segmentIndex inside the temp video folder, and failures are sent to
 * errorHandler as message 555.
 */
package com.syronix.android.moji.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.syronix.android.faceswap.codec.FrameQueue;
import com.syronix.android.faceswap.codec.VideoEncoder;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.modeui.PreviewLayout;
import com.syronix.android.moji.render.FrameReader;
import com.syronix.android.moji.render.SurfaceHost;
import com.syronix.android.moji.render.VideoTextureRender;
import com.syronix.permission.PermissionChecker;
import com.syronix.yuvUtil.YuvEncodeJni;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    private static final String TAG = "VideoRecordManager";
    /**
     * Shared by the host and the texture encoder as their frame sync. The same instance is reused
     * for every recording.
     */
    protected ConditionVariable recordCondition = new ConditionVariable();

    private FrameReader frameProcessor;
    private RecordCallback frameCallback;
    private SurfaceHost host;
    private Handler workHandler;
    private HandlerThread handlerThread;

    private MediaRecorder mediaRecorder;
    private VideoTextureRender videoEncoder;
    private String outputPath;
    private Surface previewSurface;
    private Handler errorHandler;

    private String currentPath;
    private FrameQueue frameWriter;
    private AudioRecord audioRecord;
    private ByteBuffer audioBuffer;
    private long startTime;
    private boolean enableWatermark;
    private PreviewLayout mode;
    private int retryCount = 0;

    private int videoBitrate = 9 * 1000 * 1000;
    private int mediumBitrate = 7 * 1000 * 1000;
    private int lowBitrate = 4500000;

    /**
     * Number of the current segment file under videoTmpDir. At -1, startRecording leaves
     * currentPath as it was, which is AppConfig.tmpVideoFile at first.
     */
    private int segmentIndex = -1;

    /**
     * Each handled message reads one audio buffer and posts the next, so audio is pulled in a loop
     * on the work thread.
     */
    private static final int MSG_AUDIO_RECORD = 557;

    /**
     * Handed to the FrameReader that startRecording builds.
     */
    public interface RecordCallback {
        void onFrame(final byte[] frame, final int h, final int w, final int cameraIndex);

        void onRequestStart(Context context);
    }

    public interface VideoStateListener {
        void onFinished(boolean success);
    }

    public VideoRecorder(SurfaceHost host, boolean enableWatermark, PreviewLayout mode) {
        this.host = host;
        this.currentPath = AppConfig.tmpVideoFile;
        this.enableWatermark = enableWatermark;
        this.mode = mode;
        this.frameCallback = new RecordCallback() {
            @Override
            public void onFrame(final byte[] frame, final int h, final int w, final int cameraIndex) {
                // The handler is read once into a local, so a concurrent destroy that nulls
                // workHandler cannot strike between the check and the post.
                final Handler handler = workHandler;
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (frameWriter != null) {
                            // Conversion runs on the work thread. The writer is checked there
                            // because it may already have been stopped when the task runs.
                            byte[] data = YuvEncodeJni.getInstance().argbToYuv(frame, h, w, cameraIndex, ImageFormat.NV21);
                            long timeStamp = System.currentTimeMillis() - startTime;
                            frameWriter.enqueueFrame(data, timeStamp, false);
                        }
                    }
                });
            }

            @Override
            public void onRequestStart(final Context context) {
                // The stop cleanup is posted 300 ms ahead and this start 500 ms ahead on the same
                // thread, so the cleanup finishes first. context must be an Activity, or the cast
                // throws on the work thread.
                stopRecording(VideoRecorder.this.host.getContext(), null);

                workHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startRecording((Activity) context);
                    }
                }, 500);
            }
        };
        // A single thread that takes recording tasks, frame conversion and audio reads one at a
        // time.
        handlerThread = new HandlerThread("VideoRecorder");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_AUDIO_RECORD) {
                    // clear() resets the position, and the read fills the backing array directly.
                    // clone() gives the writer its own copy, so the next read cannot overwrite
                    // queued audio.
                    audioBuffer.clear();
                    audioRecord.read(audioBuffer.array(), 0, audioBuffer.array().length);

                    long timeStamp = System.currentTimeMillis() - startTime;
                    if (frameWriter != null) {
                        frameWriter.queueBuffer(ByteBuffer.wrap(audioBuffer.array().clone()), timeStamp);
                        // Re-posting only while a writer exists ends the loop once frameWriter is
                        // nulled by a stop or a failed start.
                        workHandler.sendEmptyMessage(MSG_AUDIO_RECORD);
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        };
        // Queues a wipe and re-creation of the temp folder ahead of any recording task posted
        // later.
        reset();
    }

    public void setMode(PreviewLayout mode) {
        this.mode = mode;
    }

    public void setErrorHandler(Handler handler) {
        this.errorHandler = handler;
    }

    private void ensureDirectory() {
        String path = AppConfig.videoTmpDir;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Call this before startRecording to get a new segment file. startRecording reads segmentIndex
     * when its task runs, not when it is called.
     */
    public synchronized void incrementSegment() {
        segmentIndex++;
    }

    /**
     * Deletes the current segment's file when the index is 0 or more, and decrements the index in
     * every case.
     */
    public synchronized void discardSegment() {
        if (segmentIndex >= 0) {
            File f = new File(AppConfig.videoTmpDir + segmentIndex);
            if (f.exists()) {
                f.delete();
            }
        }
        segmentIndex--;
    }

    /**
     * The index drops to -1 at once. The folder wipe runs later on the work thread, after any
     * tasks already queued, and is skipped once destroy has nulled workHandler.
     */
    public synchronized void reset() {
        segmentIndex = -1;
        if (workHandler != null) {
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    ImageFileUtils.deletePath(AppConfig.videoTmpDir);
                    ensureDirectory();
                }
            });
        }
    }

    public void startRecording(final Activity activity) {
        if (workHandler != null) {
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (host == null) {
                        return;
                    }
                    if (segmentIndex >= 0) {
                        currentPath = AppConfig.videoTmpDir + segmentIndex;
                    }
                    VideoEncoder.selectColorFormat(21);
                    int vWidth = host.getWidth();
                    int vHeight = host.getHeight();
                    // For 1:1, both sides shrink to the shorter one, so 720x1280 becomes 720x720.
                    if (mode.getRatio() == PreviewLayout.AspectRatio.LEVEL_1_1) {
                        int minVal = Math.min(vWidth, vHeight);
                        vWidth = minVal;
                        vHeight = minVal;
                    }

                    boolean successful = false;
                    // The audio permission decides which writer setup runs, and the last argument
                    // to start is true only when audio is recorded.
                    final boolean recordAudio = PermissionChecker.isRecordAudioGranted(activity);

                    if (recordAudio) {
                        requestAudioFocus(activity);
                        frameWriter = new FrameQueue(vWidth, vHeight);
                        // Every failure from here on sends 555, resets the writer and returns with
                        // frameWriter null, so the queued frame and audio tasks do nothing.
                        successful = frameWriter.start(new File(currentPath), 30, null, true);
                        if (!successful) {
                            if (errorHandler != null) {
                                errorHandler.sendEmptyMessage(555);
                            }
                            frameWriter.reset();
                            frameWriter = null;
                            return;
                        }

                        // The buffer size is the platform minimum for 11025 Hz mono 16-bit PCM.
                        // The same size serves both the recorder and audioBuffer, so each read
                        // takes at most one such buffer.
                        int bufferSize = AudioRecord.getMinBufferSize(11025, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 11025, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                        audioBuffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.nativeOrder());
                        try {
                            audioRecord.startRecording();
                        } catch (Exception e) {
                            if (errorHandler != null) {
                                errorHandler.sendEmptyMessage(555);
                            }
                            frameWriter.reset();
                            frameWriter = null;
                            return;
                        }
                    } else {
                        frameWriter = new FrameQueue(vWidth, vHeight);
                        successful = frameWriter.start(new File(currentPath), 30, null, false);
                        if (!successful) {
                            if (errorHandler != null) {
                                errorHandler.sendEmptyMessage(555);
                            }
                            frameWriter.reset();
                            frameWriter = null;
                            return;
                        }
                    }

                    // startTime is set before host.enableMask, so the first frame and audio
                    // timestamps are near zero.
                    startTime = System.currentTimeMillis();
                    try {
                        // The mask and recordCondition are handed to the host before initEncoder
                        // registers the same condition with the encoder.
                        host.enableMask();
                        host.setConditionVariable(recordCondition);
                    } catch (Exception e) {
                        if (errorHandler != null) {
                            errorHandler.sendEmptyMessage(555);
                        }
                        frameWriter.reset();
                        frameWriter = null;
                        return;
                    }

                    // initEncoder must run before updateEncoderSize and startEncoder, because both
                    // use the videoEncoder it creates.
                    initEncoder();
                    updateEncoderSize(vWidth, vHeight);
                    if (recordAudio) {
                        // This first message starts the self-posting audio loop.
                        workHandler.sendEmptyMessage(MSG_AUDIO_RECORD);
                    }

                    // The reader is built at the final, possibly squared, size and is given
                    // frameCallback. Its surface becomes the encoder's output.
                    frameProcessor = new FrameReader(vWidth, vHeight, activity, frameCallback);

                    startEncoder(frameProcessor.getSurface(), CameraManager.getInstance().getCameraId());
                }
            });
        }
    }

    /**
     * Order: start the encoder thread for the camera, give its handler to the host, set the output
     * surface, then mark the host as recording.
     */
    private void startEncoder(Surface surface, int cameraId) {
        Log.e(TAG, "startVideoRecord");

        if (host == null) {
            return;
        }

        videoEncoder.startThread(cameraId);
        host.setVideoHandler(videoEncoder.getHandler());

        videoEncoder.setSurface(surface);
        host.setVideoSurfaceRecording(true);
    }

    /**
     * Asks for gain focus on the ring stream with no listener, and returns true only when the
     * request is granted.
     */
    public static boolean requestAudioFocus(Context context) {
        AudioManager am = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == am.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN)) {
            return true;
        }
        return false;
    }

    /**
     * An empty output file is deleted before the MediaRecorder is reset and released. The preview
     * surface is then released and outputPath is forgotten.
     */
    private void releaseRecorder() {
        Log.v(TAG, "Releasing media recorder.");
        if (mediaRecorder != null) {
            deleteEmptyFile();
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        outputPath = null;
    }

    /**
     * A missing file also reports length 0. delete then returns false, so outputPath stays set.
     */
    private void deleteEmptyFile() {
        if (outputPath != null) {
            File file = new File(outputPath);
            if (file.length() == 0) {
                if (file.delete()) {
                    Log.v(TAG, "Empty video file deleted: " + outputPath);
                    outputPath = null;
                }
            }
        }
    }

    private void updateEncoderSize(int vw, int vh) {
        videoEncoder.setSize(vw, vh);
    }

    /**
     * The encoder object is created even with a null host, but nothing else is configured in that
     * case. The watermark is on only when the constructor enabled it and the saved water_mark
     * setting, which defaults to 1, equals 1.
     */
    private void initEncoder() {
        videoEncoder = new VideoTextureRender(host);
        if (host == null) {
            return;
        }
        host.setVideoHandler(videoEncoder.getHandler());
        videoEncoder.setFrameSync(recordCondition);

        videoEncoder.setRotation(CameraManager.getInstance().getRotation());
        if (enableWatermark && PrefsManager.getInstance(host.getContext()).getIntOrDefault("water_mark", 1, PrefsManager.PrefsType.SETTING) == 1) {
            videoEncoder.setWatermarkEnabled(true);
        } else {
            videoEncoder.setWatermarkEnabled(false);
        }
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        Log.e(TAG, "MediaRecorder error. what=" + what + ". extra=" + extra);
        // Only the unknown-error code stops the recorder and reports 555; every other code is only
        // logged.
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
            stopMediaRecorder();

            if (errorHandler != null) {
                errorHandler.sendEmptyMessage(555);
            }
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Reaching the maximum duration or file size stops through onStopRecording with no
        // listener, and only while the host reports recording. Code 895 only logs extra.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Log.d(TAG, " have recive MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ------so stop recording");

            if (host != null && host.isRecording()) {
                onStopRecording(host.getContext(), null);
            }
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            Log.d(TAG, " have recive MAX_FILESIZE_REACHED ------so stop recording");
            if (host != null && host.isRecording()) {
                onStopRecording(host.getContext(), null);
            }
        } else if (what == 895) {
            Log.e(TAG, "RECORDING_SIZE: " + extra);
        }
    }

    /**
     * host.clearMask runs at once on the caller's thread. Audio, encoder and writer cleanup run
     * 300 ms later on the work thread. The listener always gets exactly one call, and false when
     * nothing was recording.
     */
    public void stopRecording(final Context context, final VideoStateListener listener) {
        if (host != null) {
            host.clearMask();
        }
        if (workHandler != null) {
            workHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Pending audio messages are removed first, so no read runs against the
                    // audioRecord being released.
                    workHandler.removeMessages(MSG_AUDIO_RECORD);
                    if (audioRecord != null) {
                        audioRecord.release();
                        audioRecord = null;

                        abandonAudioFocus(context);
                    }

                    // frameProcessor is set whenever a writer survives startRecording, so it is
                    // released here without a null check. The writer is stopped last, after the
                    // encoder and the reader.
                    if (frameWriter != null) {
                        stopRecordImpl();

                        frameProcessor.release();
                        frameProcessor = null;

                        boolean success = frameWriter.stop();
                        frameWriter = null;

                        startTime = 0;

                        if (success) {
                            if (listener != null) {
                                listener.onFinished(true);
                            }
                        } else {
                            if (listener != null) {
                                listener.onFinished(false);
                            }
                            // A failed stop both tells the listener false and sends 555.
                            if (errorHandler != null) {
                                errorHandler.sendEmptyMessage(555);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onFinished(false);
                        }
                    }
                }
            }, 300);
        } else {
            if (listener != null) {
                listener.onFinished(false);
            }
        }
    }

    /**
     * Stops the encoder when one exists, clears the host's video-recording flag and drops the
     * encoder. A second call only clears that flag again.
     */
    private void stopRecordImpl() {
        Log.e(TAG, "stopRecordImpl");

        if (videoEncoder != null) {
            videoEncoder.stopRender();
        }
        if (host != null) {
            host.setVideoSurfaceRecording(false);
        }
        videoEncoder = null;
    }

    private void onStopRecording(Context context, VideoStateListener listener) {
        Log.e(TAG, "onStopVideoRecording");
        // The listener receives true only when stopMediaRecorder reports no failure.
        boolean recordFail = stopMediaRecorder();
        Log.e(TAG, "recordFail=" + recordFail);

        abandonAudioFocus(context);

        Log.e(TAG, "onStopVideoRecording end");
        if (listener != null) {
            listener.onFinished(!recordFail);
        }
    }

    private boolean stopMediaRecorder() {
        // The result starts as failed. It turns to success only when the host is recording and
        // stop() returns normally; on a RuntimeException the output file is deleted and 555 is
        // sent.
        boolean recordFail = true;
        Log.e(TAG, "stopVideoRecording");

        if (host != null && host.isRecording()) {
            try {
                // Listeners are detached before stop(), so no error or info callback arrives
                // during the stop itself.
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);

                stopRecordImpl();
                mediaRecorder.stop();
                recordFail = false;
            } catch (RuntimeException e) {
                Log.e(TAG, "stop fail", e);
                stopRecordImpl();
                if (outputPath != null) {
                    File outputFile = new File(outputPath);
                    outputFile.delete();
                }

                if (errorHandler != null) {
                    errorHandler.sendEmptyMessage(555);
                }
            }
        }

        // releaseRecorder runs whether or not the host was recording.
        releaseRecorder();
        return recordFail;
    }

    public static void abandonAudioFocus(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.abandonAudioFocus(null);
        }
    }

    public void destroy() {
        // The context is captured before host is nulled, so the posted task can still give up
        // audio focus.
        final Context context = host != null ? host.getContext() : null;
        // With host null, any start task still queued returns at once, and stopRecordImpl only
        // stops the encoder.
        host = null;

        if (workHandler != null) {
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    workHandler.removeMessages(MSG_AUDIO_RECORD);
                    if (audioRecord != null) {
                        audioRecord.release();
                        audioRecord = null;
                        if (context != null) {
                            abandonAudioFocus(context);
                        }
                    }
                    stopRecordImpl();
                    if (frameProcessor != null) {
                        frameProcessor.release();
                        frameProcessor = null;
                    }
                }
            });
        }

        if (handlerThread != null) {
            // quitSafely lets tasks that are already due run, including the cleanup just posted,
            // and drops delayed ones such as a pending stop. join waits for the thread to end.
            handlerThread.quitSafely();
            try {
                handlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handlerThread = null;
        }

        // The writer is reset only after the thread has ended, so no work-thread task can still be
        // using it.
        if (frameWriter != null) {
            frameWriter.reset();
            frameWriter = null;
        }

        workHandler = null;
        errorHandler = null;
        ImageFileUtils.deletePath(AppConfig.videoTmpDir);
    }
}
