/*
 * Serves a list of prebuilt views as pager pages. instantiateItem adds the view at a position to
 * the container and returns it as the page key. isViewFromObject then matches views to keys by
 * identity. setViewList swaps the list and notifies the pager.
 */
package com.syronix.android.moji.model;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class MyPagerAdapter extends PagerAdapter {

    private List<View> list;

    public MyPagerAdapter(List<View> list){
        this.list = list;
    }

    public synchronized void setViewList(List<View> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        View view = null;
        // An out-of-range position yields null, so nothing is removed.
        if (position >= 0 && position < list.size()) {
            view = list.get(position);
        }

        if (view != null) {
            container.removeView(view);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = null;
        // An out-of-range position returns null and adds nothing.
        if (position >= 0 && position < list.size()) {
            view = list.get(position);
        }

        if (view != null) {
            container.addView(view);
        }

        return view;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    public View getItem(int position) {
        View view = null;
        if (position >= 0 && position < list.size()) {
            view = list.get(position);
        }
        return view;
    }
}
