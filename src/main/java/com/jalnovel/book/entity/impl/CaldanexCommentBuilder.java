/*
 * Turns comment JSON objects into comment objects and turns arrays of them into lists. Fields are
 * read with getString, so a missing key throws JSONException and stops the whole array conversion.
 */
package com.jalnovel.book.entity.impl;

import com.jalnovel.book.entity.CaldanexComment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaldanexCommentBuilder extends JSONBuilder<CaldanexComment> {

	public final String SOURCE = "source";
	public final String USER = "user";
	public final String CONTENT = "content";
	public final String TIME = "time";
	public final String URL = "url";
	
	@Override
	public CaldanexComment build(JSONObject jsonObject) throws JSONException {
		CaldanexComment comment = new CaldanexComment();
		// The keys content, user, source, time and url are all required.
		comment.content = jsonObject.getString(CONTENT);
		comment.user = jsonObject.getString(USER);
		comment.source = jsonObject.getString(SOURCE);
		// Only the first ten characters of time are kept. A shorter value throws
		// StringIndexOutOfBoundsException.
		comment.time = jsonObject.getString(TIME).substring(0,10);
		comment.url = jsonObject.getString(URL);
		return comment;
	}

	@Override
	public ArrayList<CaldanexComment> build(JSONArray jsonArray) throws JSONException, NullPointerException {
		ArrayList<CaldanexComment> comments = new ArrayList<CaldanexComment>();
		int length = jsonArray.length();
		for(int i=0;i<length; i++){
			// Elements are not filtered, so every element must be a JSON object.
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			comments.add(build(jsonObject));
		}
		return comments;
	}

}
