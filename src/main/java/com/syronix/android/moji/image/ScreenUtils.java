/*
 * Caches screen size and derives layout heights around a camera-style preview. Width and height
 * are read once from the display's real size and kept in static fields, and setScreenHeight
 * overrides the cached height. updateTopHide decides whether the top bar is hidden, stores that in
 * settings prefs, and records the offset between the 1:1 and 4:3 preview top edges.
 * getTopHideHeight and getModeHeightDiff read those results, so updateTopHide must run first.
 */
package com.syronix.android.moji.image;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.modeui.PreviewLayout;

public class ScreenUtils {

    private static int modeHeightDiff;

    /**
     * -1 means not yet measured; getRealSize reports the full display, including system bar areas.
     */
    private static int screenHeight = -1;
    private static int screenWidth = -1;

    public static int getScreenHeight(Context context) {
        if (screenHeight < 0) {
            Point p = new Point();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealSize(p);
            screenHeight = p.y;
            Log.d("ScreenUtils", "getScreenHeight:" + screenHeight);
        }
        return screenHeight;
    }

    public static void setScreenHeight(int height) {
        Log.d("ScreenUtils", "forceSetScreenHeight current:"+screenHeight+",new:"+height);
        screenHeight = height;
    }

    public static int getScreenWidth(Context context) {
        if (screenWidth < 0) {
            Point p = new Point();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealSize(p);
            screenWidth = p.x;
            Log.d("ScreenUtils", "getScreenWidth:" + screenWidth);
        }
        return screenWidth;
    }

    /**
     * Height left below the top bar and a full-width 4:3 preview; at 1080x2400 and density 3 with
     * the bar showing, 2400 - 150 - 1440 = 810px, minus the navigation bar height when asked.
     */
    public static int getAvailableHeight(Context context, boolean needAddNavigationBarHeight) {
        int previewHeight = (int) (getScreenWidth(context) * 4.0f/3);
        return getScreenHeight(context) - getTopHideHeight(context) - previewHeight
                - (needAddNavigationBarHeight ?ImageFileUtils.getNavigationBarHeight(context) : 0) ;
    }

    /**
     * 50dp while the bar shows, 0 once updateTopHide has stored it as hidden; before that runs,
     * the stored default means the bar counts as showing.
     */
    public static int getTopHideHeight(Context context) {
        boolean isTopHide = PrefsManager.getInstance(context).getBooleanOrDefault("key_top_hide", false, PrefsManager.PrefsType.SETTING);
        return isTopHide ? 0 : ImageFileUtils.dpToPx(context, 50);
    }

    public static void updateTopHide(Context context) {
        int modeItemsGroupHeight = ImageFileUtils.dpToPx(context, 154);
        // Space left under a full-width 4:3 preview and a 50dp top bar.
        int remainHeight = ScreenUtils.getScreenHeight(context) - (int)(ScreenUtils.getScreenWidth(context) * PreviewLayout.AspectRatio.LEVEL_4_3.getAspect()) -
                ImageFileUtils.dpToPx(context, 50);

        // hide the top bar when the space left below a 4:3 preview cannot hold the mode items
        boolean isTopHide = remainHeight < modeItemsGroupHeight;

        PrefsManager.getInstance(context).putBoolean("key_top_hide", isTopHide, PrefsManager.PrefsType.SETTING);

        PreviewLayout previewLayout1_1 = PreviewLayout.createWithRatio(context, PreviewLayout.AspectRatio.LEVEL_1_1);
        PreviewLayout previewLayout4_3 = PreviewLayout.createWithRatio(context, PreviewLayout.AspectRatio.LEVEL_4_3);
        // Positive when the 1:1 preview's top edge sits lower than the 4:3 preview's.
        modeHeightDiff = previewLayout1_1.getTopEdge() - previewLayout4_3.getTopEdge();
    }

    public static int getModeHeightDiff() {
        return modeHeightDiff;
    }

    /**
     * Accepts ratios within about 0.001 of 4/3, so 1.3333 passes but 1.335 does not.
     */
    public static boolean isFourThirds(float ratio) {
        return ratio > 1.3323333f && ratio < 1.3343334f;
    }

    /**
     * Needs a ratio above 4/3 by about 0.011, so 16:9 (1.778) counts as wide; ratios between this
     * and isFourThirds match neither.
     */
    public static boolean isWideRatio(float ratio) {
        return ratio > 1.3443334f;
    }

    /**
     * Accepts ratios within 0.001 of 1.
     */
    public static boolean isSquare(float ratio) {
        return ratio > 0.999f && ratio < 1.001f;
    }
}
