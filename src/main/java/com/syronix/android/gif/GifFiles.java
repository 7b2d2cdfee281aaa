package com.syronix.android.gif;

import com.syronix.android.moji.image.AppConfig;

/**
 * The temporary GIFs of the review page: the captured one at normal speed and the fast one.
 */
public class GifFiles {
    /**
     * Built once when the class first loads, so AppConfig.init must already have set cacheDir.
     */
    public static String normalGifPath = AppConfig.cacheDir + "gif_normal.gif";
    public static String fastGifPath = AppConfig.cacheDir + "gif_fast.gif";
}
