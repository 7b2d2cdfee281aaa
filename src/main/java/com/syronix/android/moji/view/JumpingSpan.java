package com.syronix.android.moji.view;

import android.animation.ValueAnimator;
import android.text.TextPaint;
import android.text.style.SuperscriptSpan;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Makes one character of a TextView jump: once per loop the character rises by half the text
 * ascent and falls back. Spans on neighbouring characters start one character delay apart, so
 * the letters move in a wave. The jump starts when the text is first drawn.
 */
public class JumpingSpan extends SuperscriptSpan {

    private final WeakReference<TextView> textViewRef;
    private final int loopDuration;
    private final int startDelay;
    private final float jumpFraction;
    private ValueAnimator animator;
    private int shift;

    /**
     * @param loopDuration one jump cycle in ms
     * @param charIndex    position of the character in the text
     * @param charDelay    delay in ms between the jumps of neighbouring characters
     * @param jumpFraction part of the loop spent in the air; the rest of the loop it rests
     */
    public JumpingSpan(TextView textView, int loopDuration, int charIndex, int charDelay, float jumpFraction) {
        this.textViewRef = new WeakReference<>(textView);
        this.loopDuration = loopDuration;
        this.startDelay = charIndex * charDelay;
        this.jumpFraction = jumpFraction;
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        tp.baselineShift += shift;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        if (animator == null) {
            startJumping((int) (-tp.ascent() / 2));
        }
        tp.baselineShift += shift;
    }

    private void startJumping(final int height) {
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(loopDuration);
        animator.setStartDelay(startDelay);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();
                shift = t < jumpFraction ? -(int) (height * Math.sin(Math.PI * t / jumpFraction)) : 0;
                TextView textView = textViewRef.get();
                if (textView == null) {
                    stopJumping();
                } else {
                    textView.invalidate();
                }
            }
        });
        animator.start();
    }

    /**
     * Stops the jump and puts the character back on the baseline. It jumps again when the text
     * is next drawn.
     */
    public void stopJumping() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        shift = 0;
        TextView textView = textViewRef.get();
        if (textView != null) {
            textView.invalidate();
        }
    }
}
