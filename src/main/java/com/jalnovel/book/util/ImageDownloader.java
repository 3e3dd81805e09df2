/*
 * Shows remote images in ImageViews without blocking the UI thread. download first checks a static
 * soft-reference cache shared by all instances. On a miss it shows the default drawable and queues
 * load on a three-thread pool. load tries the file cache, then the network, writes new downloads
 * to disk and fills the memory cache, and the result is posted back to the main looper. Each
 * view's tag holds the url last asked for, so a late result meant for a recycled view is dropped.
 */
package com.jalnovel.book.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台下载图片并显示到ImageView,带内存缓存和可选的文件缓存
 */
public class ImageDownloader {
	private static final String TAG = "ImageDownloader";
	/**
	 * The pool is static, so at most three loads run at once across every instance; further tasks
	 * wait in its queue.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	/**
	 * Soft references let the runtime clear bitmaps under memory pressure, and a cleared entry
	 * counts as a miss. Access is synchronized because pool threads write the map while the UI
	 * thread reads it.
	 */
	private static final HashMap<String, SoftReference<Bitmap>> sCache = new HashMap<String, SoftReference<Bitmap>>();

	public enum Mode {
		/**
		 * CORRECT is the only value, so the tag check in download always decides whether a result
		 * is shown.
		 */
		CORRECT
	}

	private Drawable mDefaultDrawable;
	private String mCacheDir;
	private Mode mode = Mode.CORRECT;
	/**
	 * Views may only be touched on the main thread, so results are posted through this handler.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageDownloader() {
	}

	public ImageDownloader(Drawable defaultDrawable) {
		mDefaultDrawable = defaultDrawable;
	}

	public ImageDownloader(Drawable defaultDrawable, String cacheDir) {
		mDefaultDrawable = defaultDrawable;
		mCacheDir = cacheDir;
	}

	public void setDefaultDrawable(Drawable defaultDrawable) {
		mDefaultDrawable = defaultDrawable;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * 显示url的图片;缓存中没有时先显示默认图片,enabled为true才去下载(列表滑动时为false)
	 */
	public void download(final String url, boolean enabled, final ImageView imageView) {
		// The tag is set before any early return, so even a cache hit or a skipped download
		// replaces the url that an older pending load would match.
		imageView.setTag(url);
		Bitmap bitmap = getFromCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageDrawable(mDefaultDrawable);
		// Nothing is fetched when enabled is false, the url is null or empty, or
		// Tools.isImgDownload returns false. The default drawable stays until a later call.
		if (!enabled || url == null || url.length() == 0 || !Tools.isImgDownload(imageView.getContext())) {
			return;
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = load(url);
				if (bmp == null) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// 行被复用后不再显示旧的图片
						if (mode != Mode.CORRECT || url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	private Bitmap getFromCache(String url) {
		synchronized (sCache) {
			SoftReference<Bitmap> ref = sCache.get(url);
			return ref == null ? null : ref.get();
		}
	}

	private Bitmap load(String url) {
		// The disk file is named after url.hashCode(): a url whose hash is -12345 is stored as
		// "-12345" in mCacheDir. With no cache dir, nothing touches the disk.
		File file = mCacheDir == null ? null : new File(mCacheDir, String.valueOf(url.hashCode()));
		Bitmap bitmap = null;
		if (file != null && file.exists()) {
			// A missing or undecodable file leaves bitmap null, so the load falls through to the
			// network.
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		if (bitmap == null) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				InputStream in = conn.getInputStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
					conn.disconnect();
				}
				// Only fresh downloads are written to disk, as PNG, and the cache dir is created
				// when needed.
				if (bitmap != null && file != null) {
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				}
			} catch (IOException e) {
				// A failed download is only logged. load returns null and nothing is posted, so
				// the default drawable stays.
				Log.d(TAG, "download failed: " + url + " " + e);
			}
		}
		if (bitmap != null) {
			synchronized (sCache) {
				// Hits from both the disk and the network go into the memory cache, so the next
				// download call for this url shows the image at once.
				sCache.put(url, new SoftReference<Bitmap>(bitmap));
			}
		}
		return bitmap;
	}
}
