package com.syronix.android.moji.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import com.syronix.android.aiphoto.R;
import com.syronix.android.moji.modeui.PreviewLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsCountdownTest {

    /** The timer set in the quick-settings popup turns the next shutter press into a countdown. */
    @Test
    public void timerFromPopupStartsCountdownOnShutter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        ShutterRoot shutter = new ShutterRoot(activity);
        root.addView(shutter);
        final List<String> events = new ArrayList<>();
        shutter.setShutterListener(new ShutterRoot.ShutterListener() {
            public void onRecordStart() {}
            public void onContinuePicturesChanged(boolean pressed) {}
            public void onRecordStop() {}
            public void onRecordPause() {}
            public void onModeSwitchEnd() {}
            public void onCaptureEnd() {
                events.add("capture");
            }
        });
        shutter.setCountDownListener(new ShutterRoot.CountDownListener() {
            public void onCountDownShow(CountdownView countdownView) {
                events.add("countdown");
            }
            public void onCountDownDismiss(CountdownView countdownView) {}
        });

        shutter.performClick();
        new TopBarMoreView(activity).showIn(root, new PreviewLayout(activity));
        root.findViewById(R.id.count_down).performClick();
        shutter.performClick();

        assertEquals(Arrays.asList("capture", "countdown"), events);
    }
}
