/*
 * Overlays a single editable caption on a container area, with a handle at its upper right that
 * scales and rotates it, a handle at its upper left that removes it, and a full-size editor for
 * typing its text. The caption and both handles are positioned by translation, while textRect,
 * dragRect and the handle rects mirror where they appear so onTouchEvent can hit-test them. Each
 * gesture records start values on press, applies live offsets on move and folds them into the
 * accumulated translations, totalScale and baseRotation on release. setContainerRect must be
 * called before dragging, typing or capturing, since those read containerRect. After each text
 * change a one-shot layout listener re-measures the caption, keeps it centred and shows it again,
 * and captureBitmap renders it into a bitmap plus a position sized for a 240-pixel-wide output.
 */
package com.syronix.android.gif.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronix.android.gif.R;
import com.syronix.android.moji.image.DeviceUtils;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FaceuGifLayout extends FrameLayout {

    private static final String TAG = FaceuGifLayout.class.getSimpleName();
    /**
     * Chosen on ACTION_DOWN from the hit area that was pressed and set back to NONE on release, so
     * ACTION_MOVE only acts between the two.
     */
    private TouchMode touchMode = TouchMode.NONE;
    /**
     * When non-null the editor view is added to this group; otherwise it is added to this layout,
     * in which case removeAllTextViews removes it too.
     */
    private ViewGroup parentGroup;
    private StrokeTextView textView;
    private EditText editText;
    private View editView;
    private ImageView scaleHandle;
    private ImageView deleteHandle;
    private Context context;
    private FrameLayout.LayoutParams textParams;
    private FrameLayout.LayoutParams scaleHandleParams;
    private FrameLayout.LayoutParams deleteHandleParams;
    /**
     * Unscaled width and height of the caption view from its last layout pass; the next pass
     * compares against them to find how much the text grew.
     */
    private int lastWidth, lastHeight;
    /**
     * Caption bounds in this layout's coordinates, already multiplied by totalScale but not
     * rotated.
     */
    private Rect textRect;
    private Rect scaleHandleRect;
    private Rect deleteHandleRect;
    /**
     * Axis-aligned box around the four rotated, padding-inset corners of textRect; a press inside
     * it that misses both handles starts a drag.
     */
    private Rect dragRect;
    /**
     * Own copy of the area the caption lives in; null until setContainerRect, and read by drag
     * clamping, the editor's width limit and captureBitmap.
     */
    private Rect containerRect;
    private int containerTop;
    /**
     * Scaled caption size; zero means the caption has not been measured yet, which the layout
     * listener treats as the first layout.
     */
    private int textWidth, textHeight;
    /**
     * Half of the 24dp handle size, so a square of this half-width around a handle centre covers
     * the handle image.
     */
    private int handleRadius;
    private OnTextEditListener textListener;
    /**
     * 8dp inset inside the caption background; handle centres sit half of it, scaled, inside the
     * caption's corners.
     */
    private int padding;
    /**
     * Set by any non-zero move during a drag; a DRAG that ends without it is treated as a tap and
     * opens the editor.
     */
    private boolean wasDragged;
    /**
     * Values captured on ACTION_DOWN; ACTION_MOVE always offsets from these rather than from the
     * previous move. The layout listener also reuses initialDragLeft/Top for half the size change
     * and the initial centres for the old handle positions.
     */
    float initialLeft, initialTop;
    float initialDragLeft, initialDragTop;
    float initialScaleCenterX, initialScaleCenterY;
    float initialDeleteCenterX, initialDeleteCenterY;
    float downX, downY;
    /**
     * Centre of textRect, the pivot for handle placement and for the scale gesture's distances and
     * angle.
     */
    float centerX, centerY;
    /**
     * Current handle centres in layout coordinates; null until the first updateHandlePositions
     * call.
     */
    PointF scaleHandleCenter, deleteHandleCenter;
    static double RAD_TO_DEG = (180.0 / Math.PI);
    /**
     * Committed translations of the three views; translateViews adds a live offset on top of them.
     */
    float textTranslationX, textTranslationY;
    /**
     * Clamped offset of the drag in progress, folded into the committed translations on release.
     */
    float dragDx, dragDy;
    float scaleHandleTranslationX, scaleHandleTranslationY;
    float deleteTranslationX, deleteTranslationY;
    /**
     * Committed rotation in degrees and committed scale; the scale gesture clamps the scale
     * between 1 and maxScale.
     */
    float baseRotation = 0f, totalScale = 1f;
    /**
     * Default caption loaded from resources; a caption equal to it counts as having no user text.
     */
    private String text = null;

    /**
     * Upper limit for totalScale during the scale gesture.
     */
    private float maxScale = 2.0f;
    /**
     * Scale of the current gesture relative to totalScale, with rotationDelta its rotation in
     * degrees; both are reset on each press.
     */
    float scaleFactor = 1f;
    float rotationDelta = 0f;

    public FaceuGifLayout(Context context) {
        super(context);
        initViews(context);
    }

    public FaceuGifLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FaceuGifLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public FaceuGifLayout(Context context, ViewGroup parentGroup, OnTextEditListener listener) {
        super(context);
        this.parentGroup = parentGroup;
        this.textListener = listener;
        initViews(context);
    }

    /**
     * Sizes this layout to the container and, once the caption has been measured, moves it to the
     * bottom centre of the new container. The cast needs this layout to already carry
     * FrameLayout.LayoutParams, so it must be added to a FrameLayout parent first.
     */
    public void setContainerRect(Rect containerRect) {
        // Copied so later changes to the caller's Rect do not move hit-testing or clamping.
        this.containerRect = new Rect(containerRect);
        containerTop = containerRect.top;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.width = containerRect.width();
        params.height = containerRect.height();
        params.setMargins(containerRect.left, containerRect.top, containerRect.left, 0);
        setLayoutParams(params);
        // Skipped before the first measurement; the layout listener then does the placement
        // itself.
        if (textWidth != 0 && textHeight != 0) {
            // The width comes from the measured text view at the current total scale.
            textWidth = (int) (lastWidth * totalScale);
            textRect.left = this.containerRect.width() / 2 - textWidth / 2;
            // Places the caption so its bottom edge ends handleRadius above the container's
            // bottom.
            textRect.top = this.containerRect.height() - textHeight - handleRadius;
            textRect.right = textRect.left + textWidth;
            textRect.bottom = textRect.top + textHeight;
            dragRect = new Rect(textRect);
            centerX = (textRect.left + textRect.right) / 2f;
            centerY = (textRect.top + textRect.bottom) / 2f;
            updateHandlePositions(false, baseRotation, totalScale);
            // Margins put the text at the origin and the handles at their new centres, which is
            // why the handle translations are zeroed below.
            layoutTextAndHandles();
            // With zero margins the unscaled view box starts at its translation and scaling pivots
            // about the view centre, so this puts the visual centre on centerX/centerY. Example:
            // lastWidth 200 and centerX 540 give a translation of 440.
            textTranslationX = centerX - lastWidth / 2f;
            textTranslationY = centerY - lastHeight / 2f;
            scaleHandleTranslationX = 0;
            scaleHandleTranslationY = 0;
            deleteTranslationX = 0;
            deleteTranslationY = 0;
            translateViews(0f, 0f);
        }
    }

    private boolean notEditing = true;

    /**
     * Builds the caption and handles hidden; they only become visible when layoutListener runs
     * after the caption's first layout.
     */
    private void initViews(Context context) {
        setBackgroundColor(Color.TRANSPARENT);
        this.context = context;
        textView = new StrokeTextView(context);
        if (isRtlLocale()) {
            textView.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        } else {
            textView.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }
        scaleHandle = new ImageView(context);
        deleteHandle = new ImageView(context);
        text = this.context.getResources().getString(R.string.camera_gif_input_default);
        textView.setText(text);
        textView.setTextSize(24);
        textView.setTextColor(Color.WHITE);
        padding=ImageFileUtils.dpToPx(context, 8);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundResource(R.drawable.gif_mytext_bg);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the caption and handles while editing; layoutListener shows them again
                // after applyEditedText.
                textView.setVisibility(INVISIBLE);
                deleteHandle.setVisibility(INVISIBLE);
                scaleHandle.setVisibility(INVISIBLE);
                // Passes null while the caption still shows the default text, so the editor opens
                // empty instead of with the placeholder.
                String s = textView.getText().equals(text) ? null : textView.getText().toString();
                showEditor(s);
            }
        });
        // Keeps the caption on one unellipsized line, so its width follows the full text.
        textView.setSingleLine(true);
        textView.setEllipsize(null);
        // One-shot listener that removes itself, so it is registered again after every text
        // change.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        scaleHandle.setImageDrawable(this.context.getDrawable(R.drawable.gif_text_scale));
        deleteHandle.setImageDrawable(this.context.getDrawable(R.drawable.gif_text_delete));
        textParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int[] screenSize = {ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context)};

        // textWidth and textHeight are still zero here, so this is an empty rect at the screen
        // centre until the first layout pass replaces it.
        textRect = new Rect(screenSize[0] / 2, screenSize[1] / 2, screenSize[0] / 2 + textWidth, screenSize[1] / 2 + textHeight);
        dragRect = new Rect(textRect);
        textParams.setMargins(textRect.left, textRect.top, 0, 0);
        textView.setVisibility(INVISIBLE);
        scaleHandleParams = new FrameLayout.LayoutParams(ImageFileUtils.dpToPx(context, 24), ImageFileUtils.dpToPx(context, 24));
        scaleHandle.setLayoutParams(scaleHandleParams);
        handleRadius = ImageFileUtils.dpToPx(context, 12);
        scaleHandleRect = new Rect(
                textRect.right - handleRadius,
                textRect.top - handleRadius,
                textRect.right + handleRadius,
                textRect.top + handleRadius);
        scaleHandleParams.setMargins(
                scaleHandleRect.left,
                scaleHandleRect.top,
                0, 0);
        scaleHandle.setVisibility(View.GONE);
        deleteHandleParams = new FrameLayout.LayoutParams(ImageFileUtils.dpToPx(context, 24), ImageFileUtils.dpToPx(context, 24));
        deleteHandle.setLayoutParams(deleteHandleParams);
        deleteHandleRect = new Rect(
                textRect.left - handleRadius,
                textRect.top - handleRadius,
                textRect.left + handleRadius,
                textRect.top + handleRadius);
        deleteHandleParams.setMargins(
                deleteHandleRect.left,
                deleteHandleRect.top,
                0, 0);
        deleteHandle.setVisibility(View.GONE);
        addView(textView, textParams);
        addView(scaleHandle, scaleHandleParams);
        addView(deleteHandle, deleteHandleParams);
        // The editor is created now, hidden, so showEditor can run at any later time.
        initEditView();
    }

    /**
     * Rebuilds the scale handle's hit square around scaleHandleCenter and places its view there by
     * margins; any translation still on the view is added on top of these margins.
     */
    private void updateScaleHandle() {
        scaleHandleRect.set(
                (int) scaleHandleCenter.x - handleRadius,
                (int) scaleHandleCenter.y - handleRadius,
                (int) scaleHandleCenter.x + handleRadius,
                (int) scaleHandleCenter.y + handleRadius);
        scaleHandleParams.setMargins(
                scaleHandleRect.left,
                scaleHandleRect.top,
                0, 0);
        updateViewLayout(scaleHandle, scaleHandleParams);
    }

    /**
     * Same as updateScaleHandle, for the delete handle.
     */
    private void updateDeleteHandle() {
        deleteHandleRect.set(
                (int) deleteHandleCenter.x - handleRadius,
                (int) deleteHandleCenter.y - handleRadius,
                (int) deleteHandleCenter.x + handleRadius,
                (int) deleteHandleCenter.y + handleRadius);
        deleteHandleParams.setMargins(
                deleteHandleRect.left,
                deleteHandleRect.top,
                0, 0);
        updateViewLayout(deleteHandle, deleteHandleParams);
    }

    /**
     * Puts the caption at the origin, leaving its placement to translation, and places both
     * handles by margins at their current centres.
     */
    private void layoutTextAndHandles() {
        textParams.setMargins(0, 0, 0, 0);
        updateViewLayout(textView, textParams);
        updateScaleHandle();
        updateDeleteHandle();
    }

    private boolean isRtlLocale() {
        Locale locale = Locale.getDefault();
        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Runs after each caption layout that follows a registration: it recomputes the scaled size
     * from the measured view, keeps the caption centred as its text grows or shrinks, moves the
     * handles to match and makes everything visible.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            int newWidth = textView.getWidth();
            int newHeight = textView.getHeight();
            // Half the growth in unscaled pixels, using int division. Example: width 200 to 260
            // gives 30.
            initialDragLeft = (newWidth - lastWidth) / 2;
            initialDragTop = (newHeight - lastHeight) / 2;
            lastWidth = newWidth;
            lastHeight = newHeight;
            // textRect holds the scaled box, so its corner moves by the half growth times
            // totalScale; with totalScale 1.5 the 30 above shifts it by 45.
            textRect.left = textRect.left - (int) (initialDragLeft * totalScale);
            textRect.top = textRect.top - (int) (initialDragTop * totalScale);
            boolean firstTime = false;
            // Nothing was measured before, so this pass counts as the first layout.
            if (textWidth == 0 || textHeight == 0 || newWidth == 0 || newHeight == 0) {
                firstTime = true;
                initialDragLeft = 0;
                initialDragTop = 0;

            }
            textWidth = (int) (lastWidth * totalScale);
            textHeight = (int) (lastHeight * totalScale);
            textRect.right = textRect.left + textWidth;
            textRect.bottom = textRect.top + textHeight;
            // On the first layout with a container, the caption is centred horizontally at the
            // bottom of the container, its width taken from the default text's measured width plus
            // both paddings.
            if (firstTime && containerRect != null) {
                textWidth = (int)textView.getPaint().measureText(text) + padding * 2;
                textRect.left = containerRect.width() / 2 - textWidth / 2;
                textRect.top = containerRect.height() - textHeight - handleRadius;
                textRect.right = textRect.left + textWidth;
                textRect.bottom = textRect.top + textHeight;
                dragRect = new Rect(textRect);
            }
            centerX = (textRect.left + textRect.right) / 2;
            centerY = (textRect.top + textRect.bottom) / 2;
            // Old handle centres, or the unrotated inset corners when none exist yet; after
            // updateHandlePositions the difference between old and new centres is how far the
            // handle translations must move.
            initialScaleCenterX = scaleHandleCenter != null ? scaleHandleCenter.x : textRect.right - padding * totalScale / 2;
            initialScaleCenterY = scaleHandleCenter != null ? scaleHandleCenter.y : textRect.top + padding * totalScale / 2;
            initialDeleteCenterX = deleteHandleCenter != null ? deleteHandleCenter.x : textRect.left + padding * totalScale / 2;
            initialDeleteCenterY = deleteHandleCenter != null ? deleteHandleCenter.y : textRect.top + padding * totalScale / 2;
            updateHandlePositions(false, baseRotation, totalScale);
            // Margins put the caption at the origin, so textRect's corner becomes its translation
            // directly.
            if (firstTime) {
                layoutTextAndHandles();
                textTranslationX = textRect.left;
                textTranslationY = textRect.top;
                textView.setTranslationX(textTranslationX);
                textView.setTranslationY(textTranslationY);
            }else {
                // The view grows from its left and top but scales about its centre, so moving the
                // translation back by half the unscaled growth keeps the visual centre fixed.
                textTranslationX-=initialDragLeft;
                textTranslationY-=initialDragTop;
                // Handles keep their margins here, so they follow by adding how far their centres
                // moved.
                scaleHandleTranslationX+=(scaleHandleCenter.x-initialScaleCenterX);
                scaleHandleTranslationY+=(scaleHandleCenter.y-initialScaleCenterY);
                deleteTranslationX+=(deleteHandleCenter.x-initialDeleteCenterX);
                deleteTranslationY+=(deleteHandleCenter.y-initialDeleteCenterY);
                // Hit squares follow the new handle centres.
                scaleHandleRect.set(
                        (int) scaleHandleCenter.x - handleRadius,
                        (int) scaleHandleCenter.y - handleRadius,
                        (int) scaleHandleCenter.x + handleRadius,
                        (int) scaleHandleCenter.y + handleRadius);

                deleteHandleRect.set(
                        (int) deleteHandleCenter.x - handleRadius,
                        (int) deleteHandleCenter.y - handleRadius,
                        (int) deleteHandleCenter.x + handleRadius,
                        (int) deleteHandleCenter.y + handleRadius);
                translateViews(0f, 0f);
            }
            // Also undoes the hiding done when the editor opened.
            textView.setVisibility(VISIBLE);
            scaleHandle.setVisibility(VISIBLE);
            deleteHandle.setVisibility(VISIBLE);
        }
    };

    /**
     * Commits the gesture's scaleFactor into the stored size and totalScale; the int fields
     * truncate, e.g. 201 times 1.5 gives 301.
     */
    private void applyScaleToSize() {
        textWidth *= scaleFactor;
        textHeight *= scaleFactor;
        totalScale *= scaleFactor;
    }

    /**
     * Sets an absolute scale on the view, not one relative to its current scale, so callers pass
     * the total.
     */
    private void applyTextScale(float scaleFactor) {
        textView.setScaleX(scaleFactor);
        textView.setScaleY(scaleFactor);
    }

    /**
     * Handle centres are the top corners of textRect, inset by half the scaled padding, rotated by
     * the given degrees about centerX/centerY. Unless scaleOnly, the two bottom corners are
     * rotated too and dragRect becomes the axis-aligned box around all four. Example: unrotated
     * textRect 100,100 to 300,160 with padding 24 and scale 1 puts the scale handle at 288,112.
     */
    private void updateHandlePositions(boolean scaleOnly, float baseRotation, float totalScale) {
        scaleHandleCenter = rotatePoint(
                centerX,
                centerY,
                textRect.right - padding*totalScale/2,
                textRect.top + padding*totalScale/2,
                baseRotation);
        deleteHandleCenter = rotatePoint(
                centerX,
                centerY,
                textRect.left + padding*totalScale/2,
                textRect.top + padding*totalScale/2,
                baseRotation);
        if (!scaleOnly) {
            PointF scaleHandleBrCenter = rotatePoint(
                    centerX,
                    centerY,
                    textRect.right - padding*totalScale/2,
                    textRect.bottom - padding*totalScale/2,
                    baseRotation);
            PointF scaleHandleBlCenter = rotatePoint(
                    centerX,
                    centerY,
                    textRect.left + padding*totalScale/2,
                    textRect.bottom - padding*totalScale/2,
                    baseRotation);
            int right = (int) maxOf(
                    deleteHandleCenter.x,
                    scaleHandleBrCenter.x,
                    scaleHandleCenter.x,
                    scaleHandleBlCenter.x);
            int left = (int) minOf(
                    deleteHandleCenter.x,
                    scaleHandleBrCenter.x,
                    scaleHandleCenter.x,
                    scaleHandleBlCenter.x);
            int bottom = (int) maxOf(
                    deleteHandleCenter.y,
                    scaleHandleBrCenter.y,
                    scaleHandleCenter.y,
                    scaleHandleBlCenter.y);
            int top = (int) minOf(
                    deleteHandleCenter.y,
                    scaleHandleBrCenter.y,
                    scaleHandleCenter.y,
                    scaleHandleBlCenter.y);
            dragRect.set(left, top, right, bottom);
        }
    }

    /**
     * Sorts a list view over the argument array and takes its last element; no arguments throw on
     * the index, and a null element fails the sort.
     */
    public float maxOf(Float... floats) {
        List<Float> list = Arrays.asList(floats);
        Collections.sort(list);
        return list.get(list.size() - 1);
    }

    /**
     * Same sort as maxOf, taking the first element instead.
     */
    public float minOf(Float... floats) {
        List<Float> list = Arrays.asList(floats);
        Collections.sort(list);
        return list.get(0);
    }

    /**
     * Applies the committed translations plus one shared offset to all three views; passing zero
     * just reapplies the committed values.
     */
    private void translateViews(float dx, float dy) {
        textView.setTranslationX(textTranslationX + dx);
        textView.setTranslationY(textTranslationY + dy);
        scaleHandle.setTranslationX(scaleHandleTranslationX + dx);
        scaleHandle.setTranslationY(scaleHandleTranslationY + dy);
        deleteHandle.setTranslationX(deleteTranslationX + dx);
        deleteHandle.setTranslationY(deleteTranslationY + dy);
    }

    /**
     * A press on the scale handle scales and rotates, a press on the delete handle removes
     * everything at once, a press elsewhere inside dragRect drags, and any other press is
     * declined.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The handle squares overlap dragRect's corners, so they are tested first, and the
                // scale handle wins where both handles overlap.
                if (scaleHandleRect.contains((int) touchX, (int) touchY)) {
                    touchMode = TouchMode.SCALE;
                } else if (deleteHandleRect.contains((int) touchX, (int) touchY)) {
                    removeAllTextViews();
                    return true;
                } else if (dragRect.contains((int) touchX, (int) touchY)) {
                    touchMode = TouchMode.DRAG;
                } else {
                    // Returning false declines the gesture, so its later events do not arrive here
                    // and the touch can reach other views.
                    return false;
                }
                // Start values for the move step, which always works from the press state rather
                // than from the previous move.
                initialLeft = textRect.left;
                initialTop = textRect.top;
                initialDragLeft = dragRect.left;
                initialDragTop = dragRect.top;
                initialScaleCenterX = scaleHandleCenter.x;
                initialScaleCenterY = scaleHandleCenter.y;
                initialDeleteCenterX = deleteHandleCenter.x;
                initialDeleteCenterY = deleteHandleCenter.y;
                downX = touchX;
                downY = touchY;
                scaleFactor = 1f;
                rotationDelta = 0f;
                // Pivot recomputed from textRect so the scale gesture measures distances from the
                // caption centre.
                centerX = (textRect.left + textRect.right) / 2f;
                centerY = (textRect.top + textRect.bottom) / 2f;
                return true;
            case MotionEvent.ACTION_UP:
            // A lifting secondary pointer ends the gesture the same way as the last one.
            case MotionEvent.ACTION_POINTER_UP:
                // A DRAG press with no movement counts as a tap and opens the editor through the
                // caption's click listener.
                if (!wasDragged && touchMode == TouchMode.DRAG) {
                    textView.callOnClick();
                }
                wasDragged = false;
                // Commits a scale gesture only when its factor moved more than 0.05 from 1 or its
                // rotation passed 0.05 degrees.
                if (touchMode == TouchMode.SCALE && (Math.abs(scaleFactor - 1) > 0.05f || Math.abs(rotationDelta) > 0.05f)) {
                    baseRotation += rotationDelta;
                    applyScaleToSize();
                    // Recomputes dragRect for the new rotation and size; during the move only the
                    // handle centres were updated.
                    updateHandlePositions(false, baseRotation, totalScale);
                    // Handle translations absorb how far their centres moved since the press.
                    scaleHandleTranslationX += scaleHandleCenter.x - initialScaleCenterX;
                    scaleHandleTranslationY += scaleHandleCenter.y - initialScaleCenterY;
                    deleteTranslationX += deleteHandleCenter.x - initialDeleteCenterX;
                    deleteTranslationY += deleteHandleCenter.y - initialDeleteCenterY;
                    // 更新rect
                    scaleHandleRect.set(
                            (int) scaleHandleCenter.x - handleRadius,
                            (int) scaleHandleCenter.y - handleRadius,
                            (int) scaleHandleCenter.x + handleRadius,
                            (int) scaleHandleCenter.y + handleRadius);

                    deleteHandleRect.set(
                            (int) deleteHandleCenter.x - handleRadius,
                            (int) deleteHandleCenter.y - handleRadius,
                            (int) deleteHandleCenter.x + handleRadius,
                            (int) deleteHandleCenter.y + handleRadius);
                    if (textListener != null) {
                        // Reports whether the caption differs from the default text, ignoring
                        // case.
                        textListener.onTextStateChanged(!text.equalsIgnoreCase(textView.getText().toString()));
                    }
                }
                // A drag is committed only if it moved; textRect, dragRect and the handle centres
                // were already moved during ACTION_MOVE.
                if (touchMode == TouchMode.DRAG && (dragDx != 0 || dragDy != 0)) {
                    // 更新translation
                    textTranslationX += dragDx;
                    textTranslationY += dragDy;
                    scaleHandleTranslationX += dragDx;
                    scaleHandleTranslationY += dragDy;
                    deleteTranslationX += dragDx;
                    deleteTranslationY += dragDy;
                    dragDx = 0;
                    dragDy = 0;
                    // 更新rect
                    scaleHandleRect.set(
                            (int) scaleHandleCenter.x - handleRadius,
                            (int) scaleHandleCenter.y - handleRadius,
                            (int) scaleHandleCenter.x + handleRadius,
                            (int) scaleHandleCenter.y + handleRadius);

                    deleteHandleRect.set(
                            (int) deleteHandleCenter.x - handleRadius,
                            (int) deleteHandleCenter.y - handleRadius,
                            (int) deleteHandleCenter.x + handleRadius,
                            (int) deleteHandleCenter.y + handleRadius);
                    if (textListener != null) {
                        textListener.onTextStateChanged(!text.equalsIgnoreCase(textView.getText().toString()));
                    }
                }
                touchMode = TouchMode.NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                float diffX = touchX - downX;
                float diffY = touchY - downY;
                // No movement since the press: nothing to update, and wasDragged stays false.
                if (diffX == 0f && diffY == 0f) return true;
                if (touchMode == TouchMode.DRAG) {
                    wasDragged = true;
                    // Stops ancestors from intercepting the rest of the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Extremes of the two handle centres at the press. Dragging up stops when the
                    // lower centre is handleRadius from the top, dragging down stops when the
                    // upper centre is handleRadius from the bottom, and likewise sideways, so at
                    // least one handle stays inside the container.
                    float top = initialScaleCenterY < initialDeleteCenterY ? initialScaleCenterY : initialDeleteCenterY;
                    float bottom = initialScaleCenterY > initialDeleteCenterY ? initialScaleCenterY : initialDeleteCenterY;
                    float left = initialScaleCenterX < initialDeleteCenterX ? initialScaleCenterX : initialDeleteCenterX;
                    float right = initialScaleCenterX > initialDeleteCenterX ? initialScaleCenterX : initialDeleteCenterX;
                    // Example: container height 1000, handleRadius 36, upper handle centre 900 and
                    // diffY 200; 900 plus 200 plus 36 exceeds 1000, so diffY becomes 64.
                    if (diffY + bottom - handleRadius < 0) {
                        diffY = handleRadius - bottom;
                    } else if (diffY + top + handleRadius > containerRect.height()) {
                        diffY = containerRect.height() - handleRadius - top;
                    }
                    if (diffX + right - handleRadius < 0) {
                        diffX = handleRadius - right;
                    } else if (diffX + left + handleRadius > containerRect.width()) {
                        diffX = containerRect.width() - handleRadius - left;
                    }
                    // Everything moves by the same clamped offset from its press position, so
                    // rounding does not build up across moves.
                    textRect.left = (int) (initialLeft + diffX);
                    textRect.top = (int) (initialTop + diffY);
                    textRect.right = textRect.left + textWidth;
                    textRect.bottom = textRect.top + textHeight;
                    // dragRect keeps its size and only shifts.
                    int dragWidth = dragRect.width();
                    int dragHeight = dragRect.height();
                    dragRect.left = (int) (initialDragLeft + diffX);
                    dragRect.top = (int) (initialDragTop + diffY);
                    dragRect.right = dragRect.left + dragWidth;
                    dragRect.bottom = dragRect.top + dragHeight;
                    scaleHandleCenter.x = (int) (initialScaleCenterX + diffX);
                    scaleHandleCenter.y = (int) (initialScaleCenterY + diffY);
                    deleteHandleCenter.x = (int) (initialDeleteCenterX + diffX);
                    deleteHandleCenter.y = (int) (initialDeleteCenterY + diffY);
                    dragDx = diffX;
                    dragDy = diffY;
                    // Views move by translation only; the committed values change on release.
                    translateViews(dragDx, dragDy);
                } else if (touchMode == TouchMode.SCALE) {
                    // a is the press distance from the centre, c the current distance and b the
                    // distance between press and current point; scale is c divided by a. Example:
                    // a 100 and c 150 give 1.5.
                    float a = distance(centerX, centerY, downX, downY);
                    float b = distance(downX, downY, touchX, touchY);
                    float c = distance(centerX, centerY, touchX, touchY);
                    scaleFactor = c / a;
                    // Law of cosines for the angle at the centre between the press and current
                    // touch directions. Rounding can push it just outside -1 to 1, which would
                    // make acos return NaN, so it is clamped.
                    double cosb = (a * a + c * c - b * b) / (2 * a * c);

                    if (cosb >= 1) cosb = 1;
                    if (cosb <= -1) cosb = -1;
                    // acos gives 0 to 180 degrees, so the turning direction comes from the cross
                    // product sign below.
                    float angle = (float) toDegrees(Math.acos(cosb));
                    float ta_x = downX - centerX;
                    float ta_y = downY - centerY;
                    float tb_x = touchX - centerX;
                    float tb_y = touchY - centerY;
                    // With y pointing down, a positive cross product means the touch turned
                    // clockwise from the press, matching View rotation's positive direction.
                    // Example: press at (100,0) and touch at (0,100) relative to the centre give
                    // 10000, so the angle is plus 90.
                    float cross = (ta_x * tb_y - ta_y * tb_x);
                    if (cross < 0) {
                        angle = -angle;
                    }
                    rotationDelta = angle;
                    // Rotation is absolute: the committed base plus this gesture's delta.
                    textView.setRotation(baseRotation + rotationDelta);
                    // Clamped so the total stays between 1 and maxScale, with scaleFactor adjusted
                    // to match. Example: totalScale 1.5 and c/a 2 give 3, clamped to 2 with
                    // scaleFactor 4/3; c/a 0.5 gives 0.75, raised to 1 with scaleFactor 2/3.
                    float currentTotalScale = scaleFactor * totalScale;
                    if (currentTotalScale <= 1f) {
                        scaleFactor = 1 / totalScale;
                        currentTotalScale = 1f;
                    }
                    if (currentTotalScale >= maxScale) {
                        currentTotalScale = maxScale;
                        scaleFactor = maxScale / totalScale;
                    }
                    applyTextScale(currentTotalScale);
                    // textRect grows about the centre of its press-time box. Example: textWidth
                    // 200 and scaleFactor 1.5 move left back by 50 and make the width 300.
                    textRect.left = (int)(initialLeft - textWidth * (scaleFactor - 1) / 2);
                    textRect.top = (int)(initialTop - textHeight * (scaleFactor - 1) / 2);
                    textRect.right = (int) (textRect.left + textWidth * scaleFactor);
                    textRect.bottom = (int) (textRect.top + textHeight * scaleFactor);
                    // scaleOnly leaves dragRect as it was until release.
                    updateHandlePositions(true, baseRotation + rotationDelta, currentTotalScale);
                    // Handles follow their centres' movement since the press, on top of the
                    // committed translations.
                    scaleHandle.setTranslationX(scaleHandleTranslationX + scaleHandleCenter.x - initialScaleCenterX);
                    scaleHandle.setTranslationY(scaleHandleTranslationY + scaleHandleCenter.y - initialScaleCenterY);
                    deleteHandle.setTranslationX(deleteTranslationX + deleteHandleCenter.x - initialDeleteCenterX);
                    deleteHandle.setTranslationY(deleteTranslationY + deleteHandleCenter.y - initialDeleteCenterY);
                }
                return true;
        }
        return true;
    }

    /**
     * Rotates a point by deg degrees about a centre and rounds the result to whole pixels. The
     * angle is measured from the positive x axis towards positive y, so with y pointing down
     * positive degrees turn clockwise, as View rotation does. Example: centre 0,0, point 10,0 and
     * deg 90 give 0,10.
     */
    public PointF rotatePoint(float centerX, float centerY, float pointX, float pointY, float deg) {

        PointF newPoint = new PointF();

        pointX = pointX - centerX;
        pointY = pointY - centerY;

        double distance = Math.sqrt(pointX * pointX + pointY * pointY);
        double currentAngle = 0;

        // A point on the centre stays there; this also keeps the asin below from dividing zero by
        // zero.
        if (pointX == 0 && pointY == 0) {
            newPoint.x = centerX;
            newPoint.y = centerY;
            return newPoint;

            // 0-90°
        } else if (pointX >= 0 && pointY >= 0) {
            currentAngle = (Math.asin(pointY / distance));
            // 90-180°
        } else if (pointX < 0 && pointY >= 0) {
            // Each branch adds its quadrant's start angle to the angle within it. Example: (-10,0)
            // gives asin(1) plus 90 degrees, that is 180 degrees.
            currentAngle = (Math.asin(Math.abs(pointX) / distance) + Math.PI / 2);
            // 180-270°
        } else if (pointX < 0 && pointY < 0) {
            currentAngle = (Math.asin(Math.abs(pointY) / distance) + Math.PI);
            // 270-360°
        } else if (pointX >= 0 && pointY < 0) {
            currentAngle = (Math.asin(Math.abs(pointX) / distance) + 3 * Math.PI / 2);
        }

        currentAngle = toDegrees(currentAngle);
        currentAngle += deg;
        currentAngle = toRadians(currentAngle);

        // Rounded to whole pixels before the centre is added back.
        newPoint.x = (int) Math.round(Math.cos(currentAngle) * distance);
        newPoint.y = (int) Math.round(Math.sin(currentAngle) * distance);

        newPoint.x += centerX;
        newPoint.y += centerY;

        return newPoint;
    }

    /**
     * Conversions through RAD_TO_DEG; toRadians undoes toDegrees.
     */
    public double toDegrees(double rad) {
        return rad * RAD_TO_DEG;
    }

    public double toRadians(double deg) {
        return deg / RAD_TO_DEG;
    }

    private float distance(float p1x, float p1y, float p2x, float p2y) {
        float diffx = p2x - p1x;
        float diffy = p2y - p1y;
        return (float) Math.sqrt(diffx * diffx + diffy * diffy);
    }

    /**
     * Inflates the editor only once and adds it full size to parentGroup, or to this layout when
     * none was given; it always ends up hidden.
     */
    private void initEditView() {
        if (editView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            editView = inflater.inflate(R.layout.text_edite_view, null);
            editText = editView.findViewById(R.id.camera_watermark_mytext_edit);
            editText.addTextChangedListener(textWatcher);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The IME Done action and a tap anywhere on the editor overlay both commit the
                    // text; returning false lets the default editor action handling continue.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        applyEditedText();
                    }
                    return false;
                }
            });
            editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyEditedText();
                }
            });
            if (parentGroup != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                parentGroup.addView(editView, params);
            } else {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                addView(editView, params);
            }
        }
        editView.setVisibility(INVISIBLE);
    }
    /**
     * Keeps the typed text no wider than the container, measured with the caption's paint.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG,"mMyTextWatcher onTextChanged--------------->"+s.toString());

            // Each setText re-enters this callback, so characters keep being dropped from the end
            // one at a time until the text fits. Empty text measures zero, so the trim never runs
            // on it.
            if (textView.getPaint().measureText(s.toString()) > containerRect.width()) {
                CharSequence charSequence = s.subSequence(0,s.length() - 1);
                editText.setText(charSequence);
                // Puts the cursor at the end after the trim.
                editText.setSelection(editText.getText().length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Opens the editor with the given text, or empty for null, focuses it and asks for the soft
     * keyboard. While the field has no translation it waits 300 ms and then, on the next layout,
     * lifts the field above the keyboard.
     */
    public void showEditor(String text) {
        editView.setVisibility(VISIBLE);
        editText.setText(text);
        // Null text puts the cursor at 0.
        editText.setSelection(text == null ? 0 : text.length());
        // 重新获取焦点
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
        notEditing = false;
        // Skipped once the field has been lifted, so the lift is measured only on a showing where
        // the keyboard was detected.
        if (editText.getTranslationY() == 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    editView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            editView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            Rect r = new Rect();
                            getWindowVisibleDisplayFrame(r);
                            // Keyboard height is taken as the editor's height below the visible
                            // window frame; less than a quarter of the editor's height counts as
                            // no keyboard. Example: editor 2000 high and visible bottom 1200 give
                            // 800, at least 500, so the field is lifted.
                            int keyboardHeight = editView.getHeight() - r.bottom;
                            if (keyboardHeight < editView.getHeight() / 4) {
                                // keyboard not visible
                                return;
                            }
                            // keyboard visible
                            int textHeight = editText.getHeight() / 2;
                            int offset = editView.getHeight() / 2;
                            // Example continued: a field 120 high and a 72-pixel gap give 1000
                            // minus (60 plus 800 plus 72), a translation of 68.
                            int translationY  = offset - (textHeight + keyboardHeight + ImageFileUtils.dpToPx(context, 24));
                            editText.setTranslationY(translationY);

                            Log.v(TAG, "keyboard height : " + keyboardHeight);
                        }
                    });
                }
            }, 300);
        }
    }

    /**
     * Empty input restores the default caption and reports false; any other input becomes the
     * caption and reports true. It then clears the field, hides the keyboard and editor and
     * re-registers layoutListener, which re-centres the caption for its new width and shows it and
     * the handles again.
     */
    public void applyEditedText() {
        String s = editText.getText().toString();
        if (s == null || s.equals("")) {
            textView.setText(text);
            if (textListener != null) {
                textListener.onTextStateChanged(false);
            }
        } else {
            textView.setText(s);
            if (textListener != null) {
                textListener.onTextStateChanged(true);
            }
        }
        // Clearing here makes the next showEditor start from the text it is given.
        editText.setText("");
        if (editView != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            editView.setVisibility(View.INVISIBLE);
            textView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Commits and closes the editor if it is showing, and returns whether it was.
     */
    public boolean hideEditorIfVisible() {
        boolean isEditorVisible = editView.getVisibility() == VISIBLE;
        if (isEditorVisible) {
            applyEditedText();
        }
        return isEditorVisible;
    }

    /**
     * Removes the caption, the handles and, when it was added here, the editor; the listener is
     * told afterwards.
     */
    private void removeAllTextViews() {
        removeAllViews();
        if (textListener != null) {
            textListener.onTextRemoved();
        }
    }

    public void reset() {
        removeAllTextViews();
        notEditing = true;
    }

    /**
     * Renders the caption text without its background into a bitmap scaled from container width to
     * 240 pixels, and returns it mapped to its position from scaleRect. Returns null while the
     * caption shows the default text or when nothing was drawn.
     */
    public HashMap<Bitmap,Rect> captureBitmap(int degree) {
        if (text.equals(textView.getText())) {
            return null;
        }
        HashMap<Bitmap,Rect> bitmaps = new HashMap<>();
        StrokeTextView textView = this.textView;
        textView.clearFocus();
        textView.setPressed(false);
        // The background is swapped to transparent for the capture and set back right after the
        // cache is built.
        textView.setBackgroundColor(Color.TRANSPARENT);

        boolean willNotCache = textView.willNotCacheDrawing();
        textView.setWillNotCacheDrawing(false);
        int color = textView.getDrawingCacheBackgroundColor();
        // A cache built with another background colour is destroyed so it is rebuilt transparent.
        textView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        if (color != 0) {
            textView.destroyDrawingCache();
        }
        textView.buildDrawingCache();
        Bitmap bitmap = textView.getDrawingCache();
        textView.setBackgroundResource(R.drawable.gif_mytext_bg);
        if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
            Matrix matrix = new Matrix();
            // Unless DeviceUtils.platformType is 3, the bitmap is first rotated by the complement
            // of degree. Example: degree 90 rotates by 270.
            if (DeviceUtils.platformType != 3) {
                matrix.setRotate(((360 - degree) % 360));
            }
            // Maps the container width to 240 pixels and then applies the caption's own scale and
            // rotation. Example: a container 1200 wide and totalScale 1.5 give 0.2 and 0.3.
            float scale = 240f / containerRect.width();
            matrix.postScale(scale * totalScale, scale * totalScale);
            matrix.postRotate(baseRotation);

            // The new bitmap is sized to the bounds of the transformed image, with filtering.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            textView.destroyDrawingCache();
            textView.setWillNotCacheDrawing(willNotCache);
            textView.setDrawingCacheBackgroundColor(color);
            bitmaps.put(bitmap,scaleRect(scale));
            return bitmaps;
        }
        return null;

    }
    /**
     * Copies dragRect and scales only left and top, so the corner is in the capture's output space
     * while right and bottom stay in layout pixels. Example: scale 0.2 turns left 300, top 900
     * into 60, 180.
     */
    public Rect scaleRect(float scale) {
        Rect rect = new Rect(dragRect);
        rect.left *= scale;
        rect.top *= scale;
        return rect;
    }
    public boolean isEditing() {
        return !notEditing;
    }

    /**
     * NONE between gestures, DRAG while moving the caption, SCALE while using the scale-and-rotate
     * handle.
     */
    public enum TouchMode {
        NONE,
        DRAG,
        SCALE
    }

    /**
     * onTextStateChanged gets true when the caption differs from the default text; onTextRemoved
     * follows the delete handle or reset clearing the layout.
     */
    public interface OnTextEditListener {
        void onTextStateChanged(boolean hasText);
        void onTextRemoved();
    }
}
