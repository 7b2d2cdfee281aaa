/*
 * Checks body reshape and the portrait background on the camera preview after a normal launch. The
 * tests press the real bottom-bar and beauty-bar buttons, then poll private fields of the preview
 * and its helpers until background work settles, and render frames with CameraStart so the GL side
 * runs. frameReachesBodyDetector pushes one marked preview frame through the camera's preview
 * callback and reads back the pose detector's buffer, which shows whether frames reach the
 * detector at that moment. Each test assigns screen itself, and leave tears it down.
 */
package com.syronix.android.moji.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.syronix.android.moji.R;
import com.syronix.android.moji.backgroundSwap.BackgroundSwapManager;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.render.BodyReshaper;
import com.syronix.android.moji.view.PhotoCameraGLRootView;
import com.syronix.android.portrait.PortraitProcessor;
import com.syronix.android.reshape.detect.PoseDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Body reshape and portrait background on the preview path, run from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PreviewEffectsTest {
    /**
     * Assigned by each test at its start; leave pauses, stops and destroys it.
     */
    private ActivityController<PhotoCameraActivity> screen;

    @After
    public void leave() {
        screen.pause().stop().destroy();
    }

    @Test
    public void portraitDrawsOnlyWithAChosenBackgroundAndBodyFramesReachTheDetector() throws Exception {
        screen = CameraStart.launch();
        PhotoCameraActivity camera = screen.get();
        PhotoCameraGLRootView preview = camera.findViewById(R.id.camera_preview);
        View window = camera.getWindow().getDecorView();

        // Body tab: the reshaper starts detecting and the camera's frames go to its detector; the
        // body stand-in finds no body, so the reshape pass is not drawn.
        assertFalse(frameReachesBodyDetector());
        camera.findViewById(R.id.bottom_beauty).performClick();
        CameraStart.settle(camera);
        camera.findViewById(R.id.beautybar_catogery_body).performClick();
        BodyReshaper reshaper = ReflectionHelpers.getField(preview, "bodyReshaper");
        // Polls up to 100 times, 10 ms apart, idling the main looper, until the reshaper reports
        // that it is detecting.
        for (int i = 0; i < 100 && !reshaper.isDetecting(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(frameReachesBodyDetector());
        CameraStart.renderFrames(camera, 2);
        // Two drawn frames with no body found leave the reshape pass inactive.
        assertFalse(preview.isBodyReshapeActive());
        camera.onBackPressed();
        CameraStart.settle(camera);

        // No background: the portrait processor, made at preview start, draws nothing.
        PortraitProcessor portrait = null;
        // portraitSwapper is created when the preview starts, so the field is polled until it is
        // set, for up to about 1 s.
        for (int i = 0; i < 100 && portrait == null; i++) {
            Thread.sleep(10);
            portrait = ReflectionHelpers.getField(preview, "portraitSwapper");
        }
        assertNotNull(portrait);
        CameraStart.renderFrames(camera, 2);
        // needsGlInit is still true after two drawn frames, so the processor never set up its GL
        // state and drew nothing.
        assertTrue((Boolean) ReflectionHelpers.getField(portrait, "needsGlInit"));

        // Own photo as the background: the frames go through the portrait processor.
        camera.findViewById(R.id.bottom_finish).performClick();
        CameraStart.settle(camera);
        CameraStart.shown(window, R.id.grid_image).performClick();
        CameraStart.pickOwnPhoto(camera);
        // The picked photo becomes the selected background asynchronously; the loop waits up to
        // 300 polls for it.
        for (int i = 0; i < 300 && !BackgroundSwapManager.getInstance().hasSelectedItem(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        CameraStart.renderFrames(camera, 2);
        // needsGlInit has turned false: these frames went through the processor and set up its GL
        // state.
        assertFalse((Boolean) ReflectionHelpers.getField(portrait, "needsGlInit"));
    }

    /** Body reshape turned on in the body tab is detecting again each time the screen comes back. */
    @Test
    public void bodyReshapeTurnedOnDetectsAgainAfterTheScreenIsPausedAndResumed() throws Exception {
        screen = CameraStart.launch();
        PhotoCameraActivity camera = screen.get();
        PhotoCameraGLRootView preview = camera.findViewById(R.id.camera_preview);
        camera.findViewById(R.id.bottom_beauty).performClick();
        CameraStart.settle(camera);
        camera.findViewById(R.id.beautybar_catogery_body).performClick();
        CameraStart.settle(camera);

        // Two pause and resume rounds; after them, reshape must be detecting again without the
        // body tab being tapped again.
        for (int round = 0; round < 2; round++) {
            screen.pause();
            // The latch is counted down by an event queued on the GL thread, so awaiting it (up to
            // 5 s) lets the GL thread finish its queued pause work before resume starts.
            CountDownLatch paused = new CountDownLatch(1);
            preview.queueEvent(paused::countDown);
            paused.await(5, TimeUnit.SECONDS);
            screen.resume();
            CameraStart.resumeSurface(camera);
            CameraStart.renderFrames(camera, 2);
            CameraStart.settle(camera);
        }
        BodyReshaper reshaper = ReflectionHelpers.getField(preview, "bodyReshaper");
        for (int i = 0; i < 100 && !reshaper.isDetecting(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(reshaper.isDetecting());
        assertTrue(frameReachesBodyDetector());
    }

    /** The camera delivers a frame marked in its first byte; true if the body detector took it. */
    private static boolean frameReachesBodyDetector() {
        Camera.Size size = CameraManager.getInstance().getPreviewSize();
        // The frame has the NV21 size width*height*3/2, e.g. 640x480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // The marker 7 in byte 0 lets the check tell this frame apart from any buffered frame
        // whose first byte is not 7.
        frame[0] = 7;
        Camera camera = ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        byte[] taken = ReflectionHelpers.getField(PoseDetector.getInstance(), "frameBuffer");
        // A null buffer means the detector has never taken a frame.
        return taken != null && taken[0] == 7;
    }
}
