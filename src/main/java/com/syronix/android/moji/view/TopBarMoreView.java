/*
 * Builds the camera preview's top settings panel: two switches and a row of tappable
 * icon-and-label items whose on/off state is kept in PrefsManager settings. The panel is inflated
 * once in the constructor. showIn fills the item row for the current capture mode, attaches the
 * panel near the top of the parent and scales it in, and removeMenu detaches it with or without a
 * scale-out. Each tap goes through onClick by view id, which flips or cycles the stored value and
 * redraws that item's icon and colour. The subline item and the high-quality switch also report
 * their new state to the OnItemToggledListener. A hint line can be shown beneath the panel and is
 * removed by a timer, by hideHint or by a non-animated removeMenu.
 */
package com.syronix.android.moji.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.image.FontUtils;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.modeui.PreviewLayout;

/**
 * menu view contains one line icons
 */
public class TopBarMoreView implements View.OnClickListener{

    private LinearLayout rootLayout;
    private LinearLayout topContainer;

    private Context context;
    /**
     * Captured once at construction; the torch state is always read and toggled for this id.
     */
    private int cameraId;
    /**
     * Captured once at construction; the flash item is only built when this is true.
     */
    private boolean flashSupported;
    private TextView flashView;
    private TextView countdownView;
    private TextView takePhotoView;
    private TextView sublineView;
    private TextView smileView;
    /**
     * Pixel width given to every item in the row.
     */
    private int itemWidth;
    private Switch autoSaveSwitch;
    private Switch highQualitySwitch;
    /**
     * Notified only by the high-quality switch and the subline item.
     */
    private OnItemToggledListener listener;
    private PreviewLayout shootMode;
    /**
     * Created lazily in showHint on the main looper and used only for the hint's timed removal.
     */
    private Handler handler = null;

    /**
     * Non-null exactly while a hint is attached; showHint, hideHint and removeMenu all branch on
     * it.
     */
    private TextView hintView;

    public interface OnItemToggledListener {
        void onItemToggled(int id, boolean checked);
    }


    public TopBarMoreView(Context context) {
        setUpViews(context);
    }

    public void setToggleListener(OnItemToggledListener listener) {
        this.listener = listener;
    }

    private void setUpViews(Context context) {
        this.context = context;
        this.cameraId = CameraManager.getInstance().getCameraId();
        this.flashSupported = CameraManager.getInstance().isFlashAvailable();

        // Inflated with no parent, so the root's own layout attributes are not applied; showIn
        // supplies FrameLayout params when it attaches the panel.
        rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.top_bar_more_layout, null, false);

        topContainer = rootLayout.findViewById(R.id.top_contaniner);

        int screenWidth = ScreenUtils.getScreenWidth(context);
        int marginSize = ImageFileUtils.dpToPx(context, 10f);
        // Splits the panel width into five equal slots, using the screen width minus the same 10
        // dp side margins showIn applies. For example, a 1080 px screen with margins of 30 px
        // gives (1080 - 60) / 5 = 204 px. NORMAL mode with flash fills all five slots.
        itemWidth = (screenWidth - 2 * marginSize)/ 5;

        autoSaveSwitch = rootLayout.findViewById(R.id.auto_save_switch);
        // setChecked runs before the change listener is attached, so restoring the stored value
        // does not write it back.
        boolean autoSave = PrefsManager.getInstance(context).getBooleanOrDefault("auto_save", false, PrefsManager.PrefsType.SETTING);
        autoSaveSwitch.setChecked(autoSave);
        autoSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only persisted; an auto-save change notifies no listener.
                PrefsManager.getInstance(context).putBoolean("auto_save", isChecked, PrefsManager.PrefsType.SETTING);
            }
        });

        highQualitySwitch = rootLayout.findViewById(R.id.high_picture_quality);
        // Stored under "hight_picture_quality"; the toggle listener receives this switch's id, so
        // callers can tell it apart from item taps.
        boolean hightQuality = PrefsManager.getInstance(context).getBooleanOrDefault("hight_picture_quality", false, PrefsManager.PrefsType.SETTING);
        highQualitySwitch.setChecked(hightQuality);
        highQualitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsManager.getInstance(context).putBoolean("hight_picture_quality", isChecked, PrefsManager.PrefsType.SETTING);
                if (listener != null) {
                    listener.onItemToggled(highQualitySwitch.getId(), isChecked);
                }

            }
        });
    }


    public void showIn(ViewGroup parent, PreviewLayout mode) {
        // Fills the item row for this mode before the panel is attached.
        updateForMode(mode);

        // 将界面加入到 parent 顶部
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = ImageFileUtils.dpToPx(context, 54f);
        params.leftMargin = ImageFileUtils.dpToPx(context, 10f);
        params.rightMargin = ImageFileUtils.dpToPx(context, 10f);

        parent.addView(getRootLayout(), params);

        // Grows from nothing to full size over 100 ms, pivoting at a quarter of the width on the
        // top edge.
        playScaleAnimation(0f, 1f, 0f, 1f, 0.25f, 0f, null);
    }

    public void showHint(final ViewGroup parent) {
        // Only one hint at a time; a call while one is showing does nothing and does not restart
        // its timer.
        if (hintView == null) {
            hintView = new TextView(context);
            hintView.setText(R.string.high_picture_quality_hint);
            hintView.setTextSize(12f);
            hintView.setTextColor(Color.WHITE);
            FontUtils.applyFont(hintView);
            hintView.setGravity(Gravity.CENTER);
            hintView.setBackground(context.getDrawable(R.drawable.aiphoto_shape_more_bg));

            // Full width between the same 10 dp side margins, 50 dp tall.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ImageFileUtils.dpToPx(context, 50));
            // Places the hint 5 dp below the panel, using the panel's current laid-out height,
            // which is 0 before the first layout pass.
            params.topMargin = ImageFileUtils.dpToPx(context, 54f) + getRootLayout().getHeight() + ImageFileUtils.dpToPx(context, 5f);
            params.leftMargin = ImageFileUtils.dpToPx(context, 10f);
            params.rightMargin = ImageFileUtils.dpToPx(context, 10f);
            parent.addView(hintView, params);

            if (handler == null) {
                handler = new Handler(context.getMainLooper());
            }
            // Removes the hint after 3000 ms if one is still set; hideHint cancels this by
            // clearing every callback on the handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hintView != null) {
                        parent.removeView(hintView);
                        hintView = null;
                    }
                }
            }, 3000);
        }
    }

    public void hideHint(ViewGroup parent) {
        if (hintView != null) {
            parent.removeView(hintView);
            hintView = null;
        }
        if (handler != null) {
            // Clears the pending 3-second removal so it cannot act on a later hint.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void updateForMode(PreviewLayout mode) {
        this.shootMode = mode;
        // NORMAL gets flash, countdown, take-photo, subline and smile; VIDEO drops smile; GIF also
        // drops subline. Flash is added in every mode only when the camera reports support, and
        // any other mode adds no items.
        if (this.shootMode.getCaptureMode() == PreviewLayout.CaptureMode.NORMAL) {
            showNormalControls();
        } else if (this.shootMode.getCaptureMode() == PreviewLayout.CaptureMode.VIDEO) {
            showVideoControls();
        } else if (this.shootMode.getCaptureMode() == PreviewLayout.CaptureMode.GIF) {
            showGifControls();
        }
    }

    private void showNormalControls() {
        if (flashSupported) {
            addFlashItem();
        }
        addCountdownItem();
        addTakePhotoItem();
        addSublineItem();
        addSmileItem();
    }

    private void showVideoControls() {
        if (flashSupported) {
            addFlashItem();
        }
        addCountdownItem();
        addTakePhotoItem();
        addSublineItem();
    }

    private void showGifControls() {
        if (flashSupported) {
            addFlashItem();
        }
        addCountdownItem();
        addTakePhotoItem();
    }

    private void addFlashItem() {
        flashView = new TextView(context);
        styleItem(flashView);
        flashView.setText(context.getString(R.string.splash_light));
        flashView.setId(R.id.flash_light);
        // The initial icon reflects the camera's live torch state, not a stored preference.
        boolean flashOn = CameraManager.getInstance().isTorchOn(cameraId);
        updateFlashIcon(flashOn);

        // The flashView field is reassigned each time this item is built, so icon updates go to
        // the newest view.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
        topContainer.addView(flashView, params);
    }

    private void addCountdownItem() {
        countdownView = new TextView(context);
        styleItem(countdownView);
        countdownView.setText(context.getString(R.string.countdown));
        countdownView.setId(R.id.count_down);
        // The same setting CountdownView starts from; 0 means the countdown is off.
        int seconds = PrefsManager.getInstance(context).getIntOrDefault("key_count_down", 0, PrefsManager.PrefsType.SETTING);
        updateCountdownIcon(seconds);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
        topContainer.addView(countdownView, params);
    }


    public void addTakePhotoItem() {
        takePhotoView = new TextView(context);
        styleItem(takePhotoView);
        takePhotoView.setText(context.getString(R.string.take_photo));
        takePhotoView.setId(R.id.take_photo);
        boolean on = PrefsManager.getInstance(context).getBooleanOrDefault("key_take_photo", false, PrefsManager.PrefsType.SETTING);
        updateTakePhotoIcon(on);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
        topContainer.addView(takePhotoView, params);
    }

    public void addSublineItem() {
        sublineView = new TextView(context);
        styleItem(sublineView);
        sublineView.setText(context.getString(R.string.subline));
        sublineView.setId(R.id.subline);
        boolean on = PrefsManager.getInstance(context).getBooleanOrDefault("key_subline", false, PrefsManager.PrefsType.SETTING);
        updateSublineIcon(on);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
        topContainer.addView(sublineView, params);
    }

    public void addSmileItem() {
        smileView = new TextView(context);
        styleItem(smileView);
        smileView.setText(context.getString(R.string.smile));
        smileView.setId(R.id.smile);
        boolean on = PrefsManager.getInstance(context).getBooleanOrDefault("key_smile", false, PrefsManager.PrefsType.SETTING);
        updateSmileIcon(on);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT);
        topContainer.addView(smileView, params);
    }


    private void updateFlashIcon(boolean on) {
        int textColor = resolveTextColor(on);
        int resId = on ? R.drawable.flash_on : R.drawable.flash_off;
        // setCompoundDrawables draws with the bounds already on the drawable, which
        // loadTintedDrawable sets; the icon sits above the label.
        flashView.setCompoundDrawables(null, loadTintedDrawable(context, resId, null), null, null);

        // add text shader
        flashView.setShadowLayer(2, 0, 0, context.getColor(R.color.color_preview_text_shader));
        flashView.setTextColor(textColor);
    }

    private void styleItem(TextView textView) {
        textView.setTextSize(11f);
        textView.setGravity(Gravity.CENTER);
        // Every item shares this object as its click listener; onClick tells them apart by the ids
        // assigned after styling.
        textView.setOnClickListener(this);
        FontUtils.applyFont(textView);
    }

    private void updateCountdownIcon(int second) {
        // Values other than 3, 5, 10 and 15 keep the generic icon; 0 also gets the white off
        // colour, and any nonzero value is shown as on.
        int resId = R.drawable.aiphoto_countdown;
        if (second == 3) {
            resId = R.drawable.aiphoto_countdown_3;
        } else if (second == 5) {
            resId = R.drawable.aiphoto_countdown_5;
        } else if (second == 10) {
            resId = R.drawable.aiphoto_countdown_10;
        } else if (second == 15) {
            resId = R.drawable.aiphoto_countdown_15;
        }

        int color = resolveTextColor(second != 0);
        countdownView.setTextColor(color);
        countdownView.setShadowLayer(2, 0, 0, context.getColor(R.color.color_preview_text_shader));
        countdownView.setCompoundDrawables(null, loadTintedDrawable(context, resId, null), null, null);
    }


    private void updateTakePhotoIcon(boolean on) {
        int color = resolveTextColor(on);
        int resId = on ? R.drawable.aiphoto_touch_on : R.drawable.aiphoto_touch_off;
        takePhotoView.setCompoundDrawables(null, loadTintedDrawable(context, resId, null), null, null);
        takePhotoView.setShadowLayer(2, 0, 0, context.getColor(R.color.color_preview_text_shader));
        takePhotoView.setTextColor(color);
    }

    private void updateSublineIcon(boolean on) {
        int color = resolveTextColor(on);
        int resId = on ? R.drawable.aiphoto_subline_on : R.drawable.aiphoto_subline_off;
        sublineView.setCompoundDrawables(null, loadTintedDrawable(context, resId, null), null, null);
        sublineView.setShadowLayer(2, 0, 0, context.getColor(R.color.color_preview_text_shader));
        sublineView.setTextColor(color);
    }

    private void updateSmileIcon(boolean on) {
        int color = resolveTextColor(on);
        int resId = on ? R.drawable.aiphoto_smile_on : R.drawable.aiphoto_smile_off;
        smileView.setCompoundDrawables(null, loadTintedDrawable(context, resId, null), null, null);
        smileView.setShadowLayer(2, 0, 0, context.getColor(R.color.color_preview_text_shader));
        smileView.setTextColor(color);
    }

    /**
     * Pink for on and white for off, shared by every item and by the countdown's nonzero check.
     */
    private int resolveTextColor(boolean on) {
        int color = Color.WHITE;
        if (on) {
            color = context.getColor(R.color.color_design_pink);
        }
        return color;
    }


    public void removeMenu(final ViewGroup preview, boolean animate) {
        // Animates out only when no hint is showing. Otherwise the hint and its timer are torn
        // down and the panel is removed at once, because the animated path never touches the hint.
        if (animate && hintView == null) {
            playScaleAnimation(1f, 0f, 1f, 0f, 0.25f, 0f, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The panel stays attached until the 100 ms scale-out finishes.
                    preview.removeView(getRootLayout());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            hideHint(preview);
            preview.removeView(getRootLayout());
        }
    }

    private Drawable loadTintedDrawable(Context context, @DrawableRes int resId, ColorStateList tintList) {
        // mutate gives this drawable its own state, so changing its tint does not alter other
        // users of the same resource; a null tint list clears any tint.
        Drawable drawable = ContextCompat.getDrawable(context, resId).mutate();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, tintList);
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Bounds are set to the intrinsic size because setCompoundDrawables uses the drawable's
        // existing bounds.
        drawable.setBounds(0, 0, w, h);
        return drawable;
    }

    public LinearLayout getRootLayout() {
        return rootLayout;
    }

    private void playScaleAnimation(float fromX, float toX,
                                    float fromY, float toY,
                                    float pivotX, float pivotY,
                                    Animation.AnimationListener listener) {
        AnimationSet set = new AnimationSet(true);
        if (listener != null) {
            set.setAnimationListener(listener);
        }

        // Pivot fractions are relative to the panel's own size; for example, 0.25 and 0 mean a
        // quarter of the way across the top edge.
        Animation scaleAnimation = new ScaleAnimation(fromX, toX,
                fromY, toY,
                Animation.RELATIVE_TO_SELF, pivotX,
                Animation.RELATIVE_TO_SELF, pivotY);
        // Both the show and remove animations last 100 ms.
        scaleAnimation.setDuration(100);
        set.addAnimation(scaleAnimation);

        getRootLayout().setAnimation(set);
        getRootLayout().startAnimation(set);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.flash_light) {
            // Flash support is checked again here before the camera is touched.
            if (!flashSupported) return;

            // The next state is the inverse of the camera's live torch state; the icon is updated
            // before setFlash is called.
            boolean flashOn = !CameraManager.getInstance().isTorchOn(cameraId);
            updateFlashIcon(flashOn);
            CameraManager.getInstance().setFlash(flashOn);
        } else if (v.getId() == R.id.count_down) {
            // Reads, advances and writes the stored count (for example, 5 becomes 10), so the next
            // CountdownView.show starts from the new value.
            int second = PrefsManager.getInstance(context).getIntOrDefault("key_count_down", 0, PrefsManager.PrefsType.SETTING);
            int nextSecond = nextCountdownSeconds(second);
            updateCountdownIcon(nextSecond);
            PrefsManager.getInstance(context).putInt("key_count_down", nextSecond, PrefsManager.PrefsType.SETTING);
        } else if (v.getId() == R.id.take_photo) {
            boolean on = PrefsManager.getInstance(context).getBooleanOrDefault("key_take_photo", false, PrefsManager.PrefsType.SETTING);
            boolean nextOn = !on;
            updateTakePhotoIcon(nextOn);
            PrefsManager.getInstance(context).putBoolean("key_take_photo", nextOn, PrefsManager.PrefsType.SETTING);
        } else if (v.getId() == R.id.subline) {
            boolean on = PrefsManager.getInstance(context).getBooleanOrDefault("key_subline", false, PrefsManager.PrefsType.SETTING);
            boolean nextOn = !on;
            updateSublineIcon(nextOn);
            PrefsManager.getInstance(context).putBoolean("key_subline", nextOn, PrefsManager.PrefsType.SETTING);
            // Subline is the only item tap reported to the listener; flash, countdown, take-photo
            // and smile changes are only stored or sent to the camera.
            if (listener != null) {
                listener.onItemToggled(v.getId(), nextOn);
            }
        } else if (v.getId() == R.id.smile) {
            boolean on = PrefsManager.getInstance(context).getBooleanOrDefault("key_smile", false, PrefsManager.PrefsType.SETTING);
            boolean nextOn = !on;
            updateSmileIcon(nextOn);
            PrefsManager.getInstance(context).putBoolean("key_smile", nextOn, PrefsManager.PrefsType.SETTING);
        }
    }


    /**
     * Cycles 0 to 3 to 5 to 10 to 15 and back to 0; any value outside that set, such as 7, resets
     * to 0.
     */
    private int nextCountdownSeconds(int cur) {
        if (cur == 0) {
            return 3;
        } else if (cur == 3) {
            return 5;
        } else if (cur == 5) {
            return 10;
        } else if (cur == 10) {
            return 15;
        } else {
            return 0;
        }
    }
}
