/*
 * Empty-state view for online videos. It replaces the parent's white centered tip with a gray,
 * icon-topped message whose trailing tab name is a pink, clickable link. Taps on that link go to a
 * ClickListener. The superclass constructor calls this overridden init() before this constructor
 * stores the listener, so the span reads mClickListener at click time instead of capturing it.
 */
package com.syronix.android.moji.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.syronix.android.common.R;
import com.syronix.android.moji.image.ImageFileUtils;

public class VideoOnlineEmptyView extends EmptyView{

    private ClickListener mClickListener;

    public VideoOnlineEmptyView(@NonNull Context context,ClickListener listener) {
        super(context);
        mClickListener = listener;
    }

    @Override
    protected void init() {

        centerView.setTextColor(Color.parseColor("#FF4A4A4A"));
        centerView.setTextSize(14);
        Drawable drawable = getContext().getDrawable(R.drawable.faceu_video_empty);
        // Compound drawables need explicit bounds; the intrinsic size draws the icon at its
        // natural size above the text.
        drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
        centerView.setCompoundDrawables(null,drawable,null,null);
        centerView.setCompoundDrawablePadding(ImageFileUtils.dpToPx(getContext(),12));

        setEmptyTip();
        centerView.setGravity(Gravity.CENTER);
        LayoutParams centerViewParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pinned 48dp below the top and centered only horizontally, replacing the parent's fully
        // centered placement.
        centerViewParams.topMargin = ImageFileUtils.dpToPx(getContext(), 48);
        centerViewParams.gravity = Gravity.CENTER_HORIZONTAL;

        addView(centerView, centerViewParams);
    }

    private void setEmptyTip() {
        String firstPart = getContext().getString(R.string.tip_video_empty);
        String tab = getContext().getString(R.string.tab_hot);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(firstPart+tab);
        // The span covers only the tab text. For example, a 10-character firstPart and a
        // 2-character tab give the range [10, 12).
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Guards against a null listener passed to the constructor.
                if (mClickListener!=null){
                    mClickListener.onclick();
                }
            }
        },firstPart.length(),firstPart.length()+tab.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        centerView.setText(builder );
        builder.setSpan(new ForegroundColorSpan(getContext().getColor(R.color.color_design_pink)), firstPart.length(),firstPart.length()+tab.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod routes touches on the text to the ClickableSpan; without it the link
        // would not respond.
        centerView.setMovementMethod(LinkMovementMethod.getInstance());
        // The text is set again so the displayed text picks up the color span added after the
        // first setText.
        centerView.setText(builder );
    }

    public interface ClickListener{void onclick();}
}
