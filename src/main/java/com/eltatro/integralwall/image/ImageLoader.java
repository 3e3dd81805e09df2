/*
 * Returns a bitmap at once when it is still held in the in-memory map of soft references, or when
 * it is found as a file in the cache directory. Otherwise it starts an ImageDownloadThread and
 * returns null, and the result arrives later through ImageHandler and the callback.
 */
package com.eltatro.integralwall.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

// 异步
public final class ImageLoader {
	File cacheDir;
	/**
	 * Maps an image URL to a SoftReference of its Bitmap; an entry whose bitmap has been cleared
	 * stays in the map.
	 */
	HashMap cache = null;

	public ImageLoader(File cacheDir) {
		this.cacheDir = cacheDir;
		cache = new HashMap();
	}

	public final Bitmap loadImage(ImageView imageView, String imageUrl,
			ImageCallback callback) {
		Bitmap bitmap = null;
		try {
			File cacheFile;
			// A key that is present but whose reference has been cleared skips the disk lookup and
			// goes straight to download.
			if (cache.containsKey(imageUrl)) {
				bitmap = (Bitmap) ((SoftReference) cache.get(imageUrl)).get();
				if (bitmap != null) {
					return bitmap;
				}
			} else {

				// Cache files are named by the URL text after the last slash, so a URL ending in
				// a/b.png looks for b.png.
				String filename = imageUrl
						.substring(imageUrl.lastIndexOf("/") + 1);
				// listFiles returns null for a missing or unreadable directory, and in that case
				// the disk lookup is skipped.
				File[] cacheFiles = cacheDir.listFiles();
				int i;
				if (cacheFiles != null) {
					for (i = 0; i < cacheFiles.length; i++) {
						if (filename.equals(cacheFiles[i].getName())) {
							break;
						}
					}
					if (i < cacheFiles.length) {
						cacheFile = new File(this.cacheDir, filename);
						bitmap = BitmapFactory.decodeFile(cacheFile
								.getAbsolutePath());
						if (bitmap != null) {
							return bitmap;
						}
					}
				}
			}

			final ImageHandler imageHandler = new ImageHandler(this, callback,
					imageView);
			new ImageDownloadThread(this, imageUrl, imageHandler).start();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
