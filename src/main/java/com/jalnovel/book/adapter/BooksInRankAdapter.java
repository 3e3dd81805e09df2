/*
 * Lists the books inside one ranking, each row with a cover, a rank marker, title, author, status
 * and a last-update or chapter-count line. Positions 0 to 2 get medal images and later positions a
 * numbered text label, chosen only from the list position. One ImageDownloader built in the
 * constructor with a default cover drawable loads every cover, and rows are reused through a
 * ViewHold in the row's tag.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.util.ImageDownloader;

import java.util.ArrayList;

/**
 * 排行榜内的书籍列表适配器
 */
public class BooksInRankAdapter extends MBaseAdapter<Bookinfo> {
	// 图片管理工具
	private ImageDownloader mImageDownloader;
	// 是否加载图片
	public boolean mImageDownloaderOpen = true;

	public BooksInRankAdapter(Activity mActivity, ArrayList<Bookinfo> books) {
		super(books, mActivity);
		Drawable defaultDrawable = mActivity.getResources().getDrawable(
				R.drawable.bg_book_default);
		// Built with the default drawable only, with no cache directory path as BookAdapter
		// passes.
		mImageDownloader = new ImageDownloader(defaultDrawable);
		mImageDownloader.setMode(ImageDownloader.Mode.CORRECT);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHold viewHold;
		if (rowView == null) {
			viewHold = new ViewHold();
			rowView = mActivity.getLayoutInflater().inflate(
					R.layout.books_in_rank_item, null);
			viewHold.img = (ImageView) rowView
					.findViewById(R.id.rank_book_item_img);
			viewHold.top_img = (ImageView) rowView
					.findViewById(R.id.rank_book_item_top_img);
			viewHold.txt_topnum = (TextView) rowView
					.findViewById(R.id.rank_book_item_top_num);
			viewHold.txt_name = (TextView) rowView
					.findViewById(R.id.rank_book_item_title);
			viewHold.txt_author = (TextView) rowView
					.findViewById(R.id.rank_book_item_author);
			viewHold.txt_state = (TextView) rowView
					.findViewById(R.id.rank_book_item_state);
			viewHold.txt_last = (TextView) rowView
					.findViewById(R.id.rank_book_item_last);
			rowView.setTag(viewHold);
		} else {
			viewHold = (ViewHold) rowView.getTag();
		}
		Bookinfo book = mList.get(position);
		String img_url = book.image_url;
		String name = book.name;
		String author = book.author;
		int state = book.state;

		// Both rank views are reset to the medal case first because a recycled row may come from a
		// position past 2 that had hidden the image. For example position 4 hides top_img and
		// shows "5." (position + 1).
		viewHold.top_img.setVisibility(View.VISIBLE);
		viewHold.txt_topnum.setVisibility(View.GONE);
		if (position == 0) {
			viewHold.top_img.setBackgroundResource(R.drawable.top_list_top1);
		} else if (position == 1) {
			viewHold.top_img.setBackgroundResource(R.drawable.top_list_top2);
		} else if (position == 2) {
			viewHold.top_img.setBackgroundResource(R.drawable.top_list_top3);
		} else {
			viewHold.top_img.setVisibility(View.GONE);
			viewHold.txt_topnum.setVisibility(View.VISIBLE);
			viewHold.txt_topnum.setText((position + 1) + ".");
		}

		// mImageDownloaderOpen is read on every call, so changing it affects only rows bound
		// afterwards.
		mImageDownloader.download(img_url, mImageDownloaderOpen, viewHold.img);

		String unfinished = mActivity
				.getString(R.string.books_new_unfinished);
		String finished = mActivity.getString(R.string.books_new_finished);
		String books_update_time = mActivity
				.getString(R.string.books_update_time);
		String books_chater_num = mActivity
				.getString(R.string.books_chater_num);
		// State 0 (unfinished) formats lastpost into the update-time string; any other state
		// formats postnum into the chapter-count string.
		String last = state == 0 ? String
				.format(books_update_time, book.lastpost) : String.format(
				books_chater_num, book.postnum);

		viewHold.txt_name.setText(name);
		viewHold.txt_author.setText(author);
		viewHold.txt_state.setText(state == 0 ? unfinished : finished);
		viewHold.txt_last.setText(last);

		return rowView;
	}

	private static class ViewHold {
		ImageView img;
		ImageView top_img;
		TextView txt_topnum;
		TextView txt_name;
		TextView txt_author;
		TextView txt_state;
		TextView txt_last;
	}

}
