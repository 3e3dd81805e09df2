/*
 * Shows a book's chapter list, with a lock icon on priced chapters and an icon for whether each
 * chapter is downloaded. The public buyState field picks which lock drawable priced chapters get,
 * so a caller that changes it must have the list rebind before the change shows. The static
 * updateIsDownload copies download state and save path from one chapter into the list entry with
 * the same chapter id.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.CaldanexBookChapter;

import java.util.ArrayList;

public class CaldanexBookChapterAdapter extends MBaseAdapter<CaldanexBookChapter> {
	public final String TAG = "CaldanexBookChapterAdapter";
	/**
	 * 0 gives every priced chapter the closed lock; any other value gives the open lock.
	 */
	public int buyState = 0; //不解锁

	public CaldanexBookChapterAdapter(ArrayList<CaldanexBookChapter> mList, Activity mActivity) {
		super(mList, mActivity);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHold hold = null;

		if (null == convertView) {
			hold = new ViewHold();
			convertView = mActivity.getLayoutInflater().inflate(R.layout.list_chapter_item, null);
			hold.chapter_lock = (ImageView) convertView.findViewById(R.id.item_chapter_lock);
			hold.chapter_title = (TextView) convertView.findViewById(R.id.item_chapter_title);
			hold.chapter_downloadstate = (ImageView) convertView.findViewById(R.id.item_chapter_downloadstate);
			hold.chapter_content = convertView.findViewById(R.id.item_chapter_content);
			convertView.setTag(hold);
		} else {
			hold = (ViewHold) convertView.getTag();
		}

		CaldanexBookChapter bookchapter = mList.get(position);
		// A price of 0 hides the lock with INVISIBLE, which keeps its space so chapter titles stay
		// aligned across rows.
		if (bookchapter.chapterPrice == 0) {
			hold.chapter_lock.setVisibility(View.INVISIBLE);
		} else {
			hold.chapter_lock.setVisibility(View.VISIBLE);
			if (buyState == 0)
				hold.chapter_lock.setBackgroundResource(R.drawable.ic_chapter_lock);
			else
				hold.chapter_lock.setBackgroundResource(R.drawable.ic_chapter_lock_open);
		}

		hold.chapter_content.setVisibility(View.VISIBLE);
		hold.chapter_title.setText(bookchapter.chapterName);
		if (bookchapter.isDownload == 1)
			hold.chapter_downloadstate.setImageResource(R.drawable.icon_item_list_chapter_download_success);
		else
			hold.chapter_downloadstate.setImageResource(R.drawable.icon_item_list_chapter_download_unsuccess);
		// Applied on every bind; row views are built with the same layout, so each one gets this
		// setting.
		convertView.setFocusable(false);

		return convertView;

	}

	/**
	 * 该函数修改指定章节的下载状态和保存路径
	 * 
	 * @param _bookChapter
	 */
	public static void updateIsDownload(ArrayList<CaldanexBookChapter> chpapters, CaldanexBookChapter _bookChapter) {
		// A linear scan by chapterId. Only the first match is updated before the loop stops, so
		// later entries with the same id are left as they were. With no match, the list is
		// unchanged.
		final int mCount = chpapters.size();

		for (int i = 0; i < mCount; i++) {
			CaldanexBookChapter bookChapter = chpapters.get(i);
			if (bookChapter.chapterId == _bookChapter.chapterId) {
				bookChapter.isDownload = _bookChapter.isDownload;
				bookChapter.savePath = _bookChapter.savePath;
				break;
			}
		}
	}

	static class ViewHold {
		ImageView chapter_lock;
		TextView chapter_title;
		ImageView chapter_downloadstate;
		View chapter_content;
	}

}
