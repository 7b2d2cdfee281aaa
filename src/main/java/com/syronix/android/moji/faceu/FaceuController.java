/*
 * Builds and runs a bottom sticker picker inside a host container: a tab bar with a SlideTabView
 * of categories above a NoScrollViewPager that holds one page per category. Category lists come
 * from TabImageCache callbacks and background network fetches, and each fetch merges the fixed
 * mine and hot tabs with cached sticker, gesture and plain lists under `lock` before giving them
 * to the SlideTabView. onCategoriesChanged then sizes `fragmentViews` to match the categories, so
 * a page's index equals its category's index. Item lists for a page are fetched on worker threads,
 * posted to the main looper and pushed into that page by index. Page 0 shows the "-1" category and
 * switches between a FaceuFragmentView and an EmptyView as that list fills or empties;
 * onListUpdated opens an item panel and dismissPanel closes it.
 */
package com.syronix.android.moji.faceu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syronix.android.faceu.R;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.cache.FaceApi;
import com.syronix.android.moji.cache.TabImageCache;
import com.syronix.android.moji.camera.CameraManager;
import com.syronix.android.moji.dialog.BaseVideoHolder;
import com.syronix.android.moji.dialog.ItemListController;
import com.syronix.android.moji.faceu.guide.GuideManager;
import com.syronix.android.moji.faceu.model.SlideTabView;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.DeviceUtils;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.NetworkUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.model.EmptyView;
import com.syronix.android.moji.model.ImageData;
import com.syronix.android.moji.model.MyPagerAdapter;
import com.syronix.android.moji.view.NoScrollViewPager;
import com.bralefen.camera.material.FaceuCategoryManager;
import com.bralefen.camera.material.FaceuListManager;
import com.bralefen.camera.material.GetCategoryCallBack;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;
import com.bralefen.detail.GetListCallBack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FaceuController implements View.OnClickListener, FaceuFragmentView.Listener, SlideTabView.TabSelectionListener
{
    /**
     * Records which of the two TabImageCache loads in loadTabCategories, sticker and gesture, has
     * reported so far, and whether either one reported online data.
     */
    public enum TabState
    {
        /**
         * A first callback sets STICKER_x or GESTURE_x, with 1 when its hasOnline was true. The
         * second callback sets ALL_1 if either load had online data and ALL_0 otherwise. For
         * example, sticker reporting false gives STICKER_0, and gesture then reporting true gives
         * ALL_1.
         */
        NONE, STICKER_0, STICKER_1, GESTURE_0, GESTURE_1, ALL_0, ALL_1
    }

    private View tabRootView;
    private LinearLayout tabLayout = null;
    protected ViewGroup container;
    protected Context context;
    protected SlideTabView slideTabView = null;
    private NoScrollViewPager viewPager = null;
    private MyPagerAdapter pagerAdapter = null;
    /**
     * Guards `fragmentViews` and the building of merged category lists; it is passed to the
     * SlideTabView, so that view can take the same monitor. State changes in the TabImageCache
     * callbacks use the controller's own monitor instead.
     */
    protected Object lock = new Object();
    /**
     * Stays null until onCategoriesChanged first runs, so readers check for null or bounds before
     * indexing into it.
     */
    protected List<View> fragmentViews = null;
    private ImageView blankTab, cancelButton;
    /**
     * Static, so every controller shares one hint view until clearHint drops it.
     */
    private static View hintView;
    /**
     * Non-null only while the panel opened by onListUpdated is showing; dismissPanel sets it back
     * to null.
     */
    protected BaseVideoHolder stickerPanel = null;
    private boolean shown = false;
    protected Handler handler;
    private EmptyView emptyView;
    /**
     * Remembered by selectCategory, so a later onCategoriesChanged can select that category even
     * when it arrives before the tab list does.
     */
    private String selectedCid = null;
    protected TabState state = TabState.NONE;

    /**
     * initTabBar runs first: it adds the tab bar to the container and starts the category loads.
     * The hint is then inserted at child index pipIndex of the same container.
     */
    public FaceuController(Context context, ViewGroup container, int pipIndex)
    {
        this.container = container;
        this.context = context;
        initTabBar();
        addHintView(pipIndex);
    }

    /**
     * addHintView returns early while the static hint is non-null, so clearing it here lets the
     * next controller inflate a new hint. The old view is not removed from its parent here.
     */
    public static void clearHint()
    {
        hintView = null;
        GuideManager.getInstance().setAnchorView(null);
    }

    public void setHandler(Handler handler)
    {
        // If both category loads finished before a handler was set, their message 4000 went
        // nowhere. The lines below resend it with arg1 set to 1 for ALL_1 and 0 for ALL_0.
        this.handler = handler;
        if (state == TabState.ALL_0 || state == TabState.ALL_1)
        {
            handler.obtainMessage(4000, state == TabState.ALL_1 ? 1 : 0, 0, AppConfig.stickerCategory).sendToTarget();
        }
    }

    /**
     * Runs only for the first controller that finds no shared hint. The hint image becomes a
     * square one third of the screen width, for example 360 px on a 1080 px screen, and sits
     * horizontally centred with a top margin of one third of the screen height.
     */
    private void addHintView(int anchorIndex)
    {
        if (hintView != null)
        {
            return;
        }
        hintView = LayoutInflater.from(context).inflate(R.layout.faceu_hint_layout, null);
        int screenWidth = ScreenUtils.getScreenWidth(context);
        ImageView img = hintView.findViewById(R.id.faceu_hint_iv);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) img.getLayoutParams();
        if (layoutParams != null)
        {
            layoutParams.height = layoutParams.width = screenWidth / 3;
        }
        int screenHeight = ScreenUtils.getScreenHeight(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.setMargins(0, screenHeight / 3, 0, 0);
        container.removeView(hintView);
        container.addView(hintView, anchorIndex, params);
        // The GuideManager singleton keeps this view as its anchor until clearHint resets it to
        // null.
        GuideManager.getInstance().setAnchorView(hintView);
    }

    /**
     * The hint is hidden and the guide marked dismissed only when hasBack is true and the front
     * camera is active. In every other case the guide is marked not dismissed, but the hint's
     * visibility is not restored here.
     */
    public void updateHint(boolean hasBack)
    {
        if (hasBack && !CameraManager.getInstance().isBackCamera())
        {
            if (hintView != null)
            {
                hintView.setVisibility(View.GONE);
            }
            GuideManager.getInstance().setDismissed(true);
        }
        else
        {
            GuideManager.getInstance().setDismissed(false);
        }
    }

    private void initTabBar()
    {
        // The layout is inflated without a parent and attached to the container further down with
        // explicit FrameLayout parameters.
        tabRootView = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        tabLayout = tabRootView.findViewById(R.id.tab_layout);
        // With a click listener set, taps on the tab layout reach onClick. Its id matches neither
        // branch there, so they have no effect.
        tabLayout.setOnClickListener(this);
        tabRootView.findViewById(R.id.faceu_titlebar).setBackgroundColor(context.getResources().getColor(
                R.color.tab_line_background));
        // 贴纸类别
        slideTabView = tabRootView.findViewById(R.id.tab);
        slideTabView.setOnUpLoadImageListener(this);
        // Shares this controller's lock with the tab view, so category updates and page changes
        // can synchronize on one monitor.
        slideTabView.setLock(lock);
        blankTab = tabRootView.findViewById(R.id.tab_blank);
        blankTab.setOnClickListener(this);
        cancelButton = tabRootView.findViewById(R.id.delete_cancel);
        cancelButton.setOnClickListener(this);
        // 滑动窗口
        viewPager = tabRootView.findViewById(R.id.viewPager);
        viewPager.setBackgroundColor(context.getResources().getColor(R.color.tab_line_background));
        // 布局
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ImageFileUtils.dpToPx(context, 41.0F) + ScreenUtils.getAvailableHeight(context, false));
        // The bar is pinned to the bottom of the container, and its height is 41 dp plus the
        // available height that ScreenUtils reports.
        params.gravity = Gravity.BOTTOM;
        container.removeView(tabRootView);
        container.addView(tabRootView, params);
        // Category loading starts as soon as the views exist. The SlideTabView is already in place
        // to receive onCategoriesLoaded or updateCategories from the callbacks.
        loadTabCategories();
    }

    public void refreshCurrentPage()
    {
        int index = slideTabView.getCurrentIndex();
        // The bounds check covers a tab index of -1, a page list that is still null, and a tab
        // index past the pages built so far.
        if (index >= 0 && fragmentViews != null && index < fragmentViews.size())
        {
            View page = fragmentViews.get(index);
            if (page instanceof FaceuFragmentView)
            {
                ((FaceuFragmentView) page).clearSelection();
            }
        }
    }

    protected void loadTabCategories()
    {
        // The plain sticker category list is fetched at most once per TabImageCache "sticker"
        // flag, only when DeviceUtils.enabled is false and a network is available.
        if (!DeviceUtils.enabled && !TabImageCache.getInstance().isLoaded("sticker") && NetworkUtils
                .isNetworkAvailable(context))
        {
            ThreadPoolHelper.getExecutor().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    FaceuCategoryManager.getInstance(context.getApplicationContext()).asyncGetCategory(new
                            GetCategoryCallBack<TabCategory>()
                    {
                        @Override
                        public void success(List<TabCategory> lists)
                        {
                            Log.d("FaceUController", "faceu tab success");
                            // Drops the filtered cids from the fetched list before it is cached,
                            // so the "faceu_tab" cache never holds them.
                            removeHiddenCategories(lists);
                            TabImageCache.getInstance().markLoaded("sticker", true);
                            FaceApi.saveCachedTabs(context, "", lists, "faceu_tab");
                            // Every merge in this method uses the same order: mine, hot, sticker
                            // second tabs, gesture second tabs, then the plain list. This keeps
                            // category positions stable across the three callbacks.
                            synchronized (lock)
                            {
                                List<TabCategory> tabCategories = new ArrayList<>();
                                FaceuStickerManager.addMineTab(context, tabCategories);
                                FaceuStickerManager.addHotTab(context, tabCategories);
                                List<TabCategory> items = FaceApi.loadCachedTabs(context, "", "faceu_os_tab");
                                if (items != null)
                                {
                                    for (TabCategory category : items)
                                    {
                                        // redP is restored from the key "key_cache_item_count_" +
                                        // cid + sid and defaults to false. loadStickerImages
                                        // writes false to that same key when a tab's items are
                                        // fetched.
                                        category.redP = PrefsManager.getInstance(context).getBooleanOrDefault("key_cache_item_count_"
                                                + category.getCid() + category.getSid(), false, PrefsManager.PrefsType.CACHE);
                                    }
                                    tabCategories.addAll(items);
                                }
                                List<TabCategory> gestureItems = FaceApi.loadCachedTabs(context, "", "faceu_gesture_os_tab");
                                if (gestureItems != null)
                                {
                                    for (TabCategory category : gestureItems)
                                    {
                                        category.redP = PrefsManager.getInstance(context).getBooleanOrDefault("key_cache_item_count_"
                                                + category.getCid() + category.getSid(), false, PrefsManager.PrefsType.CACHE);
                                    }
                                    tabCategories.addAll(gestureItems);
                                }
                                tabCategories.addAll(lists);
                                if (slideTabView != null)
                                {
                                    // If the merged count differs from the adapter's count, the
                                    // tab view gets a full reload. Otherwise the existing entries
                                    // are updated in place. For example, 2 fixed tabs plus 4, 3
                                    // and 5 loaded categories give 14; with 14 already shown,
                                    // updateCategories is used.
                                    if (slideTabView.getAdapter().getItemCount() != tabCategories.size())
                                    {
                                        slideTabView.onCategoriesLoaded(tabCategories);
                                    }
                                    else
                                    {
                                        slideTabView.updateCategories(tabCategories);
                                    }
                                }
                            }
                        }

                        @Override
                        public void failed()
                        {
                            Log.e("FaceUController", "faceu tab fail");
                        }
                    });
                }
            });
        }

        // First cache load, for the sticker category. Its onLoaded callback updates `state` and
        // may then fetch that category's second tabs.
        TabImageCache.getInstance().loadTabCategories(context, AppConfig.stickerCategory, new
                TabImageCache.TabCallback()
        {
            // Both loaders' callbacks take the controller monitor for `state`. Whichever callback
            // runs second sees a non-NONE state and sends message 4000, if a handler is set, with
            // the combined online flag in arg1.
            @Override
            public void onLoaded(final boolean hasOnline, final List<TabCategory> items)
            {
                synchronized (FaceuController.this)
                {
                    if (state == TabState.NONE)
                    {
                        state = hasOnline ? TabState.STICKER_1 : TabState.STICKER_0;
                    }
                    else
                    {
                        state = hasOnline || state == TabState.GESTURE_1 ? TabState.ALL_1 : TabState.ALL_0;
                        if (handler != null)
                        {
                            handler.obtainMessage(4000, state == TabState.ALL_1 ? 1 : 0, 0, AppConfig.stickerCategory)
                                    .sendToTarget();
                        }
                    }
                }
                // The second-tab fetch runs only while the "sticker_os" flag is unset, which
                // markLoaded sets on the first successful fetch, and only when a network is
                // available.
                if (!TabImageCache.getInstance().isLoaded("sticker_os") && NetworkUtils.isNetworkAvailable(context))
                {
                    ThreadPoolHelper.getExecutor().execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            FaceApi.fetchSecondTabs(AppConfig.stickerCategory, new FaceApi.FaceListCallback<TabCategory>()
                            {
                                // Each fetched category keeps the redP of the matching cached
                                // entry, found through TabCategory equality in `items`. A category
                                // not present in the cache gets redP true. The whole list is
                                // cached under "faceu_os_tab" before the merge.
                                @Override
                                public void onSuccess(String msg, List<TabCategory> lists, final int totalCount)
                                {
                                    TabImageCache.getInstance().markLoaded("sticker_os", true);
                                    FaceApi.saveCachedTabs(context, "", lists, "faceu_os_tab");
                                    for (TabCategory category : lists)
                                    {
                                        int index = items.indexOf(category);
                                        if (index >= 0)
                                        {
                                            category.redP = items.get(index).redP;
                                        }
                                        else
                                        {
                                            category.redP = true;
                                        }
                                    }
                                    synchronized (lock)
                                    {
                                        List<TabCategory> tabCategories = new ArrayList<>();
                                        FaceuStickerManager.addMineTab(context, tabCategories);
                                        FaceuStickerManager.addHotTab(context, tabCategories);
                                        tabCategories.addAll(lists);
                                        List<TabCategory> gestureItems = FaceApi.loadCachedTabs(context, "", "faceu_gesture_os_tab");
                                        if (gestureItems != null)
                                        {
                                            for (TabCategory category : gestureItems)
                                            {
                                                category.redP = PrefsManager.getInstance(context).getBooleanOrDefault("key_cache_item_count_"
                                                        + category.getCid() + category.getSid(), false, PrefsManager.PrefsType.CACHE);
                                            }
                                            tabCategories.addAll(gestureItems);
                                        }
                                        // The plain "faceu_tab" list is merged only when
                                        // DeviceUtils.enabled is false, the same condition under
                                        // which the first branch fetched it.
                                        if (!DeviceUtils.enabled)
                                        {
                                            List<TabCategory> cached = FaceApi.loadCachedTabs(context, "", "faceu_tab");
                                            if (cached != null)
                                            {
                                                tabCategories.addAll(cached);
                                            }
                                        }
                                        if (slideTabView != null)
                                        {
                                            if (slideTabView.getAdapter().getItemCount() != tabCategories.size())
                                            {
                                                slideTabView.onCategoriesLoaded(tabCategories);
                                            }
                                            else
                                            {
                                                slideTabView.updateCategories(tabCategories);
                                            }
                                        }

                                    }
                                }

                                @Override
                                public void onError(String error)
                                {
                                    Log.e("FaceUController", "faceu os tab fail");
                                }
                            });
                        }
                    });
                }
            }
        }, "faceu_tab");

        // Second cache load, for the gesture category. Apart from its keys and the
        // "faceu_gesture_os_tab" cache, it mirrors the sticker loader above.
        TabImageCache.getInstance().loadTabCategories(context, AppConfig.gestureCategory, new
                TabImageCache.TabCallback()
        {
            @Override
            public void onLoaded(final boolean hasOnline, final List<TabCategory> items)
            {
                synchronized (FaceuController.this)
                {
                    if (state == TabState.NONE)
                    {
                        state = hasOnline ? TabState.GESTURE_1 : TabState.GESTURE_0;
                    }
                    else
                    {
                        state = hasOnline || state == TabState.STICKER_1 ? TabState.ALL_1 : TabState.ALL_0;
                        if (handler != null)
                        {
                            // The message always carries stickerCategory, even from the gesture
                            // callback, so the receiver sees one identifier for the combined
                            // result.
                            handler.obtainMessage(4000, state == TabState.ALL_1 ? 1 : 0, 0, AppConfig.stickerCategory)
                                    .sendToTarget();
                        }
                    }
                }
                // Returns when gesture second tabs were already fetched or no network is
                // available. The state update above has already happened either way.
                if (TabImageCache.getInstance().isLoaded("sticker_gesture_os") || !NetworkUtils.isNetworkAvailable(context))
                {
                    return;
                }
                ThreadPoolHelper.getExecutor().execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        FaceApi.fetchSecondTabs(AppConfig.gestureCategory, new FaceApi.FaceListCallback<TabCategory>()
                        {
                            @Override
                            public void onSuccess(String msg, List<TabCategory> lists, final int totalCount)
                            {
                                TabImageCache.getInstance().markLoaded("sticker_gesture_os", true);
                                FaceApi.saveCachedTabs(context, "", lists, "faceu_gesture_os_tab");
                                for (TabCategory category : lists)
                                {
                                    int index = items.indexOf(category);
                                    if (index >= 0)
                                    {
                                        category.redP = items.get(index).redP;
                                    }
                                    else
                                    {
                                        category.redP = true;
                                    }
                                }
                                synchronized (lock)
                                {
                                    List<TabCategory> tabCategories = new ArrayList<>();
                                    FaceuStickerManager.addMineTab(context, tabCategories);
                                    FaceuStickerManager.addHotTab(context, tabCategories);
                                    List<TabCategory> sticker_os = FaceApi.loadCachedTabs(context, "", "faceu_os_tab");
                                    if (sticker_os != null)
                                    {
                                        for (TabCategory category : sticker_os)
                                        {
                                            category.redP = PrefsManager.getInstance(context).getBooleanOrDefault("key_cache_item_count_"
                                                    + category.getCid() + category.getSid(), false, PrefsManager.PrefsType.CACHE);
                                        }
                                        tabCategories.addAll(sticker_os);
                                    }
                                    tabCategories.addAll(lists);
                                    if (!DeviceUtils.enabled)
                                    {
                                        List<TabCategory> cached = FaceApi.loadCachedTabs(context, "", "faceu_tab");
                                        if (cached != null)
                                        {
                                            tabCategories.addAll(cached);
                                        }
                                    }
                                    if (slideTabView != null)
                                    {
                                        if (slideTabView.getAdapter().getItemCount() != tabCategories.size())
                                        {
                                            slideTabView.onCategoriesLoaded(tabCategories);
                                        }
                                        else
                                        {
                                            slideTabView.updateCategories(tabCategories);
                                        }
                                    }

                                }
                            }

                            @Override
                            public void onError(String error)
                            {
                                Log.e("FaceUController", "faceu os tab fail");
                            }
                        });
                    }
                });
            }
        }, "faceu_tab");
    }

    /**
     * Removes entries whose cid equals one of five fixed values, compared without case. The
     * iterator's remove changes the list while walking it without a
     * ConcurrentModificationException. The caller's list is changed in place.
     */
    private void removeHiddenCategories(List<TabCategory> lists)
    {
        Iterator<TabCategory> iterator = lists.iterator();
        while (iterator.hasNext())
        {
            TabCategory next = iterator.next();
            if ("1".equalsIgnoreCase(next.getCid()) || "2".equalsIgnoreCase(next.getCid())
                    || "126".equalsIgnoreCase(next.getCid()) || "128".equalsIgnoreCase(next.getCid())
                    || "104".equalsIgnoreCase(next.getCid()))
            {
                iterator.remove();
            }
        }
    }

    /**
     * One probe bean is reused for both ids. List.remove(Object) drops only the first element that
     * FaceItemBean's equals treats as equal to the probe, so each id is removed at most once.
     */
    private void removeBlacklistedItems(List<FaceItemBean> list)
    {
        FaceItemBean item = new FaceItemBean();
        item.id = "300145_1";
        list.remove(item);
        item.id = "300117_1";
        list.remove(item);
    }

    // 贴纸显示隐藏
    public void animateTabBar(final boolean show)
    {
        // Showing slides the layout up from its measured height to 0 and fades alpha through 0,
        // 0.5 and 1 over 200 ms. Hiding runs the reverse in 100 ms. If the layout has not been
        // measured, its height is 0 and only the fade is visible.
        AnimatorSet set = new AnimatorSet();
        if (show)
        {
            tabLayout.setVisibility(View.VISIBLE);
            ObjectAnimator anim = ObjectAnimator.ofFloat(tabLayout, "translationY", tabLayout.getMeasuredHeight(), 0.0F);
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(tabLayout, "alpha", new float[]{0.0F, 0.5F, 1.0F});
            alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    // While the layout is nearly transparent at the start of the show animation, a
                    // layout pass is requested on the root.
                    if (tabLayout.getAlpha() < 0.1F)
                    {
                        tabRootView.requestLayout();
                    }
                }
            });
            set.playTogether(anim, alphaAnim);
            set.setDuration(200L);
            set.start();
        }
        else
        {
            // The layout is made visible for the hide animation too, so the slide-out can be seen
            // if it was INVISIBLE. onAnimationEnd then makes it INVISIBLE again.
            tabLayout.setVisibility(View.VISIBLE);
            set.playTogether(ObjectAnimator.ofFloat(tabLayout, "translationY", 0.0F, tabLayout.getMeasuredHeight()), ObjectAnimator
                    .ofFloat(tabLayout, "alpha", new float[]{1.0F, 0.5F, 0.0F}));
            set.setDuration(100L);
            set.start();
        }
        // The end listener is attached after start(). It still receives onAnimationEnd, because
        // the set runs over later animation frames, and it acts only for a hide.
        set.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animator)
            {
                if (show)
                {
                    return;
                }
                tabLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.tab_blank)
        {
            // Clears the guide's shown item and text, then marks no item selected on the current
            // page. dismissPanel reaches this branch through blankTab.callOnClick.
            clearSelection();
            View curView = fragmentViews.get(slideTabView.getCurrentIndex());
            if (curView instanceof FaceuFragmentView)
            {
                ((FaceuFragmentView) curView).setSelectItemIndex(-1);
            }
        }
        else if (v.getId() == R.id.delete_cancel)
        {
            // Page 0 holds the installed items; cancelling delete mode redraws that grid, unless
            // nothing is installed and page 0 is the empty view.
            View view = fragmentViews.get(0);
            if (view instanceof FaceuFragmentView)
            {
                ((FaceuFragmentView) view).refreshGrid();
            }
        }
    }

    /**
     * Clears the item shown by the guide and its text. hasPendingItem returns false after this,
     * because the text is no longer null.
     */
    protected void clearSelection()
    {
        GuideManager.getInstance().show(null);
        GuideManager.getInstance().setText("");
    }

    public void hide()
    {
        // The root is set to GONE only on a shown-to-hidden change. The hide animation and
        // dismissPanel run on every call.
        if (tabRootView != null && shown)
        {
            tabRootView.setVisibility(View.GONE);
        }
        shown = false;
        animateTabBar(shown);
        dismissPanel();
    }

    public void show()
    {
        // initTabBar would attach a second bar and restart category loading. It runs only when the
        // root view is missing.
        if (tabRootView == null)
        {
            initTabBar();
        }
        if (!shown)
        {
            tabRootView.setVisibility(View.VISIBLE);
        }
        shown = true;
        animateTabBar(shown);
        // Clears the current page's selection, so an item picked before the bar was hidden is not
        // still marked when it reappears.
        refreshSelectedPage();
    }

    protected void refreshSelectedPage()
    {
        int index = slideTabView.getCurrentIndex();
        if (index >= 0 && fragmentViews != null && index < fragmentViews.size())
        {
            View curView = fragmentViews.get(index);
            if (curView instanceof FaceuFragmentView)
            {
                ((FaceuFragmentView) curView).clearSelection();
            }
        }
    }

    public void selectCategory(String cid)
    {
        // The cid is stored before the empty check, so when the categories are not loaded yet,
        // onCategoriesChanged selects it later. In that case the bar is not shown now.
        selectedCid = cid;
        final List<TabCategory> categories = slideTabView.categories;
        if (categories.size() == 0)
        {
            return;
        }
        int index = indexOfCategory(cid, categories);
        if (index != -1)
        {
            slideTabView.setFirstIndex(index);
            slideTabView.invalidate();
        }
        show();
    }

    /**
     * A category with an empty sid matches on its cid, and any other category matches only on its
     * sid. For example, {cid "5", sid ""} matches "5", but {cid "5", sid "77"} matches only "77".
     * Returns -1 when nothing matches.
     */
    private int indexOfCategory(String cid, List<?> categories)
    {
        for (int i = 0; i < categories.size(); i++)
        {
            TabCategory category = (TabCategory) categories.get(i);
            if (TextUtils.isEmpty(category.getSid()) && category.getCid().equals(cid))
            {
                return i;
            }
            if (!TextUtils.isEmpty(category.getSid()) && category.getSid().equals(cid))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true when a panel was open and is now dismissed, so a caller can treat the back action as
     * handled.
     */
    public boolean dismissPanel()
    {
        if (stickerPanel != null)
        {
            // In delete mode only the panel's own hide runs. The method returns true without
            // clearing stickerPanel or updating page 0.
            if (stickerPanel.isDeleting())
            {
                stickerPanel.hide();
                return true;
            }
            // A pending item is one the guide shows that is not installed. Its selection is
            // dropped on every page. Otherwise the shown item is kept in the guide and the guide
            // is disabled.
            if (hasPendingItem())
            {
                blankTab.callOnClick();
                for (View curView : fragmentViews)
                {
                    if (curView instanceof FaceuFragmentView)
                    {
                        ((FaceuFragmentView) curView).setSelectItemIndex(-1);
                    }
                }
            }
            else
            {
                saveCurrentItem();
                GuideManager.getInstance().setEnabled(false);
            }
            // Page 0 is synced to the panel's current list before the panel leaves, so the
            // installed-items page or empty view matches what remains.
            updateEmptyState(stickerPanel.getData());
            stickerPanel.dismiss(container);
            // The reference is dropped after the panel slides out, so the next onListUpdated builds
            // a fresh panel.
            stickerPanel = null;
            return true;
        }
        return false;
    }

    /**
     * Shows the guide's current text again as its item, which keeps the existing selection.
     */
    protected void saveCurrentItem()
    {
        GuideManager.getInstance().show(GuideManager.getInstance().getText());
    }

    /**
     * True only when the guide holds a text and FaceuStickerManager does not report that text as
     * installed. A null text counts as nothing pending.
     */
    protected boolean hasPendingItem()
    {
        return GuideManager.getInstance().getText() != null && !FaceuStickerManager.getInstance().isInstalled(GuideManager.getInstance()
                .getText());
    }

    public boolean isShown()
    {
        return shown;
    }

    /**
     * A null category list is ignored. Otherwise, under the lock, pages are appended or removed
     * from the end until their count equals the category count. Every page is then reset, and a
     * new adapter is set so the pager rebuilds its views.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCategoriesChanged(List<?> categories)
    {
        if (categories == null)
        {
            return;
        }
        synchronized (lock)
        {
            if (fragmentViews == null)
            {
                fragmentViews = new ArrayList<View>();
            }
            int oldSize = fragmentViews.size();
            if (categories.size() > oldSize)
            {
                // Going from 0 pages to 14 categories creates 14 pages, each from
                // createFragmentView, which a subclass can override.
                for (int i = oldSize; i < categories.size(); i++)
                {
                    FaceuFragmentView page = createFragmentView();
                    fragmentViews.add(page);
                }
            }
            else if (categories.size() < oldSize)
            {
                // Going from 5 pages to 3 categories runs this loop twice, removing the last page
                // each time and leaving 3.
                for (int i = oldSize; i > categories.size(); i--)
                {
                    // Shrinking drops pages from the end, so page 0 (the installed-items page or
                    // its empty view) stays; the remaining pages are reset so each reloads its own
                    // category.
                    fragmentViews.remove(fragmentViews.size() - 1);
                }
            }
            for (View curView : fragmentViews)
            {
                if (curView instanceof FaceuFragmentView)
                {
                    ((FaceuFragmentView) curView).resetTab();
                }
            }
        }
        // After the locked block, fragmentViews.size() equals categories.size(). The index checks
        // below use that equality when reading a category by its page index.
        pagerAdapter = new MyPagerAdapter(fragmentViews);
        viewPager.setAdapter(pagerAdapter);
        // With no remembered cid, page 1 (the first page after page 0) is selected, but only when
        // a second page exists. A remembered cid that does not match any category leaves the
        // selection unchanged.
        if (TextUtils.isEmpty(selectedCid))
        {
            if (fragmentViews.size() > 1)
            {
                viewPager.setCurrentItem(1);
                selectTab((TabCategory) categories.get(1));
                slideTabView.setFirstIndex(1);
            }
        }
        else
        {
            int index = indexOfCategory(selectedCid, categories);
            if (index != -1)
            {
                slideTabView.setFirstIndex(index);
                selectTab((TabCategory) categories.get(index));
            }
        }
        // The pager is bound to the tab view only after the adapter and first index are set.
        slideTabView.bindViewPager(viewPager);
    }

    protected FaceuFragmentView createFragmentView()
    {
        // Registers this controller as the new page's listener, so that page's callbacks reach the
        // methods below.
        return new FaceuFragmentView(context).setListener(this);
    }

    @Override
    public void onPageChanged(int position, Object category)
    {
        // Page changes only update the guide's hint to the new category's cid.
        selectTab((TabCategory) category);
    }

    protected void selectTab(TabCategory category)
    {
        GuideManager.getInstance().setHint(category.getCid());
    }

    /**
     * The "-1" category always goes to page 0, whatever tab says. An empty list puts an EmptyView
     * in place of page 0, once, since a non-null emptyView blocks a repeat. A non-empty list
     * brings back a page and fills it.
     */
    @Override
    public void onLoadItems(Object category, final int tab, List<?> list)
    {
        TabCategory tabCategory = (TabCategory) category;
        if (tabCategory.getCid().equalsIgnoreCase("-1"))
        {
            synchronized (lock)
            {
                if (list == null || list.size() == 0)
                {
                    if (emptyView == null)
                    {
                        emptyView = new EmptyView(context);
                        emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                        emptyView.setMargins(0, ScreenUtils.getAvailableHeight(context, false) / 4, 0, 0);
                        fragmentViews.remove(0);
                        fragmentViews.add(0, emptyView);
                        pagerAdapter.setViewList(fragmentViews);
                        // Setting the adapter again makes the pager build its views afresh, which
                        // shows the replaced page 0.
                        viewPager.setAdapter(pagerAdapter);
                    }
                    return;
                }
                if (emptyView != null)
                {
                    fragmentViews.remove(0);
                    fragmentViews.add(0, createFragmentView());
                    pagerAdapter.setViewList(fragmentViews);
                    emptyView = null;
                    viewPager.setAdapter(pagerAdapter);
                }
                pushItemsToTab(tab, tabCategory, list);
            }
        }
        else
        {
            // Other categories show the given list at once, then may start a network fetch that
            // replaces it when it arrives.
            pushItemsToTab(tab, tabCategory, list);
            loadTabItems(tab, tabCategory);
        }
    }

    /**
     * Nothing is fetched offline. A category with an empty sid, when DeviceUtils.enabled is false,
     * uses the plain list keyed "sticker" + cid. Any other category is keyed "sticker_os" + sid,
     * and sid "-2" selects the hot list. For example, cid "9" with an empty sid checks "sticker9".
     */
    protected void loadTabItems(int tab, TabCategory category)
    {
        if (NetworkUtils.isNetworkAvailable(context))
        {
            if (!DeviceUtils.enabled && TextUtils.isEmpty(category.getSid()))
            {
                if (!TabImageCache.getInstance().isLoaded("sticker" + category.getCid()))
                {
                    loadFaceuList(tab, category);
                }
            }
            else
            {
                if (!TabImageCache.getInstance().isLoaded("sticker_os" + category.getSid()))
                {
                    if ("-2".equalsIgnoreCase(category.getSid()))
                    {
                        loadOsStickers(tab, category);
                    }
                    else
                    {
                        loadStickerImages(tab, category);
                    }
                }
            }
        }
    }

    /**
     * The sid is added to pendingIds before the fetch is queued and removed in both callbacks.
     * Each fetched bean is wrapped alone in a one-element ImageData.
     */
    private void loadOsStickers(final int position, final TabCategory category)
    {
        FaceuStickerManager.getInstance().pendingIds.add(category.getSid());
        ThreadPoolHelper.getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                FaceApi.fetchHotItems(AppConfig.stickerCategory, new FaceApi.FaceListCallback<FaceItemBean>()
                {
                    @Override
                    public void onSuccess(String msg, final List<FaceItemBean> lists, int totalCount)
                    {
                        FaceuStickerManager.getInstance().pendingIds.remove(category.getSid());
                        TabImageCache.getInstance().markLoaded("sticker_os" + category.getSid(), true);
                        final List<ImageData> list = new ArrayList<ImageData>();
                        for (int i = 0; i < lists.size(); i++)
                        {
                            ImageData imageData = new ImageData();
                            FaceItemBean image = lists.get(i);
                            imageData.setItemData(new FaceItemBean[]{image});
                            list.add(imageData);
                        }
                        // The push to the page is posted to the main looper, because it touches
                        // views. The cache write that follows runs on the callback's own thread.
                        new Handler(context.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                pushItemsToTab(position, category, list);
                            }
                        });
                        FaceApi.saveCachedImages(context, category.getSid(), true, list, "faceu_os_tab");
                    }

                    @Override
                    public void onError(String error)
                    {
                        Log.e("FaceUController", "faceuos hot image size fail" + category.getSid());
                        FaceuStickerManager.getInstance().pendingIds.remove(category.getSid());
                    }
                }, 100);
            }
        });
    }

    /**
     * Same flow as loadOsStickers, but it fetches the items of this sid.
     */
    private void loadStickerImages(final int position, final TabCategory category)
    {
        FaceuStickerManager.getInstance().pendingIds.add(category.getSid());
        // Writes false to the redP key of this tab before fetching. Category merges read this key,
        // so the tab's redP comes back false from then on.
        PrefsManager.getInstance(context).putBoolean("key_cache_item_count_" + category.getCid() + category.getSid(), false, PrefsManager
                .PrefsType.CACHE);
        ThreadPoolHelper.getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                FaceApi.fetchItems(category.getSid(), true, new FaceApi.FaceListCallback<FaceItemBean>()
                {
                    @Override
                    public void onSuccess(String msg, final List<FaceItemBean> lists, int totalCount)
                    {
                        FaceuStickerManager.getInstance().pendingIds.remove(category.getSid());
                        TabImageCache.getInstance().markLoaded("sticker_os" + category.getSid(), true);
                        final List<ImageData> list = new ArrayList<ImageData>();
                        for (int i = 0; i < lists.size(); i++)
                        {
                            ImageData imageData = new ImageData();
                            FaceItemBean image = lists.get(i);
                            imageData.setItemData(new FaceItemBean[]{image});
                            list.add(imageData);
                        }
                        new Handler(context.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                pushItemsToTab(position, category, list);
                            }
                        });

                        FaceApi.saveCachedImages(context, category.getSid(), true, list, "faceu_os_tab");
                    }

                    @Override
                    public void onError(String error)
                    {
                        Log.e("FaceUController", "faceuos image size fail");
                        FaceuStickerManager.getInstance().pendingIds.remove(category.getSid());
                    }
                }, 50);
            }
        });
    }

    /**
     * Unlike the second-tab loaders, this one keys pendingIds and the loaded flag by cid. It also
     * caches under "faceu_tab" with false as the flag.
     */
    private void loadFaceuList(final int position, final TabCategory category)
    {
        FaceuStickerManager.getInstance().pendingIds.add(category.getCid());
        ThreadPoolHelper.getExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                FaceuListManager.getInstance(context.getApplicationContext()).asyncGetFaceuList(category.getCid(), new GetListCallBack()
                {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void success(String tabId, final List list)
                    {
                        Log.e("FaceUController", "faceu item success " + category.getCid());
                        FaceuStickerManager.getInstance().pendingIds.remove(category.getCid());
                        TabImageCache.getInstance().markLoaded("sticker" + category.getCid(), true);
                        // Filtered ids are removed before wrapping, so they reach neither the page
                        // nor the cache.
                        removeBlacklistedItems(list);
                        final List<ImageData> images = new ArrayList<ImageData>();
                        for (int i = 0; i < list.size(); i++)
                        {
                            ImageData imageData = new ImageData();
                            FaceItemBean image = (FaceItemBean) list.get(i);
                            imageData.setItemData(new FaceItemBean[]{image});
                            images.add(imageData);
                        }
                        new Handler(context.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                pushItemsToTab(position, category, images);
                            }
                        });
                        FaceApi.saveCachedImages(context, category.getCid(), false, images, "faceu_tab");
                    }

                    @Override
                    public void failed(String tabId)
                    {
                        Log.e("FaceUController", "faceu item fail " + category.getCid());
                        FaceuStickerManager.getInstance().pendingIds.remove(category.getCid());
                        if (fragmentViews == null)
                        {
                            return;
                        }
                        if (position >= 0 && position < fragmentViews.size())
                        {
                            View curView = fragmentViews.get(position);
                            if (curView instanceof FaceuFragmentView)
                            {
                                ((FaceuFragmentView) curView).resetTab();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The position comes from an earlier request, and pages may have been rebuilt since then.
     * Under the lock, an out-of-range index is dropped, and an EmptyView at that index is skipped.
     */
    protected void pushItemsToTab(int tab, TabCategory category, List list)
    {
        synchronized (lock)
        {
            if (fragmentViews == null)
            {
                return;
            }
            if (tab < 0 || tab >= fragmentViews.size())
            {
                return;
            }
            View curView = fragmentViews.get(tab);
            if (curView instanceof FaceuFragmentView)
            {
                FaceuFragmentView moveFile = (FaceuFragmentView) curView;
                // Any selection is cleared before the new list is shown.
                moveFile.setSelectItemIndex(-1);
                moveFile.showCategory(category, list);
            }
        }
    }

    /**
     * Work is posted to the main looper because it changes views. The panel gets the new list only
     * if it is still open, and page 0 is synced either way.
     */
    @Override
    public synchronized void onListSaved(final List items)
    {
        new Handler(context.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (stickerPanel != null)
                {
                    stickerPanel.setData(items);
                }
                updateEmptyState(items);
            }
        });
    }

    /**
     * Only a page after page 0 that currently exists receives the added item. Index 0 and indexes
     * outside the page list are ignored.
     */
    @Override
    public synchronized void onItemAdded(ImageData<FaceItemBean> imageData)
    {
        int index = slideTabView.getCurrentIndex();
        if (index < 1 || index >= fragmentViews.size())
        {
            return;
        }
        View curView = fragmentViews.get(index);
        if (curView instanceof FaceuFragmentView)
        {
            ((FaceuFragmentView) curView).updatePosition(imageData);
        }
    }

    /**
     * Same filtering as onItemAdded. The current page refreshes the removed item.
     */
    @Override
    public synchronized void onItemRemoved(ImageData<FaceItemBean> info)
    {
        int index = slideTabView.getCurrentIndex();
        if (index < 1 || index >= fragmentViews.size())
        {
            return;
        }
        View curView = fragmentViews.get(index);
        if (curView instanceof FaceuFragmentView)
        {
            ((FaceuFragmentView) curView).refreshItem(info);
        }
    }

    /**
     * Four cases. An EmptyView with no items stays. An EmptyView with items becomes a new page
     * showing "-1". A page with no items becomes an EmptyView. A page with items is refilled, but
     * only after that page has loaded its tab.
     */
    private void updateEmptyState(List items)
    {
        synchronized (lock)
        {
            View view = fragmentViews.get(0);
            if (view instanceof EmptyView)
            {
                if (items == null || items.size() <= 0)
                {
                    return;
                }
                else
                {
                    fragmentViews.remove(0);
                    FaceuFragmentView fragment = createFragmentView();
                    fragmentViews.add(0, fragment);
                    emptyView = null;
                    pagerAdapter.setViewList(fragmentViews);
                    viewPager.setAdapter(pagerAdapter);
                    // Setting the adapter again can move the pager off its page, so the current
                    // tab index is restored before the new page is filled.
                    viewPager.setCurrentItem(slideTabView.getCurrentIndex());
                    fragment.showCategoryById("-1", items);
                }
            }
            else if (view instanceof FaceuFragmentView)
            {
                if (items == null || items.size() == 0)
                {
                    fragmentViews.remove(0);
                    emptyView = new EmptyView(context);
                    emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                    emptyView.setMargins(0, ScreenUtils.getAvailableHeight(context, false) / 4, 0, 0);
                    fragmentViews.add(0, emptyView);
                    pagerAdapter.setViewList(fragmentViews);
                    viewPager.setAdapter(pagerAdapter);
                }
                else
                {
                    FaceuFragmentView fragment = (FaceuFragmentView) view;
                    if (!fragment.isTabLoaded())
                    {
                        // A page that has not loaded its tab yet is left alone here.
                        return;
                    }
                    fragment.showCategoryById("-1", items);
                }
            }
        }
    }

    /**
     * A panel is built only when none is open. While one exists, later calls, and their lists, are
     * ignored. The guide's item is cleared and the guide enabled before the panel is shown with
     * the recent list.
     */
    @Override
    public void onListUpdated(List recent)
    {
        if (stickerPanel == null)
        {
            GuideManager.getInstance().show(null);
            GuideManager.getInstance().setEnabled(true);
            stickerPanel = new ItemListController(context);
            stickerPanel.show(container);
            stickerPanel.setData(recent);
            stickerPanel.setListener(new BaseVideoHolder.ItemCallback()
            {
                @Override
                public void onDeleteClick()
                {
                    dismissPanel();
                }

                @Override
                public void onDeleted(Object... selectedObjects)
                {
                    // For each selected item, its directory under the face effect dir, named by
                    // id_ct, is deleted and the item is unregistered as installed. The panel's
                    // list is then saved as the "-1" cache on a worker thread.
                    if (selectedObjects == null)
                    {
                        return;
                    }
                    for (int i = 0; i < selectedObjects.length; i++)
                    {
                        FaceItemBean data = (FaceItemBean) ((ImageData) selectedObjects[i]).getItemData()[0];
                        ImageFileUtils.deletePath(ModelCopier.getFaceEffDir(context) + "/" + data.getId_ct());
                        FaceuStickerManager.getInstance().removeInstalled(data.getId_ct());
                    }
                    final BaseVideoHolder panel = stickerPanel;
                    ThreadPoolHelper.getExecutor().execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs later on a worker thread and reads the panel captured above, so
                            // the save still works after dismissPanel clears stickerPanel.
                            FaceApi.saveCachedImages(context, "-1", true, panel.getData(), "faceu_os_tab");
                        }
                    });
                }
            });
        }
    }

    /**
     * Selecting a face has no effect in this controller.
     */
    @Override
    public void onFaceSelected(FaceItemBean info)
    {
    }
}
