/*
 * Binds Comment entries into list_comment_item rows with user name, text and date, recycling rows
 * with a ViewHold stored in the view tag. Unlike CommentAdapter, it attaches no click handling to
 * the rows.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.Comment;

import java.util.ArrayList;

public class CommentListAdapter extends MBaseAdapter<Comment> {

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHold viewHold;
		if(convertView == null) {
			viewHold = new ViewHold();
			convertView = mActivity.getLayoutInflater().inflate(R.layout.list_comment_item, null);
			viewHold.userName = (TextView) convertView.findViewById(R.id.userName);
			viewHold.text = (TextView) convertView.findViewById(R.id.text);
			viewHold.date = (TextView) convertView.findViewById(R.id.date);
			// Storing the holder lets recycled rows skip the findViewById lookups.
			convertView.setTag(viewHold);
		} else {
			viewHold = (ViewHold) convertView.getTag();
		}
		Comment comment = mList.get(position);
		viewHold.userName.setText(comment.userName);
		viewHold.text.setText(comment.text);
		viewHold.date.setText(comment.date);
		return convertView;
	}

	public CommentListAdapter(ArrayList<Comment> mList, Activity mActivity) {
		super(mList, mActivity);
	}

	static class ViewHold {
		TextView userName;
		TextView text;
		TextView date;
	}
}
