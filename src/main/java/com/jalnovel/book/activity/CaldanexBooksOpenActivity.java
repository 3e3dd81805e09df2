/*
 * Lists the files stored in a saved book's folder and opens plain-text ones in
 * CaldanexReaderActivity. onCreate takes the CaldanexBookinfo passed as "bookInfo", resolves its
 * save path to bookFolder and starts load_books_r on a new thread. The runnable lists the folder
 * and sends the files to mHandler, which shows the list on the first message and appends on later
 * ones. A click on a .txt row starts the reader with that file's path, and any other file gets an
 * info dialog.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.app.AlertDialog;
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

import com.jalnovel.book.adapter.CaldanexBookFileAdapter;
import com.jalnovel.book.entity.CaldanexBookinfo;
import com.jalnovel.book.util.FileManager;
import com.jalnovel.book.util.Log;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.widget.InitLoadView;
import com.jalnovel.book.widget.LoadView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class CaldanexBooksOpenActivity extends Activity implements View.OnClickListener,AbsListView.OnScrollListener {
    
	private String TAG="CaldanexBooksOpenActivity";
	protected TextView txt_title = null;
	protected ImageView img_back = null;
	protected ListView mListView = null;
	protected CaldanexBookinfo bookinfo;
	protected int pageNum = 1;
	protected int pageSize=20;
	protected CaldanexBookFileAdapter adapter;
	/**
	 * This is null when the save path does not exist; in that case load_books_r sends nothing and
	 * the loading view stays up.
	 */
	private File bookFolder;
	protected LoadView mLoadView;
	protected ArrayList<File> files;
	/**
	 * Index of the last visible row, set by onScroll and compared with files.size() when scrolling
	 * stops.
	 */
	private int lastItem = 0;
	protected InitLoadView initLoadView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must run before setContentView, because Android rejects window features once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.books_in_rank);
		files=new ArrayList<File>();
		bookinfo=getIntent().getParcelableExtra("bookInfo");
		if (FileManager.exists(bookinfo.bookSavePathName)) {
			bookFolder=new File(bookinfo.bookSavePathName);
		}else{
			bookFolder=null;
		}
		txt_title = (TextView) findViewById(R.id.page_titlebar_title_txt);
		txt_title.setText(bookinfo.name);

		img_back = (ImageView) findViewById(R.id.page_titlebar_back_img);
		img_back.setOnClickListener(clickListener);
		
		mListView = (ListView) findViewById(R.id.rank_books_list);
		mListView.setOnItemClickListener(itemClick);
		
		initLoadView = (InitLoadView) findViewById(R.id.initLoadView);
		
		show_data_loading();
		launchLoad_book_r();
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
		if (workStatu) {
			mLoadView.showLoading();
			launchLoad_book_r();
		} else {
			Tools.showNetWorkErrorMsg(this);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// With 20 files, a first visible row of 12 and 9 visible rows, lastItem is 20, which
		// equals files.size(), so the idle case treats the list as scrolled to the row after the
		// last file.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			Log.d(TAG, "SCROLL_STATE_IDLE");
			if (lastItem == files.size()) {
				mLoadView.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Log.d(TAG, "SCROLL_STATE_TOUCH_SCROLL");
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			Log.d(TAG, "SCROLL_STATE_FLING");
			break;
		}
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
		mListView.setVisibility(View.INVISIBLE);
		initLoadView.show_data_loading();
	}

	Handler mHandler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ArrayList<File> mList=(ArrayList<File>) msg.obj;
			// A null adapter marks the first result. The loading view is hidden even when the
			// folder is empty, but an adapter is only created when there is at least one file.
			if (adapter==null) {
				show_data();
				if (mList != null && mList.size() > 0) {
					files.addAll(mList);
					adapter=new CaldanexBookFileAdapter(CaldanexBooksOpenActivity.this, files);
					mListView.setAdapter(adapter);
				}
			} else {
				// Later results are appended to the same files list the adapter holds; an empty or
				// null result sets the footer to its no-more state instead.
				if (mList != null && mList.size() > 0) {
					files.addAll(mList);
					adapter.notifyDataSetChanged();
				}else{
					mLoadView.showMoreNo();
				}
			}
			return false;
		}
	});
	
	public void launchLoad_book_r() {
		new Thread(load_books_r).start();
	}

	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
			if (files.size()!=position) {
				File bookfile = adapter.getItem(position);
				// The text after the last dot is taken as the format. For example, book.TXT gives
				// TXT, which matches case-insensitively. A name with no dot makes lastIndexOf
				// return -1, so the whole name, such as readme, is compared and falls through to
				// the dialog.
				int pos=bookfile.getName().lastIndexOf(".");
				String format=bookfile.getName().substring(pos+1);
				if("txt".equalsIgnoreCase(format)){
					Intent intent_reader=new Intent(CaldanexBooksOpenActivity.this,CaldanexReaderActivity.class);
					intent_reader.putExtra("bookinfo", bookinfo);
					intent_reader.putExtra("reader_model", 0);
					intent_reader.putExtra("bookPath", bookfile.getPath());
					startActivity(intent_reader);
				}else{
					new AlertDialog.Builder(CaldanexBooksOpenActivity.this)
		            .setTitle(R.string.caldanex_prompt)
		            .setIcon(android.R.drawable.ic_dialog_info)
		            .setMessage(R.string.caldanex_file_open_fail)
		            .setPositiveButton(R.string.caldanex_confirm, null)
		            .show();
				}
			}
		}
	};

	Runnable load_books_r=new Runnable() {
		@Override
		public void run() {
			if (bookFolder!=null) {
				// This local array hides the files field. listFiles returns null when the folder
				// cannot be read or is not a directory, and then no message is sent.
				File[] files=bookFolder.listFiles();
				if (files!=null) {
					ArrayList<File> bookFiles=new ArrayList<File>();
					// Entries are copied in whatever order listFiles returns, which is not
					// guaranteed to be sorted, and subfolders are included as well.
					for (File file : files) {
						bookFiles.add(file);
					}
					mHandler.obtainMessage(0, bookFiles).sendToTarget();
				}
			}
		}
	};
	
	/**
	 * Only the title bar's back image is handled here, and it closes the activity.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.page_titlebar_back_img:
				finish();
				break;
			default:
				break;
			}
		}
	};
}
