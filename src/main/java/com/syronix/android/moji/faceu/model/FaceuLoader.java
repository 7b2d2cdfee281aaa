/*
 * Loading operations that a tab presenter and the image forwarding callback call on
 * FaceuDataLoader.
 */
package com.syronix.android.moji.faceu.model;

import com.syronix.android.moji.model.ImageData;

public interface FaceuLoader<T> {
    void load();

    void loadItem(T item);

    void onImage(ImageData imageData);
}
