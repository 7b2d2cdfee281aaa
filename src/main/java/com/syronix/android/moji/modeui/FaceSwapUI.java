/*
 * Shows a small thumbnail of the last confirmed picture near the bottom of the preview area, with
 * a hint label beside it, and manages a face-swap confirm view. onCreate builds the thumbnail and
 * hint only when a last-used path is stored in the cache preferences. onStart then shows them and
 * loads the image, or detaches them when the file no longer exists. Confirming in the confirm view
 * stores its url as that last-used path, so the next onCreate and onStart pick it up.
 * setControllerShow hides both views and records that in a view tag, which onStart honours.
 */
package com.syronix.android.moji.modeui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronix.android.faceswap.FaceSwapConfirmView;
import com.syronix.android.faceswap.R;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.image.FaceCache;
import com.syronix.android.moji.image.FontUtils;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.stat.CameraStat;

import java.io.File;

public class FaceSwapUI extends ModeUIBase {
    /**
     * Non-null only while a confirm view is attached; hideConfirmView releases it and sets it back
     * to null.
     */
    FaceSwapConfirmView confirm;
    Context mContext;
    /**
     * Thumbnail of the last used picture; stays null when no last-used path was stored at
     * onCreate, and then onStart and setControllerShow do nothing.
     */
    ImageView people;
    /**
     * Hint label beside the thumbnail, created and attached together with people.
     */
    TextView lastHint;

    // View tag marking whether the controller has hidden the view
    private static final int tagKey = R.id.beauty_root;

    /**
     * mContext is set only in onCreate, so onCreate must run before onStart or loadPreview.
     */
    FaceSwapUI(ModeUIListener listener) {
        this.listener = listener;
    }

    private void loadPreview(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Uri uri = Uri.parse("file://" + url);
        int padding = ImageFileUtils.dpToPx(mContext, 60f);
        int padding1 = ImageFileUtils.dpToPx(mContext, 80f);
        // The handler runs on the main looper and acts only on message code 501, the same code
        // passed to the fetch call; a null bitmap leaves the thumbnail unchanged. The 60 by 80 dp
        // request matches the thumbnail's layout size.
        ImageFileUtils.fetchBitmapToHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 501) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (bitmap != null) {
                        people.setImageBitmap(bitmap);
                    }
                }
            }
        }, 501, uri, padding, padding1, mContext);
    }

    @Override
    public void onCreate(Context context, ViewGroup parent) {
        mContext = context;

        // Without a stored last-used path no views are built, so later calls find people null.
        if (!TextUtils.isEmpty(PrefsManager.getInstance(mContext).getString("key_last_used_pic", PrefsManager.PrefsType.CACHE))) {
            people = new ImageView(context);
            people.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.END;
            layoutParams.width = ImageFileUtils.dpToPx(mContext, 60f);
            layoutParams.height = ImageFileUtils.dpToPx(mContext, 80f);
            layoutParams.setMarginEnd(ImageFileUtils.dpToPx(mContext, 12f));
            // Puts the thumbnail's bottom 12 dp above the bottom of a 4:3 area under the top
            // height. For example, with a top height of 100 px, a 1080 px wide screen, 12 dp = 36
            // px and 80 dp = 240 px: 100 + 1440 - 36 - 240 = 1264.
            layoutParams.topMargin = ScreenUtils.getTopHideHeight(context) + (int) (ScreenUtils.getScreenWidth(context) * 4.0f / 3.0f) - ImageFileUtils.dpToPx(mContext, 12f) - layoutParams.height;
            people.setLayoutParams(layoutParams);
            listener.attachView(people, ModeUIListener.Anchor.ROOT);
            people.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPeopleClick();
                }
            });

            lastHint = new TextView(context);
            lastHint.setBackgroundResource(R.drawable.content);
            lastHint.setPaddingRelative(ImageFileUtils.dpToPx(context, 10), ImageFileUtils.dpToPx(context, 10),
                    ImageFileUtils.dpToPx(context, 16.3f), ImageFileUtils.dpToPx(context, 10));
            FontUtils.applyFont(lastHint);
            lastHint.setTextColor(context.getColor(R.color.color_design_pink));
            lastHint.setTextSize(12);
            lastHint.setText(R.string.tip_last_used_pic);
            lastHint.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            lastHint.setGravity(Gravity.CENTER);
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.END;
            layoutParams.height = ImageFileUtils.dpToPx(context, 38f);
            layoutParams.setMarginStart(ImageFileUtils.dpToPx(mContext, 40f));
            // Uses the same formula as the thumbnail, so the bottoms of the hint and the thumbnail
            // line up.
            layoutParams.topMargin = ScreenUtils.getTopHideHeight(context) + (int) (ScreenUtils.getScreenWidth(context) * 4.0f / 3.0f) - ImageFileUtils.dpToPx(mContext, 12f) - layoutParams.height;
            // 74 dp end margin clears the 60 dp thumbnail plus its 12 dp margin, leaving a 2 dp
            // gap.
            layoutParams.setMarginEnd(ImageFileUtils.dpToPx(mContext, 74f));
            lastHint.setLayoutParams(layoutParams);
            listener.attachView(lastHint, ModeUIListener.Anchor.ROOT);
        }
    }

    @Override
    public void onStart() {
        if (people == null) {
            return;
        }
        // When FaceCache reports pending, it is reset and both views are hidden, and no preview is
        // loaded this time.
        if (FaceCache.getInstance().isPending()) {
            FaceCache.getInstance().reset();
            people.setVisibility(View.GONE);
            lastHint.setVisibility(View.GONE);
            return;
        }

        if (people != null) {
            Object tag = people.getTag(tagKey);
            // A true tag means setControllerShow hid the view for the controller, so onStart
            // leaves it hidden.
            if (tag == null || !((Boolean) tag).booleanValue()) {
                people.setVisibility(View.VISIBLE);
            }
        }
        if (lastHint != null) {
            Object tag = lastHint.getTag(tagKey);
            if (tag == null || !((Boolean) tag).booleanValue()) {
                lastHint.setVisibility(View.VISIBLE);
            }
        }

        String url = PrefsManager.getInstance(mContext).getString("key_last_used_pic", PrefsManager.PrefsType.CACHE);
        // A stored path whose file is gone removes both views from the root instead of loading.
        if (new File(url).exists()) {
            loadPreview(url);
        } else {
            listener.detachView(people, ModeUIListener.Anchor.ROOT);
            listener.detachView(lastHint, ModeUIListener.Anchor.ROOT);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (confirm != null) {
            // Back is consumed only while the confirm view is visible; it then acts like the
            // cancel button, and false lets the caller handle back.
            if (confirm.getConfirmView().getVisibility() == View.VISIBLE) {
                hideConfirmView();
                listener.onRemake();
                return true;
            }
        }
        return false;
    }

    @Override
    public void showConfirmView(Context context, Bitmap bitmap, String url) {
        // Only one confirm view exists at a time; a call while one is attached ignores the new
        // bitmap and url.
        if (confirm == null) {
            confirm = new FaceSwapConfirmView(context, bitmap, false);
            listener.attachView(confirm.getConfirmView(), ModeUIListener.Anchor.ROOT);
            confirm.setSureClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportClick(context, "acg_confirm");
                    hideConfirmView();
                    listener.onConfirm();
                    // Only confirming stores the url, so it becomes the thumbnail on the next
                    // onCreate and onStart; cancelling leaves the stored path alone.
                    PrefsManager.getInstance(mContext).putString("key_last_used_pic", url, PrefsManager.PrefsType.CACHE);
                }
            }).setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportClick(context, "acg_remake");
                    hideConfirmView();
                    listener.onRemake();
                }
            });
        }
    }

    private void reportClick(Context context, String key) {
        // Events are sent only when ModuleFactory reports acg as enabled.
        if (ModuleFactory.isAcgEnabled(context)) {
            CameraStat.onEvent(key);
        }
    }

    @Override
    public void hideConfirmView() {
        if (confirm != null) {
            // The view is hidden and the listener notified before it is detached and released;
            // nulling confirm makes repeat calls do nothing and lets showConfirmView build a fresh
            // one.
            confirm.setViewVisibility(View.GONE);
            listener.onConfirmHidden();
            listener.detachView(confirm.getConfirmView(), ModeUIListener.Anchor.ROOT);
            confirm.release();
            confirm = null;
        }
    }

    @Override
    public boolean onSingleTop() {
        return false;
    }

    @Override
    public void setControllerShow(boolean show, int lastMode) {
        if (people != null) {
            // Visibility is the opposite of show: the thumbnail and hint are hidden while the
            // controller is shown, and the tag keeps onStart from showing them again.
            people.setVisibility(show ? View.GONE : View.VISIBLE);
            people.setTag(tagKey, show);
        }
        if (lastHint != null) {
            lastHint.setVisibility(show ? View.GONE : View.VISIBLE);
            lastHint.setTag(tagKey, show);
        }
    }
}
