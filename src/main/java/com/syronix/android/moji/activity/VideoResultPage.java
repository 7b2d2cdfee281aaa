package com.syronix.android.moji.activity;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.syronix.android.moji.camera.CaptureData;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.image.VideoComposer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Review page of a recording: joins the recorded segments into one video, plays it in a loop over
 * the preview, saves it into the camera folder and shares it. While the segments are joined the
 * host is told the page is busy, and back is held.
 */
public class VideoResultPage extends VideoCheckPage implements TextureView.SurfaceTextureListener {
    private static final String TAG = "VideoResultPage";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextureView videoView;
    private Surface surface;
    private MediaPlayer player;
    private volatile boolean composing;
    private boolean composed;
    private boolean saveRequested;
    private boolean exitRequested;

    public VideoResultPage(VideoCheckCallback listener) {
        super(listener);
    }

    @Override
    protected void show2(Context context, ViewGroup container, String filePath, int orientation) {
        super.show2(context, container, filePath, orientation);
        videoView = new TextureView(context);
        videoView.setSurfaceTextureListener(this);
        addOverPreview(videoView);
        compose();
    }

    /** Joins the segments videoTmpDir + 0, 1, ... into filePath on a pool thread. */
    private void compose() {
        final List<String> segments = new ArrayList<>();
        for (int i = 0; new File(AppConfig.videoTmpDir + i).exists(); i++) {
            segments.add(AppConfig.videoTmpDir + i);
        }
        composing = true;
        listener.setPanelShown(true);
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                new File(filePath).delete();
                final boolean success = new VideoComposer(segments, filePath).compose();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onComposed(success);
                    }
                });
            }
        });
    }

    private void onComposed(boolean success) {
        composing = false;
        composed = success;
        listener.setPanelShown(false);
        Log.d(TAG, "segments joined: " + success);
        startPlayer();
        if (saveRequested || exitRequested) {
            saveRequested = false;
            save();
        }
        if (exitRequested) {
            confirmed = true;
            setPanelShown(false);
        }
    }

    /** Saves the video as soon as it is joined, then closes the page. */
    public void requestExit() {
        exitRequested = true;
        if (composed) {
            onComposed(true);
        }
    }

    @Override
    public boolean isProcessing() {
        return composing;
    }

    @Override
    public void onSaveClicked() {
        saveButton.startDrawableAnimation();
        if (composed) {
            save();
        } else {
            saveRequested = true;
        }
    }

    private void save() {
        Uri uri = savedUri;
        if (uri == null) {
            File file = new File(filePath);
            CaptureData video = new CaptureData(null, 0, false);
            video.setPaths(file.getParent(), file.getName(), AppConfig.cacheDir);
            uri = video.saveVideo(context);
        }
        onSaved(uri, "video/mp4");
    }

    @Override
    public void onShareClicked() {
        shareSaved("video/mp4");
    }

    private void startPlayer() {
        if (player != null || !composed || surface == null) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.setSurface(surface);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "can't play " + filePath + ": " + e);
        }
    }

    public void startPlayback() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public void pausePlayback() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        startPlayer();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        releasePlayer();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onClose() {
        releasePlayer();
        if (container != null) {
            container.removeView(videoView);
        }
    }
}
