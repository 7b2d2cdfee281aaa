/*
 * Owns one AwFaceBeautyApi opened with init(false) and forwards settings and texture draw calls to
 * it. handle keeps init's return value. Every forwarder checks api for null, so once release has
 * run each call quietly does nothing.
 */
package com.syronix.awfacebeauty;

import android.util.Log;

public class BeautyFrame {
    private AwFaceBeautyApi api;
    private long handle;

    public BeautyFrame() {
        handle = -1;
        api = new AwFaceBeautyApi();
        handle = api.init(false);

        Log.d("AwBeautyFrame", "AwBeautyFrame init ret:" +handle);

    }

     public boolean isReady() {
        // handle is -1 before init returns and after release. A zero or negative init result
        // therefore also counts as not ready.
        return handle > 0;
    }

    public void setUseOES(boolean nv21) {
         if(api != null) {
             api.setUseOES(nv21);
         }
    }

    public void setBeautyLevel(int level, float param) {
        if(api != null) {
            api.setBeautyLevel(level, param);
        }
    }

    public void setFaceInfo(AwFaceInfo[] faceInfoArray) {
        if(api != null) {

            api.setFaceInfo(faceInfoArray);
        }
    }

    public void drawFaceBeautyFrame(int textureID, float[] matrix, int width, int height, int rotate, int up, int left, float param) {
        if(api != null) {
            api.drawFaceBeautyFrame(textureID, matrix, width, height, rotate, up, left, param);
        }
     }

    public void drawSoftBeautyFrame(int textureID, float[] matrix, int width, int height, int rotate, int up, int left, float param) {
        if(api != null) {
            api.drawSoftBeautyFrame(textureID, matrix, width, height, rotate, up, left, param);
        }
    }

    /**
     * Safe to call twice, because the second call finds api null and returns. After this, isReady
     * is false.
     */
    public void release() {
        if(api != null) {
            api.destroy();
            api = null;
            handle = -1;
        }
    }
}
