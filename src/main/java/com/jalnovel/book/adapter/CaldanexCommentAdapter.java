/*
 * Binds comments to rows showing the user, text and time, each copied straight from the
 * CaldanexComment at that position. Row views are inflated once and cached in a ViewHold tag.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.CaldanexComment;

import java.util.ArrayList;

public class CaldanexCommentAdapter extends MBaseAdapter<CaldanexComment> {


	public CaldanexCommentAdapter(ArrayList<CaldanexComment> mList,Activity mActivity) {
		super(mList, mActivity);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	ViewHold hold = null;
	
			if (null == convertView) {
					hold = new ViewHold();
					convertView = mActivity.getLayoutInflater().inflate(R.layout.list_comment_item, null);
					hold.userName = (TextView) convertView.findViewById(R.id.userName);
					hold.text = (TextView) convertView.findViewById(R.id.text);
					hold.date = (TextView) convertView.findViewById(R.id.date);
					convertView.setTag(hold);
			} else {
					hold = (ViewHold) convertView.getTag();
			}

			// All three fields are set on each bind, so a recycled row never shows an earlier
			// comment's text; TextView shows null fields as empty text.
			final CaldanexComment comment = mList.get(position);
			hold.userName.setText(comment.user);
			hold.text.setText(comment.content);
			hold.date.setText(comment.time);

		return convertView;

}


	
	static class ViewHold {
		TextView userName;
		TextView text; 
		TextView date;		
	}

}
