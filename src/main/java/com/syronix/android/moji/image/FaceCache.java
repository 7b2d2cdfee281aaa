/*
 * Process-wide holder, reached through getInstance, for one bitmap plus the face data found in it
 * and a pending flag. Replacing the bitmap through setBitmap or reset recycles the old one, so
 * callers must stop using a bitmap once a new one is handed over.
 */
package com.syronix.android.moji.image;

import android.graphics.Bitmap;

import com.syronix.android.util.FaceInfo;

public class FaceCache {
    private Bitmap bitmap;
    private int faceCount;
    private FaceInfo[] faces;

    private boolean pending = false;
    private static FaceCache instance;

    private FaceCache() {
    }

    public static FaceCache getInstance() {
        if (instance == null) {
            synchronized (FaceCache.class) {
                if (instance == null) {
                    instance = new FaceCache();
                }
            }
        }
        return instance;
    }

    /**
     * The previous bitmap is recycled before the new one is stored.
     */
    public void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setFaces(FaceInfo[] faces, int faceCount) {
        this.faces = faces;
        this.faceCount = faceCount;
    }

    public int getFaceCount() {
        return faceCount;
    }

    public FaceInfo[] getFaces() {
        return faces;
    }

    /**
     * Pending stays true until reset clears it; no other method sets it back.
     */
    public void markPending() {
        pending = true;
    }

    public boolean isPending() {
        return pending;
    }

    public void reset() {
        if (bitmap != null && ! bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        faces = null;
        pending = false;
    }
}
