/*
 * A FrameLayout that shows one centered TextView as an empty-state tip and can move or pad that
 * text after construction. Every constructor funnels into the four-argument one, which calls
 * init(). Subclasses override init() to restyle and attach centerView themselves.
 */
package com.syronix.android.moji.model;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syronix.android.common.R;

public class EmptyView extends FrameLayout {

    /**
     * Built in the field initializer, which runs after the FrameLayout constructor has set the
     * context and before init() runs, so init() and its overrides can use it.
     */
    protected TextView centerView = new TextView(getContext());

    public EmptyView(@NonNull Context context) {
        this(context, null);
    }

    public EmptyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public EmptyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    protected void init() {

        centerView.setTextColor(Color.WHITE);
        centerView.setTextSize(12);
        centerView.setText(R.string.tip_faceu_empty);
        // A radius-2 shadow with zero offset draws a halo around the white text.
        centerView.setShadowLayer(2, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
        centerView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams centerViewParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerViewParams.gravity = Gravity.CENTER;

        addView(centerView, centerViewParams);
    }

    public void setGravity(int gravity) {
        // Works only after init() has added centerView with FrameLayout params; setting the params
        // again triggers a relayout with the new gravity.
        FrameLayout.LayoutParams p = (LayoutParams) centerView.getLayoutParams();
        p.gravity = gravity;
        centerView.setLayoutParams(p);
    }

    public void setMargins(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams p = (LayoutParams) centerView.getLayoutParams();
        p.setMargins(left, top, right, bottom);
        centerView.setLayoutParams(p);
    }

}
