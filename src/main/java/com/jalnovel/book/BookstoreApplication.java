package com.jalnovel.book;

import android.app.Application;

import com.jalnovel.book.entity.AdData;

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

	public static BookstoreApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		cacheDirPath = getCacheDir().getAbsolutePath() + "/images";
	}
}
