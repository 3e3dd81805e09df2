/*
 * Shows a paged list of books for the Rank passed in the launching intent. Each page is fetched on
 * a worker thread and handed to the main thread through mHandler. While the first page loads, ten
 * placeholder rows are shown. The first reply that has rows swaps in the real adapter. Later pages
 * are appended to the same books list when the footer's "more" button is tapped. pageNo advances
 * only when a page comes back with rows. Scroll state turns the adapter's image downloading on and
 * off.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovel.book.R;
import com.jalnovel.book.adapter.BooksInRankAdapter;
import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.entity.Rank;
import com.jalnovel.book.util.Log;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.widget.InitLoadView;
import com.jalnovel.book.widget.LoadView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class BooksInRank extends Activity implements OnClickListener, OnScrollListener {

	private String TAG = BooksInRank.class.getSimpleName();
	
	protected LoadView mLoadView;
	protected InitLoadView initLoadView;
	
	protected TextView txt_title = null;
	protected ImageView img_back = null;
	protected ListView mListView = null;
	
	protected BooksInRankAdapter adapter;
	private BooksInRankAdapter invalidAdapter;
	
	protected ArrayList<Bookinfo> books;
	private ArrayList<Bookinfo> invalidBooks;
	protected Rank rank;
	
	/**
	 * One-based page index sent with each request. The handler increments it after every non-empty
	 * page.
	 */
	protected int pageNo = 1;
	protected int pageSize = 20;
	/**
	 * Stays false until the first handler reply. Until then, item clicks are ignored, so tapping a
	 * placeholder row opens nothing.
	 */
	private boolean isComplete_dataLoad = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.books_in_rank);
		
		books = new ArrayList<Bookinfo>();
		
		Intent intent = getIntent();
		if(intent != null) {
			// If the extra is missing, rank stays null. The title is then left unchanged, and
			// load_books_r sends no request, so no reply ever arrives.
			rank = (Rank) intent.getParcelableExtra("rank");
		}
		
		txt_title = (TextView)findViewById(R.id.page_titlebar_title_txt);
		if(rank != null) {
			txt_title.setText(rank.rankName);
		}
		img_back = (ImageView)findViewById(R.id.page_titlebar_back_img);
		img_back.setOnClickListener(clickListener);
		
		mListView  = (ListView)findViewById(R.id.rank_books_list);
		mListView.setOnItemClickListener(itemClick);
		
		mLoadView  = new LoadView(this);
		mLoadView.findViewById(R.id.load_view_more_yes).setOnClickListener(this);
		// The footer sits after the last book, so its position equals books.size().
		mListView.addFooterView(mLoadView);
		
		initLoadView = (InitLoadView)findViewById(R.id.initLoadView);
		// The network-reset button shares onClick with the footer's "more" button, so both trigger
		// a new load.
		findViewById(R.id.net_reset).setOnClickListener(this);
		
		boolean workStatu = Tools.checkNetWorkStatus(this);
		if(workStatu) {
			show_data_loading();
			preLoadInterface();
			launchLoad_book_r();
		} else {
			show_net_error();
		}
	}
	
	OnItemClickListener itemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(!isComplete_dataLoad)
				return;
			
			// Ignores the footer row: with 20 books, the footer is position 20.
			if(books.size() == position) {
				return ;
			}
			
			Bookinfo book = adapter.getItem(position);
			Intent tent = new Intent(BooksInRank.this, BookDetail.class);
			tent.putExtra("bookId", book.serverId);
			startActivity(tent);
		}
	};
	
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
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		boolean workStatu = Tools.checkNetWorkStatus(this);
		if(workStatu) {
			mLoadView.showLoading();
			launchLoad_book_r();
		} else {
			Tools.showNetWorkErrorMsg(this);
		}
	}
	
	private int lastItem = 0;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Index of the last visible row. For example, with first visible 15 and 6 visible, this
		// gives 20, which equals books.size() for 20 books, meaning the footer is on screen.
		lastItem = firstVisibleItem + visibleItemCount -1;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			Log.d(TAG, "SCROLL_STATE_IDLE");
			adapter.mImageDownloaderOpen = true;
			if(lastItem == books.size()) {
				mLoadView.setVisibility(View.VISIBLE);
			}
			// Redraws rows so images skipped during a fling are requested now that downloading is
			// re-enabled.
			adapter.notifyDataSetChanged();
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Log.d(TAG, "SCROLL_STATE_TOUCH_SCROLL");
			adapter.mImageDownloaderOpen = true;
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			Log.d(TAG, "SCROLL_STATE_FLING");
			// Pauses image downloads while flinging, to avoid fetching images for rows that scroll
			// past.
			adapter.mImageDownloaderOpen = false;
			break;
		}
	}
	
	/**
	 * Fills a separate placeholder adapter with ten references to one dummy Bookinfo, so the list
	 * shows skeleton rows until real data arrives.
	 */
	private void preLoadInterface() {
		invalidBooks = new ArrayList<Bookinfo>();
		Bookinfo bookinfo = new Bookinfo();
		bookinfo.state = 0;
		bookinfo.author = "作者";
		bookinfo.name = "书名";
		bookinfo.lastpost = "";
		bookinfo.image_url = "";
		for(int i=10;i>0;i--) {
			invalidBooks.add(bookinfo);
		}
		invalidAdapter = new BooksInRankAdapter(this, invalidBooks);
		mListView.setAdapter(invalidAdapter);
	}
	
	Handler mHandler = new Handler(new Handler.Callback() {

		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			
			// The list returned by getRankBooksList; the code allows for it being null or empty.
			ArrayList<Bookinfo> mList = (ArrayList<Bookinfo>) msg.obj;
			
			// A null adapter means no real data has been shown yet. If this reply is empty, the
			// placeholder adapter stays, adapter stays null, and the next reply takes this branch
			// again.
			if(adapter == null) {
				show_data();
				if(mList!=null && mList.size() >0) {
					books.addAll(mList);
					adapter = new BooksInRankAdapter(BooksInRank.this, books);
					mListView.setAdapter(adapter);
					pageNo++;
					mLoadView.showMoreYes();
				}
			} else {
				if(mList!=null && mList.size() >0) {
					books.addAll(mList);
					adapter.notifyDataSetChanged();
					pageNo++;
					mLoadView.showMoreYes();
				} else {
					mLoadView.showMoreNo();
				}
			}
			// Runs once, on the first reply of either branch. It enables item clicks and empties
			// the placeholder rows.
			if(!isComplete_dataLoad) {
				isComplete_dataLoad = true;
				if(invalidBooks != null) {
					invalidBooks.clear();
					invalidAdapter.notifyDataSetChanged();
				}
			}

			// Returning false lets the Handler go on to its own handleMessage.
			return false;
		}
	});
	
	public void show_data() {
		initLoadView.gone();
		mListView.setVisibility(View.VISIBLE);
	}
	
	public void show_net_error() {
		mListView.setVisibility(View.INVISIBLE);
		initLoadView.show_net_error();
	}
	
	public void show_data_loading() {
		initLoadView.show_data_loading();
	}
	
	/**
	 * Runs on a worker thread and posts results to mHandler for the main thread. On IOException or
	 * JSONException no message is sent; the error view or the footer's retry state is shown instead.
	 */
	Runnable load_books_r = new Runnable() {

		@Override
		public void run() {
			try {
				if(rank != null) {
					RssduApi request = RssduApi.getInstance();
					BookParameters params = new BookParameters();
					params.add("pageSize", pageSize+"");
					params.add("pageNo", pageNo+"");
					params.add("typeId", rank.rankId+"");
					// Network and parsing errors thrown here skip the send and go to
					// postLoadError.
					ArrayList<Bookinfo> books = request.getRankBooksList(BooksInRank.this, params);
					Message message = mHandler.obtainMessage(0,books);
					mHandler.sendMessage(message);
				}
			} catch (IOException e) {
				e.printStackTrace();
				postLoadError();
			} catch (JSONException e) {
				e.printStackTrace();
				postLoadError();
			}
		}
	};
	
	/**
	 * Posts to the main thread because views must not be touched from the worker. Before any real
	 * data exists it shows the full-screen network error. Otherwise it resets the footer to "more"
	 * so the user can retry.
	 */
	protected void postLoadError() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(adapter == null) {
					show_net_error();
				} else {
					mLoadView.showMoreYes();
				}
			}
		});
	}
	
	/**
	 * Starts a new thread for each request. The runnable reads pageNo and rank when it runs.
	 */
	public void launchLoad_book_r() {
		new Thread(load_books_r).start();
	}
}
