package com.syronix.android.moji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.syronix.android.moji.R;
import com.syronix.android.moji.faceu.FaceuRender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;


/** The multi-face selector and the hand trigger, run from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MultiFaceTest {
    private ActivityController<PhotoCameraActivity> screen;

    /**
     * Every test must assign screen before this runs, or the teardown throws; the screen goes down
     * through pause, stop and destroy in that order.
     */
    @After
    public void leave() {
        screen.pause().stop().destroy();
    }

    @Test
    public void ownPhotoOpensTheFaceChooserAndDetectionsReachTheScreen() throws Exception {
        screen = CameraStart.launch();
        PhotoCameraActivity camera = screen.get();
        View window = camera.getWindow().getDecorView();
        View preview = camera.findViewById(R.id.camera_preview);

        // The real-time panel's "My photo": the picked photo opens over the gallery for its faces
        // to be chosen; the face SDK stand-in finds none, so the no-face hint shows instead.
        camera.findViewById(R.id.bottom_filter_delete).performClick();
        CameraStart.settle(camera);
        CameraStart.shown(window, R.id.grid_image).performClick();
        // The photo picker must be asked for the real-time mode; -1 is the fallback, so a missing
        // renderType extra fails the check.
        assertEquals(FaceuRender.RenderMode.REALTIME.getValue(),
                shadowOf(camera).peekNextStartedActivityForResult().intent.getIntExtra("renderType", -1));
        Activity gallery = CameraStart.pickOwnPhoto(camera);
        View galleryWindow = gallery.getWindow().getDecorView();
        // The face search answers asynchronously, so this polls up to 300 rounds 10 ms apart
        // (about 3 s), settling the gallery each round.
        for (int i = 0; i < 300 && CameraStart.shown(galleryWindow, R.id.no_face_hint) == null; i++) {
            Thread.sleep(10);
            CameraStart.settle(gallery);
        }
        assertNotNull(CameraStart.shown(galleryWindow, R.id.no_face_hint));
        // Finding no face must not close the gallery.
        assertFalse(gallery.isFinishing());
        CameraStart.shown(galleryWindow, R.id.back).performClick();
        CameraStart.settle(gallery);
        // Back closes the face chooser's confirm view and keeps the gallery open.
        assertNull(CameraStart.shown(galleryWindow, R.id.confirm_image));
        assertFalse(gallery.isFinishing());

        // The hand-gesture detector runs on the camera's frames (its stand-in finds no hand).
        Object hands = ReflectionHelpers.getField(preview, "mHandGestureDetector");
        assertTrue((Boolean) ReflectionHelpers.getField(hands, "initialized"));
    }
}
