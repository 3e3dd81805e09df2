/*
 * Lazily creates one shared instance whose non-static string fields hold shelf setting names and
 * sort options, reached through getInstance().
 */
package com.jalnovel.book.entity;

public class ShelfSetting {
	public static ShelfSetting mShelfSetting = null;

	private ShelfSetting() {

	}
	public String SHELF_SETTING = "shelfSetting";
	public String FIRSTUSE = "first_use";
	public String BOOKS_SORT= "sort";
	public String SORT_NAME = "name";
	public String SORT_AUTHOR = "author";
	public String SORT_TIME ="time";
	public String SHOW_NODOWNLOAD = "no_download";
	public String SHOW_NOBUY = "no_buy";	

	public static ShelfSetting getInstance() {
		if (mShelfSetting == null) {
			mShelfSetting = new ShelfSetting();
		}
		return mShelfSetting;
	}
}
