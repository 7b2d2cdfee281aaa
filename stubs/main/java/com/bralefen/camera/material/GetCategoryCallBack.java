package com.bralefen.camera.material;

import java.util.List;

/**
 * Stand-in for the result callback of the faceu sticker-catalogue SDK (see FaceuCategoryManager).
 */
public interface GetCategoryCallBack<T> {
    void success(List<T> lists);

    void failed();
}
