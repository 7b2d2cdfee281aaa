/*
 * Same lifecycle as BeautyFrame, but the native side is opened with init(true). Frames are
 * processed as NV21 byte arrays rather than drawn as textures.
 */
package com.syronix.awfacebeauty;

import android.util.Log;

public class BeautyShot {
    private AwFaceBeautyApi api;
    private long handle;

    public BeautyShot() {
        handle = -1;
        api = new AwFaceBeautyApi();
        handle = api.init(true);
        Log.i("AwBeautyShot", "shot ret:"+handle);
    }


    public void setFaceInfo(AwFaceInfo[] faceInfoArray) {
        if(api != null) {
            api.setFaceInfo(faceInfoArray);
        }
    }

    public void setBeautyLevel(int level, float param) {
        if(api != null) {
            api.setBeautyLevel(level, param);
        }
    }

    public byte[] processNv21(byte[] data, int width, int height) {
        if(api != null) {
          return api.processNv21(data, width, height);
        }
        // After release there is no native object, so the input buffer is handed back unchanged.
        return data;
    }

    public void release() {
        if(api != null) {
            api.destroy();
            api = null;
            handle = -1;
        }
    }
}
