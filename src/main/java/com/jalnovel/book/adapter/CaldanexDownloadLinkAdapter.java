/*
 * Each download link in the list becomes a row that shows an icon chosen by its format string,
 * plus the format and size texts. A holder is kept in each row's tag, so the child views are
 * looked up only when a row is first inflated; recycled rows reuse them.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.CaldanexBookLink;

import java.util.ArrayList;

public class CaldanexDownloadLinkAdapter extends MBaseAdapter<CaldanexBookLink> {


	public CaldanexDownloadLinkAdapter(Activity activity,ArrayList<CaldanexBookLink> list) {
		// MBaseAdapter takes the list first and the activity second.
		super(list, activity);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHold viewHold = null;
		View rowView = convertView;
		// A null convertView means the list has no row to recycle, so one is inflated and its
		// holder attached.
		if(rowView == null){
			viewHold = new ViewHold();
			rowView=mActivity.getLayoutInflater().inflate(R.layout.caldanex_download_link_item, null);
			viewHold.txt_format = (TextView)rowView.findViewById(R.id.download_book_format);
			viewHold.txt_size = (TextView)rowView.findViewById(R.id.download_book_size);
			viewHold.txt_image = (ImageView)rowView.findViewById(R.id.download_book_img);
			rowView.setTag(viewHold);
		}else{
			viewHold = (ViewHold)rowView.getTag();
		}
		CaldanexBookLink link = mList.get(position);
		int imgId;
		String strFormat = link.format;
		// The match is exact and case-sensitive, so "ZIP" or any unknown format gets the ic_pdf
		// icon. link.format must be non-null because equals is called on it.
		if(strFormat.equals("zip")){
			imgId = R.drawable.ic_zip;
		}else if(strFormat.equals("rar")){
			imgId = R.drawable.ic_rar;
		}else if(strFormat.equals("txt")){
			imgId = R.drawable.ic_txt;
		}else if(strFormat.equals("umb")){
			imgId = R.drawable.ic_umb;
		}else if(strFormat.equals("mobi")){
			imgId = R.drawable.ic_mobi;
		}else{
			imgId = R.drawable.ic_pdf;
		}
		viewHold.txt_image.setImageResource(imgId);
		viewHold.txt_format.setText(link.format);
		viewHold.txt_size.setText(link.size);
		return rowView;
	}

	
	/**
	 * Caches the three child views of one row so getView can skip findViewById on recycled rows.
	 */
	static class ViewHold{
		TextView txt_format;
		TextView txt_size;
		ImageView txt_image;
	}
}
