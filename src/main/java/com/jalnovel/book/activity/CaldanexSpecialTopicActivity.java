/*
 * Shows a paged list of Caldanex special topics and opens a topic's book list when one is tapped.
 * onCreate wires up the list, a load-more footer and a worker Runnable. If the network is up, it
 * fills the list with placeholder rows and starts the first fetch. The worker fetches page pageNum
 * and passes the parsed topics to the main-thread handler, which owns books, pageNum and
 * isLoading; postLoadError also reports failures on the main thread. Scrolling to the end reveals
 * the footer, and its button or the retry button fetches the next page.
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

import com.jalnovel.book.adapter.CaldanexSpecialTopicAdapter;
import com.jalnovel.book.entity.CaldanexSpecialTopic;
import com.jalnovel.book.entity.impl.CaldanexSpecialTopicBuilder;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.util.Utils;
import com.jalnovel.book.widget.InitLoadView;
import com.jalnovel.book.widget.LoadView;
import com.caldanex.open.Caldanex;
import com.caldanex.open.model.CaldanexException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CaldanexSpecialTopicActivity extends Activity implements
		OnScrollListener, OnItemClickListener,OnClickListener {
	protected ListView mListView = null;
	protected CaldanexSpecialTopicAdapter mBookAdapter;
	protected InitLoadView initLoadView;
	/**
	 * Rows of the real adapter, with each page appended in arrival order, so the footer row sits
	 * at index books.size().
	 */
	protected ArrayList<CaldanexSpecialTopic> books;
	/**
	 * The 1-based page to fetch next; only the handler advances it, after a non-empty page
	 * arrives.
	 */
	protected int pageNum = 1;
	protected int pageSize = 20;
	/**
	 * Index of the lowest visible row, written by onScroll and compared with books.size() to tell
	 * when the footer is on screen.
	 */
	protected int lastItem = 0;
	protected LoadView mLoadView;
	protected Runnable load_new_book_r;
	public static final int LOAD_NEW_BOOK_THREAD = 0;
	private ArrayList<CaldanexSpecialTopic> invalidSpecialTopics;
	private CaldanexSpecialTopicAdapter invalidAdapter;
	private boolean isComplete_dataLoad = false;
	/**
	 * Set before a fetch thread starts and cleared on the main thread on success or failure, so at
	 * most one fetch runs at a time.
	 */
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookstown_new);

		mListView = (ListView) findViewById(R.id.bookstown_list);
		initLoadView = (InitLoadView) findViewById(R.id.initLoadView);
		findViewById(R.id.net_reset).setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mLoadView = new LoadView(this);
		mLoadView.findViewById(R.id.load_view_more_yes).setOnClickListener(this);
		mListView.addFooterView(mLoadView);
		books = new ArrayList<CaldanexSpecialTopic>();
		// Runs on a worker thread and only reads pageNum, so the page moves on only once the
		// handler has accepted the result.
		load_new_book_r = new Runnable() {
			public void run() {
				try {
					JSONArray jsonArray = Caldanex.getBoardList(pageNum,
							pageSize, null).getJSONArray("boardlist");
					CaldanexSpecialTopicBuilder builder = new CaldanexSpecialTopicBuilder();
					ArrayList<CaldanexSpecialTopic> specialTopics = builder.build(jsonArray);
					handler.obtainMessage(LOAD_NEW_BOOK_THREAD, specialTopics).sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
					postLoadError();
				} catch (CaldanexException e) {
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
		// Until the first result arrives the rows are placeholders, so clicks on them are ignored.
		if(!isComplete_dataLoad){
			return;
		}
		// Position books.size() is the footer view added after the data rows.
		if(position==books.size()){
			return;
		}
		CaldanexSpecialTopic specialTopic = mBookAdapter.getItem(position);
		Intent intent = new Intent(this,CaldanexSpecialBooksListActivity.class);
		intent.putExtra("sid",specialTopic.id);
		startActivity(intent);
	}

	private void preLoadInterface() {
		invalidSpecialTopics = new ArrayList<CaldanexSpecialTopic>();
		CaldanexSpecialTopic topic = new CaldanexSpecialTopic();
		topic.name = "专题名";
		topic.intro = "专题简介";
		topic.thumb = "";
		topic.count = 0;
		int count = 10;
		// The same object is added ten times; the rows only need to show placeholder text while
		// the first fetch runs.
		while (count-- > 0) {
			invalidSpecialTopics.add(topic);
		}
		invalidAdapter = new CaldanexSpecialTopicAdapter(invalidSpecialTopics,
				CaldanexSpecialTopicActivity.this);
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
	 * Serves both the network retry button and the footer's load-more button, which both fetch the
	 * next page.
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

	public void launchLoad_new_book_r() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		Thread thread = new Thread(load_new_book_r);
		thread.start();
	}

	private void postLoadError() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				isLoading = false;
				// Nothing has loaded yet, so the error view replaces the list; once data is
				// showing, only a message is given and the list stays.
				if (mBookAdapter == null) {
					show_net_error();
				} else {
					Tools.showNetWorkErrorMsg(CaldanexSpecialTopicActivity.this);
				}
			}
		});
	}

	/**
	 * Created along with the activity on the main thread, so its messages and posted Runnables run
	 * there and may touch views and the shared fields.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_NEW_BOOK_THREAD:
				isLoading = false;
				ArrayList<CaldanexSpecialTopic> mList = (ArrayList<CaldanexSpecialTopic>) msg.obj;
				// A null or empty first page leaves mBookAdapter null, so the next successful
				// fetch is treated as the first one again.
				if (mBookAdapter == null) {
					show_data();
					if (mList != null && mList.size() > 0) {
						books.addAll(mList);
						mBookAdapter = new CaldanexSpecialTopicAdapter(books, CaldanexSpecialTopicActivity.this);
						mListView.setAdapter(mBookAdapter);
						pageNum++;
						mLoadView.showMoreYes();
					}
				} else {
					if (mList != null && mList.size() > 0) {
						mLoadView.showMoreYes();
						books.addAll(mList);
						mBookAdapter.notifyDataSetChanged();
						pageNum++;
					} else {
						mLoadView.showMoreNo();
					}
				}
				// Runs once, on the first result of any size; clearing the placeholder list
				// empties the placeholder adapter, which is still attached when that result was
				// empty.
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
				// Images load while the list is idle or being dragged, and pause during a fling;
				// the idle redraw below requests the images skipped while flinging.
				mBookAdapter.mImageDownloaderOpen = true;
				// True when the footer is the lowest visible row, i.e. the list has been scrolled
				// to its end.
				if (lastItem == books.size()) {
					mLoadView.setVisibility(View.VISIBLE);
				}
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
		// Example: firstVisibleItem 15 and visibleItemCount 6 give lastItem 20, which with 20
		// books is the footer.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	
}
