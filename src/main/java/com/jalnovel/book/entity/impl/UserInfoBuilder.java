/*
 * Reads one user-account JSON object into a UserInfo and stores every field as a string. The
 * access token comes from a nested token object. Array input gives null.
 */
package com.jalnovel.book.entity.impl;

import android.util.Log;

import com.jalnovel.book.entity.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoBuilder extends JSONBuilder<UserInfo> {
	
	public final String TAG = "UserInfoBuilder";
	
	/**
	 * Key read inside the nested token object, not at the top level.
	 */
	public static final String OAUTH = "access_token";
	private final String MTYPE = "mtype";
	private final String MID = "mid";
	private final String PWD = "pwd";
	private final String UNAME = "uname";
	private final String SCORES = "scores";
	private final String MONEY = "money";
	private final String TOKEN = "token";
	private final String SIMID = "mobilesimid";

	public UserInfoBuilder() {

	}

	@Override
	public UserInfo build(JSONObject jsonObject) throws JSONException {
		// Null input is logged as a warning and gives null.
		if(jsonObject == null){
			Log.w(TAG, "UserInfoBuilder.build jsonObject is null");
			return null;
		}
		UserInfo user = new UserInfo();
		user.mtype = jsonObject.optString(MTYPE);
		// The mid key fills uid, and mobilesimid fills uniqid.
		user.uid = jsonObject.optString(MID);
		user.pwd = jsonObject.optString(PWD);
		user.uname = jsonObject.optString(UNAME);
		// scores and money are kept as strings without numeric parsing, and missing keys give
		// empty strings.
		user.scores = jsonObject.optString(SCORES);
		user.money = jsonObject.optString(MONEY);
		user.uniqid = jsonObject.optString(SIMID);
		// oauth is assigned only when token is a JSON object, and otherwise keeps its value from
		// construction.
		if(jsonObject.optJSONObject(TOKEN) != null ){
			user.oauth = jsonObject.optJSONObject(TOKEN).optString(OAUTH);
		}
		return user;
	}

	@Override
	public ArrayList<UserInfo> build(JSONArray jsonArray)
			throws JSONException {
		return null;
	}

}
