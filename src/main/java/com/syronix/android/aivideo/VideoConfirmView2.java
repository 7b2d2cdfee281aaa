/*
 * Shows a full-screen preview of a local video with back, confirm and edit controls, and plays it
 * on a TextureView through a MediaPlayer. The player is created up front, but the file is loaded
 * only once the texture's surface becomes available. After a synchronous prepare, a 1002 message
 * goes through the inherited handler so onHandleMessage can size the texture to the video. A tap
 * on the video or its preview image either plays with the head and footer bars slid away or pauses
 * with them shown, and the end of playback brings them back. The mode passed in decides which of
 * confirm and edit are enabled and which hint is shown, and release must be the last call because
 * it drops the root view and the player.
 */
package com.syronix.android.aivideo;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.android.moji.modeui.PreviewAnimBase;
import com.syronix.android.moji.image.AnimationUtils2;

import java.io.File;

public class VideoConfirmView2 extends PreviewAnimBase implements
        TextureView.SurfaceTextureListener {

    String videoPath;
    Surface surface;
    TextureView textureView;
    TextView confirmButton;
    TextView hintText;
    TextView editButton;
    MediaPlayer mediaPlayer;
    ImageView backButton;
    ImageView playButton;
    private RelativeLayout headLayout;
    private RelativeLayout footerLayout;
    /**
     * 1 disables confirm and enables editing, 2 allows confirm but disables edit, and any other
     * value hides the edit button; setEditListener reads it again later.
     */
    private int editMode;
    /**
     * Tracks whether the head, footer and play button are shown; together with the player's
     * playing state it decides what a tap does.
     */
    private boolean controlsShown = true;

    /**
     * Acts on only two pairings: controls shown while paused starts playback, and controls hidden
     * while playing pauses it. Any other pairing does nothing, and taps after release find a null
     * player and are ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (controlsShown && mediaPlayer != null && !mediaPlayer.isPlaying()) {
                hideControls();
                mediaPlayer.start();
                prepareWindow();
            } else if (!controlsShown && mediaPlayer != null && mediaPlayer.isPlaying()) {
                showControls();
                mediaPlayer.pause();
                restoreWindow();
            }
        }
    };

    public VideoConfirmView2(Context context, String srcPath, int mode) {
        super(context);
        videoPath = srcPath;
        rootView = LayoutInflater.from(context).inflate(
                R.layout.video_gallery_confirm_layout, null);
        headLayout = rootView.findViewById(R.id.head);
        footerLayout = rootView.findViewById(R.id.footer);
        textureView = rootView.findViewById(R.id.texture_view);
        // Loading is driven by this listener: no file is prepared until the TextureView has its
        // SurfaceTexture.
        textureView.setSurfaceTextureListener(this);
        textureView.setOnClickListener(clickListener);
        mediaPlayer = new MediaPlayer();
        confirmButton = rootView.findViewById(R.id.confirm_sure);

        hintText = rootView.findViewById(R.id.edit_or_hint);
        editButton = rootView.findViewById(R.id.edit);
        editMode = mode;
        // Mode 1 needs an edit before confirming, mode 2 confirms without edits, and the default
        // offers editing through the pink hint only.
        if (editMode == 1) {
            confirmButton.setEnabled(false);
            hintText.setText(context.getString(R.string.video_edit_hint));
            hintText.setTextColor(context.getColor(R.color.video_edit_hint));
        } else if (editMode == 2) {
            confirmButton.setEnabled(true);
            editButton.setEnabled(false);
            hintText.setText(context.getString(R.string.video_edit_disable_hint));
            hintText.setTextColor(context.getColor(R.color.video_edit_hint));
        } else {
            confirmButton.setEnabled(true);
            hintText.setText(context.getString(R.string.tip_video_edit));
            hintText.setTextColor(context.getColor(R.color.color_design_pink));
            editButton.setVisibility(View.GONE);
        }
        backButton = rootView.findViewById(R.id.back);
        playButton = rootView.findViewById(R.id.video_play_btn);
        imageView = rootView.findViewById(R.id.video_preview);
        imageView.setOnClickListener(clickListener);
        // Unlike the video tap, this only starts playback and never pauses. It also skips
        // prepareWindow().
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsShown && mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    hideControls();
                    mediaPlayer.start();
                }
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        rootView.setLayoutParams(params);
        // Consumes every touch that no child took, so taps on empty areas do not fall through to
        // views underneath this overlay.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * Uses the whole height as available space and zeroes the inherited bar heights, so a height
     * of 1920 is returned as 1920.
     */
    protected int computeAvailableHeight(int height) {
        // 不需要减去状态栏
        statusBarHeight = 0;
        // 不需要减去操作栏
        actionBarHeight = 0;
        // 高度
        int avaiHeight = height;
        return avaiHeight;
    }

    @Override
    protected int computeTopOffset() {
        return 0;
    }

    private void showControls() {
        controlsShown = true;
        playButton.setVisibility(View.VISIBLE);
        headLayout.setVisibility(View.VISIBLE);
        footerLayout.setVisibility(View.VISIBLE);
        // Slides the head down from one bar height above its place and the footer up from one
        // height below, fading in over 300 ms; getHeight is 0 before layout, so a call made before
        // layout only fades.
        AnimationUtils2.translateAndFade(headLayout, -headLayout.getHeight(), 0, 0.0f, 1.0f, 300);
        AnimationUtils2.translateAndFade(footerLayout, footerLayout.getHeight(), 0, 0.0f, 1.0f, 300);
    }

    private void hideControls() {
        controlsShown = false;
        playButton.setVisibility(View.INVISIBLE);
        AnimationUtils2.translateAndFade(headLayout, 0, -headLayout.getHeight(), 1.0f, 0.0f, 300);
        AnimationUtils2.translateAndFade(footerLayout, 0, footerLayout.getHeight(), 1.0f, 0.0f, 300);
        // Visibility is switched only after the 300 ms slide-out ends, so the bars stay drawn
        // while they animate; the Handler posts to the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                headLayout.setVisibility(View.INVISIBLE);
                footerLayout.setVisibility(View.INVISIBLE);
            }
        }, 300);
    }

    public View getView() {
        return rootView;
    }

    /**
     * Listeners are cleared and the root is dropped first, then the player is stopped if needed,
     * reset, released and nulled so that taps no longer reach it, and restoreWindow runs last. It
     * must be called at most once, since a second call finds a null player.
     */
    public void release() {
        super.release();
        confirmButton.setOnClickListener(null);
        hintText.setOnClickListener(null);
        backButton.setOnClickListener(null);
        textureView.setOnClickListener(null);
        imageView.setOnClickListener(null);
        rootView.destroyDrawingCache();
        rootView = null;
        // Playback is paused before stop only while it is running; reset then brings the player
        // from any state back to idle before it is released.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
        restoreWindow();
    }

    /**
     * Returns this so the setters can be chained.
     */
    public VideoConfirmView2 setConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
        return this;
    }

    /**
     * Edit taps go to the hint text, except in mode 2 where it says the video cannot be edited,
     * and reach the edit button only in mode 1, the only mode where that button is enabled and
     * visible.
     */
    public VideoConfirmView2 setEditListener(View.OnClickListener listener) {
        if (editMode != 2) {
            hintText.setOnClickListener(listener);
        }
        if (editMode == 1) {
            editButton.setOnClickListener(listener);
        }
        return this;
    }

    public VideoConfirmView2 setBackListener(View.OnClickListener listener) {
        backButton.setOnClickListener(listener);
        return this;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        // Wraps the SurfaceTexture for the player; the size arguments are unused because
        // onHandleMessage sizes the view from the video itself.
        this.surface = new Surface(surface);
        loadVideo(videoPath);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself when it is
        // destroyed.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Runs synchronously on the calling thread: reset makes the player reusable, prepare blocks
     * until the file is ready, and only then is 1002 sent, so the video size is known. A null path
     * returns quietly, and any failure, such as a missing file, is printed and leaves the player
     * unprepared with no resize message sent.
     */
    private void loadVideo(String videoPath2) {
        if (videoPath2 == null) {
            return;
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, Uri.fromFile(new File(videoPath2)));
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    Log.e("Video", "play error : what : " + i + " extra :" + i1);
                    // Returning true marks the error as handled, so the completion listener is not
                    // called after it and the controls stay as they were.
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Once playback ends the bars come back, so the next tap on the video replays
                    // it from the start.
                    showControls();
                    restoreWindow();
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                    // The preview image stays over the video until the first frame is drawn and is
                    // then removed from the layout.
                    if (i == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        imageView.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
            mediaPlayer.prepare();
            handler.sendEmptyMessage(1002);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fits the video inside the screen and keeps its aspect ratio: it first scales to the full
     * screen width, and if the resulting height exceeds the screen it scales to the full height
     * instead. On a 1080x1920 screen a 1920x1080 video becomes 1080x607 and a 1080x2400 video
     * becomes 864x1920. The play button is revealed once the size is set.
     */
    protected void onHandleMessage(PreviewAnimBase previewAnimBase, Message message) {
        VideoConfirmView2 videoConfirmView = (VideoConfirmView2) previewAnimBase;
        if (videoConfirmView == null) {
            return;
        }
        if (message.what == 1002) {
            // 按视频宽高比适配屏幕
            WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int w = mWindowManager.getDefaultDisplay().getWidth();
            int h = mWindowManager.getDefaultDisplay().getHeight();
            int vw = mediaPlayer.getVideoWidth();
            int vh = mediaPlayer.getVideoHeight();
            int targetW = vw;
            int targetH = vh;
            float ws = w * 1.0f / targetW;
            float hs = h * 1.0f / targetH;

            targetH = (int) (ws * vh);
            if (targetH > h) {
                targetW = (int) (hs * vw);
                targetH = h;
            } else {
                targetW = w;
            }
            // Assumes the texture view sits in a FrameLayout, because the cast fails otherwise.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();
            layoutParams.width = targetW;
            layoutParams.height = targetH;
            textureView.setLayoutParams(layoutParams);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows every control and slides the bars in, and leaves the preview image as it is.
     */
    protected void showViews() {
        backButton.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);
        textureView.setVisibility(View.VISIBLE);
        showControls();
    }

    /**
     * Hides all controls and the video surface but shows the preview image, so the image is all
     * that remains visible.
     */
    protected void hideViews() {
        backButton.setVisibility(View.INVISIBLE);
        confirmButton.setVisibility(View.INVISIBLE);
        hintText.setVisibility(View.INVISIBLE);
        textureView.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.VISIBLE);
    }
}
