/*
 * Shows one rank as tabs: the CaldanexRank passed as the "rank" extra gives the title and up to
 * four rankDetail entries, each opened as a CaldanexBooksInRankSubActivity tab. A RadioGroup acts
 * as the tab bar; its four buttons map by fixed tags to the tabs, and checkedChange switches tabs
 * by those tags.
 */
package com.jalnovel.book.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalnovel.book.R;
import com.jalnovel.book.entity.CaldanexRank;

public class CaldanexBooksClassifyInRank extends TabActivity {

	protected TabHost mTabHost;
	protected RadioGroup radio_rank;
	protected RadioButton rb_week, rb_month, rb_total, rb_wholelist;
	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.page_titlebar_back_img:
				finish();
				break;
			default:
				break;
			}
		}
	};
	OnCheckedChangeListener checkedChange = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_rank_weekclick:
				mTabHost.setCurrentTabByTag("weekclick");
				break;
			case R.id.rb_rank_monthclick:
				mTabHost.setCurrentTabByTag("monthclick");
				break;
			case R.id.rb_rank_totalclick:
				mTabHost.setCurrentTabByTag("totalclick");
				break;
			case R.id.rb_rank_wholelist:
				mTabHost.setCurrentTabByTag("wholelist");
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caldanex_books_rank);
		// Without this extra rank is null and the next line throws.
		CaldanexRank rank = (CaldanexRank) getIntent().getParcelableExtra("rank");

		TextView window_title = (TextView) findViewById(R.id.page_titlebar_title_txt);
		window_title.setText(rank.stationName);

		findViewById(R.id.page_titlebar_back_img).setOnClickListener(clickListener);
		radio_rank = (RadioGroup) findViewById(R.id.rg_books_in_sort_sub);
		radio_rank.setOnCheckedChangeListener(checkedChange);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		rb_week = (RadioButton) findViewById(R.id.rb_rank_weekclick);
		rb_month = (RadioButton) findViewById(R.id.rb_rank_monthclick);
		rb_total = (RadioButton) findViewById(R.id.rb_rank_totalclick);
		rb_wholelist = (RadioButton) findViewById(R.id.rb_rank_wholelist);

		// All buttons start hidden; the loop shows one per tab it adds, so unused slots stay
		// hidden.
		rb_week.setVisibility(View.GONE);
		rb_month.setVisibility(View.GONE);
		rb_total.setVisibility(View.GONE);
		rb_wholelist.setVisibility(View.GONE);

		try {
			int len;
			// At most four tabs, one per button: six entries give len 4, two give 2.
			if (rank.rankDetail.length > 4) {
				len = 4;
			} else {
				len = rank.rankDetail.length;
			}

			for (int i = 0; i < len; i++) {
				// A null entry ends the loop and drops what follows: with entries A, null, C only
				// one tab is added.
				if (rank.rankDetail[i] == null) {
					break;
				}

				RadioButton rb = null;
				String tag = null;
				// The index fixes both the button and the tag, matching the ids handled in
				// checkedChange.
				switch (i) {
				case 0:
					rb = rb_week;
					tag = "weekclick";
					break;
				case 1:
					rb = rb_month;
					tag = "monthclick";
					break;
				case 2:
					rb = rb_total;
					tag = "totalclick";
					break;
				case 3:
					rb = rb_wholelist;
					tag = "wholelist";
					break;
				}
				rb.setVisibility(View.VISIBLE);
				String str = rank.rankDetail[i].rankName;
				// Labels are cut to four characters; a six-character rankName keeps its first
				// four.
				if (str.length() > 4) {
					str = str.substring(0, 4);
				}
				rb.setText(str);

				Intent intent = new Intent(this, CaldanexBooksInRankSubActivity.class);
				intent.putExtra("rankDetail", rank.rankDetail[i]);
				// The tag doubles as the indicator text; switching is done through the RadioGroup.
				mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(tag).setContent(intent));
			}
		} catch (NumberFormatException e) {
			// Only NumberFormatException is caught; it is printed and the rest of the loop is
			// skipped.
			e.printStackTrace();
		}

	}
}
