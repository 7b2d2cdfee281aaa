/*
 * Draws a download overlay: a filled backdrop over the whole view, with optional rounded corners,
 * and a centred ring on which a coloured arc grows clockwise from the top as progress rises. One
 * Paint is reused and switched between fill and stroke on each draw.
 */
package com.syronix.android.moji.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syronix.android.common.R;

public class DownloadProgressView extends ImageView {
    private Paint paint;
    private int progress;
    private boolean rounded;
    private float cornerRadius;

    public DownloadProgressView(Context context) {
        this(context, null);
    }

    public DownloadProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DownloadProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    /**
     * Round caps give the progress arc rounded ends; the 5 px stroke width applies to both the
     * ring and the arc.
     */
    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
    }

    /**
     * progress is used directly as the sweep angle in degrees, so 360 is a full circle and larger
     * values just draw over it; invalidate schedules a redraw.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * There is no invalidate here, so a change shows on the next draw.
     */
    public void setRoundStyle(boolean rounded, float cornerRadius) {
        this.rounded = rounded;
        this.cornerRadius = cornerRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so any drawable set on this ImageView is not painted.
        int w = getMeasuredWidth();
        paint.setColor(Color.parseColor("#80000000"));
        paint.setStyle(Paint.Style.FILL);
        if (rounded) {
            canvas.drawRoundRect(0, 0, w, getMeasuredHeight(), cornerRadius, cornerRadius, paint);
        } else {
            canvas.drawRect(0, 0, w, getMeasuredHeight(), paint);
        }
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // Integer arithmetic runs before widening: for w = 100, start = 37 and stop = 62, a 25 px
        // box. Width is used for both axes, so the ring is centred vertically only on a square
        // view.
        float start = w * 3 / 8;
        float stop = w * 5 / 8;
        canvas.drawArc(start, start, stop, stop, -90, 360, false, paint);
        paint.setColor(getContext().getColor(R.color.color_design_pink));
        canvas.drawArc(start, start, stop, stop, -90, progress, false, paint);
    }
}
