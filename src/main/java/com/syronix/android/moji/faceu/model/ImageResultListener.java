/*
 * Receives an image result together with its AI-lens flag.
 */
package com.syronix.android.moji.faceu.model;

import com.syronix.android.moji.model.ImageData;

public interface ImageResultListener<T> {
    void onResult(ImageData imageData, boolean isAILens);
}
