package com.syronix.android.moji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.syronix.android.moji.R;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.pic.VideoView;
import com.syronix.android.moji.view.HorizontalPicker;
import com.syronix.android.moji.view.ShutterButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** Job: record a video in segments or as one clip, review it on its page, save and share it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoRecordTest {
    private ActivityController<PhotoCameraActivity> screen;
    private PhotoCameraActivity camera;

    @Before
    public void start() throws Exception {
        screen = CameraStart.launchFresh();
        camera = screen.get();
        // Animations advance with the clock instead of running to their end at each idle, so a
        // recording lasts until the user stops it (the shutter's ring is the 60 s limit).
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void leave() {
        CameraStart.leave(screen);
    }

    /** ms pass: the screen's and the recorder's work runs, then the screen takes what the recorder reported. */
    private void settle(int ms) throws InterruptedException {
        // idleFor drives only the main looper; the sleep gives the recorder's own threads real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void tapShutter(int thenMs) throws Exception {
        // A 50 ms press counts as a tap; the long-press test holds for 1000 ms to record one clip.
        CameraStart.press(CameraStart.find(camera.getWindow().getDecorView(), ShutterButton.class), 50);
        CameraStart.renderFrames(camera, 2);
        settle(thenMs);
    }

    private void videoMode() throws InterruptedException {
        ViewGroup picker = CameraStart.find(camera.getWindow().getDecorView(), HorizontalPicker.class);
        // Child 0 of the picker is the video mode.
        CameraStart.press(picker.getChildAt(0), 50);
        settle(1000);
    }

    private boolean segment(int n) {
        // A segment's file is videoTmpDir with its index appended, counting from 0.
        return new File(AppConfig.videoTmpDir + n).exists();
    }

    private Object page() {
        // The page after recording is the activity's private captureController, so renaming that
        // field breaks every check here.
        return ReflectionHelpers.getField(camera, "captureController");
    }

    @Test
    public void videoModeRecordsSegmentsDeletesTheLastAndItsPageTakesTheRest() throws Exception {
        videoMode();
        // Start and stop pairs: 1100 ms recording, then 500 ms before the next start, which leaves
        // segments 0 and 1.
        tapShutter(1100);
        tapShutter(500);
        tapShutter(1100);
        tapShutter(500);
        assertTrue(segment(0) && segment(1));
        // Undo: the first tap marks the last segment, the second deletes it.
        camera.findViewById(R.id.bottom_filter_delete).performClick();
        camera.findViewById(R.id.bottom_filter_delete).performClick();
        settle(100);
        assertTrue(segment(0) && !segment(1));
        // Under Robolectric the segments hold raw samples, not MP4 (its MediaMuxer), so two of them
        // can't be joined (VideoComposer:67); one is copied as it is.
        camera.findViewById(R.id.bottom_finish).performClick();
        settle(1000);
        assertTrue(page() instanceof VideoResultPage);
        assertTrue((Boolean) ReflectionHelpers.getField(page(), "composed"));
        assertTrue(new File(AppConfig.videoFilePath).exists());
    }

    @Test
    public void longPressRecordsAClipWhosePagePlaysSavesAndSharesIt() throws Exception {
        // A 1000 ms hold records a single clip, with no switch to video mode first.
        CameraStart.press(CameraStart.find(camera.getWindow().getDecorView(), ShutterButton.class), 1000);
        settle(1000);
        VideoResultPage page = (VideoResultPage) page();
        assertTrue(segment(0) && !segment(1));
        // The phone's part: the page's video view gets its surface, the player knows the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        VideoView video = ReflectionHelpers.getField(page, "videoView");
        // Called by hand, because Robolectric never creates the texture view's surface.
        video.onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 960);
        settle(100);
        assertTrue(((android.media.MediaPlayer) ReflectionHelpers.getField(video, "player")).isPlaying());

        camera.findViewById(R.id.video_save).performClick();
        settle(500);
        File[] saved = new File(AppConfig.cameraDir).listFiles(File::isFile);
        // Only files are counted, so save must have written exactly one video there.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".mp4"));
        // The saved video must also be registered in MediaStore under its absolute path.
        try (Cursor row = camera.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[]{saved[0].getAbsolutePath()}, null)) {
            assertEquals(1, row.getCount());
        }

        camera.findViewById(R.id.video_share).performClick();
        // Sharing goes through a chooser; the actual send intent is its EXTRA_INTENT.
        Intent send = shadowOf(camera).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        // Share reuses the uri recorded by save, so it must run after save.
        assertEquals(ReflectionHelpers.getField(page, "savedUri"), send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aSegmentThatCannotBeWrittenShowsTheRecordFailToastAndResetsTheScreen() throws Exception {
        videoMode();
        // The phone's storage refuses the segment's file.
        new File(AppConfig.videoTmpDir + 0).mkdirs();
        tapShutter(500);
        assertEquals(camera.getString(R.string.video_record_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(camera.findViewById(R.id.bottom_faceu).isShown());
        assertFalse(CameraStart.find(camera.getWindow().getDecorView(), ShutterButton.class).isRecording());
    }
}
