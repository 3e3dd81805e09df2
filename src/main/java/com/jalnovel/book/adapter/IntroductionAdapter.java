/*
 * Gives a Gallery one full-size ImageView for each drawable id, and reuses the view it is handed
 * when there is one.
 */
package com.jalnovel.book.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * 引导页适配器: 每页一张全屏图片
 */
public class IntroductionAdapter extends BaseAdapter {
	private int[] drawableIds;
	private Context mContext;

	public IntroductionAdapter(int[] drawableIds, Context context) {
		this.drawableIds = drawableIds;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return drawableIds.length;
	}

	@Override
	public Object getItem(int position) {
		return drawableIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(mContext);
			// Layout and scale are set only on new views. FIT_XY stretches each picture to fill
			// the page and does not keep its aspect ratio.
			imageView.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.MATCH_PARENT,
					Gallery.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		// The image is set on every call, because a reused view still shows the picture of its
		// last position.
		imageView.setImageResource(drawableIds[position]);
		return imageView;
	}
}
