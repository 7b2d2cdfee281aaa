/*
 * Controls the face swap capture screen and other edit modes passed in the type extra. onCreate
 * reads the optional tab and mode and refreshes the face model data in the background; onDestroy
 * releases it. The shutter takes a picture, and each capture end completes without a face check.
 * The next step and the gallery both open a screen carrying the mode and, when present, the tab,
 * while face detection results become size hints for the listener.
 */
package com.syronix.android.moji.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.syronix.android.faceswap.R;
import com.syronix.android.moji.activity.sub.FaceSwapGalleryActivity;
import com.syronix.android.moji.cache.FaceModelManager;
import com.syronix.android.moji.image.ActivityResolver;
import com.syronix.android.moji.image.AppConfig.EditMode;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.util.FaceInfo;
import com.bralefen.camera.model.TabCategory;

public class FaceSwapModule extends BaseModule {
    TabCategory tab;
    /**
     * Defaults to FACESWAP. The type extra, which must hold an EditMode, replaces it; this is what
     * getModuleType reports and what later screens receive.
     */
    EditMode mType = EditMode.FACESWAP;
    private int lastHint = -1;
    private int noFaceCount;

    FaceSwapModule(CaptureCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Intent params) {
        if (params.hasExtra("swap_tab_entry")) {
            tab = (TabCategory) params.getSerializableExtra("swap_tab_entry");
        }
        if (params.hasExtra("type")) {
            mType = (EditMode) params.getSerializableExtra("type");
        }
        listener.onRecordingStateChanged(false);
        // Runs on the thread pool and casts the listener to Context at run time.
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                FaceModelManager.getInstance().refresh((Context) listener, true);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FaceModelManager.getInstance().release();
    }

    @Override
    public EditMode getModuleType() {
        return mType;
    }

    @Override
    public void onShutterClick() {
        listener.startTakePictures();
    }

    @Override
    public void onCaptureEnd(Context activity, int faceCount) {
        // Completes whatever faceCount is, unlike the AI video module, which needs at least one
        // face.
        listener.onCaptureCompleted();
    }

    @Override
    public void onNextStep(Context activity, Bitmap result, String peoplePath) {
        Intent intent = new Intent(activity, ActivityResolver.resolve("com.syronix.android.moji.activity.SimpleSwapActivity"));
        intent.putExtra("type", mType);
        if (tab != null) {
            intent.putExtra("swap_tab_entry", tab);
        }
        // The ratio is fixed at 4/3, and the captured picture's path goes out as path.
        intent.putExtra("ratio", 4 / 3f);
        intent.putExtra("path", peoplePath);
        activity.startActivity(intent);
    }

    @Override
    public void gotoGallery(Activity from) {
        Intent intent = new Intent(from, FaceSwapGalleryActivity.class);
        intent.putExtra("type", mType);
        if (tab != null) {
            intent.putExtra("swap_tab_entry", tab);
        }
        from.startActivity(intent);
    }

    @Override
    public void setFaceInfos(FaceInfo[] faces, int screenWidth, int screenHeight) {

        // Same thresholds as the AI video module: a face wider than 55% of the screen width gives
        // the move-far hint, narrower than 25% gives move-near, otherwise the hint is cleared.
        // Each is sent only when lastHint changes.
        if (faces != null && faces.length == 1) {
            noFaceCount = 0;
            FaceInfo item = faces[0];
            Rect rect = item.getFaceRect();
            float ratio = 1.0f * rect.width() / screenWidth;
            if (ratio > 0.55f) {
                if (lastHint != 1) {
                    listener.showFaceHint(R.string.tip_move_far);
                    lastHint = 1;
                }
            } else if (ratio < 0.25f) {
                if (lastHint != 2) {
                    listener.showFaceHint(R.string.tip_move_near);
                    lastHint = 2;
                }
            } else {
                if (lastHint != 0) {
                    listener.showFaceHint(0);
                    lastHint = 0;
                }
            }
            return;
        } else if (faces == null || faces.length == 0) {
            // 连续多帧无人脸后才提示
            if (lastHint != 3) {
                // Shown on the 21st consecutive empty frame. Counting pauses while the no-face
                // hint is up and restarts from 0 when a single face is seen.
                if (noFaceCount >= 20) {
                    noFaceCount = 0;
                    listener.showFaceHint(R.string.no_faceu_hint);
                    lastHint = 3;
                } else {
                    noFaceCount++;
                }
            }
            return;
        }

        // Several faces clear the hint without touching noFaceCount.
        if (lastHint != 0) {
            listener.showFaceHint(0);
            lastHint = 0;
        }
    }
}
