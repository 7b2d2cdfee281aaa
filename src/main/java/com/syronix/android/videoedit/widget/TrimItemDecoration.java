/*
 * Adds horizontal edge padding to a thumbnail strip: the first item gets edgeSpacing on its left,
 * the last gets it on its right when there are more than 10 items, and every other item gets none.
 */
package com.syronix.android.videoedit.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class TrimItemDecoration extends RecyclerView.ItemDecoration {

    private int edgeSpacing;
    private int itemCount;

    public TrimItemDecoration(int edgeSpacing, int itemCount) {
        this.edgeSpacing = edgeSpacing;
        this.itemCount = itemCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        if (pos == 0) {
            outRect.left = edgeSpacing;
            outRect.right = 0;
        } else if (itemCount > 10 && pos == itemCount - 1) {
            outRect.left = 0;
            outRect.right = edgeSpacing;
        } else {
            outRect.left = 0;
            outRect.right = 0;
        }
    }
}
