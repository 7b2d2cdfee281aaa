/*
 * Checks what the face gallery returns when a photo in its grid is tapped. Two photo files are
 * made in the camera folder and registered with the test media provider. The gallery is then
 * opened twice with different render types. With background swap, a tap finishes the gallery and
 * returns the file, its size and the render type. With real-time swap, a tap opens an overlay and
 * the gallery stays open.
 */
package com.syronix.android.moji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.syronix.android.moji.R;
import com.syronix.android.moji.faceu.FaceuRender;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.pics.TestMediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/** The own-photo panels' gallery (request 111): a picked photo goes back as the camera screen reads it. */
@RunWith(RobolectricTestRunner.class)
public class FaceGalleryActivityTest {

    @Test
    public void pickedPhotoGoesBack() throws Exception {
        TestMediaProvider.install();
        for (int i = 0; i < 2; i++) {
            File photo = new File(AppConfig.cameraDir, "face" + i + ".jpg");
            assertTrue(photo.createNewFile());
            // The photos get widths 600 and 601 and height 800, so the returned width shows which
            // row was picked.
            TestMediaProvider.add(RuntimeEnvironment.getApplication(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    photo.getPath(), 600 + i, 800, 0, 1000 + i);
        }
        FaceGalleryActivity gallery = start(FaceuRender.RenderMode.BACKGGROUND_SWAP);
        RecyclerView grid = (RecyclerView) ((ViewGroup) gallery.findViewById(R.id.gallery_content)).getChildAt(0);
        // Position 0 turns out to be face1.jpg, the row added second, with the larger last
        // argument.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent data = shadowOf(gallery).getResultIntent();
        assertEquals(Uri.fromFile(new File(AppConfig.cameraDir, "face1.jpg")), data.getData());
        // The default of 1000 makes a missing extra fail rather than pass.
        assertEquals(601, data.getIntExtra("width", 1000));
        assertEquals(800, data.getIntExtra("height", 1000));
        // The render type passed in at start comes back in the result.
        assertEquals(0, data.getIntExtra("renderType", -1));

        // a real-time face swap needs a face: the photo opens over the gallery for one to be chosen
        gallery = start(FaceuRender.RenderMode.REALTIME);
        grid = (RecyclerView) ((ViewGroup) gallery.findViewById(R.id.gallery_content)).getChildAt(0);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // A non-null parent means the overlay has been added to the view tree.
        assertTrue(gallery.findViewById(R.id.overlay).getParent() != null);
        assertFalse(gallery.isFinishing());
    }

    /**
     * Starts the gallery with the given render type and runs it through create, start and resume.
     * The photo list loads asynchronously, so the loop polls up to 300 times, advancing the main
     * looper 10 ms each time, until both rows are in the adapter. The final idle flushes what is
     * still queued, and the assert requires exactly the two registered photos.
     */
    private static FaceGalleryActivity start(FaceuRender.RenderMode mode) throws InterruptedException {
        FaceGalleryActivity gallery = Robolectric.buildActivity(FaceGalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FaceGalleryActivity.class)
                        .putExtra("renderType", mode.getValue())).setup().get();
        RecyclerView grid = (RecyclerView) ((ViewGroup) gallery.findViewById(R.id.gallery_content)).getChildAt(0);
        for (int i = 0; i < 300 && grid.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getItemCount());
        return gallery;
    }
}
