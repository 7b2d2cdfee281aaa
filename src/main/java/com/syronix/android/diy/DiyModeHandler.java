/*
 * Runs multi-face confirmation for an image through Handler messages. Message 1000 runs face
 * detection on the bitmap in a thread pool and reports back through the handler with 1003 for
 * faces or 1002 for none. 1003 shows the overlay. 1002 places a centered hint and dims the image.
 * Bitmap, handler, overlay, views and bar heights come from MultiFaceConfirm.
 */
package com.syronix.android.diy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.modeui.MultiFaceConfirm;
import com.syronix.android.moji.modeui.PreviewAnimBase;
import com.syronix.android.util.FaceInfo;

public class DiyModeHandler extends MultiFaceConfirm {
    public DiyModeHandler(Context mContext) {
        super(mContext);
    }

    @Override
    protected void onHandleMessage(PreviewAnimBase base, Message msg) {
        // The cast only guards against a null base; any other type would throw ClassCastException.
        DiyModeHandler self = (DiyModeHandler) base;
        if (self == null) return;
        switch (msg.what) {
            case 1000: // detect faces in the bitmap off the UI thread
                if (bitmap != null) {
                    ThreadPoolHelper.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            FaceInfo[] faceInfos = FaceDetectApi
                                    .faceDetectBitmap(bitmap,
                                            ImageFileUtils.calcSampleSize(bitmap), 0);
                            // If the handler is gone when detection finishes, the result is
                            // dropped.
                            if (handler == null) {
                                return;
                            }
                            if (faceInfos == null || faceInfos.length == 0) {
                                handler.sendEmptyMessage(1002);
                            } else {
                                handler.sendEmptyMessage(1003);
                                // The face area is the root view height minus the action and
                                // status bars, and the bitmap size lets the overlay scale face
                                // rectangles into it.
                                overlay.updateFaceRects(faceInfos,
                                        rootView.getMeasuredHeight() - actionBarHeight
                                                - statusBarHeight, bitmap.getWidth(),
                                        bitmap.getHeight());
                            }
                        }
                    });
                }
                break;
            case 1003: // faces found
                showOverlay();
                break;
            case 1002: // no face found: show the hint centered over the dimmed image
                TextView noFaceHint = (TextView) self.rootView
                        .findViewById(com.syronix.android.common.R.id.no_face_hint);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) noFaceHint
                        .getLayoutParams();
                Drawable drawable = noFaceHint.getCompoundDrawables()[1];
                Rect bounds = drawable.getBounds();
                // The needed height is the hint's top drawable plus 51 dp.
                int imageHeight = bounds.height() + ImageFileUtils
                        .dpToPx(context, 51.0F);
                // If that exceeds scaledHeight, the drawable shrinks to scaledHeight minus 51 dp
                // and keeps its aspect ratio with integer division. For example, bounds 200x160,
                // 51 dp = 153 px and scaledHeight 250 give 97 px high by 121 px wide, with the
                // hint height set to 250.
                if (scaledHeight < imageHeight) {
                    int newImageHeight = scaledHeight
                            - ImageFileUtils.dpToPx(context, 51.0F);
                    drawable.setBounds(0, 0, bounds.width() * newImageHeight / bounds.height(),
                            newImageHeight);
                    noFaceHint.setCompoundDrawables(null, drawable, null, null);
                    imageHeight = params.height = scaledHeight;
                }
                // Centers the hint vertically in the area below the action bar. Example: root
                // 2000, action bar 150, status bar 60, image 250 gives 150 + 1540 / 2 = 920.
                params.topMargin =
                        actionBarHeight + (rootView.getMeasuredHeight() - actionBarHeight
                                - statusBarHeight - imageHeight) / 2;
                noFaceHint.setLayoutParams(params);
                noFaceHint.setVisibility(View.VISIBLE);
                self.imageView.setBackgroundColor(Color.BLACK);
                // An alpha of 128 out of 255 draws the image at about half opacity over the black
                // background.
                self.imageView.setImageAlpha(128);
                break;
        }
    }
}
