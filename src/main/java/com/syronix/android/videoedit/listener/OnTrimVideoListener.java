package com.syronix.android.videoedit.listener;

/**
 * What the trim view tells its screen: trimming started, finished (the output path and whether
 * the input was an MP4 that could be cut), or cancelled.
 */
public interface OnTrimVideoListener {
    void showLoading();

    /**
     * Called once a trim has run, with its output path.
     */
    void onTrimFinished(String outPath, boolean isMp4);

    /**
     * A cancelled trim ends without an output path.
     */
    void onTrimCancelled();
}
