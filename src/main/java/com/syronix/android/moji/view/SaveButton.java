/*
 * Draws a gradient-filled circle behind an animated vector icon and runs a save sequence.
 * `startDrawableAnimation` plays the current icon. `beginSave` marks a save as pending and stops
 * that icon, and when the icon's end callback fires with the save pending,
 * `playTransformAnimation` swaps in the transformation drawable. That method also animates six
 * colour channels together, so the gradient shifts from its default colours to target colours.
 * `showDownloadState` restores the download icon and default gradient for another round. The
 * `gradient` field is rebuilt by the size, reset and animation paths and read by `onDraw`.
 */
package com.syronix.android.moji.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.syronix.android.common.R;

public class SaveButton extends ImageView {

    /**
     * Default gradient endpoints, left colour (start) and right colour (end), as separate channels
     * so each can be animated on its own.
     */
    private final int defaultStartRed = 0x67;
    private final int defaultEndRed = 0xFF;
    private final int defaultStartGreen = 0x88;
    private final int defaultEndGreen = 0x2F;
    private final int defaultStartBlue = 0xFF;
    private final int defaultEndBlue = 0x75;
    private ValueAnimator startRedAnimator;
    private ValueAnimator endRedAnimator;
    private ValueAnimator startGreenAnimator;
    private ValueAnimator endGreenAnimator;
    private ValueAnimator startBlueAnimator;
    private ValueAnimator endBlueAnimator;
    /**
     * Channel values last produced by the animators. They are used only to rebuild the gradient
     * during the transform animation.
     */
    private int currentStartRed = 0x16;
    private int currentEndRed = 0x10;
    private int currentStartGreen = 0xEC;
    private int currentEndGreen = 0xC5;
    private int currentStartBlue = 0x61;
    private int currentEndBlue = 0xDB;
    private Paint paint;
    private LinearGradient gradient;
    /**
     * Set by `beginSave` and cleared either by the icon's end callback or by `showDownloadState`;
     * it decides whether an icon's end starts the transformation.
     */
    private boolean awaitingSave;
    private Animator.AnimatorListener listener;

    public SaveButton(Context context) {

        this(context, null);

    }

    public SaveButton(Context context, @Nullable AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public SaveButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {

        this(context, attrs, defStyleAttr, 0);

    }

    public SaveButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
        initAnimators();

    }

    private void initAnimators() {

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        startRedAnimator = ValueAnimator.ofInt(defaultStartRed, 0x24);
        endRedAnimator = ValueAnimator.ofInt(defaultEndRed, 0x07);
        startGreenAnimator = ValueAnimator.ofInt(defaultStartGreen, 0xF6);
        endGreenAnimator = ValueAnimator.ofInt(defaultEndGreen, 0xDC);
        startBlueAnimator = ValueAnimator.ofInt(defaultStartBlue, 0x6B);
        endBlueAnimator = ValueAnimator.ofInt(defaultEndBlue, 0xED);
        // Only the red-start animator has a listener; it reads all six values. This works because
        // `playTransformAnimation` runs all six in one set with the same duration and
        // interpolator.
        startRedAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                currentStartRed = (int) startRedAnimator.getAnimatedValue();
                currentEndRed = (int) endRedAnimator.getAnimatedValue();
                currentStartGreen = (int) startGreenAnimator.getAnimatedValue();
                currentEndGreen = (int) endGreenAnimator.getAnimatedValue();
                currentStartBlue = (int) startBlueAnimator.getAnimatedValue();
                currentEndBlue = (int) endBlueAnimator.getAnimatedValue();
                // The gradient runs horizontally across the view's full width at mid-height, and
                // `invalidate` redraws it for each frame.
                gradient = new LinearGradient(0, getHeight() / 2, getWidth(), getHeight() / 2, Color.rgb(currentStartRed, currentStartGreen, currentStartBlue), Color.rgb(currentEndRed, currentEndGreen, currentEndBlue), Shader.TileMode.CLAMP);
                invalidate();

            }
        });

    }

    public void startDrawableAnimation() {

        if (getDrawable() instanceof AnimatedVectorDrawable) {

            final AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) getDrawable();
            drawable.start();
            // Each call registers another callback. A callback removes itself only when it fires
            // with a save pending.
            drawable.registerAnimationCallback(new Animatable2.AnimationCallback() {

                @Override
                public void onAnimationStart(Drawable drawable) {

                    super.onAnimationStart(drawable);

                }

                @Override
                public void onAnimationEnd(Drawable drawable) {

                    super.onAnimationEnd(drawable);
                    AnimatedVectorDrawable d = (AnimatedVectorDrawable) drawable;

                    if (awaitingSave) {

                        d.unregisterAnimationCallback(this);
                        awaitingSave = false;
                        playTransformAnimation();

                    }

                }

            });

        }

    }

    /**
     * The listener is attached to the colour animation set, so it hears the end of the colour
     * transition, not the end of the icon animation.
     */
    public void beginSave(Animator.AnimatorListener listener) {

        awaitingSave = true;
        this.listener = listener;

        if (getDrawable() instanceof Animatable)
            ((Animatable) getDrawable()).stop();

    }

    private void playTransformAnimation() {

        setImageResource(R.drawable.save_transformation);

        if (getDrawable() instanceof Animatable)
            ((Animatable) getDrawable()).start();

        AnimatorSet set = new AnimatorSet();
        set.playTogether(startRedAnimator, endRedAnimator, startGreenAnimator, endGreenAnimator, startBlueAnimator, endBlueAnimator);
        // All six channels change over 600 ms and accelerate towards the target colours.
        set.setDuration(600);
        set.setInterpolator(new AccelerateInterpolator());

        if (listener != null)
            set.addListener(listener);

        set.start();

    }

    public void showDownloadState() {

        // Re-enables clicks and cancels any pending save, so an icon end callback arriving later
        // does not start the transformation.
        setClickable(true);
        awaitingSave = false;
        setImageResource(R.drawable.save_download);

        if (getDrawable() instanceof AnimatedVectorDrawable)
            ((AnimatedVectorDrawable) getDrawable()).reset();

        gradient = new LinearGradient(0, getHeight() / 2, getWidth(), getHeight() / 2, Color.rgb(defaultStartRed, defaultStartGreen, defaultStartBlue), Color.rgb(defaultEndRed, defaultEndGreen, defaultEndBlue), Shader.TileMode.CLAMP);
        postInvalidate();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt here because the gradient's extent depends on the width, which is only known
        // once the view has a size.
        gradient = new LinearGradient(0, h / 2, w, h / 2, Color.rgb(defaultStartRed, defaultStartGreen, defaultStartBlue), Color.rgb(defaultEndRed, defaultEndGreen, defaultEndBlue), Shader.TileMode.CLAMP);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        paint.setShader(gradient);
        // The oval's bounds are height by height, so the fill is a circle touching the left edge.
        // The icon is drawn on top afterwards by `super.onDraw`.
        canvas.drawArc(0, 0, getHeight(), getHeight(), 0, 360, false, paint);
        super.onDraw(canvas);

    }

}
