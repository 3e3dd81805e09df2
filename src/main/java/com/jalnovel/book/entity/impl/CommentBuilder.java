/*
 * Converts comment JSON into Comment objects, failing on any missing field rather than filling in
 * defaults.
 */
package com.jalnovel.book.entity.impl;

import com.jalnovel.book.entity.Comment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentBuilder extends JSONBuilder<Comment> {
    
    /**
     * The date field is read from the "time" key.
     */
    public final String ID = "id";
    public final String USERNAME = "username";
    public final String TEXT = "text";
    public final String DATE = "time";
    
    @Override
    public Comment build(JSONObject jsonObject) throws JSONException {
        Comment comment = new Comment();
        // The get methods throw JSONException when a key is missing or has the wrong type, so one
        // bad comment fails the whole array.
        comment.id = jsonObject.getInt(ID);
        comment.userName = jsonObject.getString(USERNAME);
        comment.text = jsonObject.getString(TEXT);
        comment.date = jsonObject.getString(DATE);
        return comment;
    }

    @Override
    public ArrayList<Comment> build(JSONArray jsonArray)
            throws JSONException, NullPointerException {
        // A null array throws NullPointerException, and a non-object entry passes null to build,
        // which also throws.
        ArrayList<Comment> es = new ArrayList<Comment>();
        JSONObject jsonObject;
        int len = jsonArray.length();
        for(int i = 0; i < len; i++){
            jsonObject = jsonArray.optJSONObject(i);
            Comment e = build(jsonObject);
            es.add(e);
        }
        return es;
    }
}
