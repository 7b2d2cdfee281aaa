/*
 * Builds a row of five icon buttons (back, more, gallery, ratio, switch) spread at equal gaps
 * across the screen width by translationX, and forwards their taps to a Listener. A PreviewLayout
 * state sets the ratio icon, its grey tint and lock in GIF mode, the activated look for the white
 * shade, and the ring colour of the gallery thumbnail. The thumbnail and its path are static, so a
 * newly built bar shows the last one; refreshGallery checks on a pool thread whether that path
 * still resolves and resets the icon on the main thread if not. Switch and ratio lock on tap and
 * unlock through enableSwitchAndRatio.
 */
package com.syronix.android.moji.view;

import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.moji.image.FileScanner;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.modeui.PreviewLayout;

public class BCameraTopBar extends FrameLayout implements View.OnClickListener {
    /**
     * Bound to the main looper so work posted from the pool thread and the delayed pulse end run
     * on the UI thread; cancelPendingCallbacks clears it.
     */
    private Handler handler;

    public interface Listener {

        void onRatioClicked(PreviewLayout nextState);
        void onSwitchClicked();
        void onBackClicked();
        void onMoreClicked();
        void onGalleryClicked();
    }

    private ImageView backButton;
    private ImageView ratioButton;
    private ImageView moreButton;
    private ImageView switchButton;
    private CircleImageView galleryButton;
    private Listener listener;

    /**
     * Slot count used by computeButtonLayout to spread buttonSize-wide buttons between two
     * sidePadding margins.
     */
    private int buttonCount;

    private int buttonSize;
    private int buttonGap;
    private int sidePadding;
    private boolean inVideoMode;
    private PreviewLayout uiState;
    /**
     * Set by startGalleryPulse and reset to 0 once the shrink animation starts, so endGalleryPulse
     * can keep the enlarged state on screen long enough.
     */
    private long lastGalleryTapTime = 0;

    /**
     * Static, so the thumbnail and path outlive any one bar and are shared by all instances.
     */
    private static Bitmap galleryThumb;
    private static String galleryPath;


    public BCameraTopBar(Context context, PreviewLayout uiState) {
        this(context, null, uiState);
    }

    public BCameraTopBar(Context context, AttributeSet attrs, PreviewLayout uiState) {
        this(context, attrs, 0, uiState);
    }

    public BCameraTopBar(Context context, AttributeSet attrs, int defStyleAttr, PreviewLayout uiState) {
        super(context, attrs, defStyleAttr);
        // uiState must be assigned before initViews, because a cached thumbnail there goes through
        // setGalleryThumb, which reads it.
        this.uiState = uiState;
        handler = new Handler(Looper.getMainLooper());
        initViews(context);
    }

    private void initViews(Context context) {

        // Must run first, since the LayoutParams and every translation below use buttonSize,
        // buttonGap and sidePadding.
        computeButtonLayout(5);

        // One params object serves all five children: same square size, centred vertically.
        // Horizontal place comes only from translationX.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        lp.gravity = Gravity.CENTER_VERTICAL;

        backButton = new PressStateImageView(context);
        backButton.setImageResource(R.drawable.aiphoto_top_back_selector);
        backButton.setId(R.id.top_back);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        // Slot i sits at sidePadding + i * (buttonSize + buttonGap); the back button is slot 0.
        backButton.setTranslationX(sidePadding + buttonSize * 0 + 0 * buttonGap);

        moreButton = new PressStateImageView(context);
        moreButton.setImageResource(R.drawable.aiphoto_top_more_selector);
        moreButton.setId(R.id.top_more);
        moreButton.setScaleType(ImageView.ScaleType.CENTER);
        moreButton.setTranslationX(sidePadding + buttonSize * 1 + 1 * buttonGap);

        galleryButton = new CircleImageView(context);
        // Reuses the static thumbnail from an earlier bar when there is one; otherwise it shows
        // the default gallery icon.
        if (galleryThumb == null) {
            galleryButton.setImageResource(R.drawable.aiphoto_top_gallery_selector);
        } else {
            setGalleryThumb(galleryThumb);
        }
        galleryButton.setId(R.id.top_gallery);
        galleryButton.setScaleType(ImageView.ScaleType.CENTER);
        galleryButton.setTranslationX(sidePadding + buttonSize * 2 + 2 * buttonGap);

        ratioButton = new PressStateImageView(context);
        ratioButton.setImageResource(R.drawable.aiphoto_top_ratio43_selector);
        ratioButton.setId(R.id.top_ratio);
        ratioButton.setScaleType(ImageView.ScaleType.CENTER);
        ratioButton.setTranslationX(sidePadding + buttonSize * 3 + 3 * buttonGap);

        switchButton = new PressStateImageView(context);
        switchButton.setImageResource(R.drawable.aiphoto_top_switch_seletor);
        switchButton.setId(R.id.top_switch);
        switchButton.setScaleType(ImageView.ScaleType.CENTER);
        switchButton.setTranslationX(sidePadding + buttonSize * 4 + 4 * buttonGap);

        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        ratioButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);


        addView(backButton, lp);
        addView(moreButton, lp);
        addView(galleryButton, lp);
        addView(ratioButton, lp);
        addView(switchButton, lp);
    }

    public View getTopMoreView() {
        return moreButton;
    }

    private void setGalleryThumb(Bitmap bitmap) {
        // The ring colour is checked in order: white shade gives white; else 4:3 or 1:1 gives
        // pink; else full gives white. If none match, the colour is left unchanged, and a view
        // that never got one draws no ring.
        if (uiState.getStartShade() == PreviewLayout.ShadeColor.WHITE) {
            galleryButton.setOuterArcColor(Color.WHITE);
        } else if (uiState.isRatio4to3() || uiState.isRatio1to1()) {
            galleryButton.setOuterArcColor(getContext().getColor(R.color.color_design_pink));
        } else if (uiState.isLevelFull()) {
            galleryButton.setOuterArcColor(Color.WHITE);
        }
        galleryButton.setImageBitmap(bitmap);
    }

    /**
     * update the image in the gallery button
     *
     * @param bitmap of gallery button
     */
    void updateGallery(Bitmap bitmap, String path, PreviewLayout uiState) {
        // Also updates the statics, so later bars and applyUiState reuse this thumbnail.
        this.uiState = uiState;
        setGalleryThumb(bitmap);
        //for get the gallery bitmap
        galleryThumb = bitmap;
        galleryPath = path;
    }

    void setGalleryPath(String path) {
        // Writes the static path shared by all bars, not a per-instance value.
        this.galleryPath = path;
    }

    void refreshGallery() {
        // Only checks when both a thumbnail and its path are cached; otherwise the default icon is
        // already in place.
        if (galleryThumb != null && galleryPath != null) {
            reloadGalleryThumb();
        }
    }

    private void reloadGalleryThumb() {
        // The media query runs off the UI thread; only the view reset is posted back through
        // handler.
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    cursor = FileScanner.query(
                            BCameraTopBar.this.getContext(), galleryPath);
                    // A non-empty cursor means the path still resolves, so the thumbnail stays.
                    // The finally block still closes the cursor on this return.
                    if (cursor != null && cursor.getCount() != 0) {
                        return;
                    }
                    // the cached file is gone, fall back to the default icon
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            galleryThumb = null;
                            galleryPath = null;
                            galleryButton.setImageResource(R.drawable.aiphoto_top_gallery_selector);
                        }
                    });
                } catch (Exception e) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }

    void startGalleryPulse() {
        // The tap time lets endGalleryPulse hold the enlarged state for at least 600 ms in total.
        lastGalleryTapTime = System.currentTimeMillis();
        ObjectAnimator oax = ObjectAnimator.ofFloat(this.galleryButton, "scaleX", 1F, 1.4F);
        ObjectAnimator oay = ObjectAnimator.ofFloat(this.galleryButton, "scaleY", 1F, 1.4F);
        AnimatorSet as = new AnimatorSet();
        as.setInterpolator(new AccelerateInterpolator());
        // The button grows from 1 to 1.4 times its size over 100 ms, scaling X and Y together.
        as.setDuration(100);
        as.play(oax).with(oay);
        as.start();
    }

    void endGalleryPulse(final AnimatorListenerAdapter animatorListener) {
        long timeDifference = System.currentTimeMillis() - lastGalleryTapTime;
        // Ending 250 ms after the start waits 350 ms more; ending at 900 ms waits 0. If no start
        // was recorded (0), the difference is huge, so the delay is 0.
        long timeToDelay = timeDifference < 600 ? 600 - timeDifference : 0;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimatorSet as = new AnimatorSet();
                as.setInterpolator(new AccelerateInterpolator());
                as.setDuration(100);
                ObjectAnimator oax = ObjectAnimator.ofFloat(BCameraTopBar.this.galleryButton, "scaleX", 1.4F, 1F);
                ObjectAnimator oay = ObjectAnimator.ofFloat(BCameraTopBar.this.galleryButton, "scaleY", 1.4F, 1F);
                as.play(oax).with(oay);
                // The caller's listener is attached to the shrink animation only, so its callbacks
                // follow the return to normal size.
                if (animatorListener != null)
                    as.addListener(animatorListener);
                as.start();
                lastGalleryTapTime = 0;
            }
        }, timeToDelay);

    }

    private void computeButtonLayout(int buttonCount) {
        this.buttonCount = buttonCount;
        this.buttonSize = ImageFileUtils.dpToPx(getContext(), 34);
        this.sidePadding = ImageFileUtils.dpToPx(getContext(), 10);
        // Free width is the screen minus both paddings and all buttons, shared over buttonCount -
        // 1 gaps. For example, a 1080 px screen, 30 px padding and 102 px buttons give (1080 - 60
        // - 510) / 4 = 127, with the fraction dropped by integer division.
        this.buttonGap = ScreenUtils.getScreenWidth(getContext()) - sidePadding * 2 - this.buttonCount * buttonSize;
        this.buttonGap /= (this.buttonCount - 1);
    }

    public void applyUiState(PreviewLayout uiState) {
        this.uiState = uiState;
        // The icon is checked in order: 1:1, then full, else the 4:3 selector.
        if (uiState.isRatio1to1()) {
            ratioButton.setImageResource(R.drawable.aiphoto_top_ratio11);
        } else if (uiState.isLevelFull()) {
            ratioButton.setImageResource(R.drawable.aiphoto_top_ratiofull_active);
        } else {
            ratioButton.setImageResource(R.drawable.aiphoto_top_ratio43_selector);
        }
        // GIF locks and greys the ratio button. Otherwise the tint is cleared, but clickability is
        // not restored here; enableSwitchAndRatio or updateRatioEnabled do that.
        if(uiState.isGif()) {
            ratioButton.setClickable(false);
            ratioButton.setImageTintList(ColorStateList.valueOf(
                    Color.GRAY));
        } else {
            ratioButton.setImageTintList(null);
        }
        // Reapplies the cached thumbnail so its ring colour follows the new state.
        if (galleryThumb != null) {
            setGalleryThumb(galleryThumb);
        }
        // All five buttons share one activated flag, true only for the white start shade.
        if (uiState.getStartShade() == PreviewLayout.ShadeColor.WHITE) {
            backButton.setActivated(true);
            moreButton.setActivated(true);
            galleryButton.setActivated(true);
            ratioButton.setActivated(true);
            switchButton.setActivated(true);
        } else {
            backButton.setActivated(false);
            moreButton.setActivated(false);
            galleryButton.setActivated(false);
            ratioButton.setActivated(false);
            switchButton.setActivated(false);
        }
    }


    /**
     * Disabled buttons also drop to half opacity; enabling restores full opacity.
     */
    public void setEnableState(boolean enabled) {
        backButton.setEnabled(enabled);
        moreButton.setEnabled(enabled);
        galleryButton.setEnabled(enabled);
        ratioButton.setEnabled(enabled);
        switchButton.setEnabled(enabled);
        if (enabled) {
            backButton.setAlpha(1f);
            moreButton.setAlpha(1f);
            galleryButton.setAlpha(1f);
            ratioButton.setAlpha(1f);
            switchButton.setAlpha(1f);
        } else {
            backButton.setAlpha(0.5f);
            moreButton.setAlpha(0.5f);
            galleryButton.setAlpha(0.5f);
            ratioButton.setAlpha(0.5f);
            switchButton.setAlpha(0.5f);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps are routed by view id. Without a listener a tap does nothing, and no button gets
        // locked.
        if (v.getId() == R.id.top_back) {
            if (listener != null) {
                listener.onBackClicked();
            }
        } else if (v.getId() == R.id.top_ratio) {
            if (listener != null) {
                // Both buttons lock before the listener runs. Ratio has no timed unlock and stays
                // locked until enableSwitchAndRatio or updateRatioEnabled.
                ratioButton.setClickable(false);
                switchButton.setClickable(false);
                listener.onRatioClicked(new PreviewLayout(getContext()));
            }
        } else if (v.getId() == R.id.top_switch) {
            if (listener != null) {
                switchButton.setClickable(false);
                ratioButton.setClickable(false);
                listener.onSwitchClicked();
                // Only the switch button comes back after 1000 ms. This runnable is posted through
                // the view rather than handler, so cancelPendingCallbacks does not remove it.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchButton.setClickable(true);
                    }
                }, 1000);
            }
        } else if (v.getId() == R.id.top_more) {
            if (listener != null) {
                listener.onMoreClicked();
            }
        } else if (v.getId() == R.id.top_gallery) {
            if (listener != null) {
                listener.onGalleryClicked();
            }
        }
    }

    /**
     * Locks the switch and ratio buttons as a click on either does; enableSwitchAndRatio unlocks them.
     */
    public void enterBusyState() {
        switchButton.setClickable(false);
        ratioButton.setClickable(false);
    }

    public void enableSwitchAndRatio() {
        switchButton.setClickable(true);
        // In GIF mode the ratio button stays locked even when the switch is released.
        if(uiState.isGif()) {
          ratioButton.setClickable(false);
        } else {
          ratioButton.setClickable(true);
        }
    }

    public void updateRatioEnabled() {
        // GIF locks and tints the ratio button. Otherwise it becomes clickable again, but any grey
        // tint is left for applyUiState to clear.
        if(uiState.isGif()) {
            ratioButton.setClickable(false);
            ratioButton.setImageTintList(ColorStateList.valueOf(
                    Color.GRAY));
        } else {
            ratioButton.setClickable(true);
        }
    }

    public void enterVideoMode() {
        inVideoMode = true;
        // INVISIBLE hides the three buttons but keeps their space. The back icon becomes the
        // cancel icon until exitVideoMode.
        ratioButton.setVisibility(INVISIBLE);
        moreButton.setVisibility(INVISIBLE);
        galleryButton.setVisibility(INVISIBLE);
        backButton.setImageResource(R.drawable.video_cancel_selector);
    }

    public boolean isInVideoMode() {
        return inVideoMode;
    }

    public void exitVideoMode() {
        inVideoMode = false;
        ratioButton.setVisibility(VISIBLE);
        moreButton.setVisibility(VISIBLE);
        galleryButton.setVisibility(VISIBLE);
        backButton.setImageResource(R.drawable.aiphoto_top_back_selector);
    }

    public void cancelPendingCallbacks() {
        if (handler != null) {
            // A null token removes every pending runnable on handler, including a waiting pulse
            // end and a queued gallery reset.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
