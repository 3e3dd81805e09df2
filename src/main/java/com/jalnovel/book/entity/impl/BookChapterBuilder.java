/*
 * Converts server JSON chapter records into BookChapter objects. The object build reads the
 * chapter's own fields and stamps each chapter with the bookId and chapterTypeId held in this
 * builder's public fields, so callers set those first. The array build loops over the array, skips
 * entries that are not objects, and reuses the object build.
 */
package com.jalnovel.book.entity.impl;

import android.util.Log;

import com.jalnovel.book.entity.BookChapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 章节
 * 
 */
public class BookChapterBuilder extends JSONBuilder<BookChapter>{
	
	private static final String TAG = "BookChapterBuilder";
	
	public static final String SERVERCHAPTERID = "chapterId";
	public static final String CHAPTERNO = "chapterNo";
	public static final String CHAPTERSTATE = "chapterState";
	public static final String NAME = "name";
	public static final String CHAPTERTYPEID = "chapterTypeId";
	
	/**
	 * Context values not present in the JSON; each chapter built gets them copied in.
	 * BookChapterTypeBuilder resets chapterTypeId before each group.
	 */
	public int bookId = 0;
	public int chapterTypeId = 0;
	
	@Override
	public BookChapter build(JSONObject jsonObject)	throws JSONException {
		BookChapter chapter = new BookChapter();
		// optInt yields 0 for a missing or non-numeric key, so absent ids and numbers read as 0.
		chapter.serverChapterId = jsonObject.optInt(SERVERCHAPTERID);
		chapter.chapterNo = jsonObject.optInt(CHAPTERNO);
		chapter.name = jsonObject.optString(NAME);
		chapter.chapterState = jsonObject.optInt(CHAPTERSTATE);
		chapter.chapterTypeId = chapterTypeId;
		chapter.bookId = this.bookId;
		return chapter;
	}
	
	@Override
	public ArrayList<BookChapter> build(JSONArray jsonArray)
			throws JSONException {
		ArrayList<BookChapter> array = null;
		// A null or empty array returns null rather than an empty list, so callers must check for
		// null.
		if(jsonArray==null||jsonArray.length()<1){
			Log.i(TAG, "build. jsonArray is null or less than 1 ");
			return array;
		}
		array = new ArrayList<BookChapter>();
		int len = jsonArray.length();
		for(int index=0; index<len; index++){
			JSONObject jsonObject = jsonArray.optJSONObject(index);
			if(jsonObject==null){
				Log.w(TAG, "build. jsonObject["+index+"] is null");
				continue;
			}
			BookChapter chapter = build(jsonObject);
			array.add(chapter);
		}
		return array;
	}

}
