/*
 * Keeps one process-wide cache of face-swap tab categories and their image items. It serves lists
 * from disk cache first, then refreshes them from the network on the ThreadPoolHelper executor.
 * Most load methods call their ListCallback with the cached list (or an empty one) flagged
 * not-from-net, and then a second time with the fetched list or onFailed. initImageByTab, and
 * loadHotFaceImages when updateCurrent is set, also replace imageList and currentIndex.
 * showNextItem walks imageList in a cycle and passes each item to the NextItemListener. Ordering
 * depends on gender and on whether FaceModelManager contains each item's getId_ct value, and the
 * playback fields are changed under the class lock.
 */
package com.syronix.android.moji.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.image.NetworkUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.model.ImageData;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class TabImageCache {
    private static final String TAG = "c";
    private static TabImageCache instance = null;
    /**
     * Position in imageList of the item showNextItem hands out next; reset to 0 or to a computed
     * position whenever imageList is replaced.
     */
    private int currentIndex;
    /**
     * A value of 1 makes sortByGenderList and reorderAndFindIndex prefer the female lists; every
     * other value prefers the male lists.
     */
    private int gender;
    /**
     * Last tab given to initImageByTab; setGender reloads it when the gender changes, and
     * selectTab does nothing while it is null.
     */
    private TabCategory currentTab;
    private NextItemListener nextItemListener;
    private List<TabCategory> tabs = new ArrayList<TabCategory>();
    /**
     * Playback list read by showNextItem; null until a tab or hot list is applied, and replaced as
     * a whole under the class lock.
     */
    private List<ImageData<FaceItemBean>> imageList;
    /**
     * Keys whose network fetch succeeded in this instance; a key here stops the matching load
     * method from fetching again. Holds bare category ids, "itemCount"-prefixed ids and the
     * "-2"-prefixed hot-list ids.
     */
    private Set<String> loadedKeys = new HashSet<String>();
    /**
     * Same role as loadedKeys, but for secondary fetches made by loadFaceImages with secondary
     * true and by initImageByTab.
     */
    private Set<String> loadedSecondaryKeys = new HashSet<String>();
    /**
     * Id of the item last passed to onItemReady; showNextItem skips an item with this id so one
     * item is not shown twice in a row.
     */
    private String lastItemId;
    /**
     * Main-looper handler that holds this cache only weakly; destroy detaches it and sets it to
     * null.
     */
    private CacheHandler handler = new CacheHandler(this);

    private TabImageCache() {
    }

    /**
     * Lazily creates the single instance, and rechecks inside the class lock so two threads cannot
     * both construct it.
     */
    public static TabImageCache getInstance() {
        if (instance == null) {
            synchronized (TabImageCache.class) {
                if (instance == null) {
                    instance = new TabImageCache();
                }
            }
        }
        return instance;
    }

    /**
     * Called only from destroy; the next getInstance call then builds a fresh instance with empty
     * sets.
     */
    private static void clearInstance() {
        synchronized (TabImageCache.class) {
            instance = null;
        }
    }

    /**
     * Lets callers mark a key as fetched, so the load methods skip the network for it.
     */
    public void markLoaded(String key, boolean secondary) {
        if (secondary) {
            loadedSecondaryKeys.add(key);
        } else {
            loadedKeys.add(key);
        }
    }

    /**
     * Checks both sets, so the result cannot tell a primary key from a secondary key.
     */
    public boolean isLoaded(String key) {
        return loadedKeys.contains(key) || loadedSecondaryKeys.contains(key);
    }

    /**
     * Returns 0 for an empty list; the callers here call it only after checking that the list is
     * not empty.
     */
    private int pickRandomIndex(List list) {
        if (list.size() > 0) {
            return new Random().nextInt(list.size());
        }
        return 0;
    }

    /**
     * A gender change rebuilds imageList from currentTab with index -1, which gives the shuffled
     * gender-sorted order. The method then either starts playback or reports no item.
     */
    public void setGender(Context context, int gender) {
        boolean changed = this.gender != gender;
        this.gender = gender;
        if (changed) {
            selectTab(context, currentTab, -1);
        }
        // Looks at the first entry of imageList, not the current one. When lastItemId is already
        // set, the listener gets onNoItem even though items remain.
        if (imageList != null && imageList.size() > 0 && imageList.get(0) != null) {
            FaceItemBean itemBean = imageList.get(0).getItemData()[0];
            if (lastItemId == null && FaceModelManager.getInstance()
                    .contains(itemBean.getId_ct())) {
                showNextItem(context);
            } else {
                nextItemListener.onNoItem();
            }
        }

        Log.i(TAG, "setGender : " + this.gender);
    }

    public void setNextItemListener(NextItemListener listener) {
        nextItemListener = listener;
    }

    public void setLastItemId(String itemId) {
        this.lastItemId = itemId;
    }

    /**
     * Calls the callback first with the cached tab list (or an empty one), then on an executor
     * thread with the fetched list or onFailed. Unlike the other loaders it fetches on every call,
     * because it consults neither key set.
     */
    public void loadTabs(Context context, final ListCallback callback) {

        List<TabCategory> tabCategories;
        tabCategories = FaceApi.loadCachedTabs(context, "", "swap_tab");

        if (tabCategories != null) {
            if (callback != null) {
                callback.onLoaded(tabCategories, false);
            }
        } else {
            if (callback != null) {
                callback.onLoaded(new ArrayList<TabCategory>(), false);
            }
        }
        // Offline, the second call is onFailed, so a callback always gets two calls here.
        if (NetworkUtils.isNetworkAvailable(context)) {
            final Context context2 = context;
            ThreadPoolHelper.getExecutor().execute(new Runnable() {
                public void run() {
                    FaceApi.fetchTabs(new FaceApi.FaceListCallback<TabCategory>() {
                        @Override
                        public void onSuccess(String cid,
                                List<TabCategory> newTabCategories, int total) {
                            // The fresh list is saved before the callback runs, so a later call's
                            // first delivery already returns it.
                            FaceApi.saveCachedTabs(context2, "",
                                    newTabCategories, "swap_tab");
                            if (callback != null) {
                                callback.onLoaded(newTabCategories, true);
                            }
                        }

                        @Override
                        public void onError(String errorMsg) {
                            Log.e(TAG, "model tab size fail");
                            if (callback != null) {
                                callback.onFailed();
                            }
                        }
                    });
                }
            });
        } else {
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    /**
     * Passes no callback, so only imageList, currentIndex and the fetch side effects of
     * initImageByTab apply.
     */
    public void selectTab(final Context context, final TabCategory tab,
                          final int immediatePlayIndex) {
        initImageByTab(context, tab, immediatePlayIndex, null);
    }

    /**
     * Calls the callback exactly once, with a category-level flag and the tab list. It returns the
     * cached tabs with the stored flags when the counts were already fetched in this instance,
     * when the id is "-1", when offline, or on error. Otherwise it fetches counts on an executor
     * thread and returns the fetched tabs with recomputed flags.
     */
    public void loadTabCategories(final Context context, final String categoryId,
                                  final TabCallback callback, final String cacheFileName) {
        final List<TabCategory> oldTabs = FaceApi.loadCachedItemCount(context,
                categoryId, cacheFileName);
        final List<TabCategory> tabCategories;
        if (oldTabs != null) {
            tabCategories = oldTabs;
            // Cached tabs get their cid set and their redP restored from the per-tab preference
            // "key_cache_item_count_" + categoryId + sid.
            for (TabCategory category : oldTabs) {
                category.setCid(categoryId);
                category.redP = PrefsManager.getInstance(context)
                        .getBooleanOrDefault("key_cache_item_count_" + categoryId + category
                                .getSid(), false, PrefsManager.PrefsType.CACHE);
            }
        } else {
            tabCategories = new ArrayList<TabCategory>();
        }

        // Category-level flag under "key_cache_item_count_" + categoryId; the total count uses the
        // same prefix with cacheFileName appended instead.
        final boolean oldFlag = PrefsManager.getInstance(context)
                .getBooleanOrDefault("key_cache_item_count_" + categoryId, false,
                        PrefsManager.PrefsType.CACHE);

        // The "itemCount" prefix keeps this guard apart from the bare category id that
        // loadCategoryImages and loadFaceImages store in the same set.
        if (!loadedKeys.contains("itemCount" + categoryId) && !categoryId
                .equalsIgnoreCase("-1")) {
            final int oldTotal = PrefsManager.getInstance(context)
                    .getIntOrDefault("key_cache_item_count_" + categoryId + cacheFileName, 0,
                            PrefsManager.PrefsType.CACHE);
            if (NetworkUtils.isNetworkAvailable(context)) {
                final Context context2 = context;
                ThreadPoolHelper.getExecutor().execute(new Runnable() {
                    public void run() {
                        FaceApi.queryStatsTabs(categoryId,
                                new FaceApi.FaceListCallback<TabCategory>() {
                                    @Override
                                    public void onSuccess(String cid,
                                            List<TabCategory> newTabs, int newTotal) {
                                        // Marks the counts as fetched before saving, so later
                                        // calls in this instance return the cached tabs without
                                        // fetching.
                                        loadedKeys.add("itemCount" + categoryId);
                                        FaceApi.saveCachedItemCount(context2, categoryId,
                                                newTabs, cacheFileName);
                                        PrefsManager.getInstance(context)
                                                .putInt("key_cache_item_count_" + categoryId +
                                                        cacheFileName, newTotal, PrefsManager
                                                        .PrefsType.CACHE);
                                        // Example: oldTotal 10 and newTotal 12 give true, and true
                                        // is stored. newTotal 10 or 8 keeps the stored flag. This
                                        // path never writes false to the flag.
                                        boolean newFlag = newTotal > oldTotal;
                                        if (newFlag) {
                                            // if category have new
                                            PrefsManager.getInstance(context)
                                                    .putBoolean("key_cache_item_count_" +
                                                            categoryId, true, PrefsManager
                                                            .PrefsType.CACHE);

                                        } else {
                                            newFlag = oldFlag;
                                        }
                                        // Each fetched tab gets its cid before the lookup, so an
                                        // indexOf match against the cached tabs, which got the
                                        // same cid above, depends on TabCategory's equals.
                                        for (TabCategory tabCategory : newTabs) {
                                            tabCategory.setCid(categoryId);
                                            int index = tabCategories.indexOf(tabCategory);
                                            if (index >= 0) {
                                                TabCategory oldTab = tabCategories.get(index);
                                                // Example: cached total 5 and fetched total 7 set
                                                // redP true and store it. A fetched total of 5 or
                                                // less copies the cached flag without writing it
                                                // again.
                                                if (tabCategory.total > oldTab.total) {
                                                    tabCategory.redP = true;
                                                    PrefsManager.getInstance(context)
                                                            .putBoolean("key_cache_item_count_"
                                                                    + categoryId + tabCategory.getSid(),
                                                                    tabCategory
                                                                    .redP, PrefsManager
                                                                    .PrefsType.CACHE);
                                                } else {
                                                    tabCategory.redP = oldTab.redP;
                                                }
                                            } else {
                                                // A tab missing from the cache counts as new, so its
                                                // redP is set true and stored.
                                                tabCategory.redP = true;
                                                PrefsManager.getInstance(context)
                                                        .putBoolean("key_cache_item_count_" +
                                                                        categoryId + tabCategory.getSid(),
                                                                tabCategory
                                                                .redP, PrefsManager
                                                                .PrefsType.CACHE);
                                            }
                                        }
                                        if (callback != null) {
                                            callback.onLoaded(newFlag, newTabs);
                                        }
                                    }

                                    @Override
                                    public void onError(String errorMsg) {
                                        Log.e(TAG, "tab's item count fail");
                                        if (callback != null) {
                                            // On error the caller still gets the cached tabs and
                                            // the stored flag, so the callback is never left
                                            // uncalled.
                                            callback.onLoaded(oldFlag, tabCategories);
                                        }
                                    }
                                });
                    }
                });
            } else {
                if (callback != null) {
                    callback.onLoaded(oldFlag, tabCategories);
                }
            }
        } else {
            if (callback != null) {
                callback.onLoaded(oldFlag, tabCategories);
            }
        }
    }

    /**
     * Like loadTabs, but for the second-level tabs of one category. It stores its guard key as the
     * bare categoryId in loadedKeys, the same key loadFaceImages uses when secondary is false, so
     * a success in either method stops the network fetch in the other.
     */
    public void loadCategoryImages(Context context, final String categoryId,
                                   final ListCallback callback,
                                   final String cacheFileName) {
        List<TabCategory> tabCategories;
        tabCategories = FaceApi.loadCachedTabs(context, categoryId, cacheFileName);

        if (tabCategories != null) {
            if (callback != null) {
                callback.onLoaded(tabCategories, false);
            }
        } else {
            if (callback != null) {
                callback.onLoaded(new ArrayList<TabCategory>(), false);
            }
        }
        // Id "-1" never reaches the network, and the cached result is the only delivery apart from
        // the fallback below.
        if (!loadedKeys.contains(categoryId) && !categoryId.equalsIgnoreCase("-1")) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                final Context context2 = context;
                ThreadPoolHelper.getExecutor().execute(new Runnable() {
                    public void run() {
                        FaceApi.fetchSecondTabs(categoryId,
                                new FaceApi.FaceListCallback<TabCategory>() {
                                    @Override
                                    public void onSuccess(String cid,
                                            List<TabCategory> newTabs,
                                                          int total) {
                                        loadedKeys.add(categoryId);
                                        FaceApi.saveCachedTabs(context2, categoryId,
                                                newTabs, cacheFileName);
                                        if (callback != null) {
                                            callback.onLoaded(newTabs, true);
                                        }
                                    }

                                    @Override
                                    public void onError(String errorMsg) {
                                        Log.e(TAG, "model image size fail");
                                        if (callback != null) {
                                            callback.onFailed();
                                        }
                                    }
                                });
                    }
                });
            } else {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        } else {
            // Already fetched or "-1" with no cache file: a second empty list flagged from-net
            // follows the first empty delivery.
            if (tabCategories == null) {
                if (callback != null) {
                    callback.onLoaded(new ArrayList<TabCategory>(), true);
                }
            }
        }
    }


    /**
     * Loads the hot list for a category, wrapping each fetched FaceItemBean in its own
     * single-element ImageData. When updateCurrent is true it also makes the gender-sorted result
     * the playback list, first from cache and then from the network.
     */
    public void loadHotFaceImages(final Context context, final String categoryId, final boolean
            updateCurrent, final ListCallback callback, final String
            cacheFileName) {
        // The int is joined as text, so categoryId "15" gives the key "-215", which keeps hot
        // lists apart from plain category keys in the cache and in loadedKeys.
        final String tabId = -2 + categoryId;
        final List<ImageData<FaceItemBean>> oldImageList;
        oldImageList = FaceApi.loadCachedImages(context, tabId, false, cacheFileName);
        if (oldImageList != null) {
            if (callback != null) {
                callback.onLoaded(oldImageList, false);
            }
            // The cached list is delivered before it is sorted into imageList, so the callback
            // sees the cached order, not the playback order.
            if (updateCurrent) {
                //need update current data
                synchronized (TabImageCache.class) {
                    imageList = sortByGenderList(context, oldImageList);
                    currentIndex = 0;
                }
            }
        } else {
            if (callback != null) {
                callback.onLoaded(new ArrayList<ImageData<FaceItemBean>>(), false);
            }
        }
        // Unlike the other loaders there is no "-1" check here, because the tabId always carries
        // the "-2" prefix.
        if (!loadedKeys.contains(tabId)) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                final Context context2 = context;
                ThreadPoolHelper.getExecutor().execute(new Runnable() {
                    public void run() {
                        FaceApi.fetchHotItems(categoryId,
                                new FaceApi.FaceListCallback<FaceItemBean>() {
                                    @Override
                                    public void onSuccess(String cid,
                                            List<FaceItemBean> modelList, int total) {
                                        loadedKeys.add(tabId);
                                        List<ImageData<FaceItemBean>> newImageList = new
                                                ArrayList<ImageData<FaceItemBean>>();
                                        for (int i = 0; i < modelList.size(); i++) {
                                            ImageData<FaceItemBean> imageData = new
                                                    ImageData<FaceItemBean>();
                                            imageData.setItemData(new FaceItemBean[]{modelList
                                                    .get(i)});
                                            newImageList.add(imageData);
                                        }

                                        FaceApi.saveCachedImages(context2, tabId, false,
                                                newImageList, cacheFileName);
                                        if (callback != null) {
                                            callback.onLoaded(newImageList, true);
                                        }
                                        // Runs on the executor thread; the class lock keeps
                                        // showNextItem from reading imageList while it is swapped.
                                        if (updateCurrent) {
                                            synchronized (TabImageCache.class) {
                                                imageList = sortByGenderList(context, newImageList);
                                                currentIndex = 0;
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(String errorMsg) {
                                        Log.e(TAG, "hot image size fail" + categoryId);
                                        if (callback != null) {
                                            callback.onFailed();
                                        }
                                    }
                                });
                    }
                });
            } else {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        } else {
            if (oldImageList == null) {
                if (callback != null) {
                    callback.onLoaded(new ArrayList<ImageData<FaceItemBean>>(), true);
                }
            }
        }
    }


    /**
     * The secondary flag picks the guard set, the cache slot and the fetch variant. A success adds
     * the id only to the matching set, so primary and secondary lists for one id load
     * independently.
     */
    public void loadFaceImages(Context context, final String categoryId, final boolean
            secondary, final ListCallback callback, final String
            cacheFileName) {
        List<ImageData<FaceItemBean>> oldImageList;
        oldImageList = FaceApi.loadCachedImages(context, categoryId, secondary, cacheFileName);

        if (oldImageList != null) {
            if (callback != null) {
                callback.onLoaded(oldImageList, false);
            }
        } else {
            if (callback != null) {
                callback.onLoaded(new ArrayList<ImageData<FaceItemBean>>(), false);
            }
        }
        // Fetches when the id is missing from the set that matches secondary and is not "-1".
        if (((!secondary && !loadedKeys.contains(categoryId)) || (secondary &&
                !loadedSecondaryKeys.contains(categoryId))) && !categoryId
                .equalsIgnoreCase("-1")) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                final Context context2 = context;
                ThreadPoolHelper.getExecutor().execute(new Runnable() {
                    public void run() {
                        FaceApi.fetchItems(categoryId, secondary,
                                new FaceApi.FaceListCallback<FaceItemBean>() {
                                    @Override
                                    public void onSuccess(String cid,
                                            List<FaceItemBean> modelList, int total) {
                                        if (secondary) {
                                            loadedSecondaryKeys.add(categoryId);
                                        } else {
                                            loadedKeys.add(categoryId);
                                        }
                                        List<ImageData<FaceItemBean>> newImageList = new
                                                ArrayList<ImageData<FaceItemBean>>();
                                        for (int i = 0; i < modelList.size(); i++) {
                                            ImageData<FaceItemBean> imageData = new
                                                    ImageData<FaceItemBean>();
                                            imageData.setItemData(new FaceItemBean[]{modelList
                                                    .get(i)});
                                            newImageList.add(imageData);
                                        }

                                        FaceApi.saveCachedImages(context2, categoryId,
                                                secondary, newImageList, cacheFileName);
                                        if (callback != null) {
                                            callback.onLoaded(newImageList, true);
                                        }
                                    }

                                    @Override
                                    public void onError(String errorMsg) {
                                        Log.e(TAG, "model image size fail");
                                        if (callback != null) {
                                            callback.onFailed();
                                        }
                                    }
                                });
                    }
                });
            } else {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        } else {
            if (oldImageList == null) {
                if (callback != null) {
                    callback.onLoaded(new ArrayList<ImageData<FaceItemBean>>(), true);
                }
            }
        }
    }


    /**
     * The whole body holds the class lock, including the cache read and the callback calls; the
     * network result is applied later under the same lock. A tab whose sid is "-1" takes its list
     * from FaceModelManager.buildModelList and returns at once, without calling the callback or
     * resetting currentIndex.
     */
    public void initImageByTab(final Context context, final TabCategory tab, final int
            immediatePlayIndex, final ListCallback callback) {
        if (tab == null) {
            return;
        }
        Log.i(TAG, "initImageByTab");
        synchronized (TabImageCache.class) {
            currentTab = tab;
            final String categoryId = tab.getSid();
            if ("-1".equalsIgnoreCase(categoryId)) {

                imageList = FaceModelManager.buildModelList(context);
                return;
            }
            List<ImageData<FaceItemBean>> oldImageList = FaceApi.loadCachedImages(context,
                    categoryId, true, "swap_tab");
            if (oldImageList != null) {
                if (callback != null) {
                    callback.onLoaded(oldImageList, false);
                }
                // A negative index gives a shuffled gender-sorted copy. Otherwise
                // reorderAndFindIndex reorders oldImageList in place and returns the start
                // position, so imageList becomes that same list object.
                if (immediatePlayIndex < 0) {
                    imageList = sortByGenderList(context, oldImageList);
                    currentIndex = 0;
                } else {
                    currentIndex = reorderAndFindIndex(context, oldImageList, immediatePlayIndex);
                    imageList = oldImageList;
                }
            } else {
                if (callback != null) {
                    callback.onLoaded(new ArrayList<ImageData<FaceItemBean>>(), false);
                }
            }
            // An id already in loadedSecondaryKeys is not fetched again; if it also has no cache
            // file, an empty from-net list is delivered.
            if (!loadedSecondaryKeys.contains(categoryId)) {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    final Context context2 = context;
                    // FaceModelManager.allNames marks a fetch in flight for this id. A second call
                    // meanwhile returns here without a second callback call, and the id is removed
                    // again on success or error.
                    if (FaceModelManager.getInstance().allNames.contains(categoryId)) {
                        return;
                    }
                    FaceModelManager.getInstance().allNames.add(categoryId);
                    ThreadPoolHelper.getExecutor().execute(new Runnable() {
                        public void run() {
                            FaceApi.fetchItems(categoryId, true, new FaceApi.FaceListCallback<FaceItemBean>() {
                                @Override
                                public void onSuccess(String cid,
                                        List<FaceItemBean> modelList, int total) {
                                    loadedSecondaryKeys.add(categoryId);
                                    FaceModelManager.getInstance().allNames.remove(categoryId);
                                    List<ImageData<FaceItemBean>> newImageList = new
                                            ArrayList<ImageData<FaceItemBean>>();
                                    // A null result still marks the id as loaded and delivers an
                                    // empty list, but leaves imageList and currentIndex as they
                                    // were.
                                    if (modelList == null) {
                                        if (callback != null) {
                                            callback.onLoaded(newImageList, true);
                                        }
                                        return;
                                    }
                                    for (int i = 0; i < modelList.size(); i++) {
                                        ImageData<FaceItemBean> imageData = new
                                                ImageData<FaceItemBean>();
                                        imageData.setItemData(new FaceItemBean[]{modelList.get(i)});
                                        newImageList.add(imageData);
                                    }

                                    FaceApi.saveCachedImages(context2, categoryId, true,
                                            newImageList, "swap_tab");
                                    if (callback != null) {
                                        callback.onLoaded(newImageList, true);
                                    }
                                    // The fetched list replaces imageList with the same two cases
                                    // as the cached path, computed from the gender value at the
                                    // time the result arrives.
                                    synchronized (TabImageCache.class) {
                                        if (immediatePlayIndex < 0) {
                                            imageList = sortByGenderList(context, newImageList);
                                            currentIndex = 0;
                                        } else {
                                            currentIndex = reorderAndFindIndex(context,
                                                    newImageList, immediatePlayIndex);
                                            imageList = newImageList;
                                        }
                                    }

                                }

                                @Override
                                public void onError(String errorMsg) {
                                    Log.e(TAG, "model image size fail");
                                    FaceModelManager.getInstance().allNames.remove(categoryId);
                                    if (callback != null) {
                                        callback.onFailed();
                                    }

                                }
                            });
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            } else {
                if (oldImageList == null) {
                    if (callback != null) {
                        callback.onLoaded(new ArrayList<ImageData<FaceItemBean>>(), true);
                    }
                }
            }
        }
    }

    /**
     * Returns the first element of the entry's item data, or null when imageList is null, the
     * index is out of range or the entry is null. The class lock is reentrant, so callers that
     * already hold it can call this.
     */
    private FaceItemBean currentItem() {
        synchronized (TabImageCache.class) {
            if (imageList != null && currentIndex < imageList.size() && imageList.get(currentIndex)
                    != null) {
                return imageList.get(currentIndex).getItemData()[0];
            }
            return null;
        }
    }

    /**
     * Hands out the item at currentIndex and moves the index on, wrapping at the end. Example: ids
     * A, B, C with currentIndex 0 and lastItemId "A" skip to B; B is handed out, lastItemId
     * becomes B and currentIndex becomes 2.
     */
    public void showNextItem(Context context) {
        Log.i(TAG, "getNextItem");
        synchronized (TabImageCache.class) {
            if (imageList != null && currentIndex < imageList.size()) {
                FaceItemBean itemBean = currentItem();
                if (itemBean == null) {
                    // not suitable for next action.
                    nextItemListener.onNoItem();
                    return;
                }
                // equalsIgnoreCase returns false for a null argument, so on the first call after
                // clear the current item is handed out without a skip.
                if (itemBean.id.equalsIgnoreCase(lastItemId)) {
                    advanceIndex();
                    itemBean = currentItem();
                }
                lastItemId = itemBean.id;
                Log.i(TAG, "onGetSuccess : " + itemBean);
                if (nextItemListener != null) {
                    nextItemListener.onItemReady(itemBean);
                }
                // The index advances after the hand-out, so the next call starts at the following
                // entry.
                advanceIndex();
            } else {
                if (nextItemListener != null) {
                    nextItemListener.onNoItem();
                }
            }
        }
    }


    /**
     * Sorts one entry by the music field of its first item. The first constant sends it only to
     * femaleList, the second only to maleList, and any other value or null sends it to both lists,
     * so such entries can play for either gender.
     */
    private void sortByGender(List<ImageData<FaceItemBean>> maleList,
                              List<ImageData<FaceItemBean>> femaleList, ImageData<FaceItemBean>
                                      modelData) {
        if ("\u5973".equalsIgnoreCase(modelData.getItemData()[0].music)) {
            femaleList.add(modelData);
        } else if ("\u7537".equalsIgnoreCase(modelData.getItemData()[0].music)) {
            maleList.add(modelData);
        } else {
            femaleList.add(modelData);
            maleList.add(modelData);
        }
    }

    /**
     * Splits entries into "Down" lists (FaceModelManager contains the getId_ct value) and "NoDown"
     * lists, each per gender, then builds the result from one gender's pair. A random Down item of
     * that gender goes first, and the rest of its pair follows in shuffled order. Example: gender
     * 1 with femaleDown [F1] and femaleNoDown [F2, F3] gives F1 followed by F2 and F3 in random
     * order.
     */
    private List<ImageData<FaceItemBean>> sortByGenderList(Context context, List<ImageData<FaceItemBean>> oldImageList) {
        List<ImageData<FaceItemBean>> femaleListDown = new ArrayList<>();
        List<ImageData<FaceItemBean>> maleListDown = new ArrayList<>();
        List<ImageData<FaceItemBean>> femaleListNoDown = new ArrayList<>();
        List<ImageData<FaceItemBean>> maleListNoDown = new ArrayList<>();
        int size = oldImageList.size();

        ImageData<FaceItemBean> modelData;
        FaceItemBean item;
        for (int i = 0; i < size; ++i) {
            modelData = oldImageList.get(i);
            item = modelData.getItemData()[0];
            if (FaceModelManager.getInstance().contains(item.getId_ct())) {
                sortByGender(maleListDown, femaleListDown, modelData);
            } else {
                sortByGender(maleListNoDown, femaleListNoDown, modelData);
            }
        }

        List<ImageData<FaceItemBean>> resultList = new ArrayList<>();
        int pickItem;
        ImageData<FaceItemBean> selectItem = null;
        // && binds tighter than ||, so the male lists are used only when there are no female Down
        // items and either male Down items exist while offline, or there are no female NoDown
        // items at all.
        if (gender == 1) {
            if (femaleListDown.size() == 0 && (maleListDown.size() > 0 &&
                    !NetworkUtils.isNetworkAvailable(context) || femaleListNoDown.size() == 0)) {
                if (maleListDown.size() > 0) {
                    pickItem = pickRandomIndex(maleListDown);
                    selectItem = maleListDown.remove(pickItem);
                }
                resultList.addAll(maleListDown);
                resultList.addAll(maleListNoDown);
            } else {
                if (femaleListDown.size() > 0) {
                    pickItem = pickRandomIndex(femaleListDown);
                    selectItem = femaleListDown.remove(pickItem);
                }
                resultList.addAll(femaleListDown);
                resultList.addAll(femaleListNoDown);
            }
        } else {
            // Mirror of the gender 1 rule: the female lists are used only when there are no male
            // Down items and either female Down items exist offline, or there are no male NoDown
            // items.
            if (maleListDown.size() == 0 &&
                    (femaleListDown.size() > 0 && !NetworkUtils.isNetworkAvailable(context) || maleListNoDown.size() == 0)) {
                if (femaleListDown.size() > 0) {
                    pickItem = pickRandomIndex(femaleListDown);
                    selectItem = femaleListDown.remove(pickItem);
                }
                resultList.addAll(femaleListDown);
                resultList.addAll(femaleListNoDown);
            } else {
                if (maleListDown.size() > 0) {
                    pickItem = pickRandomIndex(maleListDown);
                    selectItem = maleListDown.remove(pickItem);
                }
                resultList.addAll(maleListDown);
                resultList.addAll(maleListNoDown);
            }
        }
        // The shuffle mixes Down and NoDown entries, so only the first slot is sure to be a Down
        // item.
        Collections.shuffle(resultList);
        if (selectItem != null) {
            resultList.add(0, selectItem);
        }

        // addAll copied the references into resultList, so clearing the temporary lists does not
        // affect the result.
        femaleListDown.clear();
        maleListDown.clear();
        maleListNoDown.clear();
        femaleListNoDown.clear();

        return resultList;
    }

    /**
     * Reorders oldImageList in place using the same gender and Down/NoDown split as
     * sortByGenderList, but without shuffling or a random pick. It returns the position after the
     * one recorded for immediatePlayIndex.
     */
    private int reorderAndFindIndex(Context context, List<ImageData<FaceItemBean>> oldImageList,
                                    int immediatePlayIndex) {
        int currentIndex = 0;
        List<ImageData<FaceItemBean>> maleListDown = new ArrayList<>();
        List<ImageData<FaceItemBean>> femaleListDown = new ArrayList<>();
        List<ImageData<FaceItemBean>> maleListNoDown = new ArrayList<>();
        List<ImageData<FaceItemBean>> femaleListNoDown = new ArrayList<>();

        int size = oldImageList.size();
        for (int i = 0; i < size; ++i) {
            // Records how many Down entries of the gender's side were collected before the chosen
            // index. Example: gender 1 with three female Down entries and index 1 records 1.
            if (i == immediatePlayIndex) {
                currentIndex = gender == 1 ? femaleListDown
                        .size() : maleListDown.size();
            }
            ImageData<FaceItemBean> modelData = oldImageList.get(i);
            FaceItemBean item = modelData.getItemData()[0];
            if (FaceModelManager.getInstance().contains(item.getId_ct())) {
                sortByGender(maleListDown, femaleListDown, modelData);
            } else {
                sortByGender(maleListNoDown, femaleListNoDown, modelData);
            }
        }

        // The caller's list is emptied and refilled, so in initImageByTab the list it keeps as
        // imageList already holds the new order.
        oldImageList.clear();
        if (gender == 1) {
            if (femaleListDown.size() == 0 && (maleListDown.size() > 0 && !NetworkUtils.isNetworkAvailable(context) || femaleListNoDown.size() == 0)) {
                oldImageList.addAll(maleListDown);
                oldImageList.addAll(maleListNoDown);
            } else {
                oldImageList.addAll(femaleListDown);
                oldImageList.addAll(femaleListNoDown);
            }
        } else {
            if (maleListDown.size() == 0 && (femaleListDown.size() > 0 && !NetworkUtils.isNetworkAvailable(context)
                    || maleListNoDown.size() == 0)) {
                oldImageList.addAll(femaleListDown);
                oldImageList.addAll(femaleListNoDown);
            } else {
                oldImageList.addAll(maleListDown);
                oldImageList.addAll(maleListNoDown);
            }
        }
        femaleListDown.clear();
        maleListDown.clear();
        maleListNoDown.clear();
        femaleListNoDown.clear();

        // Continuing the example: 1 + 1 = 2 is less than the size 3, so 2 is returned. A recorded
        // value at or past the last slot wraps to 0.
        if (currentIndex + 1 >= oldImageList.size()) {
            currentIndex = 0;
        } else {
            currentIndex = currentIndex + 1;
        }
        return currentIndex;
    }

    /**
     * imageList must be non-null; both callers hold the class lock and have already read
     * imageList.
     */
    private void advanceIndex() {
        currentIndex = currentIndex + 1;
        if (currentIndex >= imageList.size()) {
            currentIndex = 0;
        }
    }

    /**
     * Moves the entry at currentIndex to the end and restarts at index 0. Example: [A, B, C] at
     * index 1 becomes [A, C, B] at index 0. currentIndex must be within imageList or remove
     * throws. Setting lastItemId to "-1" makes the next showNextItem hand out the new first entry
     * without a skip.
     */
    private void rotateCurrentItem(Context context) {
        synchronized (TabImageCache.class) {
            lastItemId = "-1"; // reset it.
            // recycle image to make cycle moving.
            ImageData<FaceItemBean> currentItem = imageList.remove(currentIndex);
            imageList.add(currentItem);
            currentIndex = 0;
        }
    }

    /**
     * Resets the playback state and the listener but keeps both key sets and the handler, so ids
     * fetched earlier are not fetched again after a clear. It does not take the class lock.
     */
    public void clear() {
        if (imageList != null) {
            imageList.clear();
        }
        nextItemListener = null;
        imageList = null;
        tabs.clear();
        currentTab = null;
        lastItemId = null;
        currentIndex = 0;
    }

    /**
     * Ends the singleton. The sets are emptied and the handler is set to null here, so only getInstance may
     * be used afterwards; this instance must not be called again.
     */
    public void destroy() {
        loadedKeys.clear();
        loadedSecondaryKeys.clear();
        tabs = null;
        loadedKeys = new HashSet<String>();
        loadedSecondaryKeys = new HashSet<String>();
        // Clearing the weak reference first makes handleMessage ignore any message delivered after
        // this point; the next line then drops every message still queued.
        handler.detach();
        handler.removeCallbacksAndMessages(null); // clear message queue.
        handler = null;
        clearInstance();
    }

    /**
     * One load can call onLoaded twice: first with the cached or empty list and false on the
     * caller's thread, then with the network result and true on an executor thread.
     */
    public interface ListCallback<T> {

        void onLoaded(List<T> items, boolean isFromNet);

        void onFailed();
    }

    /**
     * Called once per loadTabCategories call, either on the caller's thread or on an executor
     * thread after a fetch.
     */
    public interface TabCallback {

        void onLoaded(boolean isFromNet, List<TabCategory> tabCategories);
    }

    /**
     * showNextItem calls these while holding the class lock, so a listener that blocks also holds
     * up loads that apply lists under that lock.
     */
    public interface NextItemListener {

        void onItemReady(FaceItemBean itemBean);

        void onNoItem();
    }

    /**
     * Runs on the main looper and reaches the cache only through a weak reference, so a queued
     * message does not keep a destroyed cache alive.
     */
    private static class CacheHandler extends Handler {

        private WeakReference<TabImageCache> owner;

        CacheHandler(TabImageCache cManager) {
            super(Looper.getMainLooper());
            owner = new WeakReference<TabImageCache>(cManager);
        }

        public void detach() {
            owner.clear();
        }

        public void handleMessage(Message msg) {
            TabImageCache cache = owner.get();
            // ignore message while detached.
            if (cache != null) {
                // Message 1 carries a FaceItemBean in obj. When it is still the last item handed
                // out, the listener gets onNoItem and the current entry is rotated to the end of
                // the list; every other message is ignored.
                switch (msg.what) {
                    case 1:
                        FaceItemBean currentItem = (FaceItemBean) msg.obj;
                        if (currentItem != null && currentItem.id.equalsIgnoreCase(cache
                                .lastItemId)) {
                            if (cache.nextItemListener != null) {
                                cache.nextItemListener.onNoItem();
                            }
                            // try to change item to next
                            cache.rotateCurrentItem(null);
                        }
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }

}
