package com.bralefen.camera.material;

import android.content.Context;

import com.bralefen.detail.GetListCallBack;

/**
 * Stand-in for the faceu sticker-catalogue SDK's item list of one category. The SDK's signed
 * request stack and its server are not here, so every request fails with the category id.
 */
public class FaceuListManager {

    private static FaceuListManager instance;

    public static synchronized FaceuListManager getInstance(Context context) {
        if (instance == null) {
            instance = new FaceuListManager();
        }
        return instance;
    }

    public void asyncGetFaceuList(String cid, GetListCallBack callBack) {
        callBack.failed(cid);
    }
}
