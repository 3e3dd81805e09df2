/*
 * Maps server book JSON into Bookinfo objects, reading numbers with optInt and text with optString
 * so missing keys become 0 or an empty string. The last-post time arrives in seconds and is
 * formatted as a year-month-day string. The array build returns a list of the non-null entries.
 */
package com.jalnovel.book.entity.impl;

import com.jalnovel.book.entity.Bookinfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍
 * 
 */
public class BookInfoBuilder extends JSONBuilder<Bookinfo> {

	public static final String BOOK = "book";
	
	/**
	 * These key names are static but not final, so reassigning one changes parsing for every
	 * instance.
	 */
	public static String ID = "id";
	public static String BUYSTATE = "buyState";
	public static String SUMCHAPTER = "sumChapter";
	public static String READERCHAPTERID = "readerChapterId";
	public static String READERCHAPTERBUFFBEGIN = "readerChapterBuffBegin";
	public static String READERCHAPTERBUFFEND = "readerChapterBuffEnd";
	public static String DOWNLOADCHAPTER = "downloadChapter";
	public static String BOOKSAVEPATHNAME = "bookSavePathName";
	public static String IMGNAME = "imgName";
	public static String READERTIME = "readerTime";
	public static String NAME = "name";
	public static String AUTHOR = "author";
	/**
	 * Unlike the keys above, these are per-instance fields.
	 */
	public String STATE = "state";
	public String IMAGE_URL = "image_url";
	public String TYPE = "type";
	public String WORD_COUNT = "word_count";
	public String INTRO = "intro";
	public String PRICE = "price";
	public String LASTPOST = "lastpost";
	public String POSTNUM = "postnum";
	public String CLICK = "click";

	@Override
	public Bookinfo build(JSONObject jsonObject) throws JSONException {
		// A null object gives null instead of throwing.
		if (jsonObject == null) {
			return null;
		}

		Bookinfo book = new Bookinfo();
		book.serverId = jsonObject.optInt(ID);// 书编号
		book.buyState = jsonObject.optInt(BUYSTATE);// 购买状态
		book.sumChapter = jsonObject.optInt(SUMCHAPTER);// 总章节数
		book.name=jsonObject.optString(NAME);
		book.author=jsonObject.optString(AUTHOR);
		book.state=jsonObject.optInt(STATE);
		book.image_url=jsonObject.optString(IMAGE_URL);
		book.type=jsonObject.optString(TYPE);
		book.word_count=jsonObject.optInt(WORD_COUNT);
		book.intro=jsonObject.optString(INTRO);
		book.price=jsonObject.optInt(PRICE);
		book.postnum=jsonObject.optInt(POSTNUM);
		book.click=jsonObject.optInt(CLICK);
		
		// The formatter uses the device's default time zone, so the same timestamp can show a
		// different day on different devices.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// Seconds become milliseconds: 86400 becomes 86,400,000 ms, one day after the epoch. A
		// missing value gives 0, the epoch itself.
		String lastposttime = formatter.format(new Date(jsonObject.optLong(LASTPOST)*1000));//获取时间
		
		book.lastpost=lastposttime;

		return book;
	}

	@Override
	public ArrayList<Bookinfo> build(JSONArray jsonArray) throws JSONException {
		// Returns an empty list rather than null when nothing is found. A null array throws
		// NullPointerException, and a non-null entry that is not an object fails the cast with
		// ClassCastException.
		ArrayList<Bookinfo> books = new ArrayList<Bookinfo>();
		int len = jsonArray.length();

		for (int i = 0; i < len; i++) {
			JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
			if (jsonObject != null) {
				books.add(build(jsonObject));
			}
		}
		return books;
	}
}
