/*
 * Holds the single ReshapeController, created when this class is first initialized.
 */
package com.syronix.android.reshape.detect;

class ReshapeControllerHolder {
    static ReshapeController instance = new ReshapeController();
}
