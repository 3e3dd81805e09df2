/*
 * Builds an AlertDialog whose only view is a ListView that browses the file system starting at
 * sRoot. FileSelectView keeps the current folder in path, and rebuilds its rows and its
 * SimpleAdapter each time the folder changes. Every row is a map with "name", "path" and "img".
 * createDialog sets the view's dialog field after the dialog is built, so that picking a file can
 * close it.
 */
package com.jalnovel.book.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.CallbackBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The file chooser dialog: a list of folders and of files with one of the given suffixes. Choosing a file
 * hands its "path" and "name" to the callback and closes the dialog.
 */
public class OpenFileDialog {
	/** The top of the tree, also the image key of its row. */
	public static String sRoot = "/";

	/**
	 * @param suffix
	 *            the shown extensions, separated by ';', for example ".txt;.rar;.zip;"
	 * @param images
	 *            row images by key: sRoot, "..", "." (folder), an extension without its dot, and
	 *            "" for other files
	 */
	public static Dialog createDialog(int id, Context context, String title,
			CallbackBundle callback, String suffix, Map<String, Integer> images) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The view lists sRoot right away in its constructor, before the dialog exists.
		FileSelectView view = new FileSelectView(context, callback, suffix, images);
		builder.setView(view);
		Dialog dialog = builder.create();
		dialog.setTitle(title);
		// Without this link, onItemClick still runs the callback but cannot dismiss the dialog.
		view.dialog = dialog;
		return dialog;
	}

	static class FileSelectView extends ListView implements AdapterView.OnItemClickListener {
		private CallbackBundle callback;
		private String suffix;
		private Map<String, Integer> images;
		/**
		 * Starts at whatever sRoot holds when the view is made; changing sRoot later does not move
		 * a list that is already open.
		 */
		private String path = sRoot;
		private List<Map<String, Object>> list;
		Dialog dialog;

		public FileSelectView(Context context, CallbackBundle callback, String suffix,
				Map<String, Integer> images) {
			super(context);
			this.callback = callback;
			// Lower-casing both the suffix and each file name makes the test ignore case. A null
			// suffix matches no file.
			this.suffix = suffix == null ? "" : suffix.toLowerCase();
			this.images = images;
			setOnItemClickListener(this);
			refreshFileList();
		}

		/**
		 * A missing map or a missing key gives resource 0 instead of null.
		 */
		private Object image(String key) {
			Integer res = images == null ? null : images.get(key);
			return res == null ? Integer.valueOf(0) : res;
		}

		private void add(String name, String path, String imageKey) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", name);
			map.put("path", path);
			map.put("img", image(imageKey));
			list.add(map);
		}

		private void refreshFileList() {
			// listFiles returns null for a folder that is missing or unreadable. The list then
			// holds only the two navigation rows, or nothing at the root.
			File[] files = new File(path).listFiles();
			list = new ArrayList<Map<String, Object>>();
			// Away from the root, the first two rows jump to sRoot and to the parent folder.
			if (!path.equals(sRoot)) {
				add(sRoot, sRoot, sRoot);
				add("..", new File(path).getParent(), "..");
			}
			if (files != null) {
				// The array is sorted once, so folders and then files each appear in path order,
				// and all folders come before any file.
				Arrays.sort(files);
				for (File file : files) {
					if (file.isDirectory()) {
						add(file.getName(), file.getPath(), ".");
					}
				}
				for (File file : files) {
					String name = file.getName().toLowerCase();
					int dot = name.lastIndexOf('.');
					// A file is shown only if its last extension plus ';' occurs in suffix.
					// "Book.TXT" gives ".txt;", which is found in ".txt;.zip;", so the file is
					// listed with image key "txt" if images has that key, and "" otherwise. Names
					// without a dot never show.
					if (file.isFile() && dot >= 0 && suffix.contains(name.substring(dot) + ";")) {
						String ext = name.substring(dot + 1);
						add(file.getName(), file.getPath(), images != null && images.containsKey(ext) ? ext : "");
					}
				}
			}
			setAdapter(new SimpleAdapter(getContext(), list, R.layout.filedialogitem,
					new String[] { "img", "name", "path" }, new int[] {
							R.id.filedialogitem_img, R.id.filedialogitem_name,
							R.id.filedialogitem_path }));
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The target comes from the row map, so the ".." row opens the parent folder and the
			// sRoot row opens the top.
			String pt = (String) list.get(position).get("path");
			String fn = (String) list.get(position).get("name");
			File file = new File(pt);
			// A folder is only listed in place; the callback runs for files alone.
			if (file.isDirectory()) {
				path = pt;
				refreshFileList();
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("path", pt);
				bundle.putString("name", fn);
				callback.callback(bundle);
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}
	}
}
