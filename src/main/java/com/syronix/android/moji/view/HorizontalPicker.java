package com.syronix.android.moji.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.moji.image.FontUtils;
import com.syronix.android.moji.image.ImageFileUtils;

/**
 * Capture-mode picker: one row of labels with the selected one in the middle. The item index is
 * the CaptureMode code (0 video, 1 photo, 2 gif). A tap on a label or a horizontal swipe selects
 * an item and reports it, unless the picker is disabled.
 */
public class HorizontalPicker extends FrameLayout {

    private static final int[] LABELS = {R.string.picker_video, R.string.picker_photo, R.string.picker_gif};

    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private final TextView[] items = new TextView[LABELS.length];
    private final int itemSpacing;
    private final int touchSlop;
    private int selectedItem;
    private float position;
    private boolean blackShade;
    private float downX;
    private ValueAnimator scrollAnimator;
    private OnItemSelectedListener listener;

    public HorizontalPicker(Context context) {
        this(context, null);
    }

    public HorizontalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemSpacing = ImageFileUtils.dpToPx(context, 72);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        for (int i = 0; i < LABELS.length; i++) {
            final int index = i;
            TextView item = new TextView(context);
            item.setText(LABELS[i]);
            item.setTextSize(14);
            item.setGravity(Gravity.CENTER);
            FontUtils.applyFont(item);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectByUser(index);
                }
            });
            addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            items[i] = item;
        }
        setSelectedItem(1);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Selects an item without reporting it.
     */
    public void setSelectedItem(int index) {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        selectedItem = Math.max(0, Math.min(index, LABELS.length - 1));
        placeItems(selectedItem);
        applyColors();
    }

    /**
     * True for dark labels over the white shade, false for white labels with a shadow over the
     * preview. The selected label is pink in both.
     */
    public void setColorType(boolean blackShade) {
        this.blackShade = blackShade;
        applyColors();
    }

    private void selectByUser(int index) {
        if (!isEnabled() || index < 0 || index >= LABELS.length || index == selectedItem) {
            return;
        }
        selectedItem = index;
        applyColors();
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        scrollAnimator = ValueAnimator.ofFloat(position, index);
        scrollAnimator.setDuration(200);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                placeItems((float) animation.getAnimatedValue());
            }
        });
        scrollAnimator.start();
        if (listener != null) {
            listener.onItemSelected(index);
        }
    }

    private void placeItems(float position) {
        this.position = position;
        for (int i = 0; i < items.length; i++) {
            items[i].setTranslationX((i - position) * itemSpacing);
        }
    }

    private void applyColors() {
        int normalColor = blackShade ? 0xFF5C5C5C : Color.WHITE;
        int shadowRadius = blackShade ? 0 : 2;
        for (int i = 0; i < items.length; i++) {
            items[i].setTextColor(i == selectedItem ? getContext().getColor(R.color.color_design_pink) : normalColor);
            items[i].setShadowLayer(shadowRadius, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        // A horizontal drag is a swipe: it is taken from the labels so it does not end as a tap.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > touchSlop) {
                // Swiping left brings the next item to the middle.
                selectByUser(selectedItem + (dx < 0 ? 1 : -1));
            }
        }
        return true;
    }
}
