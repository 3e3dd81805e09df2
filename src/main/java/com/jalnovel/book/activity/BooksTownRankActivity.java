/*
 * Shows two rank lists, original (category 0) and tradition (category 1), in two ListViews, and a
 * radio group decides which one is visible. onCreate and the retry button each start one
 * Load_rank_r thread per category. Each thread posts its list to mHandler with what set to its
 * category. The handler builds that category's adapter once and hides the loading view after both
 * categories have answered. Until the first answer arrives, both lists share a placeholder adapter
 * of ten dummy rows. Scroll state turns image downloading in the adapters off while flinging and
 * back on otherwise.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.jalnovel.book.adapter.BooksTownRankAdapter;
import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.entity.Rank;
import com.jalnovel.book.util.Log;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class BooksTownRankActivity extends Activity implements 
	AbsListView.OnScrollListener,AdapterView.OnItemClickListener,RadioGroup.OnCheckedChangeListener,View.OnClickListener{ 
	public final String TAG = "BooksTownRankActivity"; 
	
	/**
	 * Each value is both the request's category parameter and the Message what code that mHandler
	 * switches on.
	 */
	public static final int LOAD_DATA_ORIGINAL = 0;
	public static final int LOAD_DATA_TRADITION = 1;
	
	private View init_data_loadview;
	private View net_error;
	
	private ListView listview_original;
	private ListView listview_tradition;
	private BooksTownRankAdapter adapter_original;
	private BooksTownRankAdapter adapter_tradition;
	
	private ArrayList<Rank> list_original;
	private ArrayList<Rank> list_tadition;
	
	/**
	 * Placeholder rows and their adapter are shared by both lists while the real data loads. They
	 * are emptied by the first handled result.
	 */
	private ArrayList<Rank> invalidRanks;
	private BooksTownRankAdapter invalidAdapter;
	/**
	 * Set by the first handled result of either category. Item clicks are ignored until then, so
	 * placeholder rows cannot be opened.
	 */
	private boolean isComplete_dataLoad = false; //是否完成数据加载
	/**
	 * Each flag is set when its category's message arrives; show_data runs only once both are
	 * true.
	 */
	private boolean loaded_original = false;
	private boolean loaded_tradition = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aa);

		listview_original = (ListView) findViewById(R.id.listview_original);
		listview_tradition = (ListView) findViewById(R.id.listview_tradition);
		listview_original.setOnItemClickListener(this);
		listview_original.setOnScrollListener(this);
		listview_tradition.setOnItemClickListener(this);
		listview_tradition.setOnScrollListener(this);
		list_original = new ArrayList<Rank>();
		list_tadition = new ArrayList<Rank>();
		
	    RadioGroup rg = (RadioGroup) findViewById(R.id.rg_bookstown_sub);
	    rg.setOnCheckedChangeListener(this);
		
	    init_data_loadview = findViewById(R.id.init_data_loadview);
		net_error = findViewById(R.id.net_error);
	    findViewById(R.id.net_reset).setOnClickListener(this);
	    
		// The placeholder list and both fetches start only when there is network. Otherwise the
		// error view with its net_reset retry button is shown.
		boolean workStatu = Tools.checkNetWorkStatus(this);
		if(workStatu){
			show_data_loading();
			listview_original.setVisibility(View.VISIBLE);
			listview_tradition.setVisibility(View.GONE);
			preLoadInterface();

			// The two fetches run concurrently and may finish in either order. The loading view is
			// hidden once both results have been handled.
			launchLoad_new_book_r(LOAD_DATA_ORIGINAL);
			launchLoad_new_book_r(LOAD_DATA_TRADITION);
			
		}else{
			show_net_error();
		}
	}
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pairs with MobclickAgent.onResume below so the analytics library can track the time
    	// spent on this screen.
    	MobclickAgent.onPause(this);
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    }
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Both cases check adapter_original. While it is still null, the visible list changes only
		// with network, so offline the current list stays shown.
		boolean workStatu = Tools.checkNetWorkStatus(this);
		switch (checkedId) {
		case R.id.bookstown_sub_rb_origin:
			if(adapter_original != null){
				listview_original.setVisibility(View.VISIBLE);
				listview_tradition.setVisibility(View.GONE);
			}else{
				if(workStatu){
					listview_original.setVisibility(View.VISIBLE);
					listview_tradition.setVisibility(View.GONE);
				}
			}
			break;
		case R.id.bookstown_sub_rb_tradition:
			if(adapter_original != null){
				listview_original.setVisibility(View.GONE);
				listview_tradition.setVisibility(View.VISIBLE);
			}else{
				if(workStatu){
					listview_original.setVisibility(View.GONE);
					listview_tradition.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any list other than listview_original is treated as the tradition list. Idle turns
		// downloading on and redraws, so rows passed during a fling get their images. Touch scroll
		// turns it on without a redraw, and fling turns it off.
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: 
		  //静息状态，就是手指没有碰触着屏幕，屏幕不是像抚摸模式那样平稳地移动的时候  
			Log.d(TAG, "SCROLL_STATE_IDLE");
			if(view.getId() == R.id.listview_original){
				if(adapter_original != null){
					adapter_original.mImageDownloaderOpen = true;
					adapter_original.notifyDataSetChanged();	
				}
			}else{
				if(adapter_tradition != null){
					adapter_tradition.mImageDownloaderOpen = true;
					adapter_tradition.notifyDataSetChanged();	
				}			
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		  //抚摸模式，就是手指碰触着屏幕移动屏幕的时候，还没有松开手指的时候  
			Log.d(TAG, "SCROLL_STATE_TOUCH_SCROLL");
			if(view.getId() == R.id.listview_original){
				if(adapter_original != null){
					adapter_original.mImageDownloaderOpen = true;
				}
			}else{
				if(adapter_tradition != null){
					adapter_tradition.mImageDownloaderOpen = true;
				}
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			Log.d(TAG, "SCROLL_STATE_FLING");
			if(view.getId() == R.id.listview_original){
				if(adapter_original != null){
					adapter_original.mImageDownloaderOpen = false;
				}
			}else{
				if(adapter_tradition != null){
					adapter_tradition.mImageDownloaderOpen = false;
				}
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Before the first result, the rows are placeholders with no real rank behind them.
		if(!isComplete_dataLoad)return;
		Rank rank = null;
		switch (parent.getId()) {
		case R.id.listview_original:
			rank = adapter_original.getItem(position);
			break;
		case R.id.listview_tradition:
			rank = adapter_tradition.getItem(position);
			break;
		}
		if(rank != null){
			// The Rank object is passed as an extra, so BooksInRank reads it back under the key
			// "rank".
			Intent intent = new Intent(this, BooksInRank.class);
			intent.putExtra("rank", rank);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		// Retry handler for net_reset. With network it re-initialises shared data, restarts both
		// fetches and shows the loading view again. Offline it only shows a message.
		boolean workStatu = Tools.checkNetWorkStatus(this);
		if(workStatu){
			Utils.initData(getApplicationContext());
			// A null list means onCreate ran offline and never built the placeholder.
			if(invalidRanks == null){
				preLoadInterface();
			}
			show_data_loading();
			listview_original.setVisibility(View.VISIBLE);
			listview_tradition.setVisibility(View.GONE);
			
			launchLoad_new_book_r(LOAD_DATA_ORIGINAL);
			launchLoad_new_book_r(LOAD_DATA_TRADITION);

		}else{
			Tools.showNetWorkErrorMsg(this);
		}
	}

	private void preLoadInterface() {
		invalidRanks = new ArrayList<Rank>();
		Rank rank = new Rank();  
		rank.rankName = "排行榜名";
		rank.no1 = "书名";
		rank.no2 = "书名";
		rank.no3 = "书名";
		rank.image_url = "";
		// The test runs before the decrement, so i takes the values 10 down to 1 in the test and
		// the same Rank object is added ten times.
		int i = 10;
		while(i-- > 0){
			invalidRanks.add(rank);
		}
		invalidAdapter = new BooksTownRankAdapter(this , invalidRanks);
		// Both lists share one adapter, so clearing invalidRanks once empties the placeholder from
		// both.
		listview_original.setAdapter(invalidAdapter); 
		listview_tradition.setAdapter(invalidAdapter);
	}
	
	Handler mHandler = new Handler() { 
		@Override 
		public void handleMessage(Message msg) {
			// The list comes from Load_rank_r and may be null if the API returned none.
			ArrayList<Rank> _ranks = (ArrayList<Rank>)msg.obj;
			switch (msg.what) {
			case LOAD_DATA_ORIGINAL:
				// A null or empty result leaves adapter_original null, but still counts as handled.
				loaded_original = true;
				// The adapter is built only once per category, so a later message for the same
				// category leaves the shown list unchanged.
				if(adapter_original == null && _ranks != null && _ranks.size() > 0){
					list_original.addAll(_ranks);
					adapter_original = new BooksTownRankAdapter(BooksTownRankActivity.this, list_original);
					listview_original.setAdapter(adapter_original);
				}
				// Whichever of the two messages arrives second calls show_data.
				if(loaded_tradition){
					show_data();
				}
				break;
			case LOAD_DATA_TRADITION:
				loaded_tradition = true;
				if(adapter_tradition == null){
					// An empty tradition result still lets show_data run below if the original
					// result has been handled.
					if(_ranks != null && _ranks.size() > 0){
						list_tadition.addAll(_ranks);
						adapter_tradition = new BooksTownRankAdapter(BooksTownRankActivity.this, list_tadition);
						listview_tradition.setAdapter(adapter_tradition);
					}
					if(loaded_original){
						show_data();
					}
				}
				break;
			}
            // The first message of either category empties the placeholder. The other list, still
            // on the placeholder adapter, then appears empty until its own result arrives.
            if(!isComplete_dataLoad){
    			isComplete_dataLoad = true;
    			invalidRanks.clear();
    			invalidAdapter.notifyDataSetChanged();
            }
		} 
    }; 
    /**
     * 数据显示区
     */
    public void show_data(){
		// INVISIBLE rather than GONE keeps the space these views take in the layout.
		init_data_loadview.setVisibility(View.INVISIBLE);
		net_error.setVisibility(View.INVISIBLE);
    }
    /**
     * 网络错误区
     */
	public void show_net_error(){
		init_data_loadview.setVisibility(View.INVISIBLE);
		net_error.setVisibility(View.VISIBLE);
	}
	/**
	 * 数据加载区
	 */
	public void show_data_loading(){
		init_data_loadview.setVisibility(View.VISIBLE);
		net_error.setVisibility(View.INVISIBLE);
	}
	public void launchLoad_new_book_r(int category) {
		// Each call starts a new thread, so the two calls from onCreate or onClick fetch both
		// categories at the same time.
		new Thread(new Load_rank_r(category)).start();
	}

	private void postNetError() {
		// Posted to mHandler so the views change on the main thread, where the handler was
		// created. No category message is sent, so that category's loaded flag stays false.
		mHandler.post(new Runnable() {
			public void run() {
				show_net_error();
			}
		});
	}

	class Load_rank_r implements Runnable{
		private int category = 0;
		public Load_rank_r(int category){
			this.category = category;
		}
		public void run() {
			try {
				RssduApi request = RssduApi.getInstance();
				BookParameters params = new BookParameters();
				// The category is sent as "0" or "1", matching LOAD_DATA_ORIGINAL and
				// LOAD_DATA_TRADITION.
				params.add("category", category+"");
				ArrayList<Rank> ranks= request.getRankList(BooksTownRankActivity.this, params);
				
				// Setting what to the category lets mHandler send the list to the matching
				// ListView.
				Message message = mHandler.obtainMessage(category, ranks);
				mHandler.sendMessage(message);
			} catch (IOException e) {
				e.printStackTrace();
				postNetError();
			} catch (JSONException e) {
				e.printStackTrace();
				postNetError();
			}
		}
	}
	
}
