/*
 * UI for the AI photo mode. It builds a square thumbnail and a bottom text strip, hands both to
 * the ModeUIListener at the bottom anchor and creates a FaceuController on the root. Tapping the
 * thumbnail hides both views, tells the listener to dismiss and shows the controller; onSingleTop
 * reverses this while the controller is showing. A captured photo skips any confirm screen by
 * calling onConfirm at once. onCreate must run before onSingleTop, which uses the controller and
 * views it creates.
 */
package com.syronix.android.moji.modeui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syronix.android.moji.faceu.FaceuController;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.view.BCameraBottomText;

/**
 * @describe AI拍照模式UI类
 */

public class AiPhotoUI extends ModeUIBase {

    private ImageView thumbView;
    private BCameraBottomText bottomText;
    private FaceuController faceuController;

    /**
     * Package-private, so instances are created from within this package.
     */
    AiPhotoUI(ModeUIListener listener) {
        super.listener = listener;
    }

    @Override
    public void onCreate(Context context, ViewGroup root) {
        int screenWidth;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        // Outside portrait the width is halved; for example, 2000px becomes 1000px.
        if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            screenWidth /= 2;
        }

        // The panel is 23% of the width and the thumbnail is half the panel. At 1080px this gives
        // a 248px panel and a 124px square thumbnail.
        int panelWidth = (int) (screenWidth * 0.23f);

        int defaultMargin = ImageFileUtils.dpToPx(context, 10);

        thumbView = new ImageView(context);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams((int) (panelWidth * 0.5f), (int) (panelWidth * 0.5f));
        flp1.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        // The left margin is a tenth of the width, 108px at 1080px.
        flp1.setMargins(screenWidth / 10, 0, 0, 0);
        thumbView.setLayoutParams(flp1);
        thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AiPhotoUI.this.thumbView.setVisibility(View.INVISIBLE);
                AiPhotoUI.this.bottomText.setVisibility(View.INVISIBLE);
                listener.onDismiss();
                faceuController.show();
            }
        });

        faceuController = new FaceuController(context,root,0);


        //底部文案
        bottomText = new BCameraBottomText(context);
        FrameLayout.LayoutParams flpBottomText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flpBottomText.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        bottomText.setLayoutParams(flpBottomText);

        if (listener != null) {
            //底部assets
            listener.attachView(thumbView, ModeUIListener.Anchor.BOTTOM);
            //底部文案
            listener.attachView(bottomText, ModeUIListener.Anchor.BOTTOM);
        }

    }

    @Override
    public void showConfirmView(Context context, Bitmap bitmap, String filePath) {
        listener.onConfirm();
    }

    @Override
    public boolean onBackPressed() {

        return false;
    }

    @Override
    public void hideConfirmView() {

    }


    @Override
    public boolean onSingleTop() {
        if (faceuController.isShown()){
            faceuController.hide();
            thumbView.setVisibility(View.VISIBLE);
            bottomText.setVisibility(View.VISIBLE);
            listener.onConfirmHidden();
            return true;
        }
        return false;
    }
}
