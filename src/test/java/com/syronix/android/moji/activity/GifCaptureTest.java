package com.syronix.android.moji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.syronix.android.gif.GifFiles;
import com.syronix.android.gif.GifFrameStore;
import com.syronix.android.gif.view.FaceuGifLayout;
import com.syronix.android.moji.R;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.view.HorizontalPicker;
import com.syronix.android.moji.view.ShutterButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

/** A GIF made from the start as a user makes it. Native graphics draw the caption. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GifCaptureTest {

    @Before
    @After
    public void freshProcess() {
        CameraStart.freshProcess();
    }

    @Test
    public void gifShutterGrabsFramesAndTheReviewPageChangesSpeedAndSavesWithTheCaption() throws Exception {
        final PhotoCameraActivity camera = CameraStart.launch().get();
        // Animations follow the clock step by step (else an idle runs the 5 s GIF ring to its end).
        ShadowChoreographer.setPaused(true);
        View window = camera.getWindow().getDecorView();
        CameraStart.tap(CameraStart.find(window, HorizontalPicker.class).getChildAt(2));
        idle(500);
        CameraStart.resumeSurface(camera);
        CameraStart.renderFrames(camera, 2);
        idle(2300);
        // The torch is on; a review page turns it off while it is open.
        CameraStart.tap(camera.findViewById(R.id.top_more));
        CameraStart.tap(camera.findViewById(R.id.flash_light));
        CameraStart.tap(camera.findViewById(R.id.top_more));
        ShutterButton shutter = CameraStart.find(window, ShutterButton.class);
        CameraStart.tap(shutter);
        long started = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            idle(265);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().equals("Faceu Gif")) {
                    shadowOf(looper).idle();
                }
            }
            CameraStart.renderFrames(camera, 1);
        }
        // A second tap, at least a second later, ends the GIF before its 5 s limit.
        Thread.sleep(Math.max(0, 1100 - (System.currentTimeMillis() - started)));
        CameraStart.tap(shutter);
        final GifCheckPage page = waitFor(() -> ReflectionHelpers.getField(camera, "captureController"));
        idle(300);
        assertFalse(CameraManager.getInstance().isFlashOn());
        assertGif(new File(GifFiles.normalGifPath), 6, 20, false);

        CameraStart.tap(ReflectionHelpers.getField(page, "fastSpeedButton"));
        final View normal = ReflectionHelpers.getField(page, "normalSpeedButton");
        // The speed buttons take taps again once the fast GIF is shown.
        waitFor(() -> normal.isClickable() ? true : null);
        assertGif(new File(GifFiles.fastGifPath), 6, 10, false);
        CameraStart.tap(normal);

        FaceuGifLayout overlay = CameraStart.find(window, FaceuGifLayout.class);
        CameraStart.tap(ReflectionHelpers.getField(overlay, "textView"));
        ((EditText) ReflectionHelpers.getField(overlay, "editText")).setText("Hello");
        // Back with the editor open applies the text and keeps the page.
        camera.onBackPressed();
        idle(100);
        assertTrue(overlay.isShown());
        CameraStart.tap(ReflectionHelpers.getField(page, "saveButton"));
        waitFor(() -> ReflectionHelpers.getField(page, "shareUri"));
        ContentValues row = shadowOf(camera.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/gif", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        File saved = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(saved.getName().endsWith(".gif"));
        assertGif(saved, 6, 20, true);

        camera.onBackPressed();
        idle(300);
        assertNull(ReflectionHelpers.getField(camera, "captureController"));
        assertFalse(new File(GifFiles.normalGifPath).exists() || new File(GifFiles.fastGifPath).exists());
        assertTrue(GifFrameStore.getInstance().frames.isEmpty());
        assertTrue(CameraManager.getInstance().isFlashOn());
    }

    /** The GIF's frame count and delay, and whether its first frame shows anything but black. */
    private static void assertGif(File file, int frames, int delay, boolean drawn) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(file));
        assertEquals(frames, reader.getNumImages(true));
        IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
        assertEquals(String.valueOf(delay), ((IIOMetadataNode) meta.getElementsByTagName("GraphicControlExtension")
                .item(0)).getAttribute("delayTime"));
        BufferedImage image = reader.read(0);
        boolean lit = false;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                lit |= (image.getRGB(x, y) & 0xffffff) != 0;
            }
        }
        assertEquals(drawn, lit);
    }

    /** Waits for work done off the main thread (the encoder) and what it posts back. */
    private static <T> T waitFor(Callable<T> value) throws Exception {
        for (int i = 0; i < 500; i++) {
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
            idle(0);
        }
        throw new AssertionError("timed out");
    }

    /** The clock moves in 10 ms steps, so that animations run frame by frame. */
    private static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
