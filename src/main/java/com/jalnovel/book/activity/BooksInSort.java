/*
 * Hosts three tabs for one SortSub. Each tab runs BooksInSortSubActivity with the same SortSub but
 * a different "type2" extra (1, 2 or 3), and a radio group switches between the tabs by tag. The
 * SortSub from the launching intent also supplies the page title.
 */
package com.jalnovel.book.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalnovel.book.R;
import com.jalnovel.book.entity.SortSub;
import com.umeng.analytics.MobclickAgent;

public class BooksInSort extends TabActivity {
	
	protected TabHost mTabHost;
	
	protected RadioGroup radio_sort;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.books_in_sort);
		
		// Required extra: it is dereferenced on the next lines without a null check, so a missing
		// extra throws a NullPointerException.
		SortSub sortSub = getIntent().getParcelableExtra("sortSub");
		
		TextView window_title = (TextView)findViewById(R.id.page_titlebar_title_txt);
		window_title.setText(sortSub.sort_sub_name);
		findViewById(R.id.page_titlebar_back_img).setOnClickListener(clickListener);
		
		radio_sort = (RadioGroup)findViewById(R.id.rg_books_in_sort_sub);
		radio_sort.setOnCheckedChangeListener(checkedChange);
		
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		
		
		// The tag strings "salesvolume", "heat" and "update" must match those used in
		// checkedChange. The first tab added is the one shown initially.
		Intent salesvolumeIntent = new Intent(this, BooksInSortSubActivity.class);
		salesvolumeIntent.putExtra("sortSub", sortSub);
		salesvolumeIntent.putExtra("type2", 1);
		mTabHost.addTab(
				mTabHost.newTabSpec("salesvolume").setIndicator("salesvolume").setContent(salesvolumeIntent));
		
		Intent heatIntent = new Intent(this, BooksInSortSubActivity.class);
		heatIntent.putExtra("sortSub", sortSub);
		heatIntent.putExtra("type2", 2);
		mTabHost.addTab(
				mTabHost.newTabSpec("heat").setIndicator("heat").setContent(heatIntent));
		
		Intent updateIntent = new Intent(this, BooksInSortSubActivity.class);
		updateIntent.putExtra("sortSub", sortSub);
		updateIntent.putExtra("type2", 3);
		mTabHost.addTab(
				mTabHost.newTabSpec("update").setIndicator("update").setContent(updateIntent));
	}
	
	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.page_titlebar_back_img:
				finish();
				break;
			}
		}
	};
	
	OnCheckedChangeListener checkedChange = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Maps each radio button to its tab tag; any other id leaves the current tab
			// unchanged.
			switch (checkedId) {
			case R.id.rb_sort_sub_salesvolume:
				mTabHost.setCurrentTabByTag("salesvolume");
				break;
			case R.id.rb_sort_sub_heat:
				mTabHost.setCurrentTabByTag("heat");
				break;
			case R.id.rb_sort_sub_time:
				mTabHost.setCurrentTabByTag("update");
				break;
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause so the analytics agent can track the session.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
