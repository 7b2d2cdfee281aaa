/*
 * Drives the camera screen's quick-settings popup through CameraStart the way a user does. It
 * opens the popup from top_more, taps each item, and then checks three things in turn: the values
 * PrefsManager holds under the keys other code reads, the views that appear or vanish, and what a
 * reopened popup shows. It ends with taps on the preview. The first of those only dismisses the
 * popup, and the second starts the countdown.
 */
package com.syronix.android.moji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.R;
import com.syronix.android.moji.view.AuxiliaryLineView;
import com.syronix.android.moji.view.ShutterRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/** The quick settings popup, run from the start as a user runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QuickSettingsTest {

    /**
     * Running CameraStart.freshProcess both before and after the test means the test starts from
     * whatever state that call sets up, and leaves the same state for the next test.
     */
    @Before
    @After
    public void freshProcess() {
        CameraStart.freshProcess();
    }

    @Test
    public void eachItemIsStoredAsItsReadersReadItAndChangesTheScreen() throws Exception {
        PhotoCameraActivity camera = CameraStart.launch().get();
        // With the choreographer paused, animations advance with the clock instead of running to
        // their end at each idle, so the popup and its views are checked while they are still
        // shown.
        ShadowChoreographer.setPaused(true);
        View window = camera.getWindow().getDecorView();
        View root = camera.findViewById(R.id.view_root);
        PrefsManager prefs = PrefsManager.getInstance(camera);
        PrefsManager.PrefsType setting = PrefsManager.PrefsType.SETTING;

        CameraStart.tap(camera.findViewById(R.id.top_more));
        // count_down is tapped twice, and afterwards 5 must be stored. high_picture_quality is
        // tapped last, so its hint is the one the popup shows when the hint is checked.
        int[] items = {R.id.count_down, R.id.count_down, R.id.take_photo, R.id.subline, R.id.smile,
                R.id.auto_save_switch, R.id.high_picture_quality};
        for (int item : items) {
            CameraStart.tap(camera.findViewById(item));
        }
        assertEquals(5, prefs.getInt("key_count_down", setting));
        // Each key is also passed as the assertion message, so a failure names the item whose
        // value was not stored as true.
        for (String key : new String[]{"key_take_photo", "key_subline", "key_smile", "auto_save", "hight_picture_quality"}) {
            assertTrue(key, prefs.getBooleanOrDefault(key, false, setting));
        }
        assertTrue(CameraStart.find(window, AuxiliaryLineView.class).isShown());
        // morePopup and its hintView are private fields, so ReflectionHelpers reads them. After
        // the last tap the hint holds the text of high_picture_quality.
        TextView hint = ReflectionHelpers.getField(ReflectionHelpers.getField(root, "morePopup"), "hintView");
        assertEquals(camera.getString(R.string.high_picture_quality_hint), hint.getText().toString());
        // A second tap on subline turns the guide line off. find then returns null, so the
        // AuxiliaryLineView has left the view tree rather than only being hidden.
        CameraStart.tap(camera.findViewById(R.id.subline));
        assertNull(CameraStart.find(window, AuxiliaryLineView.class));

        // Reopened, the popup shows what is stored.
        CameraStart.tap(camera.findViewById(R.id.top_more));
        // The first tap closes the popup that is still open, and the second builds a new one whose
        // item colours must come from what is stored.
        CameraStart.tap(camera.findViewById(R.id.top_more));
        // Items that are on are drawn in color_design_pink. take_photo is still on, while subline
        // was just turned off, so its text must be another colour.
        int on = camera.getColor(R.color.color_design_pink);
        assertEquals(on, ((TextView) camera.findViewById(R.id.take_photo)).getCurrentTextColor());
        assertFalse(on == ((TextView) camera.findViewById(R.id.subline)).getCurrentTextColor());

        // The first tap on the preview only closes the popup; the next one, with touch-to-capture
        // and a timer, starts the countdown.
        ShutterRoot shutter = CameraStart.find(window, ShutterRoot.class);
        // The screen is 360dp x 640dp at xhdpi (density 2), so 720 x 1280 pixels, and the point
        // (360, 500) lies in the preview below the top bar.
        CameraStart.tapAt(window, 360, 500);
        // Closing the popup sets the root's morePopup field to null rather than only hiding the
        // popup.
        assertNull(ReflectionHelpers.getField(root, "morePopup"));
        assertFalse(shutter.isCountDownShowing());
        // Touch-to-capture is on and the timer is 5, so this tap starts the countdown instead of
        // taking the photo at once.
        CameraStart.tapAt(window, 360, 500);
        assertTrue(shutter.isCountDownShowing());
    }
}
