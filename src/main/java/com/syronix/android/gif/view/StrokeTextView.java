package com.syronix.android.gif.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * A TextView whose text has a dark outline, so a caption stays readable on any picture.
 */
public class StrokeTextView extends TextView {
    private boolean drawingOutline;

    public StrokeTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        int color = getCurrentTextColor();
        drawingOutline = true;
        // The overrides below ignore layout and redraw requests while drawingOutline is set, so
        // these colour swaps don't make onDraw run again.
        setTextColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // The outline is an eighth of the text size, e.g. 4 px for 32 px text.
        paint.setStrokeWidth(getTextSize() / 8);
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        setTextColor(color);
        drawingOutline = false;
        // The second pass fills over the stroke in the real colour.
        super.onDraw(canvas);
    }

    /** The colour swaps while drawing must not lay the view out again. */
    @Override
    public void requestLayout() {
        if (!drawingOutline) {
            super.requestLayout();
        }
    }

    @Override
    public void invalidate() {
        // Same as requestLayout, for redraws.
        if (!drawingOutline) {
            super.invalidate();
        }
    }
}
