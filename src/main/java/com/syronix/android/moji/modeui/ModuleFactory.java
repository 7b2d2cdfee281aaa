package com.syronix.android.moji.modeui;

import android.app.Activity;
import android.content.Context;

import com.syronix.android.moji.image.AppConfig.EditMode;

/**
 * Makes the module camera's mode UI for a capture mode; it lives beside the UIs, whose
 * constructors are package-private.
 */
public class ModuleFactory {

    public static ModeUIBase createModeUI(EditMode mode, ModeUIListener listener) {
        switch (mode) {
            case AIVIDEO:
                return new AiVideoUI(listener);
            case ANIMATION_FACE:
                return new AnimationFaceUI(listener);
            default:
                return new FaceSwapUI(listener);
        }
    }

    /** True on the animation-face (ACG) camera, whose face-swap clicks are counted as ACG events. */
    public static boolean isAcgEnabled(Context context) {
        return context instanceof Activity
                && ((Activity) context).getIntent().getSerializableExtra("type") == EditMode.ANIMATION_FACE;
    }
}
