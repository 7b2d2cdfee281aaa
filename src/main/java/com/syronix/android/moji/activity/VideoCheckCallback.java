/*
 * Calls a check page makes to its host, such as results and overlay removal.
 */
package com.syronix.android.moji.activity;

public interface VideoCheckCallback {
    void onResult(boolean confirmed);

    void setPanelShown(boolean shown);

    void encodeFrame(byte[] yuvData, int rotate, int width, int height);

    void removeOverlay();
}
