/*
 * Lays out the overlay views for a capture screen in one of two flavours, chosen by the "isVideo"
 * intent extra. The video flavour shows the face bitmap held by CaptureManager plus a recording
 * hint. The photo flavour shows a corner thumbnail of the picture last saved under
 * "key_last_used_pic". readIntent must run before onCreate, because onCreate branches on the flags
 * and extras it stores. Views are attached and detached only through the ModeUIListener, and
 * asynchronous results reach UiHandler as message 501 (thumbnail bitmap) or 500 (hint resource
 * id). showConfirmView and hideConfirmView build and tear down one confirm view at a time and
 * report confirm or remake back to the listener.
 */
package com.syronix.android.moji.modeui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronix.android.aivideo.AngleConfirmView;
import com.syronix.android.aivideo.CaptureManager;
import com.syronix.android.aivideo.R;
import com.syronix.android.aivideo.VideoConfirmView;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.image.FaceCache;
import com.syronix.android.moji.image.FontUtils;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.stat.CameraStat;

import java.io.File;
import java.lang.ref.WeakReference;

public class AiVideoUI extends ModeUIBase {
    /**
     * View-tag key under which setControllerShow records whether it hid a view; onStart reads it
     * so it does not re-show such a view. View.setTag(int, Object) requires an application
     * resource id as key, which is why a resource id is used.
     */
    private static final int hideTagKey = R.id.beauty_root;
    /**
     * resultSet and lastUsedPic each make the video preview start as a corner thumbnail instead of
     * animating from full screen; resultSet also stops the photo flavour from building its
     * thumbnail at all.
     */
    private boolean isVideo, resultSet, lastUsedPic;
    /**
     * Only read when isVideo; the full-screen animation dereferences it, so the intent must carry
     * it whenever neither resultSet nor lastUsedPic is true.
     */
    private Rect faceRect;
    private TextView recordTipView, lastUsedTipView;
    private ImageView previewImage;
    private VideoConfirmView videoConfirmView;
    private AngleConfirmView photoConfirmView;
    private String peoplePath;
    /**
     * Created in onCreate; loadThumbnail passes it on, so thumbnails can only be requested after
     * onCreate.
     */
    private UiHandler uiHandler;
    private Context appContext;

    AiVideoUI(ModeUIListener listener) {
        this.listener = listener;
    }

    @Override
    public void readIntent(Intent intent) {
        // Each extra is read only when present, so an absent extra leaves the field at its
        // previous value (false or null on a fresh instance).
        if (intent.hasExtra("isVideo")) isVideo = intent.getBooleanExtra("isVideo", false);
        if (isVideo) {
            if (intent.hasExtra("faceRect"))
                faceRect = intent.getParcelableExtra("faceRect");
        }
        if (intent.hasExtra("setResult")) resultSet = intent.getBooleanExtra("setResult", false);
        if (intent.hasExtra("peoplePath")) peoplePath = intent.getStringExtra("peoplePath");
        if (intent.hasExtra("lastUsedPic")) lastUsedPic = intent.getBooleanExtra("lastUsedPic", false);
    }


    private void loadThumbnail(String peoplePath) {
        if (TextUtils.isEmpty(peoplePath)) return;
        Uri uri = Uri.parse("file://" + peoplePath);
        int displayWidth = ImageFileUtils.dpToPx(appContext, 60);
        int displayHeight = ImageFileUtils.dpToPx(appContext, 80);
        ImageFileUtils.fetchBitmapToHandler(uiHandler, 501, uri, displayWidth, displayHeight, appContext);
    }

    @Override
    public void onCreate(final Context context, final ViewGroup root) {
        this.appContext = context.getApplicationContext();
        uiHandler = new UiHandler(this);
        if (isVideo) {
            // Lets CaptureManager post to this UI, for example the hint messages handled as 500.
            CaptureManager.getInstance().setHandler(uiHandler);
            listener.setFaceRectShow(false);
            Bitmap bitmap = null;
            // previewImage gets its own mutable ARGB_8888 copy rather than the manager's bitmap,
            // which is skipped when missing or already recycled.
            if (CaptureManager.getInstance().getBitmap() != null && !CaptureManager.getInstance().getBitmap().isRecycled()) {
                bitmap = CaptureManager.getInstance().getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            }
            previewImage = new ImageView(context);

            // Without a usable captured bitmap, the picture at peoplePath is loaded asynchronously
            // as the thumbnail instead.
            if (bitmap == null) {
                loadThumbnail(peoplePath);
            } else {
                previewImage.setImageBitmap(bitmap);
            }


            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);


            // 未返回结果且不是上次使用的图片时全屏展示，否则展示缩略图
            if (!resultSet && !lastUsedPic) {
                previewImage.setScaleType(ImageView.ScaleType.FIT_XY);
                params.gravity = Gravity.CENTER;
            } else {
                previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                params.width = ImageFileUtils.dpToPx(appContext, 60);
                params.height = ImageFileUtils.dpToPx(appContext, 80);
                params.setMarginStart(ImageFileUtils.dpToPx(appContext, 12));
                // Puts the thumbnail's bottom 12 dp above the bottom of a 4:3 preview area (screen
                // width * 4/3 below the top hidden height). For example, width 1080 px, hidden
                // height 0 and density 3 give 1440 - 36 - 240 = 1164 px.
                params.topMargin = ScreenUtils.getTopHideHeight(context) + (int) (ScreenUtils.getScreenWidth(context) * 4f / 3f) - ImageFileUtils.dpToPx(appContext, 12) - params.height;
            }
            previewImage.setLayoutParams(params);
            listener.attachView(previewImage, ModeUIListener.Anchor.ROOT);

            recordTipView = new TextView(context);
            recordTipView.setTextSize(12);
            recordTipView.setTextColor(Color.WHITE);
            recordTipView.setText(R.string.tip_record_another_video);
            recordTipView.setGravity(Gravity.CENTER_HORIZONTAL);
            recordTipView.setShadowLayer(2, 0, 0, context.getColor(R.color.color_preview_text_shader));
            FontUtils.applyFont(recordTipView);
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.gravity = Gravity.CENTER_HORIZONTAL;
            recordTipView.setLayoutParams(params2);
            listener.attachView(recordTipView, ModeUIListener.Anchor.ROOT);
            // Positions below need measured sizes, so they wait for the first layout pass; the
            // listener removes itself first so it runs only once.
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    final int width = ScreenUtils.getScreenWidth(context);
                    final int height = root.getMeasuredHeight();
                    final int topTransform = ScreenUtils.getTopHideHeight(context);
                    final int heightTransform = (int) (ScreenUtils.getScreenWidth(context) * 4f / 3f);
                    if (!resultSet && !lastUsedPic) {
                        // Zero-duration set that jumps the full-screen image onto faceRect.
                        // Scaling uses the default centre pivot, so the scaled top sits at (height
                        // - faceRect.height()) / 2 and the translation moves it to faceRect.top.
                        // For example, height 2000 and faceRect top 300, height 800 give
                        // translationY 300 - 600 = -300. animatePreviewToTop starts from exactly
                        // this pose.
                        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(previewImage, "scaleX", 1.0f, 1.0f * faceRect.width() / width);
                        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(previewImage, "scaleY", 1.0f, 1.0f * faceRect.height() / height);
                        ObjectAnimator tY = ObjectAnimator.ofFloat(previewImage, "translationY", 0, faceRect.top - (height - faceRect.height()) / 2);
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.setDuration(0);
                        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, tY);
                        animatorSet.start();
                        animatePreviewToTop(context, topTransform, heightTransform, height, width);
                    }
                    // Uses the measured tip height, available only after layout, to put the tip's
                    // bottom 12 dp above the 4:3 area's bottom.
                    int toY = topTransform + heightTransform - recordTipView.getMeasuredHeight() - ImageFileUtils.dpToPx(context, 12);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recordTipView.getLayoutParams();
                    layoutParams.topMargin = toY;
                    recordTipView.setLayoutParams(layoutParams);
                }
            });
        } else if (!TextUtils.isEmpty(PrefsManager.getInstance(context).getString("key_last_used_pic", PrefsManager.PrefsType.CACHE))) {
            // With resultSet, nothing is created and previewImage stays null, which onStart relies
            // on to skip the thumbnail logic.
            if (!resultSet) {
                previewImage = new ImageView(context);
                previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                // END gravity with a 12 dp end margin mirrors the video thumbnail to the end edge
                // at the same height.
                params.gravity = Gravity.END;
                params.width = ImageFileUtils.dpToPx(appContext, 60);
                params.height = ImageFileUtils.dpToPx(appContext, 80);
                params.setMarginEnd(ImageFileUtils.dpToPx(appContext, 12));
                params.topMargin = ScreenUtils.getTopHideHeight(context) + (int) (ScreenUtils.getScreenWidth(context) * 4f / 3f) - ImageFileUtils.dpToPx(appContext, 12) - params.height;
                previewImage.setLayoutParams(params);
                listener.attachView(previewImage, ModeUIListener.Anchor.ROOT);
                previewImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onPeopleClick();
                    }
                });

                lastUsedTipView = new TextView(context);
                lastUsedTipView.setBackgroundResource(R.drawable.content);
                lastUsedTipView.setPaddingRelative(
                        ImageFileUtils.dpToPx(context, 10),
                        ImageFileUtils.dpToPx(context, 10),
                        ImageFileUtils.dpToPx(context, 16.3f),
                        ImageFileUtils.dpToPx(context, 10));
                FontUtils.applyFont(lastUsedTipView);
                lastUsedTipView.setTextColor(context.getColor(R.color.color_design_pink));
                lastUsedTipView.setTextSize(12);
                lastUsedTipView.setText(R.string.tip_last_used_pic);
                lastUsedTipView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                lastUsedTipView.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The 74 dp end margin (60 dp thumbnail + 12 dp margin + 2 dp gap) places the tip
                // beside the thumbnail, with its bottom aligned to the thumbnail's. The 40 dp
                // start margin bounds how wide it can grow.
                params2.gravity = Gravity.END;
                params2.height = ImageFileUtils.dpToPx(context, 38);
                params2.setMarginStart(ImageFileUtils.dpToPx(appContext, 40));
                params2.topMargin = ScreenUtils.getTopHideHeight(context) + (int) (ScreenUtils.getScreenWidth(context) * 4f / 3f) - ImageFileUtils.dpToPx(appContext, 12) - params2.height;
                params2.setMarginEnd(ImageFileUtils.dpToPx(appContext, 74));
                lastUsedTipView.setLayoutParams(params2);
                listener.attachView(lastUsedTipView, ModeUIListener.Anchor.ROOT);
            }
        }
    }

    @Override
    public void onStart() {
        // Each start shows a fresh copy of the current captured bitmap and resumes the confirm
        // video that onStop paused.
        if (isVideo) {
            Bitmap bitmap = CaptureManager.getInstance().getBitmap();
            if (previewImage != null && bitmap != null && !bitmap.isRecycled()) {
                previewImage.setImageBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
            }
            if (videoConfirmView != null) videoConfirmView.play();
        } else {
            CameraManager.getInstance().setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            if (previewImage != null) {
                // The thumbnail is shown only when FaceCache is not pending and no result is
                // requested; otherwise it is hidden and the pending mark is cleared, so a later
                // start shows it again.
                if (!FaceCache.getInstance().isPending() && !resultSet) {
                    if (previewImage != null) {
                        // A true tag means setControllerShow hid the view for the controller, so
                        // it stays hidden here.
                        Object tag = previewImage.getTag(hideTagKey);
                        if (tag == null || !((boolean) tag)) {
                            previewImage.setVisibility(View.VISIBLE);
                        }
                    }

                    if (lastUsedTipView != null) {
                        Object tag = lastUsedTipView.getTag(hideTagKey);
                        if (tag == null || !((boolean) tag)) {
                            lastUsedTipView.setVisibility(View.VISIBLE);
                        }
                    }
                    // The stored path can change after a photo confirm, so the thumbnail is
                    // reloaded on every start. If the file no longer exists, both views are
                    // detached instead.
                    String path = PrefsManager.getInstance(appContext).getString("key_last_used_pic", PrefsManager.PrefsType.CACHE);
                    boolean exists = new File(path).exists();
                    if (exists) {
                        loadThumbnail(path);
                    } else {
                        listener.detachView(previewImage, ModeUIListener.Anchor.ROOT);
                        listener.detachView(lastUsedTipView, ModeUIListener.Anchor.ROOT);
                    }
                } else {
                    FaceCache.getInstance().reset();
                    previewImage.setVisibility(View.GONE);
                    if (lastUsedTipView != null) lastUsedTipView.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    public void onStop() {
        // Pauses only in the video flavour; onStart calls play again.
        if (isVideo && videoConfirmView != null) videoConfirmView.pause();
    }

    /**
     * Back is consumed (true) only while a confirm view is visible: the view is hidden and the
     * listener asked to remake. Otherwise the video flavour marks FaceCache pending before letting
     * back through with false.
     */
    @Override
    public boolean onBackPressed() {
        if (isVideo) {
            if (videoConfirmView != null) {
                if (videoConfirmView.getView().getVisibility() == View.VISIBLE) {
                    hideConfirmView();
                    listener.onRemake();
                    return true;
                }
            }
            FaceCache.getInstance().markPending();
        } else {
            if (photoConfirmView != null) {
                if (photoConfirmView.getView().getVisibility() == View.VISIBLE) {
                    hideConfirmView();
                    listener.onRemake();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void showConfirmView(Context context, final Bitmap bitmap, final String path) {
        // At most one confirm view per flavour exists. A call while one is present does nothing,
        // even if bitmap or path differ.
        if (isVideo) {
            if (videoConfirmView == null) {
                videoConfirmView = new VideoConfirmView(context, path);
                listener.attachView(videoConfirmView.getView(), ModeUIListener.Anchor.ROOT);
                videoConfirmView.setOnConfirmClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CameraStat.onEvent("deepfake_change_face_sure");
                        hideConfirmView();
                        listener.onConfirm();
                    }
                }).setOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CameraStat.onEvent("deepfake_video_remake");
                        hideConfirmView();
                        listener.onRemake();
                    }
                });
                // Keeps the preview thumbnail drawn above the confirm view just attached.
                previewImage.bringToFront();
            }
        } else {
            if (photoConfirmView == null) {
                photoConfirmView = new AngleConfirmView(context, bitmap, path, false, resultSet);
                listener.attachView(photoConfirmView.getView(), ModeUIListener.Anchor.ROOT);
                photoConfirmView.setOnSureClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CameraStat.onEvent("deepfake_face_next");
                        hideConfirmView();
                        listener.onConfirm();
                        // Stores the confirmed picture's path after onConfirm; onCreate and
                        // onStart read it for the last-used thumbnail.
                        PrefsManager.getInstance(appContext).putString("key_last_used_pic", path, PrefsManager.PrefsType.CACHE);
                    }
                }).setOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CameraStat.onEvent("deepfake_face_remake");
                        hideConfirmView();
                        listener.onRemake();

                    }
                });
            }
        }
    }

    @Override
    public void hideConfirmView() {
        if (isVideo) {
            if (videoConfirmView != null) {
                videoConfirmView.setViewVisibility(View.GONE);
                listener.onConfirmHidden();
                listener.detachView(videoConfirmView.getView(), ModeUIListener.Anchor.ROOT);
                videoConfirmView.release();
                videoConfirmView = null;
            }
        } else {
            if (photoConfirmView != null) {
                photoConfirmView.setViewVisibility(View.GONE);
                listener.onConfirmHidden();
                listener.detachView(photoConfirmView.getView(), ModeUIListener.Anchor.ROOT);
                photoConfirmView.release();
                photoConfirmView = null;
            }
        }
    }

    @Override
    public boolean onSingleTop() {
        return false;
    }

    /**
     * A resId of 0 clears the text. In the photo flavour recordTipView is null and the call does
     * nothing.
     */
    public void setHintText(int resId) {
        if (recordTipView != null) {
            if (resId != 0) {
                recordTipView.setText(resId);
            } else {
                recordTipView.setText("");
            }
        }
    }
    /**
     * Handler bound to the looper of the thread that runs onCreate. It holds the UI only weakly,
     * so queued messages do not keep it alive, and messages arriving after collection are dropped.
     */
    private static class UiHandler extends Handler {
        private WeakReference ownerRef;

        UiHandler(AiVideoUI modeUI) {
            ownerRef = new WeakReference(modeUI);
        }

        @Override
        public void handleMessage(Message msg) {
            AiVideoUI ui = (AiVideoUI) ownerRef.get();
            if (ui == null) return;
            switch (msg.what) {
                // 501 carries the thumbnail bitmap requested by loadThumbnail in obj; null bitmaps
                // are ignored.
                case 501:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (bitmap != null) {
                        ui.previewImage.setImageBitmap(bitmap);
                    }
                    break;
                // 500 carries a string resource id in arg1, forwarded to setHintText.
                case 500:
                    int resId = msg.arg1;
                    ui.setHintText(resId);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Animates over 300 ms from the faceRect pose to a 60x80 dp box whose start edge is 12 dp in
     * and whose bottom is 12 dp above the 4:3 area's bottom. It then swaps the scaled full-size
     * view for a real 60x80 dp view at scale 1.
     */
    private void animatePreviewToTop(final Context context, int topTransform, int heightTransform, int height, int width) {
        final int displayWidth = ImageFileUtils.dpToPx(context, 60);
        final int displayHeight = ImageFileUtils.dpToPx(context, 80);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(previewImage, "scaleX", 1.0f * faceRect.width() / width, 1.0f * displayWidth / width);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(previewImage, "scaleY", 1.0f * faceRect.height() / height, 1.0f * displayHeight / height);


        // The scaled width is centred, so its left edge is (width - displayWidth) / 2; adding this
        // translation leaves it at 12 dp. For example, 1080 px wide at density 3 gives (180 -
        // 1080) / 2 + 36 = -414, so the left edge is 450 - 414 = 36.
        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(previewImage, "translationX", 0, (displayWidth - width) / 2 + ImageFileUtils.dpToPx(context, 12));
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(previewImage, "translationY", faceRect.top - (height - faceRect.height()) / 2, topTransform - (height + displayHeight) / 2 + heightTransform - ImageFileUtils.dpToPx(context, 12));
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, xAnimator, yAnimator);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            // The layout keeps CENTER gravity, so after resizing to the display size and resetting
            // the scale, the remaining translations put the smaller view at the same spot the
            // animation ended on.
            @Override
            public void onAnimationEnd(Animator animation) {
                previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewImage.getLayoutParams();
                layoutParams.width = displayWidth;
                layoutParams.height = displayHeight;
                previewImage.setLayoutParams(layoutParams);
                previewImage.setScaleX(1.0f);
                previewImage.setScaleY(1.0f);
            }
        });
        animatorSet.start();
    }


    /**
     * When created is true, the preview and tip are hidden and the tag is set, so onStart will not
     * re-show them. In the video flavour, the record tip also slides up by height + 10 dp over 200
     * ms; otherwise it slides down by the same amount over 100 ms. Both moves are relative to its
     * current translation, so height 300 px at density 3 moves it 330 px.
     */
    @Override
    public void setControllerShow(boolean created, int height) {
        if (previewImage != null) {
            previewImage.setVisibility(created ? View.GONE : View.VISIBLE);
            previewImage.setTag(hideTagKey, created);
        }

        if (lastUsedTipView != null) {
            lastUsedTipView.setVisibility(created ? View.GONE : View.VISIBLE);
            lastUsedTipView.setTag(hideTagKey, created);
        }
        if (!isVideo) return;
        float offset = recordTipView.getTranslationY();
        ObjectAnimator translationY = ObjectAnimator.ofFloat(recordTipView, "translationY", offset, created ? offset - (height + ImageFileUtils.dpToPx(appContext, 10)) : offset + (height + ImageFileUtils.dpToPx(appContext, 10)));
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(created ? 200 : 100);
        animatorSet.playTogether(translationY);
        animatorSet.start();
    }
}
