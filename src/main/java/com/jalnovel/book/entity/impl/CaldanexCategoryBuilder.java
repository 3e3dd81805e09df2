/*
 * Maps category JSON objects to category objects, each holding second-level categories read from
 * its "desc" array, and maps arrays of them into lists. The array build returns null for a null or
 * empty array. It logs and skips elements that are not objects and sends each object to the
 * single-object build.
 */
package com.jalnovel.book.entity.impl;

import android.util.Log;

import com.jalnovel.book.entity.CaldanexCategory;
import com.jalnovel.book.entity.CaldanexSecondCategory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaldanexCategoryBuilder extends JSONBuilder<CaldanexCategory>{

	public static final String TAG = "CaldanexCategoryBuilder";

	public static final String BOOKID = "bookId";
	public static final String SORT = "sort";
	public static final String SORTID = "sort_id";
	public static final String SORTNAME = "sort_name";
	public static final String BOOKNAME = "bookName";
	public static final String SORT_SUB = "sort_sub";
	public static final String SORT_SUB_ID = "sort_sub_id";
	public static final String SORT_SUB_NAME = "sort_sub_name";

	@Override
	public CaldanexCategory build(JSONObject jsonObject) throws JSONException {
		CaldanexCategory sort  =  new CaldanexCategory();
		// Missing or non-numeric cid becomes 0, and missing strings become empty.
		sort.cId  =  jsonObject.optInt("cid");
		sort.parent  =  jsonObject.optString("parent");
		sort.name  =  jsonObject.optString("name");
		JSONArray jsonArray  = jsonObject.optJSONArray("desc");
		// descList is assigned only when "desc" is an array, and otherwise keeps its value from
		// construction.
		boolean sortSubExit  =  jsonArray  ==  null? false:true;
		if(sortSubExit){
			int length  =  jsonArray.length();
			ArrayList<CaldanexSecondCategory> secCategoryList = new ArrayList<CaldanexSecondCategory>();
			for(int i=0;i<length; i++){
				CaldanexSecondCategory sortSub  =  new CaldanexSecondCategory();
				// Each "desc" element is expected to be a JSON object that supplies scid and name.
				JSONObject subObject  =  jsonArray.optJSONObject(i);
				sortSub.scId = subObject.optInt("scid");
				sortSub.name =subObject.optString("name");
				secCategoryList.add(sortSub);
			}
			sort.descList = secCategoryList;
		}
		return sort;
	}

	@Override
	public ArrayList<CaldanexCategory> build(JSONArray jsonArray) throws JSONException {
		// Null or empty input returns null rather than an empty list, so callers must check for
		// null.
		if(jsonArray==null || jsonArray.length()<1){
			Log.i(TAG, "build. jsonArray is null or less than 1 ");
			return null;
		}
		
		ArrayList<CaldanexCategory> sorts = new ArrayList<CaldanexCategory>();

		int length = jsonArray.length();
		for(int i=0;i<length;i++){
			JSONObject jsonObject =  jsonArray.optJSONObject(i);
			// A skipped element is logged with its index, so the result can hold fewer entries
			// than the input.
			if(jsonObject ==null){
				Log.i(TAG, "build. jsonObject["+i+"] is null");
				continue;
			}
			sorts.add(build(jsonObject));
		}
		return sorts;
	}
	

}
