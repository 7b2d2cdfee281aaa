/*
 * Exercises the photo camera's top and bottom controls with real taps under Robolectric: torch and
 * camera switch, ratio cycling, capture modes, tap-to-focus and the exposure slider. Switches and
 * ratio changes lock their buttons until settle has run the GL surface and frames again through
 * CameraStart. The main and camera-thread loopers are advanced by hand, so assertions follow each
 * step's own idling.
 */
package com.syronix.android.moji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.R;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.modeui.PreviewLayout.CaptureMode;
import com.syronix.android.moji.view.HorizontalPicker;
import com.syronix.android.moji.view.ShutterButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The camera controls, run from the start as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraControlsTest {

    @Before
    @After
    public void freshProcess() {
        CameraStart.freshProcess();
    }

    @Test
    public void switchRatioModeFocusExposureAndTorch() throws Exception {
        PhotoCameraActivity camera = CameraStart.launch().get();
        // With the choreographer paused, frame callbacks wait for looper time, so animations move
        // only through idle's 10 ms steps.
        ShadowChoreographer.setPaused(true);
        View window = camera.getWindow().getDecorView();
        PrefsManager prefs = PrefsManager.getInstance(camera);
        View switchButton = camera.findViewById(R.id.top_switch);
        View ratioButton = camera.findViewById(R.id.top_ratio);

        // The torch of the front camera, then the switch to the back one turns it off.
        CameraStart.tap(camera.findViewById(R.id.top_more));
        CameraStart.tap(camera.findViewById(R.id.flash_light));
        assertTrue(CameraManager.getInstance().isTorchOn(Camera.CameraInfo.CAMERA_FACING_FRONT));
        CameraStart.tap(switchButton);
        assertFalse(CameraManager.getInstance().isTorchOn(Camera.CameraInfo.CAMERA_FACING_FRONT));
        // Just after the switch the ratio button is locked, and it unlocks once settle has run.
        assertFalse(ratioButton.isClickable());
        settle(camera);
        // getCameraId is compared with a facing constant; this works because CameraStart registers
        // the back camera at id 0, which equals CAMERA_FACING_BACK.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CameraManager.getInstance().getCameraId());
        assertTrue(CameraManager.getInstance().isPreviewing());
        assertTrue(switchButton.isClickable() && ratioButton.isClickable());

        // 4:3 -> 1:1 -> full -> 4:3, each locking the ratio button until the camera is back.
        for (int ratio : new int[]{1, 2, 0}) {
            CameraStart.tap(ratioButton);
            assertFalse(ratioButton.isClickable());
            settle(camera);
            assertEquals(ratio, prefs.getIntOrDefault("key_aiphoto_ratio", -1, PrefsManager.PrefsType.SETTING));
            assertTrue(ratioButton.isClickable());
        }

        HorizontalPicker picker = CameraStart.find(window, HorizontalPicker.class);
        for (CaptureMode mode : new CaptureMode[]{CaptureMode.VIDEO, CaptureMode.GIF, CaptureMode.NORMAL}) {
            // The picker's child position equals the mode's code.
            CameraStart.tap(picker.getChildAt(mode.getCode()));
            settle(camera);
            assertEquals(mode.getCode(), prefs.getIntOrDefault("key_aiphoto_mode", -1, PrefsManager.PrefsType.SETTING));
            assertEquals(mode, CameraStart.find(window, ShutterButton.class).getUIMode());
            // GIF is always square: its ratio button stays locked.
            assertEquals(mode != CaptureMode.GIF, ratioButton.isClickable());
        }

        // A tap on the preview focuses there; below the preview's bottom edge it does not.
        idle(3000);
        Camera device = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
        String centre = device.getParameters().get("focus-areas");
        View focusView = camera.findViewById(R.id.focus_view);
        View ring = ReflectionHelpers.getField(focusView, "focusImage");
        View exposureBar = ReflectionHelpers.getField(focusView, "exposureSeekBar");
        // At xhdpi the window is 720x1280 px, so y = 1100 lies below the preview; (200, 300) lies
        // inside it.
        CameraStart.tapAt(window, 20, 1100);
        // Focus parameters are applied on the camera thread, so its looper is idled before the
        // parameters are read.
        idleCameraThread(camera);
        assertEquals(centre, device.getParameters().get("focus-areas"));
        assertFalse(ring.isShown());
        CameraStart.tapAt(window, 200, 300);
        idleCameraThread(camera);
        assertNotEquals(centre, device.getParameters().get("focus-areas"));
        assertTrue(ring.isShown() && exposureBar.isShown());

        // Up the exposure slider: brighter, and the position is kept.
        int exposure = device.getParameters().getExposureCompensation();
        int[] at = new int[2];
        exposureBar.getLocationOnScreen(at);
        // The tap lands a quarter of the bar's height from its top. It raises compensation, and
        // the stored fraction drops below its 0.5 default.
        CameraStart.tapAt(window, at[0] + exposureBar.getWidth() / 2f, at[1] + exposureBar.getHeight() / 4f);
        idleCameraThread(camera);
        assertTrue(device.getParameters().getExposureCompensation() > exposure);
        assertTrue(prefs.getFloat("key_exposure_value", 0.5f, PrefsManager.PrefsType.CACHE) < 0.5f);
    }

    /** The switch ends: the camera reopens behind the cover, frames come, the controls unlock. */
    private static void settle(PhotoCameraActivity camera) throws Exception {
        idle(500);
        CameraStart.resumeSurface(camera);
        CameraStart.renderFrames(camera, 2);
        idle(2300);
    }

    private static void idleCameraThread(PhotoCameraActivity camera) {
        Object preview = camera.findViewById(R.id.camera_preview);
        // The camera thread is the preview's private mCameraThread, and only its queued work runs
        // here.
        shadowOf(((android.os.HandlerThread) ReflectionHelpers.getField(preview, "mCameraThread")).getLooper()).idle();
    }

    /** The clock moves in 10 ms steps, so that animations run frame by frame. */
    private static void idle(long ms) {
        // Rounds ms up to 10 ms steps: idle(500) runs 50 steps and idle(2300) runs 230.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
