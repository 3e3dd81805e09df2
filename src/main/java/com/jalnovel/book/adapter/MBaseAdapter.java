/*
 * Base for list adapters backed by an ArrayList. Positions double as item ids, and each mutator
 * calls notifyDataSetChanged so the bound list redraws.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 列表适配器的基类,持有数据列表和所在的Activity
 */
public abstract class MBaseAdapter<T> extends BaseAdapter {
	protected ArrayList<T> mList;
	protected Activity mActivity;

	public MBaseAdapter(ArrayList<T> mList, Activity mActivity) {
		// A null list becomes an empty one. A non-null list is kept by reference, so changes made
		// to it elsewhere appear only after the next notify.
		this.mList = mList == null ? new ArrayList<T>() : mList;
		this.mActivity = mActivity;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void add(T item) {
		mList.add(item);
		notifyDataSetChanged();
	}

	public void add(ArrayList<T> items) {
		mList.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Removes by index; an out-of-range position throws from ArrayList.
	 */
	public void remove(int position) {
		mList.remove(position);
		notifyDataSetChanged();
	}
}
