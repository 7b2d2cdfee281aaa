/*
 * Runs an on-screen countdown as a large centred number that pulses once per second, then tells a
 * listener when the count reaches zero. show reads the starting count from the "key_count_down"
 * setting, adds the text to the parent and starts the first pulse. When a pulse ends it hides the
 * text and posts a delayed message whose what field carries the count just shown; the handler
 * passes that count minus one to tick, which either pulses again or notifies the listener. hide
 * detaches the text, drops the listener and cancels any queued tick.
 */
package com.syronix.android.moji.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.image.ImageFileUtils;

import java.lang.ref.WeakReference;

public class CountdownView {

    private TextView countdownText;
    /**
     * Bound to the looper of the thread that constructs this view; it holds the view only weakly,
     * so a queued tick does not keep the view alive.
     */
    private CountdownHandler handler;

    private int remainingSeconds;
    private boolean running = false;

    public interface CountdownFinishedListener {
        void onCountdownFinished();
    }

    private CountdownFinishedListener menu;

    public CountdownView(Context context) {
        countdownText = new TextView(context);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setTextSize(ImageFileUtils.dpToPx(context, 50f));
        countdownText.setTypeface(Typeface.create("NotoSansCJKsc-Regular", Typeface.NORMAL));
        handler = new CountdownHandler(this);
    }


    public void setMenu(CountdownFinishedListener menu) {
        this.menu = menu;
    }

    public boolean isRunning() {
        return running;
    }

    public void show(ViewGroup parent) {
        running = true;
        // Reads the same setting that the top bar's countdown item cycles, with a default of 0.
        remainingSeconds = PrefsManager.getInstance(countdownText.getContext()).getIntOrDefault("key_count_down", 0, PrefsManager.PrefsType.SETTING);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        countdownText.setText(String.valueOf(remainingSeconds));
        params.gravity = Gravity.CENTER;
        parent.addView(countdownText, params);
        playPulse();
    }

    /**
     * Shows the given remaining seconds; keeps counting down while at least one
     * second is left, otherwise notifies the listener.
     */
    private void tick(int second) {
        // Undoes the GONE set when the previous pulse ended, so the new number is visible again.
        countdownText.setVisibility(View.VISIBLE);
        remainingSeconds = second;
        countdownText.setText(String.valueOf(remainingSeconds));
        // Example: starting at 3, ticks arrive with 2, 1 and 0, and only 0 stops the pulsing and
        // reaches the listener.
        if (remainingSeconds >= 1) {
            playPulse();

        } else {
            if (menu != null) {
                menu.onCountdownFinished();
            }
        }
    }

    public void hide(ViewGroup parent) {
        running = false;
        parent.removeView(countdownText);
        menu = null;
        // Removing queued messages after clearing the listener drops any tick already posted by a
        // finished pulse.
        handler.removeCallbacksAndMessages(null);
    }

    public void playPulse() {
        AnimationSet set = new AnimationSet(true);
        // Shrinks to half size about the view's centre over 600 ms; with the 400 ms delay posted
        // at its end, each number takes 1000 ms.
        Animation animation = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(600);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addAnimation(animation);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                countdownText.setVisibility(View.GONE);
                // The count rides in the message's what field; CountdownHandler subtracts one
                // before calling tick.
                handler.sendEmptyMessageDelayed(remainingSeconds, 400);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        countdownText.setAnimation(set);
        countdownText.startAnimation(set);
    }

    private static class  CountdownHandler extends Handler {
        private WeakReference<CountdownView> ownerRef;
        public CountdownHandler(CountdownView view) {
            ownerRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            CountdownView owner = ownerRef.get();
            // The view may already have been collected, in which case the tick is dropped.
            if (owner == null) {
                return;
            }
            int next = msg.what - 1;
            owner.tick(next);
        }
    }
}
