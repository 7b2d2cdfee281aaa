/*
 * Builds sticker tab lists and item lists from cached FaceApi data and reports them through one of
 * two callback interfaces, chosen by the constructor used. load runs synchronously on the caller's
 * thread. loadItem runs on the ThreadPoolHelper executor, so item results reach the tab callback
 * on a worker thread, while the network-error toast is posted to the main looper. onImage forwards
 * to the image callback, so it depends on the constructor that takes an ImageDataCallback.
 */
package com.syronix.android.moji.faceu.model;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.syronix.android.common.R;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.cache.FaceApi;
import com.syronix.android.moji.faceu.FaceuStickerManager;
import com.syronix.android.moji.image.DeviceUtils;
import com.syronix.android.moji.image.NetworkUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.model.ImageData;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;

import java.util.ArrayList;
import java.util.List;

public class FaceuDataLoader<T> implements FaceuLoader<T> {

    public interface ImageDataCallback<T> {
        void onImageResult(ImageData imageData, boolean isAILens);
    }

    public interface TabListCallback<T> {
        void onTabsLoaded(List<T> itemList);

        void onItemsLoaded(T category, List<T> itemList);

        void onItemEmpty(T category);
    }

    /**
     * Only one of these two callbacks is set, depending on the constructor that was called.
     */
    private ImageDataCallback callback = null;
    private TabListCallback tabCallback = null;

    private Context context = null;

    public FaceuDataLoader(ImageDataCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public FaceuDataLoader(TabListCallback tabCallback, Context context) {
        this.tabCallback = tabCallback;
        this.context = context;
    }

    @Override
    public void load() {
        loadTabs();
    }

    @Override
    public void loadItem(final T category) {
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                dispatchItem(category);
            }
        });
    }

    @Override
    public void onImage(ImageData image) {
        callback.onImageResult(image, false);
    }

    /**
     * Order of tabs: mine, hot, cached os tabs, cached gesture os tabs, then cached faceu tabs,
     * which are added only when DeviceUtils.enabled is false. A null cached list is skipped.
     */
    private void loadTabs() {
        List<TabCategory> categoryList = new ArrayList<>();
        FaceuStickerManager.addMineTab(context, categoryList);
        FaceuStickerManager.addHotTab(context, categoryList);

        // Add os sticker tabs.
        List<TabCategory> osTabList = FaceApi.loadCachedTabs(context, "", "faceu_os_tab");
        if (osTabList != null) {
            for (TabCategory tab: osTabList) {
                // The badge flag comes from a cache preference keyed by cid then sid, and is false
                // when absent. For example, cid "12" and sid "3" read "key_cache_item_count_123".
                tab.redP = PrefsManager.getInstance(context).getBooleanOrDefault(
                        "key_cache_item_count_" + tab.getCid() + tab.getSid(), false, PrefsManager.PrefsType.CACHE);
            }
            categoryList.addAll(osTabList);
        }

        // Add gesture os sticker tabs.
        List<TabCategory> gestureTabList = FaceApi.loadCachedTabs(context, "", "faceu_gesture_os_tab");
        if (gestureTabList != null) {
            for (TabCategory tab: gestureTabList) {
                tab.redP = PrefsManager.getInstance(context).getBooleanOrDefault(
                        "key_cache_item_count_" + tab.getCid() + tab.getSid(), false, PrefsManager.PrefsType.CACHE);
            }
            categoryList.addAll(gestureTabList);
        }

        // Add faceu sticker tabs.
        if(!DeviceUtils.enabled) {
            List<TabCategory> tabList = FaceApi.loadCachedTabs(context, "", "faceu_tab");
            if (tabList != null) {
                categoryList.addAll(tabList);
            }
        }

        tabCallback.onTabsLoaded(categoryList);
    }

    private void dispatchItem(T category) {
        loadItems(category);
    }

    private void loadItems(T category) {
        TabCategory tab = (TabCategory) category;
        List<ImageData<FaceItemBean>> itemList = null;
        // A non-empty sid, or DeviceUtils.enabled, selects the os-tab cache keyed by sid.
        // Otherwise the faceu-tab cache keyed by cid is used. The tab is cast to TabCategory, so T
        // must be TabCategory at run time.
        if(DeviceUtils.enabled || !TextUtils.isEmpty(tab.getSid())) {
            itemList = FaceApi.loadCachedImages(context, tab.getSid(), true, "faceu_os_tab");
        } else {
            itemList = FaceApi.loadCachedImages(context, tab.getCid(), false, "faceu_tab");
        }
        if (itemList != null) {
            tabCallback.onItemsLoaded(category, itemList);
        } else {
            // When the cache is empty: cid "-1" gets an empty list, no network gets a toast plus
            // onItemEmpty, and a cid in pendingIds returns with no callback at all. Any other case
            // gets an empty list.
            if("-1".equalsIgnoreCase(tab.getCid())) {
                tabCallback.onItemsLoaded(category, new ArrayList());
                return;
            }
            if (!NetworkUtils.isNetworkAvailable(context)) {
                showNetworkError();
                tabCallback.onItemEmpty(category);
                return;
            }
            if (FaceuStickerManager.getInstance().pendingIds.contains(tab.getCid())) {
                return;
            }
            List<T> cachedList = new ArrayList<>();
            tabCallback.onItemsLoaded(category, cachedList);
        }
    }

    /**
     * Toasts must be shown from the main thread, and this runs on a pool thread, so the toast is
     * posted to the context's main looper.
     */
    private void showNetworkError() {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
