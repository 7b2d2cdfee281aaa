/*
 * A CheckBox that centers its left drawable and its text as one group. Before each draw it
 * measures that group and resets the left padding.
 */
package com.qihoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class DrawableCenterCheckBox extends CheckBox {
	
	public DrawableCenterCheckBox(Context context) {
		super(context);
	}

	public DrawableCenterCheckBox(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public DrawableCenterCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable[] drawables = getCompoundDrawables();
		if (drawables != null) {
			Drawable drawableLeft = drawables[0];
			if (drawableLeft != null) {
			float textWidth = getPaint().measureText(getText().toString());
			int drawablePadding = getCompoundDrawablePadding();
			int drawableWidth = 0;
			drawableWidth = drawableLeft.getIntrinsicWidth();
			// Example: view width 300, text 100, drawable 24 and drawable padding 8 give a body of
			// 132, so the left padding becomes (300 - 132) / 2 = 84.
			float bodyWidth = textWidth + drawableWidth + drawablePadding;
			float centerx = (getWidth() - bodyWidth) / 2.0f;
			// Only the left padding changes, and the cast truncates the value.
			this.setPadding((int) centerx, this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
			}
		}
		super.onDraw(canvas);
	}
}
