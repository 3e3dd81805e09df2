/*
 * Binds each special topic to a row showing its name, its full description and a picture loaded
 * from litpic. The constructor sets up one ImageDownloader with the default book drawable and, if
 * caching is on, the application cache directory. Every row shares that downloader. Rows are
 * recycled by storing a holder of their child views in the view tag.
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
import com.jalnovel.book.entity.SpecialTopic;
import com.jalnovel.book.util.ImageDownloader;

import java.util.ArrayList;

public class SpecialTopicAdapter extends MBaseAdapter<SpecialTopic>{
	private String TAG = "SpecialTopicAdapter";
	public boolean mImageDownloaderOpen = true;//是否打开图片异步下载
	/**
	 * Read only once, in the constructor, after this initializer runs, so changing it afterwards
	 * has no effect.
	 */
	public boolean isCacheImage = true;//是否缓存图片
	/**图片下载器**/
	private ImageDownloader mImageDownloader;
	public SpecialTopicAdapter(ArrayList<SpecialTopic> mList,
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
		// Only a newly inflated row looks up its views; a recycled row gets them back from its
		// tag.
		if(rowView == null){
			viewHold = new ViewHold();
			rowView=mActivity.getLayoutInflater().inflate(R.layout.special_topic, null);
			viewHold.img = (ImageView)rowView.findViewById(R.id.litpic);
			viewHold.name = (TextView)rowView.findViewById(R.id.name);
			viewHold.description = (TextView)rowView.findViewById(R.id.description);
			rowView.setTag(viewHold);
		}else{
			viewHold = (ViewHold)rowView.getTag();
		}
		SpecialTopic specialTopic = mList.get(position);
		viewHold.name.setText(specialTopic.name);
		// Unlike the Caldanex topic rows, the description is shown untrimmed.
		viewHold.description.setText(specialTopic.description);
		String downloadPath = specialTopic.litpic;
		// This is called on every bind with the current open flag, so recycled rows are asked for
		// the image at the new position.
		mImageDownloader.download(downloadPath, mImageDownloaderOpen, viewHold.img);
		return rowView;
	}
	
	private static class ViewHold{
		ImageView img;
		TextView name;
		TextView description;
	}

}
