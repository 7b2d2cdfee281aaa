/*
 * Turns titles that arrive as JSON objects into display text. A title holding cn and en keys
 * yields the branch for the default locale, which isChinese checks once per list, and the category
 * variants also copy a badge flag and a version string onto the category. A title that does not
 * parse as JSON is kept as it is, and lists are changed in place.
 */
package com.syronix.android.moji.image;

import com.syronix.android.moji.model.ImageData;
import com.bralefen.camera.model.FaceItemBean;
import com.bralefen.camera.model.TabCategory;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TabTitleHelper {

    public static List<TabCategory> localizeTitles(List<TabCategory> categories) {
        if (categories == null || categories.size() == 0) {
            return categories;
        }
        boolean isChinese = isChinese();
        for (int i = 0; i < categories.size(); i++) {
            TabCategory category = categories.get(i);
            category.setTitle(parseTitle(category, isChinese));
        }

        return categories;
    }

    public static String parseTitle(TabCategory category, boolean isChinese) {
        String title;
        try {
            // On success a missing key gives an empty string from optString, not the raw title;
            // for example {"en":"Hot","badge":"on"} under a Chinese locale yields an empty title
            // and badge true.
            JSONObject titleObj = new JSONObject(category.getTitle());
            title = isChinese ? titleObj.optString("cn") : titleObj.optString("en");
            category.badge = titleObj.optString("badge").equals("on");
            category.version = titleObj.optString("version");
        } catch (JSONException e) {
            title = category.getTitle();
        }
        return title;
    }

    public static String localize(String originalTitle, boolean isChinese) {
        String title;
        try {
            JSONObject titleObj = new JSONObject(originalTitle);
            title = isChinese ? titleObj.optString("cn") : titleObj.optString("en");
        } catch (JSONException e) {
            title = originalTitle;
        }
        return title;
    }

    public static String parseName(TabCategory category) {
        String title;
        try {
            JSONObject titleObj = new JSONObject(category.getTitle());
            title = titleObj.optString("name");
            category.badge = titleObj.optString("badge").equals("on");
            category.version = titleObj.optString("version");
        } catch (JSONException e) {
            title = category.getTitle();
        }
        return title;
    }

    /**
     * Each element must be an ImageData whose first item is a FaceItemBean, or the casts throw.
     */
    public static void localizeFaceTitles(List dataList) {
        if (dataList == null) {
            return;
        }
        boolean isChinese = isChinese();
        for (int i = 0; i < dataList.size(); i++) {
            FaceItemBean itemBean = (FaceItemBean) ((ImageData) dataList.get(i)).getItemData()[0];
            itemBean.title = TabTitleHelper.localize(itemBean.title, isChinese);
        }
    }

    /**
     * Reads the name key, so the result does not depend on locale.
     */
    public static void parseTabNames(List<TabCategory> categories) {
        if (categories == null) {
            return;
        }
        for (int i = 0; i < categories.size(); i++) {
            TabCategory category = categories.get(i);
            category.setTitle(parseName(category));
        }
    }

    /**
     * Only the language code is checked, so any zh locale, whatever its region or script, gets the
     * cn text.
     */
    public static boolean isChinese() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        return "zh".equals(language);
    }
}
