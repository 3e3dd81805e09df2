/*
 * Lists files with a fixed text-file icon, the file name and its size as formatted by
 * Utils.getFileSize. Row views are inflated once and cached in a ViewHold tag, so recycled rows
 * skip the view lookups.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.util.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * @Description 文件列表视图的适配器，显示文件名和大小
 *
 */
public class CaldanexBookFileAdapter extends MBaseAdapter<File> {
	
	public CaldanexBookFileAdapter(Activity activity, ArrayList<File> files) {
		super(files, activity);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHold hold = null;

		if (null == convertView) {
			hold = new ViewHold();
			convertView = mActivity.getLayoutInflater().inflate(R.layout.caldanex_book_file_item, null);
			hold.txt_name = (TextView) convertView.findViewById(R.id.download_book_format);
			hold.txt_size = (TextView) convertView.findViewById(R.id.download_book_size);
			hold.txt_image = (ImageView) convertView.findViewById(R.id.download_book_img);
			convertView.setTag(hold);
		} else {
			hold = (ViewHold) convertView.getTag();
		}

		// The row reads the File object itself, so name and size reflect the disk at bind time
		// rather than when the list was built.
		File file = mList.get(position);
		hold.txt_image.setImageResource(R.drawable.ic_txt);
		hold.txt_name.setText(file.getName());
		// File.length() returns 0 for a file that no longer exists, so a deleted file shows
		// whatever Utils.getFileSize gives for 0.
		hold.txt_size.setText(Utils.getFileSize(file.length()));
		
		return convertView;
	}

	static class ViewHold {
		TextView txt_name;
		TextView txt_size;
		ImageView txt_image;
	}	
}
