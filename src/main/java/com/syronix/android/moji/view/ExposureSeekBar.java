/*
 * Implements a vertical exposure slider with 40 steps, drawn as a track with a thumb icon, and
 * remembers its value as a fraction in a cached preference. Touch handling turns the finger's y
 * into a step, can snap it to the middle step, reports the fraction to the inherited listener, and
 * on release commits and saves it. onDraw draws the track around the thumb and marks the middle
 * step with another track colour, a pink thumb and an indicator, except on first show. The layout
 * mirrors for right-to-left locales.
 */
package com.syronix.android.moji.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syronix.android.common.R;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.image.ImageFileUtils;

import java.util.Locale;

public class ExposureSeekBar extends VerticalComposeSeekBar {
    private Bitmap normalBitmap, grayBitmap, pinkBitmap, indicatorBitmap;
    private boolean inGif;
    private boolean firstShow;
    private int rtlOffset;
    private boolean rtl;
    private int downY2, moveY2;

    /**
     * progress is restored from the stored fraction: the default 0.5 gives 40 * 0.5 = step 20, the
     * middle. Sizes are converted from dp once here, and rtl is taken from the default locale only
     * at construction.
     */
    public ExposureSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setMaxProgress(40);
        progress = (int) (maxProgress * PrefsManager.getInstance(context).getFloat("key_exposure_value", 0.5f, PrefsManager.PrefsType.CACHE));
        normalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.exposure_normal);
        grayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.exposure_normal_gray);
        pinkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.exposure_pink);
        indicatorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.exposure_indicator);
        dotSize = ImageFileUtils.dpToPx(this.context, 20f);
        padding = ImageFileUtils.dpToPx(this.context, 3f);
        thumbSize = ImageFileUtils.dpToPx(this.context, 60f);
        offsetX = ImageFileUtils.dpToPx(this.context, 26f);
        rtlOffset = ImageFileUtils.dpToPx(this.context, 16f);
        rtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public ExposureSeekBar(Context context) {
        this(context, null);
    }

    public ExposureSeekBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExposureSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Spreads maxProgress positions over a 135dp track, so step 0 is at the top and step
     * maxProgress - 1 at the bottom: with trackLength 405 px, stepSize = 405 / 39 ≈ 10.38 px.
     */
    private void setMaxProgress(int maxProgress) {
        trackLength = ImageFileUtils.dpToPx(context, 135f);
        this.maxProgress = maxProgress;
        stepSize = trackLength * 1f / (this.maxProgress - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs: the width fits the thumb area, and the height is the track
        // plus one dot and one padding at each end, so the thumb fits at both extremes.
        setMeasuredDimension(thumbSize, dotSize * 2 + padding * 2 + trackLength);
    }

    /**
     * downValue holds progress at touch-down so release can tell whether it changed; centerHold is
     * the snap radius in steps, and 0 turns snapping off.
     */
    private int downValue, centerHold = 0;

    public void setFirstShow(boolean firstShow) {
        this.firstShow = firstShow;
    }

    public void setIsInGif(boolean inGif) {
        this.inGif = inGif;
    }

    public void setCenterHold(int centerHold) {
        this.centerHold = centerHold;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Commits on release when the value moved since touch-down, or always when
                // snapping is on; the stored fraction is progress / 40, so step 20 saves 0.5.
                if (downValue != progress || centerHold > 0) {
                    if (listener != null) {
                        listener.onProgressCommitted();
                    }
                    PrefsManager.getInstance(getContext()).putFloat("key_exposure_value", progress * 1f / maxProgress, PrefsManager.PrefsType.CACHE);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                moveY2 = (int) event.getY();
                break;
            case MotionEvent.ACTION_DOWN:
                downValue = progress;
                downY2 = (int) event.getY();
                moveY2 = downY2;
            default:
                break;
        }
        // A gesture that began outside the track band is ignored until it ends, since downY2 keeps
        // its value for every later event.
        if (downY2 <= (dotSize + padding) || downY2 >= (trackLength + dotSize + padding)) {
            return true;
        }
        if (moveY2 < (dotSize + padding)) {
            moveY2 = dotSize + padding;
        }
        if (moveY2 > (trackLength + dotSize + padding)) {
            moveY2 = trackLength + dotSize + padding;
        }
        // Adding half a step before dividing rounds to the nearest step: with the track starting
        // at 69 px and stepSize 10.38, y = 80 gives (80 + 5.19 - 69) / 10.38 ≈ 1.56, so step 1.
        progress = (int) (((moveY2 + stepSize / 2f) - dotSize - padding) / stepSize);
        // snap to the middle value when within centerHold steps of it
        if (Math.abs(progress - maxProgress / 2) < centerHold) {
            // With centerHold 3, steps 18 to 22 all become 20; with centerHold 0 nothing snaps,
            // because an absolute value is never below 0.
            progress = maxProgress / 2;
        }
        // Keeps progress within 0 to maxProgress - 1, the range onDraw handles.
        if(progress >= maxProgress){
            progress = maxProgress -1 ;
        }
        if (listener != null) {
            // The listener gets a fraction from 0 to 0.975, since progress never goes past 39 of
            // 40.
            listener.onProgressChanged(progress * 1f / maxProgress);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track is shifted by offsetX, or by the smaller rtlOffset for right-to-left, which
        // leaves room for the indicator on its left or right.
        if (!rtl)
            canvas.translate(offsetX, 0);
        else
            canvas.translate(rtlOffset, 0);
        int left = (dotSize - strokeWidth) / 2;
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setShadowLayer(2, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
        // At either end only one segment is drawn, on the side away from the thumb; in between,
        // two segments leave a gap around it.
        if (progress == 0) {
            trackPaint.setColor(inGif ? getContext().getColor(R.color.aiphoto_gallery_text) : Color.WHITE);
            canvas.drawRect(left, dotSize + padding * 2 + dotSize / 2, left
                    + strokeWidth, dotSize + padding + trackLength, trackPaint);
        } else if (progress == maxProgress - 1) {
            trackPaint.setColor(inGif ? getContext().getColor(R.color.aiphoto_gallery_text) : Color.WHITE);
            canvas.drawRect(left, dotSize + padding, left
                    + strokeWidth, dotSize + trackLength - dotSize / 2, trackPaint);
        } else {
            // The middle step is highlighted unless firstShow is still set.
            if (progress == maxProgress / 2 && !firstShow)
                trackPaint.setColor(context.getColor(R.color.color_exposure));
            else
                trackPaint.setColor(inGif ? getContext().getColor(R.color.aiphoto_gallery_text) : Color.WHITE);
            canvas.drawRect(left, dotSize + padding, left
                    + strokeWidth, dotSize + progress * stepSize - dotSize / 2, trackPaint);
            canvas.drawRect(left, dotSize + padding * 2 + progress * stepSize + dotSize / 2, left
                    + strokeWidth, dotSize + padding + trackLength, trackPaint);
        }
        // Clears the shadow so the bitmaps are drawn without it.
        trackPaint.setShadowLayer(0, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
        // The thumb box is centred on the current step; it is reused below for the indicator in
        // untranslated coordinates.
        RectF rectF = new RectF(0, dotSize + padding + progress * stepSize - dotSize / 2, dotSize, dotSize + padding + progress * stepSize + dotSize / 2);
        if (progress == maxProgress / 2 && !firstShow) {
            canvas.drawBitmap(pinkBitmap, null, rectF, trackPaint);
        } else
            canvas.drawBitmap(inGif ? grayBitmap : normalBitmap, null, rectF, trackPaint);
        // Undoes the shift; right-to-left then moves to offsetX + rtlOffset so the indicator lands
        // right of the track, otherwise it is drawn at x 0, left of it.
        if (!rtl)
            canvas.translate(-offsetX, 0);
        else
            canvas.translate(-rtlOffset, 0);
        if (rtl)
            canvas.translate(offsetX + rtlOffset, 0);
        // firstShow is cleared only by a draw away from the middle, so a slider first shown at the
        // middle stays unmarked until it leaves that step.
        if (progress == maxProgress / 2 && !firstShow) {
            canvas.drawBitmap(indicatorBitmap, null, rectF, trackPaint);
        } else
            firstShow = false;
        if (rtl)
            canvas.translate(-offsetX - rtlOffset, 0);
    }
}
