package com.syronix.android.moji.image;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Short view animations of the camera and player screens.
 */
public class AnimationUtils2 {

    /** Moves the view vertically from fromY to toY while its alpha goes from fromAlpha to toAlpha. */
    public static void translateAndFade(View view, float fromY, float toY, float fromAlpha, float toAlpha, long ms) {
        AnimatorSet set = new AnimatorSet();
        // Both animators share the set's duration and start together.
        set.playTogether(ObjectAnimator.ofFloat(view, "translationY", fromY, toY),
                ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha));
        set.setDuration(ms);
        set.start();
    }

    /** Slides the view by a view animation that keeps its end position; listener may be null. */
    public static void translateView(View view, float fromX, float toX, float fromY, float toY, long ms,
                                     Animation.AnimationListener listener) {
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
        animation.setDuration(ms);
        // A view animation moves only the drawing. Fill-after keeps it drawn at the end, while
        // layout and touch stay at the old place.
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /** Moves the view horizontally from fromX to toX and leaves it there. */
    public static void slideHorizontal(View view, int fromX, int toX) {
        ObjectAnimator.ofFloat(view, "translationX", fromX, toX).setDuration(200).start();
    }

    /** Moves the view vertically through the given offsets, e.g. 0, 15, 0 for a bounce. */
    public static void slideVertical(View view, long ms, float... translationsY) {
        // At least one offset is needed. With only one, the animator starts from the current
        // translationY.
        ObjectAnimator.ofFloat(view, "translationY", translationsY).setDuration(ms).start();
    }

    /** Fades the view's alpha from its current value to 0. */
    public static void fadeOut(View view, long ms) {
        // Starts from the current alpha, so a fade begun mid-animation does not jump back first.
        ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f).setDuration(ms).start();
    }
}
