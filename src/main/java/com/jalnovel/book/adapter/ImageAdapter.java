/*
 * Gives a Gallery one square image view for each drawable id in images, and frames the entry whose
 * position equals selected_position. Changing selected_position does not redraw anything by
 * itself; the frame moves on the next getView.
 */
package com.jalnovel.book.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.jalnovel.book.activity.R;

/**
 * The reader's theme thumbnails; the one at selected_position is framed.
 */
public class ImageAdapter extends BaseAdapter {
	private int[] images;
	private Context mContext;
	/**
	 * Defaults to 0, so the first thumbnail is framed until a caller sets another position.
	 */
	public int selected_position;

	public ImageAdapter(int[] images, Context mContext) {
		this.images = images;
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public Object getItem(int position) {
		return images[position];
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
			// The size is 48 dp in pixels: at density 2.0 it is 96, and the padding is 96 / 12 =
			// 8.
			int size = (int) (48 * mContext.getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new Gallery.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			int padding = size / 12;
			imageView.setPadding(padding, padding, padding, padding);
		}
		imageView.setImageResource(images[position]);
		if (position == selected_position) {
			imageView.setBackgroundResource(R.drawable.theme_chose);
		} else {
			// The background is cleared because a recycled view may still carry the frame from
			// another position.
			imageView.setBackgroundDrawable(null);
		}
		return imageView;
	}
}
