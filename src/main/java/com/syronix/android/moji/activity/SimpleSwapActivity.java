package com.syronix.android.moji.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;
import com.syronix.android.diy.DiyModeHandler;
import com.syronix.android.faceswap.video.FaceSwapController;
import com.syronix.android.moji.cache.FaceModelManager;
import com.syronix.android.moji.cache.TabImageCache;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.view.MultiSelectOverLay;
import com.syronix.android.util.FaceInfo;

import java.io.File;

/**
 * The photo face swap: the picture "path" (a capture or a picked photo) with its faces marked;
 * the face tapped gets the face of a template of the tab "swap_tab_entry" (the hot tab without
 * one) through FaceSwapController, and the result shows over the picture. A picture without a
 * face shows the "no face" hint.
 */
public class SimpleSwapActivity extends Activity implements MultiSelectOverLay.FaceSelectListener {
    private FaceSwapController controller;
    private DiyModeHandler preview;
    private ImageView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        preview = new DiyModeHandler(this);
        root.addView(preview.getRootView());
        resultView = new ImageView(this);
        resultView.setBackgroundColor(Color.BLACK);
        resultView.setVisibility(View.GONE);
        root.addView(resultView);
        setContentView(root);
        preview.setOverlayListener(this).setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // "path" must be set: new File(null) throws a NullPointerException.
        String path = getIntent().getStringExtra("path");
        final File picture = new File(path);
        // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight, without decoding
        // pixels, so the full picture is not loaded just to learn its size.
        final BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), size);
        final int screenHeight = ScreenUtils.getScreenHeight(this);
        // handed over once laid out: the face boxes are placed by the view's measured height
        root.post(new Runnable() {
            @Override
            public void run() {
                // The picture animates in from the screen's centre point. Its size from the bounds
                // decode is passed along.
                preview.animateIn(Uri.fromFile(picture), size.outWidth, size.outHeight,
                        new int[]{ScreenUtils.getScreenWidth(SimpleSwapActivity.this) / 2, screenHeight / 2}, screenHeight);
            }
        });
        controller = new FaceSwapController(this);
        // the picture's face at other angles, kept beside it by a long press after the capture
        controller.setMaskPath(path);
        controller.setListener(new FaceSwapController.FaceSwapListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(int code) {
            }

            @Override
            public void onResult(final Bitmap bitmap) {
                // The result is set on the UI thread, because views may only be touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultView.setImageBitmap(bitmap);
                        resultView.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onFaceItemSelected(FaceItemBean item) {
                // A null item is ignored, so the current face stays.
                if (item != null) {
                    controller.loadFaceItem(item);
                }
            }

            @Override
            public void onFaceCountChanged(int count) {
            }
        });
        controller.start();
        TabCategory tab = (TabCategory) getIntent().getSerializableExtra("swap_tab_entry");
        // Without the extra, the default tab is used. The swap screen always has a tab selected.
        TabImageCache.getInstance().selectTab(this, tab != null ? tab : FaceModelManager.createDefaultTab(this), -1);
    }

    @Override
    protected void onDestroy() {
        // The controller is stopped before it is released.
        controller.stop();
        controller.release();
        preview.release();
        super.onDestroy();
    }

    /** The first face chosen has its gender told, which picks the template; later ones swap at once. */
    @Override
    public void onFaceSelected(boolean isModel, FaceInfo[] faces, int selectedIndex) {
        // The swap starts from the preview's current picture each time.
        controller.setResultBitmap(preview.getBitmapCopy());
        // The flag is true only while no source face exists yet, which is the first choice the doc
        // above describes.
        controller.setTargetFaces(faces, selectedIndex, controller.getSourceFaces() == null);
    }
}
