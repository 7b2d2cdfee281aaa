/*
 * Receives an ImageData; ForwardingCallback implements it.
 */
package com.syronix.android.moji.faceu.model;

import com.syronix.android.moji.model.ImageData;

public interface ImageDataListener<T> {
    void onImageData(ImageData imageData);
}
