/*
 * Drives the AI video flow in the module camera under Robolectric. A face photo is taken, then the
 * camera reopens in video mode, and the recording is handed to SimpleVideoSwapActivity. Shadow
 * media metadata stands in for the frames Robolectric's encoder does not produce. A second test
 * checks that deleting one video template folder removes only the folder and name that match
 * exactly.
 */
package com.syronix.android.moji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import com.syronix.android.aivideo.VideoTabManager;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.moji.R;
import com.syronix.android.moji.activity.sub.AiVideoGalleryActivity;
import com.syronix.android.moji.activity.sub.VideoGalleryActivity;
import com.syronix.android.moji.camera.CameraCaptureLayout;
import com.syronix.android.moji.image.AppConfig.EditMode;
import com.syronix.android.moji.pic.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * AI video from the module camera's start in AIVIDEO mode: a face photo, then a video, then the
 * video face swap on the recording. The phone's face SDK sees a face here (ShadowFaceFound).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowFaceFound.class,
        instrumentedPackages = "com.syronix.android.FaceDetectApi")
public class AiVideoTest {

    @Test
    public void facePhotoThenVideoThenTheSwapRunsOnTheRecordingAndShowsItsResult() throws Exception {
        // Each step checks which gallery the album button opens, because that shows the mode the
        // camera screen is in.
        CameraActivity camera = ModuleCameraTest.open(new Intent().putExtra("type", EditMode.AIVIDEO));
        assertEquals(AiVideoGalleryActivity.class.getName(), album(camera).getComponent().getClassName());
        View decor = ModuleCameraTest.capture(camera);
        assertTrue(decor.findViewById(R.id.next_hint).isShown());
        decor.findViewById(R.id.confirm_sure).performClick();
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        // The confirm button reopens CameraActivity with isVideo set, which makes this intent the
        // video step.
        assertTrue(next.getBooleanExtra("isVideo", false));

        camera = ModuleCameraTest.open(next);
        assertEquals(VideoGalleryActivity.class.getName(), album(camera).getComponent().getClassName());
        // one tap records; the recording runs to its limit
        decor = ModuleCameraTest.capture(camera);
        // The loop polls up to 100 rounds: 10 ms of real sleep for background work, then 100 ms of
        // main-looper time, until a view with id texture_view is in the layout.
        for (int i = 0; i < 100 && decor.findViewById(R.id.texture_view) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        decor.findViewById(R.id.confirm_sure).performClick();
        next = shadowOf(camera).getNextStartedActivity();
        assertEquals(SimpleVideoSwapActivity.class.getName(), next.getComponent().getClassName());
        // The swap intent carries the recorded video and the face photo as file paths, and both
        // must exist on disk.
        String video = next.getStringExtra("videoPath");
        assertTrue(new File(video).isFile());
        assertTrue(new File(next.getStringExtra("peoplePath")).isFile());

        // Robolectric's encoder got no frames: the phone's extractor finds a 64x48 video track with
        // none, its retriever the size
        DataSource source = DataSource.toDataSource(video);
        // A 64x48 avc track with a duration of 1,000,000 µs (1 s) and no sample bytes is
        // registered for the recording's path, together with matching width and height metadata.
        // This happens before the swap activity is built.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 64, 48);
        format.setLong(MediaFormat.KEY_DURATION, 1000000L);
        ShadowMediaExtractor.addTrack(source, format, new byte[0]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        SimpleVideoSwapActivity swap = Robolectric.buildActivity(SimpleVideoSwapActivity.class, next).setup().get();
        VideoView result = null;
        // Up to 200 rounds of sleep and looper time pass until a VideoView showing the result
        // appears in the swap screen's window.
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            result = CameraStart.find(swap.getWindow().getDecorView(), VideoView.class);
        }
        assertNotNull(result);
    }

    /** A download of video template id 1 replaces folder 1_5 and leaves folder 12_3 of another template. */
    @Test
    public void aDownloadOfVideoId1LeavesFolder12Alone() {
        Context app = RuntimeEnvironment.getApplication();
        VideoTabManager videos = VideoTabManager.getInstance();
        // mkdirs must return true, so neither folder existed before; each name is also registered
        // with the manager.
        for (String name : new String[] {"12_3", "1_5"}) {
            assertTrue(new File(ModelCopier.getVideoDir(app), name).mkdirs());
            videos.addName(name);
        }
        videos.deleteItem(app, VideoTabManager.createItem(app, "1_5"));
        // Both names begin with 1, so these assertions require that only the folder named exactly
        // 1_5 is removed.
        assertTrue("folder 12_3 is gone", new File(ModelCopier.getVideoDir(app), "12_3").isDirectory());
        assertTrue(videos.containsName("12_3"));
        assertFalse(new File(ModelCopier.getVideoDir(app), "1_5").exists());
        assertFalse(videos.containsName("1_5"));
    }

    /**
     * Clicks the CameraCaptureLayout's private albumButton, found by reflection, and returns the
     * next started intent. That intent is null if no activity was started.
     */
    private static Intent album(CameraActivity camera) {
        ((View) ReflectionHelpers.getField(CameraStart.find(camera.getWindow().getDecorView(), CameraCaptureLayout.class),
                "albumButton")).performClick();
        return shadowOf(camera).getNextStartedActivity();
    }
}
