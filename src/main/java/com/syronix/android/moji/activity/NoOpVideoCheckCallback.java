/*
 * Implements every VideoCheckCallback method as an empty body, for pages whose host needs no
 * calls.
 */
package com.syronix.android.moji.activity;

public class NoOpVideoCheckCallback implements VideoCheckCallback {
    @Override
    public void onResult(boolean committed) {

    }

    @Override
    public void setPanelShown(boolean show) {

    }

    @Override
    public void encodeFrame(byte[] yuvData, int rotate, int width, int height) {

    }

    @Override
    public void removeOverlay() {

    }
}
