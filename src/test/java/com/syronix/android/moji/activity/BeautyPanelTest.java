/*
 * Drives the beauty and body panel of the photo camera with real touch events. It checks that
 * slider levels reach the preview's beauty engine and the static reshape factors, and that they
 * are stored in settings. It also checks that the compare button toggles compare mode while held,
 * and that the panel shows stored levels when reopened. The screen is launched in the test and
 * torn down after it.
 */
package com.syronix.android.moji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.R;
import com.syronix.android.moji.render.BodyReshaper;
import com.syronix.android.reshape.control.ReshapeFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Beauty and body panel, run from the start with taps on the panel's own views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BeautyPanelTest {
    private ActivityController<PhotoCameraActivity> screen;

    @After
    public void leave() {
        screen.pause().stop().destroy();
    }

    @Test
    public void slidersReachTheEnginesLevelsPersistAndCompareShowsThePlainFrame() throws Exception {
        screen = CameraStart.launch();
        PhotoCameraActivity camera = screen.get();
        View preview = camera.findViewById(R.id.camera_preview);
        SeekBar slider = camera.findViewById(R.id.beauty_seekbar);
        RecyclerView items = camera.findViewById(R.id.beauty_detail);
        PrefsManager prefs = PrefsManager.getInstance(camera);

        camera.findViewById(R.id.bottom_beauty).performClick();
        idle();
        // The engine is read from the preview only after the panel has opened and the looper has
        // idled.
        Object engine = ReflectionHelpers.getField(preview, "mBeautyEngine");
        // The list's child positions used here are 0 All, 1 Face, 2 Eyes, and in the body tab 3
        // Waist and 5 Hips.
        items.getChildAt(2).performClick(); // Eyes
        // At 0.7 of the track the slider reaches progress 70, which is the eye level asserted
        // below.
        drag(slider, 0.7f);
        // Picking All only shows its stored level: the eye level stays.
        items.getChildAt(0).performClick();
        idle();
        assertEquals(70, (int) ReflectionHelpers.getField(engine, "eyeLevel"));
        assertEquals(70, prefs.getIntOrDefault("beauty_eye_level", 0, PrefsManager.PrefsType.SETTING));
        items.getChildAt(1).performClick(); // Face
        drag(slider, 0.8f);
        assertEquals(80, (int) ReflectionHelpers.getField(engine, "faceLevel"));
        assertEquals(80, prefs.getIntOrDefault("beauty_face_level", 0, PrefsManager.PrefsType.SETTING));
        items.getChildAt(0).performClick(); // All
        drag(slider, 0.3f);
        // The All item at 0.3 sets the engine's faceLevel to 30.
        assertEquals(30, (int) ReflectionHelpers.getField(engine, "faceLevel"));

        // Compare is held rather than clicked, so down and up are sent as separate touch events:
        // down turns mCompareMode on and up turns it off.
        press(camera.findViewById(R.id.beauty_compare), MotionEvent.ACTION_DOWN);
        assertTrue((Boolean) ReflectionHelpers.getField(preview, "mCompareMode"));
        press(camera.findViewById(R.id.beauty_compare), MotionEvent.ACTION_UP);
        assertFalse((Boolean) ReflectionHelpers.getField(preview, "mCompareMode"));

        // The body tab starts body detection; its sliders set the reshape strengths.
        camera.findViewById(R.id.beautybar_catogery_body).performClick();
        BodyReshaper reshaper = ReflectionHelpers.getField(preview, "bodyReshaper");
        // Detection starts off the main thread, so the loop polls up to 100 times with 10 ms of
        // sleep and 500 ms of looper time each.
        for (int i = 0; i < 100 && !reshaper.isDetecting(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(reshaper.isDetecting());
        items.getChildAt(3).performClick(); // Waist
        drag(slider, 0.6f);
        assertEquals(60, prefs.getIntOrDefault("body_thin_waist_level", 0, PrefsManager.PrefsType.SETTING));
        // Position 3 of the static reshapeFactors array holds the waist strength as the float 60.
        assertEquals(60f, ((float[]) ReflectionHelpers.getStaticField(ReshapeFilter.class, "reshapeFactors"))[3], 0f);
        // Hips (shown shifted by 50) start at their neutral 50: picking them changes nothing.
        items.getChildAt(5).performClick();
        idle();
        assertEquals(50, slider.getProgress());
        // The read uses 50 as its default, so it passes whether the neutral value was stored or
        // never written.
        assertEquals(50, prefs.getIntOrDefault("body_thigh_level", 50, PrefsManager.PrefsType.SETTING));

        // Closed and opened again, the panel shows the stored levels.
        camera.onBackPressed();
        idle();
        camera.findViewById(R.id.beautybar_catogery_beauty).performClick();
        camera.findViewById(R.id.bottom_beauty).performClick();
        idle();
        // 30 is the All level set last, so reopening shows the stored level rather than a reset
        // slider.
        assertEquals(30, slider.getProgress());
    }

    /**
     * Advances the main looper clock by 500 ms and runs every task due within that time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void press(View view, int action) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A single event is dispatched to the root view at the view's centre in screen
        // coordinates.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        idle();
    }

    /** A finger put down on the slider at a fraction of its track and lifted. */
    private static void drag(SeekBar slider, float fraction) {
        int[] at = new int[2];
        slider.getLocationOnScreen(at);
        // Example: a slider at screen x 0, 300 px wide with 20 px padding on each side, at 0.7
        // gives 20 + 0.7 × 260 = 202.
        float x = at[0] + slider.getPaddingLeft() + fraction * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        float y = at[1] + slider.getHeight() / 2f;
        // Down and up land at the same point, and the SeekBar takes its progress from where the
        // finger touched.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            slider.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        }
        idle();
    }
}
