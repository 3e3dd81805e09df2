/*
 * Feeds a Gallery with one full-size banner image per book, stretching each image to fill its
 * cell. The count is Integer.MAX_VALUE and every position is reduced modulo the list size, so
 * scrolling wraps around without end. Images come from ImageDownloader, which shows a default
 * drawable until the cover is available.
 */
package com.jalnovel.book.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.util.ImageDownloader;

import java.util.ArrayList;

/**
 * 展示广告位数据
 */
public class GalleryAdapter extends BaseAdapter {
	private String TAG = "GalleryAdapter";
	private Context mContext;
	private ArrayList<Bookinfo> list;
	private int size = 0;

	public boolean mImageDownloaderOpen = true;
	private ImageDownloader mImageDownloader;

	public GalleryAdapter(Context context, ArrayList<Bookinfo> list) {
		mContext = context;
		this.list = list;
		// Taken once, so books added to the list later are never shown; the list must be
		// non-empty, since position % 0 throws ArithmeticException.
		this.size = list.size();
		this.mImageDownloader = new ImageDownloader(mContext.getResources()
				.getDrawable(R.drawable.bg_book_default_flash));
		this.mImageDownloader.setMode(ImageDownloader.Mode.CORRECT);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView. position:" + position);
		if (convertView == null) {
			ImageView imageView = new ImageView(mContext);
			Gallery.LayoutParams params = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
					Gallery.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			convertView = imageView;
		}
		// Example: with 3 books, position 7 maps to 7 % 3 = 1, the second book.
		Bookinfo book = list.get(position % size);

		ImageView mImageView = (ImageView) convertView;
		mImageDownloader
				.download(book.image_url, mImageDownloaderOpen, mImageView);
		return convertView;
	}

	@Override
	public int getCount() {
		// 无限循环滚动
		return Integer.MAX_VALUE;
	}

	@Override
	public Bookinfo getItem(int position) {
		return list.get(position % size);
	}

	@Override
	public long getItemId(int position) {
		// The id repeats every size positions, so cells showing the same book share an id.
		return position % size;
	}

}
