/*
 * Plays a recorded video file on a TextureView so it can be confirmed, showing a still frame from
 * the file until the first video frame renders. Playback starts from onSurfaceTextureAvailable
 * through startPlayback, which prepares the shared MediaPlayer and posts a sizing pass to the main
 * thread. The constructor takes a wake lock that is released after ten seconds or by pause. After
 * release the player is null, so play and pause become no-ops.
 */
package com.syronix.android.aivideo;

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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.android.faceswap.codec.VideoDecoder;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.image.WakeLockUtils;

import java.io.File;

public class VideoConfirmView implements TextureView.SurfaceTextureListener {
    Context context;
    Surface surface;
    View rootView;
    TextureView textureView;
    ImageView previewImage;
    MediaPlayer mediaPlayer;
    TextView confirmButton;
    TextView cancelButton;
    String path;
    /**
     * Posted 10 seconds after construction so the wake lock is released even if pause is never
     * called.
     */
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            WakeLockUtils.releaseWakeLock();
        }
    };

    public VideoConfirmView(Context context, String path) {
        this.path = path;
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.video_confirm_layout, null);
        textureView = rootView.findViewById(R.id.texture_view);
        textureView.setSurfaceTextureListener(this);
        previewImage = rootView.findViewById(R.id.video_preview);
        mediaPlayer = new MediaPlayer();
        confirmButton = rootView.findViewById(R.id.confirm_sure);
        cancelButton = rootView.findViewById(R.id.confirm_cancel);
        FrameLayout.LayoutParams wrapperParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wrapperParam.gravity = Gravity.CENTER;
        rootView.setLayoutParams(wrapperParam);

        LinearLayout holder = rootView.findViewById(R.id.bottom_ll);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.getLayoutParams();
        // The bottom holder is given the full available screen height, and the video frame is
        // pushed down by the top hidden height.
        params.height = ScreenUtils.getAvailableHeight(context, false);
        holder.setLayoutParams(params);

        FrameLayout wrapper = rootView.findViewById(R.id.video_play);
        RelativeLayout.LayoutParams wrapperParams = (RelativeLayout.LayoutParams) wrapper.getLayoutParams();
        wrapperParams.topMargin = ScreenUtils.getTopHideHeight(context);
        wrapper.setLayoutParams(wrapperParams);
        // A decoder IllegalArgumentException is printed and leaves the preview image empty. Other
        // exceptions are not caught here.
        try {
            VideoDecoder dec = new VideoDecoder(path);
            previewImage.setImageBitmap(dec.getFrameAt(500));
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        WakeLockUtils.acquireWakeLock(this.context);
        rootView.postDelayed(dismissRunnable,10 * 1000);
    }

    public View getView() {
        return rootView;
    }

    public VideoConfirmView setViewVisibility(int visibility) {
        rootView.setVisibility(visibility);
        return this;
    }

    /**
     * Stopping after pausing puts the player in the stopped state, which is why play prepares
     * again before starting.
     */
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.stop();
        }
        WakeLockUtils.releaseWakeLock();
    }

    /**
     * Prepare is needed after pause's stop. If prepare throws, the error is printed and start is
     * still called.
     */
    public void play() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.start();
        }
    }

    /**
     * rootView is dropped first, and mediaPlayer is nulled last so the posted sizing task and play
     * and pause see null and skip their work.
     */
    public void release() {
        confirmButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
        rootView.destroyDrawingCache();
        rootView = null;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    public VideoConfirmView setOnConfirmClickListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
        return this;
    }

    public VideoConfirmView setOnCancelClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
        return this;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface wraps each texture that becomes available, and playback restarts on it.
        surface = new Surface(surfaceTexture);
        startPlayback(path);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells TextureView not to release the SurfaceTexture after this callback.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * A null path leaves the player untouched. Any exception during setup or prepare is printed
     * and playback does not start.
     */
    private void startPlayback(String filePath) {
        if (filePath == null) {
            return;
        }

        try {
            // Reset returns the player to idle so a data source can be set again when the texture
            // becomes available a second time.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, Uri.fromFile(new File(filePath)));
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(false);

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.e("Video","play error : what : " + what + " extra :" + extra);
                    // Returning true marks the error as handled, so the completion listener is not
                    // called after an error.
                    return true;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Looping is off, and restarting on completion replays the clip.
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    // The still preview is hidden only once the first video frame has actually
                    // rendered.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        previewImage.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
            mediaPlayer.prepare();
            // Sizing runs on the main looper after prepare. It fits the video to the screen width
            // and then clamps to the screen height.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    int width = wm.getDefaultDisplay().getWidth();
                    int height = wm.getDefaultDisplay().getHeight();
                    if (mediaPlayer == null) {
                        return;
                    }
                   int videoW = mediaPlayer.getVideoWidth();
                   int videoH = mediaPlayer.getVideoHeight();
                   // For example, a 720x1280 video on a 1080x2000 screen gets 1080x1920. A
                   // 1080x2400 video first gets height 2400, which is clamped to 2000 with width
                   // 2000/2400*1080 = 900.
                   int scaleHeight = (int)(width * 1f / videoW * videoH);
                   if (scaleHeight > height) {
                       scaleHeight = height;
                       width = (int) (scaleHeight * 1f / videoH * videoW);
                   }
                   FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)textureView.getLayoutParams();
                   params.width = width;
                   params.height = scaleHeight;
                   textureView.setLayoutParams(params);
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
