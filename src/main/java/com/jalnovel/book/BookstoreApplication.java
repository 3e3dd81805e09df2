/*
 * Keeps the single Application instance for static access, the image cache path and a
 * DownloadManager made on first use.
 */
package com.jalnovel.book;

import android.app.Application;

import com.jalnovel.book.entity.AdData;
import com.jalnovel.book.util.download.DownloadManager;

/**
 * 应用程序:保存全局的缓存目录和广告配置
 */
public class BookstoreApplication extends Application {
	public static final String TAG = "Bookstore";
	/** 图片(封面、启动图)的缓存目录 */
	public static String cacheDirPath;
	private static BookstoreApplication instance;
	/** 阅读页广告的配置,没有时为null */
	public AdData adData;
	private DownloadManager mDownloadManager;

	public static BookstoreApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Only the path is computed here; the folder itself is not created.
		cacheDirPath = getCacheDir().getAbsolutePath() + "/images";
	}

	/** 阅读页下载语音包等文件所用的下载管理 */
	public synchronized DownloadManager getDownloadManager() {
		// Because the method is synchronized, concurrent first callers share one manager.
		if (mDownloadManager == null) {
			mDownloadManager = new DownloadManager(this);
		}
		return mDownloadManager;
	}
}
