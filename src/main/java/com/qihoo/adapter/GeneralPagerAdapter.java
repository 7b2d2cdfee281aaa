/*
 * Serves a caller-supplied list of ready-made Views as pager pages, using each View itself as the
 * page key so that isViewFromObject is an identity check.
 */
package com.qihoo.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class GeneralPagerAdapter extends PagerAdapter {

	ArrayList<View> mViews = null;

	public GeneralPagerAdapter() {
		super();
		mViews = new ArrayList<View>();
	}
	
	public void addViews(ArrayList<View> views) {
		mViews.addAll(views);
		notifyDataSetChanged();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the page's own view, which stays correct even if the list has changed
		// while pages are shown.
		container.removeView((View) object);
	}
	
	@Override
	public int getCount() {
		return mViews == null ? 0 : mViews.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Adds the stored View itself, so that View must have no other parent when its page is
		// created.
		container.addView(mViews.get(position));
		return mViews.get(position);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	/**
	 * Replaces the list contents with the given Views, where addViews appends to them.
	 */
	public void setViews(ArrayList<View> views) {
		mViews.clear();
		mViews.addAll(views);
		notifyDataSetChanged();
	}
}
