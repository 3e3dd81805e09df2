/*
 * Hosts a five-tab book store screen and turns background download jobs into status-bar
 * notifications. A timer task started in onCreate runs every second on the timer's own thread.
 * Each run reads every job from Utils.downloadManager and matches it by download path to an entry
 * in downloadBookInfoMap. It then computes a percent, assigns a notification id, extracts finished
 * archives and posts a message to mHandler. On the main thread the handler builds or reuses one
 * Notification per id, and on completion it stores the book and its chapters and broadcasts it to
 * the shelf.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.db.CaldanexDatabase;
import com.jalnovel.book.db.CaldanexDatabaseImpl;
import com.jalnovel.book.entity.CaldanexBookChapter;
import com.jalnovel.book.entity.CaldanexBookinfo;
import com.jalnovel.book.entity.CaldanexDownloadBookInfo;
import com.jalnovel.book.entity.impl.CaldanexBookChapterBuilder;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.util.Utils;
import com.caldanex.open.Caldanex;
import com.caldanex.open.download.DownloadFileInfo;
import com.caldanex.open.model.CaldanexException;

import de.innosystec.unrar.exception.RarException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面
 * 
 * 
 */
@SuppressWarnings("deprecation")
public class CaldanexActivity extends TabActivity {

	public static String TAG = "CaldanexActivity";
	
	/**
	 * Keyed by download path, the same key RefreshNotification looks up for each job; a job with
	 * no entry here gets no notification, and entries are removed on completion or failure.
	 */
	public static HashMap<String, CaldanexDownloadBookInfo> downloadBookInfoMap = new HashMap<String, CaldanexDownloadBookInfo>();

	/**
	 * Next notification id to hand out, starting at 100 and incremented each time a book info
	 * still holding -1 gets an id; being static, ids stay distinct across instances in the
	 * process.
	 */
	private static int downloadNotifyId = 100;
	
	/**
	 * Notifications by id, reused on every tick so that each download updates one status-bar entry
	 * instead of posting a new one; the entry is dropped on status 7.
	 */
	private static HashMap<Integer, Notification> notificationMap = new HashMap<Integer, Notification>();
	
	public TabHost mTabHost = null;

	private RadioGroup mRadioGroup = null;

	private ImageView toSearch = null;

	private ImageView title_bar_sign;

	/**
	 * Dialog id for showDialog/dismissDialog; it shares the value 1 with LOGIN_UI, which is
	 * harmless because the two are only compared in separate switches.
	 */
	private static final int LOAD_DIALOG = 1;

	private static final int LOGIN_UI = 1;

	private static final int SHOW_LOAD_DIALOG = 2;

	private static final int CLOSE_LOAD_DIALOG = 3;

	private static final int SIGN_INFO = 4;

	private static final int SHOW_NETWORK_ERROR = 5;
	
	/**
	 * The message object for this code is a HashMap holding the book info under the key
	 * "downloadBookInfo".
	 */
	private static final int UPDATE_NOTIFY_DOWNLOAD_PROGRESS = 6;
	
	private static final int NOTIFY_DOWNLOAD_COMPLETE = 7;
	
	private NotificationManager notifyManager;
	
	private CaldanexDatabase database;
	
	private Timer mTimer;
	
	/**
	 * Set in onCreate to the most recently created instance; getInstance returns null until then.
	 */
	private static CaldanexActivity instance;
	
	public static CaldanexActivity getInstance(){
		return instance;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.books_town);
		instance = this;
		Utils.initData(CaldanexActivity.this);
		addTab();
		toSearch = (ImageView) findViewById(R.id.img_bookstown_search);
		toSearch.setOnClickListener(click);
		title_bar_sign = (ImageView) findViewById(R.id.title_bar_sign);
		title_bar_sign.setOnClickListener(click);
		title_bar_sign.setVisibility(View.GONE);
		TextView title = (TextView) findViewById(R.id.books_town_title);
		title.setText(R.string.caldanex_title);
		
		notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		database = new CaldanexDatabaseImpl(CaldanexActivity.this);
		
		// The timer thread runs RefreshNotification right away and then every 1000 ms; it is
		// cancelled in onDestroy so that no more progress messages are posted after that.
		mTimer = new Timer();
		// 1秒钟刷新一次
		mTimer.schedule(new RefreshNotification(), 0, 1000);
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
	protected void onDestroy() {
		mTimer.cancel();
		if(database != null){
			database.close();
		}
		super.onDestroy();
		
		if(Utils.downloadManager!=null){
			Utils.downloadManager.destroyService(); 
		}  
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case LOAD_DIALOG:
			Activity activity = getParent();
			if (activity != null) {
				ProgressDialog progress = new ProgressDialog(activity);
				progress.setMessage(getString(R.string.loading));
				return progress;
			}
			break;
		}
		return null;
	}

	/**
	 * Runs on the main thread from the completion message. A book whose server id is already
	 * stored is skipped entirely, so a duplicate completion neither re-adds chapters nor
	 * broadcasts again.
	 */
	public void addBookInfoToDatabase(CaldanexBookinfo bookinfo){
		int bookId = bookinfo.bookId;
		
		CaldanexBookinfo book = database.queryBookinfoByServerId(bookId);
		
		if(book == null){
			
			bookinfo.isdownalod = 1;
			bookinfo.isbookshelf = 1;
			
			try {
				// If the request or parsing throws, the book is still saved below, with sumChapter
				// left as it was and no chapters stored.
				JSONObject result = Caldanex.getChapterList(bookId, 1, 100, 0, null);
				CaldanexBookChapterBuilder builder = new CaldanexBookChapterBuilder();
				ArrayList<CaldanexBookChapter> chapters = builder.build(result.optJSONArray("list"));
				// Each chapter is tied to the book and to the extracted file path, so the reader
				// finds chapter text in bookSavePathName; an empty or null list leaves the chapter
				// table untouched.
				if(chapters != null && chapters.size() > 0){
					for(CaldanexBookChapter chapter : chapters){
						chapter.bookId = bookId;
						chapter.isDownload = 1;
						chapter.isReader = 0;
						chapter.savePath = bookinfo.bookSavePathName;
					}
					database.addBookChapter(chapters);
					
					bookinfo.sumChapter = chapters.size();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (CaldanexException e) {
				e.printStackTrace();
			}
			
			// The shelf sorts by readerTime, so it is stored with the book; the shelf's receiver only
			// mirrors the broadcast book into its own list.
			bookinfo.readerTime = System.currentTimeMillis()+"";
			database.addBookinfo(bookinfo);
			Intent i = new Intent("com.jalnovel.book.activity.BookShelfActivity.addBookShelf");
			i.putExtra("book", bookinfo);
			i.putExtra("operate", "caldanex_add");
			sendBroadcast(i);
		}
	}

	/**
	 * Runs on a worker thread started by the sign button; all UI work goes through mHandler. An
	 * empty or absent token asks the user to log in instead of calling the server.
	 */
	private void sign() {
		boolean workStatu = Tools.checkNetWorkStatus(getParent());
		if (workStatu) {
			SharedPreferences loginSp = getSharedPreferences("login", Context.MODE_PRIVATE);
			String uid = loginSp.getString("oauth_token", "");
			if (uid == null || "".equals(uid)) {
				if (mHandler != null) {
					mHandler.obtainMessage(LOGIN_UI).sendToTarget();
				}
			} else {
				if (mHandler != null) {
					mHandler.obtainMessage(SHOW_LOAD_DIALOG).sendToTarget();
					RssduApi api = RssduApi.getInstance();
					BookParameters params = new BookParameters();
					params.add("oauth_token", uid);
					JSONObject checkOut = null;
					try {
						checkOut = api.checkOut(getParent(), params);
						// SIGN_INFO is only posted when checkOut returns; on an exception only the
						// close message follows.
						mHandler.obtainMessage(SIGN_INFO, checkOut)
								.sendToTarget();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Sent whether or not the request succeeded, so the loading dialog shown above
					// is always asked to close.
					mHandler.obtainMessage(CLOSE_LOAD_DIALOG).sendToTarget();
				}
			}
		} else {
			if (mHandler != null) {
				mHandler.obtainMessage(SHOW_NETWORK_ERROR).sendToTarget();
			}
		}
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there; this is
	 * how the timer and sign threads reach the UI.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_UI:
				Tools.makeText(getBaseContext(),
						getString(R.string.account_login_please),
						R.drawable.dialog_no, Toast.LENGTH_SHORT).show();
				ShiYouBookstoreActivity.account.setChecked(true);
				break;
			case SHOW_LOAD_DIALOG:
				showDialog(LOAD_DIALOG);
				break;
			case CLOSE_LOAD_DIALOG:
				try{
					// dismissDialog throws IllegalArgumentException when no dialog with this id
					// was ever shown, for example when onCreateDialog returned null.
					dismissDialog(LOAD_DIALOG);
				}catch(IllegalArgumentException e){
					return;
				}
				break;
			case SIGN_INFO:
				JSONObject info = (JSONObject) msg.obj;
				int state = info.optInt("state");
				String sign_msg = info.optString("msg");
				// Both outcomes show the server's msg text the same way; state only selects
				// between identical branches.
				if (state == 0) {
					Toast.makeText(getParent(), sign_msg, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getParent(), sign_msg, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case SHOW_NETWORK_ERROR:
				Tools.showNetWorkErrorMsg(getParent());
				break;
				
			case UPDATE_NOTIFY_DOWNLOAD_PROGRESS:
				
				@SuppressWarnings("unchecked")
				HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;
				CaldanexDownloadBookInfo downloadBookInfo = (CaldanexDownloadBookInfo) dataMap.get("downloadBookInfo");
				
				Notification notification = null;
				// First message for an id builds the notification. The id is also the
				// PendingIntent request code, so each download gets its own PendingIntent carrying
				// its own bookId instead of sharing one that differs only in extras.
				if(!notificationMap.containsKey(downloadBookInfo.notifyId)){
					notification = new Notification();
					notification.icon = R.drawable.icon_notification;
					notification.tickerText = getString(R.string.caldanex_new_notification);
					notification.contentView = new RemoteViews(getPackageName(), R.layout.caldanex_download_notification);
					
					Intent intent = new Intent(CaldanexActivity.this, CaldanexBookDetail.class);
					intent.putExtra("bookId", downloadBookInfo.bookinfo.bookId);
					Log.d(TAG, "下载通知ID: " + downloadBookInfo.notifyId + ", 下载的书籍ID: " + downloadBookInfo.bookinfo.bookId + ", 书名: " + downloadBookInfo.bookinfo.name);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notification.contentIntent = PendingIntent.getActivity(CaldanexActivity.this, downloadBookInfo.notifyId, intent, 0);
					
					notificationMap.put(downloadBookInfo.notifyId, notification);
					
				}else{
					notification = notificationMap.get(downloadBookInfo.notifyId);
				}
					
				int percent = downloadBookInfo.progress;
				// Caps the bar at 100 in case the stored progress overshoots.
				if(percent>100){
					percent = 100;
				}
				
				String strText = downloadBookInfo.bookinfo.name + "\n";
				CaldanexBookDetail bookDetailInstance = CaldanexBookDetail.getInstance();
				// Status values come from the timer task, which copies the download manager's
				// status and sets 3 itself when extraction fails; statuses other than 2, 3, 4 and
				// 7 add no label, only the percent.
				switch (downloadBookInfo.status) {
				case 2:
					strText += getString(R.string.caldanex_downloading);
					break;
				case 3:
					strText += getString(R.string.caldanex_download_fail);
					// The failure dialog appears only when the detail screen is open on the same
					// book.
					if(bookDetailInstance!=null){
						if(bookDetailInstance.book.bookId == downloadBookInfo.bookinfo.bookId){
							new AlertDialog.Builder(bookDetailInstance)
							.setTitle(getString(R.string.caldanex_warning))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(getString(R.string.caldanex_choose_other_link))
							.setPositiveButton(getString(R.string.caldanex_confirm), null)
							.show();
						}
					}
					
					break;
				case 4:
					strText += getString(R.string.caldanex_wait_download);
					break;
				// The timer task removes the book's map entry on status 7, so this branch runs at
				// most once per entry; the local reference still receives the final 100% update
				// below.
				case 7:
					strText += getString(R.string.caldanex_download_complete);
					addBookInfoToDatabase(downloadBookInfo.bookinfo);
					
					notificationMap.remove(downloadBookInfo.notifyId);
					if(bookDetailInstance!=null){
						if(bookDetailInstance.book.bookId == downloadBookInfo.bookinfo.bookId){
							new AlertDialog.Builder(bookDetailInstance)
							.setTitle(getString(R.string.caldanex_prompt))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage(getString(R.string.caldanex_download_add_shelf))
							.setPositiveButton(getString(R.string.caldanex_confirm), null)
							.show();
							// Switches the open detail screen from the download button to the read
							// and delete buttons for the finished book.
							bookDetailInstance.freeDownload.setVisibility(View.GONE);
			        		bookDetailInstance.reader.setVisibility(View.VISIBLE);
			        		bookDetailInstance.img_deleteBook.setVisibility(View.VISIBLE);
						}
					}
					
					
					break;
				default:
					break;
				}
				// Text becomes the name, a newline, the status label and the percent, for example
				// a status-2 job at 42 ends in the downloading label followed by "42%".
				strText += percent;
				strText += "%";
				notification.contentView.setTextViewText(R.id.download_notify_text, strText);
				notification.contentView.setProgressBar(R.id.download_notify_progressBar, 100, percent, false);
				notification.contentView.setImageViewResource(R.id.download_notify_book_img, R.drawable.icon_notification);
				
				Log.d(TAG, "notify：percent " + percent + "%");
				notifyManager.notify(downloadBookInfo.notifyId, notification);
				break;
			
			case NOTIFY_DOWNLOAD_COMPLETE:
				Toast.makeText(CaldanexActivity.this, getString(R.string.caldanex_download_complete), Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	/**
	 * Search opens the search screen; sign runs the check-in on a new thread because sign() makes
	 * a blocking request.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_bookstown_search:
				Intent i = new Intent(CaldanexActivity.this,
						CaldanexBooksSearchActivity.class);
				CaldanexActivity.this.startActivity(i);
				break;
			case R.id.title_bar_sign:
				new Thread(new sign()).start();
				break;
			}
		}
	};

	/**
	 * Each radio button selects the tab whose tag was registered in addTab; the tags must match
	 * those strings exactly.
	 */
	RadioGroup.OnCheckedChangeListener menuCheckedChange = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.menu_bookstown_recommend:
				mTabHost.setCurrentTabByTag("recommend");
				break;
			case R.id.menu_bookstown_special_topic:
				mTabHost.setCurrentTabByTag("special_topic");
				break;
			case R.id.menu_bookstown_new:
				mTabHost.setCurrentTabByTag("new");
				break;
			case R.id.menu_bookstown_rank:
				mTabHost.setCurrentTabByTag("rank");
				break;
			case R.id.menu_bookstown_sort:
				mTabHost.setCurrentTabByTag("sort");
				break;
			}
		}

	};

	/**
	 * Prepares a Looper for the new worker thread before calling sign(); each click uses a fresh
	 * thread, so prepare is never called twice on one thread.
	 */
	class sign implements Runnable {
		@Override
		public void run() {
			Looper.prepare();
			sign();
		}
	}

	/**
	 * Registers five tabs, each hosting a separate activity, then wires the bottom radio group to
	 * switch between them by tag.
	 */
	public void addTab() {
		mTabHost = getTabHost();
		mTabHost.addTab(mTabHost
				.newTabSpec("recommend")
				.setIndicator("recommend")
				.setContent(
						new Intent(CaldanexActivity.this, CaldanexRecommend.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("special_topic")
				.setIndicator("special_topic")
				.setContent(
						new Intent(CaldanexActivity.this, CaldanexSpecialTopicActivity.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("new")
				.setIndicator("new")
				.setContent(
						new Intent(CaldanexActivity.this, CaldanexUpdate.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("rank")
				.setIndicator("rank")
				.setContent(
						new Intent(CaldanexActivity.this, CaldanexBooksInRank.class)));
		mTabHost.addTab(mTabHost
				.newTabSpec("sort")
				.setIndicator("sort")
				.setContent(
						new Intent(CaldanexActivity.this, CaldanexClassify.class)));
		mRadioGroup = (RadioGroup) findViewById(R.id.menu_radioGroup);
		/* 注册事件 */
		mRadioGroup.setOnCheckedChangeListener(menuCheckedChange);
	}
	
	/**
	 * Runs on the Timer thread, never on the main thread, so it only changes the shared maps and
	 * book infos and passes everything visible to mHandler.
	 */
	class RefreshNotification extends TimerTask{

		@Override
		public void run() {
			if(Utils.downloadManager !=null){
				int percent = 0;
				long total;
				long current;
				
				List<DownloadFileInfo> listRunning = Utils.downloadManager.getRuningJob();
				List<DownloadFileInfo> listWaiting = Utils.downloadManager.getWaitingJob();
        		List<DownloadFileInfo> listPause = Utils.downloadManager.getPauseJob();
        		List<DownloadFileInfo> listComplete = Utils.downloadManager.getCompletedJob();
        		
        		// All four lists are merged into the running list, so one pass covers running,
        		// waiting, paused and completed jobs in that order.
        		listRunning.addAll(listWaiting);
        		listRunning.addAll(listPause);
        		listRunning.addAll(listComplete);
				
				DownloadFileInfo fileInfo = null;
				for(Iterator<DownloadFileInfo> iterator = listRunning.iterator(); iterator.hasNext(); ){
					fileInfo = iterator.next();
					// Jobs without an entry, including ones already finished or failed on an
					// earlier tick, are skipped.
					CaldanexDownloadBookInfo downloadBookInfo = downloadBookInfoMap.get(fileInfo.getDownloadPath());
					if(downloadBookInfo==null){
						continue;
					}
					total = fileInfo.getCountSize();
					current = fileInfo.getCurrentSize();
					
					// While the total size is still 0, percent stays 0 for this job.
					percent = 0;
					// The multiplication happens in long before dividing, so large files do not
					// overflow, and the division rounds down: 2,500,000 of 10,000,000 bytes gives
					// 250,000,000 / 10,000,000 = 25.
					if(total != 0){
						if(current == 0){
							percent = 0;
						}else{
							percent = (int)(current *100/total);
						}
					}
					downloadBookInfo.status = fileInfo.getDownloadStatus();
					// Ids are handed out lazily on the first tick a job is seen, so the first two
					// downloads get 100 and 101.
					if(downloadBookInfo.notifyId == -1){
						downloadBookInfo.notifyId = downloadNotifyId;
						downloadNotifyId ++;
					}
					
					// 下载完成
					if(downloadBookInfo.status == 7){
						downloadBookInfo.progress = 100;
						// 此处数据无用，移除
						downloadBookInfoMap.remove(fileInfo.getDownloadPath());
						
						// 解压
						String strPostfix = fileInfo.getPostfix();
						File srcFile = new File(fileInfo.getLocalPath());
						try {
							Log.d(TAG, Utils.txtDir);
							// Zip and rar archives are extracted into Utils.txtDir under the book
							// name, and that directory path becomes the save path; a txt file is
							// used where it was downloaded, and any other postfix leaves the save
							// path unchanged.
							if (strPostfix.equals("zip")) {
								Utils.unZipFile(fileInfo.getLocalPath(), Utils.txtDir, downloadBookInfo.bookinfo.name);
								downloadBookInfo.bookinfo.bookSavePathName = Utils.txtDir + "/"
										+ downloadBookInfo.bookinfo.name;
							} else if (strPostfix.equals("rar")) {
								Utils.unRarFile(srcFile, Utils.txtDir, downloadBookInfo.bookinfo.name);
								downloadBookInfo.bookinfo.bookSavePathName = Utils.txtDir + "/"
										+ downloadBookInfo.bookinfo.name;
							} else if(strPostfix.equals("txt")){
								downloadBookInfo.bookinfo.bookSavePathName = fileInfo.getLocalPath();
							}
							
						} catch (ZipException e) {
							e.printStackTrace();
							downloadBookInfo.status = 3;
						} catch (RarException e) {
							e.printStackTrace();
							downloadBookInfo.status = 3;
						} catch (IOException e) {
							e.printStackTrace();
							downloadBookInfo.status = 3;
						}
					}else{
						downloadBookInfo.progress = percent;
					}
					// 下载失败
					if(downloadBookInfo.status == 3){
						// Dropping the entry stops later ticks from reporting this failed job
						// again.
						downloadBookInfoMap.remove(fileInfo.getDownloadPath());
					}
					
					// A fresh message is built per job so that several jobs in one tick each reach
					// the handler with their own book info.
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("downloadBookInfo", downloadBookInfo);
					
					final Message msg = new Message();
					msg.what = UPDATE_NOTIFY_DOWNLOAD_PROGRESS;
					msg.obj = map;
					
					Log.d(TAG, "RefreshNotification：total " + total + ",current " + current + ",percent " + percent + "%");
					mHandler.sendMessage(msg);
				}
			}
		}
		
	}
	
}
