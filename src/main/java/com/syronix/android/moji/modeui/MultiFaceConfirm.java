/*
 * Full-screen confirm layer for choosing among several faces, built on the shared preview
 * animation. The constructor inflates the layout and assigns the base's imageView and rootView, so
 * the base's loading and enter and exit animations drive the picture. The back button and face
 * overlay start hidden and appear when the enter animation ends; message 1003 can also show the
 * overlay. The root consumes every touch, so views underneath get none while it is shown.
 */
package com.syronix.android.moji.modeui;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syronix.android.common.R;
import com.syronix.android.moji.view.MultiSelectOverLay;

public class MultiFaceConfirm extends PreviewAnimBase {
    protected ImageView backView;
    protected MultiSelectOverLay overlay;

    public MultiFaceConfirm(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.multi_face_confirm_layout, null);
        imageView = rootView.findViewById(R.id.confirm_image);
        backView = rootView.findViewById(R.id.back);
        overlay = rootView.findViewById(R.id.overlay);
        // Starts with the controls hidden; the base calls showViews once its enter animation ends.
        hideViews();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(params);
        // Returning true consumes every touch on the layer, including ones not on a child view.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    @Override
    protected void onHandleMessage(PreviewAnimBase base, Message msg) {
        MultiFaceConfirm multiFaceConfirm = (MultiFaceConfirm) base;
        if (multiFaceConfirm == null) {
            return;
        }

        // The base has already handled codes 1000 and 1001 before calling this; only 1003 is
        // handled here.
        if (msg.what == 1003) {
            showOverlay();
        }
    }

    @Override
    protected void showViews() {
        backView.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideViews() {
        backView.setVisibility(View.INVISIBLE);
        overlay.setVisibility(View.INVISIBLE);
        // The no-face hint is hidden here but showViews does not bring it back.
        rootView.findViewById(R.id.no_face_hint).setVisibility(View.GONE);
    }

    public View getRootView() {
        return rootView;
    }

    public void showOverlay() {
        if (overlay.getVisibility() != View.VISIBLE) {
            overlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void release() {
        super.release();
        rootView.destroyDrawingCache();
        // Called after the base clears its fields; afterwards getRootView returns null.
        rootView = null;
    }

    /**
     * Both setters return this so calls can be chained.
     */
    public MultiFaceConfirm setOverlayListener(MultiSelectOverLay.FaceSelectListener listener) {
        overlay.setListener(listener);
        return this;
    }

    public MultiFaceConfirm setBackClickListener(View.OnClickListener listener) {
        backView.setOnClickListener(listener);
        return this;
    }
}
