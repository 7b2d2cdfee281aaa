/*
 * Per-slot tracking record: mouth-open flag, bounds, label defaulting to -1.
 */
package com.syronix.android.moji.faceu;

import android.graphics.Rect;

public class TrackedTarget {

    boolean mouthOpen;

    Rect bounds;

    int label = -1;
}
