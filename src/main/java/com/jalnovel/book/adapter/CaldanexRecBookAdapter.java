/*
 * Shows each book's name and author and loads its cover from image_url. One ImageDownloader is
 * built in the constructor and shared by every row. It gets the bg_book_default drawable and, when
 * caching is on, the application cache directory. Rows are recycled through a holder stored in the
 * view tag.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.book.BookstoreApplication;
import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.CaldanexBookinfo;
import com.jalnovel.book.util.ImageDownloader;
import com.jalnovel.book.util.Log;

import java.util.ArrayList;

public class CaldanexRecBookAdapter extends MBaseAdapter<CaldanexBookinfo>{
	private String TAG = "CaldanexRecBookAdapter";
	
	/**
	 * This flag is read on every getView, so a change applies from the next bind.
	 */
	public boolean mImageDownloaderOpen = true;//是否打开图片异步下载
	/**
	 * Field initializers run before the constructor body, so this is true when the constructor
	 * checks it. Setting it later does not change the downloader that was already built.
	 */
	public boolean isCacheImage = true;//是否缓存图片
	/**图片下载器**/
	private ImageDownloader mImageDownloader;
	private Resources res;
	public CaldanexRecBookAdapter(ArrayList<CaldanexBookinfo> mList,
			Activity mActivity) {
		super(mList, mActivity);
		res = mActivity.getResources();
		Drawable bd= mActivity.getResources().getDrawable(R.drawable.bg_book_default);
		String cacheDirPath = null;
		// When caching is off, a null cache directory is passed to the downloader.
		if(isCacheImage){
			cacheDirPath = BookstoreApplication.cacheDirPath;
		}
		mImageDownloader = new ImageDownloader(bd,cacheDirPath);
		mImageDownloader.setMode(ImageDownloader.Mode.CORRECT);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView");
		ViewHold viewHold = null;
		View rowView = convertView;
		if(rowView == null){
			viewHold = new ViewHold();
			rowView=mActivity.getLayoutInflater().inflate(R.layout.caldanex_recbook_item, null);
			viewHold.img = (ImageView)rowView.findViewById(R.id.new_item_img);
			viewHold.txt_name = (TextView)rowView.findViewById(R.id.new_item_title);
			viewHold.txt_author = (TextView)rowView.findViewById(R.id.new_item_author);
			rowView.setTag(viewHold);
		}else{
			viewHold = (ViewHold)rowView.getTag();
		}
		CaldanexBookinfo book = mList.get(position);
		viewHold.txt_name.setText(book.name);
		viewHold.txt_author.setText(book.author);
		String downloadPath = book.image_url;
		// This runs on every bind, recycled rows included, and passes the row's ImageView and the
		// current open flag.
		mImageDownloader.download(downloadPath, mImageDownloaderOpen, viewHold.img);
		return rowView;
	}
	
	private static class ViewHold{
		ImageView img;
		TextView txt_name;
		TextView txt_author;
	}

}
