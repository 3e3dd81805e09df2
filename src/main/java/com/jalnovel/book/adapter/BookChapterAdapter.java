/*
 * Shows a book's table of contents, where each BookChapter is drawn either as a chapter row, with
 * a lock icon and a downloaded marker, or as a volume header showing only the volume name.
 * buyState, set from outside, chooses between closed and open lock icons for chapters whose
 * chapterState is nonzero. The static updateIsDownload copies one chapter's download result into
 * the entry of a chapter list that has the same serverChapterId.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.BookChapter;

import java.util.ArrayList;

/**
 * 书籍目录适配器
 */
public class BookChapterAdapter extends MBaseAdapter<BookChapter> {
	public final String TAG = "BookChapterAdapter";
	/** 购买书籍的状态 0为没有购买 1为购买 默认为0 **/
	public int buyState=0;

	public BookChapterAdapter(ArrayList<BookChapter> bookChapters,
			Activity mActivity) {
		super(bookChapters, mActivity);
	}

	@Override
	public BookChapter getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHold viewHold;
		if (view == null) {
			viewHold = new ViewHold();
			view = mActivity.getLayoutInflater().inflate(
					R.layout.list_chapter_item, null);
			viewHold.chapter_lock = (ImageView) view
					.findViewById(R.id.item_chapter_lock);
			viewHold.chapter_title = (TextView) view
					.findViewById(R.id.item_chapter_title);
			viewHold.chapter_downloadstate = (ImageView) view
					.findViewById(R.id.item_chapter_downloadstate);
			viewHold.chapter_volume = (TextView) view
					.findViewById(R.id.item_chapter_volume);
			viewHold.chapter_content = view
					.findViewById(R.id.item_chapter_content);
			view.setTag(viewHold);
		} else {
			viewHold = (ViewHold) view.getTag();
		}

		BookChapter bookchapter = mList.get(position);
		int chapterState = bookchapter.chapterState;
		// chapterState 0 hides the lock but keeps its space (INVISIBLE); any other value shows it,
		// closed when buyState is 0 and open otherwise.
		if (chapterState == 0) {
			viewHold.chapter_lock.setVisibility(View.INVISIBLE);
		} else {
			viewHold.chapter_lock.setVisibility(View.VISIBLE);
			if(buyState==0){
				viewHold.chapter_lock.setBackgroundResource(R.drawable.ic_chapter_lock);	
			}else{
				viewHold.chapter_lock.setBackgroundResource(R.drawable.ic_chapter_lock_open);
			}	
		}

		int isVolume = bookchapter.isVolume;

		// isVolume 0 is a chapter, so the volume text is removed from layout and the chapter block
		// is shown; any other value is a volume header and does the reverse. Both branches set
		// both visibilities because one recycled row can serve either kind.
		if (isVolume == 0) {// 章
			viewHold.chapter_volume.setVisibility(View.GONE);
			viewHold.chapter_content.setVisibility(View.VISIBLE);
			viewHold.chapter_title.setText(bookchapter.name);
			
			int isDownload = bookchapter.isDownload;
			Log.i(TAG, "isDownload=adapter==>"+isDownload);
			// Only isDownload 1 counts as downloaded; any other value shows the not-downloaded
			// icon.
			if(isDownload == 1){
				viewHold.chapter_downloadstate.setImageResource(R.drawable.icon_item_list_chapter_download_success);
			}else{
				viewHold.chapter_downloadstate.setImageResource(R.drawable.icon_item_list_chapter_download_unsuccess);
			}
			view.setFocusable(false);
		} else {// 卷
			viewHold.chapter_volume.setVisibility(View.VISIBLE);
			viewHold.chapter_content.setVisibility(View.GONE);
			viewHold.chapter_volume.setText(bookchapter.chapterTypeName);
			view.setFocusable(true);
		}
		return view;
	}

	/**
	 * 按服务器章节ID更新内存列表中对应章节的下载状态和保存路径
	 */
	public static void updateIsDownload(ArrayList<BookChapter> chpapters,
			BookChapter _bookChapter) {
		// Linear scan that stops at the first entry with the same serverChapterId and copies
		// isDownload and savePath into it; if nothing matches the list is left unchanged, and
		// later entries with the same id are not touched.
		int size = chpapters.size();
		for (int i = 0; i < size; i++) {
			BookChapter bookChapter = chpapters.get(i);
			if (bookChapter.serverChapterId == _bookChapter.serverChapterId) {
				bookChapter.isDownload = _bookChapter.isDownload;
				bookChapter.savePath = _bookChapter.savePath;
				break;
			}
		}

	}

	static class ViewHold {
		ImageView chapter_lock; // 锁
		TextView chapter_title;// 章
		ImageView chapter_downloadstate; // 标记是否下载
		TextView chapter_volume;// 卷的名字

		View chapter_content;// 章的布局
	}
}
