/*
 * Builds one page of comments from a JSON object that holds a total count and a comment array. It
 * works out the page count and hands the comments to the comment builder. Array input is not
 * converted.
 */
package com.jalnovel.book.entity.impl;

import com.jalnovel.book.entity.CaldanexCommentPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaldanexCommentPageBuilder extends JSONBuilder<CaldanexCommentPage>{

	public final String COMMENTS = "cmntlist";
	public final String TOTAL = "total";

	@Override
	public CaldanexCommentPage build(JSONObject jsonObject) throws JSONException {
		CaldanexCommentPage commentPage = new CaldanexCommentPage();
		int total = jsonObject.optInt(TOTAL);
		// The page size comes from the new page object's default, not from the JSON.
		int pageSize = commentPage.pageSize;
		commentPage.total = total;
		// This is ceiling division. With a page size of 10, a total of 25 gives 2+1=3, 20 gives 2,
		// and 0 gives 0.
		commentPage.sumPage = total%pageSize == 0 ? total/pageSize : total/pageSize+1;
		JSONArray jsonArray_comment = jsonObject.optJSONArray(COMMENTS);
		// comments stays unset when cmntlist is absent, and a comment missing a required key makes
		// this build throw.
		if(null != jsonArray_comment){
			CaldanexCommentBuilder commentBuilder = new CaldanexCommentBuilder();
			commentPage.comments = commentBuilder.build(jsonArray_comment);
		}
		return commentPage;
	}

	@Override
	public ArrayList<CaldanexCommentPage> build(JSONArray jsonArray) throws JSONException {
		return null;
	}

}
