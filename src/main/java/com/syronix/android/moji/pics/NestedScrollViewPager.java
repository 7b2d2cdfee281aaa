/*
 * ViewPager subclass whose only addition is setHeight, which grows its current measured height by
 * a given amount and keeps its width.
 */
package com.syronix.android.moji.pics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.syronix.android.moji.view.NoScrollViewPager;

public class NestedScrollViewPager extends NoScrollViewPager {

    public NestedScrollViewPager(@NonNull Context context) {
        super(context);
    }

    public NestedScrollViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeight(int height) {
        // For example, a measured height of 800 plus 300 gives 1100.
        this.setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight()+height);
    }

}
