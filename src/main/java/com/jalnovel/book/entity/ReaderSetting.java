/*
 * Lazily creates one shared instance that holds a mutable mode value and a set of fixed strings
 * for reader settings.
 */
package com.jalnovel.book.entity;

public class ReaderSetting {
	public static ReaderSetting mReaderSetting;
	public int READERSETTING_MODE = 0;

	private ReaderSetting() {

	}

	/**
	 * These are instance fields, not static ones, so they are reached through getInstance().
	 * Because they are non-final, assigning one changes it for every caller of the shared
	 * instance.
	 */
	public String TYPEFACE = "typeface";

	public String READERSETTING = "readerSetting";
	public String FONTSIZE = "fontSize";
	public String LINEHEIGHT = "lineHeight";
	public String LIGHT = "light";
	public String THEME = "theme";
	public String READERMODE = "readermode";
	public String SHOW_STATUSBAR = "show_statusBar";
	public String SHOW_READERPROGRESS = "show_readerprogress";
	public String SHOW_PARAGRAPH = "show_paragraph";
	public String MOVEMODE="movemode";
	public String SCREENOFF="screenoff";
	public String SCREENOFF_INDEX="SCREENOFF_INDEX";
	public String FONTCOLOR_TITLE="fontColor_title";
	public String FONTCOLOR_TEXT="fontColor_text";
	public String ISFIRSTREADER="isFirstReader";
	
	

	public static ReaderSetting getInstance() {
		if (mReaderSetting == null) {
			mReaderSetting = new ReaderSetting();
		}
		return mReaderSetting;
	}
}
