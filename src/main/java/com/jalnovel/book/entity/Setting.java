/*
 * Names the private SharedPreferences file "setting" and its entries, and reads and writes the
 * stored version number.
 */
package com.jalnovel.book.entity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 得到SharedPreferences中我们设置的APP参数
 * 
 *
 */
public class Setting {
	/**
	 * 保存设置参数的文件名，用于获取SharedPreferences
	 */
	public final static String NAME = "setting"; 
	/**
	 * 保存的设置参数类型
	 */
	public final static String BOOKSHELFSYNC = "bookShelfSync"; // bookShelf同步的时间
	public final static String PUSHNOTIFACTION = "pushNotifaction";

	public final static int MODEL = Context.MODE_PRIVATE;
	public final static String VERSIONS="versions";
	public final static String LANGUAGECHANGE="languageChange";
	
	/**
	 * Returns 0 when no versions entry has been saved yet.
	 */
	public static int getVersions(Context mContext){
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences(NAME, MODEL);
		int value = mSharedPreferences.getInt(VERSIONS, 0);
		return value;
	}
	
	/**
	 * commit writes synchronously on the calling thread before returning, so the next getVersions
	 * sees data.
	 */
	public static void setVersions(Context mContext,int data){
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences(NAME, MODEL);
		mSharedPreferences.edit().putInt(VERSIONS, data).commit();
	}

}
