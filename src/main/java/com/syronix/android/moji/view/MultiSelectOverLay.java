/*
 * Draws a translucent dark mask over the whole view with a rounded hole over each detected face, a
 * dashed white outline around each hole and a hint string under it, and reports which face the
 * user taps. Nothing appears until updateFaceRects maps each FaceInfo rectangle from image pixels
 * into view coordinates, stores the faces and boxes and schedules a redraw. onDraw and
 * findTouchedFace both read the stored boxes. A face is picked on ACTION_DOWN and reported on
 * ACTION_UP, when the overlay hides itself, passes isModel, the faces and the index to the
 * listener, then clears isModel.
 */
package com.syronix.android.moji.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syronix.android.common.R;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.util.FaceInfo;

public class MultiSelectOverLay extends View {
    private Paint maskPaint;
    private PorterDuffXfermode clearXfermode;
    private PathEffect cornerEffect;
    private PathEffect dashEffect;
    private Rect[] faceRects;
    private float scale;
    private FaceSelectListener listener;
    private FaceInfo[] faces;
    private boolean isModel;
    private int touchedIndex;
    private Paint textPaint;
    private float textWidth;
    private float textMargin;

    public MultiSelectOverLay(Context context) {
        this(context, null);
    }

    public MultiSelectOverLay(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiSelectOverLay(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MultiSelectOverLay(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    private void initPaints() {
        // A software layer gives this view its own bitmap, so the SRC_OUT drawing in onDraw clears
        // only the mask drawn here and not what lies beneath the view.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setStrokeWidth(2);
        //设置Mode为SRC_OUT, 绘制橡皮擦效果
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
        cornerEffect = new CornerPathEffect(15);
        // ComposePathEffect applies the corner effect first, so the 10 px dashes and 8 px gaps
        // follow the rounded outline.
        dashEffect = new ComposePathEffect(new DashPathEffect(new float[]{10, 8}, 0), cornerEffect);

        textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(ImageFileUtils.dpToPx(getContext(), 12));
        Typeface typeface = Typeface.create("NotoSansCJKsc-Regular", Typeface.NORMAL);
        textPaint.setTypeface(typeface);

        // The hint width is measured once so that onDraw can center the text under each box; it is
        // not measured again if the text changes.
        textWidth = textPaint.measureText(getContext().getString(R.string.tip_click_to_replace));
        textMargin = ImageFileUtils.dpToPx(getContext(), 14);
    }

    public void setListener(FaceSelectListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is only stored here and passed on to the listener; onTouchEvent resets it to false
     * after a selection is reported.
     */
    public void setIsModel(boolean isModel) {
        this.isModel = isModel;
    }

    /**
     * The view size is height by screen width, and the image size is w by h. The face boxes in
     * FaceInfo are in image pixels and are converted so they line up with the image as it is
     * fitted and centered in the view.
     */
    public void updateFaceRects(FaceInfo[] faces, int height, int w, int h) {
        this.faces = faces;

        faceRects = new Rect[faces.length];

        int width = ScreenUtils.getScreenWidth(getContext());

        int top;

        // If the image is taller in proportion than the view, it fills the height and is centered
        // across. For example, a 1000x3000 image in a 1080x1920 view gives 3.0 > 1.78, so scale =
        // 0.64 and the horizontal offset (here held in top) = (1080 - 640) / 2 = 220.
        if ((1.0f * h) / w > (1.0f * height / width)) {
            //必定是上下贴边
            scale = (1.0f * height) / h;
            top = (int) ((width - scale * w) / 2);
            for (int i = 0; i < faceRects.length; i++) {
                faceRects[i] = new Rect(faces[i].getFaceRect());
                // A box wider than it is tall has its top raised by the difference, so its height
                // equals its width and it grows only upward.
                int max = faceRects[i].right - faceRects[i].left;
                int min = faceRects[i].bottom - faceRects[i].top;
                if (max - min > 0) {
                    faceRects[i].top -= (max - min);
                }

                // In this branch only the x coordinates get the centering offset, because the
                // image fills the view vertically.
                faceRects[i].left = (int) (faceRects[i].left * scale);
                faceRects[i].left += top;
                faceRects[i].right = (int) (faceRects[i].right * scale);
                faceRects[i].right += top;
                faceRects[i].top = (int) (faceRects[i].top * scale);
                faceRects[i].bottom = (int) (faceRects[i].bottom * scale);
                // The padding is one fifteenth of the scaled height. The top grows by three
                // paddings and the other sides by one, each clamped to the view. For example, a
                // height of 150 gives padding 10, so the top moves up 30.
                int padding = faceRects[i].height() / 15;
                faceRects[i].top -= padding * 3;
                if (faceRects[i].top < 0) {
                    faceRects[i].top = 0;
                }
                faceRects[i].bottom += padding;
                if (faceRects[i].bottom > height) {
                    faceRects[i].bottom = height;
                }
                faceRects[i].left -= padding;
                if (faceRects[i].left < 0) {
                    faceRects[i].left = 0;
                }
                faceRects[i].right += padding;
                if (faceRects[i].right > width) {
                    faceRects[i].right = width;
                }

            }
        } else {
            //必定是左右贴边
            scale = (1.0f * width) / w;
            top = (int) ((height - scale * h) / 2);

            for (int i = 0; i < faceRects.length; i++) {
                faceRects[i] = new Rect(faces[i].getFaceRect());
                int max = faceRects[i].right - faceRects[i].left;
                int min = faceRects[i].bottom - faceRects[i].top;
                if (max - min > 0) {
                    faceRects[i].top -= (max - min);
                }

                // In this branch the image fills the width, so the centering offset held in top is
                // added only to the y coordinates.
                faceRects[i].left = (int) (faceRects[i].left * scale);
                faceRects[i].right = (int) (faceRects[i].right * scale);
                faceRects[i].top = (int) (faceRects[i].top * scale);
                faceRects[i].top += top;
                faceRects[i].bottom = (int) (faceRects[i].bottom * scale);
                faceRects[i].bottom += top;
                int padding = faceRects[i].height() / 15;
                faceRects[i].top -= padding * 3;
                if (faceRects[i].top < 0) {
                    faceRects[i].top = 0;
                }
                faceRects[i].bottom += padding;
                if (faceRects[i].bottom > height) {
                    faceRects[i].bottom = height;
                }
                faceRects[i].left -= padding;
                if (faceRects[i].left < 0) {
                    faceRects[i].left = 0;
                }
                faceRects[i].right += padding;
                if (faceRects[i].right > width) {
                    faceRects[i].right = width;
                }
            }

        }
        // postInvalidate lets this method be called from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until updateFaceRects runs, the overlay draws nothing, not even the mask.
        if (faceRects == null) {
            return;
        }
        //绘制半透明的蒙版
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setPathEffect(null);
        maskPaint.setColor(Color.parseColor("#BB000000"));
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), maskPaint);
        // 设置不绘制相交部分的部分内容
        maskPaint.setXfermode(clearXfermode);

        // The corner effect rounds the holes so that they match the rounded dashed outlines.
        maskPaint.setPathEffect(cornerEffect);
        //擦除人脸区域，使其透明
        maskPaint.setColor(Color.TRANSPARENT);
        // With SRC_OUT the result is the source times one minus the destination alpha, so drawing
        // a transparent source leaves each face box fully transparent.
        for (Rect rect : faceRects) {
            canvas.drawRect(rect, maskPaint);
        }
        // 绘制虚线边框和提示文字
        maskPaint.setXfermode(null);
        // The xfermode is cleared first so that the outlines draw normally over the mask.
        maskPaint.setStyle(Paint.Style.STROKE);

        maskPaint.setColor(Color.WHITE);

        maskPaint.setPathEffect(dashEffect);
        for (Rect rect : faceRects) {
            canvas.drawRect(rect, maskPaint);
            // The hint is centered on the box, with its baseline textMargin below the bottom edge.
            canvas.drawText(getContext().getString(R.string.tip_click_to_replace), rect.centerX() - textWidth / 2, rect.bottom + textMargin, textPaint);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The face is chosen here, on press; -1 means the press missed every box.
                touchedIndex = findTouchedFace(event);
                return true;
            case MotionEvent.ACTION_UP:
                // Where the finger lifts is not checked, so the face chosen on press is the one
                // reported. With no listener, nothing happens and the overlay stays visible.
                if (touchedIndex != -1) {
                    if (listener != null) {
                        setVisibility(GONE);
                        listener.onFaceSelected(isModel, faces, touchedIndex);
                        isModel = false;
                    }

                }
                return true;
        }
        // Actions other than down and up fall through to the default View handling.
        return super.onTouchEvent(event);
    }

    /**
     * Returns the index of the first box containing the point, so where boxes overlap the lower
     * index wins. All comparisons are strict, and the bottom edge reaches 2 * textMargin further
     * down: with bottom 500 and textMargin 42 px, y must be below 584.
     */
    private int findTouchedFace(MotionEvent event) {
        if (faceRects != null) {
            for (int i = 0; i < faceRects.length; i++) {
                Rect rect = faceRects[i];
                // 点击区域包含框下方的提示文字
                if (rect.left < event.getX()
                        && event.getX() < rect.right
                        && rect.top < event.getY()
                        && event.getY() - 2 * textMargin < rect.bottom) {
                    return i;
                }
            }
        }
        return -1;
    }


    public interface FaceSelectListener {
        void onFaceSelected(boolean isModel, FaceInfo[] faces, int selectedIndex);
    }
}
