/*
 * Drives the real-time face swap panel on top of FaceuController. It builds the tab strip from the
 * fixed "-1" and "-2" tabs plus cached tabs, then replaces it with server tabs. It fetches each
 * tab's sticker list on a thread pool and keeps RealTimeCache in step. Network callbacks save
 * results through FaceApi, post UI work to the main looper and pass the items to
 * RealTimeCache.classifyItems. TabImageCache load flags, set only on success, stop a tab list or
 * tab from being fetched again, and handler message 4000 reports whether loading the tab list
 * succeeded.
 */
package com.syronix.android.moji.realtime;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.activity.PhotoCameraActivity;
import com.syronix.android.moji.cache.FaceApi;
import com.syronix.android.moji.cache.TabImageCache;
import com.syronix.android.moji.dialog.BaseVideoHolder;
import com.syronix.android.moji.dialog.ItemListController;
import com.syronix.android.moji.faceu.FaceuController;
import com.syronix.android.moji.faceu.FaceuFragmentView;
import com.syronix.android.moji.faceu.FaceuRender;
import com.syronix.android.moji.faceu.guide.GuideManager;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.NetworkUtils;
import com.syronix.android.moji.image.ThreadPoolHelper;
import com.syronix.android.moji.model.ImageData;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for real-time face swap mode.
 * Extends {@link FaceuController} with real-time-specific tab loading, item loading,
 * and selection handling.
 */
public class RealTimeController extends FaceuController {

    /**
     * If the tab list load finished before a handler was set, the 4000 message is sent now so the
     * handler still gets it; arg1 is 1 for success and 0 for failure.
     */
    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
        if (state == TabState.ALL_0 || state == TabState.ALL_1) {
            this.handler.obtainMessage(4000, state == TabState.ALL_1 ? 1 : 0, 0,
                    AppConfig.realtimeCategory).sendToTarget();
        }
    }

    public RealTimeController(Context context, ViewGroup container, int mode) {
        super(context, container, mode);
    }

    /**
     * Works in two phases: the local mine, hot and cached tabs are shown at once, then the
     * TabImageCache callback reports the load state and may start a server fetch that rebuilds the
     * strip.
     */
    @Override
    protected void loadTabCategories() {
        List<TabCategory> tabs = new ArrayList<TabCategory>();

        RealTimeCache.addMineTab(context, tabs);
        RealTimeCache.addHotTab(context, tabs);

        List<TabCategory> cached = FaceApi.loadCachedTabs(context, "", "realtime_tab");
        if (cached != null) {
            for (TabCategory tab : cached) {
                // The red-dot flag is read per cid and sid from the CACHE prefs, defaulting to
                // false; loadStickerImages writes false to the same key when a tab's items are
                // requested.
                String key = "key_cache_item_count_" + tab.getCid() + tab.getSid();
                tab.redP = PrefsManager.getInstance(context).getBooleanOrDefault(key, false, PrefsManager.PrefsType.CACHE);
            }
            tabs.addAll(cached);
        }

        if (slideTabView != null) {
            slideTabView.onCategoriesLoaded(tabs);
        }

        final Context ctx = context;
        TabImageCache.getInstance().loadTabCategories(ctx, AppConfig.realtimeCategory, new TabImageCache.TabCallback() {
            @Override
            public void onLoaded(boolean success, List<TabCategory> cachedTabs) {
                state = success ? TabState.ALL_1 : TabState.ALL_0;

                if (handler != null) {
                    handler.obtainMessage(4000, state == TabState.ALL_1 ? 1 : 0, 0,
                            AppConfig.realtimeCategory).sendToTarget();
                }

                // The server tab list is fetched only while "realtime" is not marked loaded and a
                // network is available, so after one success later calls skip it.
                if (!TabImageCache.getInstance().isLoaded("realtime") && NetworkUtils.isNetworkAvailable(context)) {
                    ThreadPoolHelper.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            FaceApi.fetchSecondTabs(AppConfig.realtimeCategory, new FaceApi.FaceListCallback<TabCategory>() {
                                @Override
                                public void onSuccess(String platform, List<TabCategory> serverTabs, int code) {
                                    TabImageCache.getInstance().markLoaded("realtime", true);
                                    FaceApi.saveCachedTabs(context, "", serverTabs, "realtime_tab");

                                    // A server tab found in cachedTabs, by TabCategory equality,
                                    // keeps its red-dot flag, while a tab not seen before gets the
                                    // flag set to true.
                                    for (TabCategory tab : serverTabs) {
                                        int idx = cachedTabs.indexOf(tab);
                                        if (idx >= 0) {
                                            tab.redP = cachedTabs.get(idx).redP;
                                        } else {
                                            tab.redP = true;
                                        }
                                    }

                                    synchronized (lock) {
                                        // The mine and hot tabs go first again, so the server tabs
                                        // take the same positions as in the local list.
                                        List<TabCategory> allTabs = new ArrayList<TabCategory>();
                                        RealTimeCache.addMineTab(context, allTabs);
                                        RealTimeCache.addHotTab(context, allTabs);
                                        allTabs.addAll(serverTabs);

                                        new Handler(ctx.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A different item count means the strip is rebuilt
                                                // with onCategoriesLoaded; with the same count the
                                                // existing entries are updated in place.
                                                if (slideTabView != null) {
                                                    // This runs on the main thread.
                                                    if (slideTabView.getAdapter().getItemCount() != allTabs.size()) {
                                                        slideTabView.onCategoriesLoaded(allTabs);
                                                    } else {
                                                        slideTabView.updateCategories(allTabs);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(String msg) {
                                    android.util.Log.e("RealTimeController", "faceu os tab fail");
                                }
                            });
                        }
                    });
                }
            }
        }, "realtime_tab");
    }

    @Override
    protected void clearSelection() {
        // Clears the selected id and disables real-time rendering through RealTimeCache, then
        // hides the guide with no target.
        RealTimeCache.getInstance().reset();
        GuideManager.getInstance().hide((Object) null);
    }

    @Override
    protected void saveCurrentItem() {
        // Hides the guide for the currently selected id.
        GuideManager.getInstance().hide((Object) RealTimeCache.getInstance().getSelectedId());
    }

    @Override
    protected boolean hasPendingItem() {
        // True when a sticker is selected but not yet downloaded
        return RealTimeCache.getInstance().getSelectedId() != null &&
                !RealTimeCache.getInstance().isAvailable(RealTimeCache.getInstance().getSelectedId());
    }

    @Override
    protected FaceuFragmentView createFragmentView() {
        return new RealTimeFragment(context).setListener(this);
    }

    @Override
    protected void selectTab(TabCategory tab) {
        // Classifies the tab's cached items into the RealTimeCache lists; when nothing is cached
        // for the sid, the previous lists stay as they were.
        List<ImageData<FaceItemBean>> cached = FaceApi.loadCachedImages(context, tab.getSid(), true, "realtime_tab");
        if (cached != null) {
            RealTimeCache.getInstance().classifyItems(cached);
        }
    }

    @Override
    public void onLoadItems(Object tabObj, int reason, List<?> items) {
        // Ignores the items passed in and hands the parent the list cached for the tab's sid
        // instead.
        TabCategory tab = (TabCategory) tabObj;
        List<ImageData<FaceItemBean>> cached = FaceApi.loadCachedImages(context, tab.getSid(), true, "realtime_tab");
        super.onLoadItems(tabObj, reason, cached);
    }

    @Override
    protected void loadTabItems(final int position, final TabCategory tab) {
        // Offline, nothing is fetched and the tab keeps whatever was cached.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }

        // The flag key is "realtime" plus the sid and is set only in a success callback, so after
        // a failed fetch the next call tries again.
        if (TabImageCache.getInstance().isLoaded("realtime" + tab.getSid())) {
            return;
        }

        if ("-2".equalsIgnoreCase(tab.getSid())) {
            // "hot" tab
            loadOsStickers(position, tab);
        } else {
            loadStickerImages(position, tab);
        }
    }

    private void loadOsStickers(final int position, final TabCategory tab) {
        // The sid is recorded before the asynchronous fetch and removed again in its callbacks.
        RealTimeCache.getInstance().pendingIds.add(tab.getSid());
        final Context ctx = context;

        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                FaceApi.fetchHotItems(AppConfig.realtimeCategory, new FaceApi.FaceListCallback<FaceItemBean>() {
                    @Override
                    public void onSuccess(String platform, List<FaceItemBean> items, int serverTime) {
                        RealTimeCache.getInstance().pendingIds.remove(tab.getSid());
                        TabImageCache.getInstance().markLoaded("realtime" + tab.getSid(), true);

                        // Each bean is wrapped alone in an ImageData, the shape RealTimeCache and
                        // the panel read through getItemData()[0].
                        List<ImageData<FaceItemBean>> imageItems = new ArrayList<ImageData<FaceItemBean>>();
                        for (int i = 0; i < items.size(); i++) {
                            ImageData<FaceItemBean> item = new ImageData<FaceItemBean>();
                            item.setItemData(new FaceItemBean[]{items.get(i)});
                            imageItems.add(item);
                        }

                        // Saved under the tab's sid, where selectTab and onLoadItems read it back.
                        FaceApi.saveCachedImages(ctx, tab.getSid(), true, imageItems, "realtime_tab");

                        Handler mainHandler = new Handler(ctx.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The UI push runs later on the main thread, while classifyItems
                                // below runs at once on the worker thread, so either can finish
                                // first.
                                pushItemsToTab(position, tab, imageItems);
                            }
                        });

                        RealTimeCache.getInstance().classifyItems(imageItems);
                    }

                    @Override
                    public void onError(String msg) {
                        android.util.Log.e("RealTimeController", "faceuos hot image size fail" + tab.getSid());
                        RealTimeCache.getInstance().pendingIds.remove(tab.getCid());
                    }
                }, 100);
            }
        });
    }

    private void loadStickerImages(final int position, final TabCategory tab) {
        RealTimeCache.getInstance().pendingIds.add(tab.getSid());
        final Context ctx = context;

        // The tab's red-dot flag is cleared as soon as its items are requested, before the fetch
        // has a result.
        PrefsManager.getInstance(context).putBoolean(
                "key_cache_item_count_" + tab.getCid() + tab.getSid(), false, PrefsManager.PrefsType.CACHE);

        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                FaceApi.fetchItems(tab.getSid(), true, new FaceApi.FaceListCallback<FaceItemBean>() {
                    @Override
                    public void onSuccess(String platform, List<FaceItemBean> items, int serverTime) {
                        RealTimeCache.getInstance().pendingIds.remove(tab.getSid());
                        TabImageCache.getInstance().markLoaded("realtime" + tab.getSid(), true);

                        // The list is built and handled in the same way as in loadOsStickers, only
                        // from fetchItems for the tab's sid.
                        List<ImageData<FaceItemBean>> imageItems = new ArrayList<ImageData<FaceItemBean>>();
                        for (int i = 0; i < items.size(); i++) {
                            ImageData<FaceItemBean> item = new ImageData<FaceItemBean>();
                            item.setItemData(new FaceItemBean[]{items.get(i)});
                            imageItems.add(item);
                        }

                        FaceApi.saveCachedImages(ctx, tab.getSid(), true, imageItems, "realtime_tab");

                        Handler mainHandler = new Handler(ctx.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pushItemsToTab(position, tab, imageItems);
                            }
                        });

                        RealTimeCache.getInstance().classifyItems(imageItems);
                    }

                    @Override
                    public void onError(String msg) {
                        android.util.Log.e("RealTimeController", "faceuos image size fail");
                        RealTimeCache.getInstance().pendingIds.remove(tab.getSid());
                    }
                }, 50);
            }
        });
    }

    /**
     * The panel is built and filled only on the first call; later calls leave it and its data
     * unchanged.
     */
    @Override
    public void onListUpdated(List items) {
        // Lazily initialize the sticker panel
        if (stickerPanel == null) {
            GuideManager.getInstance().setEnabled(true);
            stickerPanel = new ItemListController(context, 5);
            stickerPanel.show(container);
            stickerPanel.setData(items);
            stickerPanel.setListener(new BaseVideoHolder.ItemCallback() {
                @Override
                public void onDeleteClick() {
                    dismissPanel();
                }

                @Override
                public void onDeleted(Object... selected) {
                    if (selected == null) return;
                    for (int i = 0; i < selected.length; i++) {
                        ImageData<FaceItemBean> item = (ImageData<FaceItemBean>) selected[i];
                        FaceItemBean data = item.getItemData()[0];
                        ImageFileUtils.deletePath(
                                ModelCopier.getRealtimeDir(context) + "/" + data.getId_ct());
                        RealTimeCache.getInstance().removeCachedId(data.getId_ct());
                    }
                    // The panel is copied into a final local so the worker saves the panel that
                    // existed when the deletion happened.
                    final BaseVideoHolder panel = stickerPanel;
                    ThreadPoolHelper.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            FaceApi.saveCachedImages(context, "-1", true, panel.getData(), "realtime_tab");
                        }
                    });
                }
            });
        }
    }

    /**
     * Only the "-2" entry is acted on here, and only when the handler is a
     * PhotoCameraActivity.CameraHandler; other selections do nothing in this method.
     */
    @Override
    public void onFaceSelected(FaceItemBean selected) {
        // "Hot" entry: let the camera handler take over
        if ("-2".equals(selected.id)) {
            if (handler != null && handler instanceof PhotoCameraActivity.CameraHandler) {
                ((PhotoCameraActivity.CameraHandler) handler).openGallery(FaceuRender.RenderMode.REALTIME);
            }
        }
    }
}
