package com.syronix.android.moji.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.syronix.android.common.R;

/**
 * ProgressView通用样式
 * type 1 circle, 0 line
 */
public class ProgressView extends View {

    private BaseDrawable drawable;
    /**
     * 是否自动开始
     */
    private boolean autoStart = false;
    /**
     * 1.圆形
     */
    private int type = 1;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 初始化View
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     * @param defStyleRes
     */
    private void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        initDrawable(context, attrs, defStyleAttr, defStyleRes);

    }

    /**
     * 初始化Background
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     * @param defStyleRes
     */
    private void initDrawable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        CircleDrawable drawable = new CircleDrawable(context);
        this.drawable = drawable;
        // setBackground exists only from API 16. Older releases use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {

            setBackground(this.drawable);
        } else {
            setBackgroundDrawable(this.drawable);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Only a real change acts. start2 and stop2 are also reached through onVisibilityChanged,
        // and repeating them does nothing because both check isRunning.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if (getProgressMode() == 1 && autoStart) {
                if (visibility == View.GONE || visibility == View.INVISIBLE) {
                    stop2();
                } else {
                    start2();
                }
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Also called when an ancestor changes visibility, so the ring stops while any parent
        // hides it.
        super.onVisibilityChanged(changedView, visibility);
        boolean isCircle = getProgressMode() == 1;
        if (isCircle && autoStart) {
            if (visibility == View.GONE || visibility == View.INVISIBLE) {
                stop2();
            } else {
                start2();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getProgressMode() == 1 && autoStart) {
            start2();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animation is stopped before the view leaves the window, so no frame stays scheduled
        // for a detached view.
        if (getProgressMode() == 1 && autoStart) {
            stop2();
            super.onDetachedFromWindow();
            return;
        }
        super.onDetachedFromWindow();
    }

    /**
     * 返回 mode
     */
    public int getProgressMode() {
        // Returns -1 only when no drawable exists. 1 is the circle and 0 the bar.
        if (drawable != null) {
            return drawable.getMode();
        }
        return -1;
    }

    /**
     * Return the current progress.
     *
     * @return The current progress, between 0 and the max.
     */
    public float getProgress() {
        // For the circle this is always 1. Only the bar stores a real value.
        return drawable.getProgress2();
    }

    /**
     * @return The current secondary progress, between 0.0 and 1.0.
     */
    public float getSecondaryProgress() {
        return drawable.getSecondaryProgress2();
    }

    public void setProgress(float progress) {
        drawable.setProgress2(progress);
    }
    public void setSecondaryProgress(float progress) {
       drawable.setSecondaryProgress2(progress);
    }
    public void setStrokeSize(int strokeSize) {
        drawable.setStrokeSize2(strokeSize);
    }
    /**
     * The array is passed through as is. The bar draws only the first color.
     */
    public void setStrokeColors(int... strokeColors) {
        drawable.setStrokeColors2(strokeColors);
    }
    public void setTravelSpeed(int travelSpeed) {
        drawable.setTravelSpeed2(travelSpeed);
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void start2() {
        if (drawable != null) {
            drawable.start();
        }
    }
    public void stop2() {
        if (drawable != null) {
            drawable.stop();
        }
    }
    public BaseDrawable getProgressDrawable() {
        return drawable;
    }
    /**判断是圆形还是线型*/
    public void setType(int type) {
        // Builds a fresh drawable, so colors, stroke, speed, progress and max set before are lost.
        // Call this before the other setters. Values other than 0 and 1 keep the current drawable
        // but still record the type. The new drawable is not started here, even with autoStart.
        if (this.type != type) {
            this.type = type;
            if (type == 1) {
                drawable = new ProgressView.CircleDrawable(getContext());
            } else if (type == 0) {
                drawable = new BarDrawable(getContext());
            }
            if (Build.VERSION.SDK_INT >= 16) {
                setBackground(drawable);
            } else {
                setBackgroundDrawable(drawable);
            }
        }
    }

    public void setMax(float max) {
        drawable.setMax2(max);
    }
    public float getMax() {
        return drawable.getMax2();
    }

    /**
     * Set if the BarDrawable should animate in size changes from 0 to current progress. This is true by default.
     *
     * @param hasAnimation if true the drawable will animate its sizes is 0 to its current size value
     */
    public void setHasAnimation(boolean hasAnimation) {
        drawable.setHasAnimation2(hasAnimation);
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 0.0 will return {@code color1}, 0.5 will give an even blend, 1.0 will return
     *              {@code color2}.
     */
    private static int blendColor(int color1, int color2, float ratio) {
        // Equal colors and the end ratios skip the per-channel math.
        if (color1 == color2) return color2;
        if (ratio == 0) return color1;
        if (ratio == 1) return color2;
        return Color.argb(ProgressView.lerpChannel(Color.alpha(color1), Color.alpha(color2), ratio),
                ProgressView.lerpChannel(Color.red(color1), Color.red(color2), ratio),
                ProgressView.lerpChannel(Color.green(color1), Color.green(color2), ratio),
                ProgressView.lerpChannel(Color.blue(color1), Color.blue(color2), ratio));
    }

    /**
     * Linearly interpolates between {@code a} and {@code b}.
     */
    private static int lerpChannel(int a, int b, float t) {
        // Rounds to the nearest integer. Blending 0 and 255 at 0.5 gives round(127.5) = 128.
        return Math.round(a + (b - a) * t);
    }
    /**
     * Drawable used when the mode is circle.
     */
    class CircleDrawable extends BaseDrawable {

        /**
         * The time in ms the progress ring holds between sweep phases.
         */
        private int colorDuration;

        /**
         * The time in ms between animations across one full circle.
         */
        private int rotateDuration;

        /**
         * The time in ms between animations for sweep expanding and contracting.
         */
        private int sweepDuration;

        /**
         * The duration of the ring fill animation at the beginning of the loading drawable, in milliseconds.
         */
        private int holdDuration;

        /**
         * Interpolation between single rings when the ring color changes after each filling animation
         */
        private float ringSpacing;

        /**
         * The duration of the outro zoom animation.
         */
        private int stopDuration;

        /**
         * The start time of the fill or stop animation.
         */
        private long startTime;

        /**
         * The start time of the current phase.
         */
        private long stepStartTime;

        /**
         * The time of the last animation frame.
         */
        private long lastFrameTime;

        /**
         * The current start angle of the progress ring in degrees.
         */
        private float rotation;

        /**
         * The angle where the progress ring starts.
         */
        private float startAngle;

        /**
         * The angle in degrees the progress ring is swept between animations.
         */
        private float sweepBase;

        /**
         * The angle in degrees of the maximum sweep point
         */
        private float sweepSpan;

        /**
         * The sweep angle of the progress ring.
         */
        private float sweepAngle;

        /**
         * The inner inset of the progress ring. This is useful if the drawing has a border that shouldn't be covered
         * by the progress ring.
         */
        private int inset;

        /**
         * Whether the progress ring go from big to small or small to big in the first phase.
         */
        private boolean reverse;

        /**
         * An interpolator that is applied to expanding and contracting sweep animations.
         */
        private Interpolator interpolator;

        /**
         * The colors of the progress ring.
         */
        private int[] colors;

        /**
         * Theme colors used for ring fill
         */
        private int[] ringColors;

        /**
         * The index of the color to use in the color animation.
         */
        private int colorIndex;

        /**
         * The width of the progress ring in pixels.
         */
        private int strokeSize;
        /**
         * The secondary progress, between 0.0 and 1.0.
         */
        private float progress;

        /**
         * The current animation phase.
         */
        private int phase;

        /**
         * A rectangle for use with the paint methods.
         */
        private RectF arc;

        private Context context;
        private Paint paint;

        /**
         * The state of the animation.
         */
        private int state = 0;

        /**
         * Advances the animation by one frame.
         */
        private final Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                onTick();
            }
        };


        public CircleDrawable(Context context) {
            super();
            this.context = context;

            // Set defaults.
            setInset(0);
            setStartAngle(0);
            setPrimaryProgress(0.0F);
            setSweepAngle(0.0F);
            setSweepSpan(270.0F);
            setSweepBase(1.0F);
            // The pixel value passes through the constant switch in setStrokeSize2. It only
            // matches one of the four cases by coincidence, so the stroke normally ends up as the
            // 2 dp default.
            setStrokeSize2(dpToPx(context, 2.0F));
            setStrokeColors2(context.getResources().getColor(R.color.color_design_pink));
            setReverse(false);
            setTravelSpeed2(2);
            setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.decelerate_interpolator));
            setHoldDuration(400);
            setRingSpacing(0.5F);
            setStopDuration(400);

            // Fall back to default colors if none were set.
            if (colors == null) {
                colors = new int[]{-16737793};
            }
            // holdDuration is still 400 at this point (it is reset to 0 below), so ringColors is
            // always filled. A later setHoldDuration(> 0) therefore has colors for the fill rings.
            if (ringColors == null && holdDuration > 0) {
                // Ring colors are only needed when there is a hold duration.
                ringColors =
                        new int[]{-4860673, -2168068, -327682};
            }
            if (interpolator == null) {
                // Choose a decelerate interpolator instance as the default.
                interpolator = new DecelerateInterpolator();
            }
            setProgress2(0.0F);
            setSecondaryProgress2(0.0F);

            // These overwrite the setter defaults above. With holdDuration 0, start() skips the
            // ring fill and goes straight to the sweep phases, and stop() still shrinks out over
            // stopDuration.
            colorDuration = 200;
            holdDuration = 0;
            ringSpacing = 0;

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            arc = new RectF();
        }

        @Override
        public void draw(Canvas canvas) {
            drawFrame(canvas);
        }

        /**
         * Gets the current color from the {@link #colors} array. If the {@link #phase} is 3, the end of one color
         * and the beginning of the next color are blended.
         */
        private int getCurrentColor() {
            // A single color, or any phase other than 3, needs no blend. colors must hold at least
            // one entry for the index lookup.
            if (phase == 3 && colors.length != 1) {
                long uptimeMillis = SystemClock.uptimeMillis();
                // Fraction of colorDuration spent in phase 3, clamped to [0, 1]. With
                // colorDuration 200, 50 ms in gives 0.25.
                float colorProgress = Math.max(0.0F, Math.min(1.0F, (float) (uptimeMillis - stepStartTime) / colorDuration));

                // Index of the previous color, wrapping around. With three colors and colorIndex 0
                // it is 2. colorIndex has already been advanced at the end of phase 2, so phase 3
                // fades from the old color to the new one.
                int index = colorIndex == 0 ? colors.length : colorIndex;
                index -= 1;

                return ProgressView.blendColor(colors[index], colors[colorIndex], colorProgress);
            } else {
                return colors[colorIndex];
            }
        }

        private void drawFrame(Canvas canvas) {
            // state 0 is idle, 1 is ring fill (sweep arc drawn over the rings once phase >= 0), 3
            // is running, and 4 is the shrinking stop.
            if (state == 1) {
                Rect bounds = getBounds();
                // The center of the drawable (around which the progress ring rotation spins).
                float centerX = ((bounds.left + bounds.right)) / 2.0F;
                float centerY = ((bounds.top + bounds.bottom)) / 2.0F;
                float maxRadius = ((Math.min(bounds.width(), bounds.height()) - inset * 2)) / 2.0F;
                // Fraction of the fill animation taken by a single ring.
                float fillDurationFraction = 1 / (1 + ringSpacing * (ringColors.length + 2));
                long time = SystemClock.uptimeMillis();
                float percent = (float) (time - startTime) / holdDuration;
                float position = percent / fillDurationFraction;
                int steps = (int) Math.floor(position);
                float lastRadius = 0;
                // Walks from the newest ring (smallest radius) outwards to the oldest. Ring i has
                // radius min(1, (position - i) * ringSpacing) of maxRadius. For example, with
                // spacing 0.5 and position 2.4: ring 2 is at 0.2, ring 1 at 0.7 and ring 0 at 1.0
                // of maxRadius.
                for (int i = steps; i >= 0; i--) {
                    float radius = Math.min(1.0F, (position - i) * ringSpacing) * maxRadius;
                    boolean firstPoint = lastRadius == 0;
                    // Rings whose index is past the end of ringColors draw nothing but still set
                    // lastRadius. The next ring is then drawn as an annulus, so the center stays
                    // uncovered.
                    if (i < ringColors.length) {
                        if (firstPoint) {
                            // Draw a disk with the ring color and the current radius.
                            paint.setColor(ringColors[i]);
                            paint.setStyle(Paint.Style.FILL);
                            canvas.drawCircle(centerX, centerY, radius, paint);
                        } else {
                            // Draw a ring between the previous radius and the current one.
                            if (radius <= lastRadius) {
                                // Once a ring is clamped at maxRadius, every older ring gets the
                                // same radius, so nothing further out would be visible.
                                break;
                            }
                            // A stroke centred on the mean of the two radii, with width radius -
                            // lastRadius, covers exactly the band from lastRadius to radius. The
                            // variable holds a radius despite its name.
                            float meanDiameter = (lastRadius + radius) / 2f;
                            arc.set(centerX - meanDiameter, centerY - meanDiameter, centerX + meanDiameter, centerY + meanDiameter);
                            paint.setStrokeWidth(radius - lastRadius);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(ringColors[i]);
                            canvas.drawCircle(centerX, centerY, meanDiameter, paint);
                        }
                    }
                    lastRadius = radius;
                }
                // Phase -1 means the sweep animation has not begun yet. Only the rings are drawn
                // until ring 0 reaches full size (position * ringSpacing >= 1) or the hold time
                // runs out. With ringSpacing 0, 1 / ringSpacing is infinite and only the time test
                // can end it.
                if (phase == -1) {
                    // Start the running phases once the fill rings are done.
                    if (position >= 1 / ringSpacing || percent >= 1f) {
                        resetPhase();
                    }
                } else {
                    float radius = maxRadius - strokeSize / 2f;
                    arc.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                    paint.setStrokeWidth(strokeSize);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(getCurrentColor());
                    canvas.drawArc(arc, rotation, sweepAngle, false, paint);
                }
            } else if (state == 4) {
                // The stroke shrinks to zero over the stop duration.
                float stopStrokeWidth = (float) strokeSize * Math.max(0L, stopDuration - SystemClock.uptimeMillis() + startTime) / stopDuration;
                // Stroke shrinks linearly to 0 over stopDuration. For example, with strokeSize 6
                // px, stopDuration 400 and 100 ms elapsed it is 6 * 300 / 400 = 4.5 px. Once it
                // reaches 0 nothing is drawn, while advanceAnimation ends the state.
                if (stopStrokeWidth > 0) {
                    Rect bounds = getBounds();
                    // The center of the drawable (around which the progress ring rotation spins).
                    float centerX = (bounds.left + bounds.right) / 2.0F;
                    float centerY = (bounds.top + bounds.bottom) / 2.0F;
                    float radius = (Math.min(bounds.width(), bounds.height()) - inset * 2 - strokeSize) / 2.0F;
                    arc.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                    paint.setStrokeWidth(stopStrokeWidth);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(getCurrentColor());
                    canvas.drawArc(arc, rotation, sweepAngle, false, paint);
                }
            } else if (state != 0) {
                Rect bounds = getBounds();
                // The center of the drawable (around which the progress ring rotation spins).
                float centerX = (bounds.left + bounds.right) / 2.0F;
                float centerY = (bounds.top + bounds.bottom) / 2.0F;
                // Insets by half the stroke so the stroke stays inside the bounds. For a 100 x 80
                // box with inset 0 and a 6 px stroke the radius is (80 - 6) / 2 = 37.
                float radius = (Math.min(bounds.width(), bounds.height()) - inset * 2 - strokeSize) / 2.0F;
                arc.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
                paint.setStrokeWidth(strokeSize);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(getCurrentColor());
                canvas.drawArc(arc, rotation, sweepAngle, false, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Returns the secondary progress, between 0.0 and 1.0.
         */
        @Override
        public float getSecondaryProgress2() {
            return progress;
        }

        @Override
        public void setSecondaryProgress2(float secondaryProgress) {
            // Clamped to [0, 1]. A nonzero value starts the animation when it is stopped. Setting
            // 0 never stops it.
            float secondaryProgresss = Math.min(1.0F, Math.max(0.0F, secondaryProgress));
            if (progress != secondaryProgresss) {
                progress = secondaryProgresss;
                if (isRunning()) {
                    invalidateSelf();
                } else if (progress != 0.0F) {
                    start();
                }
            }
        }

        /**
         * Resets the rotation, sweep angle, color and phase to the start of the running animation.
         */
        private void resetPhase() {
            // lastFrameTime is reset so the first rotation step measures from now and not from an
            // older frame.
            lastFrameTime = SystemClock.uptimeMillis();
            stepStartTime = lastFrameTime;

            rotation = startAngle;
            colorIndex = 0;
            sweepAngle = reverse ? -sweepBase : sweepBase;
            phase = 0;
        }

        @Override
        public void start() {
            // The ring fill is played only when holdDuration > 0, and the shrinking stop only when
            // stopDuration > 0. Both methods do nothing if the drawable is already in the
            // requested running state.
            startInternal(holdDuration > 0);
        }

        @Override
        public void stop() {
            stopInternal(stopDuration > 0);
        }

        /**
         * Starts the animation if it is not already running.
         *
         * @param fill whether to start with the ring fill animation
         */
        private void startInternal(boolean fill) {
            if (!isRunning()) {
                // In the fill path, state is set to 1 before scheduleSelf so the override keeps
                // it. In the other path state is still 0, so scheduleSelf sets it to 3, because
                // holdDuration <= 0 here.
                if (fill) {
                    state = 1;
                    startTime = SystemClock.uptimeMillis();
                    phase = -1;
                } else {
                    resetPhase();
                }
                // Schedule the first frame with a delay of a single frame.
                scheduleSelf(tickRunnable, SystemClock.uptimeMillis() + 16L);
                invalidateSelf();
            }
        }

        /**
         * Updates the state so that next animation frame, the loading display will perform its exit animation.
         *
         * @param fillOutRing whether to play the stop animation or stop immediately
         */
        private void stopInternal(boolean fillOutRing) {
            if (isRunning()) {
                if (fillOutRing) {
                    // Restarting startTime makes both the shrink in drawFrame and the stopDuration
                    // timeout count from this call.
                    startTime = SystemClock.uptimeMillis();
                    if (state == 2) {
                        scheduleSelf(tickRunnable, SystemClock.uptimeMillis() + 16L);
                        invalidateSelf();
                    }
                    // The tick keeps running in state 4. advanceAnimation switches to state 0 once
                    // stopDuration has passed.
                    state = 4;
                } else {
                    state = 0;
                    unscheduleSelf(tickRunnable);
                    invalidateSelf();
                }
            }
        }

        @Override
        public boolean isRunning() {
            return state != 0;
        }

        @Override
        public void scheduleSelf(Runnable what, long when) {
            // This is the only place CircleDrawable leaves state 0 without fill. start() relies on
            // it to become running, so isRunning() turns true only after the first frame is
            // scheduled.
            if (state == 0) {
                // Scheduled without start(): pick the state from whether a fill is configured.
                state = holdDuration > 0 ? 1 : 3;
            }
            super.scheduleSelf(what, when);
        }

        private void onTick() {
            advanceAnimation();
        }

        /**
         * Advances the animation by one frame and schedules the next one while running.
         */
        private void advanceAnimation() {
            long currentFrameTime = SystemClock.uptimeMillis();
            // Rotation is based on elapsed time, not on frame count. With rotateDuration 1000 a 16
            // ms frame adds 16 * 360 / 1000 = 5.76 degrees. rotateDuration must be nonzero.
            float expectShiftDegrees = (currentFrameTime - lastFrameTime) * 360.0F / rotateDuration;
            if (reverse) {
                expectShiftDegrees = -expectShiftDegrees;
            }
            lastFrameTime = currentFrameTime;
            switch (phase) {
                case 0:
                    // A sweepDuration <= 0 skips the sweep animation: the phase jumps straight on
                    // with the base sweep.
                    if (sweepDuration <= 0) {
                        sweepAngle = reverse ? -sweepBase : sweepBase;
                        phase += 1;
                        rotation += expectShiftDegrees;
                        stepStartTime = currentFrameTime;
                    } else {
                        float progress = (float) (currentFrameTime - stepStartTime) / sweepDuration;
                        float end = reverse ? -sweepSpan : sweepSpan;
                        float base = reverse ? -sweepBase : sweepBase;
                        float interpolation = interpolator.getInterpolation(progress);
                        float currentSpan = end - base;
                        float currentSweepAngle = base + interpolation * currentSpan;
                        rotation += expectShiftDegrees;
                        sweepAngle = currentSweepAngle;
                        // The last frame may overshoot progress 1. The sweep is pinned to the end
                        // angle so the next phase starts from an exact value.
                        if (progress > 1) {
                            sweepAngle = end;
                            phase += 1;
                            stepStartTime = currentFrameTime;
                        }
                    }
                    break;

                case 1:
                    // Keep the sweep while rotating.
                    rotation += expectShiftDegrees;
                    long timedOffset = currentFrameTime - stepStartTime;
                    if (timedOffset > colorDuration) {
                        phase += 1;
                        stepStartTime = currentFrameTime;
                    }
                    break;

                case 2:
                    if (sweepDuration <= 0) {
                        sweepAngle = reverse ? -sweepBase : sweepBase;
                        phase += 1;
                        rotation += expectShiftDegrees;
                        stepStartTime = currentFrameTime;
                        colorIndex = (colorIndex + 1) % colors.length;
                    } else {
                        float progress = (float) (currentFrameTime - stepStartTime) / sweepDuration;
                        float end = reverse ? -sweepSpan : sweepSpan;
                        float base = reverse ? -sweepBase : sweepBase;
                        float span = end - base;
                        float interpolation = interpolator.getInterpolation(progress);
                        float prevDegrees = sweepAngle;
                        float currentSpan = end - base;
                        // Equals end - interpolation * (end - base): the sweep runs from sweepSpan
                        // back down to sweepBase. With base 1 and span 270 it is 270 at
                        // interpolation 0 and 1 at interpolation 1. Reverse mode uses the negated
                        // angles.
                        float currentSweepAngle = span - interpolation * currentSpan + base;
                        // Shrinking the sweep while advancing the start by the amount it shrank
                        // keeps the leading end of the arc moving at the plain rotation speed,
                        // while the trailing end catches up.
                        rotation += expectShiftDegrees + prevDegrees - currentSweepAngle;
                        sweepAngle = currentSweepAngle;
                        if (progress > 1) {
                            sweepAngle = base;
                            phase += 1;
                            stepStartTime = currentFrameTime;
                            // Advancing the color here, before phase 3, is what lets
                            // getCurrentColor blend from the previous index into this one.
                            colorIndex = (colorIndex + 1) % colors.length;
                        }
                    }
                    break;

                case 3:
                    // Keep the sweep while rotating and blending to the next color.
                    rotation += expectShiftDegrees;
                    timedOffset = currentFrameTime - stepStartTime;
                    if (timedOffset > colorDuration) {
                        phase = 0;
                        stepStartTime = currentFrameTime;
                    }
                    break;

                default:
                    break;
            }

            switch (state) {
                case 1:
                    // Transition into running once the fill has finished.
                    if (currentFrameTime - startTime > holdDuration) {
                        // If the rings never reached their end in drawFrame (for example, no frame
                        // was drawn), phase is still -1 and is reset here so the sweep can start.
                        state = 3;
                        if (phase == -1) {
                            resetPhase();
                        }
                    }
                    break;

                case 4:
                    // Stop once the stopping animation is finished.
                    if (currentFrameTime - startTime > stopDuration) {
                        // stopInternal(false) unschedules the tick and invalidates. Returning
                        // skips the reschedule below, which would otherwise move state 0 back to
                        // running through scheduleSelf.
                        stopInternal(false);
                        return;
                    }
                    break;

                default:
            }
            if (isRunning()) {
                scheduleSelf(tickRunnable, SystemClock.uptimeMillis() + 16L);
            }
            invalidateSelf();
        }

        @Override
        public int getMode() {
            return 1;
        }

        public void setInset(int inset) {
            this.inset = inset;
        }


        @Override
        public void setProgress2(float progress) {

        }
        @Override
        public float getProgress2() {
            return 1;
        }
        @Override
        public void setTravelSpeed2(int speed) {
            // Only 1 (slowest), 2 and 3 (fastest) are recognised. Any other value leaves the
            // current durations unchanged.
            if (speed == 1) {
                setRotateDuration(1200);
                setSweepDuration(700);
            } else if (speed == 2) {
                setRotateDuration(1000);
                setSweepDuration(600);
            } else if (speed == 3) {
                setRotateDuration(700);
                setSweepDuration(400);
            }
        }

        /**
         * The angle where the progress ring starts.
         */
        public void setStartAngle(float startAngle) {
            this.startAngle = startAngle;
        }

        /**
         * Has no effect.
         */
        public void setPrimaryProgress(float progress) {
        }

        /**
         * Sets the secondary progress value without range checks or redrawing.
         */
        public void setSweepAngle(float incrementX) {
            this.progress = incrementX;
        }

        /**
         * The angle in degrees of the maximum sweep point
         */
        public void setSweepSpan(float sweepSpan) {
            this.sweepSpan = sweepSpan;
        }

        /**
         * The angle in degrees the progress ring is swept between animations.
         */
        public void setSweepBase(float baseSweep) {
            this.sweepBase = baseSweep;
        }

        /**
         * The size of the progress ring.
         */
        @Override
        public void setStrokeSize2(int strokeSize) {
            // Only these four exact values pick a width of 1 to 4 dp. Every other value, including
            // a plain pixel width, gives 2 dp.
            switch (strokeSize) {
                case 65536:
                    this.strokeSize = dpToPx(context, 1.0F);
                    break;
                case 69632:
                    this.strokeSize = dpToPx(context, 2.0F);
                    break;
                case 69888:
                    this.strokeSize = dpToPx(context, 3.0F);
                    break;
                case 69904:
                    this.strokeSize = dpToPx(context, 4.0F);
                    break;
                default:
                    this.strokeSize = dpToPx(context, 2.0F);
            }

        }

        /**
         * To change the front of the ring color size, you can set multiple color
         *
         * @param colors
         */
        @Override
        public void setStrokeColors2(int... colors) {
            // The array is stored, not copied, so later changes by the caller show up in drawing.
            // It must hold at least one color.
            this.colors = colors;
        }

        /**
         * Whether the progress ring go from big to small or small to big in the first phase.
         */
        public void setReverse(boolean isReverse) {
            this.reverse = isReverse;
        }

        /**
         * The time in ms between animations across one full circle.
         */
        public void setRotateDuration(int milliseconds) {
            this.rotateDuration = milliseconds;
        }

        /**
         * The time in ms between animations for sweep expanding and contracting.
         */
        public void setSweepDuration(int milliseconds) {
            this.sweepDuration = milliseconds;
        }

        /**
         * An interpolator that is applied to expanding and contracting sweep animations.
         */
        public void setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
        }

        /**
         * The duration of the ring fill animation at the beginning of the loading drawable, in milliseconds.
         */
        public void setHoldDuration(int milliseconds) {
            this.holdDuration = milliseconds;
        }

        /**
         * Interpolation between single rings when the ring color changes after each filling animation
         */
        public void setRingSpacing(float spacing) {
            this.ringSpacing = spacing;
        }

        /**
         * The duration of the outro zoom animation.
         */
        public void setStopDuration(int milliseconds) {
            this.stopDuration = milliseconds;
        }
        @Override
        public float getMax2() {
            return 1;
        }
        @Override
        public void setMax2(float max) {
        }
        @Override
        public void setHasAnimation2(boolean hasAnimation) {
        }
        private int dpToPx(Context context, float dpValue) {

            float scale = context.getResources().getDisplayMetrics().density;
            // Rounds to the nearest pixel. 2 dp at density 2.75 gives (int) (5.5 + 0.5) = 6.
            return (int) (dpValue * scale + 0.5F);
        }


    }

    /**
     * Drawable used when the mode is line.
     */
    class BarDrawable extends BaseDrawable {


        private int travelDuration;
        private int strokeWidth;
        private int[] colors;
        private int state = 0;
        private float currentX;
        private float progress;
        private float secondaryFraction;
        /**
         * The current progress as a fraction of the max.
         */
        private float progressFraction;

        private int backColor;
        private float max = 1f;
        private int travelSpeed = 2;
        private int direction = 0;
        private int mode;
        /**
         * Schedules the next animation frame.
         */
        private final Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                onTick();
            }
        };

        private boolean hasAnimation = true;

        {
            progress = 0;
        }

        private RectF leftCap;
        private RectF rightCap;
        private Paint fillPaint;
        private Paint strokePaint;

        public BarDrawable(Context context) {
            super();

            // Set defaults.
            setStrokeSize2(dpToPx(context, 2));
            setStrokeColors2(context.getResources().getColor(R.color.color_design_pink));
            setBackColor(0xffdfdfdf);
            setTravelSpeed2(2);
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setStrokeWidth(strokeWidth);
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setAntiAlias(true);
            leftCap = new RectF();
            rightCap = new RectF();
        }

        private int dpToPx(Context context, float dpValue) {

            float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dpValue * scale + 0.5F);
        }

        @Override
        public void draw(Canvas canvas) {
            // Without animation the bar jumps to its value, and no tick is needed for it to
            // redraw.
            if (hasAnimation)
                drawFrame(canvas);
            else
                drawStatic(canvas);
        }

        /**
         * Draws one animation frame, advancing currentX towards the current progress and stopping once it is reached.
         */
        private void drawFrame(Canvas canvas) {
            Rect bounds = getBounds();
            int width = bounds.width(); // Get the widths and heights of the view, and fill out according to the proportion
            int height = bounds.height();
            float fraction = width * progressFraction;
            if (progressFraction == 0.0F) {
                currentX = 0.0f;
            } else {
                // Movement is counted per drawn frame, not per unit of time. travelSpeed is in
                // pixels per frame. For example, a 300 px bar at fraction 0.5 targets 150 px,
                // which takes 75 frames at speed 2. Lowering the progress snaps currentX back to
                // the new target at once.
                currentX += travelSpeed;
                boolean reachPoint = currentX > fraction;
                currentX = reachPoint ? fraction : currentX;
                // Reaching the target stops the tick. Later progress changes start it again from
                // setProgress2.
                if (reachPoint) {
                    stop();
                }
            }

            drawBar(width, height, canvas);
        }

        private void drawBar(int width, int height, Canvas canvas) {
            // Each end cap is drawn in a square of side height, so the rounded end has radius
            // height / 2 and the straight middle runs from radius to width - radius.
            float radius = height / 2.0F;

            leftCap.left = 0;
            leftCap.right = height;
            leftCap.top = 0;
            leftCap.bottom = height;
            rightCap.left = width - height;
            rightCap.right = width;
            rightCap.top = 0;
            rightCap.bottom = height;
            if (direction == 1) {  //反向绘制
                Log.i("progress", "curx:" + currentX + "  " + (width - currentX));
                if (currentX < radius && currentX >= 0) {
                    fillPaint.setColor(colors[0]);
                    strokePaint.setColor(colors[0]);
                    // With FILL style and useCenter false, a 180 degree arc fills the half disk
                    // cut off by its chord, which forms the rounded end.
                    canvas.drawArc(leftCap, 90, 180, false,
                            strokePaint);
                    canvas.drawRect(radius, 0, width - radius, height, fillPaint); //绘制中间的部分
                    canvas.drawArc(rightCap, -90, 180, false,
                            strokePaint);
                    strokePaint.setColor(backColor);
                    float percent = (width - currentX) / radius;
                    canvas.drawArc(leftCap, 90 * (2 - percent), 180 * percent, false,
                            strokePaint); //弧的底边
                } else if ((currentX > width - radius) && currentX <= width) {
                    fillPaint.setColor(backColor);
                    strokePaint.setColor(backColor);
                    canvas.drawArc(leftCap, 90, 180, false,
                            strokePaint);
                    canvas.drawRect(radius, 0, width - radius, height, fillPaint); //绘制中间的部分
                    canvas.drawArc(rightCap, -90, 180, false,
                            strokePaint);
                    strokePaint.setColor(colors[0]);
                    float percent = (width - currentX) / radius;
                    canvas.drawArc(rightCap, -90 * percent, 180 * percent, false,
                            strokePaint); //弧的底边
                } else {
                    fillPaint.setColor(colors[0]);
                    strokePaint.setColor(colors[0]);
                    canvas.drawRect(currentX, 0, width - radius, height, fillPaint); //绘制中间的部分
                    canvas.drawArc(rightCap, -90, 180, false,
                            strokePaint);
                    fillPaint.setColor(backColor);
                    strokePaint.setColor(backColor);
                    canvas.drawArc(leftCap, 90, 180, false,
                            strokePaint);
                    canvas.drawRect(radius, 0, currentX, height, fillPaint); //绘制中间的部分
                }

                if (currentX <= 0)
                    stop();//扫描完毕，停止updata.scan finished, stop update
            } else {   //正向绘制
                if (currentX < radius && currentX >= 0) {
                    fillPaint.setColor(backColor);
                    strokePaint.setColor(backColor);
                    canvas.drawArc(leftCap, 90, 180, false,
                            strokePaint);
                    canvas.drawRect(radius, 0, width - radius, height, fillPaint); //绘制中间的部分
                    canvas.drawArc(rightCap, -90, 180, false,
                            strokePaint);
                    fillPaint.setColor(colors[0]);
                    strokePaint.setColor(colors[0]);
                    // The filled part of the left cap is centred on 180 degrees. At percent 0.5 it
                    // runs from 135 to 225 degrees, and at percent 1 it covers the whole half
                    // disk.
                    float percent = currentX / radius;
                    canvas.drawArc(leftCap, 90 * (2 - percent), 180 * percent, false,
                            strokePaint); //弧的底边
                } else if ((currentX > width - radius) && currentX <= width) {
                    fillPaint.setColor(colors[0]);
                    strokePaint.setColor(colors[0]);
                    canvas.drawArc(leftCap, 90, 180, false,
                            strokePaint);
                    canvas.drawRect(radius, 0, width - radius, height, fillPaint); //绘制中间的部分
                    canvas.drawArc(rightCap, -90, 180, false,
                            strokePaint);
                    strokePaint.setColor(backColor);
                    // The background part of the right cap is centred on 0 degrees and shrinks as
                    // currentX nears width. At percent 0.5 it runs from -45 to 45 degrees.
                    float percent = (width - currentX) / radius;
                    canvas.drawArc(rightCap, -90 * percent, 180 * percent, false,
                            strokePaint); //弧的底边
                } else {
                    fillPaint.setColor(colors[0]);
                    strokePaint.setColor(colors[0]);
                    canvas.drawArc(leftCap, 90, 180, false,
                            strokePaint);
                    canvas.drawRect(radius, 0, currentX, height, fillPaint); //绘制中间的部分
                    fillPaint.setColor(backColor);
                    strokePaint.setColor(backColor);
                    canvas.drawRect(currentX, 0, width - radius, height, fillPaint); //绘制中间的部分
                    canvas.drawArc(rightCap, -90, 180, false,
                            strokePaint);
                }
                // Also stops when the bar is full, even if drawFrame did not reach its target
                // check.
                if (currentX >= width)
                    stop();//扫描完毕，停止updata.scan finished, stop update
            }

        }
        /**
         * When hasAnimation attribute is false draws the drawable, only drawing current state without updates and iterations
         */
        private void drawStatic(Canvas canvas) {
            Rect bounds = getBounds();
            int width = bounds.width(); // Get the widths and heights of the view, and fill out according to the proportion
            int height = bounds.height();
            currentX = width * progressFraction;
            drawBar(width, height, canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getMode() {
            // mode is not assigned in this class, so it stays 0, matching type 0 in setType.
            return mode;
        }

        @Override
        public float getProgress2() {
            return progress;
        }

        @Override
        public float getSecondaryProgress2() {
            return secondaryFraction;
        }

        @Override
        public synchronized void setProgress2(float progress) {
            this.progress = Math.min(max, Math.max(0, progress));
            // Progress is clamped to [0, max] before it is divided. With max 0 the fraction is 0 /
            // 0 (NaN), the change test below fails, and the stored fraction stays as it was.
            // Changes below 0.001 (1 px on a 1000 px bar) are ignored.
            float progressFraction = this.progress / max;
            // Only redraw when the fraction changes noticeably.
            if (Math.abs(this.progressFraction - progressFraction) > 0.001f) {
                this.progressFraction = progressFraction;
                if (hasAnimation) {
                    if (isRunning()) {
                        invalidateSelf();
                    } else {
                        if (this.progressFraction != 0.0F) {
                            start();
                        }
                    }
                } else {
                    invalidateSelf();
                }
            }
        }

        @Override
        public synchronized void setMax2(float max) {
            // Negative values become 0. Changing max does not rescale the stored progress or
            // fraction; they are updated on the next setProgress2.
            if (max < 0) {
                max = 0;
            }
            if (max != this.max) {
                this.max = max;
            }
        }

        @Override
        public float getMax2() {
            return max;
        }

        @Override
        public void setHasAnimation2(boolean hasAnimation) {
            this.hasAnimation = hasAnimation;
        }

        @Override
        public void setTravelSpeed2(int m) {
            this.travelSpeed = m;
        }

        @Override
        public void setStrokeSize2(int m) {
            this.strokeWidth = m;
        }

        public void setBackColor(int backColor) {
            this.backColor = backColor;
        }

        @Override
        public void setSecondaryProgress2(float secondaryProgress) {
            // Clamped to [0, 1]. A nonzero value starts the tick when it is stopped.
            float secondaryProgresss = Math.min(1.0F, Math.max(0.0F, secondaryProgress));
            if (secondaryFraction != secondaryProgresss) {
                secondaryFraction = secondaryProgresss;
                if (isRunning()) {
                    invalidateSelf();
                } else {
                    if (secondaryFraction != 0.0F) {
                        start();
                    }
                }

            }
        }

        @Override
        public void setStrokeColors2(int... colors) {
            this.colors = colors;
        }

        @Override
        public void start() {
            startInternal(false);
        }

        @Override
        public void stop() {
            stopInternal(false);
        }

        /**
         * Starts the animation if it is not already running.
         *
         */
        private void startInternal(boolean fill) {
            if (!isRunning()) {
                if (fill) {
                    state = 1;
                }
                // Always ends in state 2, whatever `fill` is. Because state is nonzero, the
                // scheduleSelf override leaves it unchanged.
                state = 2;
                scheduleSelf(tickRunnable, SystemClock.uptimeMillis() + 16L);
                invalidateSelf();
            }
        }

        /**
         * Stops the animation and removes the scheduled frame.
         *
         */
        private void stopInternal(boolean fillOutRing) {
            // The bar has no exit animation: stopping is immediate.
            if (isRunning()) {
                state = 0;
                unscheduleSelf(tickRunnable);
                invalidateSelf();
            }
        }

        @Override
        public boolean isRunning() {
            return state != 0;
        }

        @Override
        public void scheduleSelf(Runnable what, long when) {
            if (state == 0) {
                // Scheduled without start(): mark the drawable as running.
                state = travelDuration > 0 ? 1 : 3;
            }
            super.scheduleSelf(what, when);
        }

        /**
         * The bar's movement happens in draw. This tick only keeps requesting frames until stop()
         * sets state 0.
         */
        private void onTick() {
            // Keep scheduling frames while running.
            if (state != 0) {
                scheduleSelf(tickRunnable, SystemClock.uptimeMillis() + 16L);
                invalidateSelf();
            }
        }

    }

    /**
     * Base class for ProgressDrawables.
     */
    abstract class BaseDrawable extends Drawable implements Animatable {
        public BaseDrawable() {
        }

        /**
         * Returns 1 for the circle and 0 for the bar. ProgressView uses this to decide whether
         * visibility and attach events start and stop the animation.
         */
        public abstract int getMode();
        public abstract void setProgress2(float progress);

        public abstract float getProgress2();

        public abstract float getSecondaryProgress2();

        public abstract void setSecondaryProgress2(float progress);

        public abstract void setStrokeSize2(int strokeSize);

        public abstract void setStrokeColors2(int... colors);

        public abstract void setTravelSpeed2(int speed);

        public abstract void setMax2(float max);

        public abstract float getMax2();

        public abstract void setHasAnimation2(boolean hasAnimation);
    }
}
