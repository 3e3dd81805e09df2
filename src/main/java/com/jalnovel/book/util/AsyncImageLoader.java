/*
 * Loads images for ImageViews through three tiers: a map of soft references in memory, files in an
 * external-storage cache directory, and the network. loadBitmap answers from memory at once;
 * otherwise it returns null and starts a worker thread. That thread checks the disk cache,
 * downloads when Tools.isImgDownload allows, and posts the result to a Handler that calls the
 * ImageCallback. Downloads go into the memory map and are written to disk on another thread.
 * removeCache then trims the directory, oldest files first, and disk hits refresh the file time so
 * they count as recent.
 */
package com.jalnovel.book.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A utility class for downloading a bitmap image asynchronously.
 */
public class AsyncImageLoader {

	private static final int HARD_CACHE_CAPACITY = 30;
	private String TAG = "AsyncImageLoader";
	private final int FREE_SD_SPACE_NEEDED_TO_CACHE = 30;
	/**
	 * Age limit in milliseconds used by removeExpiredCache: 72000 ms is 72 seconds.
	 */
	private final long mTimeDiff = 72000L;
	public interface ImageCallback {
		void imageLoaded(ImageView imageView, Bitmap bitmap);
	}

	/**
	 * Keyed by the full image URL; SoftReference lets the garbage collector drop bitmaps under
	 * memory pressure, so a present key may still yield no bitmap.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = null;
	private File cacheDir = null;// 建立缓存dir
	private final String filesDir = Environment
			.getExternalStorageDirectory().toString() + "/bookstore/cache";
	private final int CACHE_SIZE = 30;
	private final int MB = 1024;

	/**
	 * cacheDir is null when external storage is not mounted, and the worker then skips the disk
	 * lookup.
	 */
	public AsyncImageLoader() {
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
		cacheDir = FileManager.mkdirs(filesDir);

	}

	public Bitmap loadBitmap(final ImageView imageView,
			final String imageUrl, final ImageCallback imageCallback) {

		// Only URLs whose last dot comes after the last slash are handled, because the disk file
		// name is taken between them; for example ".../img/cover.jpg" gives "cover". Other URLs
		// return null and no callback is made.
		if (imageUrl != null
				&& imageUrl.lastIndexOf(".") >= imageUrl.lastIndexOf("/")) {

			if (imageCache != null && imageCache.containsKey(imageUrl)) {
				Bitmap bitmap = getBitmapFromCache(imageUrl);
				if (bitmap != null)
					return bitmap;
			}

			// Created here, the Handler is bound to the calling thread's Looper, so the callback
			// runs on the thread that called loadBitmap, usually the UI thread.
			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					imageCallback
							.imageLoaded(imageView, (Bitmap) message.obj);
				}
			};
			new Thread() {
				public void run() {
					Bitmap bmp = null;
					if (cacheDir != null && cacheDir.exists()) // 查找sdcard
						bmp = getBitmapFromSDCard(imageUrl);
					// A bitmap found on disk is returned without being put into the memory map;
					// bmp may still be null here, and the callback then receives null.
					if (bmp == null && Tools.isImgDownload(imageView.getContext())) // sdcard沒有 则在网络上获取
					{
						bmp = loadImageFromUrl(imageUrl);
						synchronized (imageCache) {
							imageCache.put(imageUrl, new SoftReference<Bitmap>(bmp));// 放入hashcache
						}
						saveBmpToSDcard(bmp, imageUrl); // 后台保存图片
					}

					Message message = handler.obtainMessage(0, bmp);

					handler.sendMessage(message);
				}
			}.start();

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Downloads synchronously, so loadBitmap calls it only from its worker thread.
	 */
	public Bitmap loadImageFromUrl(String url) {
		URL m;
		InputStream i = null;
		try {

			Log.i(TAG, "download image:" + url);
			m = new URL(url);
			i = (InputStream) m.getContent();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return BitmapFactory.decodeStream(i);
	}

	/**
	 * Called only after containsKey found the key; on a hit the entry is replaced with a fresh
	 * SoftReference to the same bitmap.
	 */
	private Bitmap getBitmapFromCache(String url) {
		Bitmap bitmap = null;
		synchronized (imageCache) {
			SoftReference<Bitmap> reference = imageCache.get(url);
			bitmap = reference.get();
			if (bitmap != null) {
				imageCache.remove(url);
				imageCache.put(url, new SoftReference<Bitmap>(bitmap));
				return bitmap;
			}
		}

		return null;
	}

	private Bitmap getBitmapFromSDCard(String imageUrl) {
		Bitmap bitmap = null;
		String file_url = filesDir;
		String filename = imageUrl.substring(imageUrl.lastIndexOf("/") + 1,
				imageUrl.lastIndexOf("."));
		// 目录是否存在
		if (cacheDir != null && cacheDir.exists()) {// 查找sdcard
			// Linear scan for a file whose whole name equals the extension-less name; on a hit its
			// modification time is refreshed so removeCache treats it as recent.
			File[] cacheFiles = cacheDir.listFiles();
			int i = 0;
			for (; i < cacheFiles.length; i++) {
				if (filename.equals(cacheFiles[i].getName())) {
					break;
				}
			}
			if (i < cacheFiles.length) {
				FileManager.updateFileTime(filesDir,filename);
				bitmap = BitmapFactory.decodeFile(file_url + "/" + filename);// 这个文件是缓存文件
				// 获取到后设为最新文件
			}
		}
		return bitmap;
	}

	private void saveBmpToSDcard(final Bitmap bm, final String url) {
		new Thread() {
			public void run() {
				if (bm == null) {
					Log.w(TAG, " trying to savenull bitmap");
				} else
				{
					// freeSpaceOnSd reports units of 1024 bytes, so this threshold is 30 of those
					// units.
					if (FREE_SD_SPACE_NEEDED_TO_CACHE > FileManager
							.freeSpaceOnSd()) {
						Log.w(TAG, "Low free space onsd, do not cache");
					} else {

						String filename = url.substring(
								url.lastIndexOf("/") + 1, url.lastIndexOf("."));
						File file = new File(filesDir + "/" + filename);
						try {
							file.createNewFile();
							OutputStream outStream = new FileOutputStream(file);
							bm.compress(Bitmap.CompressFormat.PNG, 100,
									outStream);
							outStream.flush();
							outStream.close();
							Log.i(TAG, "Image saved tosd");
						} catch (FileNotFoundException e) {
							Log.w(TAG, "FileNotFoundException");
							e.printStackTrace();
						} catch (IOException e) {
							Log.w(TAG, "IOException");
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
		// removeCache starts its own thread at once and does not wait for the write above.
		removeCache();
	}

	private void removeCache() {
		new Thread() {
			public void run() {
				if (cacheDir == null || !cacheDir.exists())
					return;

				// Sums file sizes in bytes; the directory is trimmed only when that sum exceeds
				// the limit or free space falls below the threshold.
				File[] dirFiles = cacheDir.listFiles();
				// Caculate the photos size
				int dirSize = 0;
				for (int i = 0; i < dirFiles.length; i++) {
					dirSize += dirFiles[i].length();
				}
				// dirSize is in bytes, so the limit is 30 * 1024 = 30720 bytes.
				if (dirSize <= CACHE_SIZE * MB
						&& FREE_SD_SPACE_NEEDED_TO_CACHE <= FileManager
								.freeSpaceOnSd())
					return;

				// removefactor
				int removeFactor = (int) (0.4 * (dirFiles.length) + 1);

				// 把文件按日期排序
				Arrays.sort(dirFiles, new FileLastModifSort());

				// Files are now oldest first; the first (int)(0.4 * n + 1) entries are deleted, so
				// 10 files give 5.
				Log.i(TAG, "Clear some expiredcache files ");
				// 删除文件
				for (int i = 0; i < removeFactor && i < dirFiles.length; i++) {
					dirFiles[i].delete();
				}

			}
		}.start();
	}

	/**
	 * Deletes the named file once the time since its last modification exceeds mTimeDiff.
	 */
	private void removeExpiredCache(String dirPath, String filename) {
		File file = new File(dirPath, filename);
		long timeDiff = System.currentTimeMillis() - file.lastModified();
		if (timeDiff > mTimeDiff) {
			Log.i(TAG, "Clear some expiredcache files ");
			file.delete();
		}
	}

	/**
	 * Orders files by ascending modification time, so sorting puts the oldest first.
	 */
	class FileLastModifSort implements Comparator<File> {
		public int compare(File arg0, File arg1) {
			if (arg0.lastModified() > arg1.lastModified()) {
				return 1;
			} else if (arg0.lastModified() == arg1.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}

}
