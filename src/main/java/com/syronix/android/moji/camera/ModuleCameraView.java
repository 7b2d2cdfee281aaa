/*
 * Camera processor that extends BeautyShotProcessor for a BaseModule: on each face update it
 * passes the faces and frame size to the module first, then runs the normal processing. It fixes
 * face detection to the 4:3 aspect mode.
 */
package com.syronix.android.moji.camera;

import android.content.Context;

import com.syronix.android.moji.modeui.PreviewLayout;
import com.syronix.android.moji.module.BaseModule;
import com.syronix.android.util.FaceInfo;

/**
 * 添加模式的事件回调，
 */
public class ModuleCameraView extends BeautyShotProcessor{
    private BaseModule moduleView;

    public ModuleCameraView(Context context, BaseModule moduleView) {
        super(context);
        this.moduleView=moduleView;
    }

    /** The view's effect type; the module camera draws beauty only, whatever its value. */
    public void setEffectType(int effectType) {
    }

    @Override
    public void setFaceInfos(FaceInfo[] faceInfos, int w, int h, int dir, int sensorOri) {
        // A null module is skipped. The module gets only the faces and the width and height, not
        // the direction or sensor orientation.
        if(moduleView!=null){
            moduleView.setFaceInfos(faceInfos,w,h);
        }
        super.setFaceInfos(faceInfos, w, h, dir, sensorOri);
    }

    @Override
    protected int getDetectMode() {
        return PreviewLayout.AspectRatio.LEVEL_4_3.getValue();
    }
}
