/*
 * Drives the online video gallery: a horizontal tab strip and a paging view with one page per tab
 * category. loadTabs starts with a single mine tab, then fetches categories asynchronously and
 * rebuilds the tabs as mine, hot and the fetched ones, growing the page list to match. Selecting a
 * page clears its badge, and when scrolling settles on a new page its items are fetched on a
 * worker thread. Page 0 holds the user's own items and switches between a list and an empty view.
 * A static weak listener forwards fragment callbacks to this controller, including those for an
 * overlay used to delete saved items.
 */
package com.syronix.android.moji.pics;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syronix.android.aivideo.R;
import com.syronix.android.aivideo.VideoTabManager;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.activity.sub.VideoGalleryActivity;
import com.syronix.android.moji.cache.FaceApi;
import com.syronix.android.moji.cache.TabImageCache;
import com.syronix.android.moji.dialog.BaseVideoHolder;
import com.syronix.android.moji.dialog.MyVideoEmptyItem;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.FontUtils;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.TabTitleHelper;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.model.EmptyView;
import com.syronix.android.moji.model.ImageData;
import com.syronix.android.moji.model.MyPagerAdapter;
import com.syronix.android.moji.model.VideoOnlineEmptyView;
import com.syronix.android.moji.view.recycler.BaseRecyclerAdapter;
import com.syronix.android.moji.view.recycler.RecyclerViewHolder;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoOnlineTabController implements ViewPager.OnPageChangeListener {

    /**
     * One static instance is shared by every fragment as its data-change listener. bind points it
     * at the newest controller, and the weak reference keeps the static field from holding a
     * controller alive. Callbacks that arrive after the controller is collected return early.
     */
    private static class WeakTabListener implements VideoOnlineFragment.DataChangeListener {

        private static WeakTabListener INSTANCE = new WeakTabListener();

        private WeakReference<VideoOnlineTabController> ref;

        public void bind(VideoOnlineTabController frag) {
            unbind();
            ref = new WeakReference<>(frag);
        }

        public void unbind() {
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public synchronized void onListUpdated(final List list) {
            // List updates may arrive off the main thread, so the overlay and page 0 are updated
            // in a runnable posted to the main looper.
            final VideoOnlineTabController tab = ref.get();
            if (tab == null) return;

            Handler handler = new Handler(tab.context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (tab.overlay != null) {
                        tab.overlay.setData(list);
                    }
                    tab.updateFragments(list);
                }
            });
        }

        @Override
        public void onItemProgress(ImageData<FaceItemBean> itemData) {
            VideoOnlineTabController tab = ref.get();
            if (tab == null) return;

            // Progress goes only to the current page and never to page 0, and the view there is
            // cast to VideoOnlineFragment. Unlike list updates, this runs on the caller's thread.
            if (tab.currentPage >= 1 && tab.currentPage < tab.fragmentViews.size()) {
                VideoOnlineFragment fragment = (VideoOnlineFragment) tab.fragmentViews.get(tab.currentPage);
                fragment.updateProgress(itemData);
            }
        }

        @Override
        public void onItemReset(ImageData<FaceItemBean> itemData) {
            VideoOnlineTabController tab = ref.get();
            if (tab == null) return;

            if (tab.currentPage >= 1 && tab.currentPage < tab.fragmentViews.size()) {
                VideoOnlineFragment fragment = (VideoOnlineFragment) tab.fragmentViews.get(tab.currentPage);
                fragment.resetProgress(itemData);
            }
        }

        @Override
        public void onListRefresh(final List items) {
            final VideoOnlineTabController tab = ref.get();
            if (tab == null) return;

            // Only a refresh with no overlay showing opens one; while an overlay is up, later
            // refreshes are ignored. The context must be a VideoGalleryActivity to supply the
            // layout the overlay is added to.
            if (tab.overlay == null) {
                ViewGroup root = ((VideoGalleryActivity) tab.context).getGalleryLayout();

                tab.overlay = new MyVideoEmptyItem(tab.context, tab.emptyClickListener);
                tab.overlay.show(root);
                tab.overlay.setData(items);

                tab.overlay.setListener(new BaseVideoHolder.ItemCallback() {
                    @Override
                    public void onDeleteClick() {
                        tab.closeOverlay();
                    }

                    @Override
                    public void onDeleted(Object... objects) {
                        if (objects == null) {
                            return;
                        }
                        // For each deleted entry, the first element of its item data is taken as a
                        // FaceItemBean. Its id_ct names both the folder deleted under the video
                        // directory and the name removed from the tab manager.
                        for (int i = 0; i < objects.length; i++) {
                            ImageData data = (ImageData) objects[i];
                            FaceItemBean itemData = (FaceItemBean) data.getItemData()[0];
                            ImageFileUtils.deletePath(ModelCopier.getVideoDir(tab.context) + "/" + itemData.getId_ct());
                            VideoTabManager.getInstance().removeName(itemData.getId_ct());
                        }
                        // The cache is rewritten off the main thread from the overlay's current
                        // items. The items are copied here, so the overlay may be closed (or its
                        // list changed) before the task runs.
                        final List savedItems = new ArrayList(tab.overlay.getData());
                        ThreadPoolHelper.getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                FaceApi.saveCachedImages(tab.context, "-1", true, savedItems, "video_tab");
                            }
                        });
                    }
                });
            }
        }
    }

    private Context context;

    private View rootView;

    private RecyclerView tabRecycler;

    private BaseRecyclerAdapter<TabCategory> tabAdapter;

    private NestedScrollViewPager viewPager;

    private List<TabCategory> tabs;

    private List<View> fragmentViews;

    private VideoOnlineFragment.PlayListener listener;

    private MyPagerAdapter pagerAdapter;

    /**
     * Set by the first loadTabs call so that later calls do nothing.
     */
    private boolean started;

    /**
     * Guards changes to fragmentViews made by page loading and by list updates.
     */
    private Object lock = new Object();

    /**
     * Last page reported by onPageSelected. Progress callbacks and the scroll-settle load read it.
     */
    private int currentPage;
    /**
     * Non-null only while the deletion overlay is shown; closeOverlay clears it.
     */
    private BaseVideoHolder overlay;
    /**
     * Page on which scrolling last settled. Starting at -1 makes the first settle on any page load
     * that page.
     */
    private int lastSettledPage = -1;

    /**
     * Used by the empty page. Calling onPageSelected(1) first sets the tab adapter's selection,
     * and that selection then becomes the pager target. It acts only when there are at least two
     * pages.
     */
    private VideoOnlineEmptyView.ClickListener emptyClickListener = new VideoOnlineEmptyView.ClickListener() {
        @Override
        public void onclick() {
            //select the second tab
            if (pagerAdapter.getCount() > 1) {
                VideoOnlineTabController.this.onPageSelected(1);
                viewPager.setCurrentItem(tabAdapter.getSelectedPosition());
            }
        }
    };

    /**
     * Inflates the layout without a parent and rebinds the shared listener to this controller, so
     * an older controller stops receiving callbacks.
     */
    public VideoOnlineTabController(final Context context, VideoOnlineFragment.PlayListener iListener) {
        this.context = context;
        this.listener = iListener;

        rootView = LayoutInflater.from(context).inflate(R.layout.video_online_layout, null);

        WeakTabListener.INSTANCE.bind(this);
    }

    /**
     * Runs once and must run before any page exists. Until the category fetch finishes, only the
     * mine tab exists and no pages are created.
     */
    public void loadTabs() {
        if (started) return;

        started = true;

        tabRecycler = rootView.findViewById(R.id.video_online_tabs);
        tabs = new ArrayList<>();
        addMineTab();

        tabAdapter = new BaseRecyclerAdapter<TabCategory>(context, tabs) {
            @Override
            public int getLayoutId() {
                return 0;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createItemHolder(parent, viewType);
            }

            // Tab views are built in code. Child 0 is the title and child 1 is the badge dot, an
            // order onBindItem relies on.
            @Override
            public RecyclerViewHolder createItemHolder(ViewGroup parent, int viewType) {
                FrameLayout tabLayout = new FrameLayout(context);
                tabLayout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));

                TextView textView = new TextView(context);
                FontUtils.applyFont(textView);
                FrameLayout.LayoutParams textLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                textLP.leftMargin = ImageFileUtils.dpToPx(context, 12);
                textLP.rightMargin = ImageFileUtils.dpToPx(context, 12);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setLayoutParams(textLP);

                // The touch area is the text view's hit rect widened by its margins (12dp left and
                // right), set on the parent RecyclerView.
                Rect rect = new Rect();
                textView.getHitRect(rect);
                rect.top -= textLP.topMargin;
                rect.bottom += textLP.bottomMargin;
                rect.left -= textLP.leftMargin;
                rect.right += textLP.rightMargin;
                parent.setTouchDelegate(new TouchDelegate(rect, textView));

                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.aiphoto_badge_icon);
                FrameLayout.LayoutParams imgLP = new FrameLayout.LayoutParams(ImageFileUtils.dpToPx(context, 6), ImageFileUtils.dpToPx(context, 6));
                imgLP.gravity = Gravity.END | Gravity.TOP;
                imageView.setLayoutParams(imgLP);
                imageView.setVisibility(View.INVISIBLE);

                tabLayout.addView(textView);
                tabLayout.addView(imageView);

                return new RecyclerViewHolder(tabLayout);
            }

            @Override
            public void onBindItem(RecyclerViewHolder holder, int position) {
                TabCategory category = data.get(position);

                FrameLayout frame = (FrameLayout) holder.getView();
                TextView textView = (TextView) frame.getChildAt(0);
                textView.setTextSize(14);
                textView.setText(category.getTitle());

                // The selected tab's title is pink and the others are grey. The badge shows while
                // redP is set.
                if (selectedPosition == position) {
                    textView.setTextColor(context.getColor(R.color.color_design_pink));
                } else {
                    textView.setTextColor(Color.parseColor("#4A4A4A"));
                }

                ImageView imageView = (ImageView) frame.getChildAt(1);

                if (category.redP) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        };

        tabAdapter.setListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Clicks outside the current tab list are ignored. The check holds the tabs lock
                // because the list is also replaced under that lock.
                synchronized (tabs) {
                    if (position < 0 || position >= tabs.size()) return;
                }

                viewPager.setCurrentItem(position);
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        tabRecycler.setLayoutManager(manager);
        tabRecycler.setAdapter(tabAdapter);

        //init view pager
        viewPager = rootView.findViewById(R.id.video_online_vp);
        // Page changes drive tab selection, badge clearing and lazy loading through the listener
        // methods below.
        viewPager.setOnPageChangeListener(this);

        //load tab categories
        TabImageCache.getInstance().loadTabCategories(this.context, AppConfig.videoCategory, new TabImageCache.TabCallback() {
            @Override
            public void onLoaded(boolean fromRemote, final List<TabCategory> oldCategories) {
                //fetch the categories again; unknown ones get a badge
                TabImageCache.getInstance().loadCategoryImages(context, AppConfig.videoCategory, new TabImageCache.ListCallback<TabCategory>() {
                    @Override
                    public void onLoaded(final List<TabCategory> newCategories, final boolean fromRemote) {
                        TabTitleHelper.localizeTitles(newCategories);

                        // Badges carry over for categories already known, matched with indexOf and
                        // so by equals, and are set for new ones. For example, with old {A, B} and
                        // new {B, C}, B keeps its flag and C gets a badge.
                        for (TabCategory category : newCategories) {
                            int index = oldCategories.indexOf(category);
                            if (index >= 0) {
                                category.redP = oldCategories.get(index).redP;
                            } else {
                                category.redP = true;
                            }
                        }

                        Handler handler = new Handler(context.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Tabs are rebuilt in a fixed order: mine at 0, hot at 1, then the
                                // fetched categories. This matches the page indices that
                                // showFragments creates from this list.
                                synchronized (tabs) {
                                    tabs.clear();
                                    addMineTab();
                                    tabs.add(VideoTabManager.createHotTab(context));
                                    tabs.addAll(newCategories);
                                }
                                tabAdapter.notifyDataSetChanged();
                                showFragments(tabs);

                                // For a non-remote result with more than the mine tab, the pager
                                // opens on page 1 and that page's content is loaded at once.
                                if (tabs.size() > 1 && !fromRemote) {
                                    viewPager.setCurrentItem(1);
                                    loadFragment(1);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        Handler handler = new Handler(context.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }, "video_tab");
            }

        }, "video_tab");
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Inserting at index 0 keeps the mine tab, with sid -1, first.
     */
    private void addMineTab() {
        TabCategory mine = new TabCategory();
        mine.setSid("-1");
        mine.setTitle(context.getString(R.string.faceu_tab_mine));
        tabs.add(0, mine);
    }

    /**
     * Existing pages are kept by index, and only new indices get a fragment built from that tab's
     * sid and wired to the shared listener. For example, 1 page and 4 tabs adds pages 1 to 3.
     * Shrinking drops pages from the end. The adapter is created on the first call and refreshed
     * on later ones.
     */
    private void showFragments(final List tabs) {
        if (tabs == null) return;

        if (fragmentViews == null) {
            fragmentViews = new ArrayList<>();
        }

        int cnt = fragmentViews.size();
        if (tabs.size() > cnt) {
            for (int i = cnt; i < tabs.size(); i++) {
                TabCategory tab = (TabCategory) tabs.get(i);
                VideoOnlineFragment of = new VideoOnlineFragment(context, listener);
                of.setVideoClassification(tab.getSid());
                of.setDataChangeListener(WeakTabListener.INSTANCE);
                fragmentViews.add(of);
            }
        } else if (tabs.size() < cnt) {
            // Extra pages are dropped from the end until the counts match. For example, going
            // from 5 pages to 3 tabs removes the last two pages.
            for (int i = cnt; i > tabs.size(); i--) {
                fragmentViews.remove(fragmentViews.size() - 1);
            }
        }

        if (pagerAdapter == null) {
            pagerAdapter = new MyPagerAdapter(fragmentViews);
            viewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.setViewList(fragmentViews);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Records the page for the settle-time load and marks its tab as seen and selected.
        currentPage = position;
        markTabSeen(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Loads only when the pager is idle on a page other than the last settled one. A swipe
        // away from page 2 that springs back to page 2 fetches nothing.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (lastSettledPage == currentPage) {
                return;
            }

            lastSettledPage = currentPage;
            loadFragment(currentPage);
        }
    }

    /**
     * A position past the end of the tab list skips the badge but still updates the selection.
     */
    private void markTabSeen(final int position) {
        if (position < tabs.size()) {
            TabCategory tab = tabs.get(position);
            tab.redP = false;
        }

        tabAdapter.setSelectedPosition(position);
        tabAdapter.notifyDataSetChanged();
    }

    /**
     * Pages that aren't a VideoOnlineFragment, such as the empty view, are skipped. A fragment
     * that has already loaded only gets postItems(null). Otherwise its tab is read under the tabs
     * lock and its items are fetched on a worker thread.
     */
    private void loadFragment(final int position) {
        if (fragmentViews == null || position >= fragmentViews.size()) return;

        synchronized (lock) {
            View currentView = fragmentViews.get(position);
            if (currentView instanceof VideoOnlineFragment) {
                final VideoOnlineFragment fragment = (VideoOnlineFragment) currentView;
                if (fragment.isLoaded()) {
                    fragment.postItems(null);
                    return;
                }

                final TabCategory category;
                synchronized (tabs) {
                    category = tabs.get(position);
                }

                ThreadPoolHelper.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // A category whose cid is -2 is loaded from the hot list. Every other tab
                        // is loaded by its sid, after its cached item-count preference, keyed by
                        // cid plus sid, is set to false.
                        if ("-2".equalsIgnoreCase(category.getCid())) {
                            //hot faces
                            TabImageCache.getInstance().loadHotFaceImages(context, AppConfig.videoCategory, false, new TabImageCache.ListCallback() {
                                @Override
                                public void onLoaded(List data, boolean fromRemote) {
                                    fragment.loadItems(data);
                                }

                                @Override
                                public void onFailed() {
                                    Handler handler = new Handler(context.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }, "video_tab");
                        } else {
                            //other faces
                            PrefsManager.getInstance(context).putBoolean("key_cache_item_count_" + category.getCid() + category.getSid(), false, PrefsManager.PrefsType.CACHE);
                            TabImageCache.getInstance().loadFaceImages(context, category.getSid(), true, new TabImageCache.ListCallback() {
                                @Override
                                public void onLoaded(List list, boolean fromRemote) {
                                    // For the mine tab, a non-empty list gets a delete entry at
                                    // index 0. An empty list makes page 0 become the empty view on
                                    // the main thread, and the adapter is set again so the pager
                                    // rebuilds its pages.
                                    if ("-1".equalsIgnoreCase(category.getSid())) {
                                        if (list != null) {
                                            if (list.size() > 0) {
                                                list.add(0, VideoTabManager.createDeleteItem(context));
                                            } else {
                                                synchronized (lock) {
                                                    Handler handler = new Handler(context.getMainLooper());
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            fragmentViews.remove(0);
                                                            fragmentViews.add(0, new VideoOnlineEmptyView(context, emptyClickListener));
                                                            pagerAdapter.setViewList(fragmentViews);
                                                            viewPager.setAdapter(pagerAdapter);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                    // Every result, including an empty or null list, is still
                                    // passed to the fragment.
                                    fragment.loadItems(list);
                                }

                                @Override
                                public void onFailed() {
                                    Handler handler = new Handler(context.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }, "video_tab");
                        }
                    }
                });
            }
        }
    }

    /**
     * Touches page 0 only. If a fragment is there and there are no items, it is swapped for the
     * empty view. If there are items, a delete entry is added to the front of the caller's own
     * list, which is passed on only if the fragment has loaded before. If an empty view is there
     * and items exist, it is replaced by a new fragment that gets the list at once.
     */
    private void updateFragments(List items) {
        synchronized (lock) {
            if (fragmentViews == null || fragmentViews.size() <= 0) {
                return;
            }

            View currentView = fragmentViews.get(0);
            if (currentView instanceof VideoOnlineFragment) {
                if (items == null || items.size() <= 0) {
                    fragmentViews.remove(0);
                    fragmentViews.add(0, new VideoOnlineEmptyView(context, emptyClickListener));
                    pagerAdapter.setViewList(fragmentViews);
                    viewPager.setAdapter(pagerAdapter);
                    return;
                }

                VideoOnlineFragment fragment = (VideoOnlineFragment) currentView;

                items.add(0, VideoTabManager.createDeleteItem(context));
                if (fragment.isLoaded()) {
                    fragment.loadItems(items);
                }
            } else if (currentView instanceof EmptyView) {
                if (items == null || items.size() <= 0) {
                    return;
                }
                VideoOnlineFragment fragment = new VideoOnlineFragment(context, listener).setDataChangeListener(WeakTabListener.INSTANCE);
                fragmentViews.remove(0);
                fragmentViews.add(0, fragment);
                pagerAdapter.setViewList(fragmentViews);
                viewPager.setAdapter(pagerAdapter);
                // Setting the adapter again can move the pager back to the start, so the selected
                // tab's page is set again.
                viewPager.setCurrentItem(tabAdapter.getSelectedPosition());

                items.add(0, VideoTabManager.createDeleteItem(context));
                fragment.loadItems(items);
            }
        }
    }

    /**
     * While the overlay is up, back is consumed: it hides the overlay during a deletion and closes
     * it otherwise. Returns false when there is no overlay so the caller can handle back.
     */
    public boolean onBackPressed() {
        if (overlay != null) {
            if (overlay.isDeleting()) {
                overlay.hide();
            } else {
                closeOverlay();
            }
            return true;
        }

        return false;
    }

    /**
     * Page 0 is refreshed from the overlay's remaining items before the overlay is dismissed. The
     * overlay must be non-null here, and clearing it lets the next refresh open a new one.
     */
    private void closeOverlay() {
        updateFragments(overlay.getData());

        ViewGroup parent = ((VideoGalleryActivity) context).getGalleryLayout();
        overlay.dismiss(parent);
        overlay = null;
    }

    /**
     * Clears the tabs and pages. It unbinds the shared listener only if it still points at this
     * controller, so a newer controller's binding survives.
     */
    public void release() {
        if (tabs != null) {
            tabs.clear();
        }

        if (fragmentViews != null) {
            fragmentViews.clear();
        }

        VideoOnlineTabController tab = WeakTabListener.INSTANCE.ref.get();
        if (tab != null) {
            if (tab == this) {
                WeakTabListener.INSTANCE.unbind();
            }
        }
    }
}
