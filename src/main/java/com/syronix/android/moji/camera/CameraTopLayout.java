/*
 * Top overlay of the camera screen that shows a CameraTipView icon above a centered white hint
 * TextView. Its size is fixed at construction: the full screen width, and a height of the top
 * inset plus a third of a 4:3 preview's height. onMeasure reports that size whatever the parent
 * asks. The mode given to setTipText chooses which face-locating hint resetHint restores. hintText
 * remembers the last hint, so setFaceHintText(0) can bring it back after a temporary message.
 */
package com.syronix.android.moji.camera;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.moji.image.AppConfig.EditMode;
import com.syronix.android.moji.image.FontUtils;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;

public class CameraTopLayout extends FrameLayout {

    private TextView tipTextView;
    private CameraTipView tipView;
    private int tipHeight;
    private int screenWidth;
    private String hintText;
    private EditMode cameraMode;


    public CameraTopLayout(Context context) {
       this(context, null);
    }

    public CameraTopLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraTopLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = mWindowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        setWillNotDraw(false);
        // Assumes a 4:3 portrait preview, so its height is width * 4 / 3: a width of 1080 gives
        // 1440, and tipHeight then adds 480 to the top inset.
        int previewHeight = (int) ((ScreenUtils.getScreenWidth(getContext()) * 4.0f / 3));
        tipHeight = ScreenUtils.getTopHideHeight(getContext()) + previewHeight / 3;
        tipTextView = new TextView(getContext());
        LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // The text sits below the tip icon: the top inset, plus the icon's 12dp margin and 68dp
        // height, plus a 13dp gap.
        textParams.setMargins(0, ScreenUtils.getTopHideHeight(getContext()) + ImageFileUtils.dpToPx(getContext(), 12) + ImageFileUtils.dpToPx(getContext(), 68) + ImageFileUtils.dpToPx(getContext(), 13), 0, 0);


        tipTextView.setText(R.string.tip_locate_face);
        tipTextView.setTextSize(14);
        FontUtils.applyFont(tipTextView);
        tipTextView.setTextColor(Color.WHITE);
        tipTextView.setShadowLayer(ImageFileUtils.dpToPx(getContext(), 2), 0, 0, getResources().getColor(R.color.color_preview_text_shader));
        tipTextView.setGravity(Gravity.CENTER);
        tipTextView.setLayoutParams(textParams);
        tipView = new CameraTipView(getContext());
        LayoutParams params = new LayoutParams(ImageFileUtils.dpToPx(getContext(), 70), ImageFileUtils.dpToPx(getContext(), 68));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.setMargins(0, ScreenUtils.getTopHideHeight(getContext()) + ImageFileUtils.dpToPx(getContext(), 12), 0, 0);
        tipView.setLayoutParams(params);

        addView(tipView);
        addView(tipTextView);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the parent's result with the fixed size; super has already measured the
        // children against the original specs.
        setMeasuredDimension(screenWidth, tipHeight);
    }

    public void showRotateHint() {
        tipView.setVisibility(VISIBLE);
        tipTextView.setText(R.string.camera_capture_rotate_hint);
        hintText = getContext().getString(R.string.camera_capture_rotate_hint);
    }

    /**
     * Hides the icon and restores the mode's face hint. AIVIDEO and FACESWAP use tip_locate_face,
     * and any other mode, including none set, uses tip_locate_face_2.
     */
    public void resetHint() {
        tipView.setVisibility(INVISIBLE);
        if (cameraMode == EditMode.AIVIDEO) {
            tipTextView.setText(getContext().getString(R.string.tip_locate_face));
            hintText = getContext().getString(R.string.tip_locate_face);
        } else if (cameraMode == EditMode.FACESWAP){
            tipTextView.setText(R.string.tip_locate_face);
            hintText = getContext().getString(R.string.tip_locate_face);
        } else {
            tipTextView.setText(R.string.tip_locate_face_2);
            hintText = getContext().getString(R.string.tip_locate_face_2);
        }
    }


    /**
     * Zero restores the stored hint. Before showRotateHint or resetHint has stored one, that hint
     * is null and the view shows no text.
     */
    public void setFaceHintText(int hintText) {
        if (hintText == 0) {
            tipTextView.setText(this.hintText);
        }else {
            tipTextView.setText(hintText);
        }
    }

    public void setTipShown(boolean shown){

        if (shown) {
            tipView.show();
        } else {
            tipView.hide();
        }

    }

    /**
     * Only showRotateHint makes the icon visible again, and nothing in this class makes the text
     * visible again.
     */
    public void hideTips() {
        tipTextView.setVisibility(GONE);
        tipView.setVisibility(GONE);
    }

    /**
     * Only ANIMATION_FACE changes the text right away; for other modes the new mode takes effect
     * at the next resetHint.
     */
    public void setTipText(EditMode mode) {
        cameraMode = mode;
        if (cameraMode == EditMode.ANIMATION_FACE) {
            tipTextView.setText(R.string.tip_locate_face_2);
        }
    }


}
