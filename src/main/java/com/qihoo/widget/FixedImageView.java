/*
 * An ImageView whose requestLayout does nothing, so changes made to this view never send a layout
 * request up the view tree.
 */
package com.qihoo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/*
 * 禁掉requestLayout重新layout
 */
public class FixedImageView extends ImageView {

	public FixedImageView(Context context) {
		super(context);
	}

	public FixedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FixedImageView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Because super is not called, this view is measured again only when its parent lays out for
	 * other reasons.
	 */
	@Override
	public void requestLayout() {

	}
}
