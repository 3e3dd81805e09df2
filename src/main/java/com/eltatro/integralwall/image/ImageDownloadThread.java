/*
 * Downloads one image in the background and reads the whole stream into memory before decoding it.
 * A decoded bitmap goes into the owner's cache as a soft reference keyed by the URL, and the raw
 * bytes go into the owner's cache directory. The bitmap then reaches the handler as message 0.
 */
package com.eltatro.integralwall.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.eltatro.integralwall.b.Utils2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;

/**
 * Fetches one icon, keeps it in the loader's memory and file caches and hands it to the handler.
 */
final class ImageDownloadThread extends Thread {
	private final ImageLoader owner;
	private final String imageUrl;
	private final ImageHandler handler;

	ImageDownloadThread(ImageLoader owner, String imageUrl, ImageHandler handler) {
		this.owner = owner;
		this.imageUrl = imageUrl;
		this.handler = handler;
	}

	@Override
	public void run() {
		InputStream in = Utils2.openStream(imageUrl);
		if (in == null) {
			return;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			byte[] data = out.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Undecodable data stops here: nothing is cached, saved or sent.
			if (bitmap == null) {
				return;
			}
			synchronized (owner.cache) {
				owner.cache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
			}
			// The file is named after the URL's last path segment, for example a URL ending in
			// /covers/a1.jpg is saved as a1.jpg.
			FileOutputStream fos = new FileOutputStream(new File(owner.cacheDir,
					imageUrl.substring(imageUrl.lastIndexOf("/") + 1)));
			fos.write(data);
			fos.close();
			handler.obtainMessage(0, bitmap).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
