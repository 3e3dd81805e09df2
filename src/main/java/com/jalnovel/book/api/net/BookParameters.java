/*
 * Keeps keys and values in two parallel lists that share indexes, and reads them back by position
 * through size, getKey and getValue.
 */
package com.jalnovel.book.api.net;

import java.util.ArrayList;

/**
 * 请求参数,按加入的顺序保存键值对,同名的键只保留最后的值
 */
public class BookParameters {
	private ArrayList<String> mKeys = new ArrayList<String>();
	private ArrayList<String> mValues = new ArrayList<String>();

	public void add(String key, String value) {
		// A repeated key keeps its first position: add a=1, b=2, then a=3 gives a=3 followed by
		// b=2.
		int i = mKeys.indexOf(key);
		if (i >= 0) {
			mValues.set(i, value);
		} else {
			mKeys.add(key);
			mValues.add(value);
		}
	}

	public void remove(String key) {
		int i = mKeys.indexOf(key);
		if (i >= 0) {
			// Both lists drop the same index, which keeps them aligned.
			mKeys.remove(i);
			mValues.remove(i);
		}
	}

	public void clear() {
		mKeys.clear();
		mValues.clear();
	}

	public int size() {
		return mKeys.size();
	}

	public String getKey(int location) {
		return mKeys.get(location);
	}

	public String getValue(int location) {
		return mValues.get(location);
	}
}
