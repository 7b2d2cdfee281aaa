/*
 * An ImageView that shows it is pressed by shrinking. Only the view's scale changes, around its
 * pivot, which is the center by default. Every event is still passed on to ImageView, so click
 * handling keeps working.
 */
package com.syronix.android.moji.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PressStateImageView extends ImageView {

    public PressStateImageView(Context context) {
        this(context, null);
    }

    public PressStateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PressStateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Shrinks the image to 90% while pressed; UP or CANCEL restores it.
                setScaleX(0.9f);
                setScaleY(0.9f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setScaleX(1.0f);
                setScaleY(1.0f);
                break;
            default:
                break;
        }
        // The scale change never consumes the event; whether it is handled depends only on
        // ImageView's own result.
        return super.onTouchEvent(event);
    }
}
