/*
 * Converts special-topic JSON objects into topic objects and converts arrays of them into lists.
 * Fields are read with opt accessors, so missing keys become 0 or empty strings. The array build
 * returns null for null or empty input and skips elements that are not objects, logging each one
 * at warning level.
 */
package com.jalnovel.book.entity.impl;

import android.util.Log;

import com.jalnovel.book.entity.CaldanexSpecialTopic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaldanexSpecialTopicBuilder extends JSONBuilder<CaldanexSpecialTopic> {

  public static final String TAG = "CaldanexSpecialTopicBuilder";
  /**
   * Prefixed only to thumb. banner is stored exactly as received.
   */
  public final String IMAGE_HTTP = "http://a.cdn123.net/img/l/";
   
  @Override
   public CaldanexSpecialTopic build(JSONObject jsonObject) throws JSONException {
     CaldanexSpecialTopic specialTopic  =  new CaldanexSpecialTopic();
     // A missing id or count becomes 0, and missing strings become empty.
     specialTopic.id = jsonObject.optInt("id");
     specialTopic.name = jsonObject.optString("name");
     specialTopic.intro = jsonObject.optString("intro");
     specialTopic.banner = jsonObject.optString("banner");
     // For example, a thumb of "t.png" is stored as the prefix followed by "t.png", and a missing
     // thumb leaves just the prefix.
     specialTopic.thumb = IMAGE_HTTP + jsonObject.optString("thumb");
     specialTopic.count = jsonObject.optInt("count");
     
     return specialTopic;
  }

  @Override
  public ArrayList<CaldanexSpecialTopic> build(JSONArray jsonArray) throws JSONException {
    // Null or empty input returns null, so callers must check for null.
    if(jsonArray==null || jsonArray.length()<1){
      Log.i(TAG, "build. jsonArray is null or less than 1 ");
      return null;
    }
    ArrayList<CaldanexSpecialTopic> speciaTopics = new ArrayList<CaldanexSpecialTopic>();

    int length = jsonArray.length();
    for(int i=0;i<length;i++){
      JSONObject jsonObject =  jsonArray.optJSONObject(i);
      // Logged as a warning, then skipped, so the list may be shorter than the array.
      if(jsonObject ==null){
        Log.w(TAG, "build. jsonObject["+i+"] is null");
        continue;
      }
      speciaTopics.add(build(jsonObject));
    }
    return speciaTopics;
  }
}
