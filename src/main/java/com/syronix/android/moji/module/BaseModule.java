/*
 * Abstract base for per-mode capture controllers. create picks the subclass; callers pass
 * lifecycle, shutter, capture, face-detection and gallery events to it, and subclasses answer
 * through the shared listener. Hooks with empty bodies do nothing unless overridden.
 */
package com.syronix.android.moji.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.syronix.android.moji.image.AppConfig.EditMode;
import com.syronix.android.util.FaceInfo;

public abstract class BaseModule {

    /**
     * Package-private so subclass constructors can assign it. onDestroy clears it, and each
     * subclass here calls it first.
     */
    CaptureCallback listener;

    /** The module of a capture mode: AI video has its own, face swap and animation face share one. */
    public static BaseModule create(EditMode mode, CaptureCallback listener) {
        return mode == EditMode.AIVIDEO ? new AiVideoModule(listener) : new FaceSwapModule(listener);
    }

    public abstract void onCreate(Intent params);

    public void onDestroy() {
        listener = null;
    }

    public abstract EditMode getModuleType();

    public abstract void onShutterClick();

    public void videoError() {

    }

    public abstract void onCaptureEnd(Context activity, int faceCount);

    public void setFaceInfos(FaceInfo[] faces, int screenWidth, int screenHeight) {

    }

    public abstract void onNextStep(Context activity, Bitmap result, String peoplePath);

    public abstract void gotoGallery(Activity from);

    public void setModuleEffect(Object obj) {

    }

    public void setResult(int resultCode, Intent data) {

    }
}
