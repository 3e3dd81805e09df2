/*
 * Shows the special topics from RssduApi in a single request and opens a topic's book list when
 * one is tapped. onCreate wires up the list and a worker Runnable. If the network is up, it shows
 * ten placeholder rows and starts the fetch. The worker passes the result to the main-thread
 * handler, which builds the real adapter only the first time a non-empty list arrives. A failure
 * shows the network error view, whose retry button starts the fetch again; there is no paging or
 * footer.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.jalnovel.book.adapter.SpecialTopicAdapter;
import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.entity.SpecialTopic;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.util.Utils;
import com.jalnovel.book.widget.InitLoadView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class SpecialTopicActivity extends Activity implements
		OnScrollListener, OnItemClickListener,OnClickListener {
	protected ListView mListView = null;
	protected SpecialTopicAdapter mBookAdapter;
	protected InitLoadView initLoadView;
	/**
	 * Rows of the real adapter, filled once from the first non-empty result.
	 */
	protected ArrayList<SpecialTopic> books;
	
	protected Runnable load_new_book_r;
	public static final int LOAD_NEW_BOOK_THREAD = 0;
	private ArrayList<SpecialTopic> invalidSpecialTopics;
	private SpecialTopicAdapter invalidAdapter;
	/**
	 * Becomes true with the first result, empty or not, and from then on item clicks are handled.
	 */
	private boolean isComplete_dataLoad = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookstown_new);

		mListView = (ListView) findViewById(R.id.bookstown_list);
		initLoadView = (InitLoadView) findViewById(R.id.initLoadView);
		findViewById(R.id.net_reset).setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		books = new ArrayList<SpecialTopic>();
		// Sends an empty parameter set, so every run asks for the same list.
		load_new_book_r = new Runnable() {
			public void run() {
				try {
					RssduApi request = RssduApi.getInstance();
					BookParameters params = new BookParameters();
					ArrayList<SpecialTopic> specialTopics = request
							.getSpecial(SpecialTopicActivity.this, params);
					handler.obtainMessage(LOAD_NEW_BOOK_THREAD, specialTopics)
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
		boolean workStatu = Tools.checkNetWorkStatus(this);
		if (workStatu) {
			show_data_loading();
			preLoadInterface();
			launchLoad_new_book_r();
		} else {
			show_net_error();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Placeholder rows stay shown until the first result, so clicks before it are ignored.
		if(!isComplete_dataLoad){
			return;
		}
		if(position==books.size()){
			return;
		}
		SpecialTopic specialTopic = mBookAdapter.getItem(position);
		Intent intent = new Intent(this,SpecialBooksListActivity.class);
		// SpecialBooksListActivity reads this extra with getIntExtra, defaulting to 0.
		intent.putExtra("sid",specialTopic.id);
		startActivity(intent);
	}

	private void preLoadInterface() {
		invalidSpecialTopics = new ArrayList<SpecialTopic>();
		SpecialTopic topic = new SpecialTopic();
		topic.name = "专题名";
		topic.description = "专题描述";
		topic.litpic = "";
		int count = 10;
		// The same object is added ten times; the rows only need to show placeholder text.
		while (count-- > 0) {
			invalidSpecialTopics.add(topic);
		}
		invalidAdapter = new SpecialTopicAdapter(invalidSpecialTopics,
				SpecialTopicActivity.this);
		mListView.setAdapter(invalidAdapter);
	}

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
	 * Only the retry button is registered here; it reruns the fetch when the network is available.
	 */
	public void onClick(View v) {
		if (load_new_book_r != null) {
			boolean workStatu = Tools.checkNetWorkStatus(this);
			if (workStatu) {
				Utils.initData(getApplicationContext());
				launchLoad_new_book_r();
			} else {
				Tools.showNetWorkErrorMsg(this);
			}
		}
	}

	/**
	 * Nothing stops a second thread starting while one is still running.
	 */
	public void launchLoad_new_book_r() {
		Thread thread = new Thread(load_new_book_r);
		thread.start();
	}

	private void postLoadError() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Hides the list and shows the error view, even if topics were already displayed.
				show_net_error();
			}
		});
	}

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_NEW_BOOK_THREAD:
				ArrayList<SpecialTopic> mList = (ArrayList<SpecialTopic>) msg.obj;
				// Results that arrive once mBookAdapter exists are dropped. An empty first result
				// leaves mBookAdapter null, so a later fetch can still fill the list.
				if (mBookAdapter == null) {
					show_data();
					if (mList != null && mList.size() > 0) {
						books.addAll(mList);
						mBookAdapter = new SpecialTopicAdapter(books, SpecialTopicActivity.this);
						mListView.setAdapter(mBookAdapter);
					}
				} 
				// On the first result, clearing the placeholder list empties the placeholder
				// adapter, which is still attached when that result was empty.
				if(!isComplete_dataLoad){
					isComplete_dataLoad = true;
					// the placeholder list only exists if loading started online
					if (invalidSpecialTopics != null) {
						invalidSpecialTopics.clear();
						invalidAdapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			if (mBookAdapter != null) {
				// Images load while the list is idle or being dragged and pause during a fling;
				// the idle redraw requests the images skipped while flinging.
				mBookAdapter.mImageDownloaderOpen = true;
				mBookAdapter.notifyDataSetChanged();
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			if (mBookAdapter != null) {
				mBookAdapter.mImageDownloaderOpen = true;
			}
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			if (mBookAdapter != null) {
				mBookAdapter.mImageDownloaderOpen = false;
			}
			break;
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
}
