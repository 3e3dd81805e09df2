/*
 * Binds each BookMark to a bookmark row showing its name and the chapter name, reusing rows
 * through a ViewHold kept in the row's tag.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.BookMark;

import java.util.ArrayList;

public class BookMarkAdapter extends MBaseAdapter<BookMark> {

	public BookMarkAdapter(ArrayList<BookMark> bookMarks, Activity mActivity) {
		super(bookMarks, mActivity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHold viewHold;
		// A row is inflated and its three child views cached in a holder only when convertView is
		// null; otherwise the holder comes back from the tag.
		if (view == null) {
			viewHold = new ViewHold();
			view = mActivity.getLayoutInflater().inflate(
					R.layout.list_bookmark_item, null);
			viewHold.bookmark_img = (ImageView) view
					.findViewById(R.id.bookmark_img);
			viewHold.bookmark_title = (TextView) view
					.findViewById(R.id.bookmark_title);
			viewHold.bookmark_chaptername = (TextView) view
					.findViewById(R.id.bookmark_chaptername);
			view.setTag(viewHold);
		} else {
			viewHold = (ViewHold) view.getTag();
		}
		BookMark bookMark = mList.get(position);
		viewHold.bookmark_title.setText(bookMark.bookMarkName);
		viewHold.bookmark_chaptername.setText(bookMark.chapterName);

		return view;
	}

	/**
	 * Holds the row's child views so a recycled row needs no further findViewById lookups.
	 */
	static class ViewHold {
		ImageView bookmark_img;
		TextView bookmark_title;
		TextView bookmark_chaptername;
	}

}
