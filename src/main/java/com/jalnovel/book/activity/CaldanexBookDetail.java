/*
 * Shows one store book's detail page, for the server id passed in the "bookId" extra. onCreate
 * wires the views and, when the network is up, starts Load_book_detail_r on a worker thread; that
 * thread fetches the book, its comments and its recommended books, then posts one WHAT_LOAD_BOOK
 * message that mHandler turns into views on the main thread. That message sets
 * isComplete_dataLoad, and most clicks and list taps are ignored until it is set. Whether a copy
 * is kept locally comes from the database row for bookId and the files under its bookSavePathName;
 * deleting or losing that copy also tells the shelf by broadcast. Buying runs checkLogin on its
 * own thread, which sends a fixed sequence of handler messages: show dialog, login result, close
 * dialog.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.book.activity.bd.AdSettings;
import com.jalnovel.book.activity.bd.AdView;
import com.jalnovel.book.activity.bd.AdViewListener;
import com.jalnovel.book.adapter.CaldanexCommentAdapter;
import com.jalnovel.book.adapter.CaldanexRecBookAdapter;
import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.db.CaldanexDatabase;
import com.jalnovel.book.db.CaldanexDatabaseImpl;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.entity.CaldanexBookinfo;
import com.jalnovel.book.entity.CaldanexCommentPage;
import com.jalnovel.book.entity.UserInfo;
import com.jalnovel.book.entity.impl.CaldanexBookInfoBuilder;
import com.jalnovel.book.entity.impl.CaldanexCommentPageBuilder;
import com.jalnovel.book.util.FileManager;
import com.jalnovel.book.util.ImageDownloader;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.widget.InitLoadView;
import com.caldanex.open.Caldanex;
import com.caldanex.open.model.CaldanexException;
import com.caldanex.open.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍详细介绍
 */
public class CaldanexBookDetail extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * Log tag, also used by the worker threads and setListViewHeightByChildren.
	 */
	public static final String TAG = "CaldanexBookDetail";
	/**
	 * What code of the single message that carries the loaded book, comments and recommendations.
	 */
	private static final int WHAT_LOAD_BOOK=1;
	private static final int LOAD_COMMENT=2;
	/**
	 * Dialog id passed to showDialog, dismissDialog and removeDialog; onCreateDialog builds a
	 * ProgressDialog for it.
	 */
	public static final int LOAD_DIALOG_ID=1;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them.
	 */
	public static final int BOOKDETAIL_FREE_READER=0;
	public static final int BUY_BOOK=1;
	/**
	 * CLOSE_ACTIVITY is also used as the result code. A detail page opened from a recommendation
	 * is started with it, so pressing back on the child makes the parent finish too, all the way
	 * up a chain of pages.
	 */
	public static final int CLOSE_ACTIVITY=2;
	
	private ImageView btn_moreintro=null;
	public  ImageView img_deleteBook=null;
	public Button reader;
	
	public  Button freeDownload;
	
	
	/**
	 * Stays null until the first WHAT_LOAD_BOOK message; the click gate in onClick keeps handlers
	 * from reading it before then.
	 */
	public CaldanexBookinfo book;// 要显示的图书
	/**
	 * Server id of the book, taken from the intent. It keys every database query and shelf
	 * broadcast here.
	 */
	private int bookId;//书的id
	
	private TextView book_intro;
	private ListView listView_comment;
	private ListView listView_booklike;
	private CaldanexCommentAdapter adapter_comment;
	private CaldanexRecBookAdapter adapter_book;
	/**
	 * Whether the intro is expanded to 30 lines (true) or collapsed to 5 (false); only
	 * clickListener flips it.
	 */
	private boolean intro_open=false;
	private TextView comment_sum;
	/**
	 * Page number and size sent by Load_comment_r.
	 */
	private int comment_pageNum=1;
	private int comment_pageSize=10;
	/**
	 * Set in onCreate and onResume and cleared in onPause, so getInstance returns null while this
	 * page is paused.
	 */
	private static CaldanexBookDetail instance=null;
	/**
	 * Refetched from the database on each reader click, so it reflects deletes made meanwhile.
	 */
	private CaldanexBookinfo bookIndatabase=null;
	private Button addBookShelf;
	private Button alreadyExistBookShelf;
	private Button buybook;
	
	private View body;
	private InitLoadView initLoadView;
	private TextView comment_no_content;
	
	/**
	 * Opened in onCreate and closed in onDestroy; the load thread does nothing if it is null.
	 */
	private CaldanexDatabase database;
	
	private RelativeLayout adLayout = null;
	private AdView adView = null;
	
	/**
	 * With several detail pages stacked, this gives the one last created or resumed, or null while
	 * it is paused.
	 */
	public static CaldanexBookDetail getInstance(){
		return instance;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caldanex_book_detail);
		
		instance=this;
		
		//广告初始化
		AdSettings.setKey(new String[]{"baidu", "中 国 "});
		
		adLayout = (RelativeLayout) findViewById(R.id.baidu_adview_layout);
		// The ad view is built in code and added to the layout; only onAdReady touches this page's
		// views, the other callbacks just log.
		adView= new AdView(this);
		
		
		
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
				// The ad area becomes visible only once an ad is ready.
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
		
		
		

		listView_comment=(ListView)findViewById(R.id.book_comment_list);
		listView_booklike=(ListView)findViewById(R.id.book_like_list);

		// Both lists share onItemClick, which acts only on the recommendation list.
		listView_comment.setOnItemClickListener(this);
		listView_booklike.setOnItemClickListener(this);

		((TextView) findViewById(R.id.page_titlebar_title_txt)).setText(R.string.book_detail);
		initLoadView=(InitLoadView) findViewById(R.id.load);
		findViewById(R.id.net_reset).setOnClickListener(this);
		body=findViewById(R.id.body);
		buybook=(Button) findViewById(R.id.bookdetail_buy);
		buybook.setOnClickListener(this);
		addBookShelf=(Button) findViewById(R.id.bookdetail_add_shelf);
		addBookShelf.setOnClickListener(this);
		alreadyExistBookShelf=(Button) findViewById(R.id.bookdetail_alreadyExistBookShelf);
		freeDownload=(Button) findViewById(R.id.bookdetail_freeDownload);
		freeDownload.setOnClickListener(this);
		reader=(Button) findViewById(R.id.bookdetail_reader);
		reader.setText(R.string.book_detail_open);
		reader.setOnClickListener(this);
		comment_sum=(TextView)findViewById(R.id.book_comment_sum);
		findViewById(R.id.book_comment_more).setOnClickListener(this);
		btn_moreintro=(ImageView)findViewById(R.id.book_detail_showmore);
		// The intro toggle uses clickListener rather than this, so it skips the load gate in
		// onClick.
		btn_moreintro.setOnClickListener(clickListener);
		img_deleteBook=(ImageView)findViewById(R.id.page_titlebar_book_delete_img);
		img_deleteBook.setOnClickListener(this);
		
		comment_no_content=(TextView)findViewById(R.id.comment_no_content);
		
		findViewById(R.id.page_titlebar_back_img).setOnClickListener(this);
		findViewById(R.id.bookdetail_earn_integral).setOnClickListener(this);
		
		Intent intent = getIntent();
		// A missing extra gives 0, which is then sent to the server as the book id.
		bookId=intent.getIntExtra("bookId", 0);
		database=new CaldanexDatabaseImpl(this);

		// Offline at startup shows the error view, whose net_reset button retries the same load.
		boolean workStatu=Tools.checkNetWorkStatus(this);
		if(workStatu){
			show_data_loading();
			launchLoad_book_detail_r();
		}else{
			show_net_error();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Cleared here so that getInstance never hands out a paused page.
        instance=null;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        instance=this;
    }
	

	/**
	 * Reader and buy results flip the buttons to the on-shelf state via changeIsbookshelf, which
	 * also writes book.isbookshelf.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==BOOKDETAIL_FREE_READER){
			if(resultCode==RESULT_OK){
				// The intent data is read only under RESULT_OK, where the reader is expected to
				// return a "bookinfo" parcel.
				Bookinfo bookinfo=(Bookinfo) data.getParcelableExtra("bookinfo");
				if(bookinfo.isbookshelf==1){
					bookinfo.isbookshelf=1;
					changeIsbookshelf(1);
					new UpdateChapters().start();
				}
				
				if(bookinfo.buyState==1){
					bookinfo.buyState=1;
					buybook.setBackgroundResource(R.drawable.btn_gray);
					buybook.setEnabled(false);
					changeIsbookshelf(1);
				}
			}
		}else if(requestCode==BUY_BOOK){
			// After a successful purchase the buy button is greyed and disabled so it cannot be
			// pressed again.
			if(resultCode==RESULT_OK){
				book.buyState=1;
				buybook.setBackgroundResource(R.drawable.btn_gray);
				buybook.setEnabled(false);
				changeIsbookshelf(1);
			}
		}else if(requestCode==CLOSE_ACTIVITY){
			// A child detail page that closed with isClose=1 makes this page close the same way,
			// passing the close up the chain.
			if(data!=null){
				int clse_state=data.getIntExtra("isClose", 0);
				if(clse_state==1){
					Intent close_intent =new Intent();
					close_intent.putExtra("isClose", 1);
					setResult(CLOSE_ACTIVITY, close_intent);
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy(){
		if(database!=null){
			database.close();
		}
		// Drops the cached progress dialog so it is not kept past the activity.
		removeDialog(LOAD_DIALOG_ID); 
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case LOAD_DIALOG_ID:
			ProgressDialog loadDialog = new ProgressDialog(this);
			String loading=getResources().getString(R.string.loading);
			loadDialog.setMessage(loading);
			dialog = loadDialog;
			break;
		default:
			// Unknown ids give null, which showDialog treats as no dialog.
			dialog = null;
		}
		return dialog;
	}
	

	@Override
	public void onClick(View v) {

		// Every click routed here, but retry and back, does nothing until the first WHAT_LOAD_BOOK
		// message has filled the page, because the others read book state that the load sets.
		if(!isComplete_dataLoad && v.getId()!=R.id.net_reset && v.getId()!=R.id.page_titlebar_back_img){
			return;
		}
		switch (v.getId()) {
		// Retry: the same check and load that onCreate runs.
		case R.id.net_reset:
			boolean networkStatus=Tools.checkNetWorkStatus(this);
			if(networkStatus){
				show_data_loading();
				launchLoad_book_detail_r();
			}else{
				Tools.showNetWorkErrorMsg(this);
			}
			break;
		case R.id.book_comment_more:
			Intent intent_comment=new Intent(this,CaldanexCommentListActivity.class);
			intent_comment.putExtra("bookId", bookId);
			startActivity(intent_comment);
			break;
		// Reading requires network, external storage and more than 4 from Tools.sdAvailableM. The
		// store form from toBookinfo is sent, and the result comes back under
		// BOOKDETAIL_FREE_READER.
		case R.id.bookdetail_freeReader:
			boolean networkconnect=Tools.checkNetWorkStatus(this);
			if(networkconnect){
				Resources rs=getResources();
				boolean isSD=Tools.sdIsExists();
				if(isSD){
					double avail=Tools.sdAvailableM();
					if(avail>4){
						Intent intent_freeReader=new Intent(this,ReaderActivity.class);
						intent_freeReader.putExtra("bookinfo", toBookinfo(book));
						intent_freeReader.putExtra("reader_model", 1);
						startActivityForResult(intent_freeReader, BOOKDETAIL_FREE_READER);
					}else{
						Toast.makeText(this, rs.getString(R.string.sdcard_not_enough),
								Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(this, rs.getString(R.string.sdcard_not_exist),
							Toast.LENGTH_SHORT).show();

				}
			}else{
				Tools.showNetWorkErrorMsg(this);
			}
			break;
		// Picks an opener from what is on disk: a folder with 2 or more entries (e.g. an unpacked
		// archive of 3 files) goes to CaldanexBooksOpenActivity; a folder with exactly 1 entry
		// opens that file; anything else, including a plain file, opens the saved path itself.
		case R.id.bookdetail_reader:
			bookIndatabase=database.queryBookinfoByServerId(bookId);
			if(bookIndatabase!=null){
				boolean bookpath=FileManager.exists(bookIndatabase.bookSavePathName);
				if(bookpath){
					File file = new File(bookIndatabase.bookSavePathName);
					if(file.isDirectory() && file.listFiles().length>1){
						Intent intent1=new Intent(this, CaldanexBooksOpenActivity.class);
						intent1.putExtra("bookInfo", bookIndatabase);
						startActivity(intent1);
					}else if(file.isDirectory() && file.listFiles().length==1){
						Intent intent_reader=new Intent(this, CaldanexReaderActivity.class);
						intent_reader.putExtra("bookinfo", book);
						intent_reader.putExtra("reader_model", 0);
						intent_reader.putExtra("bookPath", file.listFiles()[0].getPath());
						startActivity(intent_reader);
					}else{
						Intent intent_reader=new Intent(this, CaldanexReaderActivity.class);
						intent_reader.putExtra("bookinfo", book);
						intent_reader.putExtra("reader_model", 0);
						intent_reader.putExtra("bookPath", bookIndatabase.bookSavePathName);
						startActivity(intent_reader);
					}
				}else{
					CaldanexBookinfo bookinfo=database.queryBookinfoByServerId(bookId);
					if(bookinfo!=null){
						database.deleteBookinfo(bookId);
					}
					// The shelf listens for this action; "operate"="caldanex_delete" asks it to
					// remove bookId.
					Intent intent1 = new Intent("com.jalnovel.book.activity.BookShelfActivity.addBookShelf");
					intent1.putExtra("bookId",bookId);
					intent1.putExtra("operate", "caldanex_delete");
					sendBroadcast(intent1);
					new AlertDialog.Builder(this).
					setTitle(getString(R.string.caldanex_warning)).
					setIcon(android.R.drawable.ic_dialog_alert).
					setMessage(getString(R.string.reader_book_not_found)).
					setPositiveButton(getString(R.string.caldanex_confirm), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,int which) {
							freeDownload.setVisibility(View.VISIBLE);
							reader.setVisibility(View.GONE);
							img_deleteBook.setVisibility(View.GONE);
						}

					}).show();
				}
			}else{
				CaldanexBookinfo bookinfo=database.queryBookinfoByServerId(bookId);
				if(bookinfo!=null){
					database.deleteBookinfo(bookId);
				}
				Intent intent1 = new Intent("com.jalnovel.book.activity.BookShelfActivity.addBookShelf");
				intent1.putExtra("bookId",bookId);
				intent1.putExtra("operate", "caldanex_delete");
				sendBroadcast(intent1);
				new AlertDialog.Builder(this).
				setTitle(getString(R.string.caldanex_warning)).
				setIcon(android.R.drawable.ic_dialog_alert).
				setMessage(getString(R.string.reader_book_not_found)).
				setPositiveButton(getString(R.string.caldanex_confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,int which) {
						freeDownload.setVisibility(View.VISIBLE);
						reader.setVisibility(View.GONE);
						img_deleteBook.setVisibility(View.GONE);
					}

				}).show();
			}

			break;
		case R.id.bookdetail_earn_integral://免费赚积分
			// The login token is the "oauth_token" key in the "login" preferences; an empty value
			// counts as logged out.
			SharedPreferences loginInfo = getSharedPreferences("login", MODE_PRIVATE);
			String uid = loginInfo.getString("oauth_token", "");
			if(uid==null||"".equals(uid)){
				Tools.makeText(getBaseContext(), getString(R.string.earn_login_please), R.drawable.dialog_no, Toast.LENGTH_SHORT).show();
				// When logged out, this selects the store's account tab through a static reference
				// and closes this page.
				ShiYouBookstoreActivity.account.setChecked(true);
				finish();
			}else{
				Intent intent1 = new Intent(this,EarnIntegralActivity.class);
				startActivity(intent1);
			}
			break;
		case R.id.bookdetail_buy:
			boolean network=Tools.checkNetWorkStatus(this);
			// The login check can block, so it runs on its own thread and reports back through
			// mHandler.
			if(network){
				new Thread(new checkLogin()).start();
			}else{
				Tools.showNetWorkErrorMsg(this);
			}
			break;
		case R.id.bookdetail_add_shelf:
			boolean networkAvailable=Tools.checkNetWorkStatus(this);
			// This button only shows a toast when online; no shelf request is sent from here.
			if(networkAvailable){
				Toast.makeText(this, getString(R.string.book_detail_not_join_shelf),
						  Toast.LENGTH_SHORT).show();
			}else{
				Tools.showNetWorkErrorMsg(this);
			}
			break;
		case R.id.page_titlebar_book_delete_img://删除书籍
			new AlertDialog.Builder(this).
			setTitle(R.string.caldanex_warning).
			setIcon(android.R.drawable.ic_dialog_alert).
			setMessage(R.string.caldanex_delete_confirm).
			setNegativeButton(R.string.caldanex_cancel, null).
			setPositiveButton(R.string.caldanex_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The file, or the folder a zip or rar was unpacked into, goes with everything in
					// it; the database row is removed and the shelf broadcast is sent in any case.
					CaldanexBookinfo bookinfo=database.queryBookinfoByServerId(bookId);
					if(bookinfo!=null){
						boolean bookpath=FileManager.exists(bookinfo.bookSavePathName);
						if(bookpath){
							Util.deleteFile(new File(bookinfo.bookSavePathName));
						}
						database.deleteBookinfo(bookId);
						Intent intent1 = new Intent("com.jalnovel.book.activity.BookShelfActivity.addBookShelf");
						intent1.putExtra("bookId",bookId);
						intent1.putExtra("operate", "caldanex_delete");
						sendBroadcast(intent1);
						
						new AlertDialog.Builder(CaldanexBookDetail.this).
						setTitle(getString(R.string.caldanex_prompt)).
						setIcon(android.R.drawable.ic_dialog_info).
						setMessage(getString(R.string.caldanex_delete_success)).
						setPositiveButton(getString(R.string.caldanex_confirm), null).show();
						
						freeDownload.setVisibility(View.VISIBLE);
						reader.setVisibility(View.GONE);
						img_deleteBook.setVisibility(View.GONE);

					}
				}
			}).
			show();
			break;
		// Back always reports isClose=1, so any parent detail page waiting on CLOSE_ACTIVITY also
		// closes.
		case R.id.page_titlebar_back_img:
			Intent close_intent =new Intent();
			close_intent.putExtra("isClose", 1);
			setResult(CLOSE_ACTIVITY, close_intent);
			finish();
			break;
		case R.id.bookdetail_freeDownload:
			Intent intentDownload=new Intent(this,CaldanexDownload.class);
			// The downloader gets the full CaldanexBookinfo under "bookInfo", not the store form
			// under "bookinfo".
			intentDownload.putExtra("bookInfo", book);
			startActivity(intentDownload);
			break;
		default:
			break;
		}
	}
	

	private void show_data(){
		// Hides the loading view and reveals the page body.
		initLoadView.gone();
		body.setVisibility(View.VISIBLE);
	}
	private void show_net_error(){
		// Hides the body but keeps its space, and lets InitLoadView show the error with its retry
		// button.
		body.setVisibility(View.INVISIBLE);
		initLoadView.show_net_error();
	}
	private void show_data_loading(){
		// Leaves the body's visibility as it is; show_data or show_net_error later sets it.
		initLoadView.show_data_loading();
	}



	/**
	 * Built by a field initializer on the main thread, so messages posted from worker threads run
	 * on the UI thread; returning false leaves no other handling.
	 */
	Handler mHandler=new Handler(new Handler.Callback() {
		@SuppressWarnings({ "unused", "unchecked" })
		@Override
		public boolean handleMessage(Message msg) {
			Object obj=msg.obj;
			HashMap<String, Object> maps;
			CaldanexCommentPage commentInfo;
			switch(msg.what){
			case WHAT_LOAD_BOOK:
				maps = (HashMap<String, Object>)msg.obj;
				book = (CaldanexBookinfo) maps.get("bookInfo");
				// A null book closes the page instead of showing an empty one.
				if(book==null){
					finish();
				}else{
					show_data();
					int comment_count = 0;
					
					ImageView book_img=(ImageView) findViewById(R.id.book_detail_img);
					ImageDownloader mImageDownloader=new ImageDownloader();
					Drawable defaultDrawable=getResources().getDrawable(R.drawable.bg_book_default);
					mImageDownloader.setDefaultDrawable(defaultDrawable);
					// The cover loads through ImageDownloader, which shows the default drawable
					// until the image arrives.
					mImageDownloader.download(book.image_url, true, book_img);

					initData(book);

					commentInfo = null;
					if(maps!=null){
						commentInfo = (CaldanexCommentPage) maps.get("commentInfo");
					}
					// The count shown is the server's total, not the rows fetched: a total of 57
					// with 3 comments fetched shows "(57)" above a 3-row list.
					comment_count=commentInfo==null?0:commentInfo.total;
					if(commentInfo!=null&&commentInfo.comments.size()>0){
						comment_no_content.setVisibility(View.GONE);
						listView_comment.setVisibility(View.VISIBLE);
						adapter_comment=new CaldanexCommentAdapter(commentInfo.comments,CaldanexBookDetail.this);
						listView_comment.setAdapter(adapter_comment);
					}else{
						// With no comments, a text is shown in place of the list.
						comment_no_content.setVisibility(View.VISIBLE);
						listView_comment.setVisibility(View.GONE);
					}
					comment_sum.setText(getString(R.string.book_detail_comment)+"("+comment_count+")");
					ArrayList<CaldanexBookinfo> recBookInfo = (ArrayList<CaldanexBookinfo>) maps.get("recBookInfo");
					// With no recommendations, both the list and its title are hidden.
					if(recBookInfo!=null&&recBookInfo.size()>0){
						adapter_book=new CaldanexRecBookAdapter(recBookInfo,CaldanexBookDetail.this);
						listView_booklike.setAdapter(adapter_book);
					}else{
						findViewById(R.id.book_like_title).setVisibility(View.GONE);
						listView_booklike.setVisibility(View.GONE);
					}
					// From here on onClick and onItemClick accept input.
					if(!isComplete_dataLoad){isComplete_dataLoad=true;}
				}
				break;
			case SHOW_LOAD_DIALOG:
				showDialog(LOAD_DIALOG_ID); 
				break;
			case CLOSE_LOAD_DIALOG:
				// dismissDialog throws IllegalArgumentException when the dialog was never shown;
				// that case is ignored.
				try {
					dismissDialog(LOAD_DIALOG_ID);
				} catch (IllegalArgumentException e) {
				}
				break;
			case CHECK_USER_LOGIN:
				// A null user means not logged in: show a prompt and open the login screen rather
				// than buying.
				UserInfo user=(UserInfo) msg.obj;
				if(user!=null){
					if(book!=null){
						Intent intent=new Intent(CaldanexBookDetail.this,BuyBookActivity.class);
						intent.putExtra("bookinfo", toBookinfo(book));
						intent.putExtra("user", user);
						// The purchase result comes back under BUY_BOOK and greys the buy button.
						startActivityForResult(intent, BUY_BOOK);
					}else{
						Toast.makeText(CaldanexBookDetail.this, getString(R.string.system_error), Toast.LENGTH_SHORT).show();
					}
					
				}else{
					Toast.makeText(CaldanexBookDetail.this, getString(R.string.account_login_prompt_login), Toast.LENGTH_SHORT).show();
					AccountActivity.launch(CaldanexBookDetail.this);
				}
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * The three requests run one after another; an exception in any of them skips the rest, so
	 * WHAT_LOAD_BOOK is posted only with all three results.
	 */
	Runnable Load_book_detail_r=new Runnable() {
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// A CaldanexException or JSONException is logged and the network error view is shown,
			// so that net_reset can start the load again.
			try {
				// With no database nothing is fetched or posted, and the loading view stays.
				if(database!=null){
					try {
						//get bookdetail
						JSONObject jsonBook = Caldanex.getBookDetailById(bookId,null);
						
						CaldanexBookInfoBuilder bookBuilder = new CaldanexBookInfoBuilder();
						CaldanexBookinfo bookInfo = bookBuilder.build(jsonBook);
						
						Log.d(TAG, "打开的书籍ID: "+bookInfo.bookId+", 书名: "+bookInfo.name);
						
						
						//get comment
						
						JSONObject jsonComment = Caldanex.getCommentByBookId(1, 3, bookId, null);
						
						CaldanexCommentPageBuilder commentBuilder = new CaldanexCommentPageBuilder();
						CaldanexCommentPage commentInfo = commentBuilder.build(jsonComment);
						// The builder does not fill bookId, so it is set from the page's own id.
						commentInfo.bookId = bookId;
						
						//get rec books
						JSONArray jsonRecBooks = Caldanex.getRecBooksById(bookId,10,null);
						CaldanexBookInfoBuilder recBookBuilder = new CaldanexBookInfoBuilder();
						// The recommendation list is built from a JSON array by another
						// CaldanexBookInfoBuilder.
						ArrayList<CaldanexBookinfo> recBookInfo = recBookBuilder.build(jsonRecBooks);
						
						
						HashMap<String, Object> maps = new HashMap<String, Object>();
						maps.put("bookInfo", bookInfo);
						maps.put("commentInfo", commentInfo);
						maps.put("recBookInfo", recBookInfo);
						if(mHandler!=null){
							// The map is read back under the keys "bookInfo", "commentInfo" and
							// "recBookInfo" in handleMessage.
							Message msg=mHandler.obtainMessage(WHAT_LOAD_BOOK,maps);
							mHandler.sendMessage(msg);
						}
					} catch (CaldanexException e) {
						e.printStackTrace();
						post_load_error();
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				post_load_error();
			}

		}
	};

	/**
	 * Each call starts a new thread, so pressing retry twice can run two loads; each one posts its
	 * own message.
	 */
	public void launchLoad_book_detail_r() {
		new Thread(Load_book_detail_r).start();
	}

	private void post_load_error() {
		// Posted to mHandler so the error view is changed on the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				show_net_error();
			}
		});
	}


	Runnable Load_comment_r=new Runnable() {
		@Override
		public void run() {
			// Any of the caught exceptions leaves map null, and the message is still sent with
			// null as its object.
			HashMap<String, Object> map = null;
			try {
				RssduApi request = RssduApi.getInstance();
				BookParameters params = new BookParameters();
				// The page number is read when the thread runs, not when query_comment is called.
				int pageNo = comment_pageNum;

				params.add("bookId", String.valueOf(bookId));
				params.add("pageNo", String.valueOf(pageNo));
				params.add("pageSize",String.valueOf(comment_pageSize));
				map = request.getComments(CaldanexBookDetail.this,params);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (NullPointerException e) {
				e.printStackTrace();
			}
			if(mHandler!=null){
				Message msg=mHandler.obtainMessage(LOAD_COMMENT, map);
				msg.sendToTarget();
			}
		}
	};

	public void query_comment() {
		new Thread(Load_comment_r).start();
	}


	/**
	 * Each field is appended to the text the layout already holds, so the layout's label text
	 * stays in front of the value.
	 */
	private void initData(CaldanexBookinfo book){
		Resources rs=getResources(); 
		String free=rs.getString(R.string.book_detail_free);
		TextView book_name=(TextView)findViewById(R.id.book_detail_bookname);
		book_name.setText(book_name.getText()+book.name);

		TextView book_author=(TextView)findViewById(R.id.book_detail_author);
		if(book.author!=null&&book.author.length()>0){
			book_author.setText(book_author.getText()+book.author);
		}else{
			// A field with no value hides its row rather than showing a bare label.
			book_author.setVisibility(View.GONE);
		}

		TextView book_pub=(TextView)findViewById(R.id.book_detail_pub);
		if(book.pub!=null&&book.pub.length()>0){
			book_pub.setText(book_pub.getText().toString()+book.pub);
		}else{
			book_pub.setVisibility(View.GONE);
		}

		TextView book_pubtime=(TextView)findViewById(R.id.book_detail_pubtime);
		if(book.pubtime!=null&&book.pubtime.length()>0){
			book_pubtime.setText(book_pubtime.getText().toString()+book.pubtime);
		}else{
			book_pubtime.setVisibility(View.GONE);
		}

		TextView book_tags=(TextView)findViewById(R.id.book_detail_tags);
		
		if(book.tags!=null&&book.tags.size()>0){
			String strTags=book.tags.toString();
		     // The list's toString gives "[a, b]"; cutting off the first and last characters
		     // leaves "a, b".
		     book_tags.setText(book_tags.getText()+strTags.substring(1, strTags.length()-1));
		}else{
			 book_tags.setVisibility(View.GONE);
		}
			
		
		//try check bookshelf
		CaldanexBookinfo bookinfo=database.queryBookinfoByServerId(bookId);
		if(bookinfo!=null){
			freeDownload.setVisibility(View.GONE);
			reader.setVisibility(View.VISIBLE);
			img_deleteBook.setVisibility(View.VISIBLE);
		}
		
		book_intro=(TextView)findViewById(R.id.book_detail_intro);
		book_intro.setText(book_intro.getText().toString()+book.intro);
		book_intro.setOnClickListener(clickListener);
	}

	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Tapping the intro text or the arrow toggles between 5 and 30 lines and swaps the
			// arrow icon.
			switch (v.getId()) {
			case R.id.book_detail_intro:
			case R.id.book_detail_showmore:
				if(intro_open){
					book_intro.setMaxLines(5);
					btn_moreintro.setImageResource(R.drawable.ic_book_detail_arrow);
					intro_open=false;
				}else{
					book_intro.setMaxLines(30);
					btn_moreintro.setImageResource(R.drawable.ic_book_detail_arrow_back);
					intro_open=true;
				}
				break;
			}
		}
	};

	private class addShelfR implements Runnable {
		@Override
		public void run() {
			SharedPreferences loginInfo = getSharedPreferences("login", MODE_PRIVATE);
			String uid = loginInfo.getString("oauth_token", "");
			// Without a token the request is skipped, but ADD_SHELF is still sent.
			if(uid==null||"".equals(uid)){
			}else{
				RssduApi request = RssduApi.getInstance();
				BookParameters params = new BookParameters();
				params.add("bookId", String.valueOf(bookId));
				params.add("oauth_token", uid);
				try {
					request.addStow(CaldanexBookDetail.this,params);
				} catch (IOException e) {
					e.printStackTrace();
				}catch (JSONException e) {
					Log.w(TAG, "addStow error", e);
				}
			}
			if(mHandler!=null){
				Message msg=mHandler.obtainMessage(ADD_SHELF);
				msg.sendToTarget();
			}
		}
	}

	private static final int ADD_SHELF=3;
	private static final int SHOW_LOAD_DIALOG=4;
	private static final int CLOSE_LOAD_DIALOG=5;
	public static boolean isFristInit=true;
	private boolean isComplete_dataLoad=false;

	private class UpdateChapters extends Thread{

		public UpdateChapters() {
		}
		@Override
		public void run() {
			Log.v(TAG, "加入书架后更新章节目录线程");
		}
	}


	/**
	 * The store's form of a book, which BuyBookActivity and ReaderActivity read.
	 */
	static Bookinfo toBookinfo(CaldanexBookinfo book){
		// The store id goes into serverId; only these nine fields are copied.
		Bookinfo bookinfo=new Bookinfo();
		bookinfo.serverId=book.bookId;
		bookinfo.name=book.name;
		bookinfo.author=book.author;
		bookinfo.image_url=book.image_url;
		bookinfo.intro=book.intro;
		bookinfo.price=book.price;
		bookinfo.buyState=book.buyState;
		bookinfo.isbookshelf=book.isbookshelf;
		bookinfo.sumChapter=book.sumChapter;
		return bookinfo;
	}

	private void changeIsbookshelf(int isbookshelf){
		// 0 shows the add-to-shelf and download buttons; any other value shows the on-shelf and
		// read buttons. book must already be loaded.
		if(isbookshelf==0){
			alreadyExistBookShelf.setVisibility(View.GONE);
			addBookShelf.setVisibility(View.VISIBLE);
			reader.setVisibility(View.GONE);
			freeDownload.setVisibility(View.VISIBLE);
		}else{
			alreadyExistBookShelf.setVisibility(View.VISIBLE);
			addBookShelf.setVisibility(View.GONE);
			reader.setVisibility(View.VISIBLE);
			freeDownload.setVisibility(View.GONE);
		}
		book.isbookshelf=isbookshelf;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps before the first load are ignored, as in onClick.
		if(!isComplete_dataLoad){
			return;
		}
		switch(parent.getId()){
		case R.id.book_like_list:
			CaldanexBookinfo book=adapter_book.getItem(position);
			Intent intent=new Intent(this,CaldanexBookDetail.class);
			intent.putExtra("bookId", book.bookId);
			// The recommended book opens as a new detail page under CLOSE_ACTIVITY, so back on it
			// closes this page too.
			startActivityForResult(intent,CLOSE_ACTIVITY);
			break;

		}
	}

	/**
	 * Sets the list's height to its rows' measured heights plus the dividers between them: 3 rows
	 * of 60 px with 2 px dividers gives 180 + 2×2 = 184.
	 */
	public void setListViewHeightByChildren(ListView listView) { 

		ListAdapter listAdapter = listView.getAdapter();

		if (listAdapter != null) {
			int totalHeight = 0;
			int count = listAdapter.getCount();
			View listItem = null;
			for (int i = 0; i < count; i++) { 
				// The previous row view is passed back as the convertView, so the adapter may
				// reuse it for each measure.
				listItem=  listAdapter.getView(i, listItem, listView);
				// measure(0, 0) means unspecified in both directions, so each row reports its
				// natural height.
				listItem.measure(0,0);
				totalHeight += listItem.getMeasuredHeight(); 
			}
			
			ViewGroup.LayoutParams params = listView.getLayoutParams();

			params.height = totalHeight + (listView.getDividerHeight() * (count - 1));
			listView.setLayoutParams(params);	
		}else{
			Log.i(TAG, "setListViewHeightByChildren. ListAdapter is null");
		}
	}
	
	/**
	 * What code for the login result sent by checkLogin.
	 */
	private final int CHECK_USER_LOGIN=6;
	private class checkLogin implements Runnable {
		@Override
		public void run() {
			if(mHandler!=null){
				// The three messages are handled in the order sent: the dialog shows, the login
				// result is acted on, then the dialog is dismissed.
				mHandler.obtainMessage(SHOW_LOAD_DIALOG).sendToTarget();
				// The login check runs on this worker thread, not on the UI thread.
				UserInfo user=AccountActivity.checkLogin(CaldanexBookDetail.this);
				mHandler.obtainMessage(CHECK_USER_LOGIN, user).sendToTarget();
				mHandler.obtainMessage(CLOSE_LOAD_DIALOG).sendToTarget();
			}
		}
	}
	
}
