/*
 * Builds one CommentPage holding the total page count and the comments list, delegating the list
 * to a new CommentBuilder.
 */
package com.jalnovel.book.entity.impl;

import com.jalnovel.book.entity.Comment;
import com.jalnovel.book.entity.CommentPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentPageBuilder extends JSONBuilder<CommentPage> {
    
    public final String comments = "comments";
    public final String sumPage = "sumPage";
    
    @Override
    public CommentPage build(JSONObject jsonObject) throws JSONException {
        CommentPage commentPage = new CommentPage();
        // The total is read from the "sumCount" key and defaults to 0 when it is missing.
        int sumPage  = jsonObject.optInt("sumCount");
        commentPage.sumPage = sumPage;
        JSONArray jsonArray_comment = jsonObject.optJSONArray(comments);
        // Without a "comments" array the page's comments stay unset; any malformed comment throws
        // from CommentBuilder.
        if(jsonArray_comment != null){
            CommentBuilder commentBuilder = new CommentBuilder();
            ArrayList<Comment> comments = commentBuilder.build(jsonArray_comment);
            commentPage.comments = comments;
        }
        return commentPage;
    }

    /**
     * Arrays of pages are not converted: this always returns null.
     */
    @Override
    public ArrayList<CommentPage> build(JSONArray jsonArray)
            throws JSONException {
        return null;
    }
}
