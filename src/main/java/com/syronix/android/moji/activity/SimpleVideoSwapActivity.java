/*
 * Builds a black screen with a thumbnail and a centred progress text, then sets up a
 * VideoSwapManager on the video in "videoPath". The picture is decoded and its faces are found on
 * a pool thread. Under the activity's lock, which onDestroy also takes, the picture and its
 * largest face go to the manager and the swap starts, unless the activity is already destroyed.
 * The manager's callbacks are moved to the UI thread. Success saves the video and adds a player
 * over the thumbnail; failure shows a toast.
 */
package com.syronix.android.moji.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.faceswap.FaceSwapper;
import com.syronix.android.faceswap.video.VideoFaceChanger;
import com.syronix.android.faceswap.video.VideoSwapManager;
import com.syronix.android.moji.R;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.pic.VideoView;
import com.syronix.android.util.FaceInfo;

import java.io.File;

/**
 * The video face swap: puts the largest face of the picture "peoplePath" into the faces of the
 * video "videoPath" through VideoSwapManager (with the app's filter and ending logo), shows the
 * video's frame with the progress, then saves the result to the gallery and plays it.
 */
public class SimpleVideoSwapActivity extends Activity implements VideoSwapManager.Listener {
    private VideoSwapManager manager;
    private FrameLayout root;
    private ImageView thumbView;
    private TextView progressView;
    /**
     * Set under the activity's lock in onDestroy and read under it by the start task, so the task
     * never starts a manager that has been released.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        thumbView = new ImageView(this);
        root.addView(thumbView);
        progressView = new TextView(this);
        progressView.setTextColor(Color.WHITE);
        root.addView(progressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        final String peoplePath = getIntent().getStringExtra("peoplePath");
        FaceSwapper.getInstance().init(this);
        manager = new VideoSwapManager(this);
        manager.initFaceDetector();
        manager.setSourcePath(getIntent().getStringExtra("videoPath"));
        manager.setModes(VideoSwapManager.Mode.NORMAL, VideoSwapManager.Mode.END);
        manager.setListener(this);
        // Decoding the picture and detecting faces stay off the main thread.
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap people = ImageFileUtils.decodeRotatedBitmap(SimpleVideoSwapActivity.this,
                        Uri.fromFile(new File(peoplePath)));
                // faces stays null when the picture could not be decoded; the sample size from the
                // bitmap is passed on to detection.
                FaceInfo[] faces = people != null
                        ? FaceDetectApi.faceDetectBitmap(people, ImageFileUtils.calcSampleSize(people), 0) : null;
                synchronized (SimpleVideoSwapActivity.this) {
                    if (destroyed) {
                        return;
                    }
                    if (people != null) {
                        manager.setPreviewBitmap(people);
                        // Without a face, no face info is set, but the swap is still started
                        // below.
                        if (faces != null && faces.length > 0) {
                            manager.setFaceInfo(faces[VideoFaceChanger.getInstance().indexOfLargestFace(faces)]);
                        }
                    }
                    // Runs even when the picture failed to decode, so the listener still gets its
                    // result callbacks.
                    manager.start();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Holding the same lock as the start task makes the two ordered: either the task sees
        // destroyed and returns, or it has already started the manager, which is then cancelled
        // here before release.
        synchronized (this) {
            destroyed = true;
            if (manager.isRunning()) {
                manager.cancel();
            }
            manager.release();
        }
        super.onDestroy();
    }

    @Override
    public void onThumbnail(final Bitmap thumbnail) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thumbView.setImageBitmap(thumbnail);
            }
        });
    }

    @Override
    public void onProgress(final float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The percentage is truncated, not rounded: 42.7 shows as "42%".
                progressView.setText((int) progress + "%");
            }
        });
    }

    @Override
    public void onSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setText(null);
                // A null file means the save failed; then no player is added and only the
                // thumbnail stays.
                File result = manager.saveVideo(SimpleVideoSwapActivity.this);
                if (result != null) {
                    // The Handler is created on the UI thread, so handleMessage runs there; the
                    // VideoView comes back as msg.obj and starts showing.
                    root.addView(new VideoView(SimpleVideoSwapActivity.this, result.getPath(), new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            ((VideoView) msg.obj).show();
                        }
                    }));
                }
            }
        });
    }

    @Override
    public void onFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SimpleVideoSwapActivity.this, R.string.video_swap_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCancel() {
    }
}
