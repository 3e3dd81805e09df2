/*
 * Maps the chapter records of a book query into CaldanexBookChapter objects. Each chapter gets its
 * id, serial, name, status, update time, price and word count, plus the bookId held by this
 * builder, which callers set beforehand. The array build skips entries that are not objects and
 * reuses the object build.
 */
package com.jalnovel.book.entity.impl;

import android.util.Log;

import com.jalnovel.book.entity.CaldanexBookChapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书朋查询章节信息
 * 
 */
public class CaldanexBookChapterBuilder extends JSONBuilder<CaldanexBookChapter> {
	private static final String TAG = "CaldanexBookChapterBuilder";

	public static final String CHAPTERID = "id";
	public static final String CHAPTERSERIAL = "serial";
	public static final String NAME = "name";
	public static final String STATUS = "status";
	public static final String UPDATETIME = "updatetime";
	public static final String PRICE = "price";
	public static final String WORDCOUNT = "wordcnt";

	/**
	 * Copied into every chapter built, because the JSON records carry no book id.
	 */
	public int bookId = 0;

	@Override
	public CaldanexBookChapter build(JSONObject jsonObject) throws JSONException {
		CaldanexBookChapter chapter = new CaldanexBookChapter();
		// Missing or non-numeric keys become 0 through optInt.
		chapter.chapterId = jsonObject.optInt(CHAPTERID);
		chapter.chapterSerial = jsonObject.optInt(CHAPTERSERIAL);
		chapter.chapterName = jsonObject.optString(NAME);
		chapter.status = jsonObject.optInt(STATUS);
		// The update time is kept as the server's text without parsing.
		chapter.updateTime = jsonObject.optString(UPDATETIME);
		chapter.chapterPrice = jsonObject.optInt(PRICE);
		chapter.wordCount = jsonObject.optInt(WORDCOUNT);
		chapter.bookId = this.bookId;
		return chapter;
	}

	@Override
	public ArrayList<CaldanexBookChapter> build(JSONArray jsonArray)
			throws JSONException {
		ArrayList<CaldanexBookChapter> array = null;
		// Null or empty input returns null, not an empty list.
		if (jsonArray == null || jsonArray.length() < 1) {
			Log.i(TAG, "build. jsonArray is null or less than 1 ");
			return array;
		}
		array = new ArrayList<CaldanexBookChapter>();
		int len = 0;
		if (jsonArray == null) {
			len = 0;
		} else {
			len = jsonArray.length();
		}
		// Entries that are not objects are logged and skipped, so the list can be shorter than the
		// input array.
		for (int index = 0; index < len; index++) {
			JSONObject jsonObject = jsonArray.optJSONObject(index);
			if (jsonObject == null) {
				Log.w(TAG, "build. jsonObject[" + index + "] is null");
				continue;
			}
			CaldanexBookChapter chapter = build(jsonObject);
			array.add(chapter);
		}
		return array;
	}

}
