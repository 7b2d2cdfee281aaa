/*
 * Fills the test MediaStore with three camera videos, then opens VideoGalleryActivity with the
 * extras the AI video flow passes: type, setResult and peoplePath. It waits for the grid to load
 * and checks the duration labels and the online tabs. It then tries a 3GP item and picks a video
 * longer than 30 s, following its edit button to TrimActivity. Last, it returns a trimmed path
 * through receiveResult and checks what the gallery passes back to its caller and that it
 * finishes.
 */
package com.syronix.android.moji.activity.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syronix.android.moji.R;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.pics.TestMediaProvider;
import com.syronix.android.videoedit.TrimActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The AI video's gallery: phone videos with durations, the online tabs offline, confirm and edit. */
@RunWith(RobolectricTestRunner.class)
public class VideoGalleryActivityTest {

    @Test
    public void listsConfirmsAndEdits() throws Exception {
        // install comes before any add, so the rows written below land where the gallery will
        // query them.
        TestMediaProvider.install();
        String[] paths = {AppConfig.cameraDir + "short.mp4", AppConfig.cameraDir + "long.mp4", AppConfig.cameraDir + "old.3gp"};
        for (int i = 0; i < 3; i++) {
            assertTrue(new File(paths[i]).createNewFile());
            // short.mp4 gets 12000 ms and the other two get 45000 ms. The last argument is 1000,
            // 1001 and 999, and the grid lists the videos in descending order of it: long.mp4
            // (1001), short.mp4 (1000), old.3gp (999).
            TestMediaProvider.add(RuntimeEnvironment.getApplication(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    paths[i], 320, 240, i == 0 ? 12000 : 45000, i == 2 ? 999 : 1000 + i);
        }
        // as the AI video module sends it when it wants the video back
        VideoGalleryActivity gallery = Robolectric.buildActivity(VideoGalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoGalleryActivity.class)
                        .putExtra("type", AppConfig.EditMode.AIVIDEO).putExtra("setResult", true)
                        .putExtra("peoplePath", "/sdcard/face.jpg")).setup().get();
        RecyclerView grid = (RecyclerView) ((ViewGroup) gallery.findViewById(R.id.gallery_content)).getChildAt(0);
        // The list arrives asynchronously, so the test polls for up to 300 rounds. Each round
        // sleeps 10 ms of real time and idles the looper for 10 ms, and the loop stops once all
        // three items are in the adapter.
        for (int i = 0; i < 300 && grid.getAdapter().getItemCount() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // A last idle lets the RecyclerView lay out its children, so
        // findViewHolderForAdapterPosition finds holders for them.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 is long.mp4, whose 45000 ms shows as 00:45. Position 1 is short.mp4, whose
        // 12000 ms shows as 00:12: two-digit minutes and seconds.
        assertEquals("00:45", duration(grid, 0));
        assertEquals("00:12", duration(grid, 1));
        // the template server is hidden: only the "mine" and "hot" tabs, and the online part says so
        assertEquals(2, ((RecyclerView) gallery.findViewById(R.id.video_online_tabs)).getAdapter().getItemCount());
        assertEquals(gallery.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

        // a 3GP can't be edited: its hint opens nothing
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Idling runs the click's posted work, so the preview layout with its buttons is in place
        // before those buttons are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // gallery_layout holds the preview's edit_or_hint, edit and confirm_sure views, which both
        // picks below use.
        View root = gallery.findViewById(R.id.gallery_layout);
        root.findViewById(R.id.edit_or_hint).performClick();
        // A null next activity means the hint started nothing. Back then closes the preview so
        // another item can be picked.
        assertNull(shadowOf(gallery).getNextStartedActivity());
        gallery.onBackPressed();

        // a video over 30 s must be cut before it can be used
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // long.mp4 runs 45 s, more than 30 s, so confirm_sure stays disabled and edit is the only
        // way forward.
        assertFalse(root.findViewById(R.id.confirm_sure).isEnabled());
        root.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(gallery).getNextStartedActivity();
        assertEquals(TrimActivity.class.getName(), edit.getComponent().getClassName());
        // Position 0 holds paths[1], long.mp4, because of the descending order set up above.
        assertEquals(paths[1], edit.getStringExtra("videoPath"));

        // receiveResult delivers RESULT_OK with the trimmed path as if TrimActivity had returned
        // it, which reaches the gallery's onActivityResult.
        shadowOf(gallery).receiveResult(edit, Activity.RESULT_OK,
                new Intent().putExtra("videoPath", AppConfig.cameraDir + "long_0_30.mp4"));
        // Because setResult was true, the gallery finishes and hands its caller the trimmed path
        // along with the peoplePath it was started with.
        assertTrue(gallery.isFinishing());
        Intent result = shadowOf(gallery).getResultIntent();
        assertEquals(AppConfig.cameraDir + "long_0_30.mp4", result.getStringExtra("videoPath"));
        assertEquals("/sdcard/face.jpg", result.getStringExtra("peoplePath"));
    }

    /**
     * Reads the duration label of the holder at a grid position. The holder has to be laid out
     * already, or findViewHolderForAdapterPosition returns null and this throws.
     */
    private static String duration(RecyclerView grid, int position) {
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.item_video_duration)).getText().toString();
    }
}
