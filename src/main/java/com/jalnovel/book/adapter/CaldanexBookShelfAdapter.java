/*
 * Binds bookshelf entries to rows with a cover, name, author and an operation panel that holds a
 * toggle and a delete button. Both buttons send their clicks to the host activity, which must be a
 * BookShelfActivityTest or the cast throws ClassCastException on the first inflation. Per-row data
 * reaches the activity only through view tags: the delete button carries a Bundle with the book's
 * id and name, and the toggle carries the panel layout it belongs to. Covers load through one
 * ImageDownloader shared by all rows.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovel.book.BookstoreApplication;
import com.jalnovel.book.activity.BookShelfActivityTest;
import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.CaldanexBookinfo;
import com.jalnovel.book.util.ImageDownloader;
import com.jalnovel.book.util.Log;

import java.util.ArrayList;

public class CaldanexBookShelfAdapter extends MBaseAdapter<CaldanexBookinfo> {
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

	public CaldanexBookShelfAdapter(ArrayList<CaldanexBookinfo> mList, Activity mActivity) {
		super(mList, mActivity);
		
		res = mActivity.getResources();
		
		//使用异步加载图片，但是赋予默认图片，防止装载出错时无图片显示。
	     //Init Image Downloader
		Drawable d = mActivity.getResources().getDrawable(R.drawable.bg_book_default);
	     String cacheDirPath=null;
	     // isCacheImage is always true at this point because field initializers have just run;
	     // setting it later has no effect on the cache directory.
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

		// A new row is inflated and its views cached only when there is nothing to recycle; a
		// recycled row reuses its ViewHold tag.
		if (null == convertView) {
			hold = new ViewHold();
			convertView = mActivity.getLayoutInflater().inflate(R.layout.caldanex_bookshelf_item, null);
			hold.img = (ImageView) convertView.findViewById(R.id.new_item_img);
			hold.txt_name = (TextView) convertView.findViewById(R.id.new_item_title);
			hold.txt_author = (TextView) convertView.findViewById(R.id.new_item_author);
			
			hold.opLayout = (LinearLayout) convertView.findViewById(R.id.caldanex_bookshelf_item_op);
			hold.opCheckBox = (CheckBox) convertView.findViewById(R.id.caldanex_shelf_item_menu_toggle_open);
			hold.btn_delete = (Button)convertView.findViewById(R.id.btn_caldanex_shelf_delete);
			// Listeners are attached only when a row is inflated, and a recycled row keeps them.
			// This works because the book-specific data lives in tags that are replaced on every
			// bind.
			hold.btn_delete.setOnClickListener((BookShelfActivityTest)mActivity);//注册到创建它的Activity中
			hold.opCheckBox.setOnClickListener((BookShelfActivityTest)mActivity);
			convertView.setTag(hold);
		} else {
			hold = (ViewHold) convertView.getTag();
		}

		final CaldanexBookinfo book = mList.get(position);

		// A new Bundle on each bind replaces the tag, so a recycled delete button never reports
		// the previous book. The keys "bookId" and "bookName" must match the ones the activity
		// reads.
		final Bundle param = new Bundle();
		param.putInt("bookId", book.bookId);
		param.putString("bookName", book.name);
		hold.btn_delete.setTag(param);
		// Lets the click handler find the panel to show or hide starting from the toggle alone.
		hold.opCheckBox.setTag(hold.opLayout);

		hold.txt_name.setText(book.name);
		hold.txt_author.setText(book.author);

		// Called on every bind so a recycled row's ImageView is redirected to the current book's
		// cover.
		mImageDownloader.download(book.image_url, mImageDownloaderOpen, hold.img);
		
		return convertView;
	}
	
	
	private static class ViewHold {
		ImageView img; //书本Img
		TextView txt_name; //书名
		TextView txt_author; //作者
		
	    LinearLayout opLayout;
	    CheckBox opCheckBox;
	    Button btn_delete;
	    
	}

}
