/*
 * Starts at the external storage root. showDir refills the files list for one folder and notifies
 * FileAdapter, which draws each row from that list. onItemClick opens a tapped folder the same
 * way, or returns a tapped file as the result and finishes. curDir and root together tell the
 * adapter whether the first two rows are the root and parent shortcuts.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovel.book.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Choosing a local book: browses folders from the storage root and returns the chosen txt, zip or rar file
 * to the bookshelf as the extras "path" and "name".
 */
public class FolderActivity extends Activity implements OnItemClickListener {
	/**
	 * isBook matches these suffixes case-insensitively, and FileAdapter picks its icons by the
	 * same three.
	 */
	private static final String[] SUFFIXES = { ".txt", ".zip", ".rar" };

	private File root;
	private File curDir;
	/** Rows in display order: root, parent, folders, then books. */
	private ArrayList<File> files = new ArrayList<File>();
	private TextView title;
	private FileAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder);
		title = (TextView) findViewById(R.id.tv_title);
		ListView list = (ListView) findViewById(R.id.lv_fileList);
		adapter = new FileAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		root = Environment.getExternalStorageDirectory();
		showDir(root);
	}

	private void showDir(File dir) {
		curDir = dir;
		title.setText(getString(R.string.folder_title_text) + ": " + dir.getPath());
		files.clear();
		// Away from the root, rows 0 and 1 are the root and parent shortcuts; getView recognises
		// them by position, not by file.
		if (!dir.equals(root)) {
			files.add(root);
			files.add(dir.getParentFile());
		}
		// listFiles returns null for an unreadable folder, which leaves only the shortcut rows.
		File[] children = dir.listFiles();
		if (children != null) {
			// Sorting the array once orders both passes: folders come first, then books, each by
			// path.
			Arrays.sort(children);
			for (File f : children) {
				// Hidden folders are skipped, while book files are kept even when hidden.
				if (f.isDirectory() && !f.isHidden()) {
					files.add(f);
				}
			}
			for (File f : children) {
				if (f.isFile() && isBook(f.getName())) {
					files.add(f);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private static boolean isBook(String name) {
		// Example: BOOK.TXT lowers to book.txt and matches; notes.txt.bak does not.
		String lower = name.toLowerCase();
		for (String suffix : SUFFIXES) {
			if (lower.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File f = files.get(position);
		// The root and parent rows are directories too, so tapping them also goes through showDir.
		if (f.isDirectory()) {
			showDir(f);
		} else {
			Intent data = new Intent();
			data.putExtra("path", f.getAbsolutePath());
			data.putExtra("name", f.getName());
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class FileAdapter extends BaseAdapter {
		public int getCount() {
			return files.size();
		}

		public Object getItem(int position) {
			return files.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.folder_list_item, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.img_file_icon);
			TextView name = (TextView) convertView.findViewById(R.id.tv_file_name);
			TextView size = (TextView) convertView.findViewById(R.id.tv_file_size);
			File f = files.get(position);
			boolean atRoot = curDir.equals(root);
			if (!atRoot && position == 0) {
				icon.setImageResource(R.drawable.filedialog_root);
				name.setText(R.string.folder_text_root);
				size.setText("");
			} else if (!atRoot && position == 1) {
				icon.setImageResource(R.drawable.filedialog_folder_up);
				name.setText(R.string.folder_text_parent);
				size.setText("");
			} else if (f.isDirectory()) {
				// list() may return null for an unreadable folder, which then shows 0 items.
				String[] list = f.list();
				icon.setImageResource(R.drawable.filedialog_folder);
				name.setText(f.getName());
				size.setText(getString(R.string.folder_text_item, list == null ? 0 : list.length));
			} else {
				// Any file that is not .txt or .zip gets the rar icon, since only files with the
				// three suffixes reach this list.
				String lower = f.getName().toLowerCase();
				icon.setImageResource(lower.endsWith(".txt") ? R.drawable.ic_txt
						: lower.endsWith(".zip") ? R.drawable.ic_zip : R.drawable.ic_rar);
				name.setText(f.getName());
				size.setText(Utils.getFileSize(f.length()));
			}
			return convertView;
		}
	}
}
