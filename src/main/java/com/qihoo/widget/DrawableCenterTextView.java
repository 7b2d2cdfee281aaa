/*
 * A TextView that centers its left and/or right compound drawables together with the text by
 * rewriting the horizontal padding in onDraw. getLeftPadding computes the same left value but
 * neither applies it nor subtracts the diff. setLeftPaddingDiff moves the drawn result left by a
 * fixed amount.
 */
package com.qihoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class DrawableCenterTextView extends TextView {
	
	/**
	 * Amount subtracted from the computed left padding in onDraw; only values of 0 or more are
	 * stored, and 0 keeps the content centered.
	 */
	private int mLeftPaddingDiff = 0;
	
	public DrawableCenterTextView(Context context) {
		super(context);
	}

	public DrawableCenterTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns 0 when there is neither a left nor a right drawable.
	 */
	public int getLeftPadding() {
		Drawable[] drawables = getCompoundDrawables();
		if (drawables != null) {
			Drawable drawableLeft = drawables[0];
			Drawable drawableRight = drawables[2];
			if (drawableLeft != null || drawableRight != null) {
				float textWidth = getPaint().measureText(getText().toString());
				int drawablePadding = getCompoundDrawablePadding();
				int leftDrawableWidth = 0;
				int rightDrawableWidth = 0;
				leftDrawableWidth = drawableLeft!= null?drawableLeft.getIntrinsicWidth():0;
				rightDrawableWidth = drawableRight!= null?drawableRight.getIntrinsicWidth():0;
				float bodyWidth = textWidth + leftDrawableWidth+rightDrawableWidth+drawablePadding;
				float centerx = (getWidth() - bodyWidth) / 2.0f;
				// With both drawables, the right drawable's width is left out. For width 300, text
				// 100, left drawable 24 and padding 8, the result is 84 whatever the right
				// drawable's width.
				if(drawableLeft!= null&&drawableRight!= null)
				centerx = (getWidth() - (textWidth + leftDrawableWidth+ drawablePadding)) / 2.0f;
				return (int)centerx;
			}
		}
		return 0;
		
	}
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable[] drawables = getCompoundDrawables();
		if (drawables != null) {
			Drawable drawableLeft = drawables[0];
			Drawable drawableRight = drawables[2];
			if (drawableLeft != null || drawableRight != null) {
				float textWidth = getPaint().measureText(getText().toString());
				int drawablePadding = getCompoundDrawablePadding();
				int leftDrawableWidth = 0;
				int rightDrawableWidth = 0;
				leftDrawableWidth = drawableLeft!= null?drawableLeft.getIntrinsicWidth():0;
				rightDrawableWidth = drawableRight!= null?drawableRight.getIntrinsicWidth():0;
				float bodyWidth = textWidth + leftDrawableWidth+rightDrawableWidth+drawablePadding;
				float centerx = (getWidth() - bodyWidth) / 2.0f;
				// With only one drawable, right padding equals left padding. For example, a single
				// right drawable of 24 with text 100, padding 8 and width 300 gives 84 on both
				// sides.
				float rightPadding = (getWidth() - bodyWidth) / 2.0f;
				if(drawableLeft!= null&&drawableRight!= null)
				{
					// With both drawables, the right padding keeps its current value and only the
					// left one is centered.
					rightPadding = (getPaddingRight());
					centerx = (getWidth() - (textWidth + leftDrawableWidth+ drawablePadding)) / 2.0f;
				}
				// A diff of 10 turns a left padding of 84 into 74.
				if(mLeftPaddingDiff > 0){
					centerx -= mLeftPaddingDiff;
				}
				this.setPadding((int) centerx, this.getPaddingTop(), (int) rightPadding, this.getPaddingBottom());
			}
		}
		super.onDraw(canvas);
	}
	
	/**
	 * 设置调整值，有时不需要居中，适当调整调整中的左边距
	 * @param diff 左边距调整差值 (leftPadding - diff)
	 */
	public void setLeftPaddingDiff (int diff){
		// Negative values are ignored and the previous diff stays.
		if(diff >= 0){
			mLeftPaddingDiff = diff;
		}
	}
}
