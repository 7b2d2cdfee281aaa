package com.syronix.android.gif;

import com.syronix.android.moji.gif.GifControl;

/**
 * The GIF side of the preview renderer: it is handed the sticker renderer (a FaceuRender) that
 * grabs the frames, and gets that renderer's encoder results.
 */
public interface GifRenderer extends GifCallback {
    /**
     * Until this is set, GifManager ignores start and stop.
     */
    void setFaceuRender(GifControl faceuRender);
}
