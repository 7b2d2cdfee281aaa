/*
 * Holds the single PoseDetector, created when this class is first initialized.
 */
package com.syronix.android.reshape.detect;

class PoseDetectorHolder {
    static PoseDetector detector = new PoseDetector();
}
