/*
 * Keeps the background-swap state shared across the app: an ordered list of local background
 * folder names, the selected id, and a user-supplied source bitmap that can be uploaded to GL.
 * refreshBackgrounds rescans the background directory, turns each "id_ct" folder into an ImageData
 * item through createItem and saves the items in the FaceApi cache under tab "-1". Changes to the
 * selection and to the pending flag are reported to an optional Handler: message 3002 when
 * something becomes selected and 3003 when nothing is. Access to the list is guarded by the static
 * lock, while the bitmap and texture methods synchronize on the instance. destroy clears
 * everything and drops the singleton, so the next getInstance starts over.
 */
package com.syronix.android.moji.backgroundSwap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.syronix.android.common.R;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.moji.camera.GlHelper;
import com.syronix.android.moji.cache.FaceApi;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.TextureLoader;
import com.syronix.android.moji.model.ImageData;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * <p>换背景管理类，单例
 * 1.管理背景列表，包括热门背景和用户自定义背景，与本地背景目录的内容同步；
 * 2.管理当前选中的背景的数据结构；
 *
 */
public class BackgroundSwapManager {
    /**
     * Guards every read and write of localIds; it is separate from the class monitor used by
     * getInstance and from the instance monitor of the synchronized methods.
     */
    private static Object lock = new Object();
    private static BackgroundSwapManager instance;

    public List<String> sessionIds = null;

    /**
     * Folder names of the form id_ct; index 0 holds the "-1_" placeholder for the Mine item after
     * construction and after each forced refresh, and buildItems skips it.
     */
    private List<String> localIds = null;
    /**
     * Empty or null means no background; "-2_" marks the custom source bitmap set through
     * setSourceBitmap.
     */
    private String selectedId;
    /**
     * Holds the framebuffer handle from GlHelper.createFramebuffer, while frameId holds the
     * texture it wraps; releaseTextures deletes them as such and resets both to -1, which makes
     * loadTexture upload again.
     */
    private int textureId = -1;
    private Bitmap sourceBitmap;
    private int frameId = -1;
    private int width;
    private int height;
    /**
     * While true, hasSelectedItem reports a selection even when selectedId is empty.
     */
    private boolean pending;
    private Handler handler;

    private BackgroundSwapManager() {
        sessionIds = new ArrayList<>();
        localIds = new ArrayList<>();
        localIds.add("-1_");
    }

    public static BackgroundSwapManager getInstance() {
        if (null == instance) {
            synchronized (BackgroundSwapManager.class) {
                if (null == instance) {
                    instance = new BackgroundSwapManager();
                }
            }
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    //设置当前选中的id
    public void setSelectedId(String id) {
        // Messages fire only when the combined state "selectedId non-empty or pending" flips, so
        // with pending true nothing is sent. Example with pending false: null to "5_2" sends 3002,
        // "5_2" to "" sends 3003, and "5_2" to "6_1" sends nothing.
        if (null != handler) {
            if (!TextUtils.isEmpty(selectedId) && TextUtils.isEmpty(id)) {
                if (!pending) {
                    handler.sendEmptyMessage(3003);
                }
            } else if (TextUtils.isEmpty(selectedId) && !TextUtils.isEmpty(id)) {
                if (!pending) {
                    handler.sendEmptyMessage(3002);
                }
            }
        }
        selectedId = id;
    }

    public boolean hasSelectedItem() {
        return !TextUtils.isEmpty(getInstance().getSelectedId()) || pending;
    }

    public void setPending(boolean value) {
        // Mirrors setSelectedId: a change in pending matters only when selectedId is empty. For
        // example, false to true with no selection sends 3002, and true to false sends 3003.
        if (null != handler) {
            if (pending && !value) {
                if (TextUtils.isEmpty(selectedId)) {
                    handler.sendEmptyMessage(3003);
                }
            } else if (!pending && value) {
                if (TextUtils.isEmpty(selectedId)) {
                    handler.sendEmptyMessage(3002);
                }
            }
        }
        pending = value;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;

    }

    public int getHeight() {
        return height;
    }


    public synchronized void setSourceBitmap(Bitmap bitmap) {
        // Keeps a mutable ARGB_8888 copy, so the caller's bitmap stays the caller's, and selects
        // "-2_". A null or recycled argument instead recycles the held copy and zeroes the size
        // without changing the selection.
        if (null != bitmap && !bitmap.isRecycled()) {
            sourceBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            width = sourceBitmap.getWidth();
            height = sourceBitmap.getHeight();
            setSelectedId("-2_");
        } else {
            if (null != sourceBitmap && !sourceBitmap.isRecycled()) {
                sourceBitmap.recycle();
            }
            sourceBitmap = null;
            width = height = 0;
        }
    }

    //将源图片加载为纹理
    public synchronized boolean loadTexture() {
        // When a texture already exists the upload is skipped, and the result only shows whether a
        // source is still held.
        if (textureId == -1) {
            if (null != sourceBitmap && !sourceBitmap.isRecycled()) {
                // TextureLoader receives the previous frameId, and its result becomes the texture
                // that the new framebuffer is built around.
                frameId = TextureLoader.loadTexture(sourceBitmap, frameId);
                textureId = GlHelper.createFramebuffer(frameId);
                return true;
            }
            return false;
        }
        return sourceBitmap != null;
    }

    public synchronized void clearSource() {
        // Clearing the selection first sends 3003 when something was selected and nothing is
        // pending; the texture handles stay until releaseTextures.
        setSelectedId("");
        if (null != sourceBitmap && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        sourceBitmap = null;
        width = height = 0;
    }



    /**
     * 重新加载背景列表
     *
     * @param force 是否强制刷新，会引起阻塞调用，建议子线程运行
     */
    public void refreshBackgrounds(Context context, boolean force) {
        if (null != localIds && context != null) {
            List<String> snapshot;
            synchronized (lock) {
                if (null == localIds) {
                    return;
                }
                // A forced refresh rescans the disk on the calling thread and rebuilds the list
                // with the "-1_" placeholder first, followed by the scanned names in the order
                // File.list returns them.
                if (force) {
                    List<String> temp = scanLocalIds(context);
                    localIds.clear();
                    localIds.add("-1_");
                    localIds.addAll(temp);
                }
                snapshot = new ArrayList<>(localIds);
            }
            // Size and iteration use a copy taken under the lock, so a concurrent addId/removeId
            // cannot interleave with building the cache.
            if (snapshot.size() > 1) {//包括MineItem
                List<ImageData<FaceItemBean>> list = buildItems(context, snapshot);
                FaceApi.saveCachedImages(context, "-1", true, list, "bgswap_tab");
            }
        }
    }

    /**
     * Appends the Mine tab with cid and sid "-1", the same id used by createMineItem and by the
     * cache key in refreshBackgrounds.
     */
    public static void addMineTab(Context context, List<TabCategory> list) {
        TabCategory tc = new TabCategory();
        tc.setCid("-1");
        tc.setSid("-1");
        tc.setTitle(context.getString(R.string.faceu_tab_mine));
        list.add(tc);
    }

    /**
     * Appends the Hot tab with cid and sid "-2", matching the id of createHotItem.
     */
    public static void addHotTab(Context context, List<TabCategory> list) {
        TabCategory tc = new TabCategory();
        tc.setCid("-2");
        tc.setSid("-2");
        tc.setTitle(context.getString(R.string.tab_hot));
        list.add(tc);
    }

    /**
     * 根据传入的文件夹名称列表，重新加载背景列表
     *
     * @param dirList 根据id_ct的命名
     * @return ImageData集合
     */
    private List<ImageData<FaceItemBean>> buildItems(Context context, List<String> dirList) {
        List<ImageData<FaceItemBean>> list = new ArrayList<>();
        ImageData<FaceItemBean> imageData;
        for (int i = 1; i < dirList.size(); i++) {//跳过第0项（Mine占位项）
            String name = dirList.get(i);
            imageData = createItem(context, name);
            list.add(imageData);
        }
        return list;
    }

    /**
     * 扫描文件夹，生成本地列表；
     */
    private List<String> scanLocalIds(Context context) {
        List<String> list = new ArrayList<>();
        String path = ModelCopier.getBgSwapDir(context);

        // File.list returns null when the directory is missing or unreadable, which yields an
        // empty list.
        String[] names = (new File(path)).list();
        if (null == names || names.length == 0) {
            return list;
        }
        // Arrays.asList gives a fixed-size list, so the names are copied into an ArrayList before
        // removeInvalidFiles removes entries through its iterator.
        List<String> nameList = Arrays.asList(names);
        list.addAll(nameList);
        removeInvalidFiles(context, list);
        return list;
    }

    public static ImageData<FaceItemBean> createMineItem(Context context) {
        // Builds the fixed Mine entry with id "-1" and a drawable resource URI as its image.
        FaceItemBean bean = new FaceItemBean();
        bean.id = "-1";
        bean.ct = "";
        bean.img = "res://" + context.getPackageName() + "/" + com.syronix.android.aiphoto.R.drawable.sticker_delete;

        ImageData<FaceItemBean> imageData = new ImageData<>();
        FaceItemBean[] items = {bean};
        imageData.setItemData(items);
        return imageData;
    }

    public static ImageData<FaceItemBean> createHotItem(Context context) {
        FaceItemBean bean = new FaceItemBean();
        bean.id = "-2";
        bean.ct = "";
        bean.img = "res://" + context.getPackageName() + "/" + com.syronix.android.aiphoto.R.drawable.blank_transiant;

        ImageData<FaceItemBean> imageData = new ImageData<>();
        FaceItemBean[] items = {bean};
        imageData.setItemData(items);
        return imageData;
    }

    public static ImageData<FaceItemBean> createItem(Context context, String idCt) {
        FaceItemBean bean = new FaceItemBean();

        // Splits at the last underscore, so idCt must contain one or substring throws. "123_45"
        // gives id "123" and ct "45", and "a_b_7" gives id "a_b" and ct "7"; the image path is
        // then <bgDir>/123_45/123.png.
        int split = idCt.lastIndexOf("_");
        bean.id = idCt.substring(0, split);
        bean.ct = idCt.substring(split + 1);

        // The music value is a bare file name inside the folder, or null when there is none.
        String musicName = findMusicFile(context, idCt);
        bean.music = musicName;
        String img = ModelCopier.getBgSwapDir(context) + File.separator + idCt;
        bean.img = "file://" + img + File.separator + bean.id + ".png";

        ImageData<FaceItemBean> imageData = new ImageData<>();
        FaceItemBean[] items = {bean};
        imageData.setItemData(items);
        return imageData;
    }

    private static String findMusicFile(Context context, String idCt) {
        // Returns the first name ending in ".mp3" in File.list order, which is unsorted; null if
        // the folder is missing or holds no mp3.
        String baseDir = ModelCopier.getBgSwapDir(context);
        String dirPath = baseDir + File.separator + idCt;
        String result = null;
        File file = new File(dirPath);
        String[] list = file.list();
        if (null == list) {
            return result;
        }
        for (String name : list) {
            if (name.endsWith(".mp3")) {
                result = name;
                break;
            }
        }
        return result;
    }

    public boolean deleteItem(Context context, ImageData<FaceItemBean> item) {
        // Removes the matching folder name from localIds and then deletes that folder from disk.
        // When the id matches no listed folder, it returns false without touching the disk.
        boolean result = false;
        String id = item.getItemData()[0].id;
        // Lookup matches the id part before the last underscore of a listed folder name.
        String localId = findFileById(id);
        if (null != localId) {
            synchronized (lock) {
                BackgroundSwapManager.getInstance().localIds.remove(localId);
            }
            String dirPath = ModelCopier.getBgSwapDir(context) + File.separator + localId;
            ImageFileUtils.deletePath(dirPath);
            result = true;
        }
        return result;
    }

    private String findFileById(String id) {
        synchronized (lock) {
            for (String name : localIds) {
                // The last-underscore check keeps an id from matching a longer id: "12" matches
                // "12_3" but not "12_3_4", while "12_3" matches "12_3_4".
                if (name.startsWith(id + "_") && name.lastIndexOf("_") == id.length()) {
                    return name;
                }
            }
        }
        return null;
    }

    public boolean containsId(String fileName) {
        // "-2_" is the custom source marker rather than a folder, so it counts as present without
        // a lookup.
        if ("-2_".equals(fileName)) {
            return true;
        }
        synchronized (lock) {
            boolean ret = false;
            // After destroy the list is null, and every name reports absent.
            if (null != localIds) {
                ret = localIds.contains(fileName);
            }
            return ret;
        }
    }

    public void addId(String fileName) {
        synchronized (lock) {
            // Appends without a duplicate check; a name added twice needs two removeId calls,
            // since List.remove drops only the first occurrence.
            localIds.add(fileName);
        }
    }

    public void removeId(String fileName) {
        synchronized (lock) {
            if (localIds.contains(fileName)) {
                localIds.remove(fileName);
            }
        }
    }


    /**
     * 删除无效文件
     */
    private void removeInvalidFiles(Context context, List<String> names) {
        Iterator<String> it = names.iterator();
        while (it.hasNext()) {
            String s = it.next();
            // A valid name contains "_" but does not start with it, and must not end in "zip". For
            // example "5_2" stays, while "abc", "_x" and "5_2.zip" are deleted from disk and
            // dropped from the list.
            if (s.startsWith("_") || s.endsWith("zip") || !s.contains("_")) {//包含_为正确命名规则
                String path = ModelCopier.getBgSwapDir(context) + File.separator + s;
                ImageFileUtils.deletePath(path);
                it.remove();
            }
        }
    }

    public void releaseTextures() {
        // Resetting both handles to -1 makes the next loadTexture upload sourceBitmap again.
        if (frameId != -1) {
            GlHelper.deleteTextures(new int[]{frameId});
            frameId = -1;
        }
        if (textureId != -1) {
            GlHelper.deleteFramebuffers(new int[]{textureId});
            textureId = -1;
        }
    }

    public void destroy() {
        // Afterwards this object has null lists, so refreshBackgrounds on it returns at once and
        // containsId reports false except for "-2_". getInstance then builds a fresh manager
        // holding only the placeholder.
        if (null != sessionIds) {
            sessionIds.clear();
            sessionIds = null;
        }
        if (null != localIds) {
            synchronized (lock) {
                localIds.clear();
                localIds = null;
            }
        }

        if (null != sourceBitmap && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        sourceBitmap = null;

        handler = null;

        if (instance != null) {
            instance = null;
        }
    }
}
