/*
 * Shows a captured picture with confirm and cancel buttons and, when face detection is requested,
 * keeps confirm disabled until a background pass finds at least one face. The constructor sizes
 * and places the image and then submits a pool task. That task posts result codes to the inherited
 * handler, and onHandleMessage applies them by enabling confirm (MSG_UNDER_THUBM) or showing a
 * no-face hint over a dimmed picture (MSG_SHOW_HINT). loadFaceImage sends a second picture through
 * the same detection via MSG_KNOWN_FACE. The expanded flag switches showViews, animateOut and
 * getCropRect to a layout where the image is shrunk to 0.7777778 of its fitted size with a row of
 * face slots below it.
 */
package com.syronix.android.aivideo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syronix.android.FaceDetectApi;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.moji.image.AnimationUtils2;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.modeui.PreviewAnimBase;
import com.syronix.android.util.FaceInfo;

import java.io.File;

/**
 * Confirmation screen for a captured picture; the picture is checked for faces
 * before it can be confirmed.
 */
public class AngleConfirmView extends PreviewAnimBase {

    /**
     * Codes for messages on the inherited handler; each either picks a branch in onHandleMessage
     * or is the target code given to ImageFileUtils.fetchBitmapToHandler.
     */
    private static final int MSG_LOAD_THUMB = 1001;
    private static final int MSG_TINY_THUMB = 1002;
    private static final int MSG_HIDE_LIST = 1003;
    private static final int MSG_SHOW_HINT = 1004;
    private static final int MSG_UNDER_THUBM = 1005;
    private static final int MSG_EXPAND_ANIM = 1006;
    private static final int MSG_KNOWN_FACE = 1007;

    /**
     * Holds four ImageView slots built by setupFaceSlots; MSG_TINY_THUMB fills them by index, with
     * slot 0 the first child.
     */
    private LinearLayout faceList;

    private TextView sureButton;
    private TextView cancelButton;
    private TextView noFaceHint;
    private TextView nextHint;
    /**
     * When true, the picture starts hidden and confirm stays disabled until detection succeeds; it
     * also picks the scale and translation formulas in playEntranceAnimation and whether
     * getCropRect keeps the inherited top edge.
     */
    private boolean detectFace;
    /**
     * When true, confirm gets the change-face label and nextHint stays hidden, including in
     * showViews.
     */
    private boolean changeFace;
    /**
     * Read by showViews, MSG_KNOWN_FACE, animateOut and getCropRect to choose the shrunk expanded
     * geometry over the inherited default.
     */
    private boolean expanded;

    /**
     * When detect is false the bitmap must be non-null, because its width and height are read
     * right away. The background task captures both bitmap and realPath.
     */
    public AngleConfirmView(Context context, Bitmap bitmap, String realPath, boolean detect, boolean change) {
        super(context);
        detectFace = detect;
        changeFace = change;
        rootView = LayoutInflater.from(context).inflate(R.layout.angle_confirm_layout, null);
        imageView = rootView.findViewById(R.id.confirm_image);
        sureButton = rootView.findViewById(R.id.confirm_sure);
        cancelButton = rootView.findViewById(R.id.confirm_cancel);
        faceList = rootView.findViewById(R.id.angle_ll);
        setupFaceSlots();
        nextHint = rootView.findViewById(R.id.next_hint);
        // Confirm starts unclickable; only MSG_UNDER_THUBM turns it on.
        sureButton.setClickable(false);
        if (change) {
            sureButton.setText(R.string.tip_sure_change_face);
            nextHint.setVisibility(View.INVISIBLE);
        }
        View holder = rootView.findViewById(R.id.bottom_ll);
        ViewGroup.LayoutParams holderParams = holder.getLayoutParams();
        holderParams.height = statusBarHeight;
        holder.setLayoutParams(holderParams);
        FrameLayout.LayoutParams wrapperParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wrapperParam.gravity = Gravity.CENTER;
        rootView.setLayoutParams(wrapperParam);
        // With detection, all controls are hidden and confirm is disabled. Without it, the picture
        // is shown at once, fitted to the screen width.
        if (detect) {
            hideViews();
            sureButton.setClickable(false);
            sureButton.setEnabled(false);
        } else {
            actionBarHeight = ScreenUtils.getTopHideHeight(context);
            imageView.setImageBitmap(bitmap);
            scaledWidth = screenWidth;
            // Height when fitted to the screen width, for example a 1000x1500 bitmap on a
            // 1080-wide screen gives 1500/1000*1080 = 1620.
            scaledHeight = (int) (bitmap.getHeight() * 1.0f / bitmap.getWidth() * screenWidth);
            // Waits for layout because the measured root height is needed. The listener removes
            // itself so the placement runs only once.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver vto = rootView.getViewTreeObserver();
                    vto.removeOnGlobalLayoutListener(this);
                    screenHeight = rootView.getMeasuredHeight();
                    // Scales the full-height image down to scaledHeight and shifts it so its top
                    // lands at actionBarHeight. For example, with screenHeight 2000, scaledHeight
                    // 1620 and actionBarHeight 100, the scaled top sits at 190 and a translation
                    // of 100-190 = -90 moves it to 100.
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(imageView, "scaleY", 1f, scaledHeight * 1.0f / screenHeight);
                    ObjectAnimator translateY = ObjectAnimator.ofFloat(imageView, "translationY", 0f, actionBarHeight - (screenHeight - scaledHeight) / 2);
                    AnimatorSet translateSet = new AnimatorSet();
                    translateSet.playTogether(scaleY, translateY);
                    // A zero duration applies the end values at once instead of animating.
                    translateSet.setDuration(0);
                    translateSet.start();
                }
            });
        }
        // Consumes every touch so nothing beneath this overlay receives it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Runs detection off the calling thread. It hides the face list first, then returns with
        // no result when there is no handler, no bitmap or detection is off.
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(realPath);
                if (handler == null) {
                    return;
                }
                handler.obtainMessage(MSG_HIDE_LIST).sendToTarget();
                if (bitmap == null || !detectFace) {
                    return;
                }
                FaceDetectApi.qkFaceDetectInit(ModelCopier.getFaceModelsDir(AngleConfirmView.this.context), 3, -1);
                FaceInfo[] infos = FaceDetectApi.faceDetectBitmap(bitmap, ImageFileUtils.calcSampleSize(bitmap), 0);
                // A null or empty result counts as no face and shows the hint; any face enables
                // confirm.
                if (infos == null || infos.length == 0) {
                    handler.obtainMessage(MSG_SHOW_HINT).sendToTarget();
                } else {
                    handler.obtainMessage(MSG_UNDER_THUBM).sendToTarget();
                }
            }
        });
    }

    /**
     * The picture arrives decoded at the given size as MSG_KNOWN_FACE, and detection is repeated
     * on it there.
     */
    public void loadFaceImage(Uri faceUri, int width, int height) {
        ImageFileUtils.fetchBitmapToHandler(handler, MSG_KNOWN_FACE, faceUri, width, height, context);
    }

    /**
     * Lays out four 67x90dp slots across the screen width minus 28dp per side, with equal gaps
     * between them. For example, if 28dp is 84px and 67dp is 201px on a 1080px screen, the row
     * width is 912 and each gap is (912-804)/3 = 36px.
     */
    private void setupFaceSlots() {
        int faceHolderWidth = ScreenUtils.getScreenWidth(context) - ImageFileUtils.dpToPx(context, 28) * 2;
        int faceWidth = ImageFileUtils.dpToPx(context, 67);
        int faceMargin = (faceHolderWidth - faceWidth * 4) / 3;
        faceList.removeAllViews();
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(faceWidth,
                ImageFileUtils.dpToPx(context, 90));
        ImageView mainView = new ImageView(context);
        // The first slot has no start margin. The other three share one params object that carries
        // the gap.
        faceList.addView(mainView, 0, mainParams);
        LinearLayout.LayoutParams faceParams1 = new LinearLayout.LayoutParams(faceWidth,
                ImageFileUtils.dpToPx(context, 90));
        ImageView faceView1 = new ImageView(context);
        faceParams1.setMarginStart(faceMargin);
        faceList.addView(faceView1, 1, faceParams1);
        ImageView faceView2 = new ImageView(context);
        faceList.addView(faceView2, 2, faceParams1);
        ImageView faceView3 = new ImageView(context);
        faceList.addView(faceView3, 3, faceParams1);
    }

    public View getView() {
        return rootView;
    }

    public AngleConfirmView setViewVisibility(int visibility) {
        rootView.setVisibility(visibility);
        return this;
    }

    /**
     * Clears both click listeners and drops rootView, so getView returns null afterwards and
     * methods that touch rootView must not be called again.
     */
    @Override
    public void release() {
        super.release();
        sureButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
        rootView.destroyDrawingCache();
        rootView = null;
    }

    @Override
    protected void onHandleMessage(PreviewAnimBase view, Message msg) {
        // All view state is reached through the passed view. A null view ends handling.
        AngleConfirmView angleConfirmView = (AngleConfirmView) view;
        if (angleConfirmView == null) {
            return;
        }
        switch (msg.what) {
            case MSG_TINY_THUMB:
                Bitmap faceBitmap = (Bitmap) msg.obj;
                ImageView itemView;
                // arg1 values 1 to 3 pick that slot; any other value, including 0, fills slot 0.
                switch (msg.arg1) {
                    case 1:
                        itemView = (ImageView) faceList.getChildAt(1);
                        break;
                    case 2:
                        itemView = (ImageView) faceList.getChildAt(2);
                        break;
                    case 3:
                        itemView = (ImageView) faceList.getChildAt(3);
                        break;
                    default:
                        itemView = (ImageView) faceList.getChildAt(0);
                }
                itemView.setImageBitmap(faceBitmap);
                break;
            case MSG_HIDE_LIST:
                angleConfirmView.faceList.setVisibility(View.GONE);
                break;
            // Disables confirm and gives cancel the confirm styling, which hideViews later resets
            // to the pink style.
            case MSG_SHOW_HINT:
                angleConfirmView.sureButton.setClickable(false);
                angleConfirmView.sureButton.setEnabled(false);
                angleConfirmView.setCancelStyle(R.drawable.confirm_sure, R.color.white);
                noFaceHint = angleConfirmView.rootView.findViewById(R.id.no_face_hint);
                RelativeLayout.LayoutParams hintParams = (RelativeLayout.LayoutParams) noFaceHint.getLayoutParams();
                // Index 1 of getCompoundDrawables is the top drawable. The hint's height is that
                // drawable plus 51dp of text and padding.
                Drawable hintImage = noFaceHint.getCompoundDrawables()[1];
                int hintHeight = hintImage.getBounds().height() + ImageFileUtils.dpToPx(context, 51);
                // When the fitted image is shorter than the hint, the drawable is shrunk to
                // scaledHeight-51dp with its width kept in proportion. For example, a 400x300
                // drawable with scaledHeight 320 and 51dp = 153 becomes 222x167.
                if (scaledHeight < hintHeight) {
                    int newImageHeight = scaledHeight - ImageFileUtils.dpToPx(context, 51);
                    hintImage.setBounds(0, 0, hintImage.getBounds().width() * newImageHeight
                            / hintImage.getBounds().height(), newImageHeight);
                    noFaceHint.setCompoundDrawables(null, hintImage, null, null);
                    hintHeight = scaledHeight;
                    hintParams.height = scaledHeight;
                }
                // Centres the hint vertically in the space below the action bar, less the status
                // bar height.
                hintParams.topMargin = (rootView.getMeasuredHeight() - actionBarHeight - statusBarHeight
                        - hintHeight) / 2 + actionBarHeight;
                noFaceHint.setLayoutParams(hintParams);
                noFaceHint.setVisibility(View.VISIBLE);
                // A black background under a half-alpha image dims the picture behind the hint.
                angleConfirmView.imageView.setBackgroundColor(0xff000000);
                angleConfirmView.imageView.setImageAlpha(128);
                break;
            case MSG_UNDER_THUBM:
                angleConfirmView.sureButton.setEnabled(true);
                angleConfirmView.sureButton.setClickable(true);
                break;
            case MSG_EXPAND_ANIM:
                // Posted by showViews 150ms after the controls reappear, only when expanded.
                faceList.setVisibility(View.VISIBLE);
                playEntranceAnimation();
                break;
            case MSG_KNOWN_FACE:
                final Bitmap bitmap = (Bitmap) msg.obj;
                // A null fetch result ends handling with no hint and no change to confirm.
                if (bitmap == null) {
                    return;
                }
                ThreadPoolHelper.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        FaceDetectApi.qkFaceDetectInit(ModelCopier.getFaceModelsDir(context), 3, -1);
                        FaceInfo[] infos = FaceDetectApi.faceDetectBitmap(bitmap, ImageFileUtils.calcSampleSize(bitmap),
                                0);
                        if (handler == null) {
                            return;
                        }
                        // In the expanded layout a miss shows no hint, while a hit still enables
                        // confirm.
                        if (infos == null || infos.length == 0) {
                            if (!expanded) {
                                handler.sendEmptyMessage(MSG_SHOW_HINT);
                            }
                        } else {
                            handler.sendEmptyMessage(MSG_UNDER_THUBM);
                        }
                    }
                });
            default:
        }
    }

    /**
     * When expanded, the face list and shrink animation follow after a short delay rather than at
     * once.
     */
    @Override
    protected void showViews() {
        if (!changeFace) {
            nextHint.setVisibility(View.VISIBLE);
        }
        sureButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        if (expanded) {
            handler.sendEmptyMessageDelayed(MSG_EXPAND_ANIM, 150L);
        }
    }

    /**
     * Besides hiding the controls, this restores cancel's own style and hides the no-face hint if
     * it was ever looked up.
     */
    @Override
    protected void hideViews() {
        nextHint.setVisibility(View.INVISIBLE);
        sureButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        setCancelStyle(R.drawable.confirm_cancel, R.color.color_design_pink);
        faceList.setVisibility(View.INVISIBLE);
        if (noFaceHint != null) {
            noFaceHint.setVisibility(View.GONE);
        }
    }

    public AngleConfirmView setCancelText(String text) {
        cancelButton.setText(text);
        return this;
    }


    /**
     * Both arguments are resource ids, resolved through the context to a drawable and a color.
     */
    public AngleConfirmView setCancelStyle(int background, int textColor) {
        cancelButton.setBackground(context.getDrawable(background));
        cancelButton.setTextColor(context.getColor(textColor));
        return this;
    }

    public AngleConfirmView setOnSureClickListener(View.OnClickListener listener) {
        sureButton.setOnClickListener(listener);
        return this;
    }

    public AngleConfirmView setOnCancelClickListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
        return this;
    }

    /**
     * Places the face list for the shrunk size first, then over 300ms shrinks the image to
     * 0.7777778 of its current scale while the list slides up by half its height and fades in.
     * 0.22222221 is the share removed by that shrink.
     */
    private void playEntranceAnimation() {
        setFaceListProgress(0.7777778f);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(imageView, "scaleX",
                detectFace ? scaledWidth * 1.0f / screenWidth : 1.0f,
                detectFace ? scaledWidth * 1.0f / screenWidth * 0.7777778f : 0.7777778f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(imageView, "scaleY", scaledHeight * 1.0f / screenHeight,
                scaledHeight * 1.0f / screenHeight * 0.7777778f);
        // Shrinking about the centre lowers the top by scaledHeight*0.22222221/2 (180 for
        // scaledHeight 1620), and the detect branch subtracts that amount so the top stays put.
        // The other branch ends with the shrunk image's top exactly at actionBarHeight.
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(imageView, "translationY",
                detectFace ? (actionBarHeight - statusBarHeight) / 2 : actionBarHeight - (screenHeight - scaledHeight) / 2,
                detectFace ? (actionBarHeight - statusBarHeight) / 2 - scaledHeight * 0.22222221f / 2 :
                        actionBarHeight - screenHeight / 2 + scaledHeight * 0.7777778f / 2);
        AnimatorSet expandAnim = new AnimatorSet();
        expandAnim.playTogether(scaleXAnimator, scaleYAnimator, translationYAnimator);
        expandAnim.setDuration(300L);
        AnimationUtils2.translateAndFade(faceList, faceList.getHeight() / 2, 0, 0, 1.0f, 300L);
        expandAnim.start();
    }

    @Override
    public void animateOut(final Animator.AnimatorListener listener) {
        // Outside the expanded layout the inherited exit is used unchanged.
        if (!expanded) {
            super.animateOut(listener);
            return;
        }
        if (imageView == null) {
            return;
        }
        hideViews();
        // Asks for a thumbSize thumbnail, delivered as MSG_LOAD_THUMB, while the image collapses.
        ImageFileUtils.fetchBitmapToHandler(handler, MSG_LOAD_THUMB, uri, thumbSize, thumbSize, context);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(imageView, "scaleX", scaledWidth * 1.0f / screenWidth * 0.7777778f,
                thumbSize * 1f / screenWidth);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(imageView, "scaleY", scaledHeight * 1.0f / screenHeight * 0.7777778f,
                thumbSize * 1f / screenHeight);
        // Moves the centred image so its left edge reaches location[0]. For example, screenWidth
        // 1080, thumbSize 120 and location[0] 40 give 40-480 = -440.
        ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(imageView, "translationX", 0, location[0] - (screenWidth - thumbSize) / 2);
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(imageView, "translationY",
                (actionBarHeight - statusBarHeight) / 2 - scaledHeight * 0.22222221f / 2, location[1] - (screenHeight - thumbSize) / 2);
        // Fades the inherited background out over the same 150ms.
        final ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(background, "alpha", 0xff, 0);
        AnimatorSet collapseAnim = new AnimatorSet();
        collapseAnim.playTogether(translationXAnimator, translationYAnimator, scaleXAnimator, scaleYAnimator, alphaAnimator);
        collapseAnim.setDuration(150L);
        collapseAnim.setInterpolator(new DecelerateInterpolator());
        collapseAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (rootView != null) {
                    rootView.setVisibility(View.GONE);
                }
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
                // Restores full background alpha after hiding, so the next showing does not start
                // transparent.
                if (background != null) {
                    background.setAlpha(255);
                }
            }
        });
        collapseAnim.start();
    }

    /**
     * Sets the list's top to the given share of actionBarHeight+scaledHeight plus 25dp. For
     * example, (100+1620)*0.7777778 gives 1337px before the 25dp is added.
     */
    private void setFaceListProgress(float fraction) {
        RelativeLayout.LayoutParams faceListParams = (RelativeLayout.LayoutParams) faceList.getLayoutParams();
        faceListParams.topMargin = (int) ((actionBarHeight + scaledHeight) * fraction)
                + ImageFileUtils.dpToPx(context, 25);
        faceList.setLayoutParams(faceListParams);
    }

    /**
     * When expanded, narrows the inherited rectangle to match the shrunk image. A 1080-wide
     * rectangle loses 120px per side, and the height becomes 0.7777778 of the original, measured
     * from a top that is reset to actionBarHeight when detection is off.
     */
    @Override
    public Rect getCropRect() {
        Rect rect =  super.getCropRect();
        if (expanded) {
            int width = rect.width();
            int height = rect.height();
            rect.left += width * 0.22222221f / 2;
            rect.right -= width * 0.22222221f / 2;
            if (!detectFace) {
                rect.top = actionBarHeight;
            }
            rect.bottom = rect.top + (int) (height * 0.7777778f);
        }
        return rect;
    }
}
