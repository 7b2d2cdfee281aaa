package com.bralefen.camera.material;

import android.content.Context;

import com.bralefen.camera.model.TabCategory;

/**
 * Stand-in for the faceu sticker-catalogue SDK's category list. The SDK's signed request stack and
 * its server are not here, so every request fails. Only reached when DeviceUtils.enabled is false.
 */
public class FaceuCategoryManager {

    private static FaceuCategoryManager instance;

    public static synchronized FaceuCategoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new FaceuCategoryManager();
        }
        return instance;
    }

    public void asyncGetCategory(GetCategoryCallBack<TabCategory> callBack) {
        callBack.failed();
    }
}
