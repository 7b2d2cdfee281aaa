/*
 * Keeps the process-wide list of model entry names found in the face-swap directory and builds
 * display items for models. refresh with rescan true lists that directory, deletes entries whose
 * names break the naming rule, and replaces the installed list. contains and markInstalled then
 * read and extend that list under the same lock. release empties both lists and drops the
 * singleton, after which getInstance builds a fresh one.
 */
package com.syronix.android.moji.cache;

import android.content.Context;

import com.syronix.android.common.R;
import com.syronix.android.faceswap.support.ModelCopier;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.model.ImageData;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FaceModelManager {
    private static FaceModelManager instance;
    /**
     * Public and only ever emptied, by release; nothing in this class adds to it.
     */
    public List<String> allNames = null;
    /**
     * Guards every read and write of installedNames.
     */
    private static Object lock = new Object();
    private List<String> installedNames = null;

    private FaceModelManager() {
        allNames = new ArrayList<>();
        installedNames = new ArrayList<>();
    }

    public static FaceModelManager getInstance() {
        if (instance == null) {
            synchronized (FaceModelManager.class) {
                if (instance == null) {
                    instance = new FaceModelManager();
                }
            }
        }
        return instance;
    }

    /**
     * With rescan false nothing changes. After release it returns early because installedNames is
     * null.
     */
    public void refresh(Context context, boolean rescan) {
        if (installedNames == null || context == null) {
            return;
        }
        synchronized (lock) {
            if (rescan) {
                List<String> scanned = scanDirectory(context);
                installedNames.clear();
                installedNames.addAll(scanned);
            }
        }
    }

    private List<String> scanDirectory(Context context) {
        List<String> result = new ArrayList<>();
        File dir = new File(ModelCopier.getFaceSwapDir(context));
        String[] items = dir.list();
        if (items != null && items.length != 0) {
            result.addAll(Arrays.asList(items));
            removeInvalidEntries(context, result);
        }
        return result;
    }

    /**
     * Builds a fixed tab whose cid and sid are both -2, with its title taken from
     * R.string.tab_hot.
     */
    public static TabCategory createDefaultTab(Context context) {
        TabCategory tab = new TabCategory();
        tab.setCid("-2");
        tab.setSid("-2");
        tab.setTitle(context.getResources().getString(R.string.tab_hot));
        return tab;
    }

    public static List<ImageData<FaceItemBean>> buildModelList(Context context) {
        List<ImageData<FaceItemBean>> models = new ArrayList<>();
        ImageData<FaceItemBean> boyModel = buildImageData(context, "");
        boyModel.getItemData()[0].title = context.getResources().getString(R.string.model_boy);
        models.add(boyModel);
        ImageData<FaceItemBean> girlModel = buildImageData(context, "girl_20181206");
        girlModel.getItemData()[0].title = context.getResources().getString(R.string.model_girl);
        models.add(girlModel);
        return models;
    }

    public static ImageData<FaceItemBean> buildImageData(Context context, String entryName) {
        FaceItemBean item = new FaceItemBean();
        int underscoreIndex = entryName.lastIndexOf("_");
        item.id = entryName.substring(0, underscoreIndex);
        item.ct = entryName.substring(underscoreIndex + 1);
        item.img = "file://" + ModelCopier.getFaceSwapDir(context) + File.separator + entryName
                + File.separator + item.id + ".png";
        ImageData<FaceItemBean> data = new ImageData<>();
        data.setItemData(new FaceItemBean[]{item});
        return data;
    }

    public boolean contains(String name) {
        synchronized (lock) {
            return installedNames != null && installedNames.contains(name);
        }
    }

    public void markInstalled(String name) {
        synchronized (lock) {
            installedNames.add(name);
        }
    }

    /**
     * Keeps a name only if it does not start with _, does not end with zip, and contains an _.
     * Every other name is deleted from disk and removed from the list. So girl_20181206 stays,
     * while foo_1.zip and readme are removed.
     */
    private void removeInvalidEntries(Context context, List<String> names) {
        Iterator<String> iterator = names.iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            if (!name.startsWith("_") && !name.endsWith("zip") && name.contains("_")) {
                continue;
            }
            ImageFileUtils.deletePath(ModelCopier.getFaceSwapDir(context) + File.separator + name);
            iterator.remove();
        }
    }

    /**
     * The lock is taken only while installedNames is still set. Clearing instance makes the next
     * getInstance call create new lists.
     */
    public void release() {
        if (allNames != null) {
            allNames.clear();
            allNames = null;
        }
        if (installedNames != null) {
            synchronized (lock) {
                installedNames.clear();
                installedNames = null;
            }
        }
        if (instance != null) {
            instance = null;
        }
    }
}
