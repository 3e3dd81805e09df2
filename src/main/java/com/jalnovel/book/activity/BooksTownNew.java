/*
 * Fetches one page of newly added books and posts the list to the inherited handler. The runnable
 * is assigned in onCreate before the network check, and the load is launched right after it, so
 * launchLoad_new_book_r always finds it set. When the network check fails, only the network error
 * view is shown and no fetch is started.
 */
package com.jalnovel.book.activity;

import android.os.Bundle;
import android.os.Message;

import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.util.Tools;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class BooksTownNew extends BaseBookActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//render UI，implement on super.preLoadInterface()
		load_new_book_r = new Runnable() {
			public void run() {
				try {
					RssduApi request = RssduApi.getInstance();
					BookParameters params = new BookParameters();
					// Paging values come from inherited fields and are sent as decimal strings;
					// for example, pageNo 2 becomes "2".
					params.add("pageSize", pageSize+"");
					params.add("pageNo", pageNo+"");
					ArrayList<Bookinfo> books= request.getNewBooksList(BooksTownNew.this, params);
					
					// Posts what 0 with the fetched list. On IOException or JSONException the error
					// view or the footer's retry state is shown instead.
					Message message = handler.obtainMessage(0, books );
					handler.sendMessage(message);
				} catch (IOException e) {
					e.printStackTrace();
					postLoadError();
				} catch (JSONException e) {
					e.printStackTrace();
					postLoadError();
				}
			}
		};
		
		boolean workStatu = Tools.checkNetWorkStatus(this);
		if(workStatu){
			// The loading view and the placeholder UI are set up before the fetch starts, so they
			// are already in place when the result is handled.
			show_data_loading();
			preLoadInterface();
			launchLoad_new_book_r();
		}else{
			show_net_error();
		}
		
	}
	
}
