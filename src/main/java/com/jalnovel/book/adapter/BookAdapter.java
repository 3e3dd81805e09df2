/*
 * Binds each Bookinfo to a row of the new-books layout showing title, author, a status label, a
 * last-update or chapter-count line and a cover image. The constructor builds one ImageDownloader,
 * with a default cover drawable and the application cache directory, and every getView call reuses
 * it for covers. Rows are recycled through a ViewHold kept in the row's tag, so findViewById runs
 * only when a row is first inflated.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.book.BookstoreApplication;
import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.util.ImageDownloader;
import com.jalnovel.book.util.Log;

import java.util.ArrayList;

/**
 * 新书适配器
 */
public class BookAdapter extends MBaseAdapter<Bookinfo> {

	private String TAG = "BookAdapter";
	// 图片管理工具
	private ImageDownloader mImageDownloader;
	// 是否加载图片
	public boolean mImageDownloaderOpen = true;
	// 缓存图片
	public boolean isCacheImage = true;
	private Resources res;

	public BookAdapter(ArrayList<Bookinfo> mList, Activity mActivity) {
		super(mList, mActivity);
		// Resources are kept so getView can read its label strings on each bind.
		res = mActivity.getResources();
		Drawable defaultDrawable = mActivity.getResources().getDrawable(
				R.drawable.bg_book_default);
		String cacheDirPath = null;
		// isCacheImage is read only here, so changing it after construction does not change the
		// directory the downloader was given.
		if (isCacheImage)
			cacheDirPath = BookstoreApplication.cacheDirPath;
		mImageDownloader = new ImageDownloader(defaultDrawable, cacheDirPath);
		mImageDownloader.setMode(ImageDownloader.Mode.CORRECT);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView");
		View rowView = convertView;
		ViewHold viewHold;
		// A null convertView means there is no row to recycle, so the row is inflated and its five
		// child views are looked up once and stored in the tag; a recycled row gets its holder
		// back from the tag.
		if (rowView == null) {
			viewHold = new ViewHold();
			rowView = mActivity.getLayoutInflater().inflate(
					R.layout.bookstown_new_item, null);
			viewHold.img = (ImageView) rowView.findViewById(R.id.new_item_img);
			viewHold.txt_name = (TextView) rowView
					.findViewById(R.id.new_item_title);
			viewHold.txt_author = (TextView) rowView
					.findViewById(R.id.new_item_author);
			viewHold.txt_state = (TextView) rowView
					.findViewById(R.id.new_item_state);
			viewHold.txt_last = (TextView) rowView
					.findViewById(R.id.new_item_last);
			rowView.setTag(viewHold);
		} else {
			viewHold = (ViewHold) rowView.getTag();
		}
		Bookinfo book = mList.get(position);
		String unfinished = res.getString(R.string.books_new_unfinished);
		String finished = res.getString(R.string.books_new_finished);
		String books_update_time = res.getString(R.string.books_update_time);
		String books_chater_num = res.getString(R.string.books_chater_num);

		int state = book.state;
		// State 0 means unfinished and shows lastpost formatted into books_update_time; any other
		// value means finished and shows postnum formatted into books_chater_num.
		String statestr = state == 0 ? unfinished : finished;
		String lastText = state == 0 ? String.format(books_update_time,
				book.lastpost) : String.format(books_chater_num, book.postnum);
		viewHold.txt_name.setText(book.name);
		viewHold.txt_author.setText(book.author);
		viewHold.txt_state.setText(statestr);
		viewHold.txt_last.setText(lastText);
		// mImageDownloaderOpen is read on every call, so toggling it affects only rows bound after
		// the change.
		mImageDownloader.download(book.image_url, this.mImageDownloaderOpen,
				viewHold.img);
		return rowView;
	}

	private static class ViewHold {
		ImageView img;
		TextView txt_name;
		TextView txt_author;
		TextView txt_state;
		TextView txt_last;
	}
}
