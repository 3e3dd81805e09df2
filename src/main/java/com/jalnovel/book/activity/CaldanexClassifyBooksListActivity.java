/*
 * Shows the books of one second-level category as a paged list. On start it checks the network,
 * fills the list with placeholder rows and fetches the first page on a worker thread. The result
 * returns to the UI thread through mHandler, which swaps in the real adapter, appends later pages
 * and advances pageNum. The footer LoadView and the network retry view both go through onClick,
 * which fetches the next page. Failures come back through notifyLoadFailed, which shows the
 * full-screen error before any data has arrived and a toast after that.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovel.book.adapter.CaldanexBookAdapter;
import com.jalnovel.book.entity.CaldanexBookinfo;
import com.jalnovel.book.entity.CaldanexCategoryInfo;
import com.jalnovel.book.entity.impl.CaldanexBookInfoBuilder;
import com.jalnovel.book.util.Log;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.widget.InitLoadView;
import com.jalnovel.book.widget.LoadView;
import com.caldanex.open.Caldanex;
import com.caldanex.open.model.CaldanexException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 分类布局
 */
public class CaldanexClassifyBooksListActivity extends Activity implements
		View.OnClickListener,AbsListView.OnScrollListener {

	private String TAG = "CaldanexClassifyBooksListActivity";
	protected TextView txt_title = null;
	protected ImageView img_back = null;
	protected ListView mListView = null;
	/**
	 * pageNum is the next page to request. It advances only after a non-empty page has been
	 * appended, so a failed or empty fetch asks for the same page again.
	 */
	protected int pageNum = 1;
	protected int pageSize = 20;
	/**
	 * Becomes true on the first handled result. Until then item clicks are ignored and the
	 * placeholder rows may still be on screen.
	 */
	private boolean isComplete_dataLoad = false;
	private CaldanexBookAdapter invalidAdapter;
	private ArrayList<CaldanexBookinfo> invalidBooks;
	protected CaldanexBookAdapter adapter;
	protected ArrayList<CaldanexBookinfo> books;
	protected LoadView mLoadView;
	protected InitLoadView initLoadView;
	/**
	 * Index of the last visible row. The footer sits at index books.size(), so equality means the
	 * footer is in view.
	 */
	private int lastItem = 0;
	
	protected CaldanexCategoryInfo categoryInfo;
	
	Handler mHandler = new Handler(new Handler.Callback() {

		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			// Runs on the UI thread; msg.obj is the list built by load_books_r.
			ArrayList<CaldanexBookinfo> mList = (ArrayList<CaldanexBookinfo>) msg.obj;
			
			// First result: hide the init loading view. If this page is empty no adapter is
			// created, so the next result also takes this branch.
			if (adapter == null) {
				show_data();
				if(mList != null && mList.size()>0)
				{
					books.addAll(mList);
					adapter = new CaldanexBookAdapter(books,
							CaldanexClassifyBooksListActivity.this);
					
					mListView.setAdapter(adapter);
					// For example, after page 1 loads pageNum becomes 2, and the next footer click
					// requests page 2 with pageSize 20.
					pageNum++;
					mLoadView.showMoreYes();
				}
			} else {
				if (mList != null && mList.size() > 0) {
					books.addAll(mList);
					adapter.notifyDataSetChanged();
					pageNum++;
					mLoadView.showMoreYes();
				} else {
					// An empty later page means the category has no more books, so the footer
					// switches to its no-more state.
					mLoadView.showMoreNo();
				}
			}
			if (!isComplete_dataLoad) {
				// 替换新数据
				isComplete_dataLoad = true;
				// Clears the ten placeholder rows. When real data has arrived the list already
				// uses the new adapter, so this changes the screen only when the first page was
				// empty.
				if (invalidBooks != null) {
					invalidBooks.clear();
					invalidAdapter.notifyDataSetChanged();
				}
			}
			return false;
		}
	});
	
	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position books.size() is the footer row. Clicks on it, and any click before the
			// first load, are ignored.
			if (isComplete_dataLoad && books.size() != position) {
				CaldanexBookinfo book = adapter.getItem(position);
				Intent tent = new Intent(CaldanexClassifyBooksListActivity.this,
						CaldanexBookDetail.class);
				tent.putExtra("bookId", book.bookId);
				startActivity(tent);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.books_in_rank);

		books = new ArrayList<CaldanexBookinfo>();
		// categoryInfo is dereferenced a few lines later, so the intent must carry it.
		categoryInfo = getIntent().getParcelableExtra("categoryInfo");

		txt_title = (TextView) findViewById(R.id.page_titlebar_title_txt);
		txt_title.setText(categoryInfo.scName);
		img_back = (ImageView) findViewById(R.id.page_titlebar_back_img);
		img_back.setOnClickListener(clickListener);

		mListView = (ListView) findViewById(R.id.rank_books_list);
		mListView.setOnItemClickListener(itemClick);

		mLoadView = new LoadView(this);
		mLoadView.findViewById(R.id.load_view_more_yes).setOnClickListener(
				CaldanexClassifyBooksListActivity.this);
		mListView.addFooterView(mLoadView);

		initLoadView = (InitLoadView) findViewById(R.id.initLoadView);
		// The network retry button shares onClick with the footer's load-more view.
		findViewById(R.id.net_reset).setOnClickListener(this);

		boolean workStatu=Tools.checkNetWorkStatus(this);
		if(workStatu){
			show_data_loading();
			// Placeholders are set before the fetch starts so the list has rows while loading.
			preLoadInterface();
			launchLoad_book_r();
		}
		else{
			show_net_error();
		}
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
	public void onClick(View v) {
		boolean workStatu=Tools.checkNetWorkStatus(this);
		if(workStatu){
			// Both the footer and net_reset land here, and each requests the current pageNum.
			mLoadView.showLoading();
			launchLoad_book_r();
		}else{
			Tools.showNetWorkErrorMsg(this);
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			Log.d(TAG, "SCROLL_STATE_IDLE");
			// Image downloading is paused during a fling and resumed on touch scroll or idle. The
			// refresh on idle lets rows skipped during the fling load their images.
			adapter.mImageDownloaderOpen = true;

			if (lastItem == books.size()) {
				mLoadView.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Log.d(TAG, "SCROLL_STATE_TOUCH_SCROLL");
			adapter.mImageDownloaderOpen = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

			Log.d(TAG, "SCROLL_STATE_FLING");
			adapter.mImageDownloaderOpen = false;
			break;
		default:
			break;
		}
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.page_titlebar_back_img:
				finish();
				break;

			default:
				break;
			}
		}
	};

	protected void preLoadInterface(){
		invalidBooks = new ArrayList<CaldanexBookinfo>();
		CaldanexBookinfo bookinfo = new CaldanexBookinfo();
		// One shared object is added ten times. The labels are the Chinese words for intro, author
		// and title, and there is no image.
		bookinfo.intro = "简介";
		bookinfo.author = "作者";
		bookinfo.name = "书名";
		bookinfo.image_url = "";
		int count = 10;
		
		while (count-- > 0) {
			invalidBooks.add(bookinfo);
		}
		
		invalidAdapter = new CaldanexBookAdapter(invalidBooks,this);
		mListView.setAdapter(invalidAdapter);
	}
	
	Runnable load_books_r = new Runnable() {

		@Override
		public void run() {
			try {
				// Runs off the UI thread and reads pageNum and the category ids. Results and
				// failures reach the UI only through mHandler.
				JSONArray jsonArray = Caldanex.getBookListOfSecondCategory(
						pageNum, pageSize, categoryInfo.cId, categoryInfo.scId,null)
						.getJSONArray("booklist");
				CaldanexBookInfoBuilder builder = new CaldanexBookInfoBuilder();
				ArrayList<CaldanexBookinfo> books = builder.build(jsonArray);

				// what is 0; the handler does not check it and always treats obj as the book list.
				mHandler.obtainMessage(0, books).sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				notifyLoadFailed();
			} catch (CaldanexException e) {
				e.printStackTrace();
				notifyLoadFailed();
			}
		}
	};
	
	
	public void show_data()
	{
		initLoadView.gone();
		mListView.setVisibility(View.VISIBLE);
	}
	
	public void show_net_error()
	{
		mListView.setVisibility(View.INVISIBLE);
		initLoadView.show_net_error();
	}
	
	public void show_data_loading()
	{
		
		initLoadView.show_data_loading();
	}
	public void launchLoad_book_r(){
		new Thread(load_books_r).start();
	}

	private void notifyLoadFailed() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Before any data is shown, a failure switches to the full-screen network error.
				// After that, the footer returns to its load-more state so the user can retry.
				if (adapter == null) {
					show_net_error();
				} else {
					mLoadView.showMoreYes();
					Tools.showNetWorkErrorMsg(CaldanexClassifyBooksListActivity.this);
				}
			}
		});
	}
}
