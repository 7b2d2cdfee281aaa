/*
 * Keeps process-wide records of which stickers are installed and which are downloading.
 * installedNames holds sticker folder names of the form id_ct under the face-effect directory; it
 * starts with a "-1_" placeholder that buildItems and findInstalledPrefix skip. The static lock
 * guards installedNames. pendingIds is a synchronized list that the grid view checks and fills.
 * refreshInstalled can rescan the disk and rewrites the mine-tab cache, and release drops the
 * singleton so the next getInstance starts with fresh lists.
 */
package com.syronix.android.moji.faceu;

import android.content.Context;

import com.syronix.android.common.R;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.moji.cache.FaceApi;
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

public class FaceuStickerManager {

    /**
     * Single calls are atomic, but a check followed by an add must hold the list's own lock, as
     * downloadItem does. It is null after release.
     */
    public List<String> pendingIds = null;
    private List<String> installedNames =  null;
    private static FaceuStickerManager instance;

    private FaceuStickerManager(){
        pendingIds = Collections.synchronizedList(new ArrayList<String>());
        this.installedNames = new ArrayList<String>();
        // The placeholder keeps index 0 busy; buildItems starts at index 1 to skip it.
        this.installedNames.add("-1_");
    }

    /**
     * Creates the instance lazily. After release, the next call builds a new manager.
     */
    public static FaceuStickerManager getInstance(){
        if(instance == null){
            synchronized (FaceuStickerManager.class) {
                if(instance == null){
                    instance = new FaceuStickerManager();
                }
            }

        }
        return instance;
    }

    /**
     * With force, the list is rebuilt from a disk scan; without it, the list in memory is used.
     * The copy is taken under the lock so the cache write runs outside it.
     */
    public void refreshInstalled(Context context, boolean force){
        // Checked again under the lock because release may set the list to null in between.
        if (this.installedNames == null || context == null) {
            return;
        }
        List<String> snapshot;
        synchronized (lock) {
            if (this.installedNames == null) {
                return;
            }
            if (force) {
                List<String> downloadList = loadInstalled(context);
                this.installedNames.clear();
                this.installedNames.add("-1_");
                this.installedNames.addAll(downloadList);
            }
            snapshot = new ArrayList<String>(this.installedNames);
        }

        /*save to disk*/
        if (snapshot.size() > 1) {
            List<ImageData<FaceItemBean>> list = buildItems(context, snapshot);
            FaceApi.saveCachedImages(context, "-1", true, list, "faceu_os_tab");
        }
    }

    /**
     * "-1" is the id that FaceuFragmentView.showCategory treats as the mine tab, where it prepends
     * the delete cell.
     */
    public static void addMineTab(Context context, List<TabCategory> tabs) {
        TabCategory item = new TabCategory();
        item.setCid("-1");
        item.setSid("-1");
        item.setTitle(context.getString(R.string.faceu_tab_mine));
        tabs.add(item);
    }

    public static void addHotTab(Context context, List<TabCategory> tabs) {
        TabCategory item = new TabCategory();
        item.setCid("-2");
        item.setSid("-2");
        item.setTitle(context.getString(R.string.tab_hot));
        tabs.add(item);
    }

    private List<ImageData<FaceItemBean>> buildItems(
            Context context, List<String> names) {
        List<ImageData<FaceItemBean>> list = new ArrayList<ImageData<FaceItemBean>>();
        for (int i = 1; i < names.size(); i++) {
            list.add(createItem(context, names.get(i)));
        }
        return list;
    }

    /**
     * Returns the bare file name of the first .mp3 in the order dir.list gives, not a full path.
     * Returns null if the folder is missing or unreadable.
     */
    private static String findMusic(Context context, String id) {
        File dir = new File(ModelCopier.getFaceEffDir(context)
                + File.separator + id);
        String[] files = dir.list();
        if (files == null)
            return null;

        for (String file : files) {
            if (file.endsWith(".mp3")) {
                return file;
            }
        }

        return null;
    }

    /**
     * Lists every entry in the face-effect directory. removeInvalid then drops the unusable ones
     * and also deletes them from disk.
     */
    private List<String> loadInstalled(Context context) {
        List<String> list = new ArrayList<String>();
        File dir = new File(ModelCopier.getFaceEffDir(context));
        String[] files = dir.list();

        if (files == null || files.length == 0) {
            return list;
        }

        list.addAll(Arrays.asList(files));
        removeInvalid(context, list);

        return list;
    }

    public static ImageData<FaceItemBean> createDeleteBean(Context context) {
        FaceItemBean bean = new FaceItemBean();
        bean.id = "-1";
        bean.ct = "";
        bean.img = "res://" + context.getPackageName() + "/" + R.drawable.sticker_delete;
        ImageData<FaceItemBean> item = new ImageData<FaceItemBean>();
        item.setItemData(new FaceItemBean[]{bean});
        return item;
    }

    /**
     * Splits at the last underscore: "a_b_7" gives id "a_b" and ct "7". A name with no underscore
     * throws StringIndexOutOfBoundsException; loadInstalled has already removed such names.
     */
    public static ImageData<FaceItemBean> createItem(Context context, String s) {
        FaceItemBean bean = new FaceItemBean();
        int index = s.lastIndexOf("_");
        bean.id = s.substring(0, index);
        bean.ct = s.substring(index + 1);
        bean.music = findMusic(context, s);
        bean.img = "file://" + ModelCopier.getFaceEffDir(context) + File.separator + s + File.separator + bean.id + ".png";
        ImageData<FaceItemBean> item = new ImageData<FaceItemBean>();
        item.setItemData(new FaceItemBean[]{bean});
        return item;
    }

    /**
     * Returns whether an installed name matched. The result of the folder deletion is not checked.
     */
    public boolean deleteItem(Context context, ImageData<FaceItemBean> data) {
        FaceItemBean bean = data.getItemData()[0];
        // Matches only the installed name whose id part equals bean.id, and never the "-1_"
        // entry.
        String name = findInstalledPrefix(bean.id);
        if (name != null) {
            synchronized (lock) {
                getInstance().installedNames.remove(name);
            }
            ImageFileUtils.deletePath(ModelCopier.getFaceEffDir(context) + File.separator + name);
            return true;
        }
        return false;
    }

    /**
     * The name must start with id + "_" and have its last underscore exactly at id.length(). For
     * id "a_b", "a_b_7" matches but "a_b_c_7" does not. The first match in list order wins.
     */
    private String findInstalledPrefix(String id) {
        synchronized (lock) {
            for (String name : installedNames) {
                if (!"-1_".equals(name) && name.startsWith(id + "_")
                        && name.lastIndexOf("_") == id.length()) {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * Returns false once release has set the list to null.
     */
    public boolean isInstalled(String s) {
        synchronized (lock) {
            return (this.installedNames != null) ? this.installedNames.contains(s) : false;
        }
    }

    /**
     * Duplicates are not checked; the same name can appear twice, and removeInstalled takes out
     * one copy per call.
     */
    public void addInstalled(String installName) {
        synchronized (lock) {
            this.installedNames.add(installName);
        }
    }

    /**
     * Static, so the same lock outlives release and is shared by any later instance.
     */
    private static Object lock = new Object();

    public void removeInstalled(String name) {
        synchronized (lock) {
            if (this.installedNames.contains(name)) {
                this.installedNames.remove(name);
            }
        }
    }

    /**
     * Removes names that start with "_", end in "zip" (such as leftover <id>.zip archives), or
     * have fewer than two underscores, because matching first and last indexes covers both zero
     * and one. "a_7" is removed; "a_b_7" is kept.
     */
    private void removeInvalid(Context context, List<String> list) {
        for (Iterator<String> iterator = list.iterator(); iterator
                .hasNext();) {
            String name = iterator.next();
            int lastIndex = name.lastIndexOf("_");
            int firstIndex = name.indexOf("_");
            if (name.startsWith("_") || name.endsWith("zip")
                    || firstIndex == lastIndex) {
                ImageFileUtils.deletePath(ModelCopier.getFaceEffDir(context)
                        + File.separator + name);
                iterator.remove();
            }
        }
    }

    /**
     * Clears and nulls both lists and the singleton. A caller still holding the old object will
     * see isInstalled return false.
     */
    public void release() {
        if (pendingIds !=null) {
            this.pendingIds.clear();
            this.pendingIds = null;
        }
        if (installedNames !=null) {
            synchronized (lock) {
                this.installedNames.clear();
                this.installedNames = null;
            }
        }
        if(instance !=null){
            instance =null;
        }
    }
}
