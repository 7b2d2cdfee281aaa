/*
 * A vertical slider that draws an optional top thumbnail circle, a track one third of the display
 * height, an optional bottom thumbnail circle, and a dot marking the progress. A drag that starts
 * on the track maps its Y position to an integer progress from 0 to maxProgress - 1. While moving
 * it reports progress/maxProgress through onProgressChanged, and on release it calls
 * onProgressCommitted if the value changed. setProgress clamps the value and reports both
 * callbacks at once. Thumbnails are centre-cropped to a square and scaled to thumbSize before
 * drawing.
 */
package com.syronix.android.moji.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.syronix.android.common.R;
import com.syronix.android.moji.image.ImageFileUtils;

import java.util.Locale;

public class VerticalComposeSeekBar extends View {
    /**
     * With maxProgress fixed at 100, progress runs from 0 to 99, and initView divides the track
     * into 99 steps.
     */
    protected int maxProgress = 100;
    protected int progress = 40;
    protected int trackLength;
    protected float stepSize;
    protected int dotSize;
    protected int strokeWidth;
    protected Paint trackPaint;
    private Paint bitmapPaint;
    protected int thumbSize;
    protected int padding;
    protected int offsetX;
    private int startProgress;
    protected Context context;
    protected OnProgressChangeListener listener;
    private float radius;

    private int downY;
    private int moveY;

    private Bitmap topBitmap;
    private Bitmap bottomBitmap;

    public VerticalComposeSeekBar(Context context) {
        this(context, null);
    }

    public VerticalComposeSeekBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalComposeSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VerticalComposeSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initView();
    }

    private void initView() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // For example, a 1920 px display gives a 640 px track and a stepSize of 640 / 99 ≈ 6.46
        // px.
        trackLength = dm.heightPixels / 3;

        strokeWidth = ImageFileUtils.dpToPx(context, 1);
        thumbSize = ImageFileUtils.dpToPx(context, 30);
        padding = ImageFileUtils.dpToPx(context, 7);
        stepSize = trackLength * 1.0f / (maxProgress - 1);
        dotSize = ImageFileUtils.dpToPx(context, 10);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(context.getColor(R.color.color_design_pink));
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        // The track's shadow layer in onDraw depends on this software layer, because shadows on
        // drawn shapes are not rendered with hardware acceleration on older Android versions.
        setLayerType(LAYER_TYPE_SOFTWARE, bitmapPaint);

        int layoutDir = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        boolean isRtl = layoutDir == View.LAYOUT_DIRECTION_RTL;
        // In right-to-left locales offsetX stays 0. The half-thumb slack in the 1.5-thumb width
        // then falls on the right instead of the left.
        if (!isRtl) {
            offsetX = thumbSize / 2;
        }
        radius = thumbSize / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored. For example, a 30 px thumb, 7 px padding and a 640 px
        // track give 45 x 714 px.
        setMeasuredDimension(thumbSize * 3 / 2, thumbSize * 2 + padding * 2 + trackLength);
    }

    public void setTopView(Bitmap topBitmap) {
        this.topBitmap = scaleBitmap(topBitmap);
        postInvalidate();
    }

    public void setBottomView(Bitmap bottomBitmap) {
        this.bottomBitmap = scaleBitmap(bottomBitmap);
        postInvalidate();
    }

    /**
     * Crops the centred square on the shorter side and scales it to thumbSize. For example, a
     * 400x300 bitmap is cropped from x = 50 to 300x300 and scaled by 30/300 = 0.1 to 30x30. The
     * argument must not be null.
     */
    private Bitmap scaleBitmap(Bitmap b) {
        int bw = b.getWidth();
        int bh = b.getHeight();
        int w = thumbSize;
        float scale;
        Matrix matrix = new Matrix();
        if (bw > bh) {
            scale = w * 1.0f / bh;
            matrix.postScale(scale, scale);
            return Bitmap.createBitmap(b, (bw - bh) / 2, 0, bh, bh, matrix, true);
        } else {
            scale = w * 1.0f / bw;
            matrix.postScale(scale, scale);
            return Bitmap.createBitmap(b, 0, (bh - bw) / 2, bw, bw, matrix, true);
        }
    }

    public void setOnDataChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Only the upper bound is clamped, to maxProgress - 1; values below 0 are kept as given.
        this.progress = progress;
        if (this.progress >= maxProgress) {
            this.progress = maxProgress - 1;
        }
        if (listener != null) {
            // The fraction never reaches 1: the highest value is 99/100 = 0.99.
            listener.onProgressChanged((this.progress * 1.0f) / maxProgress);
            listener.onProgressCommitted();
        }
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down position decides whether the whole gesture moves the slider. The
                // starting progress is saved so that release can tell whether anything changed.
                startProgress = progress;
                downY = (int) event.getY();
                moveY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                moveY = (int) event.getY();
                break;
            // Release returns early, so the release position itself never updates progress.
            case MotionEvent.ACTION_UP:
                if (startProgress != progress && listener != null) {
                    listener.onProgressCommitted();
                }
                return true;
            default:
                break;
        }
        // Only gestures that began strictly inside the track area move the dot. The Y position is
        // clamped to the track, then rounded to the nearest step. For example, with track top 37
        // and step 6.46, a Y of 100 gives (63 + 3.23) / 6.46 = 10.25, which becomes 10.
        if (downY > thumbSize + padding && downY < trackLength + thumbSize + padding) {
            if (moveY < thumbSize + padding) {
                moveY = thumbSize + padding;
            }
            if (moveY > trackLength + thumbSize + padding) {
                moveY = trackLength + thumbSize + padding;
            }
            progress = (int) ((moveY + stepSize / 2f - thumbSize - padding) / stepSize);
            if (progress >= maxProgress) {
                progress = maxProgress - 1;
            }
            if (listener != null) {
                listener.onProgressChanged((progress * 1.0f) / maxProgress);
            }
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shifts drawing right by offsetX; the shift is undone at the end so later draws start
        // from the origin.
        canvas.translate(offsetX, 0);

        // The thumbnail is drawn as a circle through a clamped BitmapShader, with a white 0.5dp
        // ring on top. The shader is cleared afterwards so the paint can be reused.
        if (topBitmap != null) {
            BitmapShader bitmapShader = new BitmapShader(topBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bitmapPaint.setShader(bitmapShader);
            canvas.drawCircle(radius, radius, radius, bitmapPaint);
            trackPaint.setColor(Color.WHITE);
            trackPaint.setStrokeWidth(ImageFileUtils.dpToPx(context, 0.5f));
            canvas.drawCircle(radius, radius, radius, trackPaint);
            bitmapPaint.setShader(null);
        }
        // Centres the thin track under the thumb centre: (30 - 1) / 2 = 14 with integer division.
        int left = (thumbSize - strokeWidth) / 2;
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setShadowLayer(2, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
        // At 0 the whole track is pink, and at the last step it is all white. Otherwise the part
        // above the dot is white and the part below is pink, split at top + progress * stepSize.
        if (progress == 0) {
            trackPaint.setColor(context.getColor(R.color.color_design_pink));
            canvas.drawRect(left, thumbSize + padding, left + strokeWidth, thumbSize + padding + trackLength, trackPaint);
        } else if (progress == maxProgress - 1) {
            trackPaint.setColor(Color.WHITE);
            canvas.drawRect(left, thumbSize + padding, left + strokeWidth, thumbSize + padding + trackLength, trackPaint);
        } else {
            trackPaint.setColor(Color.WHITE);
            canvas.drawRect(left, thumbSize + padding, left + strokeWidth, thumbSize + padding + progress * stepSize, trackPaint);
            trackPaint.setColor(context.getColor(R.color.color_design_pink));
            canvas.drawRect(left, thumbSize + padding + progress * stepSize, left + strokeWidth, thumbSize + padding + trackLength, trackPaint);
        }
        // Removes the shadow so the circles drawn after the track are not shadowed.
        trackPaint.setShadowLayer(0, 0, 0, getContext().getColor(R.color.color_preview_text_shader));

        if (bottomBitmap != null) {
            BitmapShader bitmapShader2 = new BitmapShader(bottomBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bitmapPaint.setShader(bitmapShader2);
            // Moves to the bottom thumb slot, thumbSize + 2 * padding + trackLength down, which
            // fits exactly inside the measured height; the translation is reversed after drawing.
            canvas.translate(0, thumbSize + padding * 2 + trackLength);
            canvas.drawCircle(radius, radius, radius, bitmapPaint);
            trackPaint.setColor(Color.WHITE);
            trackPaint.setStrokeWidth(ImageFileUtils.dpToPx(context, 0.5f));
            canvas.drawCircle(radius, radius, radius, trackPaint);
            canvas.translate(0, -(thumbSize + padding * 2 + trackLength));
            bitmapPaint.setShader(null);
        }

        trackPaint.setColor(Color.WHITE);
        trackPaint.setStyle(Paint.Style.FILL);
        // The dot is a white filled circle with a pink 1dp ring, drawn at the same Y that splits
        // the track colours.
        canvas.drawCircle(radius, thumbSize + padding + progress * stepSize, dotSize / 2, trackPaint);
        trackPaint.setColor(context.getColor(R.color.color_design_pink));
        trackPaint.setStrokeWidth(ImageFileUtils.dpToPx(context, 1));
        trackPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(radius, thumbSize + padding + progress * stepSize, dotSize / 2, trackPaint);

        canvas.translate(-offsetX, 0);
    }

    public interface OnProgressChangeListener {

        /**
         * Called on release after a drag that changed progress, and on every setProgress call
         * while a listener is set.
         */
        void onProgressCommitted();

        /**
         * Called when user scrolls the slider.
         *
         * @param value Current slider value, 0 <= value < 1.
         */
        void onProgressChanged(float value);
    }
}
