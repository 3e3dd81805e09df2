/*
 * Shows rank entries as single-line rows holding each entry's stationName. Row views are inflated
 * once, and their TextView is cached in a ViewHold tag for recycling.
 */
package com.jalnovel.book.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.CaldanexRank;

import java.util.ArrayList;

public class CaldanexBooksRankAdapter extends MBaseAdapter<CaldanexRank> {

	public CaldanexBooksRankAdapter(Activity activity, ArrayList<CaldanexRank> ranks) {
		super(ranks, activity);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHold hold = null;

		// Only an empty convertView triggers inflation; otherwise the cached TextView from the tag
		// is reused without another lookup.
		if (null == convertView) {
			hold = new ViewHold();
			convertView = mActivity.getLayoutInflater().inflate(R.layout.caldanex_book_rank_item, null);
			hold.txt_title = (TextView) convertView.findViewById(R.id.web_book_rank_name);
			convertView.setTag(hold);
		} else {
			hold = (ViewHold) convertView.getTag();
		}

		final CaldanexRank rank = mList.get(position);

		String name = rank.stationName;
		// Set on every bind, so a recycled row always shows the entry at the current position.
		hold.txt_title.setText(name);

		return convertView;
	}

	static class ViewHold {
		TextView txt_title;
	}
}
