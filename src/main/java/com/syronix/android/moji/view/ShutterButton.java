/*
 * A camera shutter widget draws a round button bitmap with a gradient ring, turns touches into
 * picture and recording commands, and reports them through ShutterListener. Press changes reach
 * drawableStateChanged, which calls handleShutter on press and onPressReleased on release; a long
 * click can start recording in NORMAL mode. A small state machine (NORMAL, RECORDING, PAUSE)
 * decides whether the next action starts, pauses, stops or resumes. progressAnimator counts
 * elapsed milliseconds into progress, and onDraw turns that count and the recorded pause points
 * into ring arcs. The animators are built in onSizeChanged, so any recording call needs a
 * completed layout first.
 */
package com.syronix.android.moji.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.syronix.android.common.R;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.modeui.PreviewLayout.CaptureMode;

import java.util.ArrayList;
import java.util.List;

public class ShutterButton extends ImageView {

    private static final String TAG = "ShutterButton";
    /**
     * Minimum gap in milliseconds between two accepted picture releases; with the last action at
     * 800 ms, a release at 1000 ms (gap 200) is ignored.
     */
    private static final int PIC_MIN_DUR_MS = 300;
    private ShutterListener listener;
    private CaptureMode uiMode;
    private Bitmap bitmap;
    private Rect buttonRect, drawRect, bitmapSrcRect;
    private Paint bitmapPaint, ringPaint;
    private RectF animRect;
    private LinearGradient progressGradient;
    private RectF outerBounds;
    private RectF innerBounds;
    private ValueAnimator ringAnimator;
    private ValueAnimator progressAnimator;
    private PaintFlagsDrawFilter drawFilter;
    private PorterDuffXfermode clearMode;
    /**
     * Extra radius added to the inner ring, animated from 0 up to the gap between the inner and
     * outer circles.
     */
    private float ringExpansion;
    /**
     * Set when a long click is seen and cleared on release, detach or focus loss; onPressReleased
     * uses it to tell a held burst from a tap.
     */
    private boolean longPressed;
    private boolean shrinkOnPress;
    private boolean continuePictures;
    /**
     * Time of the last recording start or resume, or of the last accepted picture; the 300 ms and
     * 1000 ms guards compare against it.
     */
    private long lastActionTime;
    private boolean wasPressed;
    private boolean countDownEnabled;

    /**
     * PAUSE is only entered from the VIDEO branch of pauseRecording; other modes go straight back
     * to NORMAL when they stop.
     */
    private enum ShutterState {
        NORMAL,
        RECORDING,
        PAUSE,
    }

    private ShutterState state = ShutterState.NORMAL;
    /**
     * Progress value, in milliseconds, recorded each time progressAnimator pauses; drawProgress
     * uses the last two entries to bound the newest segment.
     */
    private List<Integer> pausePoints;
    /**
     * Elapsed recording time in milliseconds, because progressAnimator runs from 0 to maxProgress
     * over maxProgress milliseconds.
     */
    private int progress = 0;
    /**
     * Default 60000 gives a 60-second recording limit, since the animator duration equals this
     * value in milliseconds.
     */
    private int maxProgress = 60000;
    private final float startAngle = -90.f;
    private boolean lockWhenChange; //true时，不可交互


    /**
     * Runs whenever progressAnimator ends, whether it reaches maxProgress or end() or cancel() is
     * called. Callers that set state to NORMAL before ending the animator get no callback from
     * here. In RECORDING it reports a stop; in PAUSE it reports a cancel.
     */
    private AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Setting NORMAL first also makes the nested progressAnimator.end() call fall through
            // both branches.
            if (state == ShutterState.RECORDING) {
                state = ShutterState.NORMAL;
                ringAnimator.reverse();
                progressAnimator.end();
                stopFlash();
                pausePoints.clear();
                if (listener != null) {
                    listener.onRecordStop(uiMode);
                }
            } else if (state == ShutterState.PAUSE) {
                Log.d(TAG, "onAnimationCancel : " + progress);
                state = ShutterState.NORMAL;
                ringAnimator.reverse();
                progressAnimator.end();
                stopFlash();
                pausePoints.clear();
                if (listener != null) {
                    listener.onRecordCancel(uiMode);
                }
            }
        }
    };
    private boolean flashing;
    private int flashAlpha = 255;

    /**
     * Toggles the flash alpha between 255 and 128 and redraws; drawProgress reposts it, so the red
     * segment blinks only while progress drawing keeps running.
     */
    private Runnable flashRunnable = new Runnable() {
        @Override
        public void run() {
            if (flashAlpha == 255) {
                flashAlpha = 128;
            } else {
                flashAlpha = 255;
            }
            invalidate();
        }
    };

    public ShutterButton(Context context) {
        this(context, null);
    }

    public ShutterButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShutterButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ShutterButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Restores the saved capture mode, sets up the paints and rectangles, and registers the touch
     * listeners. Sizes and animators stay unset until onSizeChanged.
     */
    private void initView() {
        uiMode = CaptureMode.fromCode(PrefsManager.getInstance(getContext())
                .getIntOrDefault("key_aiphoto_mode", CaptureMode.NORMAL.getCode(), PrefsManager.PrefsType.SETTING));
        setUIMode(uiMode);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);  //画笔
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ImageFileUtils.dpToPx(getContext(), 6.0F));// 设置圆环的宽度
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);
        // A software layer keeps the CLEAR draw in drawProgress erasing only this view's own
        // pixels.
        setLayerType(LAYER_TYPE_SOFTWARE, bitmapPaint);

        buttonRect = new Rect();
        drawRect = new Rect();
        animRect = new RectF();

        outerBounds = new RectF();
        innerBounds = new RectF();
        ringExpansion = 0;
        // Registering a listener makes the view clickable, so touches set the pressed state that
        // drawableStateChanged reacts to.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Returning true consumes the long click, so the release is not also reported as a click.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longPressed = true;
                // continuePictures is true for NORMAL mode through setUIMode, so by default only
                // NORMAL mode starts a held recording here.
                if (continuePictures && listener != null) {
                    listener.onLongPress(true);
                    if (uiMode == CaptureMode.NORMAL) {
                        handleLongPress(true);
                    }
                    return true;
                }
                return false;
            }
        });
        pausePoints = new ArrayList<>();

        clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        Log.d(TAG, "init");
    }

    public void setShutterListener(ShutterListener listener) {
        this.listener = listener;
    }

    public void setContinuePictures(boolean continuePictures) {
        this.continuePictures = continuePictures;
    }

    /**
     * The progressAnimator update listener calls this; postInvalidate schedules the redraw that
     * turns the value into arcs.
     */
    private void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * The running animator keeps its old range; the new value is applied at the next
     * startRecording, but arcs drawn now are already scaled against it.
     */
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        postInvalidate();
    }

    /**
     * 设置为不可交互
     */
    public void setLockWhenChange(boolean lockWhenChange) {
        this.lockWhenChange = lockWhenChange;
    }

    /**
     * Resets the timing guard and picks press shrinking and burst support; both are true only in
     * NORMAL mode.
     */
    public void setUIMode(CaptureMode uiMode) {
        this.uiMode = uiMode;
        lastActionTime = 0;
        if(uiMode == CaptureMode.NORMAL){
            this.shrinkOnPress = true;
        }else{
            this.shrinkOnPress = false;
        }
        setContinuePictures(uiMode == CaptureMode.NORMAL);
    }

    public CaptureMode getUIMode() {
        return uiMode;
    }

    public boolean isRecording() {
        return state == ShutterState.RECORDING;
    }

    /**
     * Leaves bitmap null, so onDraw draws nothing until onAttachedToWindow decodes it again.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        clearMode = null;
    }

    /**
     * 设置用于展示圆形的form
     */
    private void setDrawable(int formRes) {
        // The source rectangle covers the whole decoded bitmap so it scales into drawRect.
        this.bitmap = BitmapFactory.decodeResource(getResources(), formRes);
        bitmapSrcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged " + w + "x" + h + ",old:" + oldw + "x" + oldh);
        if (state == ShutterState.NORMAL) {
            // The bitmap fills the central 52 percent of each side; a 200 px width gives insets of
            // 48 and spans 48 to 152.
            int horizontalInset = Math.round(0.24f * w);
            int verticalInset = Math.round(0.24f * h);
            buttonRect.set(horizontalInset, verticalInset, w - horizontalInset, h - verticalInset);
        } else {
            int horizontalInset = Math.round(0.24f * w);
            int verticalInset = Math.round(0.24f * h);
            buttonRect.set(horizontalInset, verticalInset, w - horizontalInset, h - verticalInset);
        }
        int x = w / 2, y = h / 2;

        // For w = 200: stroke 12 and inset 28, so outerBounds is 6 to 194 (width 188) and
        // innerBounds 34 to 166 (width 132). The ring animation then grows from 0 to (188 - 132) /
        // 2 = 28.
        int strokeWidth = (int) (0.06f * w);
        int inset = (int) (0.14f * w);

        ringPaint.setStrokeWidth(strokeWidth);
        //外圆
        outerBounds.set(strokeWidth / 2, strokeWidth / 2, w - strokeWidth / 2, h - strokeWidth / 2);
        //内圆
        innerBounds.set(inset + strokeWidth / 2, inset + strokeWidth / 2, w - inset - strokeWidth / 2, h - inset - strokeWidth / 2);

        // A new animator is built on each size change; startRecording and resetProgress use it
        // without null checks.
        ringAnimator = ValueAnimator.ofFloat(0, (outerBounds.width() - innerBounds.width()) / 2.f);
        ringAnimator.setDuration(150);
        ringAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ringExpansion = (float) animation.getAnimatedValue();
                postInvalidate();
            }
        });

        // Range and duration are set again in startRecording, so only the linear interpolator
        // matters here.
        progressAnimator = ValueAnimator.ofInt(0, maxProgress);
        progressAnimator.setInterpolator(new LinearInterpolator());

        // A horizontal gradient through the vertical centre, shared by the idle ring and the
        // progress arcs.
        progressGradient = new LinearGradient(0, y, w,
                y, 0xFF678BFF, 0xFFFF2F75, Shader.TileMode.CLAMP);
    }

    /**
     * Programmatic trigger. In NORMAL mode it takes a picture at once, with no debounce; other
     * modes go through handleShutter without a countdown.
     */
    public void performShutter() {
        if (listener == null) {
            return;
        }

        if (uiMode == CaptureMode.NORMAL) {
            listener.onTakePicture(false);
        } else {
            handleShutter(false, false);
        }
    }

    /**
     * NORMAL mode is ready whenever the view is enabled; recording modes are ready only while
     * idle.
     */
    public boolean isShutterReady() {
        if (!isEnabled()) {
            return false;
        }

        if (uiMode == CaptureMode.NORMAL) {
            return true;
        } else {
            return state == ShutterState.NORMAL;
        }
    }

    public void setCountDownEnabled(boolean countDownEnabled) {
        this.countDownEnabled = countDownEnabled;
    }

    /**
     * Detects press transitions by comparing against wasPressed. A press runs handleShutter with
     * the countdown allowed; a release runs onPressReleased.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Returning here leaves wasPressed and longPressed unchanged while the view is disabled.
        if(!isEnabled()){
            Log.d(TAG, "drawableStateChanged is not enabled return");
            return;
        }
        Log.d(TAG, "drawableStateChanged " + isPressed() + "," + isActivated() + "," + isFocused());
        boolean pressed = isPressed();
        if (wasPressed != pressed) {
            if (pressed) {
                handleShutter(true, false);
            } else {
                onPressReleased();
            }
        }
        wasPressed = pressed;
        // Clearing on release stops a later release from being taken as the end of a held burst.
        if (!pressed) {
            longPressed = false;
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow ");
        // The bitmap and clear mode are created again on every attach because detaching recycles them.
        setDrawable(R.drawable.shutter_bottom);
        clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged " + hasFocus);
        // Losing focus while recording calls handleShutter with cancel true, which skips the 1000
        // ms guard: VIDEO pauses, while GIF, AIVIDEO and NORMAL stop.
        if(!hasFocus){
            if(isRecording()){
                handleShutter(false,true);
            }
            longPressed = false;
        }
    }

    /**
     * Frees the bitmap, stops both animators and returns to NORMAL.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow ");
        recycle();
        // Cancelling a running progressAnimator still calls animatorListener, and state is reset
        // only afterwards.
        if (ringAnimator != null) {
            ringAnimator.cancel();
        }
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        if (pausePoints != null) {
            pausePoints.clear();
        }
        longPressed = false;
        state = ShutterState.NORMAL;
    }

    /**
     * Does nothing while lockWhenChange is set, so state stays NORMAL. Otherwise it grows the ring
     * and runs progress from 0 to maxProgress at one unit per millisecond.
     */
    private void startRecording(long nowTime) {
        if(lockWhenChange){
            return;
        }
        state = ShutterState.RECORDING;
        ringAnimator.start();
        // Reapplied on each start because discardLastSegment may have shortened the range and
        // duration.
        progressAnimator.setIntValues(0, maxProgress);
        progressAnimator.setDuration(maxProgress);
        progressAnimator.removeAllListeners();
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (state == ShutterState.RECORDING) {
                    setProgress((int) animation.getAnimatedValue());
                }
            }
        });
        progressAnimator.addListener(animatorListener);

        // Each pause stores the current progress as a segment boundary for drawing and discarding.
        progressAnimator.addPauseListener(new Animator.AnimatorPauseListener() {
            @Override
            public void onAnimationPause(Animator animation) {
                Log.d(TAG, "onAnimationPause : " + progress);
                pausePoints.add(progress);
            }

            @Override
            public void onAnimationResume(Animator animation) {

            }
        });
        progressAnimator.start();
        lastActionTime = nowTime;
        if (listener != null) {
            listener.onRecordStart(uiMode, false);
        }
    }

    /**
     * VIDEO pauses and keeps its segments. GIF and AIVIDEO stop and report it, unless cancel is
     * false and less than 1000 ms have passed; NORMAL mode stops with no time check. Stopping sets
     * NORMAL before progressAnimator.end(), so animatorListener reports nothing more.
     */
    private void pauseRecording(long nowTime, boolean cancel) {
        if (uiMode == CaptureMode.VIDEO) {
            // Started at 5000 ms and pressed again at 5600 ms: the gap of 600 is under 1000, so
            // nothing changes.
            if (!cancel && nowTime - lastActionTime < 1000) {
            } else {
                state = ShutterState.PAUSE;
                progressAnimator.pause();
                if (listener != null) {
                    listener.onRecordPause(uiMode);
                }
            }
        } else if (uiMode == CaptureMode.GIF || uiMode == CaptureMode.AIVIDEO) {
            if (!cancel && nowTime - lastActionTime < 1000) {
                return;
            }
            state = ShutterState.NORMAL;
            ringAnimator.end();
            ringExpansion = 0;
            progressAnimator.end();
            if (listener != null) {
                listener.onRecordStop(uiMode);
            }
        } else {
            if (uiMode == CaptureMode.NORMAL) {
                state = ShutterState.NORMAL;
                ringAnimator.end();
                ringExpansion = 0;
                progressAnimator.end();
                if (listener != null) {
                    listener.onRecordStop(uiMode);
                }
            }
        }
    }

    /**
     * Only VIDEO can resume. The animator resumes if paused; if a discard cancelled it, the
     * animator restarts from the shortened range.
     */
    private void resumeRecording(long nowTime) {
        if (uiMode == CaptureMode.VIDEO) {
            stopFlash();
            state = ShutterState.RECORDING;
            if (progressAnimator.isPaused()) {
                progressAnimator.resume();
            } else {
                progressAnimator.start();
            }
            lastActionTime = nowTime;
            if (listener != null) {
                listener.onRecordStart(uiMode, true);
            }
        }
    }

    /**
     * Reads the countdown setting on each call. When countdown is enabled on the view, allowed by
     * the caller and set above zero, non-NORMAL modes ask the listener for a countdown instead of
     * changing state.
     */
    private void handleShutter(boolean countDownEnabledIn, boolean cancel) {
        boolean countDownOn = PrefsManager.getInstance(this.getContext()).getInt("key_count_down", PrefsManager.PrefsType.SETTING) > 0;
        if (this.countDownEnabled && countDownEnabledIn && countDownOn && listener != null) {
            if (uiMode != CaptureMode.NORMAL) {
                listener.onCountDown();
                return;
            }
        }
        long nowTime = System.currentTimeMillis();
        // In NORMAL state a press starts recording only in recording modes; a NORMAL-mode picture
        // is taken on release instead.
        switch (state) {
            case NORMAL:
                if (uiMode == CaptureMode.GIF ||
                        uiMode == CaptureMode.VIDEO ||
                        uiMode == CaptureMode.AIVIDEO) {
                    startRecording(nowTime);
                }
                break;
            case RECORDING:
                pauseRecording(nowTime, cancel);
                break;
            case PAUSE:
                resumeRecording(nowTime);
                break;
        }
    }

    /**
     * Long-press path for NORMAL mode: the first call starts a recording and the next one stops
     * it.
     */
    private void handleLongPress(boolean pressed) {
        long nowTime = System.currentTimeMillis();
        switch (state) {
            case NORMAL:
                if (uiMode == CaptureMode.NORMAL) {
                    startRecording(nowTime);
                }
                break;
            case RECORDING:
                if (uiMode == CaptureMode.NORMAL) {
                    pauseRecording(nowTime, false);
                }
                break;
        }
    }

    /**
     * NORMAL mode only. A release takes a picture unless a held burst is recording, in which case
     * it ends the burst.
     */
    private void onPressReleased() {
        if (uiMode == CaptureMode.NORMAL) {
            if (!continuePictures || state != ShutterState.RECORDING) {
                long nowTime = System.currentTimeMillis();
                // Picture releases closer than PIC_MIN_DUR_MS to the last accepted one are
                // dropped.
                if (nowTime - lastActionTime > PIC_MIN_DUR_MS) {
                    lastActionTime = nowTime;
                } else {
                    return;
                }
                if (listener != null) {
                    listener.onTakePicture(true);
                }
            } else if (longPressed && listener != null) {
                listener.onLongPress(false);
                handleLongPress(false);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap is null before attach and after detach; nothing is drawn then.
        if (bitmap == null) {
            return;
        }
        int saveCount = canvas.getSaveCount();
        canvas.save();
        if (state == ShutterState.NORMAL) {
            drawIdle(canvas);
        } else if (state == ShutterState.RECORDING || state == ShutterState.PAUSE) {
            drawProgress(canvas);
        }
        canvas.restoreToCount(saveCount);
    }

    /**
     * Draws the bitmap, shrunk by 6 percent per side while pressed in NORMAL mode, with a full
     * gradient ring at the current expansion.
     */
    private void drawIdle(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        drawRect.set(buttonRect);
        if (shrinkOnPress && isPressed()) {
            drawRect.inset((int) (0.06f * buttonRect.width()), (int) (0.06f * buttonRect.height()));
        }
        canvas.drawBitmap(bitmap, bitmapSrcRect, drawRect, bitmapPaint);
        ringPaint.setShader(progressGradient);
        animRect.set(innerBounds);
        // Negative insets grow the rectangle outward by ringExpansion.
        animRect.inset(-ringExpansion, -ringExpansion);
        canvas.drawArc(animRect, 0, 360F, false, ringPaint);
    }

    /**
     * Draws, in order, a grey track, the gradient for finished segments, the newest segment (red
     * and blinking when flashing), and grey tick marks at the pauses. It then clears the inside of
     * the ring and draws the bitmap on top.
     */
    private void drawProgress(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        drawRect.set(buttonRect);
        if (shrinkOnPress && isPressed()) {
            drawRect.inset((int) (0.06f * buttonRect.width()), (int) (0.06f * buttonRect.height()));
        }
        animRect.set(innerBounds);
        animRect.inset(-ringExpansion, -ringExpansion);

        //先画一遍完整的灰色外轮廓
        ringPaint.setColor(0xFFEDEDED);
        ringPaint.setShader(null);
        canvas.drawArc(animRect, -90F, 360F, false, ringPaint);
        // These hold progress values in milliseconds, not angles. With no pauses both equal
        // progress, so the gradient covers 0 to progress and the second arc has zero sweep.
        int startAngle = progress;
        int sweepAngle = progress;

        // With pauses at 15000 and 30000 and maxProgress 60000, the first arc sweeps 90 degrees
        // from the top and the newest segment spans the next 90 degrees.
        if (pausePoints.size() > 1) {
            startAngle = pausePoints.get(pausePoints.size() - 2);
            sweepAngle = pausePoints.get(pausePoints.size() - 1);
        } else if (pausePoints.size() > 0) {
            startAngle = 0;
            sweepAngle = pausePoints.get(pausePoints.size() - 1);
        }
        ringPaint.setShader(progressGradient);
        canvas.drawArc(animRect, -90F, (startAngle * 1.f / maxProgress) * 360F, false, ringPaint);
        // Flashing highlights only the last closed segment between its two pause points.
        if (flashing) {
            ringPaint.setColor(0xFFFC3957);
            ringPaint.setAlpha(flashAlpha);
            ringPaint.setShader(null);
            canvas.drawArc(animRect, -90F + (startAngle * 1.f / maxProgress) * 360F, ((sweepAngle - startAngle) * 1.f / maxProgress) * 360F, false, ringPaint);
            // Only one toggle is pending at a time, set 500 ms after the latest draw.
            removeCallbacks(flashRunnable);
            postDelayed(flashRunnable, 500);
        } else {
            canvas.drawArc(animRect, -90F + (startAngle * 1.f / maxProgress) * 360F, ((progress - startAngle) * 1.f / maxProgress) * 360F, false, ringPaint);
        }
        float strokeWidth = ringPaint.getStrokeWidth();
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setStrokeWidth(ImageFileUtils.dpToPx(getContext(), 1.0F));
        // Each tick is a 1-degree filled wedge reaching half a stroke beyond the ring; the CLEAR
        // pass below removes its inner part.
        for (int pausePoint : pausePoints) {
            ringPaint.setColor(0xFFEDEDED);
            ringPaint.setShader(null);
            canvas.drawArc(new RectF(animRect.left - strokeWidth / 2, animRect.top - strokeWidth / 2, animRect.right + strokeWidth / 2, animRect.bottom + strokeWidth / 2),
                    -90F + (pausePoint * 1.f / maxProgress) * 360F, 1F, true, ringPaint);
        }
        ringPaint.setStrokeWidth(strokeWidth);
        // Erases everything inside the ring's inner edge, so the ticks show only across the ring
        // band and the bitmap is drawn on a clear centre.
        ringPaint.setXfermode(clearMode);
        canvas.drawArc(new RectF(animRect.left + strokeWidth / 2, animRect.top + strokeWidth / 2, animRect.right - strokeWidth / 2, animRect.bottom - strokeWidth / 2), -90F, 360F, true, ringPaint);
        ringPaint.setXfermode(null);
        ringPaint.setStyle(Paint.Style.STROKE);

        canvas.drawBitmap(bitmap, bitmapSrcRect, drawRect, bitmapPaint);
    }

    public boolean isFlashing() {
        return flashing;
    }

    /**
     * Starts the blink of the newest segment; it takes effect only while progress is drawn.
     */
    public void startFlash() {
        flashing = true;
        postInvalidate();
    }

    /**
     * Resets alpha to full and drops any pending toggle.
     */
    public void stopFlash() {
        flashing = false;
        flashAlpha = 255;
        removeCallbacks(flashRunnable);
    }


    /**
     * Callbacks for shutter events. fromRelease is true for finger releases and false for
     * performShutter; resume is true when a paused VIDEO recording continues.
     */
    public interface ShutterListener {
        void onTakePicture(boolean fromRelease);

        void onLongPress(boolean pressed);

        void onRecordStart(CaptureMode mode, boolean resume);

        void onRecordPause(CaptureMode mode);

        void onRecordStop(CaptureMode mode);

        void onRecordCancel(CaptureMode mode);

        void onCountDown();
    }

    /**
     * Removes the newest segment and rewinds progress to the previous pause point. With one pause
     * point or none, it returns progress to 0 and ends the animator.
     */
    public void discardLastSegment() {
        stopFlash();
        if (pausePoints.size() > 1) {
            pausePoints.remove(pausePoints.size() - 1);
            progress = pausePoints.get(pausePoints.size() - 1);
            // Detaching the listener before cancel keeps the cancel from reporting a stop or
            // cancel.
            progressAnimator.removeListener(animatorListener);
            progressAnimator.cancel();
            // Duration matches the remaining range so progress still advances one unit per
            // millisecond; from 30000 with max 60000 the duration is 30000.
            progressAnimator.setIntValues(progress, maxProgress);
            progressAnimator.setDuration(maxProgress - progress);
            progressAnimator.addListener(animatorListener);
        } else {
            progress = 0;
            progressAnimator.end();
        }
        postInvalidate();
    }

    /**
     * State is set to NORMAL before ending the animator, so no stop or cancel callback fires; the
     * ring shrinks back.
     */
    public void resetProgress() {
        state = ShutterState.NORMAL;
        ringAnimator.reverse();
        progressAnimator.end();
        progress = 0;
        pausePoints.clear();
        stopFlash();
        postInvalidate();
    }

    /**
     * In VIDEO mode this pauses rather than stops, and is ignored within 1000 ms of the last start
     * or resume.
     */
    public void stopRecording() {
        if (state == ShutterState.RECORDING) {
            handleShutter(false, false);
        }
    }
}
