/*
 * Shows keyword strings as numbered rows such as "1 . name", built from list_keyword_item.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovel.book.activity.R;

import java.util.ArrayList;

/**
 * 展示关键字列表
 */
public class KeywordAdapter extends MBaseAdapter<String> {

	public KeywordAdapter(ArrayList<String> mList, Activity mActivity) {
		super(mList, mActivity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(
					R.layout.list_keyword_item, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.keyword);
		// A position past the list end leaves the row's text unchanged, because the exception is
		// swallowed.
		try {
			String name = mList.get(position);
			// Numbering is one-based: position 0 shows as 1.
			String pos = String.valueOf(position + 1);
			tv.setText(pos + " . " + name);
		} catch (IndexOutOfBoundsException e) {
		}
		return convertView;
	}
}
