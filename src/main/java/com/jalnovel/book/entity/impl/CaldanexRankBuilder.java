/*
 * Converts ranking-station JSON into rank objects, each with a detail array built from its
 * toplist, and converts arrays of stations into lists. Station id and name and every detail field
 * use getInt or getString, so a missing key throws JSONException. Only toplist itself is optional.
 * The array build returns null for null or empty input and logs and skips elements that are not
 * objects.
 */
package com.jalnovel.book.entity.impl;

import android.util.Log;

import com.jalnovel.book.entity.CaldanexRank;
import com.jalnovel.book.entity.CaldanexRankDetail;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaldanexRankBuilder extends JSONBuilder<CaldanexRank>{
	
  /**
   * Log tag used by the array build.
   */
  private String TAG = "RankWebBuilder";
  public final String RANK = "rank";
  public final String TOPLIST = "toplist";
  public final String ID = "id";
  public final String NAME = "name";
	
  @Override
  public CaldanexRank build(JSONObject jsonObject) throws JSONException  {
    JSONArray topList = jsonObject.optJSONArray(TOPLIST);
    CaldanexRank rank = new CaldanexRank();
    rank.stationId = jsonObject.getInt(ID);
    rank.stationName =  jsonObject.getString(NAME);
    // A missing toplist gives a zero-length detail array, not null. Three toplist entries give
    // rankDetail of length 3, filled by index.
    int length = topList==null?0:topList.length();
    rank.rankDetail = new CaldanexRankDetail[length];
    for(int i=0; i<length; i++){
      // Each toplist entry must be an object with id, name, channel, type and mode.
      JSONObject topObject = topList.optJSONObject(i);
      rank.rankDetail[i] = new CaldanexRankDetail();
      rank.rankDetail[i].rankId = topObject.getInt(ID);
      rank.rankDetail[i].rankName = topObject.getString(NAME);
      rank.rankDetail[i].channel = topObject.getString("channel");
      rank.rankDetail[i].type = topObject.getString("type");
      rank.rankDetail[i].mode = topObject.getString("mode");
    }
    return rank;
   }

  @Override
  public ArrayList<CaldanexRank> build(JSONArray jsonArray) throws JSONException {
    
    // Null or empty input returns null instead of an empty list.
    if(jsonArray==null || jsonArray.length()<1){
      Log.i(TAG, "build. jsonArray is null or less than 1 ");
      return null;
    }
    ArrayList<CaldanexRank> ranks = new ArrayList<CaldanexRank>();

    int length = jsonArray.length();
    for(int i=0;i<length;i++){
      JSONObject jsonObject =  jsonArray.optJSONObject(i);
      // Entries that are not objects are logged with their index and left out of the result.
      if(jsonObject ==null){
        Log.i(TAG, "build. jsonObject["+i+"] is null");
        continue;
      }
      ranks.add(build(jsonObject));
    }
    return ranks;
  }

}
