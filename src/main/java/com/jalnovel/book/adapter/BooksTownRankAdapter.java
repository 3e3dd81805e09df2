/*
 * Shows the bookstore's list of rankings, each row with a cover image, the ranking name and its
 * first three entries prefixed "1.", "2." and "3.". A single ImageDownloader created in the
 * constructor with a default cover drawable loads every row's image, and rows are reused through a
 * ViewHold kept in the row's tag.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.Rank;
import com.jalnovel.book.util.ImageDownloader;

import java.util.ArrayList;

/**
 * 书城内排行榜适配器
 */
public class BooksTownRankAdapter extends MBaseAdapter<Rank> {

	// 图片管理工具
	private ImageDownloader mImageDownloader;
	// 是否加载图片
	public boolean mImageDownloaderOpen = true;

	public BooksTownRankAdapter(Activity activity, ArrayList<Rank> ranks) {
		super(ranks, activity);
		// mActivity is read here instead of the activity parameter, which relies on the super call
		// having already stored it.
		Drawable defaultDrawable = mActivity.getResources().getDrawable(
				R.drawable.bg_book_default);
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
					R.layout.bookstown_rank_item, null);
			viewHold.img = (ImageView) rowView.findViewById(R.id.rank_item_img);
			viewHold.txt_title = (TextView) rowView
					.findViewById(R.id.rank_item_title);
			viewHold.txt_top1 = (TextView) rowView
					.findViewById(R.id.rank_txt_top1);
			viewHold.txt_top2 = (TextView) rowView
					.findViewById(R.id.rank_txt_top2);
			viewHold.txt_top3 = (TextView) rowView
					.findViewById(R.id.rank_txt_top3);
			rowView.setTag(viewHold);
		} else {
			viewHold = (ViewHold) rowView.getTag();
		}
		Rank rank = mList.get(position);
		String title = rank.rankName;
		String img_url = rank.image_url;
		String top1 = rank.no1;
		String top2 = rank.no2;
		String top3 = rank.no3;

		viewHold.txt_title.setText(title);
		// The prefix is joined by string concatenation, so a null no1 shows as "1.null".
		viewHold.txt_top1.setText("1." + top1);
		viewHold.txt_top2.setText("2." + top2);
		viewHold.txt_top3.setText("3." + top3);

		// Called on every bind, recycled rows included, so the reused ImageView is handed over
		// again with the new row's URL.
		mImageDownloader.download(img_url, mImageDownloaderOpen, viewHold.img);

		return rowView;
	}

	static class ViewHold {
		ImageView img;
		TextView txt_title;
		TextView txt_top1;
		TextView txt_top2;
		TextView txt_top3;
	}
}
