/*
 * Gives an image view pinch-to-zoom and drag-to-pan. It uses touches delivered to the parent view
 * that `setParent` hooks, not touches on the image itself. `setParent` and `setImageBitmap`
 * together supply the parent size and bitmap ratio that `updateImageSize` needs to compute the
 * on-screen image size. `onTouch` runs the DRAG and SCALE modes: it shows live translation and
 * scale while the gesture is in progress and folds the pending deltas into
 * `translateX`/`translateY`/`scale` when a finger lifts. Panning is clamped so the scaled image
 * never leaves a gap inside the parent, and the scale stays between 1 and 2.
 */
package com.syronix.android.moji.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class ResizeImageView extends ImageView implements View.OnTouchListener {

    private static final String TAG = "ResizeImageView";
    // drag and scale mode
    enum TouchMode {

        SCALE, DRAG, NONE

    }
    // notified when the image is clicked
    OnImageClickListener listener;
    // start coordinate while touched
    private float startX;
    private float startY;
    // offset of translate while dragged
    private float pendingDeltaX;
    private float pendingDeltaY;
    // translation coordinate
    private float translateX;
    private float translateY;
    // offset of pivot while scaled
    private float pivotOffsetX;
    private float pivotOffsetY;
    // distance between two touches
    private float initialDistance;
    private float currentDistance;
    // offset of midpoint between two touches
    private float focusOffsetX;
    private float focusOffsetY;
    // parent's size
    private int viewWidth;
    private int viewHeight;
    // image's size in canvas
    private int imageWidth;
    private int imageHeight;
    // is dragged?
    private boolean dragged;
    // skip resetting the transform on the next setImageDrawable()
    private boolean lockClear;
    // aspect ratio of original image size
    private float aspectRatio;
    // final scale value
    private float scale = 1.0f;
    // scale factor of the ongoing pinch
    private float pendingScale = 1.0f;
    // default touch mode
    private TouchMode touchMode = TouchMode.NONE;

    public ResizeImageView(Context context) {

        super(context);

    }

    public ResizeImageView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {

        super.setImageDrawable(drawable);

        // Unless the lock was armed, a new drawable starts unzoomed and centred. A lock is
        // consumed by a single call and then cleared.
        if (! lockClear) {

            resetState();
            setTranslationX(translateX);
            setTranslationY(translateY);
            setScaleX(scale);
            setScaleY(scale);

        } else {

            lockClear = false;

        }

    }

    public void setLockClear(boolean lockClear) {

        this.lockClear = lockClear;

    }

    public boolean getLockClear() {

        return lockClear;

    }

    public void setOnClick(OnImageClickListener listener) {

        this.listener = listener;

    }

    /**
     * Touches on `view` drive this image, so event coordinates are in the parent's frame.
     * `onTouch` always returns true, so the parent consumes every touch it receives.
     */
    public void setParent(final View view) {

        if (view != null) {

            view.setOnTouchListener(this);
            // read the parent's size once it has been laid out
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // The listener removes itself so the size is read only once, from the first
                    // completed layout.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    viewWidth = view.getWidth();
                    viewHeight = view.getHeight();
                    Log.i(TAG, "wh : " + viewWidth + "x" + viewHeight);
                    if (aspectRatio != 0)
                        updateImageSize();

                }
            });

        }

    }

    /**
     * Fits the image inside the parent, keeping its ratio. For example, a 1000x2000 parent and a
     * 500x1500 bitmap give aspectRatio 3 > 2, so the height fills the parent: imageHeight 2000,
     * imageWidth ceil(2000/3)=667.
     */
    private void updateImageSize() {

        if (aspectRatio > viewHeight * 1.0f / viewWidth) {

            imageHeight = viewHeight;
            imageWidth = (int) Math.ceil(viewHeight * 1.0f / aspectRatio);

        } else {

            imageHeight = (int) Math.ceil(viewWidth * 1.0f * aspectRatio);
            imageWidth = viewWidth;

        }

    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {

        super.setImageBitmap(bitmap);

        if (bitmap == null)
            return;

        aspectRatio = bitmap.getHeight() * 1.0f / bitmap.getWidth();

        // Without a parent size yet, sizing is left to the layout callback in `setParent`.
        if (viewWidth == 0)
            return;

        updateImageSize();

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN: {

                startX = x;
                startY = y;
                touchMode = TouchMode.DRAG;
                break;

            }

            // Lifting any finger, including one of two in a pinch, ends the gesture. Later moves
            // are ignored in NONE mode until a fresh ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {

                if (touchMode == TouchMode.DRAG) {

                    // A touch that never moved counts as a click rather than a drag.
                    if (dragged) {

                        translateX += pendingDeltaX;
                        translateY += pendingDeltaY;
                        pendingDeltaX = 0.0f;
                        pendingDeltaY = 0.0f;

                    } else {

                        if (listener != null)
                            listener.onImageClick();

                    }

                } else if (touchMode == TouchMode.SCALE) {

                    // Commits the pinch. The translation then loses the pivot shift applied during
                    // the pinch and is clamped to half the overflow. For example, viewWidth 1000,
                    // imageWidth 1000 and scale 1.5 allow ±250. An image no wider than the parent
                    // is recentred at 0.
                    scale *= pendingScale;
                    pendingScale = 1.0f;

                    if (viewWidth < imageWidth * scale) {

                        translateX -= pivotOffsetX;

                        if (translateX > Math.abs(viewWidth - imageWidth * scale) / 2)
                            translateX = Math.abs(viewWidth - imageWidth * scale) / 2;

                        if (translateX < -Math.abs(viewWidth - imageWidth * scale) / 2)
                            translateX = -Math.abs(viewWidth - imageWidth * scale) / 2;

                    } else
                        translateX = 0;

                    if (viewHeight < imageHeight * scale) {

                        translateY -= pivotOffsetY;

                        if (translateY > Math.abs(viewHeight - imageHeight * scale) / 2)
                            translateY = Math.abs(viewHeight - imageHeight * scale) / 2;

                        if (translateY < -Math.abs(viewHeight - imageHeight * scale) / 2)
                            translateY = -Math.abs(viewHeight - imageHeight * scale) / 2;

                    } else
                        translateY = 0;

                    setTranslationX(translateX);
                    setTranslationY(translateY);

                }

                dragged = false;
                touchMode = TouchMode.NONE;
                break;

            }

            case MotionEvent.ACTION_MOVE: {

                if (touchMode == TouchMode.DRAG) {

                    float deltaX = x - startX;
                    float deltaY = y - startY;
                    // Zero movement leaves `dragged` false, so the following ACTION_UP still
                    // reports a click.
                    if (deltaX == 0 && deltaY == 0)
                        break;
                    dragged = true;
                    // Asks the image's own parent to stop intercepting, so the pan isn't taken
                    // over by that parent mid-drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Offsets are measured from the position at ACTION_DOWN and added to the
                    // committed translation, so the view follows the finger without accumulating
                    // rounding.
                    float currentX = translateX + deltaX;
                    float currentY = translateY + deltaY;

                    // Panning on an axis is allowed only when the scaled image overflows the
                    // parent on that axis. Otherwise that axis keeps its translation and its
                    // pending delta is left unchanged.
                    if (viewWidth < imageWidth * scale) {

                        if (currentX > Math.abs(viewWidth - imageWidth * scale) / 2)
                            currentX = Math.abs(viewWidth - imageWidth * scale) / 2;

                        if (currentX < -Math.abs(viewWidth - imageWidth * scale) / 2)
                            currentX = -Math.abs(viewWidth - imageWidth * scale) / 2;

                        pendingDeltaX = currentX - translateX;
                        setTranslationX(currentX);

                    }

                    if (viewHeight < imageHeight * scale) {

                        if (currentY > Math.abs(viewHeight - imageHeight * scale) / 2)
                            currentY = Math.abs(viewHeight - imageHeight * scale) / 2;

                        if (currentY < -Math.abs(viewHeight - imageHeight * scale) / 2)
                            currentY = -Math.abs(viewHeight - imageHeight * scale) / 2;

                        pendingDeltaY = currentY - translateY;
                        setTranslationY(currentY);

                    }

                } else if (touchMode == TouchMode.SCALE) {

                    currentDistance = getDistance(event);
                    // The ratio of current to initial finger spread is applied on top of the
                    // committed scale, and the product is limited to 1..2 by rewriting
                    // `pendingScale`.
                    pendingScale = currentDistance / initialDistance;
                    float temp = pendingScale * scale;

                    if (temp > 2.0f) {

                        pendingScale = 2.0f / scale;
                        temp = 2.0f;

                    } else if (temp < 1.0f) {

                        pendingScale = 1.0f / scale;
                        temp = 1.0f;

                    }

                    // View scaling pivots on the view centre, so a point at offset f from the
                    // centre moves to pendingScale*f. Shifting by (pendingScale-1)*f keeps the
                    // pinch midpoint under the fingers. For example, f=100 and pendingScale 1.5
                    // give a shift of 50.
                    pivotOffsetX = (pendingScale - 1) * focusOffsetX;
                    pivotOffsetY = (pendingScale - 1) * focusOffsetY;
                    setScaleX(temp);
                    setScaleY(temp);
                    setTranslationX(translateX - pivotOffsetX);
                    setTranslationY(translateY - pivotOffsetY);

                }

                break;

            }

            case MotionEvent.ACTION_CANCEL: {

                dragged = false;
                touchMode = TouchMode.NONE;
                break;

            }

            case MotionEvent.ACTION_POINTER_DOWN: {

                // Falls back to this view's own size if the parent's layout callback has not yet
                // supplied a size.
                if (viewWidth == 0 || viewHeight == 0) {

                    viewWidth = getWidth();
                    viewHeight = getHeight();

                }

                // A drag in progress is committed first, so the focus offset below is measured
                // against the image's actual position.
                if (touchMode == TouchMode.DRAG && dragged) {

                    translateX += pendingDeltaX;
                    translateY += pendingDeltaY;
                    pendingDeltaX = 0.0f;
                    pendingDeltaY = 0.0f;
                    dragged = false;

                }

                initialDistance = getDistance(event);
                // Midpoint of the two fingers relative to the current image centre, used by
                // ACTION_MOVE to compute the pivot shift.
                focusOffsetX = midpointX(event) - (viewWidth / 2 + translateX);
                focusOffsetY = midpointY(event) - (viewHeight / 2 + translateY);
                touchMode = TouchMode.SCALE;
                break;

            }
        }

        return true;

    }

    private float getDistance(MotionEvent event) {

        // Uses only pointer indices 0 and 1, so a third finger doesn't affect the pinch.
        return distance(event.getX(1), event.getX(0), event.getY(1), event.getY(0));

    }

    private float distance(float x1, float x0, float y1, float y0) {

        float dx = x0 - x1;
        float dy = y0 - y1;

        return (float) Math.sqrt(dx * dx + dy * dy);

    }

    private float midpointX(MotionEvent event) {

        return (event.getX(1) + event.getX(0)) / 2.0f;

    }

    private float midpointY(MotionEvent event) {

        return (event.getY(1) + event.getY(0)) / 2.0f;

    }

    /**
     * Clears every gesture offset and scale. The caller still has to apply translation and scale
     * to the view.
     */
    private void resetState() {

        translateY = 0.0f;
        translateX = 0.0f;
        pendingDeltaY = 0.0f;
        pendingDeltaX = 0.0f;
        startY = 0.0f;
        startX = 0.0f;
        focusOffsetY = 0.0f;
        focusOffsetX = 0.0f;
        currentDistance = 0.0f;
        initialDistance = 0.0f;
        pivotOffsetY = 0.0f;
        pivotOffsetX = 0.0f;
        pendingScale = 1.0f;
        scale = 1.0f;

    }

    public interface OnImageClickListener {

        void onImageClick();

    }

}
