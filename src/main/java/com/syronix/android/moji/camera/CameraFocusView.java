/*
 * Full-screen overlay that turns a single-finger tap into a focus request and shows where focus
 * lands. The tap only goes to FocusCallback.onFocusRequested; the caller then calls showFocus to
 * center the animated focus image on the point and, if asked, show an exposure slider. Slider
 * moves are forwarded as onExposureChanged and cancel the pending hide, and committing a value
 * reschedules it. One shared hideRunnable, posted two seconds out by scheduleHide,
 * scheduleHideOnRelease or a commit, hides both the image and the slider.
 */
package com.syronix.android.moji.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syronix.android.common.R;
import com.syronix.android.moji.modeui.PreviewLayout;
import com.syronix.android.moji.view.ExposureSeekBar;
import com.syronix.android.moji.view.VerticalComposeSeekBar;

public class CameraFocusView extends FrameLayout {

    private FocusCallback focusCallback;

    private int screenWidth;
    private int screenHeight;
    private int focusSize;
    private int defaultSize;

    private Paint paint;

    private ImageView focusImage;
    private Animation focusAnimation;

    private ExposureSeekBar exposureSeekBar;

    public CameraFocusView(Context context) {
        this(context, null);
    }

    public CameraFocusView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraFocusView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
       super(context, attrs, defStyleAttr);

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Screen-width ratios set the slider spacing, e.g. a 1080 px wide screen gives barHeight
        // 248 and focusSize 432.
        int barHeight = (int)(screenWidth * 0.23f);

        focusSize = (int) (screenWidth / 2.5f);
        defaultSize = focusSize;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(0xee16ae16);
        paint.setStrokeWidth(4.0f);
        paint.setStyle(Paint.Style.STROKE);

        focusImage = new ImageView(context);
        focusImage.setImageResource(R.drawable.focus_focus);
        addView(focusImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        focusImage.setVisibility(INVISIBLE);
        focusAnimation = AnimationUtils.loadAnimation(context, R.anim.focus_scale);

        exposureSeekBar = new ExposureSeekBar(context);
        // The slider gets a center hold of 5 before any value can change.
        exposureSeekBar.setCenterHold(5);
        exposureSeekBar.setOnDataChangeListener(new VerticalComposeSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(float progress) {
                CameraFocusView.this.removeCallbacks(hideRunnable);
                if (focusCallback != null) {
                    focusCallback.onExposureChanged(progress);
                }
            }

            @Override
            public void onProgressCommitted() {
                CameraFocusView.this.postDelayed(hideRunnable, 2000);
            }
        });
        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        // Keeps the right-edge, vertically centered slider lifted by 86% of barHeight, about 213
        // px on a 1080 px wide screen.
        param.bottomMargin = (int) (barHeight * 0.86f);
        addView(exposureSeekBar, param);
        exposureSeekBar.setVisibility(INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overrides the parent's size with the full display size after super has measured the
        // children.
        setMeasuredDimension(screenWidth, screenHeight);
    }

    public void setFocusCallback(FocusCallback focusCallback) {
        this.focusCallback = focusCallback;
    }

    public FocusCallback getFocusCallback() {
        return focusCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Secondary fingers arrive with other action codes, so focus is only requested for
                // the first finger going down.
                if (event.getPointerCount() == 1) {
                    dispatchFocus(event.getX(), event.getY());
                }
                break;
        }
        // Returns true for every event so the whole gesture stays with this overlay.
        return true;
    }

    private void dispatchFocus(float x, float y) {
        if (focusCallback != null) {
            focusCallback.onFocusRequested(x, y);
        }
    }

    public void showFocus(boolean clicked, boolean activeExposurePanel, float x, float y) {
        // A new focus point drops any pending hide from the previous one.
        removeCallbacks(hideRunnable);

        focusImage.setVisibility(VISIBLE);
        if (activeExposurePanel) {
            exposureSeekBar.setFirstShow(true);
            exposureSeekBar.setVisibility(VISIBLE);
        }
        LayoutParams layoutParams = (LayoutParams) focusImage.getLayoutParams();
        // Uses the image's current size to center it on the point, e.g. a 200 px image tapped at
        // (500, 800) gets left 400 and top 700.
        layoutParams.topMargin = (int)y - focusImage.getHeight() / 2;
        layoutParams.leftMargin = (int)x - focusImage.getWidth() / 2;
        focusImage.setLayoutParams(layoutParams);
        focusImage.startAnimation(focusAnimation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void hideExposureBar() {
        // Clears the first-show flag that showFocus sets, along with hiding the slider.
        exposureSeekBar.setFirstShow(false);
        exposureSeekBar.setVisibility(INVISIBLE);
    }

    public void cancelHide() {
        removeCallbacks(hideRunnable);
    }

    public void scheduleHide(boolean clicked) {
        // The clicked flag has no effect; both schedule methods post the same hide two seconds
        // out.
        postDelayed(hideRunnable, 2000);
    }

    public void scheduleHideOnRelease(boolean clicked) {
        postDelayed(hideRunnable, 2000);
    }

    public void reset() {}

    /**
     * Hides the image and slider but leaves the slider's first-show flag as it was, unlike
     * hideExposureBar.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            focusImage.setVisibility(INVISIBLE);
            exposureSeekBar.setVisibility(INVISIBLE);
        }
    };

    public void updateGifMode(PreviewLayout modeLayout) {
        // Puts the slider in its GIF state only while the preview layout's capture mode is GIF.
        exposureSeekBar.setIsInGif(modeLayout.getCaptureMode() == PreviewLayout.CaptureMode.GIF);
    }

    public interface FocusCallback {
        void onFocusRequested(float x, float y);
        void onHoldChanged(boolean hold);
        void onExposureChanged(float value);
    }
}
