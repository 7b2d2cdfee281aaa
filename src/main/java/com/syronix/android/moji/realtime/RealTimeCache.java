/*
 * Keeps the shared state for real-time face swap in one lazily created instance: the selected id,
 * the enabled flag, the entry ids stored on disk, and the current tab's items sorted into male,
 * female and pending lists. Entry ids are directory names under ModelCopier.getRealtimeDir, each
 * an id and a ct joined by the last underscore. reloadCachedIds rescans that directory, drops
 * malformed names and saves the rest through FaceApi as the "-1" tab. classifyItems splits a tab's
 * items by whether isAvailable finds them, and onItemDownloaded later moves a pending item into
 * the gender lists.
 */
package com.syronix.android.moji.realtime;

import android.content.Context;

import com.syronix.android.common.R;
import com.syronix.android.faceswap.FaceSwapImplJni;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.moji.cache.FaceApi;
import com.syronix.android.moji.faceu.FaceuRender;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.model.ImageData;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RealTimeCache {

    /**
     * Built on first getInstance; clearAll sets it back to null, so the next getInstance builds a
     * fresh instance with a new sentinel list.
     */
    private static RealTimeCache instance = null;

    private boolean enabled;
    private String selectedId;

    /**
     * Holds tab sids whose item fetch is in flight; the controller adds a sid before starting a
     * fetch and removes it in the fetch callbacks. clearAll sets it to null.
     */
    public List<String> pendingIds = null;
    /**
     * Entry ids found on disk, with the sentinel "-1_" first after construction or a forced
     * reload; clearAll sets it to null, and the readers check for that.
     */
    private List<String> cachedIds = null;

    private boolean autoPlay = true;

    private int selectedTab = -1;
    /**
     * Items of the current tab that are available locally, as sorted by distributeByGender; an
     * item with neither gender value is in both lists.
     */
    private List<ImageData<FaceItemBean>> maleItems = Collections.synchronizedList(new ArrayList<ImageData<FaceItemBean>>());
    private List<ImageData<FaceItemBean>> femaleItems = Collections.synchronizedList(new ArrayList<ImageData<FaceItemBean>>());
    /**
     * Items of the current tab that are not yet available; onItemDownloaded moves them into the
     * gender lists.
     */
    private List<ImageData<FaceItemBean>> pendingItems = Collections.synchronizedList(new ArrayList<ImageData<FaceItemBean>>());

    /**
     * Static, so every instance, including one created after clearAll, guards cachedIds with the
     * same monitor.
     */
    private static Object lock = new Object();

    private RealTimeCache() {
        pendingIds = Collections.synchronizedList(new ArrayList<String>());
        cachedIds = new ArrayList<String>();
        // The sentinel sits at index 0, so buildImageItems starts at 1 and reloadCachedIds only
        // saves when the list has more than one entry.
        cachedIds.add("-1_");
    }

    public static RealTimeCache getInstance() {
        if (instance == null) {
            synchronized (RealTimeCache.class) {
                if (instance == null) {
                    instance = new RealTimeCache();
                }
            }
        }
        return instance;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    public String getSelectedId() {
        return selectedId;
    }

    /**
     * The order matters: setEnabled forwards selectedId to FaceuRender, so clearing the id first
     * sends the empty id rather than the old one.
     */
    public void reset() {
        setSelectedId("");
        setEnabled(false);
        FaceSwapImplJni.setMaskModelSync(null, null, false);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The render target is set from selectedId whichever value the flag gets.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        FaceuRender.setRealtimeTarget(selectedId);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Without forceReload this only re-saves the current ids, from a copy taken under the lock.
     */
    public void reloadCachedIds(Context context, boolean forceReload) {
        // Checked again inside the lock because clearAll can set the list to null between this
        // check and taking the lock.
        if (cachedIds == null || context == null) return;

        List<String> snapshot;
        synchronized (lock) {
            if (cachedIds == null) return;
            if (forceReload) {
                // The directory scan runs while the lock is held, and the list is rebuilt with the
                // sentinel first so index 0 keeps its meaning.
                List<String> localIds = scanLocalIds(context);

                cachedIds.clear();
                cachedIds.add("-1_");
                cachedIds.addAll(localIds);
            }
            snapshot = new ArrayList<String>(cachedIds);
        }

        // A size of 1 means only the sentinel, so with no entries on disk FaceApi is not called at
        // all.
        if (snapshot.size() > 1) {
            List<ImageData<FaceItemBean>> items = buildImageItems(context, snapshot);
            FaceApi.saveCachedImages(context, "-1", true, items, "realtime_tab");
        }
    }

    /**
     * The "-1" cid and sid match the key that reloadCachedIds saves the local entries under.
     */
    public static void addMineTab(Context context, List<TabCategory> tabs) {
        TabCategory mine = new TabCategory();
        mine.setCid("-1");
        mine.setSid("-1");
        mine.setTitle(context.getString(R.string.faceu_tab_mine));
        tabs.add(mine);
    }

    /**
     * The "-2" sid is the one the controller's loadTabItems sends to loadOsStickers.
     */
    public static void addHotTab(Context context, List<TabCategory> tabs) {
        TabCategory hot = new TabCategory();
        hot.setCid("-2");
        hot.setSid("-2");
        hot.setTitle(context.getString(R.string.tab_hot));
        tabs.add(hot);
    }

    private List<ImageData<FaceItemBean>> buildImageItems(Context context, List<String> ids) {
        List<ImageData<FaceItemBean>> items = new ArrayList<ImageData<FaceItemBean>>();
        for (int i = 1; i < ids.size(); i++) {
            items.add(createLocalItem(context, ids.get(i)));
        }
        return items;
    }

    private List<String> scanLocalIds(Context context) {
        List<String> ids = new ArrayList<String>();
        // File.list returns null when the directory is missing or cannot be read, which leaves the
        // result empty.
        String[] files = new File(ModelCopier.getRealtimeDir(context)).list();
        if (files != null && files.length != 0) {
            ids.addAll(Arrays.asList(files));
            removeInvalid(context, ids);
        }
        return ids;
    }

    public static ImageData<FaceItemBean> createMineItem(Context context) {
        FaceItemBean item = new FaceItemBean();
        item.id = "-1";
        item.ct = "";
        item.img = "res://" + context.getPackageName() + "/" + com.syronix.android.aiphoto.R.drawable.sticker_delete;

        ImageData<FaceItemBean> data = new ImageData<FaceItemBean>();
        data.setItemData(new FaceItemBean[]{item});
        return data;
    }

    public static ImageData<FaceItemBean> createHotItem(Context context) {
        FaceItemBean item = new FaceItemBean();
        item.id = "-2";
        item.ct = "";
        // The "-2" id matches the hot tab, and isAvailable treats "-2_" as always available.
        item.img = "res://" + context.getPackageName() + "/" + com.syronix.android.aiphoto.R.drawable.blank_transiant;

        ImageData<FaceItemBean> data = new ImageData<FaceItemBean>();
        data.setItemData(new FaceItemBean[]{item});
        return data;
    }

    public static ImageData<FaceItemBean> createLocalItem(Context context, String entryId) {
        FaceItemBean item = new FaceItemBean();

        // For the entry "123_5" this gives id "123" and ct "5"; a name without an underscore would
        // make substring throw, and scanLocalIds removes such names before they reach this.
        int underscore = entryId.lastIndexOf("_");
        item.id = entryId.substring(0, underscore);
        item.ct = entryId.substring(underscore + 1);
        item.music = findMusic(context, entryId);
        item.img = "file://" + ModelCopier.getRealtimeDir(context) + File.separator + entryId + File.separator + item.id + ".jpg";

        ImageData<FaceItemBean> data = new ImageData<FaceItemBean>();
        data.setItemData(new FaceItemBean[]{item});
        return data;
    }

    private static String findMusic(Context context, String entryId) {
        // Returns the bare file name of the first .mp3 in File.list order, or null when the
        // directory is missing or holds none.
        String[] files = new File(ModelCopier.getRealtimeDir(context) + File.separator + entryId).list();
        if (files == null) return null;

        for (String name : files) {
            if (name.endsWith(".mp3")) {
                return name;
            }
        }
        return null;
    }

    /**
     * Returns false without touching the disk when no cached id matches; on a match the id leaves
     * the list under the lock and its directory is deleted afterwards.
     */
    public boolean deleteItem(Context context, ImageData<FaceItemBean> item) {
        // Matches the id before the last underscore. The first match in list order wins.
        String matchedId = findCachedId(item.getItemData()[0].id);

        if (matchedId != null) {
            synchronized (lock) {
                getInstance().cachedIds.remove(matchedId);
            }
            ImageFileUtils.deletePath(ModelCopier.getRealtimeDir(context) + File.separator + matchedId);
            return true;
        }
        return false;
    }

    private String findCachedId(String prefix) {
        synchronized (lock) {
            for (String id : cachedIds) {
                // For prefix "123", "123_5" matches because its last underscore is at index 3,
                // while "1234_5" does not, since its underscore is at index 4.
                if (id.startsWith(prefix) && id.lastIndexOf("_") == prefix.length()) {
                    return id;
                }
            }
            return null;
        }
    }

    /**
     * The hot entry "-2_" never counts as pending; any other id counts as unavailable after
     * clearAll has set the list to null.
     */
    public boolean isAvailable(String id) {
        if ("-2_".equals(id)) {
            return true;
        }
        synchronized (lock) {
            return cachedIds != null && cachedIds.contains(id);
        }
    }

    public void addCachedId(String id) {
        synchronized (lock) {
            cachedIds.add(id);
        }
    }

    public void removeCachedId(String id) {
        synchronized (lock) {
            // List.remove drops only the first occurrence, so an id added twice through
            // addCachedId stays once.
            if (cachedIds.contains(id)) {
                cachedIds.remove(id);
            }
        }
    }

    private void removeInvalid(Context context, List<String> ids) {
        Iterator<String> it = ids.iterator();
        while (it.hasNext()) {
            String id = it.next();
            // Names such as "_abc", "pack.zip" or "abc" are deleted from disk and removed from the
            // list, so every remaining name has an underscore for createLocalItem to split on.
            if (id.startsWith("_") || id.endsWith("zip") || !id.contains("_")) {
                ImageFileUtils.deletePath(ModelCopier.getRealtimeDir(context) + File.separator + id);
                it.remove();
            }
        }
    }

    public void clearAll() {
        femaleItems.clear();
        maleItems.clear();
        pendingItems.clear();
        if (pendingIds != null) {
            pendingIds.clear();
            pendingIds = null;
        }
        if (cachedIds != null) {
            synchronized (lock) {
                cachedIds.clear();
                cachedIds = null;
            }
        }
        // After this the instance no longer hands out this object, so callers holding it keep
        // lists that are empty or null.
        if (instance != null) {
            instance = null;
        }
    }

    public void setSelectedTab(int tabIndex) {
        synchronized (this) {
            if (selectedTab != tabIndex) {
                selectedTab = tabIndex;
            }
        }
    }

    public void onItemDownloaded(ImageData<FaceItemBean> item) {
        synchronized (this) {
            // Only items still pending are moved, so a second call for the same item does nothing.
            if (pendingItems.contains(item)) {
                pendingItems.remove(item);
                distributeByGender(maleItems, femaleItems, item);
            }
        }
    }

    private void distributeByGender(List<ImageData<FaceItemBean>> maleList, List<ImageData<FaceItemBean>> femaleList,
                                    ImageData<FaceItemBean> item) {
        // The music field is compared with two literal values; the first sends the item only to
        // the female list, the second only to the male list.
        if ("女".equalsIgnoreCase(item.getItemData()[0].music)) {
            femaleList.add(item);
        } else if ("男".equalsIgnoreCase(item.getItemData()[0].music)) {
            maleList.add(item);
        } else {
            femaleList.add(item);
            maleList.add(item);
        }
    }

    public void classifyItems(List<ImageData<FaceItemBean>> items) {
        synchronized (this) {
            maleItems.clear();
            femaleItems.clear();
            pendingItems.clear();

            for (int i = 0, len = items.size(); i < len; i++) {
                ImageData<FaceItemBean> item = items.get(i);
                // Items are looked up by getId_ct(); a hot item "-2_" is always treated as
                // available.
                if (isAvailable(item.getItemData()[0].getId_ct())) {
                    distributeByGender(maleItems, femaleItems, item);
                } else {
                    pendingItems.add(item);
                }
            }

            // The order of each list is random after every classification.
            Collections.shuffle(maleItems);
            Collections.shuffle(femaleItems);
            Collections.shuffle(pendingItems);
        }
    }

}
