/*
 * Builds a bottom tab bar of four labelled buttons. Each button has an image overlay above it, and
 * three of them also have a small dot. Every child is placed by translationX inside one
 * FrameLayout, so computeLayout must fill the spacing fields before any view is positioned. After
 * the views are built, a category list is loaded on a worker thread. Back on the UI thread it
 * decides which overlays show a fresh image, and animateRunnable keeps those bouncing until they
 * are cleared. Clicks go to BottomBarListener, log a stat event, and store the seen version and
 * dot flags in PrefsManager so later loads and setBadgesVisibility respect them. enterHuishanMode
 * and exitHuishanMode swap the second and third buttons between two roles, and applyTheme
 * recolours the labels for the preview shade.
 */
package com.syronix.android.moji.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronix.android.aiphoto.R;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.cache.TabImageCache;
import com.syronix.android.moji.image.AnimationUtils2;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.image.TabTitleHelper;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.modeui.PreviewLayout;
import com.syronix.android.moji.stat.CameraStat;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bralefen.camera.model.TabCategory;

import java.util.List;

public class BCameraBottomBar extends FrameLayout implements View.OnClickListener {

    /**
     * The four tab labels. Each carries its icon as a top compound drawable, and its view id is
     * what onClick dispatches on.
     */
    private TextView faceuButton;
    private TextView realtimeButton;
    private TextView backgroundSwapButton;
    private TextView beautyButton;

    /**
     * Overlay images drawn above each label. A click removes an overlay from the bar and sets its
     * field to null, which is why every later use checks for null first.
     */
    private ImageView faceuIcon;
    private ImageView realtimeIcon;
    private ImageView backgroundSwapIcon;
    private ImageView beautyIcon;

    /**
     * Dots for three tabs; the beauty tab has none. They are never set to null, so onClick reads
     * them without a check.
     */
    private ImageView faceuBadge;
    private ImageView realtimeBadge;
    private ImageView backgroundSwapBadge;

    /**
     * Receives tab clicks. While it is null, onClick does nothing at all: no stat event, no
     * version save and no dot clearing.
     */
    private BottomBarListener listener;
    /**
     * While true, the second and third buttons call onRealtimeCancel and onBackgroundSwapConfirm
     * instead of their normal click handlers.
     */
    private boolean huishanMode;

    /**
     * These are pixel values set once by computeLayout. Every translationX in this class is
     * derived from them.
     */
    private int tabCount;
    private int itemWidth;
    private int itemSpacing;
    private int startMargin;
    private int endSpace;

    /**
     * Built in initViews but applied only in applyTheme, so the labels keep the default TextView
     * colour until applyTheme is called.
     */
    private ColorStateList textColors;

    /**
     * One slot per tab, in order faceu, realtime, background swap, beauty. A non-null slot is an
     * overlay that animateRunnable bounces. Slots are filled and cleared only by the category load
     * callback.
     */
    private View[] pendingIcons = new View[4];
    // Keeps animating the new-content icons every two seconds while any of them is pending
    private Runnable animateRunnable = new Runnable() {
        @Override
        public void run() {
            boolean delay = false;
            // Every non-null slot is animated on each pass, even if its view has since been
            // removed from the bar.
            for (int i = 0; i < pendingIcons.length; i++) {
                if (pendingIcons[i] != null) {
                    AnimationUtils2.slideVertical(pendingIcons[i], 1500L, 0f, 15f, 0f);
                    delay = true;
                }
            }
            // The loop ends on its own only when all four slots are null at the moment it runs;
            // otherwise it repeats until stopAnimation removes it.
            if (delay) {
                BCameraBottomBar.this.postDelayed(animateRunnable, 2000);
            }
        }
    };

    public BCameraBottomBar(Context context) {
        this(context, null);
    }

    public BCameraBottomBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here. attrs and defStyleAttr only reach FrameLayout, so XML
     * attributes do not change the bar's content.
     */
    public BCameraBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(final Context context) {
        // This must run before any translationX below, because every position reads itemWidth,
        // itemSpacing, startMargin and endSpace.
        computeLayout(4);
        // Labels are 50dp tall and pinned to the bottom. Each group of views shares a single
        // LayoutParams instance, so changing one afterwards changes the whole group.
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, ImageFileUtils.dpToPx(getContext(), 50.0F));
        textParams.gravity = Gravity.BOTTOM;
        // Overlays are 120dp squares lifted 50dp, so their bottom edge rests on the top of the
        // label row.
        LayoutParams imageParams = new LayoutParams(ImageFileUtils.dpToPx(getContext(), 120.0F), ImageFileUtils.dpToPx(getContext(), 120.0F));
        imageParams.gravity = Gravity.BOTTOM;
        imageParams.bottomMargin = ImageFileUtils.dpToPx(getContext(), 50.0F);
        // Dots are 6dp and lifted 47dp, which puts them 3dp inside the top of the 50dp label area.
        LayoutParams badgeParams = new LayoutParams(ImageFileUtils.dpToPx(getContext(), 6.0F), ImageFileUtils.dpToPx(getContext(), 6.0F));
        badgeParams.gravity = Gravity.BOTTOM;
        badgeParams.bottomMargin = ImageFileUtils.dpToPx(getContext(), 47.0F);
        Typeface typeface = Typeface.create("NotoSansCJKsc-Regular", Typeface.NORMAL);
        // The argument order is deactivated, then activated: gray is used normally and white once
        // a label is activated.
        textColors = createTextColors(0xFF5C5C5C, 0xFFFFFFFF);
        int compoundDrawablePadding = ImageFileUtils.dpToPx(context, 4.0F);
        faceuButton = new TextView(context);
        {
            faceuButton.setTypeface(typeface);
            faceuButton.setId(R.id.bottom_faceu);
            faceuButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            faceuButton.setText(R.string.aiphoto_bottom_faceu);
            faceuButton.setGravity(Gravity.CENTER_HORIZONTAL);
            faceuButton.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            faceuButton.setCompoundDrawablePadding(compoundDrawablePadding);
            faceuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.aiphoto_emoji_icon, 0, 0);
            int v = 0;
            // measureText uses the paint's current size, so setTextSize must come before this
            // line. Example: with itemWidth 90px and a label measuring 150px, v = (150 - 90) / 2 =
            // 30, so the label shifts 30px left and stays centred on its slot.
            int v2 = (int) faceuButton.getPaint().measureText(getContext().getString(R.string.aiphoto_bottom_faceu));
            v = (v2 - itemWidth) / 2;
            // When the label is narrower than the slot, v is zero or negative and no shift is
            // applied, so the label starts at the slot's left edge. Slot 0 starts exactly at
            // startMargin.
            faceuButton.setTranslationX(startMargin + itemWidth * 0 + itemSpacing * 0 - (v <= 0 ? 0 : v));
        }
        faceuIcon = new SimpleDraweeView(context);
        // Overlays are not centred the way labels are. This one sits at the slot's left edge; the
        // others use fixed dp offsets.
        faceuIcon.setTranslationX(startMargin + itemWidth * 0 + itemSpacing * 0);
        faceuBadge = new ImageView(context);
        // Placed at the slot's right edge, pulled back 3dp so the dot overlaps the label's corner.
        faceuBadge.setTranslationX(startMargin + itemWidth * 0 + itemSpacing * 0 + itemWidth - ImageFileUtils.dpToPx(getContext(), 3.0F));
        realtimeButton = new TextView(context);
        {
            realtimeButton.setTypeface(typeface);
            realtimeButton.setId(R.id.bottom_filter_delete);
            realtimeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            realtimeButton.setText(R.string.aiphoto_realtime_faceswap);
            realtimeButton.setGravity(Gravity.CENTER_HORIZONTAL);
            realtimeButton.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            realtimeButton.setCompoundDrawablePadding(compoundDrawablePadding);
            realtimeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.aiphoto_realtime_icon, 0, 0);
            int v = 0;
            int v2 = (int) realtimeButton.getPaint().measureText(getContext().getString(R.string.aiphoto_realtime_faceswap));
            v = (v2 - itemWidth) / 2;
            realtimeButton.setTranslationX(startMargin + itemWidth * 1 + itemSpacing * 1 - (v <= 0 ? 0 : v));
        }
        realtimeIcon = new SimpleDraweeView(context);
        // This overlay is shifted 45dp left of its slot, unlike the faceu overlay, which has no
        // shift.
        realtimeIcon.setTranslationX(startMargin + itemWidth * 1 + itemSpacing * 1 - ImageFileUtils.dpToPx(getContext(), 45.0F));
        realtimeBadge = new ImageView(context);
        realtimeBadge.setTranslationX(startMargin + itemWidth * 1 + itemSpacing * 1 + itemWidth - ImageFileUtils.dpToPx(getContext(), 3.0F));
        backgroundSwapButton = new TextView(context);
        {
            backgroundSwapButton.setTypeface(typeface);
            backgroundSwapButton.setId(R.id.bottom_finish);
            backgroundSwapButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            backgroundSwapButton.setText(R.string.aiphoto_background_swap);
            backgroundSwapButton.setGravity(Gravity.CENTER_HORIZONTAL);
            backgroundSwapButton.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            backgroundSwapButton.setCompoundDrawablePadding(compoundDrawablePadding);
            backgroundSwapButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.aiphoto_bgswap_icon, 0, 0);
            int v = 0;
            int v2 = (int) backgroundSwapButton.getPaint().measureText(getContext().getString(R.string.aiphoto_background_swap));
            v = (v2 - itemWidth) / 2;
            // The third and fourth slots add one extra itemSpacing plus endSpace. This leaves a
            // wider gap between the second and third tabs than anywhere else in the row.
            backgroundSwapButton.setTranslationX(startMargin + itemWidth * 2 + itemSpacing * 3 + endSpace - (v <= 0 ? 0 : v));
        }
        backgroundSwapIcon = new SimpleDraweeView(context);
        backgroundSwapIcon.setTranslationX(startMargin + itemWidth * 2 + itemSpacing * 3 + endSpace - ImageFileUtils.dpToPx(getContext(), 45.0F));
        backgroundSwapBadge = new ImageView(context);
        backgroundSwapBadge.setTranslationX(startMargin + itemWidth * 2 + itemSpacing * 3 + endSpace + itemWidth - ImageFileUtils.dpToPx(getContext(), 3.0F));
        beautyButton = new TextView(context);
        {
            beautyButton.setTypeface(typeface);
            beautyButton.setId(R.id.bottom_beauty);
            beautyButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            beautyButton.setText(R.string.beautytitle);
            beautyButton.setGravity(Gravity.CENTER_HORIZONTAL);
            beautyButton.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            beautyButton.setCompoundDrawablePadding(compoundDrawablePadding);
            beautyButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.aiphoto_beauty_icon, 0, 0);
            int v = 0;
            int v2 = (int) beautyButton.getPaint().measureText(getContext().getString(R.string.beautytitle));
            v = (v2 - itemWidth) / 2;
            beautyButton.setTranslationX(startMargin + itemWidth * 3 + itemSpacing * 4 + endSpace - (v <= 0 ? 0 : v));
        }
        beautyIcon = new SimpleDraweeView(context);
        // The beauty overlay uses a 90dp left shift, twice that of the middle two.
        beautyIcon.setTranslationX(startMargin + itemWidth * 3 + itemSpacing * 4 + endSpace - ImageFileUtils.dpToPx(getContext(), 90.0F));

        // One listener serves all four buttons. onClick tells them apart only by the ids set
        // above, so those ids must stay distinct.
        faceuButton.setOnClickListener(this);
        realtimeButton.setOnClickListener(this);
        backgroundSwapButton.setOnClickListener(this);
        beautyButton.setOnClickListener(this);

        // FrameLayout draws children in the order they are added, so overlays draw over the labels
        // and dots draw over both.
        addView(faceuButton, textParams);
        addView(realtimeButton, textParams);
        addView(backgroundSwapButton, textParams);
        addView(beautyButton, textParams);
        addView(faceuIcon, imageParams);
        addView(realtimeIcon, imageParams);
        addView(backgroundSwapIcon, imageParams);
        addView(beautyIcon, imageParams);
        addView(faceuBadge, badgeParams);
        addView(realtimeBadge, badgeParams);
        addView(backgroundSwapBadge, badgeParams);

        // The category load runs on the shared executor. Every view change in its callback goes
        // through post so that it runs on the UI thread.
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                TabImageCache.getInstance().loadCategoryImages(context, AppConfig.barCategory,
                        new TabImageCache.ListCallback<TabCategory>() {
                            @Override
                            public void onLoaded(final List<TabCategory> list, final boolean hasCache) {
                                TabTitleHelper.parseTabNames(list);
                                // The overlay update is posted only when the result came from
                                // cache or the preference key already exists. Otherwise the
                                // callback only posts animateRunnable, which then finds no new
                                // slots.
                                if (hasCache || (!hasCache && PrefsManager.getInstance(context).contains(
                                        "faceu_catogery_listaiphoto_bar_badge"+AppConfig.barCategory + "_tab", PrefsManager.PrefsType.CACHE))) {
                                    BCameraBottomBar.this.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The loader may pass a null list, in which case
                                            // nothing changes. Titles other than the four handled
                                            // below are ignored.
                                            if (list != null) {
                                                for (TabCategory tabCatogery : list) {
                                                    // A badge category shows its image only when its
                                                    // version is non-empty and differs from the one
                                                    // saved by saveBadgeVersion. A category whose
                                                    // version was already seen leaves its overlay
                                                    // untouched.
                                                    if (tabCatogery.badge) {
                                                        String version = PrefsManager.getInstance(context).getString("aiphoto_bar_badge"+tabCatogery.getTitle(), PrefsManager.PrefsType.CACHE);
                                                        if (!TextUtils.isEmpty(tabCatogery.version) && !tabCatogery.version.equals(version)) {
                                                            if ("faceu".equals(tabCatogery.getTitle())) {
                                                                if (faceuIcon != null) {
                                                                    faceuIcon.setImageURI(Uri.parse(tabCatogery.getShowImg()));
                                                                    // The tag holds the version that onClick later hands
                                                                    // to saveBadgeVersion, so a click marks exactly this
                                                                    // image as seen.
                                                                    faceuIcon.setTag(tabCatogery.version);
                                                                    pendingIcons[0] = faceuIcon;
                                                                }
                                                            } else if ("realtime".equals(tabCatogery.getTitle())) {
                                                                if (realtimeIcon != null) {
                                                                    realtimeIcon.setImageURI(Uri.parse(tabCatogery.getShowImg()));
                                                                    realtimeIcon.setTag(tabCatogery.version);
                                                                    pendingIcons[1] = realtimeIcon;
                                                                }
                                                            } else if ("background_swap".equals(tabCatogery.getTitle())) {
                                                                if (backgroundSwapIcon != null) {
                                                                    backgroundSwapIcon.setImageURI(Uri.parse(tabCatogery.getShowImg()));
                                                                    backgroundSwapIcon.setTag(tabCatogery.version);
                                                                    pendingIcons[2] = backgroundSwapIcon;
                                                                }
                                                            } else if ("beauty".equals(tabCatogery.getTitle())) {
                                                                if (beautyIcon != null) {
                                                                    beautyIcon.setImageURI(Uri.parse(tabCatogery.getShowImg()));
                                                                    beautyIcon.setTag(tabCatogery.version);
                                                                    pendingIcons[3] = beautyIcon;
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // A category without the badge flag hides its
                                                        // overlay with GONE and clears its slot, which stops
                                                        // its animation on the next pass.
                                                        if ("faceu".equals(tabCatogery.getTitle())) {
                                                            if (faceuIcon != null) {
                                                                faceuIcon.setVisibility(GONE);
                                                            }
                                                            pendingIcons[0] = null;
                                                        } else if ("realtime".equals(tabCatogery.getTitle())) {
                                                            if (realtimeIcon != null) {
                                                                realtimeIcon.setVisibility(GONE);
                                                            }
                                                            pendingIcons[1] = null;
                                                        } else if ("background_swap".equals(tabCatogery.getTitle())) {
                                                            if (backgroundSwapIcon != null) {
                                                                backgroundSwapIcon.setVisibility(GONE);
                                                            }
                                                            pendingIcons[2] = null;
                                                        } else if ("beauty".equals(tabCatogery.getTitle())) {
                                                            if (beautyIcon != null) {
                                                                beautyIcon.setVisibility(GONE);
                                                            }
                                                            pendingIcons[3] = null;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                                // This is posted after the overlay update from the same callback,
                                // and posts run in order. The first animation pass therefore sees
                                // any slots just filled.
                                BCameraBottomBar.this.post(animateRunnable);
                            }

                            @Override
                            public void onFailed() {
                            }
                        }, "aiphoto_bar_badge");
            }
        });
    }

    /**
     * Shows or hides one tab's dot. A category other than stickers, real-time swap or background
     * changes nothing.
     * Any count above zero shows the dot, and zero or a negative count hides it.
     */
    public void setBadgeCount(String category, int count) {
        // String.equalsIgnoreCase returns false for null, so a null category changes nothing. The
        // three checks are independent ifs rather than an else-if chain.
        if (AppConfig.stickerCategory.equalsIgnoreCase(category)) {
            if (count > 0) {
                faceuBadge.setImageResource(R.drawable.aiphoto_badge_icon);
                faceuBadge.setVisibility(VISIBLE);
            } else {
                faceuBadge.setVisibility(GONE);
            }
        }
        if (AppConfig.realtimeCategory.equalsIgnoreCase(category)) {
            if (count > 0) {
                realtimeBadge.setImageResource(R.drawable.aiphoto_badge_icon);
                realtimeBadge.setVisibility(VISIBLE);
            } else {
                realtimeBadge.setVisibility(GONE);
            }
        }
        if (AppConfig.bgSwapBadgeCategory.equalsIgnoreCase(category)) {
            if (count > 0) {
                backgroundSwapBadge.setImageResource(R.drawable.aiphoto_badge_icon);
                backgroundSwapBadge.setVisibility(VISIBLE);
            } else {
                backgroundSwapBadge.setVisibility(GONE);
            }
        }
    }

    /**
     * count must be positive, since itemSpacing is divided by it. Example at 1080px and density 3:
     * endSpace 216, itemWidth 90, startMargin round(96.12) = 96, itemSpacing (1080 - 192 - 360 -
     * 216) / 4 = 78. The slots then start at 96, 264, 726 and 894, and the last ends at 984, which
     * leaves 96 on the right to match the left margin.
     */
    private void computeLayout(int count) {
        int screenWidth = ScreenUtils.getScreenWidth(getContext());
        endSpace = ImageFileUtils.dpToPx(getContext(), 72.0F);
        tabCount = count;
        itemWidth = ImageFileUtils.dpToPx(getContext(), 30.0F);
        startMargin = Math.round(screenWidth * 0.089f);
        itemSpacing = screenWidth - startMargin * 2 - tabCount * itemWidth - endSpace;
        itemSpacing /= tabCount;
    }

    /**
     * ColorStateList takes the first state set that matches. The empty set matches every state, so
     * it must stay last or the activated colour would never be used.
     */
    private ColorStateList createTextColors(int deactivatedColor, int activatedColor) {
        int[] textColors = new int[]{activatedColor, deactivatedColor};
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_activated},
                new int[]{}
        };
        return new ColorStateList(states, textColors);
    }

    /**
     * Puts the second and third buttons back to their normal labels and icons, as exitHuishanMode
     * does, but leaves huishanMode as it was. The label colour then follows the preview's end
     * shade.
     */
    public void applyTheme(PreviewLayout layout) {
        realtimeButton.setText(R.string.aiphoto_realtime_faceswap);
        realtimeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.aiphoto_realtime_icon, 0, 0);
        int v = 0;
        int v2 = (int) realtimeButton.getPaint().measureText(getContext().getString(R.string.aiphoto_realtime_faceswap));
        // The labels are re-centred because the new text can have a different width. This uses the
        // same formula as in initViews.
        v = (v2 - itemWidth) / 2;
        realtimeButton.setTranslationX(startMargin + itemWidth * 1 + itemSpacing * 1 - (v <= 0 ? 0 : v));
        setIconsVisibility(true);
        setBadgesVisibility(true);

        backgroundSwapButton.setText(R.string.aiphoto_background_swap);
        backgroundSwapButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.aiphoto_bgswap_icon, 0, 0);
        int v3 = 0;
        int v4 = (int) backgroundSwapButton.getPaint().measureText(getContext().getString(R.string.aiphoto_background_swap));
        v3 = (v4 - itemWidth) / 2;
        backgroundSwapButton.setTranslationX(startMargin + itemWidth * 2 + itemSpacing * 3 + endSpace - (v3 <= 0 ? 0 : v3));
        // A WHITE end shade gives activated, white labels with a 2px shadow. Any other shade gives
        // gray labels, and a shadow radius of 0 removes the shadow layer.
        if (layout.getEndShade() == PreviewLayout.ShadeColor.WHITE) {
            faceuButton.setActivated(true);
            faceuButton.setShadowLayer(2, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
            realtimeButton.setActivated(true);
            realtimeButton.setShadowLayer(2, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
            backgroundSwapButton.setActivated(true);
            backgroundSwapButton.setShadowLayer(2, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
            beautyButton.setActivated(true);
            beautyButton.setShadowLayer(2, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
        } else {
            faceuButton.setActivated(false);
            faceuButton.setShadowLayer(0, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
            realtimeButton.setActivated(false);
            realtimeButton.setShadowLayer(0, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
            backgroundSwapButton.setActivated(false);
            backgroundSwapButton.setShadowLayer(0, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
            beautyButton.setActivated(false);
            beautyButton.setShadowLayer(0, 0, 0, getContext().getColor(R.color.color_preview_text_shader));
        }
        // The colour list is applied last. Its output depends on the activated flag set just
        // above.
        faceuButton.setTextColor(textColors);
        realtimeButton.setTextColor(textColors);
        backgroundSwapButton.setTextColor(textColors);
        beautyButton.setTextColor(textColors);
    }

    /**
     * The second button becomes a delete-style action and the third a confirm action. Overlays and
     * dots are hidden with INVISIBLE, so the labels keep their positions.
     */
    public void enterHuishanMode() {
        huishanMode = true;
        realtimeButton.setVisibility(VISIBLE);
        realtimeButton.setText(R.string.aiphoto_bottom_huishan);
        // The selected state is cleared here, so the delete action always starts unselected.
        realtimeButton.setSelected(false);
        realtimeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.aiphoto_delete_icon, 0, 0);
        int v = 0;
        int v2 = (int) realtimeButton.getPaint().measureText(getContext().getString(R.string.aiphoto_bottom_huishan));
        v = (v2 - itemWidth) / 2;
        realtimeButton.setTranslationX(startMargin + itemWidth * 1 + itemSpacing * 1 - (v <= 0 ? 0 : v));
        setIconsVisibility(false);
        setBadgesVisibility(false);

        backgroundSwapButton.setText(R.string.tip_sure_change);
        backgroundSwapButton.setVisibility(VISIBLE);
        backgroundSwapButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.aiphoto_finish_icon, 0, 0);
        int v3 = 0;
        int v4 = (int) backgroundSwapButton.getPaint().measureText(getContext().getString(R.string.tip_sure_change));
        v3 = (v4 - itemWidth) / 2;
        backgroundSwapButton.setTranslationX(startMargin + itemWidth * 2 + itemSpacing * 3 + endSpace - (v3 <= 0 ? 0 : v3));
    }

    public void selectRealtime() {
        realtimeButton.setSelected(true);
    }

    public void deselectRealtime() {
        realtimeButton.setSelected(false);
    }

    /**
     * Restores the normal labels and icons. setBadgesVisibility(true) then brings back only those
     * dots whose cached flags are still true.
     */
    public void exitHuishanMode() {
        huishanMode = false;
        realtimeButton.setText(R.string.aiphoto_realtime_faceswap);
        realtimeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.aiphoto_realtime_icon, 0, 0);
        int v = 0;
        int v2 = (int) realtimeButton.getPaint().measureText(getContext().getString(R.string.aiphoto_realtime_faceswap));
        v = (v2 - itemWidth) / 2;
        realtimeButton.setTranslationX(startMargin + itemWidth * 1 + itemSpacing * 1 - (v <= 0 ? 0 : v));
        setIconsVisibility(true);
        setBadgesVisibility(true);

        backgroundSwapButton.setText(R.string.aiphoto_background_swap);
        backgroundSwapButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.aiphoto_bgswap_icon, 0, 0);
        int v3 = 0;
        int v4 = (int) backgroundSwapButton.getPaint().measureText(getContext().getString(R.string.aiphoto_background_swap));
        v3 = (v4 - itemWidth) / 2;
        backgroundSwapButton.setTranslationX(startMargin + itemWidth * 2 + itemSpacing * 3 + endSpace - (v3 <= 0 ? 0 : v3));
    }

    /**
     * Hiding uses INVISIBLE rather than GONE. Showing sets VISIBLE even on overlays that the
     * category load set to GONE. Overlays already removed by a click are skipped by the null
     * checks.
     */
    private void setIconsVisibility(boolean visible) {
        final int visibility = visible ? VISIBLE : INVISIBLE;
        if (faceuIcon != null) {
            faceuIcon.setVisibility(visibility);
        }
        if (realtimeIcon != null) {
            realtimeIcon.setVisibility(visibility);
        }
        if (backgroundSwapIcon != null) {
            backgroundSwapIcon.setVisibility(visibility);
        }
        if (beautyIcon != null) {
            beautyIcon.setVisibility(visibility);
        }
    }

    /**
     * Showing badges only turns dots on, and only where the cached flag is true; a dot already
     * hidden stays hidden. The faceu dot reflects either the sticker or the gesture flag.
     */
    private void setBadgesVisibility(final boolean visible) {
        if (visible) {
            // These keys are the same ones onClick sets to false. The faceu dot shows if either
            // the sticker or the gesture flag is true.
            if (faceuBadge != null && (PrefsManager.getInstance(getContext()).getBooleanOrDefault("key_cache_item_count_" + AppConfig.stickerCategory, false, PrefsManager.PrefsType.CACHE) || PrefsManager.getInstance(getContext()).getBooleanOrDefault("key_cache_item_count_" + AppConfig.gestureCategory, false, PrefsManager.PrefsType.CACHE))) {
                faceuBadge.setVisibility(VISIBLE);
            }
            if (realtimeBadge != null && PrefsManager.getInstance(getContext()).getBooleanOrDefault("key_cache_item_count_" + AppConfig.realtimeCategory, false, PrefsManager.PrefsType.CACHE)) {
                realtimeBadge.setVisibility(VISIBLE);
            }
            if (backgroundSwapBadge != null && PrefsManager.getInstance(getContext()).getBooleanOrDefault("key_cache_item_count_" + AppConfig.bgSwapBadgeCategory, false, PrefsManager.PrefsType.CACHE)) {
                backgroundSwapBadge.setVisibility(VISIBLE);
            }
        } else {
            // Hiding ignores the cached flags and makes all three dots INVISIBLE.
            if (faceuBadge != null) {
                faceuBadge.setVisibility(INVISIBLE);
            }
            if (realtimeBadge != null) {
                realtimeBadge.setVisibility(INVISIBLE);
            }
            if (backgroundSwapBadge != null) {
                backgroundSwapBadge.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Passing null is allowed; onClick then ignores every tap.
     */
    public void setListener(BottomBarListener listener) {
        this.listener = listener;
    }

    /**
     * Only the four labels change. Overlays and dots keep their state, and a disabled label does
     * not receive clicks. Dimming to 0.5 alpha is the visual cue for the disabled state.
     */
    public void setEnableState(boolean enabled) {
        faceuButton.setEnabled(enabled);
        realtimeButton.setEnabled(enabled);
        backgroundSwapButton.setEnabled(enabled);
        beautyButton.setEnabled(enabled);
        if (enabled) {
            faceuButton.setAlpha(1.0f);
            realtimeButton.setAlpha(1.0f);
            backgroundSwapButton.setAlpha(1.0f);
            beautyButton.setAlpha(1.0f);
        } else {
            faceuButton.setAlpha(0.5f);
            realtimeButton.setAlpha(0.5f);
            backgroundSwapButton.setAlpha(0.5f);
            beautyButton.setAlpha(0.5f);
        }
    }

    @Override
    public void onClick(View v) {
        // faceu and beauty behave the same in both modes. The second and third buttons branch on
        // huishanMode below.
        if (v.getId() == R.id.bottom_faceu) {
            if (listener != null) {
                listener.onFaceuClick();
                trackStickerClick();
                if (faceuIcon != null) {
                    // The tag is null when the loader never gave this overlay an image;
                    // saveBadgeVersion then stores nothing. The overlay is removed either way.
                    saveBadgeVersion("faceu", (String) faceuIcon.getTag());
                    removeView(faceuIcon);
                    // Setting the field to null makes every later null check skip this tab, so the
                    // overlay never returns while this view exists.
                    faceuIcon = null;
                }
                // Clearing both the sticker and gesture flags keeps setBadgesVisibility from showing the dot
                // again.
                if (faceuBadge.getVisibility() == VISIBLE) {
                    PrefsManager.getInstance(getContext()).putBoolean("key_cache_item_count_" + AppConfig.stickerCategory, false, PrefsManager.PrefsType.CACHE);
                    PrefsManager.getInstance(getContext()).putBoolean("key_cache_item_count_" + AppConfig.gestureCategory, false, PrefsManager.PrefsType.CACHE);
                    faceuBadge.setVisibility(GONE);
                }
            }
        } else if (v.getId() == R.id.bottom_filter_delete) {
            if (listener != null) {
                // In huishan mode the tap only forwards the cancel; no stat is logged and overlays
                // and dots stay as they are.
                if (huishanMode) {
                    listener.onRealtimeCancel();
                } else {
                    listener.onRealtimeClick();
                    trackRealtimeClick();
                    if (realtimeIcon != null) {
                        saveBadgeVersion("realtime", (String) realtimeIcon.getTag());
                        removeView(realtimeIcon);
                        realtimeIcon = null;
                    }
                    // The dot's flag is cleared only if it is visible right now. A dot hidden by
                    // enterHuishanMode keeps its cached flag.
                    if (realtimeBadge.getVisibility() == VISIBLE) {
                        PrefsManager.getInstance(getContext()).putBoolean("key_cache_item_count_" + AppConfig.realtimeCategory, false, PrefsManager.PrefsType.CACHE);
                        realtimeBadge.setVisibility(GONE);
                    }
                }
            }
        } else if (v.getId() == R.id.bottom_finish) {
            if (listener != null) {
                // Here, too, huishan mode forwards only the confirm, with no stat or badge
                // handling.
                if (huishanMode) {
                    listener.onBackgroundSwapConfirm();
                } else {
                    listener.onBackgroundSwapClick();
                    trackBackgroundSwapClick();
                    if (backgroundSwapIcon != null) {
                        saveBadgeVersion("background_swap", (String) backgroundSwapIcon.getTag());
                        removeView(backgroundSwapIcon);
                        backgroundSwapIcon = null;
                    }
                    if (backgroundSwapBadge.getVisibility() == VISIBLE) {
                        PrefsManager.getInstance(getContext()).putBoolean("key_cache_item_count_" + AppConfig.bgSwapBadgeCategory, false, PrefsManager.PrefsType.CACHE);
                        backgroundSwapBadge.setVisibility(GONE);
                    }
                }
            }
        } else if (v.getId() == R.id.bottom_beauty) {
            if (listener != null) {
                listener.onBeautyClick();
                trackBeautyClick();
                // The beauty tab saves the overlay's version but has no dot or cached flag to
                // clear.
                if (beautyIcon != null) {
                    saveBadgeVersion("beauty", (String) beautyIcon.getTag());
                    removeView(beautyIcon);
                    beautyIcon = null;
                }
            }
        }
    }

    /**
     * Maps the saved capture mode to a stat label. When no mode is saved, NORMAL's code is used. 0
     * gives "video", 1 or -1 gives "photo", and any other code, such as 2, gives "gif".
     */
    private String getStatValue() {
        int modeCode = PrefsManager.getInstance(getContext()).getIntOrDefault("key_aiphoto_mode", PreviewLayout.CaptureMode.NORMAL.getCode(), PrefsManager.PrefsType.SETTING);
        if (modeCode == 0) {
            return "video";
        } else if (modeCode == 1 || modeCode == -1) {
            return "photo";
        }
        return "gif";
    }

    private void trackStickerClick() {
        CameraStat.onEvent("click_sticker", getStatValue());
    }

    private void trackBackgroundSwapClick() {
        CameraStat.onEvent("beauty_shot_click_background_swap", getStatValue());
    }

    private void trackBeautyClick() {
        CameraStat.onEvent("click_beauty", getStatValue());
    }

    private void trackRealtimeClick() {
        CameraStat.onEvent("beauty_shot_click_realtime_faceswap", getStatValue());
    }

    /**
     * The key is the prefix plus the title, the same form the loader reads. Each title passed here
     * must therefore match the category title exactly. A null version writes nothing.
     */
    private void saveBadgeVersion(String title, String version) {
        if (version != null) {
            PrefsManager.getInstance(getContext()).putString("aiphoto_bar_badge" + title, version, PrefsManager.PrefsType.CACHE);
        }
    }

    /**
     * Removes any pending pass of animateRunnable. Nothing in this class calls this, and a later
     * category load posts the loop again.
     */
    public void stopAnimation() {
        removeCallbacks(animateRunnable);
    }

    /**
     * Callbacks for the four tabs. onRealtimeCancel and onBackgroundSwapConfirm fire only in
     * huishan mode, while onRealtimeClick and onBackgroundSwapClick fire only outside it.
     */
    public interface BottomBarListener {
        void onFaceuClick();

        void onRealtimeClick();

        void onRealtimeCancel();

        void onBackgroundSwapConfirm();

        void onBeautyClick();

        void onBackgroundSwapClick();
    }
}
