/*
 * Holds an ArrayList of items for a list adapter, with add, replace and clear methods that call
 * notifyDataSetChanged after each change; null arguments leave the data unchanged, and subclasses
 * supply getView.
 */
package com.qihoo.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class QihooBaseAdapter<T> extends BaseAdapter{
    
    protected ArrayList<T> mData = null;
    
    protected QihooBaseAdapter(){
        mData = new ArrayList<T>();
    }
    
    public void addData(T data) {
		if (mData == null || data == null) {
			return;
		}
		mData.add(data);
		notifyDataSetChanged();
	}
    
	/**
	 * An index equal to the size appends and a larger one is ignored; a negative index passes this
	 * check and makes ArrayList.add throw.
	 */
	public void addData(T data, int index) {
		if (mData == null || data == null
				|| index > mData.size())
			return;
		mData.add(index, data);
		notifyDataSetChanged();
	}
    
	public void addDatas(List<T> data) {
		if (mData == null || data == null || data.size() <= 0) {
			return;
		}
		this.mData.addAll(data);
		notifyDataSetChanged();
	}
	
	public void clear() {
		if (mData == null) {
			return;
		}
		this.mData.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (mData != null)
			return mData.size();
		return 0;
	}

	/**
	 * Returns the live list, so edits made through it skip notifyDataSetChanged.
	 */
	public ArrayList<T> getData() {
		return mData;
	}

	@Override
	public T getItem(int position) {
		// Positions outside 0 to getCount()-1 give null instead of throwing.
		if (position >= this.getCount() || position < 0)
			return null;
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void reset() {
		if (mData == null) {
			return;
		}
		mData.clear();
		notifyDataSetChanged();
	}
    
    public void setData(T data) {
        if (mData == null || data == null) {
            return;
        }
        this.mData.clear();
        this.mData.add(data);
        notifyDataSetChanged();
    }
    
    public void setDatas(List<T> datas) {
        if (mData == null || datas == null) {
            return;
        }
        this.mData.clear();
        this.mData.addAll(datas);
        notifyDataSetChanged();
    }
	
}
