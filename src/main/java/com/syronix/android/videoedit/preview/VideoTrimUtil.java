/*
 * Computes screen-based sizes for the trim bar and thumbnails once, when the class loads, and
 * passes fast trimming on to VideoFormatChecker.
 */
package com.syronix.android.videoedit.preview;

import android.util.Log;

import com.syronix.android.videoedit.R;

import java.io.IOException;

import iknow.android.utils.ActivityHelper;
import iknow.android.utils.DisplayUtils;
import iknow.android.utils.ScreenUtils;

public class VideoTrimUtil {
    private static final String TAG = "VideoTrimUtil";

    /**
     * These static fields need ScreenUtils and the app context from ActivityHelper to be ready
     * before this class is first used.
     */
    private static final int screenWidth = ScreenUtils.getScreenWidth();

    public static final int seekbarEdgeSpace = ActivityHelper
            .getAppContext().getResources().getDimensionPixelOffset(R.dimen.seekbar_start_end_space);

    /**
     * Example: a 1080-pixel screen with a 30-pixel edge space gives trimWidth 1020 and thumbWidth
     * 102.
     */
    public static final int trimWidth = screenWidth - seekbarEdgeSpace * 2 + 0;
    public final static int thumbWidth = trimWidth / 10;
    public final static int thumbHeight = DisplayUtils.dpToPx(50);

    public static boolean trimFast(String path, String outPath,
                                          long startTimeUs, long endTimeUs) throws IOException {


        Log.i(TAG, "trimFast: E");

        return VideoFormatChecker.trimFast(path, outPath, startTimeUs, endTimeUs);
    }
}
