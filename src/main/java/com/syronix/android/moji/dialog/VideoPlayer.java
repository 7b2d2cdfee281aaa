/*
 * Plays a local video file in a full-screen PopupWindow over an activity, through one shared
 * instance. show stores the path and activity, builds the popup and a new MediaPlayer when none
 * exists, shows it and dims the window. Once the TextureView's surface is available, playVideo
 * prepares and starts playback, then resizes the popup to the video's aspect ratio. Dismissing the
 * popup releases the player and wake lock and restores the window alpha, and destroy also drops
 * the activity and the shared instance.
 */
package com.syronix.android.moji.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.moji.image.AnimationUtils2;
import com.syronix.android.moji.image.WakeLockUtils;

import java.io.File;

public class VideoPlayer implements TextureView.SurfaceTextureListener, View.OnClickListener{
    private static VideoPlayer instance;
    private String videoPath;

    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    private Surface surface;
    private TextView playButton;
    private Activity activity;
    private PopupWindow popupWindow;
    private RelativeLayout topBar;
    /**
     * Tracks whether the top bar is shown; a tap on the video flips it.
     */
    private boolean controlsVisible;

    private VideoPlayer() {};

    public static VideoPlayer getInstance() {
        if (instance == null) {
            synchronized (VideoPlayer.class) {
                if (instance == null) {
                    instance = new VideoPlayer();
                }
            }
        }
        return instance;
    }

    /**
     * After this, the next getInstance call builds a new player.
     */
    private static void releaseInstance()  {
        synchronized (VideoPlayer.class) {
            instance = null;
        }
    }

    public void show(Activity activity, String videoPath) {
        this.videoPath = videoPath;
        // The activity must stay set until dismissal, because the dismiss listener reads it to
        // restore the alpha.
        this.activity = activity;
        showPopup(activity);
    }

    private void showPopup(Activity activity) {
        // release sets popupWindow to null, so every show after a dismissal builds a new player
        // and new views; otherwise the existing popup is shown again.
        if (popupWindow == null) {
            mediaPlayer=new MediaPlayer();
            View popupView = LayoutInflater.from(activity).
                    inflate(R.layout.video_play,null);
            textureView = popupView.findViewById(R.id.texture_view);
            textureView.setSurfaceTextureListener(this);
            textureView.setOnClickListener(this);

            playButton = popupView.findViewById(R.id.video_play_btn);
            playButton.setOnClickListener(this);

            topBar = popupView.findViewById(R.id.video_play_top);
            ImageView backButton = popupView.findViewById(R.id.video_play_back);
            backButton.setOnClickListener(this);

            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setOutsideTouchable(true);
            // With focus and outside touches enabled, a tap outside the popup or the back key
            // dismisses it, which runs dismissListener.
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(dismissListener);

            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER,0,0);
        } else {
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER,0,0);
        }
        // dim the activity behind the player
        WindowManager.LayoutParams lp = this.activity.getWindow().getAttributes();
        lp.alpha = 0.2f;
        this.activity.getWindow().setAttributes(lp);
    }

    public void release() {
        // Runs both directly and from the dismiss listener; the null checks let it run again when
        // the player is already released.
        if (popupWindow!=null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow=null;

        if (mediaPlayer!=null) {
            // stop is called only while playing, but a non-null player is always reset and
            // released.
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        mediaPlayer=null;
        controlsVisible = false;
        allowScreenOff();
    }

    public void destroy() {
        // After this, getInstance returns a new object and the old activity is no longer
        // referenced.
        release();
        activity = null;
        releaseInstance();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = new Surface(surface);
        // Playback starts only here, once the popup's TextureView has a surface, not in show.
        playVideo(videoPath);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false leaves the SurfaceTexture for the app to release instead of the
        // TextureView.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // release runs before the alpha is restored, and activity must be non-null by this
            // point.
            release();
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 1f;
            activity.getWindow().setAttributes(lp);
        }
    };

    private void playVideo(String path) {
        // A null path is ignored; any exception from setDataSource, prepare or start is caught and
        // logged, and the popup stays open with no playback.
        if (path == null) {
            return;
        }
        try{
            mediaPlayer.reset();
            mediaPlayer.setDataSource(activity,Uri.fromFile(new File(path)));
            mediaPlayer.setSurface(this.surface);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("Video","play error : what : "+what +" extra :"+extra);
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The play button appears only at the end of playback, and the wake lock is
                    // released then.
                    playButton.setVisibility(View.VISIBLE);
                    allowScreenOff();
                }
            });

            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });

            // Prepares synchronously, so the video size is known before the resize below reads it.
            mediaPlayer.prepare();

           new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);

                    int width = wm.getDefaultDisplay().getWidth();
                    int height = wm.getDefaultDisplay().getHeight();
                    int videoWidth = mediaPlayer.getVideoWidth();
                    int videoHeight = mediaPlayer.getVideoHeight();
                    // fit the video into the screen keeping its aspect ratio
                    int scaledHeight = (int) ((width * 1.0f / videoWidth) * videoHeight);
                    if (scaledHeight > height) {
                        // For example, on a 1080x1920 screen a 1280x720 video gives 607, which
                        // fits, so the popup is 1080x607. A 720x1440 video gives 2160, which is
                        // too tall, so the width becomes 1920 / 1440 * 720 = 960.
                        width = (int) ((height * 1.0f / videoHeight) * videoWidth);
                    } else {
                        height = scaledHeight;
                    }
                    popupWindow.update(width, height);
                }
            });
            // Playback starts before the posted resize runs, and the wake lock keeps the screen on
            // during playback.
            mediaPlayer.start();
            allowScreenOn();
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.video_play_btn){
            if (mediaPlayer!=null) {
                playButton.setVisibility(View.GONE);
                // Calling start after playback has completed plays the video again from the
                // beginning.
                mediaPlayer.start();
            }
        } else if (v.getId() == R.id.video_play_back){
            if ((popupWindow!=null)&&popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } else if (v.getId() == R.id.texture_view) {
            if (!controlsVisible) {
                showControls();
            } else {
                hideControls();
            }
        }
    }

    private  void showControls() {
        topBar.setVisibility(View.VISIBLE);
        controlsVisible = true;
        AnimationUtils2.translateAndFade(topBar, ((-topBar.getHeight()) / 2), 0, 0, 1, 300);
    }

    private void hideControls() {
        controlsVisible = false;
        AnimationUtils2.translateAndFade(topBar, 0, ((-topBar.getHeight()) / 2), 1, 0, 300);
        // The bar is set to INVISIBLE only after the 300 ms animation, so the fade-out can still
        // be seen.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                topBar.setVisibility(View.INVISIBLE);
            }
        }, 300);
    }

    private void allowScreenOn() {
        // Keeps the screen on during playback; it is released when playback completes and in
        // release.
        WakeLockUtils.acquireWakeLock(activity);
    }

    private void allowScreenOff() {
        WakeLockUtils.releaseWakeLock();
    }
}
