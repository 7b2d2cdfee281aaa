/*
 * Connects a category view to a FaceuDataLoader. The loader is created in the constructor and
 * starts loading tabs at once. Tab lists are passed to view.onCategoriesLoaded. A selection made
 * through onSelect asks the loader for that category's items, and each result comes back as
 * view.onItemsLoaded.
 */
package com.syronix.android.moji.faceu.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CategoryPresenter<T> implements FaceuDataLoader.TabListCallback<T>, SelectionListener {

    private FaceuLoader loader;
    private CategoryView view;

    /**
     * view must be assigned before load(), because load builds the tab list on this thread and
     * calls onTabsLoaded, which uses view, before the constructor returns.
     */
    public CategoryPresenter(CategoryView view, Context context) {
        loader = new FaceuDataLoader<T>(this, context);
        this.view = view;
        loader.load();
    }

    @Override
    public void onSelect(Object category) {
        // loadItem runs on the thread pool, so the item callbacks below arrive off the main
        // thread.
        loader.loadItem(category);
    }

    @Override
    public void onTabsLoaded(List<T> categories) {
        view.onCategoriesLoaded(categories);
    }

    @Override
    public void onItemsLoaded(T category, List<T> stickerList) {
        view.onItemsLoaded(category, stickerList);
    }

    /**
     * An empty result becomes an empty list, so the view gets an onItemsLoaded call for each
     * category either way.
     */
    @Override
    public void onItemEmpty(T category) {
        view.onItemsLoaded(category, new ArrayList());
    }
}
