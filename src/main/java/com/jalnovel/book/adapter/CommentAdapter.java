/*
 * Binds Comment entries into read_comment_item rows showing author, content and time, and recycles
 * rows through a ViewHold kept in the view tag. Clicks on the content view go to the host
 * activity, which must be a ReaderActivity. The content view's tag holds the row position so the
 * click handler can tell which comment was tapped.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.activity.ReaderActivity;
import com.jalnovel.book.entity.Comment;

import java.util.ArrayList;

public class CommentAdapter extends MBaseAdapter<Comment> {

	public CommentAdapter(ArrayList<Comment> mList, Activity mActivity) {
		super(mList, mActivity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHold viewHold;
		if (convertView == null) {
			viewHold = new ViewHold();
			convertView = mActivity.getLayoutInflater().inflate(R.layout.read_comment_item, null);
			viewHold.userName = (TextView) convertView.findViewById(R.id.comment_author);
			viewHold.text = (TextView) convertView.findViewById(R.id.comment_content);
			viewHold.date = (TextView) convertView.findViewById(R.id.comment_time);
			// The cast fails unless the adapter was built with a ReaderActivity.
			viewHold.text.setOnClickListener((ReaderActivity)mActivity);
			viewHold.text.setTag(position);
			convertView.setTag(viewHold);
		} else {
			viewHold = (ViewHold) convertView.getTag();
		}
		Comment comment = mList.get(position);
		viewHold.userName.setText(comment.userName);
		viewHold.text.setText(comment.text);
		viewHold.date.setText(comment.date);
		// Listener and position tag are reapplied on every bind because a recycled row still
		// carries the position it was created for.
		viewHold.text.setOnClickListener((ReaderActivity)mActivity);
		viewHold.text.setTag(position);
		return convertView;
	}

	static class ViewHold {
		TextView userName;
		TextView text;
		TextView date;
	}
}
