/*
 * Shows the books of one ranking, named by the CaldanexRankDetail passed under "rankDetail". It
 * does this by putting a rank-specific loader into CaldanexBaseBookActivity's load_new_book_r
 * field before any load starts.
 */
package com.jalnovel.book.activity;

import android.os.Bundle;
import android.os.Message;

import com.jalnovel.book.entity.CaldanexBookinfo;
import com.jalnovel.book.entity.CaldanexRankDetail;
import com.jalnovel.book.entity.impl.CaldanexBookInfoBuilder;
import com.jalnovel.book.util.Tools;
import com.caldanex.open.Caldanex;
import com.caldanex.open.model.CaldanexException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaldanexBooksInRankSubActivity extends CaldanexBaseBookActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The runnable captures this final reference and reads rankId from it on every page load.
		final CaldanexRankDetail rankDetail=getIntent().getParcelableExtra("rankDetail");
		
		// Replaces the base class loader, which reads pageNum and pageSize there. A failed or null
		// response shows the error view or the footer's retry state.
		load_new_book_r=new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject=null;
					// A CaldanexException is only logged here, which leaves jsonObject null so
					// that the null check below routes it to postLoadError.
					try {
						jsonObject = Caldanex.getTopInfoById(rankDetail.rankId, pageNum, pageSize, null);
					} catch (CaldanexException e) {
						e.printStackTrace();
					}
					if (jsonObject == null) {
						postLoadError();
						return;
					}
					JSONArray jsonArray=jsonObject.getJSONArray("booklist");
					CaldanexBookInfoBuilder builder=new CaldanexBookInfoBuilder();
					ArrayList<CaldanexBookinfo> books = builder.build(jsonArray);
		            
					Message message=handler.obtainMessage(0,books);
					handler.sendMessage(message);
				} catch (JSONException e) {
					e.printStackTrace();
					postLoadError();
				} 
			}
		};
		
		// The assignment above must come before launchLoad_new_book_r, so any load started here
		// sees the rank-specific runnable.
		boolean workStatu=Tools.checkNetWorkStatus(this);
		if (workStatu) {
			show_data_loading();
			preLoadInterface();
			launchLoad_new_book_r();
		} else {
			show_net_error();
		}
	}
}
