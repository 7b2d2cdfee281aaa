/*
 * Computes where the camera preview sits on screen for a capture mode and aspect ratio, as a
 * square base frame plus a shift for each side. The constructor reads the mode and ratio from
 * settings preferences and runs layout once. The two factory methods build that default instance,
 * overwrite the mode or the ratio, and run layout again. layout derives the base frame from the
 * screen size, then picks shifts and shade colours by mode and ratio. The edge getters combine
 * base and shift into each edge's distance from its screen side, and the nested enums supply mode
 * codes, ratio values with height-per-width aspects, and the shade colours.
 */
package com.syronix.android.moji.modeui;

import android.content.Context;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;

/**
 * 相机预览模型,用于计算预览区域的布局偏移
 *
 */
public class PreviewLayout {

    private CaptureMode captureMode;
    private AspectRatio ratio;
    private ShadeColor startShade;
    private ShadeColor endShade;

    /**
     * topOffset, sideMargin and bottomBound describe the square base frame: topOffset from the
     * top, bottomBound from the bottom, and sideMargin on each side.
     */
    private int topOffset;      //顶部向下偏移量
    private int bottomBound;    //底部向上偏移量
    /**
     * The edge getters add topShift and leftShift but subtract bottomShift and rightShift. So a
     * negative top or left shift, or a positive bottom or right shift, widens the preview, and a
     * shift equal to its inset brings that edge to 0.
     */
    private int topShift;       //顶部向下偏移量
    private int bottomShift;    //底部向上偏移量
    private int leftShift;      //左边向左偏移量
    private int rightShift;     //右边向右偏移量
    /**
     * Reset to 0 by every layout call; nothing in this class gives it another value.
     */
    private int extraOffset;

    private int sideMargin;
    private int screenHeight;
    private int barHeight;

    public PreviewLayout(Context context) {
        // fromCode wraps any stored code modulo 4, and when nothing is stored the default is
        // NORMAL's code 1.
        captureMode = CaptureMode.fromCode(PrefsManager.getInstance(context).getIntOrDefault("key_aiphoto_mode", CaptureMode.NORMAL.getCode(), PrefsManager.PrefsType.SETTING));
        // GIF ignores the stored ratio and forces 1:1.
        if (captureMode == CaptureMode.GIF) {
            ratio = AspectRatio.LEVEL_1_1;
        } else {
            ratio = AspectRatio.fromIndex(PrefsManager.getInstance(context).getIntOrDefault("key_aiphoto_ratio", AspectRatio.LEVEL_4_3.getValue(), PrefsManager.PrefsType.SETTING));
        }
        // Must be set before layout runs, because the non-wide branches subtract it from the
        // screen height; later layout calls from the factories reuse this value.
        barHeight = ImageFileUtils.dpToPx(context, 50.0F);
        layout(context, ratio.getAspect());
    }

    /**
     * 创建指定比率的模型
     *
     * @param context 上下文
     * @param ratio   比率
     */
    public static PreviewLayout createWithRatio(Context context, AspectRatio ratio) {
        // The constructor has already laid out from preferences; that result is replaced once the
        // ratio and mode are overwritten and layout runs again.
        PreviewLayout layout = new PreviewLayout(context);
        // fromIndex of a constant's own value returns that same constant, so this only assigns the
        // ratio; a null argument throws here.
        layout.ratio = AspectRatio.fromIndex(ratio.getValue());
        // The mode is forced to NORMAL even when preferences hold GIF, so the requested ratio is
        // not swapped for 1:1.
        layout.captureMode = CaptureMode.NORMAL;
        layout.layout(context, layout.ratio.getAspect());
        return layout;
    }

    public static PreviewLayout createWithMode(Context context, CaptureMode mode) {
        PreviewLayout layout = new PreviewLayout(context);
        // Only the mode changes. The ratio stays the one the constructor chose, which is 1:1
        // whenever the stored mode is GIF, whatever the new mode is.
        layout.captureMode = CaptureMode.fromCode(mode.getCode());
        layout.layout(context, layout.ratio.getAspect());
        return layout;
    }

    // 根据屏幕尺寸、当前模式和比例计算各边偏移量与遮罩颜色
    private void layout(Context context, float ratio) {
        int width = ScreenUtils.getScreenWidth(context);
        int height = ScreenUtils.getScreenHeight(context);

        // On a 1080x1920 screen: topOffset = round(0.225*1920) = 432, sideMargin =
        // round(0.153*1080) = 165, previewSize = 750, and bottomBound = 1920-432-750 = 738, which
        // gives a 750-px square.
        topOffset = Math.round(0.225f * height);
        sideMargin = Math.round(0.153f * width);

        int previewSize = width - sideMargin * 2;
        bottomBound = height - topOffset - previewSize;
        screenHeight = height;

        extraOffset = 0;
        // GIF keeps all shifts at 0, so the preview is exactly the base square, with both shades
        // black.
        if (captureMode == CaptureMode.GIF) {
            topShift = 0;
            bottomShift = 0;
            leftShift = 0;
            rightShift = 0;
            endShade = startShade = ShadeColor.BLACK;
        } else {
            // Wide ratios cancel every base inset, so each edge getter returns 0: a full-screen
            // preview with white shades.
            if (ScreenUtils.isWideRatio(ratio)) {
                endShade = startShade = ShadeColor.WHITE;
                topShift = -topOffset;
                bottomShift = bottomBound;
                leftShift = -sideMargin;
                rightShift = sideMargin;
            } else {
                endShade = startShade = ShadeColor.BLACK;
                // Threshold for the room left below a 4:3 preview and the bar; when there is less
                // room, the preview moves up to the screen top.
                int blackH = ImageFileUtils.dpToPx(context, 154.0F);
                int realH;
                if (ScreenUtils.isFourThirds(ratio)) {
                    // With 1080x1920 and a 150-px barHeight, realH = 1920-1440-150 = 330.
                    realH = height - (int) (width * AspectRatio.LEVEL_4_3.getAspect()) - barHeight;
                    // Too little room: the top edge becomes 0 and the bottom edge works out to
                    // height - (int)(width*ratio), so the preview spans width*ratio pixels from
                    // the top. startShade turns white while endShade stays black.
                    if (realH < blackH) {
                        startShade = ShadeColor.WHITE;
                        topShift = -topOffset;
                        bottomShift = bottomBound - (height - (int) (width * ratio) - barHeight);
                        bottomShift -= barHeight;
                    } else {
                        // Enough room: the top edge is barHeight and the bottom edge is height -
                        // (int)(width*ratio) - barHeight, so the preview spans width*ratio pixels
                        // just below the bar.
                        topShift = barHeight - topOffset;
                        bottomShift = bottomBound - (height - (int) (width * ratio) - barHeight);
                    }
                } else {
                    // The room check uses the 4:3 height here as well, so the choice of placement
                    // matches the 4:3 case.
                    realH = height - (int) (width * AspectRatio.LEVEL_4_3.getAspect()) - barHeight;
                    // Too little room: the 4:3 area is pinned to the top as above, then both edges
                    // move inward by h, half the 4:3-to-1:1 height difference. With width 1080, h
                    // = 360/2 = 180, giving a top edge of 180 and a bottom edge of 1920-1440+180 =
                    // 660: a 1080-px square centred in the 4:3 area.
                    if (realH < blackH) {
                        bottomShift = bottomBound - (height - (int) (width * AspectRatio.LEVEL_4_3.getAspect()) - barHeight);
                        bottomShift -= barHeight;
                        topShift = -topOffset;
                        int h = (int) (width * (AspectRatio.LEVEL_4_3.getAspect() - AspectRatio.LEVEL_1_1.getAspect())) / 2;
                        topShift += h;
                        bottomShift -= h;
                    } else {
                        // Enough room: this branch uses its own bar, 15.3% of the screen height,
                        // instead of barHeight, and the preview spans width*ratio pixels below it.
                        int barH = Math.round(0.153f * height);
                        topShift = barH - topOffset;
                        bottomShift = bottomBound - (height - (int) (width * ratio) - barH);
                    }
                }
                // Every non-wide ratio fills the full width, with left and right edges both 0.
                leftShift = -sideMargin;
                rightShift = sideMargin;
            }
        }
    }


    /**
     * 通过4:3和1:1的切换来判断是否属于切换
     */
    public static boolean isSwitchPair(AspectRatio origin, AspectRatio target) {
        // True only for 4:3 to 1:1 or 1:1 to 4:3. Equal ratios, or any change involving
        // LEVEL_FULL, give false.
        return origin == AspectRatio.LEVEL_4_3 && target == AspectRatio.LEVEL_1_1 ||
                origin == AspectRatio.LEVEL_1_1 && target == AspectRatio.LEVEL_4_3;
    }

    /**
     * 通过录制和拍摄的切换判断是否属于模式切换
     */
    public static boolean isModeSwitch(PreviewLayout origin, PreviewLayout target) {
        // Only NORMAL to VIDEO, or back, counts as a switch; GIF and AIVIDEO never do. Both
        // layouts must be non-null.
        return origin.getCaptureMode() == CaptureMode.NORMAL && target.getCaptureMode() == CaptureMode.VIDEO ||
                origin.getCaptureMode() == CaptureMode.VIDEO && target.getCaptureMode() == CaptureMode.NORMAL;
    }

    public CaptureMode getCaptureMode() {
        return captureMode;
    }

    public AspectRatio getRatio() {
        return ratio;
    }

    public ShadeColor getStartShade() {
        return startShade;
    }

    public ShadeColor getEndShade() {
        return endShade;
    }

    public boolean isLevelFull() {
        return this.ratio == AspectRatio.LEVEL_FULL;
    }

    public boolean isRatio4to3() {
        return this.ratio == AspectRatio.LEVEL_4_3;
    }

    public boolean isRatio1to1() {
        return this.ratio == AspectRatio.LEVEL_1_1;
    }

    public float getRatioValue() {
        return ratio.getAspect();
    }

    public boolean isGif() {
        return captureMode == CaptureMode.GIF;
    }

    public int getTopOffset() {
        return topOffset;
    }

    public int getBottomBound() {
        return bottomBound;
    }

    public int getTopShift() {
        return topShift;
    }

    public int getBottomShift() {
        return bottomShift;
    }

    public int getLeftShift() {
        return leftShift;
    }

    public int getRightShift() {
        return rightShift;
    }

    public int getExtraOffset() {
        return extraOffset;
    }

    public int getSideMargin() {
        return sideMargin;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Each edge getter gives the distance of a preview edge from its screen side: the base inset
     * combined with the shift that layout chose.
     */
    public int getLeftEdge() {
        return sideMargin + leftShift;
    }

    public int getRightEdge() {
        return sideMargin - rightShift;
    }

    public int getTopEdge() {
        return topOffset + topShift;
    }

    public int getBottomEdge() {
        return bottomBound - bottomShift;
    }

    public int getBarHeight() {
        return barHeight;
    }

    public enum CaptureMode {
        VIDEO(0),
        NORMAL(1),
        GIF(2),
        AIVIDEO(3);

        private int code;

        CaptureMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static CaptureMode fromCode(int code) {
            // The remainder wraps larger codes (5 gives NORMAL). A negative code leaves a negative
            // remainder, matches no case and falls back to NORMAL.
            switch (code % CaptureMode.values().length) {
                case 0:
                    return CaptureMode.VIDEO;
                case 1:
                    return CaptureMode.NORMAL;
                case 2:
                    return CaptureMode.GIF;
                case 3:
                    return CaptureMode.AIVIDEO;
            }
            return CaptureMode.NORMAL;
        }
    }

    public enum AspectRatio {
        /**
         * next cycles 4:3, then 1:1, then full, then back to 4:3.
         */
        LEVEL_4_3(0) {
            @Override
            public AspectRatio next() {
                return LEVEL_1_1;
            }
        },
        LEVEL_1_1(1) {
            @Override
            public AspectRatio next() {
                return LEVEL_FULL;
            }
        },
        LEVEL_FULL(2) {
            @Override
            public AspectRatio next() {
                return LEVEL_4_3;
            }
        };

        private int value;

        AspectRatio(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns height per width: 1 for value 1, 10 for value 2, otherwise 4/3. layout
         * multiplies the screen width by it to get a preview height.
         */
        public float getAspect() {
            float ratio = 4f / 3f;
            switch (value) {
                case 1:
                    ratio = 1f;
                    break;
                case 2:
                    ratio = 10f;
                    break;
            }
            return ratio;
        }

        public abstract AspectRatio next();

        public static AspectRatio fromIndex(int index) {
            // Same wrap as CaptureMode.fromCode but modulo 3: 4 gives LEVEL_1_1, and negatives
            // fall back to LEVEL_4_3.
            switch (index % AspectRatio.values().length) {
                case 0:
                    return AspectRatio.LEVEL_4_3;
                case 1:
                    return AspectRatio.LEVEL_1_1;
                case 2:
                    return AspectRatio.LEVEL_FULL;
            }
            return AspectRatio.LEVEL_4_3;
        }
    }

    public static enum ShadeColor {
        BLACK, WHITE
    }

    @Override
    public String toString() {
        // Built from the enum constant names, for example Mode:NORMAL,Ratio:LEVEL_4_3.
        StringBuilder builder = new StringBuilder("Mode:");
        builder.append(captureMode).append(",Ratio:").append(ratio);
        return builder.toString();
    }
}
