package com.syronix.android.moji.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.syronix.android.moji.camera.CaptureData;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.image.VideoComposer;
import com.syronix.android.moji.pic.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Review page of a recording: joins the recorded segments into one video, plays it over the
 * preview, saves it into the camera folder and shares it. While the segments are joined the host
 * is told the page is busy, and back is held.
 */
public class VideoResultPage extends VideoCheckPage {
    private static final String TAG = "VideoResultPage";
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The player is prepared: it fills the page's area and plays.
            if (msg.what == 1002 && msg.obj == videoView) {
                videoView.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
                videoView.show();
            }
        }
    };
    private VideoView videoView;
    /**
     * This is set in compose and cleared in onComposed on the main thread. isProcessing reports
     * it, and back is held while it is true.
     */
    private volatile boolean composing;
    private boolean composed;
    private boolean saveRequested;
    private boolean exitRequested;

    public VideoResultPage(VideoCheckCallback listener) {
        super(listener);
    }

    @Override
    protected void show(Context context, ViewGroup container, String filePath, int orientation) {
        super.show(context, container, filePath, orientation);
        compose();
    }

    /** Joins the segments videoTmpDir + 0, 1, ... into filePath on a pool thread. */
    private void compose() {
        final List<String> segments = new ArrayList<>();
        // Segments are taken from 0 up to the first missing file: 0, 1 and 3 give only 0 and 1.
        // With no segment 0, the list is empty.
        for (int i = 0; new File(AppConfig.videoTmpDir + i).exists(); i++) {
            segments.add(AppConfig.videoTmpDir + i);
        }
        composing = true;
        listener.setPanelShown(true);
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The old file is deleted first, so a failed join cannot leave an earlier video at
                // filePath.
                new File(filePath).delete();
                final boolean success = new VideoComposer(segments, filePath).compose();
                // The result goes back to the main thread, where the flags and views are touched.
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
        // The player is made only once, and not after the page has been closed.
        if (success && videoView == null && container != null) {
            videoView = new VideoView(context, filePath, mainHandler);
            addOverPreview(videoView);
        }
        // An exit saves too, even without a save click.
        if (success && (saveRequested || exitRequested)) {
            saveRequested = false;
            save();
        } else if (saveRequested) {
            // The join failed: the waiting save ends with no file, which unlocks the buttons.
            saveRequested = false;
            onSaved(null, "video/mp4");
        }
        // The page closes once an exit was asked for, even when the join failed.
        if (exitRequested) {
            confirmed = true;
            setPanelShown(false);
        }
    }

    /** Saves the video as soon as it is joined, then closes the page. */
    public void requestExit() {
        exitRequested = true;
        // While joining, onComposed picks up exitRequested when the join ends.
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
        // A click during the join is remembered and served in onComposed.
        if (composed) {
            save();
        } else {
            saveRequested = true;
        }
    }

    private void save() {
        Uri uri = savedUri;
        // A uri from an earlier save is reused, so a second save, or the exit after a save, writes
        // no second copy.
        if (uri == null) {
            File file = new File(filePath);
            CaptureData video = new CaptureData(null, 0, false);
            // The CaptureData only carries the joined file's folder and name to saveVideo.
            video.setPaths(file.getParent(), file.getName(), AppConfig.cacheDir);
            uri = video.saveVideo(context);
        }
        onSaved(uri, "video/mp4");
    }

    @Override
    public void onShareClicked() {
        shareSaved("video/mp4");
    }

    public void startPlayback() {
        if (videoView != null) {
            videoView.show();
        }
    }

    public void pausePlayback() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void onClose() {
        if (videoView != null) {
            videoView.release();
            if (container != null) {
                container.removeView(videoView);
            }
        }
    }
}
