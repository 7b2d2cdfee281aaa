/*
 * Turns horizontal touches into a start and an end time and draws them as a framed window. toX and
 * toMs map milliseconds to x linearly across the width, minus one edge on each side. ACTION_DOWN
 * picks the nearer thumb, ACTION_MOVE drags it within absMin, absMax and minTrimMs, and the
 * listener hears of each change only while a thumb is held. The labels come from setTimeRange
 * alone and do not follow the thumbs.
 */
package com.syronix.android.videoedit.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.syronix.android.videoedit.preview.VideoTrimUtil;

import java.util.Locale;

/**
 * The trim window over the thumbnail strip: two thumbs, the left one the start and the right one
 * the end of the kept part, in milliseconds between absMin and absMax, at least minTrimMs apart.
 * The thumbs sit in the edge space on each side of the strip; the labels under them show the
 * times that setTimeRange gives.
 */
public class RangeSeekBarView extends View {
    /**
     * Values of pressedThumb; 0 means no thumb is held, and then notifyChange stays silent.
     */
    public static final int THUMB_MIN = 1;
    public static final int THUMB_MAX = 2;

    public interface RangeValuesListener {
        void onRangeSeekBarValuesChanged(RangeSeekBarView view, long minMs, long maxMs, double currentPosMs,
                                         int motionEventAction, int thumbPressed);
    }

    private final long absMin;
    private final long absMax;
    private long selectedMin;
    private long selectedMax;
    private long minTrimMs;
    /**
     * Only setTimeRange changes these, so the labels can show times other than the selected ones.
     */
    private long labelStart;
    private long labelEnd;
    private boolean notifyWhileDragging;
    private int pressedThumb;
    private RangeValuesListener listener;
    private final int edge = VideoTrimUtil.seekbarEdgeSpace;
    private final int barHeight = VideoTrimUtil.thumbHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBarView(Context context, long absMinMs, long absMaxMs) {
        super(context);
        absMin = absMinMs;
        absMax = absMaxMs;
        selectedMin = absMinMs;
        selectedMax = absMaxMs;
        // Sized in scaled pixels, so the labels follow the user's font size setting.
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTimeRange(long startMs, long endMs) {
        labelStart = startMs;
        labelEnd = endMs;
        invalidate();
    }

    public void setMinTrimTimeMs(long ms) {
        minTrimMs = ms;
    }

    public void setNotifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(RangeValuesListener listener) {
        this.listener = listener;
    }

    public long getSelectedMinValue() {
        return selectedMin;
    }

    public long getSelectedMaxValue() {
        return selectedMax;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Leaves room under the bar for one label line; its baseline sits 1.5 text sizes below the
        // bar.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), barHeight + (int) (paint.getTextSize() * 2));
    }

    /**
     * Example: width 1000, edge 50 and range 0 to 10000 ms give 5000 ms -> 50 + 5000 * 900 / 10000
     * = 500. The max with 1 keeps an empty range from dividing by zero.
     */
    private float toX(long ms) {
        return edge + (ms - absMin) * (getWidth() - 2f * edge) / Math.max(1, absMax - absMin);
    }

    /**
     * The inverse of toX, with the ratio clamped to 0..1, so a finger past either end yields
     * absMin or absMax. With the numbers above, x = 500 gives 0.5 and so 5000 ms.
     */
    private long toMs(float x) {
        float ratio = (x - edge) / Math.max(1f, getWidth() - 2f * edge);
        return absMin + Math.round(Math.min(1f, Math.max(0f, ratio)) * (absMax - absMin));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Thumbs are drawn outside the window, so their centres lie half an edge left of
                // the start line and half an edge right of the end line. Example: with edge 50 and
                // the start at x = 50, the centre is at 25, and a touch at 100 is 75 away.
                float toMin = Math.abs(x - (toX(selectedMin) - edge / 2f));
                float toMax = Math.abs(x - (toX(selectedMax) + edge / 2f));
                // Returning false leaves the gesture unconsumed, so its later events do not reach
                // this view; on a tie below, the start thumb wins.
                if (Math.min(toMin, toMax) > edge * 2) {
                    return false;
                }
                pressedThumb = toMin <= toMax ? THUMB_MIN : THUMB_MAX;
                notifyChange(event.getAction());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == THUMB_MIN) {
                    // Adding half an edge turns the finger's position on the thumb centre back
                    // into the start line's x. Example: with the end at 8000 and minTrimMs 3000,
                    // the start stops at 5000.
                    selectedMin = Math.max(absMin, Math.min(toMs(x + edge / 2f), selectedMax - minTrimMs));
                } else if (pressedThumb == THUMB_MAX) {
                    selectedMax = Math.min(absMax, Math.max(toMs(x - edge / 2f), selectedMin + minTrimMs));
                }
                if (notifyWhileDragging) {
                    notifyChange(event.getAction());
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // This must run before pressedThumb is cleared, or the release would never be
                // reported.
                notifyChange(event.getAction());
                pressedThumb = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void notifyChange(int action) {
        if (listener != null && pressedThumb != 0) {
            listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax,
                    pressedThumb == THUMB_MIN ? selectedMin : selectedMax, action, pressedThumb);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = toX(selectedMin);
        float right = toX(selectedMax);
        paint.setColor(0x99000000);
        canvas.drawRect(edge, 0, left, barHeight, paint);
        canvas.drawRect(right, 0, getWidth() - edge, barHeight, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, 0, right, 4, paint);
        canvas.drawRect(left, barHeight - 4, right, barHeight, paint);
        // A held thumb is drawn lighter than a free one.
        paint.setColor(pressedThumb == THUMB_MIN ? 0xFFFFB0CC : 0xFFFF4F8B);
        canvas.drawRect(left - edge, 0, left, barHeight, paint);
        paint.setColor(pressedThumb == THUMB_MAX ? 0xFFFFB0CC : 0xFFFF4F8B);
        canvas.drawRect(right, 0, right + edge, barHeight, paint);
        paint.setColor(Color.WHITE);
        float textY = barHeight + paint.getTextSize() * 1.5f;
        // The start label begins at the start thumb's outer side; the end label is measured so
        // that it ends at the end thumb's outer side.
        canvas.drawText(format(labelStart), left - edge, textY, paint);
        String end = format(labelEnd);
        canvas.drawText(end, right + edge - paint.measureText(end), textY, paint);
    }

    private static String format(long ms) {
        // Locale.US keeps a dot as the decimal sign, so 12345 ms prints as 12.3s.
        return String.format(Locale.US, "%.1fs", ms / 1000f);
    }
}
