/*
 * Runs a video trim screen made of a TextureView preview, a horizontal thumbnail strip and a
 * RangeSeekBarView that selects a start and end time. loadVideo starts a preview worker and a
 * thumbnail worker. Once the surface texture is available, metadata is read, the seek bar and
 * strip are sized from the duration, and both workers get their first messages. Seek bar drags and
 * strip scrolls both rewrite 开始时间 and 结束时间 and queue seek messages on previewHandler, while
 * playback slides a marker between those times. The finish button runs VideoTrimUtil.trimFast on a
 * plain thread, which reports back through mainHandler into handleMessage and then the listener.
 */
package com.syronix.android.videoedit.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syronix.android.moji.stat.CameraStat;
import com.syronix.android.videoedit.R;
import com.syronix.android.videoedit.media.VideoMetadata;
import com.syronix.android.videoedit.preview.ThumbnailAdapter;
import com.syronix.android.videoedit.preview.VideoPreviewThread;
import com.syronix.android.videoedit.preview.VideoThumbnailThread;
import com.syronix.android.videoedit.preview.VideoTrimUtil;
import com.syronix.android.videoedit.listener.OnTrimVideoListener;
import iknow.android.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoTrimView extends FrameLayout implements Handler.Callback,
        TextureView.SurfaceTextureListener {
    private static final String TAG = "VideoTrimView";

    /**
     * The longest span the seek bar shows at once; longer videos scroll the thumbnail strip to
     * reach the rest.
     */
    private static final int 视频最长 = 30 * 1000;    // 30 seconds
    private static final long 最小裁剪时间 = 3 * 1000;   // 3 seconds
    private static final long SCROLL_UPDATE_TIME = 50;
    /**
     * The thumbnail count that fills containerWidth; a video shorter than 视频最长 gets exactly this
     * many.
     */
    private static final int 缩略图像数量 = 10;

    /**
     * Static, so it is shared by every VideoTrimView; only message 3 adds to it, and release
     * clears it for all of them.
     */
    private static List<Bitmap> thumbnailBitmaps = new ArrayList<>();

    private Context context;
    private TextureView textureView;
    private Button playButton;

    private LinearLayout seekBarContainer;
    private RangeSeekBarView rangeSeekBar;
    private ImageView positionIcon;
    private RecyclerView recyclerView;
    private ThumbLinearLayoutManager thumbLayoutManager;
    private ThumbnailAdapter thumbAdapter;

    private OnTrimVideoListener trimListener;
    private VideoPreviewThread previewThread;
    private Handler previewHandler;
    private Handler mainHandler;
    private Surface previewSurface;

    private String videoPath;
    private String outputPath;
    private VideoMetadata retriever;
    private boolean thumbnailsDone;

    private ValueAnimator positionAnimator;
    /**
     * The pixel width that 视频最长 maps onto; pxPerMs and the scrollable strip width are derived from
     * it.
     */
    private int containerWidth = VideoTrimUtil.trimWidth;
    /**
     * Set on the first surface as the metadata duration divided by 1000 and compared against the
     * millisecond constants.
     */
    private long 总时长 = 0;
    /**
     * 开始时间 and 结束时间 are absolute video times, meaning the seek bar value plus scrollOffsetMs.
     */
    private long 开始时间;
    private long 结束时间;
    private boolean restoreState = false;

    /**
     * Milliseconds of video per pixel of strip scroll, applied to the accumulated scrollX.
     */
    private float scrollRatio;
    /**
     * Milliseconds to pixels for the position marker, containerWidth / 视频最长.
     */
    private float pxPerMs;
    private int thumbCount;
    /**
     * The scroll position at the last handled onScrolled, used to ignore changes within touchSlop.
     */
    private int lastScrollX;
    /**
     * The time the strip scroll adds to seek bar values, so the seek bar itself always stays
     * within 0..视频最长.
     */
    private long scrollOffsetMs = 0;
    /**
     * The seek bar values from the last handled drag; skipped callbacks leave them unchanged so
     * that small moves can add up.
     */
    private long lastMinMs;
    private long lastMaxMs;

    private int touchSlop;

    private boolean thumbsCancelled = false;
    private Handler thumbnailHandler;
    private VideoThumbnailThread thumbnailThread;

    public VideoTrimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTrimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Wires the views and adapter only; the seek bar waits for the duration, which is known once
     * the surface arrives.
     */
    private void init(Context context) {
        this.context = context;
        // The layout is attached to this FrameLayout, so the findViewById calls below find its
        // children.
        LayoutInflater.from(context).inflate(R.layout.video_trim_view, this, true);
        textureView = findViewById(R.id.trim_texture_view);
        playButton = findViewById(R.id.trim_play_button);
        seekBarContainer = findViewById(R.id.trim_seek_bar);
        positionIcon = findViewById(R.id.trim_position_icon);

        recyclerView = findViewById(R.id.trim_recycler_view);
        thumbLayoutManager = new ThumbLinearLayoutManager(this.context, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(thumbLayoutManager);

        thumbAdapter = new ThumbnailAdapter(this.context);
        recyclerView.setAdapter(thumbAdapter);
        recyclerView.addOnScrollListener(scrollListener);

        positionIcon.setVisibility(View.GONE);
        // Handler(Callback) binds to the constructing thread's looper, so worker results reach
        // handleMessage on the UI thread.
        mainHandler = new Handler(this);
        bindClickListeners();
    }

    /**
     * Runs once, from the first onSurfaceTextureAvailable, and needs 总时长 to be set already.
     */
    private void setupRangeSeekBar() {
        if (rangeSeekBar != null) return;
        开始时间 = 0;
        lastMinMs = 0;
        int totalWidth;
        // For a short video the seek bar covers the whole video and the strip fits containerWidth,
        // so 结束时间 starts at the end of the video.
        if (总时长 < 视频最长) {
            rangeSeekBar = new RangeSeekBarView(context, 0, 总时长);
            totalWidth = containerWidth;
            thumbCount = 缩略图像数量;
            rangeSeekBar.setTimeRange(0L, 总时长);
            结束时间 = 总时长;
            lastMaxMs = 结束时间;

        } else {
            rangeSeekBar = new RangeSeekBarView(context, 0, 视频最长);
            // Thumbnails scale with length, for example 总时长 75000: ceil(75000 / 30000 * 10) = 25
            // thumbnails.
            thumbCount = (int) Math.ceil(总时长 * 1.0f / 视频最长 * 缩略图像数量);
            // This is the scrollable distance, meaning the strip width minus the visible width;
            // with containerWidth 1000 and 25 thumbnails it is 100 * 25 - 1000 = 1500 px.
            totalWidth = containerWidth / 缩略图像数量 * thumbCount - containerWidth;
            rangeSeekBar.setTimeRange(0L, 视频最长);
            结束时间 = 视频最长;
            lastMaxMs = 结束时间;
        }

        // Passing thumbCount means the last thumbnail gets right edge spacing only when thumbCount
        // exceeds 10.
        recyclerView.addItemDecoration(new TrimItemDecoration(VideoTrimUtil.seekbarEdgeSpace, thumbCount));
        rangeSeekBar.setMinTrimTimeMs(最小裁剪时间);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeValuesListener);

        seekBarContainer.addView(rangeSeekBar);

        // With the numbers above, (75000 - 30000) / 1500 = 30 ms per pixel, so a full scroll
        // shifts the window by 45000 ms and its end reaches 75000.
        scrollRatio = (总时长 - 视频最长) * 1.0f / totalWidth;
        // For example, 1000 / 30000 ≈ 0.033 px per ms.
        pxPerMs = containerWidth * 1.0f / 视频最长;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The seek bar reports values relative to its own 0..视频最长 range, and this listener turns them
     * into absolute times.
     */
    private final RangeSeekBarView.RangeValuesListener rangeValuesListener =
            new RangeSeekBarView.RangeValuesListener() {

                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBarView rangeSeekBarView,
                                              long minTimeMs,
                                              long maxTimeMs,
                                              double currentPositionTimeMs,
                                              int motionEventAction,
                                              int thumbPressed) {

                    // Any seek bar change stops playback first, so the marker and preview do not
                    // run against an old range.
                    if (previewThread != null && previewThread.isPlaying()) {
                        Log.i(TAG, "onRangeSeekBarValuesChanged: stop playback");
                        stopPlayback();
                    }

                    switch (motionEventAction) {
                        case MotionEvent.ACTION_MOVE:
                            // Moves smaller than SCROLL_UPDATE_TIME from the last handled value
                            // are dropped; for example, with lastMinMs at 1000, a move to 1030 is
                            // ignored and a move to 1060 is handled.
                            if ((thumbPressed == 1 && Math.abs(minTimeMs - lastMinMs) < SCROLL_UPDATE_TIME)
                                    || (thumbPressed == 2 && Math.abs(maxTimeMs - lastMaxMs) < SCROLL_UPDATE_TIME)) {
                                return;
                            }
                            // thumbPressed 1 moves the start; any other value moves the end.
                            if (thumbPressed == 1) {
                                开始时间 = scrollOffsetMs + minTimeMs;
                                previewHandler.sendMessage(
                                        Message.obtain(previewHandler, 5, (int) 开始时间, 2));
                            } else {
                                结束时间 = scrollOffsetMs + maxTimeMs;
                                previewHandler.sendMessage(
                                        Message.obtain(previewHandler, 5, (int) 结束时间, 2));
                            }
                            // If 结束时间 is still 0, it falls back to the shorter of 总时长 and 视频最长.
                            结束时间 = 结束时间 == 0 ? 总时长 < 视频最长 ? 总时长 : 视频最长 : 结束时间;
                            setRangeValues(开始时间, 结束时间);
                            int msg = thumbPressed == 1 ? (int) 开始时间 : (int) 结束时间;
                            Log.i(TAG, "onRangeSeekBarValuesChanged: " +
                                    "VideoPreviewThread.MSG_RENDER_KEYFRAME: timeMs = " + msg);
                            // Removing queued message 2 first keeps at most the newest position
                            // waiting, so fast drags do not back up the preview thread.
                            previewHandler.removeMessages(2);
                            previewHandler.sendMessage(Message.obtain(previewHandler, 2, msg, 2));
                            break;
                        default:
                            break;
                    }

                    // Reached only for handled moves and for non-move actions, which is what lets
                    // small moves accumulate.
                    lastMinMs = minTimeMs;
                    lastMaxMs = maxTimeMs;
                }
            };

    /**
     * Turns horizontal strip scrolling into a time offset that shifts the whole selection.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Accumulates dx over the listener's life, so it holds the strip's total horizontal
        // scroll.
        int scrollX = 0;

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            scrollX += dx;
            // As with the seek bar, lastScrollX changes only on handled calls, so creeping scrolls
            // fire once they pass touchSlop.
            if (Math.abs(lastScrollX - scrollX) <= touchSlop) {
                Log.d(TAG, "onScrolled: scrollX = " + scrollX + ", mLastScrollX = " + lastScrollX);
                return;
            }
            // For example, scrollRatio 30 and scrollX 500 give an offset of 15000, so a seek bar
            // at 0..30000 selects 15000..45000.
            scrollOffsetMs = (long) (scrollRatio * scrollX);
            开始时间 = rangeSeekBar.getSelectedMinValue() + scrollOffsetMs;
            结束时间 = rangeSeekBar.getSelectedMaxValue() + scrollOffsetMs;
            setRangeValues(开始时间, 结束时间);
            previewHandler.sendMessage(Message.obtain(previewHandler, 5, (int) 开始时间, 2));
            previewHandler.removeMessages(2);
            previewHandler.sendMessage(Message.obtain(previewHandler, 2, (int) 开始时间, 2));
            lastScrollX = scrollX;
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                Log.i(TAG, "mSeekBarEndTimeMs = " + 结束时间 + ",,mDuration = " + 总时长);
            } else {
                // Any drag or fling of the strip stops playback.
                if (previewThread.isPlaying()) {
                    Log.i(TAG, "onScrollStateChanged: stop playback");
                    stopPlayback();
                }
            }
        }
    };

    /**
     * Each worker is created only once; a later call changes videoPath but keeps the existing
     * threads.
     */
    public void loadVideo(String path) {
        Log.i(TAG, "initVideoByURI: " + path);
        videoPath = path;
        if (previewThread == null) {
            previewThread = new VideoPreviewThread("VideoPreviewThread2", videoPath);
            previewThread.start();
        }
        if (thumbnailThread == null) {
            thumbnailThread = new VideoThumbnailThread("VideoThumbnailThread", context, videoPath);
            thumbnailThread.start();
            // Thumbnail results are posted to mainHandler and arrive as messages 3, 4 or 5 in
            // handleMessage.
            thumbnailThread.setCallbackHandler(mainHandler);
        }
    }

    /**
     * previewHandler exists only after the surface arrives, so this is reachable only from the
     * click listeners once the view is shown.
     */
    private void togglePlayback() {
        if (previewThread == null || !previewThread.isPlaying()) {
            // Playback starts at 开始时间, and the marker animation runs for the selected span.
            previewHandler.sendMessage(Message.obtain(previewHandler, 6, (int) 开始时间, 2));
            restartPositionAnimation();
            playButton.setVisibility(View.GONE);
        } else {
            stopPlayback();
        }
    }

    /**
     * Does the same as stopPlayback, but only while the preview is playing.
     */
    public void pausePlayback() {
        if (previewThread != null && previewThread.isPlaying()) {
            Log.i(TAG, "onRangeSeekBarValuesChanged: stop playback");
            cancelPositionAnimation();
            positionIcon.setVisibility(View.GONE);
            previewHandler.sendMessage(Message.obtain(previewHandler, 7));
            playButton.setVisibility(VISIBLE);
        }
    }

    public void setOnTrimVideoListener(OnTrimVideoListener trimListener) {
        this.trimListener = trimListener;
    }

    /**
     * The texture view and the play button both toggle playback.
     */
    private void bindClickListeners() {
        textureView.setSurfaceTextureListener(this);
        findViewById(R.id.trim_finish_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Logs an analytics event before trimming.
                CameraStat.onEvent("deepfake_local_video_edit_complete");
                startTrim();
            }
        });
        findViewById(R.id.trim_cancel_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                cancelTrim();
            }
        });
        textureView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                togglePlayback();
            }
        });
        playButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                togglePlayback();
            }
        });
    }

    /**
     * Receives thumbnail results and trim progress on the UI thread. For each thumbnail message,
     * arg2 == 1 marks the last bitmap.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            //video thumbnails
            case 4:
                // Bitmaps are added only while thumbsCancelled is false.
                if (!thumbsCancelled) {
                    thumbAdapter.addBitmap((Bitmap) msg.obj);
                }
                if (msg.arg2 == 1) {
                    thumbnailsDone = true;
                }
                break;
            case 5:
                boolean cancelled = thumbsCancelled;
                if (msg.arg2 == 1) {
                    thumbnailsDone = true;
                }
                break;
            case 3:
                // Unlike message 4, the bitmap is also kept in the static thumbnailBitmaps list.
                thumbAdapter.addBitmap((Bitmap) msg.obj);
                thumbnailBitmaps.add((Bitmap) msg.obj);
                if (msg.arg2 == 1) {
                    thumbnailsDone = true;
                }
                break;
            // start trimming
            case 1:
                Log.i(TAG, "trimVideo: onStartTrim");
                trimListener.showLoading();
                break;
            // trimming done
            case 2:
                // msg.obj is the Boolean result posted by the trim thread in startTrim.
                Log.i(TAG, "trimVideo: onFinishTrim, outputFile = " + outputPath);
                trimListener.onTrimFinished(getOutputPath(outputPath),
                        ((Boolean) msg.obj).booleanValue());
                break;
            default:
                break;
        }
        // Returning false lets Handler's own handleMessage run as well, which does nothing for a
        // plain Handler.
        return false;
    }

    /**
     * Trims only when the span is at least 最小裁剪时间 (3000 ms); for example, 1000..3500 is 2500 ms
     * and does nothing.
     */
    private void startTrim() {
        long 截取时长 = 结束时间 - 开始时间;
        // Playback is stopped before the trim starts.
        boolean isOldVersion = 截取时长 >= 最小裁剪时间;
        if (isOldVersion) {
            if (previewThread != null && previewThread.isPlaying()) {
                Log.i(TAG, "trimVideo: stop playback");
                cancelPositionAnimation();
                positionIcon.setVisibility(View.GONE);
                previewHandler.sendMessage(Message.obtain(previewHandler, 7));
                playButton.setVisibility(VISIBLE);
            }

            // The trim runs off the UI thread; its results come back as message 1, then message 2
            // carrying a Boolean.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    mainHandler.sendMessage(Message.obtain(mainHandler, 1));
                    try {
                        Log.i(TAG, "trimVideo: trimFast startTimeMs = " + 开始时间 + ", endTimeUs = " + 结束时间);
                        // Any exception leaves success false, so message 2 is still sent and the
                        // listener always hears the result.
                        success = VideoTrimUtil.trimFast(videoPath, getOutputPath(videoPath), 开始时间, 结束时间);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mainHandler.sendMessage(Message.obtain(mainHandler, 2, success));
                }
            }).start();
        }
    }

    ///视频裁剪取消
    private void cancelTrim() {
        trimListener.onTrimCancelled();
    }

    /**
     * Caches the first path it builds; later calls return that path whatever the input or the
     * times. For example, /sd/clip.mp4 with 2000..12000 gives /sd/clip_2_12.mp4.
     */
    private String getOutputPath(String inputFile) {
        if (outputPath == null) {
            int slashIndex = inputFile.lastIndexOf(".");
            // Without a dot in the path, the file goes to the external storage root instead.
            if (slashIndex < 0) {
                outputPath = Environment.getExternalStorageDirectory()
                        + "/" + getEndName() + ".mp4";
                return outputPath;
            }
            // Everything from the last dot onward is replaced by the time suffix and .mp4.
            outputPath = inputFile.substring(0, slashIndex) + getEndName() + ".mp4";
        }

        return outputPath;
    }

    private String getEndName() {
        StringBuilder builder = new StringBuilder();
        // Integer division truncates to whole seconds, so 2500 ms becomes 2.
        builder.append("_").append(开始时间 / 1000).append("_").append(结束时间 / 1000);
        return builder.toString();
    }

    private boolean getRestoreState() {
        return restoreState;
    }

    public void setRestoreState(boolean state) {
        restoreState = state;
    }

    /**
     * The animation is cancelled before message 7 is sent, and the play button comes back.
     */
    private void stopPlayback() {
        cancelPositionAnimation();
        positionIcon.setVisibility(View.GONE);
        previewHandler.sendMessage(Message.obtain(previewHandler, 7));
        playButton.setVisibility(View.VISIBLE);
    }

    private void setRangeValues(long mSeekBarMinTimeMs, long mSeekBarMaxTimeMs) {
        rangeSeekBar.setTimeRange(mSeekBarMinTimeMs, mSeekBarMaxTimeMs);
        rangeSeekBar.invalidate();
    }

    /**
     * Cancelling first keeps only one animator driving the marker at a time.
     */
    private void restartPositionAnimation() {
        cancelPositionAnimation();
        startPositionAnimation();
    }

    private void startPositionAnimation() {
        if (positionIcon.getVisibility() == View.GONE) {
            positionIcon.setVisibility(View.VISIBLE);
        }
        final FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) positionIcon.getLayoutParams();

        // Positions are relative to the visible window; for example, 开始时间 15000 with offset 15000
        // puts the marker at seekbarEdgeSpace.
        int start = (int) (VideoTrimUtil.seekbarEdgeSpace + (开始时间 - scrollOffsetMs) * pxPerMs);
        // The end stops 5 dp short of the end time's pixel position.
        int end = (int) (VideoTrimUtil.seekbarEdgeSpace
                        + (结束时间 - scrollOffsetMs) * pxPerMs) - DisplayUtils.dpToPx(5);
        // The offsets cancel out, leaving 结束时间 - 开始时间 clamped at 0, so the marker moves in real
        // time across the selection.
        long duration = 结束时间 - scrollOffsetMs - (开始时间 - scrollOffsetMs);
        duration = duration >= 0 ? duration : 0L;

        positionAnimator = ValueAnimator.ofInt(start, end).setDuration(duration);
        positionAnimator.setInterpolator(new LinearInterpolator());
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // The marker is moved by rewriting its left margin on each animation frame.
                params.leftMargin = (Integer) animation.getAnimatedValue();
                positionIcon.setLayoutParams(params);
            }
        });
        positionAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.i(TAG, "onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.i(TAG, "onAnimationEnd");

                // When the marker reaches the end while the preview is still playing, playback
                // stops there. Animator.cancel() also reaches this callback, after
                // onAnimationCancel.
                if (previewThread != null && previewThread.isPlaying()) {
                    positionIcon.setVisibility(View.GONE);
                    previewHandler.sendMessage(Message.obtain(previewHandler, 7));
                    playButton.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.i(TAG, "onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.i(TAG, "onAnimationRepeat");
            }
        });
        positionAnimator.start();
    }

    private void cancelPositionAnimation() {
        // clearAnimation affects only View animations; the ValueAnimator needs the separate cancel
        // below.
        positionIcon.clearAnimation();

        if (positionAnimator != null && positionAnimator.isRunning()) {
            positionAnimator.cancel();
        }
    }

    /**
     * Tears down metadata, both workers and pending UI messages; each step checks for null, so it
     * can run before the surface ever came.
     */
    public void release() {
        Log.i(TAG, "onDestroy: E");
        if (retriever != null) {
            Log.i(TAG, "onDestroy: mRetriever.release()");
            retriever.release();
            retriever = null;
        }
        // One last message goes in before quitSafely(). Messages already due, including this one,
        // are still handled before the looper stops.
        // The handlers exist only once a surface has come.
        if (previewThread != null) {
            if (previewHandler != null && previewThread.isPlaying()) {
                previewHandler.sendMessage(Message.obtain(previewHandler, 7));
            } else if (previewHandler != null) {
                previewHandler.sendMessage(Message.obtain(previewHandler, 8));
            }
            previewThread.quitSafely();
            previewThread = null;
        }

        // Message 4 is queued before quitSafely, so the thumbnail worker still handles it.
        if (thumbnailThread != null) {
            if (thumbnailHandler != null) {
                thumbnailHandler.sendMessage(Message.obtain(thumbnailHandler, 4));
            }
            thumbnailThread.quitSafely();
            thumbnailThread = null;
        }
        // The list is static, so this empties it for every instance.
        if (!thumbnailBitmaps.isEmpty()) {
            thumbnailBitmaps.clear();
        }
        // Drops queued thumbnails and trim results, so the listener is not called from them
        // afterwards.
        mainHandler.removeCallbacksAndMessages(null);

        Log.i(TAG, "onDestroy: X");
    }

    /**
     * Fits the video into width × height while keeping its aspect ratio, filling one dimension
     * exactly.
     */
    private void updateTextureLayout(int width, int height) {
        float scaleX = 1;
        float scaleY = 1;
        float scale;
        ViewGroup.LayoutParams lp = textureView.getLayoutParams();
        int videoWidth = retriever.getWidth();
        int videoHeight = retriever.getHeight();
        // For rotation 90 or 270, width and height are swapped so that the ratio matches the
        // displayed picture.
        if (retriever.getRotation() == 90 || retriever.getRotation() == 270) {
            videoWidth = retriever.getHeight();
            videoHeight = retriever.getWidth();
        }

        // For example, 1920×1080 rotated 90 becomes 1080×1920 (0.5625). In a 1080×1500 view (0.72)
        // the else branch runs, giving 843×1500.
        if (videoWidth / ((float)videoHeight) > width / ((float)height)) {
            scale = videoHeight / ((float)videoWidth);
            scaleY = scale;
            lp.width = width;
            lp.height = (int) (lp.width * scaleY);
        } else {
            // A narrower video fills the height, and its width is scaled down.
            scale = videoWidth / ((float)videoHeight);
            scaleX = scale;
            lp.height = height;
            lp.width = (int) (lp.height * scaleX);
        }
        Log.i(TAG, "setTextureViewLayoutParams: lp.width = " + lp.width
                + ", lp.height = " + lp.height);
        textureView.setLayoutParams(lp);
    }

    /**
     * loadVideo must have run first, since previewThread, thumbnailThread and videoPath are used
     * here.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable: width = " + width + ", height = " + height);
        // Metadata, the seek bar and the layout are set up only on the first surface; later
        // surfaces skip this.
        if (retriever == null) {
            retriever = new VideoMetadata(videoPath);
            总时长 = retriever.getDuration() / 1000;
            Log.i(TAG, "onSurfaceTextureAvailable mDuration = " + 总时长);
            setupRangeSeekBar();
            updateTextureLayout(width, height);
        }
        // Thumbnails are requested once. Message 1 carries the thumbCount just set by
        // setupRangeSeekBar, which is why the block above must run first.
        if (thumbnailHandler == null) {
            thumbnailHandler = thumbnailThread.getWorkerHandler();
            thumbnailHandler.sendMessage(Message.obtain(thumbnailHandler, 0));
            thumbnailHandler.sendMessage(Message.obtain(thumbnailHandler, 1, thumbCount));
        }

        // Each new surface gets a fresh Surface wrapper, sent as message 0 followed by message 1.
        previewHandler = previewThread.getHandler();
        previewSurface = new Surface(surface);
        previewHandler.sendMessage(Message.obtain(previewHandler, 0, previewSurface));
        previewHandler.sendMessage(Message.obtain(previewHandler, 1));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureSizeChanged: w = " + width + ", h = " + height);
    }

    /**
     * Any queued messages 4, 2 and 3 are dropped before message 7 or 8 is sent.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "onSurfaceTextureDestroyed");
        previewHandler.removeMessages(4);
        previewHandler.removeMessages(2);
        previewHandler.removeMessages(3);
        if (previewThread != null) {
            if (previewThread.isPlaying()) {
                previewHandler.sendMessage(Message.obtain(previewHandler, 7));
            } else {
                previewHandler.sendMessage(Message.obtain(previewHandler, 8));
            }
        }
        // The preview thread may draw into the surface until message 7 or 8 has run, so the
        // Surface and the SurfaceTexture are released on that thread after them.
        final Surface oldSurface = previewSurface;
        previewSurface = null;
        Runnable releaseSurface = new Runnable() {
            @Override
            public void run() {
                if (oldSurface != null) {
                    oldSurface.release();
                }
                surface.release();
            }
        };
        // Handler.post returns false once the looper is quitting, and in that case, or with no
        // preview thread, the release runs right here.
        if (previewThread == null || !previewHandler.post(releaseSurface)) {
            releaseSurface.run();
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself, because
        // releaseSurface does it.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
