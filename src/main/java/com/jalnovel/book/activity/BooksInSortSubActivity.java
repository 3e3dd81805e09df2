/*
 * Provides one sort tab's book list on top of BaseBookActivity. It installs its own
 * load_new_book_r, which requests a page using pageSize, pageNo, the SortSub id and type2, then
 * sends the result to the inherited handler.
 */
package com.jalnovel.book.activity;

import android.os.Bundle;
import android.os.Message;

import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.entity.SortSub;
import com.jalnovel.book.util.Tools;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class BooksInSortSubActivity extends BaseBookActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Defaults to 1 when the extra is absent. It is final so the runnable can capture it.
		final int type2 = getIntent().getIntExtra("type2", 1);
		final SortSub sortSub = getIntent().getParcelableExtra("sortSub");
		// Assigned before launchLoad_new_book_r is called below, so the load uses this sort
		// request.
		this.load_new_book_r = new Runnable() {

			@Override
			public void run() {
				try {
					RssduApi request = RssduApi.getInstance();
					BookParameters params = new BookParameters();
					params.add("pageSize", pageSize+"");
					params.add("pageNo", pageNo+"");
					params.add("typeId", sortSub.sort_sub_id+"");
					params.add("type2", type2+"");
					ArrayList<Bookinfo> books = request.getSortBooksList(BooksInSortSubActivity.this, params);
					Message message = handler.obtainMessage(0,books);
					handler.sendMessage(message);
				} catch (IOException e) {
					e.printStackTrace();
					// Errors are reported through the inherited postLoadError instead of sending a
					// handler message.
					postLoadError();
				} catch (JSONException e) {
					e.printStackTrace();
					postLoadError();
				}
			}
		};
		boolean workStatu = Tools.checkNetWorkStatus(this);
		if(workStatu) {
			show_data_loading();
			preLoadInterface();
			launchLoad_new_book_r();
		} else {
			show_net_error();
		}
	}

}
