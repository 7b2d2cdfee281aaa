/*
 * Adds the online template tabs above the phone's video list, and leads the chosen video to the
 * video swap screen. Tapping a phone video opens a single confirm view, held in confirmView. From
 * it the user confirms the video or opens the trim screen, and a trimmed result replaces the
 * original path. Online videos skip the confirm and go straight on. next() builds one intent that
 * carries "peoplePath" through. With "setResult" that intent is returned to the caller; otherwise
 * the swap screen is started.
 */
package com.syronix.android.moji.activity.sub;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.syronix.android.aivideo.CaptureManager;
import com.syronix.android.aivideo.VideoConfirmView2;
import com.syronix.android.moji.R;
import com.syronix.android.moji.activity.FaceGalleryActivity;
import com.syronix.android.moji.dialog.VideoPlayer;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.pics.MediaEntity;
import com.syronix.android.moji.pics.VideoEntity;
import com.syronix.android.moji.pics.VideoOnlineFragment;
import com.syronix.android.moji.pics.VideoOnlineTabController;
import com.syronix.android.videoedit.TrimActivity;

import java.io.File;

/**
 * Picks the video for an AI video (extras "type", "setResult", "peoplePath"): the online template
 * tabs above, the phone's videos below. A phone video opens in the confirm view, whose edit
 * opens the trim screen (a video over 30 s must be cut first; only MP4 can be cut). The chosen
 * video goes on to the video swap screen in "videoPath", or back as the result with "setResult".
 */
public class VideoGalleryActivity extends FaceGalleryActivity implements VideoOnlineFragment.PlayListener {
    /**
     * Tells the trim screen's result apart in onActivityResult.
     */
    private static final int REQUEST_TRIM = 3;
    private VideoOnlineTabController controller;
    private VideoConfirmView2 confirmView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = new VideoOnlineTabController(this, this);
        ViewGroup online = findViewById(R.id.gallery_online);
        online.addView(controller.getRootView());
        online.setVisibility(View.VISIBLE);
        controller.loadTabs();
    }

    @Override
    protected boolean showVideos() {
        return true;
    }

    /** The full-window layer that overlays (the "my videos" delete window) are added to. */
    public ViewGroup getGalleryLayout() {
        return findViewById(R.id.gallery_layout);
    }

    @Override
    public void onItemLocated(MediaEntity media, int[] location) {
        // Only one confirm view at a time: taps made while it is open are ignored.
        if (confirmView != null) {
            return;
        }
        final String path = media.path;
        // A path not ending in ".mp4" gives 2 at any length, and the cast to VideoEntity is only
        // reached for MP4s. For example, "a.mp4" with duration 45000 gives 1 (must be cut), and
        // 20000 gives 0.
        int mode = !path.toLowerCase().endsWith(".mp4") ? 2 : ((VideoEntity) media).duration > 30000 ? 1 : 0;
        confirmView = new VideoConfirmView2(this, path, mode);
        getGalleryLayout().addView(confirmView.getView());
        confirmView.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Phone videos mark the source as LOCAL before moving on; onPlay, for online
                // videos, does not.
                CaptureManager.getInstance().setSource(CaptureManager.Source.LOCAL);
                next(path);
            }
        }).setEditListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(VideoGalleryActivity.this, TrimActivity.class)
                        .putExtra("videoPath", path), REQUEST_TRIM);
            }
        }).setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeConfirm();
            }
        });
        confirmView.animateIn(Uri.fromFile(new File(path)), media.width, media.height, location,
                ScreenUtils.getScreenHeight(this));
    }

    @Override
    public void onPlay(String videoPath, String itemId, String classification) {
        next(videoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled trim, or one with no data, leaves the confirm view open on the original
        // video.
        if (requestCode == REQUEST_TRIM && resultCode == RESULT_OK && data != null) {
            closeConfirm();
            CaptureManager.getInstance().setSource(CaptureManager.Source.LOCAL);
            next(data.getStringExtra("videoPath"));
        }
    }

    /**
     * Shared by confirm, trim result and online play, so all three pass the same extras on.
     */
    private void next(String videoPath) {
        Intent intent = new Intent().setClassName(this, "com.syronix.android.moji.activity.SimpleVideoSwapActivity");
        intent.putExtra("videoPath", videoPath);
        intent.putExtra("ratio", 4 / 3f);
        intent.putExtra("peoplePath", getIntent().getStringExtra("peoplePath"));
        // The intent itself becomes the result, so the caller reads "videoPath" and "peoplePath"
        // from it.
        if (getIntent().getBooleanExtra("setResult", false)) {
            setResult(RESULT_OK, intent);
            finish();
        } else {
            startActivity(intent);
        }
    }

    private void closeConfirm() {
        if (confirmView != null) {
            getGalleryLayout().removeView(confirmView.getView());
            confirmView.release();
            // Clearing the field lets the next tap open a new confirm view.
            confirmView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the confirm view; next the tab controller may consume it; only then
        // does the activity close.
        if (confirmView != null) {
            closeConfirm();
        } else if (!controller.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Confirm view, tab controller and the shared player are all released when the activity
        // goes.
        super.onDestroy();
        closeConfirm();
        controller.release();
        VideoPlayer.getInstance().destroy();
    }
}
