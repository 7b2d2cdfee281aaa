/*
 * Holds the single FabbyDetector, built when this class first initializes.
 */
package com.syronix.android.reshape.detect;

class DetectorHolder {
    static FabbyDetector INSTANCE = new FabbyDetector();
}
