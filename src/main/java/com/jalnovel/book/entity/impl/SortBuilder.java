/*
 * Maps sort JSON objects to Sort objects, each with a SortSub array built from its sort_sub
 * entries, and maps arrays of sorts into lists. Top-level fields are sort_id and sort_name. Each
 * sub entry supplies sort_sub_id, sort_sub_name, bookId and bookName. Opt accessors turn missing
 * values into 0 or empty strings. The array build returns null for null or empty input and logs
 * and skips elements that are not objects.
 */
package com.jalnovel.book.entity.impl;

import android.util.Log;

import com.jalnovel.book.entity.Sort;
import com.jalnovel.book.entity.SortSub;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SortBuilder extends JSONBuilder<Sort>{

	public static final String TAG = "SortBuilder";

	public static final String BOOKID = "bookId";
	public static final String SORT = "sort";
	public static final String SORTID = "sort_id";
	public static final String SORTNAME = "sort_name";
	public static final String BOOKNAME = "bookName";
	public static final String SORT_SUB = "sort_sub";
	public static final String SORT_SUB_ID = "sort_sub_id";
	public static final String SORT_SUB_NAME = "sort_sub_name";

	@Override
	public Sort build(JSONObject jsonObject) throws JSONException {
		JSONArray jsonArray = jsonObject.optJSONArray(SORT_SUB);
		Sort sort  =  new Sort();
		sort.sortId  =  jsonObject.optInt(SORTID);
		sort.sortName  =  jsonObject.optString(SORTNAME);
		// sortSubs is assigned only when sort_sub is an array, and otherwise keeps its value from
		// construction.
		boolean sortSubExit  =  jsonArray  ==  null? false:true;
		if(sortSubExit){
			int length  =  jsonArray.length();

			// The array is sized to sort_sub and filled by index, so input order is kept. Four
			// entries fill sortSubs[0] through sortSubs[3].
			SortSub[] sortSubs=  new SortSub[length];
			for(int i=0;i<length; i++){
				SortSub sortSub  =  new SortSub();
				// Each sort_sub element is expected to be a JSON object.
				JSONObject subObject  =  jsonArray.optJSONObject(i);
				sortSub.sort_sub_id  =  subObject.optInt(SORT_SUB_ID);
				sortSub.sort_sub_name  =  subObject.optString(SORT_SUB_NAME);
				sortSub.bookId  =  subObject.optInt(BOOKID);
				sortSub.bookName  =  subObject.optString(BOOKNAME);
				sortSubs[i]  =  sortSub;
			}
			sort.sortSubs  =  sortSubs;
		}
		return sort;
	}

	@Override
	public ArrayList<Sort> build(JSONArray jsonArray) throws JSONException {
		// Null or empty input returns null, not an empty list.
		if(jsonArray==null || jsonArray.length()<1){
			Log.i(TAG, "build. jsonArray is null or less than 1 ");
			return null;
		}
		
		ArrayList<Sort> sorts = new ArrayList<Sort>();

		int length = jsonArray.length();
		for(int i=0;i<length;i++){
			JSONObject jsonObject =  jsonArray.optJSONObject(i);
			// Skipped elements are logged with their index.
			if(jsonObject ==null){
				Log.i(TAG, "build. jsonObject["+i+"] is null");
				continue;
			}
			sorts.add(build(jsonObject));
		}
		return sorts;
	}
	

}
