/*
 * Shows one book's details from the server: cover, facts, intro, comments and similar books, with
 * buttons to buy, read, add to the shelf and comment. onCreate wires the views and, when the
 * network is up, starts Load_book_detail_r on a worker thread. That runnable merges local database
 * flags into the server result and posts LOAD_BOOK to mHandler, which fills the UI on the main
 * thread and sets isComplete_dataLoad so onClick starts acting. The shelf, login and chapter-sync
 * workers also report through mHandler message codes, and the field book is shared by those
 * threads and the UI. Results from the reader, purchase and nested detail screens come back
 * through onActivityResult, which updates the buttons or finishes the screen.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.book.R;
import com.jalnovel.book.activity.bd.AdSettings;
import com.jalnovel.book.activity.bd.AdView;
import com.jalnovel.book.activity.bd.AdViewListener;
import com.jalnovel.book.adapter.BookAdapter;
import com.jalnovel.book.adapter.CommentListAdapter;
import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.db.Database;
import com.jalnovel.book.db.DatabaseImpl;
import com.jalnovel.book.entity.BookChapter;
import com.jalnovel.book.entity.BookChapterType;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.entity.Comment;
import com.jalnovel.book.entity.UserInfo;
import com.jalnovel.book.util.ImageDownloader;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.widget.InitLoadView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Button clicks go to onClick and list taps go to onItemClick. The intro text and its expand arrow
 * use the separate clickListener.
 */
public class BookDetail extends Activity implements OnClickListener,OnItemClickListener{
	public static final String TAG = "BookDetail";
	public static boolean isFristInit = true;
	private ImageView btn_moreintro = null;
	/**
	 * True while the intro is expanded to 30 lines. It starts collapsed and only clickListener
	 * toggles it.
	 */
	private boolean intro_open = false;
	/**
	 * Page number and page size sent by Load_comment_r. Pages start at 1.
	 */
	private int comment_pageNo = 1;
	private int comment_pageSize = 10;
	private String url = "http://bookstore.example/androidAPI/book.php";
	/**购买书籍请求码*/
	public static final int BUY_BOOK = 1;
	/**
	 * Set by the first LOAD_BOOK message that carries a book. Until then onClick drops every
	 * button except retry and back.
	 */
	private boolean isComplete_dataLoad = false;
	/**百度广告视图*/
	private AdView adView;
	private RelativeLayout adLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_detail);
		
		//设置百度广告
		AdSettings.setKey(new String[] { "baidu", "中 国 " });
    	adLayout = (RelativeLayout)findViewById(R.id.baidu_adview_layout);
    	// The ad view is built in code and put inside the layout's ad container.
    	adView = new AdView(this);
    	adView.setListener(new AdViewListener(){

    		@Override
    		public void onAdSwitch() {
    			Log.w("", "onAdSwitch");
    		}

    		@Override
    		public void onAdShow(JSONObject info) {
    			Log.w("", "onAdShow " + info.toString());
    		}

    		@Override
    		public void onAdReady(AdView adView) {
    			Log.w("", "onAdReady " + adView);
    			// Only a ready ad makes the ad section visible. The other callbacks just log.
    			findViewById(R.id.book_detail_baidu_ad).setVisibility(View.VISIBLE);
    		}

    		@Override
    		public void onAdFailed(String reason) {
    			Log.w("", "onAdFailed " + reason);
    		}

    		@Override
    		public void onAdClick(JSONObject info) {
    			Log.w("", "onAdClick " + info.toString());
    		}

    		@Override
    		public void onVideoStart() {
    			Log.w("", "onVideoStart");
    		}

    		@Override
    		public void onVideoFinish() {
    			Log.w("", "onVideoFinish");
    		}

    		@Override
    		public void onVideoClickAd() {
    			Log.w("", "onVideoFinish");	
    		}

    		@Override
    		public void onVideoClickClose() {
    			Log.w("", "onVideoFinish");	
    		}

    		@Override
    		public void onVideoClickReplay() {
    			Log.w("", "onVideoFinish");	
    		}

    		@Override
    		public void onVideoError() {
    			Log.w("", "onVideoFinish");	
    			
    		}
    	});
    	adLayout.addView(adView);

		listView_comment = (ListView) findViewById(R.id.book_comment_list);
		listView_booklike = (ListView) findViewById(R.id.book_like_list);
		// Both lists report taps to onItemClick, which acts only on the similar-books list.
		listView_comment.setOnItemClickListener(this);
		listView_booklike.setOnItemClickListener(this);
		TextView titleView = (TextView) findViewById(R.id.page_titlebar_title_txt);
		titleView.setText(R.string.book_detail);
		initLoadView = (InitLoadView) findViewById(R.id.load);
		findViewById(R.id.net_reset).setOnClickListener(this);
		body = findViewById(R.id.body);
		buybook = (Button) findViewById(R.id.bookdetail_buy);
		buybook.setOnClickListener(this);
		buys = (Button) findViewById(R.id.bookdetail_buys);
		addBookShelf = (Button) findViewById(R.id.bookdetail_add_shelf);
		addBookShelf.setOnClickListener(this);
		alreadyExistBookShelf = (Button) findViewById(R.id.bookdetail_alreadyExistBookShelf);
		freeReader = (Button) findViewById(R.id.bookdetail_freeReader);
		freeReader.setOnClickListener(this);
		reader = (Button) findViewById(R.id.bookdetail_reader);
		reader.setOnClickListener(this);
		findViewById(R.id.book_detail_show_chapter).setOnClickListener(this);
		comment_sum = (TextView) findViewById(R.id.book_comment_sum);
		findViewById(R.id.book_comment_more).setOnClickListener(this);
		findViewById(R.id.book_comment_write).setOnClickListener(this);
		btn_moreintro = (ImageView) findViewById(R.id.book_detail_showmore);
		btn_moreintro.setOnClickListener(clickListener);
		findViewById(R.id.bookdetail_earn_integral).setOnClickListener(this);
		comment_no_content = (TextView) findViewById(R.id.comment_no_content);
		findViewById(R.id.page_titlebar_back_img).setOnClickListener(this);
		// Server id of the book to show. It is 0 when the launching intent has no such extra.
		bookId = getIntent().getIntExtra("bookId", 0);
		// 数据库
		database = new DatabaseImpl(BookDetail.this);
		// With no network, the error view with its retry button shows instead of the load
		// starting.
		boolean workStatu = Tools.checkNetWorkStatus(this);
		if (workStatu) {
			show_data_loading();
			launchLoad_book_detail_r();		
		} else {
			show_net_error();
		}	

	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the analytics resume call in onResume.
		MobclickAgent.onPause(this);
	}

    @Override
    protected void onResume() {
        super.onResume();
    	// 显示加入书架
		Bookinfo info = database.queryBookinfoByServerId(bookId);
		if(info != null)
		    changeIsbookshelf(info.isbookshelf);
        MobclickAgent.onResume(this);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is used by both reader launches that wait for a result: the chapter list
		// and free reading.
		if (requestCode == 0) {// 阅读页面返回
			if (resultCode == RESULT_OK) {
				Bookinfo bookinfo = data.getParcelableExtra("bookinfo");
				// When the reader reports the book is on the shelf, the buttons switch and
				// UpdateChapters pulls newer chapters for the field book in the background.
				if (bookinfo.isbookshelf == 1) {
					bookinfo.isbookshelf = 1;
					changeIsbookshelf(1);
					new UpdateChapters().start();
				}
				// A purchase reported by the reader disables the buy button and shows the
				// full-read button.
				if (bookinfo.buyState == 1) {
					bookinfo.buyState = 1;
					buybook.setBackgroundResource(R.drawable.btn_gray);
					buybook.setEnabled(false);
					changeIsbookshelf(1);
				}
			}
		} else if (requestCode == BUY_BOOK) {// 购买书籍请求码
			// A successful purchase screen marks the loaded book bought and grays out its buy
			// button.
			if (resultCode == RESULT_OK) {
				book.buyState = 1;
				buybook.setBackgroundResource(R.drawable.btn_gray);
				buybook.setEnabled(false);
				changeIsbookshelf(1);
			}

		} else if (requestCode == CLOSE_ACTIVITY) { 
			//相似书籍详情页面返回
			if(data != null){
				// A nested detail screen sets isClose to 1 when it is closed by its title-bar back
				// button. Passing the same result upward makes each detail screen in the chain
				// finish in turn.
				int clse_state = data.getIntExtra("isClose", 0);
				if(clse_state == 1){
					Intent close_intent = new Intent();
					close_intent.putExtra("isClose", 1);
					setResult(CLOSE_ACTIVITY, close_intent);
					finish();
				}
			}
			
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the database opened in onCreate and drops the managed loading dialog.
		database.close();
		removeDialog(LOAD_DIALOG_ID);
		super.onDestroy();
	}
	//创建对话框
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only LOAD_DIALOG_ID builds a dialog. Any other id returns null.
		switch(id){
		case LOAD_DIALOG_ID:
			ProgressDialog loadDialog = new ProgressDialog(this);
			String loading = getResources().getString(R.string.loading);
			loadDialog.setMessage(loading);
			dialog = loadDialog;
			break;
		}
		return dialog;
	}
	
	@Override
	public void onClick(View v) {
		// Every click but retry and back is dropped until a LOAD_BOOK message has filled book, so
		// the other cases below can use book without a null check.
		if(!isComplete_dataLoad && v.getId() != R.id.net_reset && v.getId() != R.id.page_titlebar_back_img){return;}
		Intent intent;
		switch (v.getId()) {
		case R.id.net_reset:
			boolean workStatu = Tools.checkNetWorkStatus(this);
			if(workStatu){
			    show_data_loading();
			    launchLoad_book_detail_r();	
			}else{
				Tools.showNetWorkErrorMsg(this);
			}
			break;
		case R.id.page_titlebar_back_img:
		    // Result code 2 equals CLOSE_ACTIVITY, and isClose is 1. A parent BookDetail reads
		    // both in onActivityResult and finishes too.
		    Intent close_intent = new Intent();
		    close_intent.putExtra("isClose", 1);
		    setResult(2, close_intent);
			finish();
			break;
		case R.id.book_detail_show_chapter:
			if (Tools.checkNetWorkStatus(this)) {
				// reader_model tells ReaderActivity how to open: 2 here with the showChapter
				// action, 0 for full reading and 1 for free reading.
				intent = new Intent(BookDetail.this, ReaderActivity.class);
				intent.putExtra("bookinfo", book);
				intent.putExtra("action", "showChapter");
				intent.putExtra("reader_model", 2);
				startActivityForResult(intent, 0);
			} else {
				Tools.showNetWorkErrorMsg(this);
			}
			break;
		case R.id.bookdetail_add_shelf:
			if (Tools.checkNetWorkStatus(this)) {
				// The loading dialog is shown through the handler. addShelfR then posts ADD_SHELF,
				// and that case closes the dialog.
				mHandler.obtainMessage(SHOW_LOAD_DIALOG).sendToTarget();
				new Thread(new addShelfR()).start();
			} else {
				Tools.showNetWorkErrorMsg(this);
			}
			break;
		case R.id.bookdetail_buy:
			if (Tools.checkNetWorkStatus(this)) {
				// Hands the loaded book to the Dowload screen, which is started without waiting
				// for a result.
				intent = new Intent(BookDetail.this, Dowload.class);
				intent.putExtra("book", book);
				startActivity(intent);
			} else {
				Tools.showNetWorkErrorMsg(this);
			}
			break;
		case R.id.bookdetail_reader:
			if (Tools.checkNetWorkStatus(this)) {
				intent = new Intent(BookDetail.this, ReaderActivity.class);
				intent.putExtra("bookinfo", book);
				intent.putExtra("reader_model", 0);
				startActivity(intent);
			} else {
				Tools.showNetWorkErrorMsg(this);
			}
			break;
		case R.id.bookdetail_freeReader:
			if (Tools.checkNetWorkStatus(this)) {
				Resources rs = getResources();
				// Free reading needs external storage present and Tools.sdAvailableM() above 4.
				// Otherwise a toast names the check that failed.
				if(Tools.sdIsExists()){
					if(Tools.sdAvailableM() > 4){
						intent = new Intent(BookDetail.this, ReaderActivity.class);
						intent.putExtra("bookinfo", book);
						intent.putExtra("reader_model", 1);
						startActivityForResult(intent,BOOKDETAIL_FREE_READER);
					}else{
						Toast.makeText(BookDetail.this, rs.getString(R.string.sdcard_not_enough), Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(BookDetail.this, rs.getString(R.string.sdcard_not_exist), Toast.LENGTH_SHORT).show();
				}
			} else {
				Tools.showNetWorkErrorMsg(this);
			}
			break;
		case R.id.book_comment_more:
			Intent intent_comment = new Intent(BookDetail.this,
					CommentListActivity.class);
			intent_comment.putExtra("bookId", bookId);
			startActivity(intent_comment);
			break;
		case R.id.book_comment_write:
			// The caller tag tells the comment screen which screen launched it.
			CommentSendActivity.launch(this, book, "BookDetail");
			break;
		case R.id.bookdetail_earn_integral:
			// The stored oauth token serves as the login check. A missing or empty token means
			// logged out.
			String uid = getSharedPreferences("login",
					Context.MODE_PRIVATE).getString("oauth_token", "");
			if (uid == null || "".equals(uid)) {
				Tools.makeText(getBaseContext(), getString(R.string.earn_login_please), R.drawable.dialog_no, Toast.LENGTH_SHORT).show();
				// Selects the account tab of the main screen and closes this one, so the user
				// lands on login.
				ShiYouBookstoreActivity.account.setChecked(true);
				finish();
				break;
			}
			
			intent = new Intent(this, EarnIntegralActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void show_data() {
		// Hides the loading and error view and reveals the detail body.
		initLoadView.gone();
		body.setVisibility(View.VISIBLE);
	}

	private void show_net_error() {
		// The body is made invisible rather than gone, so the layout keeps its space while the
		// retry view shows.
		body.setVisibility(View.INVISIBLE);
		initLoadView.show_net_error();
	}

	private void show_data_loading() {
		initLoadView.show_data_loading();
	}

	public void launchLoad_book_detail_r() {
		// Each call starts a fresh thread running the shared runnable.
		new Thread(Load_book_detail_r).start();
	}

	public void query_comment() {
		// Fetches the comment page set by comment_pageNo and comment_pageSize on a new thread.
		new Thread(Load_comment_r).start();
	}

	/**
	 * Runs on a worker thread. Shelf, download and purchase flags from the local database override
	 * the server values, so local state wins. On IOException or JSONException the network error
	 * view is shown so the user can retry.
	 */
	Runnable Load_book_detail_r = new Runnable() {
		public void run() {
			try {
				if (database != null) {
					Bookinfo bookinfo = database.queryBookinfoByServerId(bookId);
					// The login token is sent with the request. An empty string is sent when no
					// one is logged in.
					String uid = getSharedPreferences( "login",Context.MODE_PRIVATE).getString("oauth_token", "");
					RssduApi request = RssduApi.getInstance();
					BookParameters params = new BookParameters();
					params.add("bookId", bookId+"");
					params.add("oauth_token", uid);
					// The returned map holds the book, its comments, the comment total and similar
					// books. The LOAD_BOOK case reads them under the keys book, comments, sumCount
					// and books.
					HashMap<String, Object> maps = request
							.getBookDetails(BookDetail.this,params);
					//获取书籍的详细信息
					book = (Bookinfo)maps.get("book");
					//判断是否保存本地数据库
					if(bookinfo != null && book != null){
					    book.isbookshelf = bookinfo.isbookshelf;
					    book.isdownalod = bookinfo.isdownalod;
					    book.buyState = bookinfo.buyState;
					}
					// The whole map goes to the UI thread. book is set here and set again in the
					// handler from the same map.
					if (mHandler != null) {
						Message message = mHandler.obtainMessage(LOAD_BOOK,
								maps);
						mHandler.sendMessage(message);
					}

				}
			} catch (IOException e) {
				e.printStackTrace();
				postNetError();
			} catch (JSONException e) {
				e.printStackTrace();
				postNetError();
			}
		}
	};

	/**
	 * Switches to the error view on the main thread, because the load runs on a worker thread.
	 */
	private void postNetError() {
		mHandler.post(new Runnable() {
			public void run() {
				show_net_error();
			}
		});
	}

	Runnable Load_comment_r = new Runnable() {
		@Override
		public void run() {
			// map stays null if the request throws, and null is still posted.
			HashMap<String, Object> map = null;
			try {
				RssduApi request = RssduApi.getInstance();
				BookParameters params = new BookParameters();
				int pageNo = comment_pageNo;
				params.add("bookId", bookId+"");
				params.add("pageNo", pageNo+"");
				params.add("pageSize", comment_pageSize+"");
				map = request.getComments(BookDetail.this,params);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			if (mHandler != null)
				mHandler.obtainMessage(LOAD_COMMENT, map).sendToTarget();
		}
	};

	private void initData(Bookinfo book) {
		
		// Each label already holds its caption from the layout, and the book's value is appended
		// after it.
		String free = getResources().getString(R.string.book_detail_free);
		// 书名
		TextView book_name = (TextView) findViewById(R.id.book_detail_bookname);
		book_name.setText(book_name.getText() + book.name);
		// 作者
		TextView book_author = (TextView) findViewById(R.id.book_detail_author);
		book_author.setText(book_author.getText() + book.author);
		// 字数
		TextView book_wordcount = (TextView) findViewById(R.id.book_detail_wordcount);
		String string = getString(R.string.books_new_unfinished);
		String finished = getString(R.string.books_new_finished);
		// A state of 0 shows the unfinished text. Any other value shows the finished text.
		book_wordcount
				.setText(book_wordcount.getText().toString()
						+ (book.state != 0 ? finished
								: string));
		// 类型
		TextView book_type = (TextView) findViewById(R.id.book_detail_booktype);
		book_type.setText(book_type.getText() + book.type);
		// 价格
		TextView book_price = (TextView) findViewById(R.id.book_detail_bookprice);
		// A price of 0 shows the free text. Otherwise a price of 30, for example, shows 30
		// followed by the book_buy_cf string.
		String s = (book.price == 0 ? free
				: (book.price + " " + getString(R.string.book_buy_cf)));
		book_price.setText(book_price.getText().toString() + s);
		// 简介
		book_intro = (TextView) findViewById(R.id.book_detail_intro);
		book_intro.setText(book_intro.getText().toString() + book.intro);
		// Tapping the intro text toggles it the same way the arrow does.
		book_intro.setOnClickListener(clickListener);
		// Sets the shelf and read buttons from the merged shelf flag.
		changeIsbookshelf(book.isbookshelf);
		// 判定是否购买
		if (book.buyState == 1) {
			buybook.setBackgroundResource(R.drawable.btn_gray);
			buybook.setEnabled(false);
		}
	}

	 /**
	  * Created along with the activity on the main thread, so every message below runs on the UI
	  * thread in the order it was posted.
	  */
	 Handler mHandler = new Handler(new Handler.Callback() {//主要用来处理消息

				@Override
				public boolean handleMessage(Message msg) {
					Object obj = msg.obj;
					switch (msg.what) {
					case LOAD_BOOK: {
						HashMap<String, Object> maps = (HashMap<String, Object>) msg.obj;
						book = ((Bookinfo) maps.get("book"));
						// A missing book closes the screen instead of showing an empty page.
						if (book == null) {
							finish();
						} else {
							show_data();
							ImageView book_img = (ImageView) findViewById(R.id.book_detail_img);
							ImageDownloader mImageDownloader = new ImageDownloader();
							Drawable defaultDrawable = getResources()
									.getDrawable(R.drawable.bg_book_default);
							// The default cover drawable is set on the downloader before the real
							// cover is requested.
							mImageDownloader.setDefaultDrawable(defaultDrawable);
							mImageDownloader.download(book.image_url, true,
									book_img);
							initData(book);
							ArrayList<Comment> comments = maps == null ? null
									: (ArrayList<Comment>) maps.get("comments");
							// sumCount is parsed from its string form. With 42, the label reads
							// the comment caption followed by (42).
							int sumCount = maps == null ? 0 : Integer
									.parseInt(maps.get("sumCount").toString());
							// An empty or missing comment list shows the no-comment text instead
							// of the list.
							if (comments != null && comments.size() > 0) {
								comment_no_content.setVisibility(View.GONE);
								listView_comment.setVisibility(View.VISIBLE);
								adapter_comment = new CommentListAdapter(
										comments, BookDetail.this);
								listView_comment.setAdapter(adapter_comment);
							} else {
								comment_no_content.setVisibility(View.VISIBLE);
								listView_comment.setVisibility(View.GONE);
							}
							comment_sum.setText(getString(R.string.bookdetail_comment)+"("+sumCount+")");
							ArrayList<Bookinfo> books = (ArrayList<Bookinfo>) maps.get("books");
							if (books != null) {
								adapter_book = new BookAdapter(books, BookDetail.this);
								listView_booklike.setAdapter(adapter_book);
							}
							// From here on onClick accepts every button.
							if (!isComplete_dataLoad) {
								isComplete_dataLoad = true;
							}
						}
						break;
					}
					case LOAD_COMMENT: {
						break;
					}
					case ADD_SHELF: {
						// This case runs after addShelfR whether or not the server call succeeded,
						// so the book is marked as shelved locally either way.
						if (book != null) {
							mHandler.obtainMessage(CLOSE_LOAD_DIALOG).sendToTarget();
							changeIsbookshelf(1);
							book.isbookshelf = 1;
							database.updateBookinfoIsbookshelfByServerId(1,book.serverId);
							// Sends the book with readerTime set to now. The action string must
							// match the filter of the shelf screen's receiver.
							Intent intent = new Intent("com.jalnovel.book.activity.BookShelfActivity.addBookShelf");
							book.readerTime = String.valueOf(System.currentTimeMillis());
							intent.putExtra("book", book);
							sendBroadcast(intent);
						}
						break;
					}
					case CHECK_USER_LOGIN: {
						// A logged-in user opens BuyBookActivity with request code BUY_BOOK, whose
						// OK result onActivityResult handles. A null user gets a prompt and the
						// account screen.
						UserInfo _user = (UserInfo) obj;
						if(_user!=null){
							if(book!=null){
								Intent intent = new Intent(BookDetail.this,BuyBookActivity.class);
								intent.putExtra("bookinfo", book);
								intent.putExtra("user", _user);
								startActivityForResult(intent, BUY_BOOK);
							}else{
								Toast.makeText(BookDetail.this, getString(R.string.system_error), Toast.LENGTH_SHORT).show();
							}
						}else{
							Toast.makeText(BookDetail.this, getString(R.string.account_login_prompt_login), Toast.LENGTH_SHORT).show();
							AccountActivity.launch(BookDetail.this);
						}
						break;
					}
					case SHOW_LOAD_DIALOG:
						showDialog(LOAD_DIALOG_ID);
						break;
					case CLOSE_LOAD_DIALOG:
						try{
							// dismissDialog throws IllegalArgumentException when the dialog was
							// never shown through showDialog. That exception is ignored here.
							dismissDialog(LOAD_DIALOG_ID);
						}catch(IllegalArgumentException e){
						}
						break;
					}
					// Returning false also lets the Handler's own handleMessage run, which does
					// nothing by default.
					return false;
				}
			});
	
	/**
	 * Fetches chapters newer than the last one stored locally and records them. It runs on its own
	 * thread and reads the shared book field.
	 */
	private class UpdateChapters extends Thread {
		public UpdateChapters() {
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			Log.v(TAG,"加入书架后更新章节目录线程");
			BookChapter lastBookChapter = database.queryBookChapterLast(book.serverId);
			// With no stored chapter, the request starts from chapter id 1.
			int lastChapterId = 1;
			if(lastBookChapter != null)
				lastChapterId = lastBookChapter.serverChapterId;
			RssduApi request = RssduApi.getInstance();
			BookParameters params = new BookParameters();
			params.add("bookId", book.serverId+"");
			params.add("chapterId", lastChapterId+"");
			try {
				HashMap<String, Object> map = request.synBookChapters(BookDetail.this,params);
				ArrayList<BookChapterType> chapterTypes = (ArrayList<BookChapterType>) map
						.get("chapterTypes");
				int count = Integer.parseInt(map.get("count").toString());
				// For example, sumChapter 120 with count 5 stores 125 and marks the book
				// downloaded. A count of 0 changes nothing.
				if (count > 0) {
					book.sumChapter = book.sumChapter + count;
					database.updateBookinfoSumChapterByServerId(book.sumChapter,book.serverId);
					Log.v("sumchapter", "BookDetailRun加入书架后更新章节目录线程"+book.sumChapter);
					database.addBookChapterTypes(chapterTypes);
					book.isdownalod = 1;
					database.updateBookinfoIsdownalodByServerId(1,book.serverId);
					database.queryBookinfoByServerId(book.serverId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void changeIsbookshelf(int isbookshelf) {
		// 添加或删除书架后调用
		if (isbookshelf == 0) { // 删除
			alreadyExistBookShelf.setVisibility(View.GONE);
			addBookShelf.setVisibility(View.VISIBLE);
			reader.setVisibility(View.GONE);
			freeReader.setVisibility(View.VISIBLE);
		} else {
			alreadyExistBookShelf.setVisibility(View.VISIBLE);
			addBookShelf.setVisibility(View.GONE);
			reader.setVisibility(View.VISIBLE);
			freeReader.setVisibility(View.GONE);
		}
		if (book != null)
			book.isbookshelf = isbookshelf;
	}
	
	/** 添加到书架 */
	private class addShelfR implements Runnable {
		@Override
		public void run() {
			String uid = getSharedPreferences("login",Context.MODE_PRIVATE).getString("oauth_token", "");
			// Without a login token the server call is skipped, yet ADD_SHELF is still posted, so
			// the book is shelved locally.
			if (uid != null && !"".equals(uid)) {
				RssduApi request = RssduApi.getInstance();
				BookParameters params = new BookParameters();
				params.add("bookId", bookId+"");
				params.add("oauth_token", uid);
				try {
					request.addStow(BookDetail.this,params);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					Log.w(TAG,"addStow error",e);
				}
			}
			if (mHandler != null)
				mHandler.obtainMessage(ADD_SHELF).sendToTarget();
		}

	}

	/**
	 * Shows the loading dialog, checks login off the UI thread, then posts the result and a close
	 * message. The handler processes them in that order, so the dialog closes after
	 * CHECK_USER_LOGIN is handled.
	 */
	private class checkLogin implements Runnable {
		@Override
		public void run() {
			if(mHandler!=null){
			    mHandler.obtainMessage(SHOW_LOAD_DIALOG).sendToTarget();
			    UserInfo user = AccountActivity.checkLogin(BookDetail.this);
			    mHandler.obtainMessage(CHECK_USER_LOGIN, user).sendToTarget();
			    mHandler.obtainMessage(CLOSE_LOAD_DIALOG).sendToTarget();
			}
		}
	}

	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.book_detail_intro:
			case R.id.book_detail_showmore:
				// Collapsed shows 5 lines and expanded shows up to 30. The arrow image flips to
				// match.
				if (intro_open) {// 要关闭
					book_intro.setMaxLines(5);
					btn_moreintro
							.setImageResource(R.drawable.ic_book_detail_arrow);
					intro_open = false;
				} else {// 要打开
					book_intro.setMaxLines(30);
					btn_moreintro
							.setImageResource(R.drawable.ic_book_detail_arrow_back);
					intro_open = true;
				}
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		Intent intent;
		switch (adapterView.getId()) {
		case R.id.book_like_list:
			// This local book shadows the field. The tapped similar book's server id opens a new
			// detail screen with CLOSE_ACTIVITY, so its back-button close reaches this screen too.
			Bookinfo book = adapter_book.getItem(position);
			intent = new Intent(this, BookDetail.class);
			intent.putExtra("bookId", book.serverId);
			startActivityForResult(intent,BookDetail.CLOSE_ACTIVITY);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 代码设置ListView高度，完全显示
	 * 
	 * @param listView
	 */
	public void setListViewHeightByChildren(ListView listView) {
		// Sets the list's height to the sum of all row heights plus dividers, so every row shows
		// without the list scrolling.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			Log.i(TAG, "setListViewHeightByChildren. ListAdapter is null");
			return;
		}

		int totalHeight = 0;
		int count = listAdapter.getCount();
		View listItem = null;
		for (int i = 0; i < count; i++) {
			// The previous row view is passed back as convertView so the adapter can reuse it.
			// measure(0, 0) measures with an unspecified size.
			listItem = listAdapter.getView(i, listItem, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高

			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: 3 rows of 60 px with a 2 px divider give 180 + 2 × 2 = 184 px.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (count - 1));
		listView.setLayoutParams(params);
	}
	
	private BookAdapter adapter_book;
	private Button buys, buybook;
	private Button addBookShelf, freeReader;// 免费阅读
	private Button alreadyExistBookShelf;// 已经存在书架
	private Button reader;// 阅读全本
	/**
	 * Written by the load worker and the LOAD_BOOK case, and read by UpdateChapters, the handler
	 * and every button action.
	 */
	private Bookinfo book;
	private Database database;
	/**
	 * Message codes for mHandler, alongside the static ones below. Dialog ids and activity request
	 * codes are separate number spaces, so LOAD_BOOK, BUY_BOOK and LOAD_DIALOG_ID can all be 1.
	 */
	private final int CHECK_USER_LOGIN = 6;
	private CommentListAdapter adapter_comment;
	private TextView comment_sum;
	private ListView listView_comment;
	private ListView listView_booklike;
	private TextView comment_no_content;
	/**
	 * Copied from the intent in onCreate and sent with every server request made for this screen.
	 */
	private int bookId;
	/**正在加载的dialog*/
	public static final int LOAD_DIALOG_ID = 1;
	private InitLoadView initLoadView;
	private View body;
	private TextView book_intro;
	/**加入书架*/
	private static final int ADD_SHELF = 3;
	
	private static final int LOAD_BOOK = 1;
	private static final int LOAD_COMMENT = 2;
	private static final int SHOW_LOAD_DIALOG = 4;
	private static final int CLOSE_LOAD_DIALOG = 5;
	/**免费阅读跳转请求码*/
	public static final int BOOKDETAIL_FREE_READER = 0;
	/**免费阅读结束后，通知书店结束完毕*/
	public static final int CLOSE_ACTIVITY = 2;

}
