package com.syronix.android.reshape.result;

/**
 * Receives the raw body keypoints of each detected frame (element 0 is the person count).
 */
public interface ResultHolder {
    /**
     * Called once per detected frame, with that frame's keypoints.
     */
    void onResult(int[] bodyInfo);
}
