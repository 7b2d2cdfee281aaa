/*
 * Builds a full-screen confirmation overlay from faceswap_confirm_layout that shows one bitmap
 * with a confirm and a cancel button. It consumes every touch, and its chainable setters set the
 * cancel text and the button click listeners. When isApp is set, the buttons start invisible.
 * Otherwise the image is pinned to the top, below the height from ScreenUtils.getTopHideHeight.
 * release clears both listeners and nulls the root view, so methods that use the root view fail
 * after it.
 */
package com.syronix.android.faceswap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.modeui.PreviewAnimBase;

public class FaceSwapConfirmView extends PreviewAnimBase {
    private TextView       sureButton;
    private TextView       cancelButton;

    public FaceSwapConfirmView(final Context context, Bitmap bitmap, boolean isApp) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.faceswap_confirm_layout, null);
        imageView = rootView.findViewById(R.id.confirm_image);
        sureButton = rootView.findViewById(R.id.confirm_sure);
        cancelButton = rootView.findViewById(R.id.confirm_cancel);
        imageView.setImageBitmap(bitmap);
        View mView = rootView.findViewById(R.id.bottom_ll);
        android.view.ViewGroup.LayoutParams l = mView.getLayoutParams();
        // The bottom bar takes its height from statusBarHeight, a field inherited from
        // PreviewAnimBase.
        l.height = statusBarHeight;
        mView.setLayoutParams(l);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        rootView.setLayoutParams(layoutParams);

        // Returning true consumes every touch, so taps never reach views beneath the overlay.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        if (isApp) {
            hideViews();
        } else {
            actionBarHeight = ScreenUtils.getTopHideHeight(context);
            // FIT_START plus a top margin of actionBarHeight pins the image to the top, offset
            // down by that height rather than centred.
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams2.topMargin = actionBarHeight;
            imageView.setLayoutParams(layoutParams2);
        }
    }

    public View getConfirmView() {
        return rootView;
    }

    public FaceSwapConfirmView setViewVisibility(int visibility) {
        rootView.setVisibility(visibility);
        return this;
    }

    @Override
    public void release() {
        super.release();

        // Listeners are cleared before rootView is dropped, so the buttons keep no references to
        // the callers' handlers.
        sureButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
        rootView.destroyDrawingCache();
        rootView = null;
    }

    @Override
    protected void showViews() {
        sureButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideViews() {
        // INVISIBLE rather than GONE keeps the buttons' space in the layout.
        sureButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onHandleMessage(PreviewAnimBase modeView, Message msg) {

    }

    public FaceSwapConfirmView setCancelText(String text) {
        cancelButton.setText(text);
        return this;
    }

    public FaceSwapConfirmView setSureClickListener(View.OnClickListener l) {
        sureButton.setOnClickListener(l);
        return this;
    }

    public FaceSwapConfirmView setCancelClickListener(View.OnClickListener l) {
        cancelButton.setOnClickListener(l);
        return this;
    }
}
