/*
 * Drives the background-swap tab strip and item grid on top of FaceuController's shared tab
 * handling. loadTabCategories shows the two built-in tabs plus any cached tabs at once, then asks
 * TabImageCache for categories. That callback records the result in state and, when the "bgswap"
 * loaded flag is unset and the network is up, fetches fresh tabs on the thread pool, caches them
 * and rebuilds the strip on the main looper. Per-tab item loads work the same way: the sid goes
 * into BackgroundSwapManager.sessionIds while in flight, fetched items are wrapped as ImageData,
 * cached under "bgswap_tab" and pushed to the tab on the main thread.
 */
package com.syronix.android.moji.backgroundSwap;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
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

public class BgSwapController extends FaceuController {
    public BgSwapController(Context context, ViewGroup container, int displayOrientation) {
        super(context, container, displayOrientation);
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
        // Sends the category-load result again when the handler arrives after the TabImageCache
        // callback has already set state. If state holds neither result yet, nothing is sent here;
        // the callback sends the same message once it runs and finds a handler.
        if (state == TabState.ALL_1 || state == TabState.ALL_0) {
            this.handler.obtainMessage(
                    4000,
                    (state == TabState.ALL_1) ? 1 : 0, 0, AppConfig.bgSwapCategory).sendToTarget();
        }
    }

    @Override
    protected void loadTabCategories() {
        List<TabCategory> menuList = new ArrayList<TabCategory>();
        // The built-in tabs always come first, so cached and fetched tabs follow them; the
        // main-thread rebuild in the fetch callback adds them in the same order.
        BackgroundSwapManager.addMineTab(context, menuList);
        BackgroundSwapManager.addHotTab(context, menuList);

        List<TabCategory> list;
        // When nothing is cached, list is null and only the built-in tabs are shown for now.
        list = FaceApi.loadCachedTabs(context, "", "bgswap_tab");
        if (list != null) {
            for (TabCategory tc : list) {
                // Restores each cached tab's redP flag from the CACHE prefs key made of
                // "key_cache_item_count_", then cid, then sid. loadStickerImages writes false to
                // that same key when a tab's items start loading, so the flag stays set only until
                // the tab is opened.
                tc.redP = PrefsManager.getInstance(context).getBooleanOrDefault(
                        "key_cache_item_count_" + tc.getCid() + tc.getSid(), false,
                        PrefsManager.PrefsType.CACHE);
            }
            menuList.addAll(list);
        }

        // With no slideTabView yet, the immediate cached list is not shown; only the later fetch
        // rebuild can reach the strip.
        if (slideTabView != null) {
            slideTabView.onCategoriesLoaded(menuList);
        }

        TabImageCache.getInstance().loadTabCategories(
                context, AppConfig.bgSwapCategory, new TabImageCache.TabCallback() {
                    @Override
                    public void onLoaded(boolean success, List<TabCategory> categories) {
                        // The message's first argument carries 1 for a successful TabImageCache
                        // load and 0 otherwise, with the category as the payload.
                        state = success ? TabState.ALL_1 : TabState.ALL_0;
                        if (handler != null) {
                            handler.obtainMessage(4000,
                                    (state == TabState.ALL_1) ? 1 : 0, 0, AppConfig.bgSwapCategory).sendToTarget();
                        }

                        TabImageCache _cache = TabImageCache.getInstance();
                        // The remote tab fetch is skipped offline and once the "bgswap" flag is
                        // set. Only onSuccess sets that flag, so a failed fetch is tried again on
                        // the next load.
                        if (!_cache.isLoaded("bgswap") &&
                                NetworkUtils.isNetworkAvailable(context)) {
                            ThreadPoolHelper.getExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    FaceApi.fetchSecondTabs(AppConfig.bgSwapCategory, new FaceApi.FaceListCallback<TabCategory>() {
                                        @Override
                                        public void onSuccess(String errMsg, List<TabCategory> items, int count) {
                                            TabImageCache.getInstance().markLoaded(
                                                    "bgswap", true);
                                            FaceApi.saveCachedTabs(context, "", items,
                                                    "bgswap_tab");
                                            // Carries redP over from the matching entry in the
                                            // callback's categories, found by indexOf and so by
                                            // TabCategory.equals. Tabs not in that list are new
                                            // and get redP true. Example: fetched [A, B] against
                                            // categories holding A with redP false gives A false
                                            // and B true.
                                            for (TabCategory tc : items) {
                                                int _i = categories.indexOf(tc);
                                                if (_i >= 0) {
                                                    TabCategory _tc = categories.get(_i);
                                                    tc.redP = _tc.redP;
                                                } else {
                                                    tc.redP = true;
                                                }
                                            }
                                            // The strip is rebuilt through a handler on the main
                                            // looper instead of on the thread that delivered the
                                            // fetch result.
                                            new Handler(context.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                            // lock is shared with the base class, so this rebuild
                                            // cannot interleave with other code that holds it.
                                            synchronized (lock) {
                                                List<TabCategory> menuList = new ArrayList<TabCategory>();
                                                BackgroundSwapManager.addMineTab(context, menuList);
                                                BackgroundSwapManager.addHotTab(context, menuList);
                                                menuList.addAll(items);
                                                if (slideTabView != null) {
                                                    // A different tab count needs a full reload of the
                                                    // strip; with the same count the tabs are updated in
                                                    // place. Example: 2 built-in tabs plus 5 fetched
                                                    // tabs against an adapter holding 7 goes to
                                                    // updateCategories.
                                                    if (slideTabView.getAdapter().getItemCount() != menuList.size()) {
                                                        slideTabView.onCategoriesLoaded(menuList);
                                                    } else {
                                                        slideTabView.updateCategories(menuList);
                                                    }
                                                }
                                            }
                                            }
                                            });
                                        }

                                        @Override
                                        public void onError(String errMsg) {
                                            Log.e("BgSwapController", "faceu os tab fail");
                                        }
                                    });
                                }
                            });
                        }
                    }
                }, "bgswap_tab");
    }

    @Override
    protected void clearSelection() {
        // Clears the manager's selected source and calls GuideManager.remove with null, the same
        // pair onItemDeleted uses when the deleted item is the selection.
        BackgroundSwapManager.getInstance().clearSource();
        GuideManager.getInstance().remove(null);
    }

    @Override
    protected void saveCurrentItem() {
        GuideManager.getInstance().hide(
                BackgroundSwapManager.getInstance().getSelectedId());
    }

    @Override
    protected boolean hasPendingItem() {
        // True only when some id is selected but the manager does not yet hold it as downloaded; a
        // null selection gives false.
        return BackgroundSwapManager.getInstance().getSelectedId() != null &&
                !BackgroundSwapManager.getInstance().containsId(
                        BackgroundSwapManager.getInstance().getSelectedId());
    }

    @Override
    protected FaceuFragmentView createFragmentView() {
        // The fragment's listener is this controller, so its callbacks, such as onFaceSelected,
        // come back here.
        return new BgSwapFragment(context).setListener(this);
    }

    @Override
    public void onLoadItems(Object category, int count, List<?> items) {
        // The items argument is ignored. The grid gets whatever is cached for this category's sid
        // under "bgswap_tab", which the item loaders below write before posting to the main
        // thread. A category that is not a TabCategory fails the cast.
        TabCategory _category = (TabCategory) category;
        super.onLoadItems(category, count, FaceApi.loadCachedImages(
                context,_category.getSid(), true, "bgswap_tab"));
    }

    @Override
    protected void loadTabItems(final int index, final TabCategory category) {
        // Fetches only when online and when the "bgswap"+sid flag for this tab is unset; otherwise
        // the tab relies on its cache. The "-2" sid takes hot items, and every other sid takes its
        // own item list.
        if (NetworkUtils.isNetworkAvailable(context) && !TabImageCache.getInstance()
                .isLoaded("bgswap" + category.getSid())) {
            if ("-2".equalsIgnoreCase(category.getSid())) {
                loadOsStickers(index, category);
            } else {
                loadStickerImages(index, category);
            }
        }
    }

    private void loadOsStickers(final int index, final TabCategory category) {
        // The sid stays in sessionIds while the fetch runs, so the fragment's isDownloading
        // reports it as busy. Both onSuccess and onError remove it again.
        BackgroundSwapManager.getInstance().sessionIds.add(category.getSid());
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                FaceApi.fetchHotItems(AppConfig.bgSwapCategory, new FaceApi.FaceListCallback<FaceItemBean>() {
                    @Override
                    public void onSuccess(String errMsg, List<FaceItemBean> items, int count) {
                        BackgroundSwapManager.getInstance().sessionIds.remove(
                                category.getSid());
                        // Marks this tab loaded only on success, so an error leaves it eligible
                        // for another fetch the next time the tab is loaded.
                        TabImageCache.getInstance().markLoaded(
                                "bgswap" + category.getSid(),
                                true);

                        // Each fetched item gets its own ImageData holding a one-element
                        // FaceItemBean array, the shape the fragment reads through
                        // getItemData()[0].
                        final List<ImageData<FaceItemBean>> images = new ArrayList<>();
                        for (int _i = 0; _i < items.size(); _i++) {
                            ImageData<FaceItemBean> data = new ImageData<>();
                            data.setItemData(new FaceItemBean[]{items.get(_i)});
                            images.add(data);
                        }
                        // The cache is written on the worker thread before the grid update is
                        // posted to the main looper.
                        FaceApi.saveCachedImages(context, category.getSid(),
                                true, images, "bgswap_tab");
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                pushItemsToTab(index, category, images);
                            }
                        });
                    }

                    @Override
                    public void onError(String errMsg) {
                        Log.e("BgSwapController", "faceuos hot image size fail" + category.getSid());
                        BackgroundSwapManager.getInstance().sessionIds.remove(category.getSid());
                    }
                }, 100);
            }
        });
    }

    private void loadStickerImages(final int index, final TabCategory category) {
        BackgroundSwapManager.getInstance().sessionIds.add(category.getSid());
        // Clears this tab's redP prefs key as soon as its load starts, so loadTabCategories reads
        // false for it from then on.
        PrefsManager.getInstance(context).putBoolean(
                "key_cache_item_count_" + category.getCid() + category.getSid(),
                false, PrefsManager.PrefsType.CACHE);
        ThreadPoolHelper.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                FaceApi.fetchItems(category.getSid(), true, new FaceApi.FaceListCallback<FaceItemBean>() {
                    @Override
                    public void onSuccess(String errMsg, List<FaceItemBean> items, int count) {
                        BackgroundSwapManager.getInstance().sessionIds.remove(
                                category.getSid());
                        TabImageCache.getInstance().markLoaded(
                                "bgswap" + category.getSid(),
                                true);

                        final List<ImageData<FaceItemBean>> images = new ArrayList<>();
                        for (int _i = 0; _i < items.size(); _i++) {
                            ImageData<FaceItemBean> data = new ImageData<>();
                            data.setItemData(new FaceItemBean[]{items.get(_i)});
                            images.add(data);
                        }
                        FaceApi.saveCachedImages(context, category.getSid(),
                                true, images, "bgswap_tab");
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                pushItemsToTab(index,category, images);
                            }
                        });
                    }

                    @Override
                    public void onError(String errMsg) {
                        Log.e("BgSwapController", "faceuos image size fail");
                        BackgroundSwapManager.getInstance().sessionIds.remove(category.getSid());
                    }
                }, 50);
            }
        });
    }

    @Override
    public void onListUpdated(List items) {
        // The panel is built only once. Later calls while it exists do nothing, so its data is set
        // only when it is created.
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
                public void onDeleted(Object... items) {
                    // A null varargs array means there is nothing to delete.
                    if (items == null) {
                        return;
                    }
                    for (int _i = 0; _i < items.length; _i++) {
                        // Each deleted entry is an ImageData whose first item is a FaceItemBean.
                        // Its unpacked folder, named by getId_ct under the bg-swap dir, is
                        // deleted, and the id is dropped from the manager's downloaded set.
                        FaceItemBean _bean = (FaceItemBean) ((ImageData) items[_i]).getItemData()[0];
                        ImageFileUtils.deletePath(
                                ModelCopier.getBgSwapDir(context) + "/" + _bean.getId_ct());
                        BackgroundSwapManager.getInstance().removeId(_bean.getId_ct());
                    }
                    // The panel reference is copied into a final local so the worker can save the
                    // panel's current data as the "-1" cached list.
                    final BaseVideoHolder panel = stickerPanel;
                    ThreadPoolHelper.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            FaceApi.saveCachedImages(
                                    context, "-1", true,
                                    panel.getData(), "bgswap_tab");
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onFaceSelected(FaceItemBean bean) {
        // Only the "-2" item acts here, and only when the handler is the camera activity's
        // CameraHandler; it then opens the gallery in background-swap render mode. Any other
        // selection does nothing in this method.
        if ("-2".equals(bean.id) &&
                handler != null && handler instanceof PhotoCameraActivity.CameraHandler) {
            ((PhotoCameraActivity.CameraHandler) handler).openGallery(
                    FaceuRender.RenderMode.BACKGGROUND_SWAP);
        }
    }
}
