/*
 * Holds the single ReshapePipeline, created when this class is first initialized.
 */
package com.syronix.android.reshape.control;

class ReshapePipelineHolder {
    static ReshapePipeline instance = new ReshapePipeline();
}
