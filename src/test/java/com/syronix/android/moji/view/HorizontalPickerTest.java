/*
 * Puts a HorizontalPicker in a real activity and records the indices its listener reports under
 * synthetic taps and swipes.
 */
package com.syronix.android.moji.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HorizontalPickerTest {

    /** A tap on a label or a swipe picks a capture mode by its code; a disabled picker ignores both. */
    @Test
    public void tapAndSwipeSelectModeUnlessDisabled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        HorizontalPicker picker = new HorizontalPicker(activity);
        // Full width (-1 is MATCH_PARENT) and 52 px high, so the touch y of 20 falls inside.
        root.addView(picker, new FrameLayout.LayoutParams(-1, 52));
        final List<Integer> picked = new ArrayList<>();
        picker.setOnItemSelectedListener(new HorizontalPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                picked.add(index);
            }
        });
        // Lets layout and posted work run, so children have positions before they are read.
        ShadowLooper.idleMainLooper();

        View gif = picker.getChildAt(2);
        // The centre of the third label in picker coordinates, including any translation applied
        // to the label.
        float gifX = gif.getLeft() + gif.getTranslationX() + gif.getWidth() / 2f;
        touch(picker, gifX, gifX);
        // The picker is at 2 after the tap. A 60 px swipe to the right moves it to 1.
        touch(picker, 100, 160);
        picker.setEnabled(false);
        // While disabled, neither this swipe nor the tap below may report anything.
        touch(picker, 160, 100);
        touch(picker, gifX, gifX);
        picker.setEnabled(true);
        // A 60 px swipe to the left from 1 gives 2, the last of the expected [2, 1, 2].
        touch(picker, 160, 100);

        assertEquals(Arrays.asList(2, 1, 2), picked);
    }

    private static void touch(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The move lands halfway, so a tap (fromX equal to toX) never moves.
        float[] xs = {fromX, (fromX + toX) / 2, toX};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(t, t, actions[i], xs[i], 20, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Runs anything the gesture posted before the next gesture or the assertion.
        ShadowLooper.idleMainLooper();
    }
}
