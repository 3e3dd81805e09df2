/*
 * Binds shelf books into ShelfBookItem widgets and loads covers through an ImageDownloader that
 * caches to the application's cache directory. Item clicks and clicks on the shelf_item_up view go
 * to the host activity, which must be a BookShelfActivityTest. The up view's tag carries a map
 * with the book, the item and the position. refreshData and addTop change the shared list and
 * redraw, while setDownlaodinfo only attaches download info to the matching book.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.jalnovel.book.BookstoreApplication;
import com.jalnovel.book.activity.BookShelfActivityTest;
import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.entity.DownloadInfo;
import com.jalnovel.book.util.ImageDownloader;
import com.jalnovel.book.widget.ShelfBookItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ShelfBooksAdapter extends MBaseAdapter<Bookinfo>{

	public boolean mImageDownloaderOpen =true;
	public boolean isCacheImage =true;
	private ShelfBookItem item;

	public ShelfBooksAdapter(ArrayList<Bookinfo> list, Activity mActivity) {
		super(list, mActivity);

		Drawable defaultDrawable = mActivity.getResources().getDrawable(R.drawable.bg_book_default);
		String cacheDirPath = null;
		// Field initializers have already run by this point, so isCacheImage is true and the cache
		// path is always passed.
		if (isCacheImage) {
			cacheDirPath = BookstoreApplication.cacheDirPath;	
		}
		mImageDownloader = new ImageDownloader(defaultDrawable, cacheDirPath);
		mImageDownloader.setMode(ImageDownloader.Mode.CORRECT);
	}

	private ImageDownloader mImageDownloader;

	public View getView(final int position, View convertView, ViewGroup parent) {

		// A non-null convertView is cast directly, so this adapter relies on only receiving views
		// it created itself.
		if (convertView == null) {
			item = new ShelfBookItem(mActivity);
			item.setOnShelfBookItemClickListener((BookShelfActivityTest)mActivity);
		}else {
			item = (ShelfBookItem) convertView;
		}
		Bookinfo book = mList.get(position);
		item.setBookParams(position, book);
		// The view id is set to the book's serverId, so two shelf items for the same book share an
		// id.
		item.setId(book.serverId);
		mImageDownloader.download(book.image_url, mImageDownloaderOpen,
				item.img);
		
		
		// The listener and tag are reset on every bind so a recycled item reports its current book
		// and position.
		item.findViewById(R.id.shelf_item_up).setOnClickListener((BookShelfActivityTest)mActivity);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("bookInfo", book);
		map.put("shelfBookItem", item);
		map.put("position", position);
		item.findViewById(R.id.shelf_item_up).setTag(map);
		return item;
	}

	/**
	 * Linear scan; only the first matching serverId is updated, and nothing is redrawn.
	 */
	public void setDownlaodinfo(DownloadInfo downloadInfo,int bookServerId) {
		int length = mList.size();
		for (int i = 0; i < length; i++) {
			Bookinfo bookInfo = mList.get(i);
			if(bookInfo.serverId == bookServerId){
				bookInfo.downloadInfo = downloadInfo;
				break;
			}
		}
	}

	/**
	 * 刷新数据
	 * 
	 * @param data
	 */
	public void refreshData(ArrayList<Bookinfo> data) {
		// Clears before copying, so passing the adapter's own list as data would leave the shelf
		// empty.
		this.mList.clear();
		this.mList.addAll(data);
		notifyDataSetChanged();
	}

	/**
	 * 把数据放置到最顶
	 * 
	 * @param bookinfo
	 */
	public void addTop(Bookinfo bookinfo) {
		this.mList.add(0, bookinfo);
		notifyDataSetChanged();
	}
}
