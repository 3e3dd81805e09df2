/*
 * Binds books to update-list rows showing a cover, name, author, the leading part of the last-post
 * text and the latest chapter name. The constructor builds one ImageDownloader with the default
 * cover and the application's cache directory. getView then reuses that downloader and each row's
 * cached ViewHold on every bind.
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

public class CaldanexBookUpdateAdapter extends MBaseAdapter<CaldanexBookinfo> {
	private String TAG="BookAdapter";
	
	private Resources res;

	/**
	 * 图片是否打开
	 */
	public boolean mImageDownloaderOpen = true;
	/**
	 * 是否是缓存下来.
	 * 
	 */
	public boolean isCacheImage = true;
	
	   private ImageDownloader mImageDownloader;
	
	public CaldanexBookUpdateAdapter(ArrayList<CaldanexBookinfo> mList, Activity mActivity) {
		super(mList, mActivity);
		
		res = mActivity.getResources();
		
		//使用异步加载图片，但是赋予默认图片，防止装载出错时无图片显示。
	     //Init Image Downloader
		Drawable d = mActivity.getResources().getDrawable(R.drawable.bg_book_default);
	     String cacheDirPath=null;
	     // Field initializers have run by now, so this is always true during construction, and the
	     // cache directory is fixed once the adapter exists.
	     if(isCacheImage)
	     {
	    	 cacheDirPath = BookstoreApplication.cacheDirPath;
	     }
	     mImageDownloader = new ImageDownloader(d, cacheDirPath);
	     
	     mImageDownloader.setMode(ImageDownloader.Mode.CORRECT);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView");
		ViewHold hold = null;

		// Nothing to recycle means a new row is inflated and its five child views are cached in a
		// ViewHold tag for later binds.
		if (null == convertView) {
			hold = new ViewHold();
			convertView = mActivity.getLayoutInflater().inflate(R.layout.caldanex_book_update_item, null);
			hold.img = (ImageView) convertView.findViewById(R.id.new_item_img);
			hold.txt_name = (TextView) convertView.findViewById(R.id.new_item_title);
			hold.txt_author = (TextView) convertView.findViewById(R.id.new_item_author);
			hold.txt_state = (TextView) convertView.findViewById(R.id.new_item_state);
			hold.txt_last = (TextView) convertView.findViewById(R.id.new_item_last);
			convertView.setTag(hold);
		} else {
			hold = (ViewHold) convertView.getTag();
		}

		final CaldanexBookinfo book = mList.get(position);

		final String status_unfinished = res.getString(R.string.books_new_unfinished);
		final String status_finished = res.getString(R.string.books_new_finished);
		final String strUpdatetime = res.getString(R.string.books_update_time);
		final String strChapternum = res.getString(R.string.books_chater_num);
		String status = null;
		
		if(book.state==0)
	    	status = String.format(strUpdatetime, book.lastpost);
	    else 
	    	status = String.format(strChapternum, book.postnum); 
		
		hold.txt_name.setText(book.name);
		hold.txt_author.setText(book.author);
		
		String lastPost = book.lastpost;
		// A 16-character lastpost shows only its first 10 characters. A null value, or one shorter
		// than 10, shows an empty string instead, so substring cannot throw.
		hold.txt_state.setText((lastPost!=null&&lastPost.length()>=10)?lastPost.substring(0, 10):"");
		// Set on every bind so a recycled row never keeps the previous book's chapter; TextView
		// shows a null chapter as empty text.
		hold.txt_last.setText(book.chapter);

		// The cover is requested again on each bind so the recycled ImageView matches the current
		// book.
		mImageDownloader.download(book.image_url, mImageDownloaderOpen, hold.img);
		
		return convertView;
	}
	
	
	private static class ViewHold {
		ImageView img; //书本Img
		TextView txt_name; //书名
		TextView txt_author; //作者
		TextView txt_state; //书本更新状态 
		TextView txt_last; 
	}

}
