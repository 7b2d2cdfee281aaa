/*
 * Draws an ImageView's bitmap drawable as a disc, with an optional stroked ring around it and
 * optional centred text on top; any other drawable is drawn by ImageView as usual. onMeasure sets
 * the radius from the smaller side, and onDraw builds a shader that scales the bitmap to the view
 * height. The scale type decides whether the disc sits at the left or is shifted to the right
 * edge. The ring paint is created only by setOuterArcColor, so until that call no ring is drawn.
 */
package com.syronix.android.moji.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.syronix.android.moji.image.ImageFileUtils;

public class CircleImageView extends ImageView {

    private Paint imagePaint;
    private Paint textPaint;
    private Paint outerArcPaint;
    private float radius;
    private float imageScale;
    private int strokeWidth;
    /**
     * Kept with outerArcPaint; only matters once setOuterArcColor has created the paint.
     */
    private int outerArcColor = 0;
    private String text;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Read on the next onDraw; null means no text is drawn.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setOuterArcColor(int color) {
        this.outerArcColor = color;
        // The paint and its stroke width are set up once; later calls only change the colour.
        if (outerArcPaint == null) {
            this.strokeWidth = ImageFileUtils.dpToPx(getContext(), 2);
            outerArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            outerArcPaint.setStyle(Paint.Style.STROKE);
            outerArcPaint.setStrokeWidth(strokeWidth);
        }
        outerArcPaint.setColor(outerArcColor);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The radius is 29/80 of the smaller measured side; for an 80 px square it is 29. The ring
        // is drawn at radius - strokeWidth / 2, which uses integer division, so its stroke's outer
        // edge lands at about this radius.
        radius = Math.min(getMeasuredWidth(), getMeasuredHeight()) * 29F / 80F;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        if (imagePaint == null) {
            imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        if (textPaint == null) {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        Drawable drawable = getDrawable();
        // The instanceof test is false for null too, so both cases fall through to ImageView's own
        // drawing.
        if(drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            BitmapShader bitmapShader = new BitmapShader(bitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);


            // Maps the bitmap's shorter side to the view height. With a 100 px tall view and a
            // 400x300 bitmap, the scale is 100 / 300, so the bitmap becomes about 133x100. The
            // shader is anchored at the canvas origin, so the disc shows the scaled bitmap's
            // top-left area.
            imageScale = 1F * getMeasuredHeight() / Math.min(bitmap.getHeight(), bitmap.getWidth());

            Matrix matrix = new Matrix();
            matrix.setScale(imageScale, imageScale);
            bitmapShader.setLocalMatrix(matrix);

            imagePaint.setShader(bitmapShader);

            Rect bound = null;
            // Bounds are measured once here and used below to centre the text on the disc.
            if (this.text != null) {
                textPaint.setColor(Color.WHITE);
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setTextSize(dpToPx(16));
                textPaint.setShadowLayer(5, 0, 0, Color.BLACK);
                bound = new Rect();
                textPaint.getTextBounds(this.text, 0, this.text.length(), bound);
            }

            switch (getScaleType()) {
                case FIT_START:

                    if (outerArcPaint != null) {
                        canvas.drawCircle(getMeasuredHeight() / 2F, getMeasuredHeight() / 2F, radius - strokeWidth / 2, outerArcPaint);
                        // The image disc is drawn after the ring and one full stroke width
                        // smaller, so it sits inside the ring instead of under it.
                        canvas.drawCircle(getMeasuredHeight() / 2F, getMeasuredHeight() / 2F, radius - strokeWidth, imagePaint);
                    } else {
                        canvas.drawCircle(getMeasuredHeight() / 2F, getMeasuredHeight() / 2F, radius, imagePaint);
                    }


                    if (this.text != null) {
                        // Starts half the text width left of centre, with the baseline half the
                        // text height below centre, so the glyphs sit roughly in the middle.
                        canvas.drawText(this.text, getMeasuredHeight() / 2F - bound.width() / 2,
                                getMeasuredHeight() / 2F + bound.height() / 2, textPaint);
                    }

                    break;

                case FIT_END:
                    // Shifts the canvas by width minus height so the disc sits at the right edge.
                    // A 120x80 view moves it 40 px, putting the centre at x = 80.
                    canvas.translate(getMeasuredWidth() - getMeasuredHeight(), 0);
                    if (outerArcPaint != null) {
                        canvas.drawCircle(getMeasuredHeight() / 2F, getMeasuredHeight() / 2F, radius - strokeWidth / 2, outerArcPaint);
                        canvas.drawCircle(getMeasuredHeight() / 2F, getMeasuredHeight() / 2F, radius - strokeWidth, imagePaint);
                    } else {
                        canvas.drawCircle(getMeasuredHeight() / 2F, getMeasuredHeight() / 2F, radius, imagePaint);
                    }


                    if (this.text != null) {
                        canvas.drawText(this.text, getMeasuredHeight() / 2F - bound.width() / 2,
                                getMeasuredHeight() / 2F + bound.height() / 2, textPaint);
                    }
                    // Undoes the shift so the canvas is left as it was before.
                    canvas.translate(getMeasuredHeight() - getMeasuredWidth(), 0);
                    break;

                default:

                    // The disc still sits at the left, but the text below is centred on the full
                    // width.
                    if (outerArcPaint != null) {
                        canvas.drawCircle(getMeasuredHeight() / 2F, getMeasuredHeight() / 2F, radius - strokeWidth / 2, outerArcPaint);
                        canvas.drawCircle(getMeasuredHeight() / 2F, getMeasuredHeight() / 2F, radius - strokeWidth, imagePaint);
                    } else {
                        canvas.drawCircle(getMeasuredHeight() / 2F, getMeasuredHeight() / 2F, radius, imagePaint);
                    }

                    if (this.text != null) {
                        canvas.drawText(this.text, getMeasuredWidth() / 2F - bound.width() / 2,
                                getMeasuredHeight() / 2F + bound.height() / 2, textPaint);
                    }
                    break;
            }

        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel; 16 dp at density 2.625 gives 42.
     */
    private int dpToPx(int dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics()) + 0.5f);
    }
}
