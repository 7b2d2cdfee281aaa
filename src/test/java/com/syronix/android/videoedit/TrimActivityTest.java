package com.syronix.android.videoedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;
import com.syronix.android.moji.pics.TestMediaProvider;
import com.syronix.android.videoedit.preview.VideoPreviewThread;
import com.syronix.android.videoedit.widget.RangeSeekBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The trim screen on a ten-second MP4: the range bar's window is cut out into a shorter file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrimActivityTest.PhoneMediaExtractor.class)
public class TrimActivityTest {
    /** The phone's extractor lets the trim threads unselect a track that is not selected; Robolectric's refuses. */
    @Implements(MediaExtractor.class)
    public static class PhoneMediaExtractor extends ShadowMediaExtractor {
        /**
         * The empty body lets unselecting any track succeed, whether it is selected or not.
         */
        @Implementation
        @Override
        protected void unselectTrack(int index) {
        }
    }

    /**
     * The trimmed file is expected in this same folder, next to the source clip.
     */
    private final File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);

    @Test
    public void windowIsCutIntoAShorterMp4() throws Exception {
        // The fake media store lets the test check below that the trimmed file was registered.
        TestMediaProvider.install();
        File clip = clip("clip.mp4", 10, false);
        // the phone's extractor finds the clip's one track, a timed-text track
        TrimActivity trim = open(clip, "text/3gpp-tt", durationUs(clip));

        // drag the start thumb a fifth of the bar to the right, the end thumb three tenths to the left
        RangeSeekBarView bar = (RangeSeekBarView) ((ViewGroup) trim.findViewById(R.id.trim_seek_bar)).getChildAt(0);
        // The thumbs move across the bar's width minus an edge space on each side. The drags start
        // at edge / 2, and span is the track between the edges.
        int edge = com.syronix.android.videoedit.preview.VideoTrimUtil.seekbarEdgeSpace;
        float span = bar.getWidth() - 2f * edge;
        drag(bar, edge / 2f, edge / 2f + span * 0.2f);
        drag(bar, bar.getWidth() - edge / 2f, bar.getWidth() - edge / 2f - span * 0.3f);
        trim.findViewById(R.id.trim_finish_btn).performClick();
        // The cut finishes asynchronously; this waits up to 500 × 10 ms for the screen to finish.
        for (int i = 0; i < 500 && !trim.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(trim).getResultCode());
        String out = shadowOf(trim).getResultIntent().getStringExtra("videoPath");
        // The expected name follows from the drags: the start is 0.2 × 10 s = 2 and the end is (1
        // − 0.3) × 10 s = 7.
        assertEquals(new File(dir, "clip_2_7.mp4").getPath(), out);
        assertTrue(durationUs(new File(out)) < durationUs(clip));
        Cursor row = trim.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                "_data = ?", new String[]{out}, null);
        // Exactly one media-store row means the output was added once.
        assertEquals(1, row.getCount());
        row.close();
    }

    @Test
    public void aWindowEndingOnAKeyFrameEndsThere() throws Exception {
        TestMediaProvider.install();
        // At 45 s the clip is longer than the 30 s window. Its key frames fall on every whole
        // second, including 30 s.
        File clip = clip("long.mp4", 45, true);
        // the window is left at its first 30 s, and a key frame falls on its end
        TrimActivity trim = open(clip, "text/3gpp-tt", durationUs(clip));
        trim.findViewById(R.id.trim_finish_btn).performClick();
        for (int i = 0; i < 500 && !trim.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 30 s × 1 000 000 = 30 000 000 µs. The cut ends exactly on the key frame at the window's
        // end.
        assertEquals(30000000L, durationUs(new File(shadowOf(trim).getResultIntent().getStringExtra("videoPath"))));
    }

    /** The preview thread shows a video's first frame and stays up for the seeks that follow. */
    @Test
    public void thePreviewThreadOutlivesTheVideoDecodersFirstFormat() throws Exception {
        File clip = clip("video.mp4", 10, true);
        // the phone's extractor finds a 320x240 H.264 track with two input buffers' worth of samples
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setLong(MediaFormat.KEY_DURATION, durationUs(clip));
        TrimActivity trim = open(clip, video, new byte[2048]);

        // This reads the trim view's private field "previewThread" by name, so renaming that field
        // breaks this test.
        VideoPreviewThread preview = ReflectionHelpers.getField(trim.findViewById(R.id.trim_view), "previewThread");
        CountDownLatch firstFrameDone = new CountDownLatch(1);
        // The runnable runs only after the work queued ahead of it on the preview thread, so the
        // latch marks that the first frame's work is done.
        preview.getHandler().post(firstFrameDone::countDown);
        assertTrue(firstFrameDone.await(5, TimeUnit.SECONDS));
        // The thread must still be running once the first frame is done.
        assertTrue(preview.isAlive());
    }

    /** An MP4 of one timed-text track, two samples a second, with or without a key frame each second. */
    private File clip(String name, int seconds, boolean keyFrames) throws IOException {
        final long[] sync = new long[seconds];
        for (int s = 0; s < seconds; s++) {
            // MP4 sync-sample numbers start at 1. Sample 2s + 1 is the first of second s's two 500
            // ms samples; for example, sample 3 starts at 1000 ms.
            sync[s] = 2 * s + 1;
        }
        TextTrackImpl track = new TextTrackImpl() {
            @Override
            public long[] getSyncSamples() {
                // Null writes no sync-sample table, and MP4 then counts every sample as a sync
                // sample.
                return keyFrames ? sync : null;
            }
        };
        // There are two 500 ms samples per second, so 10 s gives 20 samples, the last starting at
        // 9500 ms.
        for (long ms = 0; ms < seconds * 1000L; ms += 500) {
            track.getSubs().add(new TextTrackImpl.Line(ms, ms + 500, "at " + ms));
        }
        Movie movie = new Movie();
        movie.addTrack(track);
        Container mp4 = new DefaultMp4Builder().build(movie);
        File clip = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(clip)) {
            mp4.writeContainer(out.getChannel());
        }
        return clip;
    }

    @Test
    public void otherFormatsAreRefused() throws Exception {
        // a screen that never got a surface closes cleanly
        File avi = new File(dir, "renamed.mp4");
        try (FileOutputStream out = new FileOutputStream(avi)) {
            // Only an AVI-style header is written, so the content and the .mp4 name disagree.
            out.write("RIFF....AVI LIST".getBytes("US-ASCII"));
        }
        // No track is registered and no surface is given, so this only checks that the lifecycle
        // runs through to destroy without throwing.
        Robolectric.buildActivity(TrimActivity.class, new Intent().putExtra("videoPath", avi.getPath()))
                .setup().pause().stop().destroy();

        // an AVI with an MP3 track under an MP4 name: the phone reads it, the cut refuses it
        TrimActivity trim = open(avi, "audio/mpeg", 9000000L);
        trim.findViewById(R.id.trim_finish_btn).performClick();
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(trim.getString(R.string.tip_format_not_support), ShadowToast.getTextOfLatestToast());
        // A refused format leaves the screen open.
        assertFalse(trim.isFinishing());
    }

    /** Starts the screen as the video gallery does and gives it its surface, as the phone would. */
    private static TrimActivity open(File video, String mime, long durationUs) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return open(video, format, new byte[0]);
    }

    /** As above, with the track's format and sample bytes as the phone's extractor reads them. */
    private static TrimActivity open(File video, MediaFormat format, byte[] samples) {
        // The track is keyed by the file's path and must be registered before the activity opens
        // an extractor on that path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format, samples);
        ActivityController<TrimActivity> controller = Robolectric.buildActivity(TrimActivity.class,
                new Intent().putExtra("videoPath", video.getPath())).setup();
        TextureView texture = controller.get().findViewById(R.id.trim_texture_view);
        // Robolectric never creates the TextureView's surface, so the test calls the listener
        // itself, as the phone would on a 320x240 surface.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);
        // Runs the work posted from the surface callback.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static long durationUs(File mp4) throws IOException {
        // Only the first track is read; every clip here has exactly one.
        Track track = MovieCreator.build(mp4.getPath()).getTracks().get(0);
        // The track's duration is in timescale units. Multiplying before dividing keeps precision:
        // 10 000 units at timescale 1000 give 10 000 000 µs.
        return track.getDuration() * 1000000L / track.getTrackMetaData().getTimescale();
    }

    private static void drag(View view, float from, float to) {
        float y = view.getHeight() / 4f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        // The move comes 10 ms after the down, and the up 10 ms after that, all at the same y.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, y, 0));
    }
}
