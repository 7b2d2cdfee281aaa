package com.syronix.android.moji.faceu;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scales the distance of each scroll by scaleFactor. When the scaled distance is fully consumed,
 * it reports the unscaled delta so RecyclerView treats the gesture as done.
 */
public class FastScrollGridLayoutManager extends GridLayoutManager {

    private double scaleFactor = 1.0;

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler,
                                    RecyclerView.State state) {

        // Example: dx 100 with scaleFactor 2 scrolls 200px. If all 200 are consumed, 100 is
        // returned.
        int consumed = super.scrollHorizontallyBy((int) (dx * scaleFactor), recycler, state);

        // Should we consume all of the horizontal movement?
        if (consumed == (int) (dx * scaleFactor)) {
            return dx;
        } else {
            return consumed;
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler,
                                  RecyclerView.State state) {

        int consumed = super.scrollVerticallyBy((int) (dy * scaleFactor), recycler, state);

        // Should we consume all of the vertical movement?
        if (consumed == (int) (dy * scaleFactor)) {
            return dy;
        } else {
            return consumed;
        }
    }

    /**
     * scaleFactor defaults to 1.0, so every scaled delta equals the unscaled one.
     */
    protected FastScrollGridLayoutManager() {
        super(null, 1);
    }

}
