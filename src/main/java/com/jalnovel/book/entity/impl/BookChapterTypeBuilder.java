/*
 * Parses chapter groups from JSON, each with an id, a name and a nested "chapters" array, into
 * BookChapterType objects. For each group it points the shared BookChapterBuilder at that group's
 * id and delegates the nested chapters to it. serverBookId must be set on this builder before
 * building and is copied into every group.
 */
package com.jalnovel.book.entity.impl;

import android.util.Log;

import com.jalnovel.book.entity.BookChapter;
import com.jalnovel.book.entity.BookChapterType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 章节目录
 * 
 */
public class BookChapterTypeBuilder extends JSONBuilder<BookChapterType> {

	public static final String TAG = "BookChapterTypeBuilder";

	/**
	 * One chapter builder serves every group, so its chapterTypeId changes per group; its bookId
	 * stays at 0 unless a caller sets it through this field.
	 */
	public BookChapterBuilder chpaterBuilder = new BookChapterBuilder();

	public static final String CHAPTERTYPES = "chapterTypes";
	public static final String CHAPTERTYPEID = "chapterTypeId";
	public static final String CHAPTERTYPENAME = "chapterTypeName";
	public static final String CHAPTERS = "chapters";
	public static final String COUNT = "count";

	public int serverBookId = 0;

	@Override
	public BookChapterType build(JSONObject jsonObject) throws JSONException {
		BookChapterType chapterType = new BookChapterType();
		chapterType.chapterTypeId = jsonObject.optInt(CHAPTERTYPEID);
		chapterType.chapterTypeName = jsonObject.optString(CHAPTERTYPENAME);
		chapterType.serverBookId = this.serverBookId;
		// A missing or non-array "chapters" leaves the group's chapters unset; an empty array gets
		// null from the chapter builder.
		JSONArray chapters = jsonObject.optJSONArray(CHAPTERS);
		if (chapters == null) {
			Log.i(TAG, "build. chapters is null");
		} else {
			// Must run before the chapter build, because each chapter copies this value when it is
			// created.
			chpaterBuilder.chapterTypeId = jsonObject.optInt(CHAPTERTYPEID);
			ArrayList<BookChapter> chaptes = chpaterBuilder.build(chapters);
			chapterType.chapters = chaptes;
		}
		return chapterType;
	}

	@Override
	public ArrayList<BookChapterType> build(JSONArray jsonArray)
			throws JSONException {
		ArrayList<BookChapterType> array = null;
		// Null or empty input returns null, and entries that are not objects are skipped with a
		// log line.
		if (jsonArray == null || jsonArray.length() < 1) {
			Log.i(TAG, "build. jsonArray is null or less than 1 ");
			return array;
		}
		array = new ArrayList<BookChapterType>();
		int len = jsonArray.length();
		JSONObject jsonObject;
		for (int i = 0; i < len; i++) {
			jsonObject = jsonArray.optJSONObject(i);
			if (jsonObject == null) {
				Log.i(TAG, "build. jsonObject[" + i + "] is null");
				continue;
			}
			BookChapterType chapterType = build(jsonObject);
			array.add(chapterType);
		}
		return array;
	}
}
