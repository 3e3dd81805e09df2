/*
 * Lists the books of one special topic, reusing the BooksInRank screen with its own loader that
 * adds the topic id sid to the request.
 */
package com.jalnovel.book.activity;

import android.os.Bundle;

import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.entity.Bookinfo;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class SpecialBooksListActivity extends BooksInRank {
	public int sid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate runs, and 0 when the intent carries no "sid" extra.
		sid = getIntent().getIntExtra("sid",0);
		super.onCreate(savedInstanceState);
		txt_title.setText(R.string.caldanex_special_topic);
	}

	@Override
	public void launchLoad_book_r() {
		Thread thread = new Thread(load_books_r);
		thread.start();
	}
	
	/**
	 * Built at construction. It sends pageSize, pageNo and sid as strings, posts the books to
	 * mHandler as message 0 and reports IO or JSON failures through postLoadError; each
	 * launchLoad_book_r call starts a new thread for it.
	 */
	Runnable load_books_r = new Runnable() {

		public void run() {
			try {
				RssduApi request = RssduApi.getInstance();
				BookParameters params = new BookParameters();
				params.add("pageSize", pageSize + "");
				params.add("pageNo", pageNo + "");
				params.add("sid", sid + "");
				ArrayList<Bookinfo> books = request.getSpecialBooksList(SpecialBooksListActivity.this,
						params);
				mHandler.obtainMessage(0, books)
						.sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				postLoadError();
			} catch (JSONException e) {
				e.printStackTrace();
				postLoadError();
			}
		}
	};
}
