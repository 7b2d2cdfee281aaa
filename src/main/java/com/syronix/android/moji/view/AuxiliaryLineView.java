/*
 * Draws a see-through, non-interactive rule-of-thirds grid sized to a camera preview area.
 * configure reads the preview's edges and the screen width to set the view's size and margins. The
 * constructor then computes the four grid lines from that size, so the lines follow the size set
 * at construction. attachTo places the view over the preview in a parent, and setIsCapture
 * switches between drawing the grid and a faint white tint.
 */
package com.syronix.android.moji.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.modeui.PreviewLayout;

public class AuxiliaryLineView extends View {

  private int width;
  private int height;
  private int topMargin;
  private int leftMargin;
  private Paint paint;
  private float lineAStartX, lineAStartY, lineAEndX, lineAEndY;
  private float lineBStartX, lineBStartY, lineBEndX, lineBEndY;
  private float lineCStartX, lineCStartY, lineCEndX, lineCEndY;
  private float lineDStartX, lineDStartY, lineDEndX, lineDEndY;
  private boolean capturing;
  private int captureColor;

  public AuxiliaryLineView(Context context, PreviewLayout previewLayout) {
    this(context, null, previewLayout);
  }

  public AuxiliaryLineView(Context context, @Nullable AttributeSet attrs,
      PreviewLayout previewLayout) {
    this(context, attrs, 0, previewLayout);
  }

  public AuxiliaryLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
      PreviewLayout previewLayout) {
    super(context, attrs, defStyleAttr);
    configure(previewLayout);
    computeLineGeometry();
  }

  public void configure(PreviewLayout previewLayout) {
    setFocusable(false);
    setClickable(false);
    setBackgroundColor(Color.TRANSPARENT);

    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics dm = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(dm);
    int screenWidth = dm.widthPixels;
    topMargin = previewLayout.getTopEdge();
    leftMargin = previewLayout.getLeftEdge();
    // Width is the screen width minus the left and right preview edges; for example, a 1080-pixel
    // screen with 40-pixel edges on each side gives 1000.
    width = screenWidth - leftMargin - previewLayout.getRightEdge();
    if ((previewLayout.isRatio1to1()) || (previewLayout.isRatio4to3())) {
      // For 1:1 or 4:3 previews, the height is width times the ratio value; a ratio value of 1.0
      // on a width of 1000 gives 1000. In other layouts, height keeps its current value.
      height = (int) (width * previewLayout.getRatioValue());
    } else if (previewLayout.isLevelFull()) {
      height = ScreenUtils.getScreenHeight(getContext());

    }
    paint = new Paint();
    // The alpha byte 0x80 makes the grid lines half-transparent white, while the capture tint uses
    // 0x10 and is almost clear.
    paint.setColor(Color.parseColor("#80ffffff"));
    paint.setStrokeWidth(1.0F);
    captureColor = Color.parseColor("#10ffffff");
  }

  public void setIsCapture(boolean isCapture) {
    this.capturing = isCapture;
    if (this.capturing) {
      this.setBackgroundColor(captureColor);
    } else {
      this.setBackgroundColor(Color.TRANSPARENT);
    }
    // Redraws so onDraw picks up the new mode at once.
    invalidate();
  }

  // Two horizontal and two vertical lines splitting the view into a 3x3 grid.
  private void computeLineGeometry() {
    // These are integer thirds, so any remainder is dropped; a height of 1000 gives 333, which
    // puts the horizontal lines at 333 and 666.
    int in = height / 3;
    int out = width / 3;

    lineAStartX = 0;
    lineAStartY = in;
    lineAEndX = width;
    lineAEndY = lineAStartY;

    lineBStartX = 0;
    lineBStartY = lineAStartY * 2.0F;
    lineBEndX = width;
    lineBEndY = lineBStartY;

    lineCStartX = out;
    lineCStartY = 0;
    lineCEndX = lineCStartX;
    lineCEndY = height;

    lineDStartX = lineCStartX * 2.0F;
    lineDStartY = 0;
    lineDEndX = lineDStartX;
    lineDEndY = height;
  }

  public void attachTo(ViewGroup viewGroup) {
    // The size and margins match the preview's edges, so the grid lines up exactly over the
    // preview.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
    layoutParams.leftMargin = leftMargin;
    layoutParams.topMargin = topMargin;
    viewGroup.addView(this, layoutParams);
    invalidate();
  }

  public void detachFrom(ViewGroup viewGroup) {
    viewGroup.removeView(this);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // In capture mode the whole canvas is filled with the tint and the grid is not drawn.
    if (capturing) {
      canvas.drawColor(captureColor);
    } else {
      canvas.drawLine(lineAStartX, lineAStartY, lineAEndX, lineAEndY, paint);
      canvas.drawLine(lineBStartX, lineBStartY, lineBEndX, lineBEndY, paint);
      canvas.drawLine(lineCStartX, lineCStartY, lineCEndX, lineCEndY, paint);
      canvas.drawLine(lineDStartX, lineDStartY, lineDEndX, lineDEndY, paint);
    }
  }
}
