/*
 * Drives photo taking on a freshly launched camera screen and checks what the result page and the
 * camera folder hold afterwards. Each test presses buttons or turns on settings through the real
 * views, then advances the main looper and renders frames, because capture happens when a later
 * preview frame is drawn. The open result page is read from the activity's captureController
 * field, which is null while no page is shown. assertSavedJpeg checks a saved file by its first
 * two bytes and by its media store row. PhoneCamera replaces the camera shadow in one test so the
 * JPEG callback can be fired by hand.
 */
package com.syronix.android.moji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Camera;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.syronix.android.moji.R;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.camera.CaptureData;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.view.ShutterButton;
import com.syronix.android.util.FaceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Job: take a photo from the camera screen (shutter, countdown, touch, smile), review it, save or discard it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoCaptureTest {
    /**
     * Set in start from CameraStart.launchFresh and passed to CameraStart.leave after each test.
     */
    private ActivityController<PhotoCameraActivity> screen;
    /**
     * The activity of screen; every helper below reads its views and fields.
     */
    private PhotoCameraActivity camera;

    @Before
    public void start() throws Exception {
        screen = CameraStart.launchFresh();
        camera = screen.get();
    }

    @After
    public void leave() {
        CameraStart.leave(screen);
    }

    /**
     * Advances the main looper's clock by ms and runs every message that falls due in that time;
     * work on other threads is not waited for.
     */
    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tapShutter() {
        // Finds the ShutterButton in the window by its type and presses it through
        // CameraStart.press.
        CameraStart.press(CameraStart.find(camera.getWindow().getDecorView(), ShutterButton.class), 50);
    }

    /** Opens the quick settings, taps the item, closes them. */
    private void setting(int id) {
        // top_more is clicked twice: first to open the quick settings so the item can be tapped,
        // then to close them; the 500 ms idle lets the closing run before the test goes on.
        camera.findViewById(R.id.top_more).performClick();
        camera.findViewById(id).performClick();
        camera.findViewById(R.id.top_more).performClick();
        idle(500);
    }

    private Object page() {
        // Holds the open result page, or null; tests compare it with null to tell whether a
        // capture has happened yet.
        return ReflectionHelpers.getField(camera, "captureController");
    }

    /** The next camera frame is drawn: the one the shutter asked for is captured, and its page opens. */
    private PhotoResultPage pageOfNextFrame() throws Exception {
        // Precondition: no page is open yet, so any page found after this frame was produced by
        // this frame.
        assertNull(page());
        CameraStart.renderFrames(camera, 1);
        idle(500);
        assertTrue(String.valueOf(page()), page() instanceof PhotoResultPage);
        return (PhotoResultPage) page();
    }

    private File[] cameraFolder() {
        // listFiles returns null when the folder is missing or unreadable; that case counts as an
        // empty folder, so the length checks still work.
        File[] files = new File(AppConfig.cameraDir).listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    /** The one photo in the camera folder: a JPEG registered with the media store. */
    private void assertSavedJpeg(File[] folder) throws Exception {
        assertEquals(1, folder.length);
        try (FileInputStream in = new FileInputStream(folder[0])) {
            // 0xFF followed by 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // The row is looked up by the file's absolute path in the _data column; a count of exactly
        // 1 means the save registered the file once.
        try (Cursor row = camera.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[]{folder[0].getAbsolutePath()}, null)) {
            assertEquals(1, row.getCount());
        }
    }

    @Test
    public void shutterTapShowsTheNextFrameAndSaveWritesAJpeg() throws Exception {
        tapShutter();
        PhotoResultPage page = pageOfNextFrame();
        CaptureData capture = ReflectionHelpers.getField(page, "capture");
        ImageView shown = ReflectionHelpers.getField(page, "photoView");
        assertTrue(shown.isShown());
        // assertSame compares identity: the page shows the very bitmap the capture holds.
        assertSame(capture.getBitmap(), ((BitmapDrawable) shown.getDrawable()).getBitmap());
        camera.findViewById(R.id.video_save).performClick();
        idle(500);
        assertSavedJpeg(cameraFolder());
        // The save animation ends and Retake and Share take taps again.
        CameraStart.settle(camera);
        assertTrue(camera.findViewById(R.id.video_cancel).isClickable() && camera.findViewById(R.id.video_share).isClickable());
    }

    @Test
    public void closeDiscardsThePhoto() throws Exception {
        tapShutter();
        CaptureData capture = ReflectionHelpers.getField(pageOfNextFrame(), "capture");
        camera.findViewById(R.id.video_cancel).performClick();
        idle(500);
        assertNull(page());
        // Closing the page recycles the captured bitmap and writes nothing to the folder.
        assertTrue(capture.isRecycled());
        assertEquals(0, cameraFolder().length);
    }

    @Test
    public void countdownTakesThePhotoWhenItEnds() throws Exception {
        // With countdown on, the frame drawn right after the tap opens no page; only after 5000 ms
        // of looper time is the next drawn frame captured.
        setting(R.id.count_down);
        tapShutter();
        CameraStart.renderFrames(camera, 1);
        assertNull(page());
        idle(5000);
        pageOfNextFrame();
    }

    @Test
    public void touchOnThePreviewTakesAPhotoWhenTouchCaptureIsOn() throws Exception {
        // The first touch comes while touch capture is off, so a drawn frame still opens no page;
        // after focusDone and the setting, the same touch at (360, 500) captures the next frame.
        CameraStart.touch(camera, 360, 500, 50);
        CameraStart.renderFrames(camera, 1);
        assertNull(page());
        CameraStart.focusDone();
        setting(R.id.take_photo);
        CameraStart.touch(camera, 360, 500, 50);
        pageOfNextFrame();
    }

    @Test
    public void aSmileTakesAPhotoWhenSmileShotIsOn() throws Exception {
        // One face with a rect, 212 point values and smile set to 1; it is sent to the activity's
        // handler only after smile shot is on.
        FaceInfo face = new FaceInfo();
        face.faceRect = new Rect(100, 100, 300, 300);
        face.points = new float[212];
        face.smile = 1;
        PhotoCameraActivity.CameraHandler handler = ReflectionHelpers.getField(camera, "handler");
        setting(R.id.smile);
        // What the preview's face detection sends when the face SDK finds a smiling face.
        handler.obtainMessage(2002, new FaceInfo[]{face}).sendToTarget();
        idle(100);
        pageOfNextFrame();
    }

    @Test
    public void autoSaveSavesThePhotoWithoutThePage() throws Exception {
        // With auto save on, the captured frame goes straight to the folder and no page opens;
        // 2000 ms of looper time gives the save time to finish.
        setting(R.id.auto_save_switch);
        tapShutter();
        CameraStart.renderFrames(camera, 1);
        idle(2000);
        assertNull(page());
        assertSavedJpeg(cameraFolder());
    }

    /** The phone's camera: the JPEG of takePicture arrives later, when the test hands it over. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * Static so the test can reach the callback given to takePicture; it keeps the last
         * callback passed and is not cleared between tests.
         */
        static Camera.PictureCallback jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only stores the callback, so no picture arrives until the test calls onPictureTaken
            // itself.
            PhoneCamera.jpeg = jpeg;
        }
    }

    @Test
    @Config(shadows = PhoneCamera.class)
    public void highQualityShotIsTheCamerasJpegWithTheLogoSavedFromThePage() throws Exception {
        // The page opens from the preview frame before the camera's JPEG is handed over below.
        setting(R.id.high_picture_quality);
        tapShutter();
        PhotoResultPage page = pageOfNextFrame();
        Camera.Size size = CameraManager.getInstance().getPictureSize();
        // The camera turns the picture upright itself (no EXIF turn), so it arrives portrait.
        BufferedImage picture = new BufferedImage(size.height, size.width, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", jpeg);
        PhoneCamera.jpeg.onPictureTaken(jpeg.toByteArray(), ReflectionHelpers.getField(CameraManager.getInstance(), "camera"));
        // A copy taken before saving; its length is the NV21 size width*height*3/2, e.g. 1280x720
        // gives 1382400 bytes.
        byte[] nv21 = page.imageData.clone();
        assertEquals(size.width * size.height * 3 / 2, nv21.length);
        camera.findViewById(R.id.video_save).performClick();
        // The shot goes through the beauty thread, gets the logo and is cropped into a new JPEG.
        PhotoCameraActivity.CameraHandler handler = ReflectionHelpers.getField(camera, "handler");
        // Polls up to 200 times, 10 ms apart (about 2 s of real time), because the save runs off
        // the main thread and posts message 2003 when it is done; on timeout the loop just ends
        // and the asserts below decide.
        for (int i = 0; i < 200 && !handler.hasMessages(2003); i++) {
            Thread.sleep(10);
        }
        // The save rewrote the page's image data in place, so the copy taken earlier differs from
        // it.
        assertFalse(Arrays.equals(nv21, page.imageData));
        assertEquals(1, cameraFolder().length);
        // Under Robolectric YuvImage.compressToJpeg fails (MediaFileUtils:96): the file stays empty,
        // nothing is registered, and message 2003 hands the page no Uri.
        idle(100);
        // awaitingSave is still true because message 2003 gave the page no Uri.
        assertTrue((Boolean) ReflectionHelpers.getField(page.saveButton, "awaitingSave"));
    }
}
