/*
 * Center-crops decoded images in the image pipeline. process scales so the image covers width by
 * height, takes the centred region that maps onto that size, and scales it. The cache key ties
 * each result to the caller's key and the target size.
 */
package com.syronix.android.moji.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;

/**
 * Scales a decoded image to cover width by height and cuts away what overhangs on both sides.
 */
public class CenterCropPostprocessor extends BasePostprocessor {

    private final String cacheKey;
    private final int width;
    private final int height;

    public CenterCropPostprocessor(String cacheKey, int width, int height) {
        this.cacheKey = cacheKey;
        this.width = width;
        this.height = height;
    }

    @Override
    public CloseableReference<Bitmap> process(Bitmap source, PlatformBitmapFactory bitmapFactory) {
        // The larger ratio makes both sides reach the target; e.g. a 400x200 source for 100x100
        // gives scale 0.5 and a centred 200x200 region at x 100, y 0, scaled to 100x100.
        float scale = Math.max(width * 1.0f / source.getWidth(), height * 1.0f / source.getHeight());
        int cropWidth = Math.min(source.getWidth(), Math.round(width / scale));
        int cropHeight = Math.min(source.getHeight(), Math.round(height / scale));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        return bitmapFactory.createBitmap(source, (source.getWidth() - cropWidth) / 2,
                (source.getHeight() - cropHeight) / 2, cropWidth, cropHeight, matrix, true);
    }

    @Override
    public CacheKey getPostprocessorCacheKey() {
        // The target size is part of the key, so one source cropped to different sizes is cached
        // as separate entries.
        return new SimpleCacheKey(cacheKey + "@" + width + "x" + height);
    }
}
