package com.syronix.android.moji.gif;

/**
 * Frame capture for a GIF, as the GIF manager drives it: start grabbing frames at a rate, stop
 * (asynchronously: the grabbed frames are then encoded), and the capture state by its GifState
 * name (IDLE, GETDATE, WAITENCODE).
 */
public interface GifControl {
    /**
     * fps sets how many frames a second are grabbed until stop.
     */
    void start(int fps);

    void stop(boolean async);

    void setState(String state);

    String getState();
}
