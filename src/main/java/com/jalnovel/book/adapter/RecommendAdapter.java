/*
 * Adapter over a list of string maps for bookstown_recommend_item rows. Views are recycled through
 * a ViewHold kept in the view tag. getView inflates or reuses the row and looks up the row's map,
 * and getItemId parses that map's "id" entry.
 */
package com.jalnovel.book.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.util.AsyncImageLoader;

import java.util.HashMap;
import java.util.List;

public class RecommendAdapter extends BaseAdapter {

	private List<HashMap<String, String>> list = null;
	private LayoutInflater mInflater = null;
	private AsyncImageLoader asyncImageLoader;

	public RecommendAdapter(Context context,
			List<HashMap<String, String>> data) {
		this.list = data;
		this.mInflater = LayoutInflater.from(context);
		asyncImageLoader = new AsyncImageLoader();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final ViewHold viewHold;
		// Only a newly inflated row runs the findViewById lookups; recycled rows read them back
		// from the tag.
		if (view == null) {
			viewHold = new ViewHold();
			view = mInflater.inflate(R.layout.bookstown_recommend_item, null);
			viewHold.img = (ImageView) view
					.findViewById(R.id.recommend_item_img);
			viewHold.subject = (ImageView) view
					.findViewById(R.id.recommend_img_subject);
			viewHold.txt_title = (TextView) view
					.findViewById(R.id.recommend_item_title);
			viewHold.txt_intro = (TextView) view
					.findViewById(R.id.recommend_item_intro);
			view.setTag(viewHold);
		} else {
			viewHold = (ViewHold) view.getTag();

		}
		HashMap<String, String> map = list.get(position);

		return view;
	}

	private static class ViewHold {
		ImageView img;
		ImageView subject;
		TextView txt_title;
		TextView txt_intro;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The "id" value must be a decimal int string; a missing or non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(list.get(position).get("id"));
	}

}
