/*
 * Lists book updates page by page in a ListView with a LoadView footer, using the same flow as the
 * base book list but with CaldanexBookUpdateAdapter. A subclass supplies load_new_book_r; onClick
 * starts it on a new thread after a network check, and the thread hands each page to handler as an
 * ArrayList. handler creates the adapter from the first non-empty page, appends later ones, and on
 * the first message of any kind drops the placeholder rows that preLoadInterface put up.
 * postLoadError lets the loader report failure back onto handler's thread.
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

import com.jalnovel.book.R;
import com.jalnovel.book.adapter.CaldanexBookUpdateAdapter;
import com.jalnovel.book.entity.CaldanexBookinfo;
import com.jalnovel.book.util.Log;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.widget.InitLoadView;
import com.jalnovel.book.widget.LoadView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Paged list of book updates. Subclasses set load_new_book_r and call preLoadInterface once
 * onCreate has run. Each page reaches handler as a LOAD_NEW_BOOK_THREAD message whose obj is an
 * ArrayList of CaldanexBookinfo.
 */
public class CaldanexBookUpdateActivity extends Activity implements OnScrollListener,
		OnItemClickListener, OnClickListener {
	public final String TAG = "CaldanexBookUpdateActivity";
	protected ListView mListView = null;
	/** 当前完成的页码 */
	protected int pageNum = 1;
	protected int pageSize = 20;
	/**
	 * Updated by onScroll; equals books.size() when the footer row is the last one visible.
	 */
	protected int lastItem = 0;
	protected ArrayList<CaldanexBookinfo> books;
	private ArrayList<CaldanexBookinfo> invalidBooks;
	protected CaldanexBookUpdateAdapter mBookAdapter;
	private CaldanexBookUpdateAdapter invalidAdapter;
	protected LoadView mLoadView;
	/** 用于网络异常的View */
	protected InitLoadView initLoadView;
	/** 子线程开始加载书籍 */
	public static final int LOAD_NEW_BOOK_THREAD = 0;
	/** 联网加载书籍列表的线程任务 */
	protected Runnable load_new_book_r;
	/** 判断数据是否加载完成，若加载完成，则所有数据为有效数据，并显示，否则显示占位布局 */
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
		books = new ArrayList<CaldanexBookinfo>();
		mLoadView = new LoadView(this);
		mLoadView.findViewById(R.id.load_view_more_yes).setOnClickListener(this);
		// Added before any adapter is set, as older ListView versions require for footers.
		mListView.addFooterView(mLoadView);
	}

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
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Example: rows 8 to 13 visible gives 8 + 6 - 1 = 13.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
			Log.d(TAG, "SCROLL_STATE_FLING");
			if (mBookAdapter != null) {
				// The adapter's image flag is off only during a fling; the other two states turn
				// it back on.
				mBookAdapter.mImageDownloaderOpen = false;
			}
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:

			Log.d(TAG, "SCROLL_STATE_IDLE");
			if (mBookAdapter != null) {
				mBookAdapter.mImageDownloaderOpen = true;
				// When the footer is the last visible row, it is made visible.
				if (lastItem == books.size()) {
					mLoadView.setVisibility(View.VISIBLE);
				}
				// Forces a rebind so the visible rows are drawn again with the flag on.
				mBookAdapter.notifyDataSetChanged();
			}
			break;

		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			if (mBookAdapter != null) {
				Log.d(TAG, "SCROLL_STATE_TOUCH_SCROLL");
				mBookAdapter.mImageDownloaderOpen = true;
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Until handler has run once, the list holds placeholders whose positions do not match
		// books.
		if (!isComplete_dataLoad) {
			return;
		}
		// Position books.size() is the footer row; it opens nothing here.
		if (position == books.size()) {
			// 去查看下一页内容
		} else {
			CaldanexBookinfo book = (CaldanexBookinfo) mBookAdapter.getItem(position);
			Intent tent = new Intent(this, CaldanexBookDetail.class);
			tent.putExtra("bookId", book.bookId);
			startActivity(tent);
		}
	}

	@Override
	public void onClick(View v) {
		// Both clickable views set in onCreate land here, and there is no load to run without the
		// subclass's Runnable.
		if (load_new_book_r == null) {
			Log.i(TAG, "onClick. load_new_book_r is nul");
			return;
		}
		boolean workStatu = Tools.checkNetWorkStatus(this);
		if (workStatu) {
			mLoadView.showLoading();
			launchLoad_new_book_r();
		} else {
			Tools.showNetWorkErrorMsg(this);
		}
	}

	/**
	 * Created during activity construction on the main thread, so it is safe for it to update the
	 * list and footer.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_NEW_BOOK_THREAD:
				@SuppressWarnings("unchecked")
				ArrayList<CaldanexBookinfo> mList = (ArrayList<CaldanexBookinfo>) msg.obj;
				// An empty first page shows the list area but creates no adapter, so a later
				// non-empty page will still create it here.
				if (mBookAdapter == null) {
					show_data();
					if (mList != null && mList.size() > 0) {
						books.addAll(mList);
						mBookAdapter = new CaldanexBookUpdateAdapter(books,
								CaldanexBookUpdateActivity.this);
						mListView.setAdapter(mBookAdapter);
						// Counts only pages that brought rows: 1 becomes 2 after the first page,
						// and empty or failed loads keep it as is.
						pageNum++;
						mLoadView.showMoreYes();
					}
				} else {
					if (mList != null && mList.size() > 0) {
						mLoadView.showMoreYes();
						books.addAll(mList);
						mBookAdapter.notifyDataSetChanged();
						// 加载完了才+1
						pageNum++;
					} else {
						// No rows on a later page means there is nothing more to load.
						mLoadView.showMoreNo();
					}
				}
				break;
			}
			// The first message of any kind drops the placeholders. invalidBooks and
			// invalidAdapter are only created by preLoadInterface, which an offline start skips.
			if (!isComplete_dataLoad) {
				isComplete_dataLoad = true;
				if (invalidBooks != null) {
					invalidBooks.clear();
					invalidAdapter.notifyDataSetChanged();
				}
			}
		}

	};

	/**
	 * Runs the UI change on handler's thread. With no page loaded yet the whole list is swapped
	 * for the network error; otherwise the footer's more button comes back so the user can retry.
	 */
	protected void postLoadError() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (mBookAdapter == null) {
					show_net_error();
				} else {
					mLoadView.showMoreYes();
				}
			}
		});
	}

	/**
	 * Uses mListView, so it belongs after onCreate. The ten rows share one CaldanexBookinfo whose
	 * fields hold the label text, update-specific chapter and lastpost included.
	 */
	protected void preLoadInterface() {
		invalidBooks = new ArrayList<CaldanexBookinfo>();
		CaldanexBookinfo bookinfo = new CaldanexBookinfo();
		bookinfo.chapter = "更新章节";
		bookinfo.author = "作者";
		bookinfo.name = "书名";
		bookinfo.lastpost = "最近更新时间";
		bookinfo.image_url = "";
		for (int i = 10; i > 0; i--) {
			invalidBooks.add(bookinfo);
		}
		invalidAdapter = new CaldanexBookUpdateAdapter(invalidBooks, this);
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
	 * 启动联网加载的线程
	 */
	public void launchLoad_new_book_r() {
		// Starts a new thread on every call; an earlier load may still be running.
		new Thread(load_new_book_r).start();
	}

}
