/*
 * Builds a temp folder holding Camera_1, Camera_2 and other, with a Camera_2.jpg in the folder
 * above it. It starts DeleteService with the clear action and the folder's path, and waits for the
 * stale entry to be deleted. The service is first started through the application, then built and
 * driven by hand from the intent the application recorded.
 */
package com.syronix.android.moji.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** "action.clear.temp" on a folder: its "Camera_" entries without a photo beside the folder go, the rest stays. */
@RunWith(RobolectricTestRunner.class)
public class DeleteServiceTest {

    @Test
    public void deletesStaleCapturesOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File parent = new File(app.getCacheDir(), "shots");
        File temp = new File(parent, "temp");
        File stale = new File(temp, "Camera_1");
        File kept = new File(temp, "Camera_2");
        File other = new File(temp, "other");
        assertTrue(stale.mkdirs() && kept.mkdirs() && other.mkdirs());
        // frame.yuv makes Camera_1 non-empty, so deleting it has to remove its contents as well.
        assertTrue(new File(stale, "frame.yuv").createNewFile() && new File(parent, "Camera_2.jpg").createNewFile());

        app.startService(new Intent(app, DeleteService.class).setAction("action.clear.temp")
                .putExtra("extras.file.path", temp.getPath()));
        // Under Robolectric, startService only records the intent. It is taken back here and
        // passed to buildService, so that create and startCommand actually run the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeleteService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DeleteService.class, started).create().startCommand(0, 1);
        // The deletion finishes asynchronously, so the test polls up to 200 times 10 ms, two
        // seconds, and stops as soon as Camera_1 is gone.
        for (int i = 0; i < 200 && stale.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(stale.exists());
        assertTrue(kept.exists() && other.exists());
    }
}
