/*
 * Shows a one-time hint when the face-swap camera screen opens; everything else is inherited from
 * FaceSwapUI. This onCreate replaces the parent's without calling it.
 */
package com.syronix.android.moji.modeui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.R;
import com.syronix.android.moji.image.AnimationUtils2;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;

public class AnimationFaceUI extends FaceSwapUI {
    AnimationFaceUI(ModeUIListener listener) {
        super(listener);
    }

    @Override
    public void onCreate(final Context context, final ViewGroup root) {
        // The cache flag is unset only before the hint has ever been shown.
        if (!PrefsManager.getInstance(context).getBoolean("key_animation_face_girl_hint", PrefsManager.PrefsType.CACHE)) {
            final TextView hintView = new TextView(context);
            hintView.setTextSize(14);
            hintView.setTextColor(Color.WHITE);
            hintView.setText(R.string.tip_animation_face_girl);
            hintView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            hintView.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params2.height = ImageFileUtils.dpToPx(context, 38);
            // Bottom of the hint sits 12 dp above the bottom of the 4:3 preview area below the top
            // hidden height.
            params2.topMargin = ScreenUtils.getTopHideHeight(context) + (int) (ScreenUtils.getScreenWidth(context) * 4f / 3f) - ImageFileUtils.dpToPx(context, 12) - params2.height;
            hintView.setLayoutParams(params2);
            listener.attachView(hintView, ModeUIListener.Anchor.ROOT);
            // After 2500 ms the view is handed to AnimationUtils2.fadeOut with 500L.
            hintView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimationUtils2.fadeOut(hintView, 500L);
                }
            }, 2500);
            // The flag is written at once, before the fade runs, so the hint is never shown again
            // even if the screen closes early.
            PrefsManager.getInstance(context).putBoolean("key_animation_face_girl_hint", true, PrefsManager.PrefsType.CACHE);
        }
    }
}
