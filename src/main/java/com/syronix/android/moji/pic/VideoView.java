package com.syronix.android.moji.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A viewer page that plays one video on a TextureView, with a still preview over it until it
 * plays. Once prepared it sends message 1002 (obj this, arg1 and arg2 the video size) to the
 * handler, which answers with setLayout.
 */
public class VideoView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private final String path;
    private final Handler handler;
    private final TextureView textureView;
    private final ImageView previewView;
    private MediaPlayer player;

    public VideoView(Context context, String path, Handler handler) {
        super(context);
        this.path = path;
        this.handler = handler;
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        previewView = new ImageView(context);
        previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && player.isPlaying()) {
                    pause();
                } else {
                    show();
                }
            }
        });
    }

    public void setPreview(Bitmap bitmap) {
        previewView.setImageBitmap(bitmap);
    }

    public void setLayout(int width, int height, int topMargin) {
        LayoutParams params = new LayoutParams(width, height, Gravity.CENTER_HORIZONTAL);
        params.topMargin = topMargin;
        textureView.setLayoutParams(params);
        previewView.setLayoutParams(new LayoutParams(params));
    }

    public void show() {
        if (player != null) {
            previewView.setVisibility(INVISIBLE);
            player.start();
        }
    }

    public void hide() {
        pause();
        previewView.setVisibility(VISIBLE);
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void stopPlayback() {
        pause();
        if (player != null) {
            player.seekTo(0);
        }
        previewView.setVisibility(VISIBLE);
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        release();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setSurface(new Surface(surface));
            player.prepare();
            handler.obtainMessage(1002, player.getVideoWidth(), player.getVideoHeight(), this).sendToTarget();
        } catch (Exception e) {
            Log.e("VideoView", "cannot play " + path, e);
            release();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
