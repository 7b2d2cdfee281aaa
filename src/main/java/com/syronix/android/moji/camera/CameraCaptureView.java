/*
 * Draws a round shutter button and turns touches into capture events for a CaptureListener. A
 * single-finger press from idle shrinks the animated radius and, in continuous mode, schedules a
 * long-press check that starts burst shooting. Release plays a grow-back animation whose listener
 * fires the capture in single mode or stops the burst in continuous mode, then returns to idle
 * when the animation ends. All the state moves IDLE → BUTTON_DOWN → BUTTON_RELEASE → IDLE, and the
 * touch handler, the animator listener and the posted runnable all read that same field.
 */
package com.syronix.android.moji.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class CameraCaptureView extends View {

    private static final String TAG = "CameraCaptureView";

    /**
     * Public mode constants are compared against mode by isSingleMode and isContinuousMode; mode
     * starts as single.
     */
    public static final int MODE_SINGLE = 0;
    public static final int MODE_CONTINUOUS = 1;
    private int mode = MODE_SINGLE;

    private static final int STATE_IDLE = 1;
    private static final int STATE_BUTTON_DOWN = 2;
    private static final int STATE_BUTTON_RELEASE = 3;

    private float outerRadius;
    private float radius;

    private int state = STATE_IDLE;
    /**
     * True only between the long-press runnable firing and the release that stops the burst.
     */
    private boolean continuousShooting = false;

    private Paint paint;

    private CameraCaptureLayout.CaptureListener captureListener;
    private Bitmap iconBitmap;

    private Bitmap normalBitmap;

    public CameraCaptureView(Context context) {
        super(context);
    }

    public void setCaptureLisenter(CameraCaptureLayout.CaptureListener captureListener) {
        this.captureListener = captureListener;
    }

    /**
     * Reports the shot to the listener first, then sends the view's click event for accessibility
     * and click listeners.
     */
    public void capture() {
        if (captureListener != null) {
            captureListener.onCaptureFinished();
        }

        performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(normalBitmap, 0, 0, paint);
        // The icon is scaled into the middle five sevenths of the view, e.g. a 140 px square view
        // maps it to the rectangle 20..120 on both axes.
        canvas.drawBitmap(iconBitmap, null, new RectF((float) getWidth() / 7, (float) getHeight() / 7, (float) getWidth() * 6 / 7, (float) getHeight() * 6 / 7), paint);
    }

    private boolean isSingleMode() {
        return mode == MODE_SINGLE;
    }

    private boolean isContinuousMode() {
        return mode == MODE_CONTINUOUS;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a one-finger down can start a press; touches are always consumed so the UP
                // event still reaches this view.
                if (event.getPointerCount() > 1) {
                    break;
                }
                if (state == STATE_IDLE) {
                    onPress();
                }
                break;
            case MotionEvent.ACTION_UP:
                onRelease();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void onRelease() {
        switch (state) {
            // Reached when UP arrives without an accepted press, so the radius is only restored,
            // with no listener and no capture.
            case STATE_IDLE:
                removeCallbacks(longPressRunnable);
                // Animates toward three quarters of outerRadius through the midpoint, e.g. radius
                // 80 and outerRadius 120 give 80 → 85 → 90.
                ValueAnimator animator = createRadiusAnimator(radius, (radius + outerRadius * 0.75f) / 2, outerRadius * 0.75f);
                animator.start();
                break;
            case STATE_BUTTON_DOWN:
                removeCallbacks(longPressRunnable);
                // A release before the long-press timeout still cancels the runnable, so
                // continuousShooting stays false and the start callback takes no capture in
                // continuous mode.
                state = STATE_BUTTON_RELEASE;
                 animator = createRadiusAnimator(radius, (radius + outerRadius * 0.75f) / 2, outerRadius * 0.75f);
                 animator.addListener(animatorListener);
                 animator.start();
                 break;
            default:
                break;
        }
    }

    private AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // The state check ignores ends from the press and idle animators, which have no
            // listener, and snaps the radius in case a cancel stopped short.
            if (state == STATE_BUTTON_RELEASE) {
                state = STATE_IDLE;
                radius = outerRadius * 0.75f;
                removeCallbacks(longPressRunnable);
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if (state == STATE_BUTTON_RELEASE) {
                if (isSingleMode()) {
                    capture();
                } else if (isContinuousMode() && continuousShooting) {
                    Log.d(TAG, "手动停止连拍");
                    continuousShooting = false;
                    if (captureListener != null) {
                        captureListener.onContinuePicturesChanged(false);
                    }
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled release animation finishes like a normal one so the state cannot stay
            // stuck in BUTTON_RELEASE.
            onAnimationEnd(animation);
        }
    };

    private void onPress() {
        if (state == STATE_IDLE) {
            state = STATE_BUTTON_DOWN;
            if (isSingleMode()) {
                // Shrinks to 80% of the current radius over 100 ms, e.g. 100 → 90 → 80.
                ValueAnimator animator = createRadiusAnimator(radius, radius * 0.9f, radius * 0.8f);
                animator.start();
            } else if (isContinuousMode()) {
                ValueAnimator animator = createRadiusAnimator(radius, radius * 0.9f, radius * 0.8f);
                animator.start();
                // Burst shooting starts only if the finger is still down after the system
                // long-press timeout; onRelease removes this callback otherwise.
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
            }
        }
    }

    private ValueAnimator createRadiusAnimator(float before, float middle, float after) {
        final ValueAnimator animator = ValueAnimator.ofFloat(before, middle, after);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Every frame writes the shared radius field and requests a redraw.
                radius = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(100);
        return animator;
    }

    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Rechecks the state because the release may already have moved it on before the delay
            // ran out.
            if (state == STATE_BUTTON_DOWN && isContinuousMode()) {
                Log.d(TAG, "手动开始连拍");
                continuousShooting = true;
                if (captureListener != null) {
                    captureListener.onContinuePicturesChanged(true);
                }
            }
        }
    };
}
