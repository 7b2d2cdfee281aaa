package com.syronix.android.gif;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The frames of the last GIF capture, kept so the review page can draw its caption into them and
 * encode them again.
 */
public class GifFrameStore {
    private static final GifFrameStore INSTANCE = new GifFrameStore();

    /**
     * Each call is synchronized, but walking the list needs a synchronized block on it.
     */
    public final List<Bitmap> frames = Collections.synchronizedList(new ArrayList<Bitmap>());

    public static GifFrameStore getInstance() {
        return INSTANCE;
    }
}
