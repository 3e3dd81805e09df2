/*
 * Frame that inflates a layout holding a loading view and a network error view and switches
 * between them; each show method makes one of them visible and the other INVISIBLE.
 */
package com.jalnovel.book.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.jalnovel.book.activity.R;

public class InitLoadView extends FrameLayout {
	private View init_data_loadview,net_error;

	public InitLoadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public InitLoadView(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.init_load_view, this);
		init_data_loadview = findViewById(R.id.init_data_loadview);
		net_error = findViewById(R.id.net_error);
	}
	
	public void show_net_error(){
		init_data_loadview.setVisibility(View.INVISIBLE);
		net_error.setVisibility(View.VISIBLE);
	}
	
	public void show_data_loading(){
		init_data_loadview.setVisibility(View.VISIBLE);
		net_error.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hides both children with INVISIBLE, so they keep their layout space and the frame itself
	 * stays visible.
	 */
	public void gone(){
		init_data_loadview.setVisibility(View.INVISIBLE);
		net_error.setVisibility(View.INVISIBLE);
	}
	
}
