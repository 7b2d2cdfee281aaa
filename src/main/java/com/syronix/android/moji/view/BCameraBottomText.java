/*
 * Shows three capture-mode labels: video, normal and GIF. Selecting one colours it pink, greys the
 * other two, slides the whole view horizontally through AnimationUtils2 and reports the old and
 * new mode to the listener. indicatorOffset remembers where the last slide ended, so the next
 * slide starts from that point. mode holds the current selection, so selecting it again does
 * nothing. Touches also reach an optional gesture detector after normal dispatch.
 */
package com.syronix.android.moji.view;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.moji.image.AnimationUtils2;
import com.syronix.android.moji.modeui.PreviewLayout;

public class BCameraBottomText extends FrameLayout implements View.OnClickListener {

    private TextView videoText;
    private TextView normalText;
    private TextView gifText;
    private ModeChangeListener modeChangeListener;
    private PreviewLayout.CaptureMode mode;
    private int labelSpacing;
    private GestureDetector gestureDetector;

    /**
     * Current horizontal slide position: 0 for normal, positive for video, negative for GIF. Each
     * select method animates from it and then stores its target here.
     */
    private int indicatorOffset = 0;
    protected BCameraBottomText() {
        super(null);
    }

    public BCameraBottomText(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children get the event first. The detector's result is ORed in, so the event counts as
        // handled if either one consumed it.
        boolean handled = super.dispatchTouchEvent(event);
        if (gestureDetector != null) {
            handled |= gestureDetector.onTouchEvent(event);
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        if(view.equals(videoText)) {
            selectVideo();
        } else if(view.equals(normalText)) {
            selectNormal();
        } else if(view.equals(gifText)) {
            selectGif();
        }
    }

    public void selectVideo() {
        // Returning early stops the listener from receiving identical old and new modes and skips
        // a zero-length slide.
        if(mode == PreviewLayout.CaptureMode.VIDEO) {
            return;
        }
        videoText.setTextColor(getResources().getColor(R.color.color_design_pink));
        normalText.setTextColor(Color.GRAY);
        gifText.setTextColor(Color.GRAY);
        // The target is half of each label's width plus the spacing, using integer halves. For
        // example, a video label 101 wide, a normal label 80 wide and spacing 20 give 50 + 20 + 40
        // = 110.
        AnimationUtils2.slideHorizontal(this, indicatorOffset, videoText.getWidth() / 2 + labelSpacing + normalText.getWidth() / 2);
        indicatorOffset = labelSpacing + videoText.getWidth() / 2 + normalText.getWidth() / 2;
        // The listener is called before mode is reassigned, so the field still holds the previous
        // mode for the first argument.
        modeChangeListener.onModeChanged(mode, PreviewLayout.CaptureMode.VIDEO);
        mode = PreviewLayout.CaptureMode.VIDEO;
    }

    public void selectNormal() {
        if(mode == PreviewLayout.CaptureMode.NORMAL) {
            return;
        }
        normalText.setTextColor(getResources().getColor(R.color.color_design_pink));
        videoText.setTextColor(Color.GRAY);
        gifText.setTextColor(Color.GRAY);
        AnimationUtils2.slideHorizontal(this, indicatorOffset, 0);
        indicatorOffset = 0;
        modeChangeListener.onModeChanged(mode, PreviewLayout.CaptureMode.NORMAL);
        mode = PreviewLayout.CaptureMode.NORMAL;
    }

    public void selectGif() {
        if(mode == PreviewLayout.CaptureMode.GIF) {
            return;
        }
        gifText.setTextColor(getResources().getColor(R.color.color_design_pink));
        videoText.setTextColor(Color.GRAY);
        normalText.setTextColor(Color.GRAY);
        // Mirrors the video offset with the GIF label's width, negated so the view slides the
        // other way.
        AnimationUtils2.slideHorizontal(this, indicatorOffset, -(labelSpacing + gifText.getWidth() / 2 + normalText.getWidth() / 2));
        indicatorOffset = -(labelSpacing + gifText.getWidth() / 2 + normalText.getWidth() / 2);
        modeChangeListener.onModeChanged(mode, PreviewLayout.CaptureMode.GIF);
        mode = PreviewLayout.CaptureMode.GIF;
    }

    public interface ModeChangeListener {
        public void onModeChanged(PreviewLayout.CaptureMode oldMode, PreviewLayout.CaptureMode newMode);
    }
}
