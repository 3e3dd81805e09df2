/*
 * Footer row with three mutually exclusive states: a loading indicator, a "more" text and a "no
 * more" text. Each show method makes one of them visible and sets the other two to GONE, and the
 * view starts in the "more" state.
 */
package com.jalnovel.book.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.util.Utils;

public class LoadView extends LinearLayout {

	private View load_view_more_loading;
	private TextView load_view_more_no;
	private TextView load_view_more_yes;

	public LoadView(Context context) {
		super(context);
		init(context);
	}

	public LoadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		View load_view = LayoutInflater.from(context).inflate(R.layout.load_view, this);
		load_view_more_loading = load_view.findViewById(R.id.load_view_more_loading);
		load_view_more_yes = (TextView) load_view.findViewById(R.id.load_view_more_yes);
		load_view_more_no = (TextView) load_view.findViewById(R.id.load_view_more_no);
		//init  View
		load_view_more_loading.setVisibility(View.GONE);
		load_view_more_no.setVisibility(View.GONE);
		load_view_more_yes.setVisibility(View.GONE);
		showMoreYes();
	}
	
	public void showMoreYes(){
		load_view_more_loading.setVisibility(View.GONE);	
		load_view_more_no.setVisibility(View.GONE);
		load_view_more_yes.setVisibility(View.VISIBLE);		
	}
	
	public void showMoreNo(){
		load_view_more_loading.setVisibility(View.GONE);	
		load_view_more_no.setVisibility(View.VISIBLE);
		load_view_more_yes.setVisibility(View.GONE);		
	}
	
	public void showLoading(){
		load_view_more_loading.setVisibility(View.VISIBLE);	
		load_view_more_no.setVisibility(View.GONE);
		load_view_more_yes.setVisibility(View.GONE);		
		// Each call also runs Utils.initData with this view's context, so showing the spinner is
		// more than a visual change.
		Utils.initData(getContext());
	}
	
	public void setTextColor(int color){
		// The loading text has no field, so it is looked up by id on every call.
		TextView loading_txt = (TextView)findViewById(R.id.load_view_more_loading_txt);
		loading_txt.setTextColor(color);
		load_view_more_yes.setTextColor(color);
		load_view_more_no.setTextColor(color);
	}


}
