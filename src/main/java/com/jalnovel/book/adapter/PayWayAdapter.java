/*
 * Shows payment options as rows with an icon, a name and a radio image, and marks the row at
 * currentID as selected. Each list entry is a map whose "txt_info" value is a Payment and whose
 * "img_info" value, as a string, is a drawable resource id. setCurrentID and setList only change
 * fields, so the caller must call notifyDataSetChanged to redraw.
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
import com.jalnovel.book.entity.Payment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PayWayAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	Context c;

	/*
	 * 图标 - 名称
	 */
	List<Map<String, Object>> list;

	/**
	 * Index of the selected row; defaults to the first row.
	 */
	int currentID = 0;

	public PayWayAdapter(Context context, List<Map<String, Object>> list) {

		inflater = LayoutInflater.from(context);
		this.c = context;
		this.list = list;
	}

	public void setList(ArrayList<Map<String, Object>> list) {
		this.list = list;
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
		return position;
	}

	class Holder {
		TextView txt_info;
		ImageView img_info;
		ImageView img_radio;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder mHolder;
		if (convertView == null) {
			mHolder = new Holder();
			convertView = inflater.inflate(R.layout.prepaid_way_item, null);
			mHolder.txt_info = (TextView) convertView
					.findViewById(R.id.txt_info);
			mHolder.img_info = (ImageView) convertView
					.findViewById(R.id.img_info);
			mHolder.img_radio = (ImageView) convertView
					.findViewById(R.id.img_radio);

			convertView.setTag(mHolder);
		} else {
			mHolder = (Holder) convertView.getTag();
		}

		// Both branches set the radio image on every bind, so a recycled row never keeps the
		// previous selection.
		if (position == currentID) {
			mHolder.img_radio.setBackgroundDrawable(c.getResources()
					.getDrawable(R.drawable.radio_clk));
		} else {
			mHolder.img_radio.setBackgroundDrawable(c.getResources()
					.getDrawable(R.drawable.radio));
		}
		// Throws ClassCastException if the "txt_info" value is not a Payment.
		mHolder.txt_info.setText(((Payment) list.get(position).get("txt_info"))
				.name.toString());
		// parseInt of toString accepts either an Integer or a numeric string as the resource id.
		mHolder.img_info.setBackgroundResource(Integer.parseInt(list
				.get(position).get("img_info").toString()));
		return convertView;
	}

	public void setCurrentID(int id) {
		this.currentID = id;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

}
