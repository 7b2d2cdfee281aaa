/*
 * Keeps a process-wide list of local video entry names taken from the video directory and turns
 * them into face items for the video tab. The list always begins with the placeholder "-1_", which
 * pairs with the delete item and is skipped when items are built. refresh rescans the directory,
 * drops and deletes malformed entries, and saves the resulting items to the image cache. The other
 * methods add, find or delete single entries, and every method that touches the list locks on one
 * shared object. Entry names have the form id_ct and are split at the last underscore, and release
 * empties everything and drops the instance.
 */
package com.syronix.android.aivideo;

import android.content.Context;

import com.syronix.android.moji.model.ImageData;
import com.syronix.android.moji.image.ImageFileUtils;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class VideoTabManager {
    private static VideoTabManager instance;
    /**
     * Guards tabNames and is separate from the class monitor that getInstance locks on.
     */
    private static Object lock = new Object();
    /**
     * Only removeInvalid and release touch it here, and neither holds the lock while doing so.
     */
    public List<String> cachedNames = null;
    private List<String> tabNames = null;

    private VideoTabManager() {
        cachedNames = new ArrayList<String>();
        tabNames = new ArrayList<String>();
        tabNames.add("-1_");
    }

    /**
     * Double-checked creation: only the first caller that gets the class lock while instance is
     * still null builds the manager.
     */
    public static VideoTabManager getInstance() {
        if (instance == null) {
            synchronized (VideoTabManager.class) {
                if (instance == null) {
                    instance = new VideoTabManager();
                }
            }
        }
        return instance;
    }

    public void refresh(Context context, boolean isLocal) {
        // The list is checked again inside the lock because release can null it in between.
        if (tabNames == null || context == null) {
            return;
        }
        List<String> result = null;
        synchronized (lock) {
            if (tabNames == null) {
                return;
            }
            if (isLocal) {
                result = scanLocalVideos(context);
                tabNames.clear();
                tabNames.add("-1_");
                tabNames.addAll(result);
            }
            result = new ArrayList<>(tabNames);
        }
        // Only real entries beyond the placeholder are cached, from a copy taken under the lock;
        // when isLocal is false the existing list is reused.
        if (result.size() > 1) {
            // 本地模型
            List<ImageData<FaceItemBean>> printsData = buildItems(context, result);
            com.syronix.android.moji.cache.FaceApi.saveCachedImages(context, "-1", true, printsData, "video_tab");
        }
    }

    /**
     * 创建全部数据
     *
     * @param names
     */
    private List<ImageData<FaceItemBean>> buildItems(Context context, List<String> names) {
        List<ImageData<FaceItemBean>> printsData = new ArrayList<ImageData<FaceItemBean>>();
        // Starts at 1 to skip the placeholder; for ["-1_", "7_2"] one item is built, with id 7 and
        // ct 2.
        for (int i = 1; i < names.size(); i++) {
            ImageData<FaceItemBean> item = createItem(context, names.get(i));
            printsData.add(item);
        }
        return printsData;
    }

    /**
     * 获取本地视频列表 判断文件目录是否存在
     *
     * @param context
     */
    private List<String> scanLocalVideos(Context context) {
        List<String> videoNames = new ArrayList<>();
        // list returns null when the directory is missing or cannot be read, which gives an empty
        // result.
        File file = new File(com.syronix.android.faceswap.support.ModelCopier.getVideoDir(context));
        String[] names = file.list();
        if (names != null && names.length != 0) {
            videoNames.addAll(Arrays.asList(names));
            removeInvalid(context, videoNames);
        }
        return videoNames;
    }

    /**
     * 创建热门TAB数据
     *
     * @param context
     * @return
     */
    public static TabCategory createHotTab(Context context) {
        TabCategory newTab = new TabCategory();
        // Uses -2 for both ids, apart from the -1 used by the delete item.
        newTab.setCid("-2");
        newTab.setSid("-2");
        String newTabName = context.getResources().getString(com.syronix.android.common.R.string.tab_hot);
        newTab.setTitle(newTabName);
        return newTab;
    }

    /**
     * 创建删除Item
     *
     * @return
     */
    public static ImageData<FaceItemBean> createDeleteItem(Context context) {
        FaceItemBean faceItem = new FaceItemBean();
        faceItem.id = "-1";
        faceItem.ct = "";
        // Points at a drawable bundled in the app by its resource id, through a res scheme URI.
        faceItem.img = "res://" + context.getPackageName() + "/"
                + com.syronix.android.common.R.drawable.video_delete;
        ImageData<FaceItemBean> mojiItemData = new ImageData<FaceItemBean>();
        mojiItemData.setItemData(new FaceItemBean[]{faceItem});
        return mojiItemData;
    }

    /**
     * @param name
     * @return
     */
    public static ImageData<FaceItemBean> createItem(Context context, String name) {
        // The name must contain an underscore or substring throws, and removeInvalid ensures this
        // for scanned names. For abc_def_7 the id is abc_def and ct is 7, and the image is
        // abc_def.png inside the abc_def_7 folder.
        FaceItemBean faceItem = new FaceItemBean();
        int separatorPos = name.lastIndexOf("_");
        faceItem.id = name.substring(0, separatorPos);
        faceItem.ct = name.substring(separatorPos + 1);
        faceItem.img = "file://" + com.syronix.android.faceswap.support.ModelCopier.getVideoDir(context) + File.separator + name + File.separator + faceItem.id + ".png";
        ImageData<FaceItemBean> mojiItemData = new ImageData<FaceItemBean>();
        mojiItemData.setItemData(new FaceItemBean[]{faceItem});
        return mojiItemData;
    }


    /**
     * 删除视频项
     *
     * @param context
     * @param item
     */
    public boolean deleteItem(Context context, ImageData<FaceItemBean> item) {
        // Lookup matches the id part before the last underscore exactly, and the "-1" delete
        // item matches the placeholder "-1_".
        String videoName = findEntry(item.getItemData()[0].id);
        if (videoName != null) {
            synchronized (lock) {
                getInstance().tabNames.remove(videoName);
            }
            //  删除当前名字的全部文件
            ImageFileUtils.deletePath(com.syronix.android.faceswap.support.ModelCopier.getVideoDir(context) + File.separator + videoName);
            return true;
        }
        return false;
    }

    /**
     * 查找相同前缀id的一项
     *
     * @param itemId
     * @return
     */
    private String findEntry(String itemId) {
        String result = null;
        synchronized (lock) {
            for (String name : tabNames) {
                // With itemId 12, 12_3 matches, while 123_4 and 12_a_5 are skipped because their
                // last underscore is not at index 2; the first match in list order wins.
                if (! name.startsWith(itemId) || name.lastIndexOf("_") != itemId.length()) {
                    continue;
                }
                result = name;
                break;
            }
        }
        return result;
    }

    public boolean containsName(String videoName) {
        boolean result = false;
        synchronized (lock) {
            // After release the list is null, so every name is reported as absent.
            if (tabNames != null) {
                result = tabNames.contains(videoName);
            }
        }
        return result;
    }

    public void addName(String videoName) {
        synchronized (lock) {
            // Names are not checked for duplicates, so adding one twice keeps two copies.
            tabNames.add(videoName);
        }
    }

    public void removeName(String videoName) {
        synchronized (lock) {
            // remove drops only the first copy of a name.
            if (tabNames.contains(videoName)) {
                tabNames.remove(videoName);
            }
        }
    }

    private void removeInvalid(Context context, List<String> videoNames) {
        for (Iterator<String> it = videoNames.iterator(); it.hasNext(); ) {
            String videoName = it.next();
            // Rejects names that start with an underscore, end in zip or have no underscore at
            // all, and deletes their files from the video directory; the iterator's own remove
            // avoids a concurrent modification error.
            if (videoName.startsWith("_") || videoName.endsWith("zip") || !videoName.contains("_")) {
                ImageFileUtils.deletePath(com.syronix.android.faceswap.support.ModelCopier.getVideoDir(context) + File.separator + videoName);
                it.remove();
                // Only a .zip suffix maps back to a cached name: abc_1.zip removes abc_1 from
                // cachedNames.
                if (videoName.endsWith(".zip")) {
                    String originName = videoName.replace(".zip", "");
                    cachedNames.remove(originName);
                }
            }
        }
    }

    /**
     * Afterwards refresh and containsName return early on the null list, and getInstance builds a
     * new manager with a fresh placeholder.
     */
    public void release() {
        if (cachedNames != null) {
            cachedNames.clear();
            cachedNames = null;
        }
        if (tabNames != null) {
            synchronized (lock) {
                tabNames.clear();
                tabNames = null;
            }
        }
        if (instance != null) {
            instance = null;
        }
    }
}
