/*
 * Receives the tab list and each category's item list from the presenter.
 */
package com.syronix.android.moji.faceu.model;

import java.util.List;

public interface CategoryView<T> {
    void onCategoriesLoaded(List<T> dataList);
    void onItemsLoaded(T category, List<T> itemList);
}
