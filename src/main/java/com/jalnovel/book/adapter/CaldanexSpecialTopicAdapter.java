/*
 * Shows special topics as rows with a name, an intro cut to 30 characters, a count after a
 * localized label, and a thumbnail. The constructor builds one ImageDownloader with the default
 * book drawable and the application cache directory, and every row reuses it. Row views are
 * recycled through a holder kept in the view tag.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.book.BookstoreApplication;
import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.CaldanexSpecialTopic;
import com.jalnovel.book.util.ImageDownloader;

import java.util.ArrayList;

public class CaldanexSpecialTopicAdapter extends MBaseAdapter<CaldanexSpecialTopic>{
	private String TAG = "CaldanexSpecialTopicAdapter";
	public boolean mImageDownloaderOpen = true;//是否打开图片异步下载
	/**
	 * This is read only in the constructor, after the initializer has set it, so later changes do
	 * not reach the existing downloader.
	 */
	public boolean isCacheImage = true;//是否缓存图片
	/**图片下载器**/
	private ImageDownloader mImageDownloader;
	public CaldanexSpecialTopicAdapter(ArrayList<CaldanexSpecialTopic> mList,
			Activity mActivity) {
		super(mList, mActivity);
		Drawable bd= mActivity.getResources().getDrawable(R.drawable.bg_book_default);
		String cacheDirPath = null;
		if(isCacheImage){
			cacheDirPath = BookstoreApplication.cacheDirPath;
		}
		mImageDownloader = new ImageDownloader(bd,cacheDirPath);
		mImageDownloader.setMode(ImageDownloader.Mode.CORRECT);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHold viewHold = null;
		View rowView = convertView;
		if(rowView == null){
			viewHold = new ViewHold();
			rowView=mActivity.getLayoutInflater().inflate(R.layout.caldanex_special_topic, null);
			viewHold.img = (ImageView)rowView.findViewById(R.id.litpic);
			viewHold.name = (TextView)rowView.findViewById(R.id.name);
			viewHold.description = (TextView)rowView.findViewById(R.id.description);
			viewHold.count = (TextView)rowView.findViewById(R.id.count);
			rowView.setTag(viewHold);
		}else{
			viewHold = (ViewHold)rowView.getTag();
		}
		CaldanexSpecialTopic specialTopic = mList.get(position);
		viewHold.name.setText(specialTopic.name);
		// A null intro is shown as empty text instead of failing on length().
		String description = specialTopic.intro == null?"":specialTopic.intro;
		// Intros longer than 30 characters keep their first 30 plus "...". For example, a
		// 45-character intro is shown as 33 characters, while one of exactly 30 is left whole.
		if(description.length()>30){
			description=description.substring(0, 30)+"...";
		}
		viewHold.description.setText(description);
		// The label and count are joined by string concatenation, so the count appears as its
		// string form right after the label.
		viewHold.count.setText(mActivity.getString(R.string.caldanex_special_topic_count)+specialTopic.count);
		String downloadPath = specialTopic.thumb;
		// Each bind, recycled rows included, requests the thumb URL for this row's ImageView.
		mImageDownloader.download(downloadPath, mImageDownloaderOpen, viewHold.img);
		return rowView;
	}
	
	private static class ViewHold{
		ImageView img;
		TextView name;
		TextView description;
		TextView count;
	}

}
