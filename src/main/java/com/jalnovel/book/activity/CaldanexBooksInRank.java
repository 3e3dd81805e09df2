/*
 * Shows the list of rankings fetched from the Caldanex service and opens the chosen ranking in
 * CaldanexBooksClassifyInRank. onCreate checks the network, fills the list with placeholder rows
 * and starts load_web_books on a new thread. That runnable hands the parsed ranks to mHandler,
 * which swaps in the real adapter and drops the placeholders, or it posts the error view on
 * failure. The net_reset button repeats the check and the load, and item clicks are ignored until
 * the first result has arrived.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovel.book.adapter.CaldanexBooksRankAdapter;
import com.jalnovel.book.entity.CaldanexRank;
import com.jalnovel.book.entity.impl.CaldanexRankBuilder;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.util.Utils;
import com.jalnovel.book.widget.InitLoadView;
import com.caldanex.open.Caldanex;
import com.caldanex.open.model.CaldanexException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CaldanexBooksInRank extends Activity implements View.OnClickListener,AbsListView.OnScrollListener {

	private String TAG="CaldanexBooksInRank";
	protected ListView mListView = null;
	protected TextView txt_title = null;
	protected ImageView img_back = null;
	protected ArrayList<CaldanexRank> ranks;
	protected InitLoadView initLoadView;
	private boolean isComplete_dataLoad=false;
	private CaldanexBooksRankAdapter adapter,invalidAdapter;
	private ArrayList<CaldanexRank> invalidBooks;
	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there and
	 * may touch views; msg.obj is the ranks field list sent by load_web_books.
	 */
	Handler mHandler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			show_data();
			ArrayList<CaldanexRank> mList=(ArrayList<CaldanexRank>) msg.obj;
			adapter=new CaldanexBooksRankAdapter(CaldanexBooksInRank.this, mList);
			mListView.setAdapter(adapter);
			// Only the first successful result clears the placeholder rows, and setting the flag
			// here is what lets itemClick open rows from then on.
			if (!isComplete_dataLoad) {
				isComplete_dataLoad=true;
				// placeholders only exist when loading started with a network connection
				if (invalidBooks != null) {
					invalidBooks.clear();
					invalidAdapter.notifyDataSetChanged();
				}
			}
			return false;
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caldanex_books_in_rank);
		ranks=new ArrayList<CaldanexRank>();
		mListView=(ListView) findViewById(R.id.rank_web_books_list);
		mListView.setOnItemClickListener(itemClick);
		initLoadView = (InitLoadView) findViewById(R.id.initLoadView);
		findViewById(R.id.net_reset).setOnClickListener(this);
		// Without a connection no thread is started, and the error view stays until a click on
		// net_reset runs onClick.
		boolean workStatu=Tools.checkNetWorkStatus(this);
		 if (workStatu) {
			show_data_loading();
			// The placeholders are set before the thread starts, so the list has rows while the
			// request runs; the handler later replaces this adapter.
			preLoadInterface();
			launch_Load_book();
		} else {
			show_net_error();
		}
	}
	
	private void preLoadInterface() {
		invalidBooks=new ArrayList<CaldanexRank>();
		CaldanexRank bookinfo=new CaldanexRank();
		bookinfo.stationName="站点名";
		// All ten rows share one CaldanexRank instance, since they only show the fixed station
		// name.
		int count=10;
		while (count-->0) {
			invalidBooks.add(bookinfo);
		}
		invalidAdapter=new CaldanexBooksRankAdapter(CaldanexBooksInRank.this,invalidBooks);
		mListView.setAdapter(invalidAdapter);
	}
	
	public void show_data_loading() {
		initLoadView.show_data_loading();
	}

	public void show_data() {
		initLoadView.gone();
		mListView.setVisibility(View.VISIBLE);
	}

	public void show_net_error() {
		mListView.setVisibility(View.INVISIBLE);
		initLoadView.show_net_error();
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
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onClick(View v) {
		// A retry repeats the connectivity check and calls Utils.initData before reloading; a
		// failed check only shows a message and leaves the error view in place.
		boolean workStatu=Tools.checkNetWorkStatus(this);
		if (workStatu) {
			Utils.initData(getApplicationContext());
			show_data_loading();
			launch_Load_book();
		} else {
			Tools.showNetWorkErrorMsg(this);
		}
	}
	
	/**
	 * Runs on a worker thread. On a CaldanexException or JSONException the error view is posted,
	 * so the load can be retried.
	 */
	Runnable load_web_books=new Runnable() {
		@Override
		public void run() {
			try {
				JSONArray json=Caldanex.getAllTopList(null);
				CaldanexRankBuilder builder=new CaldanexRankBuilder();
				// addAll appends to the field rather than replacing it, and that same list object
				// is what the handler receives.
				ranks.addAll(builder.build(json));
			
				Message message=mHandler.obtainMessage(0,ranks);
				mHandler.sendMessage(message);
			} catch (CaldanexException e) {
				e.printStackTrace();
				post_load_error();
			} catch (JSONException e) {
				e.printStackTrace();
				post_load_error();
			}
		}
	};
	
	public void launch_Load_book() {
		new Thread(load_web_books).start();
	}

	private void post_load_error() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				show_net_error();
			}
		});
	}
	
	
	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
			// Rows open only after the first load, and a position equal to ranks.size() is
			// skipped: with 5 ranks, positions 0 to 4 open and position 5 does nothing.
			if (isComplete_dataLoad&&ranks.size()!=position) {
				CaldanexRank rank = (CaldanexRank) adapter.getItem(position);
				Intent tent = new Intent(CaldanexBooksInRank.this,CaldanexBooksClassifyInRank.class);
				tent.putExtra("rank", rank);
				startActivity(tent);
			}

		}
	};
}
