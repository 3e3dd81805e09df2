/*
 * Hosts two BooksTownRankActivity screens as tabs in a TabHost, tagged original and tradition,
 * with intent extras category 0 and 1. A radio group in the same layout picks the current tab by
 * tag. The ActivityGroup's local activity manager runs both child activities.
 */
package com.jalnovel.book.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;

public class BooksTownRankTab extends ActivityGroup implements RadioGroup.OnCheckedChangeListener{
	private TabHost mTabHost;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookstown_rank);
		
		mTabHost = (TabHost) findViewById(R.id.tabhost);
        mTabHost.setup();
        // Tabs whose content is an Intent need the TabHost set up with the group's
        // LocalActivityManager, which starts and holds the child activities.
        mTabHost.setup(getLocalActivityManager());
        
        //原创-------------------------------------------------------------------------------------
        Intent intent_original = new Intent(this, BooksTownRankActivity.class);
        intent_original.putExtra("category", 0);
        mTabHost.addTab(mTabHost.newTabSpec("original")
        		.setIndicator("original")
                .setContent(intent_original));
        //传统------------------------------------------------------------------------------------
        Intent intent_tradition = new Intent(this, BooksTownRankActivity.class);
        intent_tradition.putExtra("category", 1);
        mTabHost.addTab(mTabHost.newTabSpec("tradition")
        		.setIndicator("tradition")
                .setContent(intent_tradition));
        
	    // The radio group, not the tab indicators, drives switching. Each radio id maps to one tab
	    // tag below.
	    RadioGroup mRadioGroup = (RadioGroup) findViewById(R.id.rg_bookstown_sub);
	    mRadioGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.bookstown_sub_rb_origin:
			// These tags must match the ones given to newTabSpec above for the switch to find the
			// tab.
			mTabHost.setCurrentTabByTag("original");
			break;			
		case R.id.bookstown_sub_rb_tradition:
			mTabHost.setCurrentTabByTag("tradition");
			break;
		}
	}

}
