/*
 * Converts topic JSON objects with id, name, description and litpic into SpecialTopic objects, and
 * converts arrays of them into lists. The array build returns null for null or empty input and
 * skips elements that are not objects, logging each at warning level.
 */
package com.jalnovel.book.entity.impl;

import android.util.Log;

import com.jalnovel.book.entity.SpecialTopic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialTopicBuilder extends JSONBuilder<SpecialTopic> {

	public static final String TAG = "SpecialTopicBuilder";

	@Override
	public SpecialTopic build(JSONObject jsonObject) throws JSONException {
		SpecialTopic specialTopic  =  new SpecialTopic();
		// Opt accessors give 0 for a missing id and empty strings for missing text. litpic is
		// stored exactly as received, with no address prefix added.
		specialTopic.id = jsonObject.optInt("id");
		specialTopic.name = jsonObject.optString("name");
		specialTopic.description = jsonObject.optString("description");
		specialTopic.litpic = jsonObject.optString("litpic");
		return specialTopic;
	}

	@Override
	public ArrayList<SpecialTopic> build(JSONArray jsonArray) throws JSONException {
		// Null or empty input returns null, so callers must check for null.
		if(jsonArray==null || jsonArray.length()<1){
			Log.i(TAG, "build. jsonArray is null or less than 1 ");
			return null;
		}
		ArrayList<SpecialTopic> speciaTopics = new ArrayList<SpecialTopic>();

		int length = jsonArray.length();
		for(int i=0;i<length;i++){
			JSONObject jsonObject =  jsonArray.optJSONObject(i);
			// Elements that are not objects are logged as warnings and skipped.
			if(jsonObject ==null){
				Log.w(TAG, "build. jsonObject["+i+"] is null");
				continue;
			}
			speciaTopics.add(build(jsonObject));
		}
		return speciaTopics;
	}
	
}
