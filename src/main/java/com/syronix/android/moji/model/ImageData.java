package com.syronix.android.moji.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 图片数据类
 */
public class ImageData<T> implements Serializable, Cloneable {

    private T[] t;

    public void setItemData(T... t) {
        this.t = t;
    }

    public T[] getItemData() {
        return t;
    }

    /**
     * Single-element data hashes as that element, matching equals() on one item; other non-null
     * data hashes by content, and null data falls back to identity hashing.
     */
    @Override
    public int hashCode() {
        if (t != null && t.length == 1) {
            return t[0].hashCode();
        } else if (t != null) {
            return Arrays.hashCode(t);
        } else {
            return super.hashCode();
        }
    }

    /**
     * Element-wise comparison; a null array on either side never equals, and a null element
     * throws.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ImageData) {
            ImageData defaultImageData = (ImageData) o;
            if (t != null && defaultImageData.t != null
                    && t.length == defaultImageData.t.length) {
                boolean result = true;
                for (int i = 0; i < t.length; i++) {
                    result &= t[i].equals(defaultImageData.t[i]);
                }
                return result;
            }

            return false;
        } else {
            return super.equals(o);
        }
    }
}
