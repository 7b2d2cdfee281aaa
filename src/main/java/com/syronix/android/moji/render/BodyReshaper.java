package com.syronix.android.moji.render;

import android.content.Context;

import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.reshape.control.ReshapePipeline;
import com.syronix.android.reshape.detect.ReshapeController;

/**
 * The camera view's entry to real-time body reshape: preview frames go to the body detector
 * (ReshapeController, pose mode 4104), and each drawn frame goes through the reshape pass
 * (ReshapePipeline) with the levels set here.
 */
public class BodyReshaper {
    /** The pose detector and the reshape filter; the only mode whose filter takes levels. */
    private static final int MODE = 4104;

    private final Context context;
    private volatile boolean detecting;
    private int orientation;

    public BodyReshaper(Context context) {
        this.context = context;
        ReshapeController.getInstance().setMode(MODE);
        ReshapePipeline.getInstance().setMode(MODE);
    }

    /** GL thread: builds the reshape pass. */
    public void init() {
        ReshapePipeline.getInstance().init(context);
    }

    /** Starts body detection on width x height preview frames; the models come from the app's model folder. */
    public void start(int width, int height) {
        ReshapeController.getInstance().setPreviewSize(width, height);
        detecting = ReshapeController.getInstance().initialize(context, ModelCopier.getSyronixModelsDir(context)) == 0;
    }

    public void stop() {
        detecting = false;
        ReshapeController.getInstance().stop();
    }

    public void feedFrame(byte[] data, int cameraFacing) {
        ReshapeController.getInstance().onFrame(data, cameraFacing, orientation);
    }

    public boolean isDetecting() {
        return detecting;
    }

    public boolean hasBody() {
        return ReshapeController.getInstance().isFaceDetected();
    }

    /** type 0..5: whole body, long legs, slim legs, slim waist, slim hips, chest. */
    public void setLevel(int type, float level) {
        ReshapePipeline.getInstance().setStrength(type, level);
    }

    /** Display rotation in degrees, used with the camera facing of each frame. */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /** GL thread: draws the reshaped frame into frameBuffer; returns the texture drawn. */
    public int applyReshape(int texture, float[] matrix, boolean mirror, int previewWidth, int previewHeight,
                            int surfaceWidth, int surfaceHeight, int frameBuffer) {
        return ReshapePipeline.getInstance().renderFrame(texture, matrix, mirror, previewWidth, previewHeight,
                surfaceWidth, surfaceHeight, frameBuffer);
    }

    /** GL thread: frees the reshape pass and the detector's engine. */
    public void release() {
        ReshapePipeline.getInstance().release();
        ReshapeController.getInstance().release();
    }
}
