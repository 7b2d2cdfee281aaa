/*
 * Adds nothing to LinearLayoutManager: its constructor passes orientation and reverseLayout
 * straight through.
 */
package com.syronix.android.videoedit.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Lays out the trim screen's thumbnail strip.
 */
public class ThumbLinearLayoutManager extends LinearLayoutManager {

    public ThumbLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
