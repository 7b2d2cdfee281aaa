/*
 * Animates an image between a thumbnail spot on screen and an enlarged, centred preview. animateIn
 * fits the image to the height left for it, asks for the full image (message 1000) and a thumbnail
 * (1001), snaps the view to the thumbnail spot, then grows it over 150 ms while fading the
 * background in. animateOut reverses this and hides the root. Subclasses must set imageView and
 * rootView first. animateIn sets the sizes, location and screenHeight that animateOut and
 * getCropRect reuse, so it must run before them.
 */
package com.syronix.android.moji.modeui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.image.WakeLockUtils;

import java.lang.ref.WeakReference;

public abstract class PreviewAnimBase {
    protected WeakHandler handler;
    protected Context context;
    protected Uri uri;
    protected int thumbSize;
    protected int scaledWidth;
    protected int scaledHeight;
    protected int statusBarHeight;
    protected int actionBarHeight;
    protected ImageView imageView;
    protected Bitmap bitmap;
    protected View rootView;
    protected int[] location;
    protected int screenWidth;
    protected int screenHeight;
    protected Drawable background;

    public PreviewAnimBase(Context context) {
        this.context = context;
        screenWidth = ScreenUtils.getScreenWidth(context);
        int padding = ImageFileUtils.dpToPx(context, 6);
        // Four thumbnails fit across the screen after 6 dp; for example (1080 - 18) / 4 = 265 px.
        thumbSize = (screenWidth - padding) / 4;
        // Handler() binds to the looper of the constructing thread, so loaded bitmaps arrive on
        // that thread.
        handler = new WeakHandler(this);
        actionBarHeight = ImageFileUtils.dpToPx(context, 50);
        // Overwritten at the start of each animateIn.
        statusBarHeight = ScreenUtils.getAvailableHeight(context, true);
    }

    public void animateIn(Uri uri, int width, int height, int[] location, int screenHeight) {
        if (imageView == null) {
            return;
        }

        // The height left below a 4:3 area under the top height; for example 2340 - 100 - 1440 =
        // 800 px.
        statusBarHeight = screenHeight - ScreenUtils.getTopHideHeight(context) - (int) (screenWidth * 4.0f / 3.0f);
        int availableHeight = computeAvailableHeight(screenHeight);
        // Compares aspect ratios to pick the limiting side. For example, a 3000x4000 image (1.333)
        // against an area 1390 px high on a 1080 px screen (1.287) is taller, so scaledHeight =
        // 1390 and scaledWidth = ceil(1042.5) = 1043.
        if (height * 1f / width > availableHeight * 1f / screenWidth) {
            scaledHeight = availableHeight;
            scaledWidth = (int) Math.ceil(scaledHeight * 1f / height * width);
        } else {
            scaledWidth = screenWidth;
            scaledHeight = (int) Math.ceil(scaledWidth * 1f / width * height);
        }
        this.uri = uri;
        // Clearing bitmap lets the thumbnail (1001) show until the full image (1000) arrives.
        bitmap = null;
        ImageFileUtils.fetchBitmapToHandler(handler, 1000, this.uri, scaledWidth, scaledHeight, context);
        hideViews();
        this.location = location;
        this.screenHeight = screenHeight;
        ImageFileUtils.fetchBitmapToHandler(handler, 1001, this.uri, thumbSize, thumbSize, context);
        // Scale factors are ratios to screen size, and translations offset the scaled view from
        // the screen centre to location. For example, with location x 40, screen width 1080 and
        // thumbSize 265: 40 - 815 / 2 = 40 - 407 = -367.
        ObjectAnimator alphaInX = ObjectAnimator.ofFloat(imageView, "scaleX", 1.0f, thumbSize * 1f / screenWidth);
        ObjectAnimator alphaInY = ObjectAnimator.ofFloat(imageView, "scaleY", 1.0f, thumbSize * 1f / screenHeight);
        ObjectAnimator moveXIn = ObjectAnimator.ofFloat(imageView, "translationX", 0.0f, location[0] - (screenWidth - thumbSize) / 2);
        ObjectAnimator moveYIn = ObjectAnimator.ofFloat(imageView, "translationY", 0.0f, location[1] - (screenHeight - thumbSize) / 2);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(moveXIn, moveYIn, alphaInX, alphaInY);
        // Zero duration snaps the view to the thumbnail pose before the visible animation starts.
        animatorSet.setDuration(0);
        animatorSet.start();
        background = rootView.getBackground();

        ObjectAnimator alphaOutX = ObjectAnimator.ofFloat(imageView, "scaleX", thumbSize * 1f / screenWidth, scaledWidth * 1f / screenWidth);
        ObjectAnimator alphaOutY = ObjectAnimator.ofFloat(imageView, "scaleY", thumbSize * 1f / screenHeight, scaledHeight * 1f / screenHeight);
        ObjectAnimator moveXOut = ObjectAnimator.ofFloat(imageView, "translationX", location[0] - (screenWidth - thumbSize) / 2, 0f);
        // Ends at computeTopOffset, which centres the image between the action bar and the band
        // below the 4:3 area; for example (150 - 800) / 2 = -325.
        ObjectAnimator moveYOut = ObjectAnimator.ofFloat(imageView, "translationY", location[1] - (screenHeight - thumbSize) / 2, computeTopOffset());
        ObjectAnimator luminanceChange = ObjectAnimator.ofInt(background, "alpha", 0, 255);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(moveXOut, moveYOut, alphaOutX, alphaOutY, luminanceChange);
        animSet.setDuration(150);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Controls appear only after the image reaches its final size.
                showViews();
            }
        });
        animSet.start();
    }

    protected abstract void showViews();

    /**
     * Height between the action bar and the bottom band; for example 2340 - 150 - 800 = 1390.
     */
    protected int computeAvailableHeight(int screenHeight) {
        return screenHeight - actionBarHeight - statusBarHeight;
    }

    protected abstract void hideViews();

    protected abstract void onHandleMessage(PreviewAnimBase self, Message msg);

    protected int computeTopOffset() {
        return (actionBarHeight - statusBarHeight) / 2;
    }

    /**
     * Uses the sizes and location from the last animateIn; with imageView null it returns without
     * calling listener.
     */
    public void animateOut(Animator.AnimatorListener listener) {
        if (imageView == null) {
            return;
        }
        hideViews();
        // Once the full image has arrived this thumbnail is ignored, because case 1001 only
        // applies while bitmap is null.
        ImageFileUtils.fetchBitmapToHandler(handler, 1001, uri, thumbSize, thumbSize, context);
        ObjectAnimator alphaOutX = ObjectAnimator.ofFloat(imageView, "scaleX", scaledWidth * 1f / screenWidth, thumbSize * 1f / screenWidth);
        ObjectAnimator alphaOutY = ObjectAnimator.ofFloat(imageView, "scaleY", scaledHeight * 1f / screenHeight, thumbSize * 1f / screenHeight);
        ObjectAnimator moveXOut = ObjectAnimator.ofFloat(imageView, "translationX", 0, location[0] - (screenWidth - thumbSize) / 2);
        ObjectAnimator moveYOut = ObjectAnimator.ofFloat(imageView, "translationY", computeTopOffset(), location[1] - (screenHeight - thumbSize) / 2);
        ObjectAnimator luminanceChange = ObjectAnimator.ofInt(background, "alpha", 255, 0);
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(moveXOut, moveYOut, alphaOutX, alphaOutY, luminanceChange);
        animSet.setDuration(150);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // rootView may already be null after a subclass release.
                if (rootView != null) {
                    rootView.setVisibility(View.GONE);
                }
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
                if (background != null) {
                    // The fade left the background at alpha 0; it is reset to 255 only after the
                    // root is hidden.
                    background.setAlpha(255);
                }
            }
        });
        animSet.start();
    }

    /**
     * Screen rect of the image at the end of animateIn. For example, with sizes 1043x1390 on
     * 1080x2340, an action bar of 150 and a bottom band of 800: left 18, top (2340 - 1390 + 150 -
     * 800) / 2 = 150, right 1061, bottom 1540.
     */
    public Rect getCropRect() {
        Rect rect = new Rect();
        rect.left = (screenWidth - scaledWidth) / 2;
        rect.top = (screenHeight - scaledHeight + actionBarHeight - statusBarHeight) / 2;
        rect.right = (screenWidth + scaledWidth) / 2;
        rect.bottom = rect.top + scaledHeight;
        return rect;
    }

    public void onPrepare() {
    }

    /**
     * Returns a mutable ARGB_8888 copy of the full image, or null until message 1000 has arrived.
     */
    public Bitmap getBitmapCopy() {
        if (bitmap != null) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        return null;
    }

    /**
     * Nulling handler makes WeakHandler ignore any messages still queued.
     */
    public void release() {
        bitmap = null;
        uri = null;
        context = null;
        location = null;
        handler = null;
    }

    protected void prepareWindow() {
        WakeLockUtils.acquireWakeLock(context);
    }

    protected void restoreWindow() {
        WakeLockUtils.releaseWakeLock();
    }

    /**
     * Keeps only a weak reference, so pending loads don't keep the preview alive; messages are
     * dropped once it is collected or released.
     */
    public static class WeakHandler extends Handler {
        private WeakReference<PreviewAnimBase> ref;

        private WeakHandler(PreviewAnimBase base) {
            ref = new WeakReference<PreviewAnimBase>(base);
        }

        @Override
        public void handleMessage(Message msg) {
            PreviewAnimBase self = ref.get();
            if (self == null || self.handler == null) {
                return;
            }
            switch (msg.what) {
                // full-size image
                case 1000:
                    // The full image always replaces what is shown and sets bitmap, which blocks
                    // later thumbnails.
                    self.bitmap = (Bitmap) msg.obj;
                    self.imageView.setImageBitmap(self.bitmap);
                    break;

                // thumbnail, shown only until the full-size image arrives
                case 1001:
                    if (self.bitmap == null) {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        self.imageView.setImageBitmap(bitmap);
                    }
                    break;
            }

            // The subclass hook runs for every message code, after the base cases.
            self.onHandleMessage(self, msg);
        }

    }


}
