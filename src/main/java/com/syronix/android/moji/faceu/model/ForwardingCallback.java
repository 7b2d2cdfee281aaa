/*
 * Sits between an image source and an ImageResultListener. onImageData passes the image to its own
 * FaceuDataLoader, which calls back onImageResult with isAILens false, and that is handed to the
 * result listener.
 */
package com.syronix.android.moji.faceu.model;

import android.content.Context;

import com.syronix.android.moji.model.ImageData;

public class ForwardingCallback<T> implements FaceuDataLoader.ImageDataCallback<T>, ImageDataListener {

    private FaceuLoader loader;
    private ImageResultListener resultListener;

    public ForwardingCallback(ImageResultListener callback, Context context) {
        loader = new FaceuDataLoader<T>(this, context);
        resultListener = callback;
    }

    @Override
    public void onImageResult(ImageData imageData, boolean isAILens) {
        resultListener.onResult(imageData, isAILens);
    }

    /**
     * Any exception raised along the loader and listener chain is printed and swallowed, so the
     * caller never sees it.
     */
    @Override
    public void onImageData(ImageData imageData) {
        try {
            loader.onImage(imageData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
