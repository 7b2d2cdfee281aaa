/*
 * Checks the camera screen after a normal start and after a start with a bare Intent. start runs
 * before every test and leave after it, so every test body sees a screen launched by
 * CameraStart.launch that is already resumed and previewing. Tests read private fields and call
 * private methods of the activity and its views through ReflectionHelpers, so renaming those
 * members breaks the tests at run time, not at compile time. The last test also builds its own
 * controller from an empty Intent and destroys it itself, while leave still tears down the
 * launched screen.
 */
package com.syronix.android.moji.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.syronix.android.moji.R;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.view.BCameraBottomBar;
import com.syronix.android.moji.view.BCameraTopBar;
import com.syronix.android.moji.view.HorizontalPicker;
import com.syronix.android.moji.view.ShutterRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The camera screen's start jobs, run from the start as the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoCameraActivityTest {
    /**
     * Assigned in start before each test; leave drives it through pause, stop and destroy in that
     * order.
     */
    private ActivityController<PhotoCameraActivity> screen;

    @Before
    public void start() throws Exception {
        screen = CameraStart.launch();
    }

    @After
    public void leave() {
        screen.pause().stop().destroy();
    }

    @Test
    public void launcherOpensTheCameraScreenWithPreviewFramesAndItsControls() {
        PhotoCameraActivity camera = screen.get();
        // isResumed is reached by reflection; true means the launch drove the screen past
        // onResume.
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(camera, "isResumed"));
        assertTrue(CameraManager.getInstance().isPreviewing());
        GLSurfaceView preview = camera.findViewById(R.id.camera_preview);
        // The renderer sized its frame buffers from the frames it drew.
        assertTrue(((int[]) ReflectionHelpers.getField(preview, "mFrameSize"))[0] > 0);
        // Each control is found in the window by its type and must be shown; the simple class name
        // is the assertion message, so a failure names the missing control.
        for (Class<? extends android.view.View> control : new Class[]{BCameraTopBar.class, HorizontalPicker.class,
                ShutterRoot.class, BCameraBottomBar.class}) {
            assertTrue(control.getSimpleName(), CameraStart.find(camera.getWindow().getDecorView(), control).isShown());
        }
    }

    @Test
    public void eachBottomBarButtonOpensItsPanelAndBackClosesIt() {
        PhotoCameraActivity camera = screen.get();
        Object root = camera.findViewById(R.id.view_root);
        // buttons and panels are parallel arrays: the i-th button opens the panel held in the
        // view_root field named by the i-th entry, so both must keep the same length and order.
        int[] buttons = {R.id.bottom_beauty, R.id.bottom_faceu, R.id.bottom_filter_delete, R.id.bottom_finish};
        String[] panels = {"cameraController", "faceuController", "realtimeController", "backgroundSwapController"};
        for (int i = 0; i < buttons.length; i++) {
            Object panel = ReflectionHelpers.getField(root, panels[i]);
            camera.findViewById(buttons[i]).performClick();
            // One second of looper time lets the panel's posted and delayed opening work run
            // before isShown is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(panels[i], (Boolean) ReflectionHelpers.callInstanceMethod(panel, "isShown"));
            // With a panel open, back closes only that panel; the isFinishing check shows the
            // activity stays, so the next round starts on the same screen.
            camera.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(panels[i], (Boolean) ReflectionHelpers.callInstanceMethod(panel, "isShown"));
            assertFalse(camera.isFinishing());
        }
    }

    @Test
    public void backWithNoPanelOpenLeavesTheApp() {
        // With no panel open, back finishes the activity instead of closing anything.
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
    }

    /** Opened with an intent that carries no extras, the camera screen finishes at once and is destroyed cleanly. */
    @Test
    public void anIntentWithoutExtrasFinishesTheScreenAndItIsDestroyedCleanly() {
        // Only create is run on this controller, so the finish must already have happened inside
        // onCreate.
        ActivityController<PhotoCameraActivity> bare =
                Robolectric.buildActivity(PhotoCameraActivity.class, new Intent()).create();
        // The phone's check after onCreate, which Robolectric does not make.
        assertTrue("super.onCreate called", (Boolean) ReflectionHelpers.getField(bare.get(), "mCalled"));
        assertTrue(bare.get().isFinishing());
        bare.destroy();
        assertTrue(bare.get().isDestroyed());
    }
}
