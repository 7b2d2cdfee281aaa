/*
 * Opens the module camera with an edit mode in its intent and follows each mode's path from there.
 * The capture helper presses the shutter, draws one frame and lets a second pass, so the confirm
 * view appears. Face-swap captures lead to the swap screen, where the tests check the no-face hint
 * and choosing a face by tapping it. The album button must forward the mode and tab, and
 * animation-face mode must show its hint and capture.
 */
package com.syronix.android.moji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralefen.camera.model.TabCategory;
import com.syronix.android.moji.R;
import com.syronix.android.moji.activity.sub.FaceSwapGalleryActivity;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.AppConfig.EditMode;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.view.MultiSelectOverLay;
import com.syronix.android.moji.view.ShutterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/** The module camera's face-swap and animation-face jobs, run from its start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ModuleCameraTest {

    @Test
    public void faceSwapCaptureIsConfirmedAndTheSwapScreenShowsItsNoFaceHint() throws Exception {
        // The edit mode travels as the type extra of the launch intent.
        CameraActivity camera = open(new Intent().putExtra("type", EditMode.FACESWAP));
        View decor = capture(camera);
        ImageView confirmImage = decor.findViewById(R.id.confirm_image);
        assertTrue(confirmImage.isShown());
        // The confirm view holds the captured frame as a bitmap.
        assertNotNull(((BitmapDrawable) confirmImage.getDrawable()).getBitmap());
        decor.findViewById(R.id.confirm_sure).performClick();
        // This takes the started intent off the shadow's queue.
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(SimpleSwapActivity.class.getName(), next.getComponent().getClassName());
        // The swap screen receives the capture as a file path that must already exist.
        assertTrue(new File(next.getStringExtra("path")).isFile());

        // the face SDK's stand-in finds no face in the photo
        SimpleSwapActivity swap = Robolectric.buildActivity(SimpleSwapActivity.class, next).setup().get();
        View hint = swap.findViewById(R.id.no_face_hint);
        // Face detection runs off the main thread, so this polls for up to about 2 s.
        for (int i = 0; i < 200 && !hint.isShown(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(hint.isShown());
    }

    @Test
    @Config(shadows = ShadowFaceFound.class, instrumentedPackages = "com.syronix.android.FaceDetectApi")
    public void aTapOnTheFaceInTheSwapScreensPictureChoosesIt() throws Exception {
        File photo = new File(AppConfig.cameraDir, "face.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a blank 600x800 JPEG for the swap screen to load.
            Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SimpleSwapActivity swap = Robolectric.buildActivity(SimpleSwapActivity.class,
                new Intent().putExtra("path", photo.getPath())).setup().get();
        MultiSelectOverLay chooser = CameraStart.find(swap.getWindow().getDecorView(), MultiSelectOverLay.class);
        // the detection task shows the chooser first and then places the face boxes
        ThreadPoolExecutor pool = ReflectionHelpers.getField(ThreadPoolHelper.getExecutor(), "pool");
        for (int i = 0; i < 200 && (!chooser.isShown() || ReflectionHelpers.getField(chooser, "faceRects") == null
                || pool.getActiveCount() > 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the face sits in the middle of the picture
        CameraStart.tap(chooser);
        assertFalse(chooser.isShown());
        // Choosing a face sets the controller's target faces.
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(swap, "controller"), "targetFaces"));
    }

    @Test
    public void faceSwapAlbumOpensTheFaceSwapGalleryWithTypeAndTab() throws Exception {
        // Sid 7 is a marker value, checked again on the gallery intent.
        TabCategory tab = new TabCategory();
        tab.setSid("7");
        CameraActivity camera = open(new Intent().putExtra("type", EditMode.FACESWAP).putExtra("swap_tab_entry", tab));
        ((View) ReflectionHelpers.getField(CameraStart.find(camera.getWindow().getDecorView(),
                com.syronix.android.moji.camera.CameraCaptureLayout.class), "albumButton")).performClick();
        Intent gallery = shadowOf(camera).getNextStartedActivity();
        assertEquals(FaceSwapGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // An enum constant read back from a serializable extra is the same instance, so assertSame
        // holds.
        assertSame(EditMode.FACESWAP, gallery.getSerializableExtra("type"));
        assertEquals("7", ((TabCategory) gallery.getSerializableExtra("swap_tab_entry")).getSid());
    }

    @Test
    public void animationFaceShowsItsHintAndCaptures() throws Exception {
        CameraActivity camera = open(new Intent().putExtra("type", EditMode.ANIMATION_FACE));
        assertTrue(shownText(camera.getWindow().getDecorView(), camera.getString(R.string.tip_animation_face_girl)));
        assertTrue(capture(camera).findViewById(R.id.confirm_sure).isShown());
    }

    /**
     * Returns the launched activity.
     */
    static CameraActivity open(Intent intent) throws Exception {
        return CameraStart.launchModule(intent).get();
    }

    /** Taps the shutter; the next frame drawn is the capture. */
    static View capture(CameraActivity camera) throws Exception {
        // Pressing and then releasing the shutter counts as one tap, and the frame drawn next is
        // taken as the capture.
        ShutterButton shutter = CameraStart.find(camera.getWindow().getDecorView(), ShutterButton.class);
        shutter.setPressed(true);
        shutter.setPressed(false);
        CameraStart.renderFrames(camera, 1);
        // A second of idle time lets the confirm view be posted and shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return camera.getWindow().getDecorView();
    }

    /**
     * Searches the tree depth first for a TextView with exactly this text and reports whether it
     * is shown. A hidden match does not end the search, so a visible copy elsewhere can still
     * return true. If nothing matches, the result is false.
     */
    private static boolean shownText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shownText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
