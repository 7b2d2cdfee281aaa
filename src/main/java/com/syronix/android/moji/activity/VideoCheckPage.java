/*
 * A bottom panel, inflated into the caller's container, holds cancel, save and share buttons, with
 * one click listener that routes them. Cancel runs setPanelShown(false), save runs onSaveClicked
 * and share runs onShareClicked. The constructor turns the camera flash off when it is on. Hiding
 * the panel fades the buttons, removes the panel, reports onResult(confirmed), calls onClose,
 * clears container and turns the flash back on. Showing records three current selections and
 * passes null to GuideManager, and hiding passes the recorded values back. shareSaved and onSaved
 * share a savedUri and a waiting flag, so a share asked for before any save runs once the save
 * finishes.
 */
package com.syronix.android.moji.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.moji.backgroundSwap.BackgroundSwapManager;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.faceu.guide.GuideManager;
import com.syronix.android.moji.image.ActivityResolver;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.modeui.PreviewLayout;
import com.syronix.android.moji.realtime.RealTimeCache;
import com.syronix.android.moji.share.ShareContent;
import com.syronix.android.moji.share.ShareDialogs;
import com.syronix.android.moji.view.SaveButton;

/**
 * Bottom panel shown after a capture, with cancel, save and share buttons. Subclasses supply what
 * close, save and share do. show must run before setPanelShown, which uses the buttons it looks
 * up.
 */
public abstract class VideoCheckPage {

    /**
     * Set by show; container is cleared after the hide animation, which other code checks to tell
     * that the page has closed.
     */
    protected Context context;
    protected ViewGroup container;
    protected VideoCheckCallback listener;
    protected String filePath;
    protected TextView cancelButton;
    protected SaveButton saveButton;
    protected TextView shareButton;
    /**
     * Set by a save or share click and reported to the host through onResult when the panel hides.
     */
    protected boolean confirmed;
    private View rootView;
    /**
     * True when the flash was available and on at construction; the flash is turned back on after
     * close.
     */
    private boolean cameraWasActive;
    /**
     * Guide text, real-time selection id and background swap id, recorded when the panel shows and
     * passed back when it hides.
     */
    private String[] pausedEffects;
    protected Uri savedUri;
    private boolean shareWaiting;

    /**
     * Reads the flash state once, here, so the value restored at close is the one from before this
     * page existed.
     */
    public VideoCheckPage(VideoCheckCallback listener) {
        this.listener = listener;
        cameraWasActive = CameraManager.getInstance().isFlashAvailable()
                && CameraManager.getInstance().isFlashOn();
        if (cameraWasActive) {
            CameraManager.getInstance().setFlash(false);
        }
    }

    /**
     * The panel spans the screen width, is 150 dp tall and sits at the bottom. Cancel and share
     * stay invisible until setPanelShown(true), while save keeps its inflated visibility.
     */
    protected void show(final Context context, final ViewGroup container, String filePath, int orientation) {
        this.context = context;
        this.container = container;
        this.filePath = filePath;
        this.rootView = LayoutInflater.from(context).inflate(R.layout.activity_video_check, null);
        this.cancelButton = rootView.findViewById(R.id.video_cancel);
        this.shareButton = rootView.findViewById(R.id.video_share);
        this.saveButton = rootView.findViewById(R.id.video_save);

        applyStyle(context);

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                ScreenUtils.getScreenWidth(this.context),
                ImageFileUtils.dpToPx(this.context, 150));
        layout.gravity = Gravity.BOTTOM;
        rootView.setLayoutParams(layout);
        rootView.setRight(ScreenUtils.getScreenWidth(this.context));
        rootView.setBottom(ImageFileUtils.dpToPx(this.context, 150));
        container.addView(rootView);

        cancelButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        shareButton.setOnClickListener(clickListener);

        cancelButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Sizes the top compound drawable (index 1) of cancel and share to 30 dp square. When
     * PreviewLayout reports isLevelFull, it activates both buttons and gives them a shadow of
     * radius 2.
     */
    private void applyStyle(Context context) {
        // setup image size
        Drawable[] drawables = cancelButton.getCompoundDrawables();
        if (drawables[1] != null) {
            drawables[1].setBounds(0, 0,
                    ImageFileUtils.dpToPx(context, 30),
                    ImageFileUtils.dpToPx(context, 30));
        }

        drawables = shareButton.getCompoundDrawables();
        if (drawables[1] != null) {
            drawables[1].setBounds(0, 0,
                    ImageFileUtils.dpToPx(context, 30),
                    ImageFileUtils.dpToPx(context, 30));
        }

        // setup color
        boolean levelRight = new PreviewLayout(context).isLevelFull();
        if (levelRight) {
            cancelButton.setActivated(true);
            shareButton.setActivated(true);

            cancelButton.setShadowLayer(
                    2, 0, 0,
                    context.getColor(R.color.color_preview_text_shader)
            );
            shareButton.setShadowLayer(
                    2, 0, 0,
                    context.getColor(R.color.color_preview_text_shader)
            );
        }
    }

    /**
     * Cancel unregisters the camera activity's sensor and hides the panel. Save locks all three
     * buttons before onSaveClicked, so the subclass must unlock them. Share sets confirmed before
     * onShareClicked.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(cancelButton)) {
                if (context instanceof PhotoCameraActivity) {
                    ((PhotoCameraActivity) context).unregisterSensor();
                }
                setPanelShown(false);
            } else if (v.equals(saveButton)) {
                saveButton.setClickable(false);
                cancelButton.setClickable(false);
                shareButton.setClickable(false);
                confirmed = true;
                onSaveClicked();
            } else if (v.equals(shareButton)) {
                confirmed = true;
                onShareClicked();
            }
        }
    };

    /**
     * Share needs the saved file: without one it saves first (as the Save button does) and shares
     * once onSaved reports the file.
     */
    protected void shareSaved(String type) {
        if (savedUri == null) {
            // Read by onSaved to decide whether to share once the file exists.
            shareWaiting = true;
            saveButton.callOnClick();
        } else {
            share(type);
        }
    }

    /**
     * The file is saved as uri (null when saving failed): the save animation ends, the buttons the
     * save locked take clicks again, and a share that waited goes on.
     */
    protected void onSaved(Uri uri, String type) {
        // Stored even when null, so the next shareSaved runs another save.
        savedUri = uri;
        saveButton.beginSave(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cancelButton.setClickable(true);
                shareButton.setClickable(true);
            }
        });
        if (shareWaiting) {
            shareWaiting = false;
            share(type);
        }
    }

    /**
     * Casts context to Activity, so the page must have been shown from one.
     */
    private void share(String type) {
        ShareDialogs.share((Activity) context, type, savedUri, filePath,
                ActivityResolver.resolve("com.syronix.android.moji.activity.MainActivity"), new ShareContent(),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.removeOverlay();
                    }
                });
    }

    /**
     * Adds the page's picture or video over the preview's visible area, under the panel and the
     * screen's bars.
     */
    protected void addOverPreview(View view) {
        // The height is the screen height minus the top and bottom edges. Index 0 places the view
        // below every child already in the container, so the panel stays on top.
        PreviewLayout layout = new PreviewLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                layout.getScreenHeight() - layout.getTopEdge() - layout.getBottomEdge());
        params.topMargin = layout.getTopEdge();
        container.addView(view, 0, params);
    }

    /**
     * Base pages never report pending work.
     */
    public boolean isProcessing() {
        return false;
    }

    public void setPanelShown(final boolean show) {
        if (show) {
            cancelButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);

            // The array is created once and reused on every later show.
            if (pausedEffects == null) {
                pausedEffects = new String[3];
            }
            pausedEffects[0] = GuideManager.getInstance().getText();
            pausedEffects[1] = RealTimeCache.getInstance().getSelectedId();
            pausedEffects[2] = BackgroundSwapManager.getInstance().getSelectedId();
            if (!TextUtils.isEmpty(pausedEffects[0])) {
                GuideManager.getInstance().show((Object) null);
            }
            if (!TextUtils.isEmpty(pausedEffects[1])) {
                GuideManager.getInstance().hide((Object) null);
            }
            // On show each recorded non-empty value leads to a GuideManager call with null; on
            // hide the recorded value is passed back, except "-2_" for the last two.
            if (!TextUtils.isEmpty(pausedEffects[2])) {
                GuideManager.getInstance().remove(null);
            }

        } else if (pausedEffects != null) {
            if (!TextUtils.isEmpty(pausedEffects[0])) {
                GuideManager.getInstance().show((Object) pausedEffects[0]);
            }
            if (!TextUtils.isEmpty(pausedEffects[1])
                    && !pausedEffects[1].equalsIgnoreCase("-2_")) {
                GuideManager.getInstance().hide((Object) pausedEffects[1]);
            }
            if (!TextUtils.isEmpty(pausedEffects[2])
                    && !pausedEffects[2].equalsIgnoreCase("-2_")) {
                GuideManager.getInstance().remove(pausedEffects[2]);
            }
        }

        // Fades cancel and share in or out over 200 ms; the rest of the hide work waits for the
        // animation to end.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(cancelButton, "alpha", show ? 0f : 1f, show ? 1f : 0f),
                ObjectAnimator.ofFloat(shareButton, "alpha", show ? 0f : 1f, show ? 1f : 0f));
        animatorSet.setDuration(200);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    // remove view from parent
                    if (container != null) {
                        container.removeView(rootView);
                        // The host gets the result before onClose runs, and only while the
                        // container is still set.
                        listener.onResult(confirmed);
                        container.setEnabled(true);
                    }
                    VideoCheckPage.this.onClose();
                    // Clearing container makes a second hide skip view removal and makes subclass
                    // code that checks it stop.
                    container = null;
                    if (cameraWasActive) {
                        CameraManager.getInstance().setFlash(true);
                    }
                } else if (container != null) {
                    container.setEnabled(true);
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Called once the hide animation ends and the panel has been removed.
     */
    public abstract void onClose();

    /**
     * Called after the click listener has locked the three buttons and set confirmed.
     */
    public abstract void onSaveClicked();

    /**
     * Called after the click listener has set confirmed; the buttons stay clickable.
     */
    public abstract void onShareClicked();

}
