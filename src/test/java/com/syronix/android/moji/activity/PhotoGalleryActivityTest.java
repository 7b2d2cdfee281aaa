/*
 * Runs one long scenario against the gallery screen, with TestMediaProvider answering media store
 * queries. Three empty files in the camera folder and one in the cache directory are registered,
 * and only the three camera-folder files must reach the grid. The test then opens the first item,
 * swipes, shares, and deletes all three photos through the confirm dialog, checking the title
 * counter, the store rows and the empty view, which finishes the screen when tapped. rows and
 * waitForRows query the store directly by _data path, and waitForRows polls because loading and
 * deleting finish off the main thread.
 */
package com.syronix.android.moji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.pic.AIPhotoEmptyView;
import com.syronix.android.moji.pics.TestMediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The camera's gallery button: the camera folder's photos, the viewer, swiping and deleting. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryActivityTest {

    @Test
    public void listsOpensSwipesAndDeletes() throws Exception {
        // Installed before any add, so the rows below go into the test provider.
        TestMediaProvider.install();
        String[] paths = new String[3];
        for (int i = 0; i < 3; i++) {
            // The last add argument is 1000 + i, so MoJi_2 has the largest value; the checks below
            // expect position 0 to be MoJi_2 and position 1 to be MoJi_1.
            paths[i] = AppConfig.cameraDir + "MoJi_" + i + ".jpg";
            assertTrue(new File(paths[i]).createNewFile());
            TestMediaProvider.add(RuntimeEnvironment.getApplication(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    paths[i], 300, 400, 0, 1000 + i);
        }
        // This file sits outside the camera folder and has the largest value, 2000; the grid count
        // of 3 shows it is left out.
        File elsewhere = new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.jpg");
        assertTrue(elsewhere.createNewFile());
        TestMediaProvider.add(RuntimeEnvironment.getApplication(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                elsewhere.getPath(), 300, 400, 0, 2000);

        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoGalleryActivity.class)).setup().get();
        RecyclerView grid = gallery.findViewById(com.syronix.android.moji.R.id.gallery_grid);
        // Polls up to 300 times, 10 ms apart, idling the main looper each time, and stops once 3
        // items are present.
        for (int i = 0; i < 300 && grid.getAdapter().getItemCount() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, grid.getAdapter().getItemCount());

        // the newest photo opens in the viewer; a swipe shows the next one
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = gallery.getWindow().getDecorView();
        TextView title = decor.findViewById(R.id.title);
        // The title is position/total with a 1-based position: the first of 3 photos reads 1/3.
        assertEquals("1/3", title.getText().toString());
        ViewPager pager = decor.findViewById(R.id.photo_vp);
        pager.beginFakeDrag();
        // Dragging left by 70% of the pager width carries the drag past the page switch, so the
        // pager settles on the next photo.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/3", title.getText().toString());

        // share offers the shown photo to the phone's share targets
        decor.findViewById(R.id.image_share).performClick();
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // delete asks first; the shown photo leaves the store and the grid
        decor.findViewById(R.id.image_delete).performClick();
        // dialog_sure confirms the delete, which finishes off the main thread, so the test waits
        // for the store to drop to 2 camera-folder rows.
        decor.findViewById(R.id.dialog_sure).performClick();
        waitForRows(2);
        assertEquals(2, grid.getAdapter().getItemCount());
        // The photo shown at 2/3, paths[1], is gone while paths[0] is still there.
        assertEquals(0, rows(paths[1]));
        assertEquals(1, rows(paths[0]));

        // Deletes the two remaining photos one at a time, waiting after each for 1 and then 0
        // camera-folder rows.
        for (int left = 1; left >= 0; left--) {
            decor.findViewById(R.id.image_delete).performClick();
            decor.findViewById(R.id.dialog_sure).performClick();
            waitForRows(left);
        }
        assertEquals("0/0", title.getText().toString());
        // With no photos left, the title reads 0/0 and the grid's empty view is visible.
        assertEquals(View.VISIBLE, gallery.findViewById(com.syronix.android.moji.R.id.gallery_empty).getVisibility());
        View empty = findEmptyView(decor);
        assertNotNull(empty);
        empty.performClick();
        assertTrue(gallery.isFinishing());
    }

    /**
     * Counts the rows whose _data equals path exactly and closes the cursor before returning.
     */
    private static int rows(String path) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, "_data = ?", new String[]{path}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Returns as soon as the number of rows under the camera folder equals n; after 300 polls
     * (about 3 s) it returns anyway, and the asserts that follow catch a timeout.
     */
    private static void waitForRows(int n) throws InterruptedException {
        Cursor c;
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, "_data LIKE ?", new String[]{AppConfig.cameraDir + "%"}, null);
            int count = c.getCount();
            c.close();
            if (count == n) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /**
     * Depth-first search that returns the first AIPhotoEmptyView under view, or null.
     */
    private static View findEmptyView(View view) {
        if (view instanceof AIPhotoEmptyView) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findEmptyView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
