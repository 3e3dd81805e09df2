/*
 * Builds Rank entries from ranking JSON, each with an id, a name, an image URL and a "book" array.
 * Only the names of the first three books are kept, in the no1 to no3 fields. The array build
 * skips entries that are not objects.
 */
package com.jalnovel.book.entity.impl;

import android.util.Log;

import com.jalnovel.book.entity.Rank;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankBuilder extends JSONBuilder<Rank>{

	private String TAG = "RankBuilder";
	
	
	public final String RANK = "rank";
	public final String BOOK = "book";
	public final String IMAGE_URL = "image_url";
	public final String ID = "id";
	public final String NAME = "name";
	
	@Override
	public Rank build(JSONObject jsonObject) throws JSONException {
		
		// A missing "book" array means no names are filled in.
		JSONArray array = jsonObject.optJSONArray(BOOK);
		
		Rank rank = new Rank();
		// The get methods throw JSONException if id, name or image_url is missing.
		rank.rankId = jsonObject.getInt(ID);
		rank.rankName = jsonObject.getString(NAME);
		rank.image_url = jsonObject.getString(IMAGE_URL);

		int len = 0;
		
		if(array==null){
			len = 0;
		}else{
			len = array.length();
		}
		
		// Example: with five books, no1 to no3 take the first three names and the rest are read
		// but ignored; with two books, no3 stays unset.
		for(int i = 0;i<len;i++){
			// Each entry is turned into a string and parsed again, so it must be an object or a
			// string holding JSON object text.
			JSONObject json = new JSONObject(array.getString(i));
			String _no = json.getString(NAME);
			switch (i) {
			case 0:
				rank.no1 = _no;
				break;
			case 1:
				rank.no2 = _no;
				break;
			case 2:
				rank.no3 = _no;
				break;
			}
		}
		return rank;
	}

	@Override
	public ArrayList<Rank> build(JSONArray jsonArray) throws JSONException {
		ArrayList<Rank> array = null;
		// Null or empty input returns null rather than an empty list.
		if(jsonArray==null||jsonArray.length()<1){
			Log.i(TAG, "build. jsonArray is null or less than 1 ");
			return array;
		}
		array = new ArrayList<Rank>();
		int len = jsonArray.length();
		for(int index=0; index<len; index++){
			JSONObject jsonObject = jsonArray.optJSONObject(index);
			if(jsonObject==null){
				Log.i(TAG, "build. jsonObject["+index+"] is null");
				continue;
			}
			Rank rank = build(jsonObject);
			array.add(rank);
		}
		return array;
	}

}
