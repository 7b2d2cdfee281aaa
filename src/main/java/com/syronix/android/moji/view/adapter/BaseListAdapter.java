/*
 * Backs an Android BaseAdapter with its own ArrayList: setItems copies the given items in and
 * refreshes attached views, getItem bounds-checks positions, and each item's id is simply its
 * position.
 */
package com.syronix.android.moji.view.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected ArrayList<T> items = null;

    protected BaseListAdapter() {
        this.items = new ArrayList<T>();
    }

    /**
     * A null list is ignored instead of clearing, and the contents are copied, so later changes to
     * the caller's list do not reach the adapter until setItems is called again.
     */
    public void setItems(List<T> items) {
        if (this.items == null || items == null)
            return;
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        if (items != null) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return position < getCount() && position >= 0 ? items.get(position) : null;
    }

    public ArrayList<T> getItems() {
        return items;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
