/*
 * Shows a purchase screen for one book passed in the launching intent, lets the user pay from
 * their account balance or go to top-up, and reports the result. onCreate draws a loading state,
 * then a worker thread loads the logged-in user and posts QUERY_USER_INFO to mHandler, which
 * stores the user and redraws through setArgs. Clicking buy runs BuyBookR on another thread, which
 * calls the server, updates the local database and bookshelf broadcasts on success, then posts
 * dialog and result messages back. mHandler, on the main thread, applies the view changes those
 * threads ask for.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.db.Database;
import com.jalnovel.book.db.DatabaseImpl;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.entity.UserInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * buy_book 购买书籍的界面
 * 
 * buy_book
 */
public class BuyBookActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "BuyBookActivity";

	private Button book_buy_ok;
	private Button book_buy_back;
	private Button book_buy_prepaid;

	private UserInfo user;// 用户信息
	private Bookinfo bookinfo;// 书籍信息

	/**
	 * Dialog ids and handler message codes are separate spaces, so CREATE_LOADING_DIALOG and
	 * BUY_BOOK sharing the value 1 do not clash: the first goes to showDialog, the second is a
	 * Message what.
	 */
	public final int CREATE_LOADING_DIALOG = 1;
	public final int BUY_BOOK = 1;
	public final int SHOW_LOADING_DIALOG = 2;
	public final int CLOSE_LOADING_DIALOG = 3;
	public final int QUERY_USER_INFO = 4;

	/**
	 * Opened in onCreate and closed in onDestroy; BuyBookR also uses it from its worker thread.
	 */
	private Database database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_book);
		database = new DatabaseImpl(this);

		bookinfo = (Bookinfo) getIntent().getParcelableExtra("bookinfo");

		book_buy_prepaid = (Button) findViewById(R.id.book_buy_prepaid);
		book_buy_ok = (Button) findViewById(R.id.book_buy_ok);
		book_buy_back = (Button) findViewById(R.id.book_buy_back);
		book_buy_prepaid.setOnClickListener(this);
		book_buy_ok.setOnClickListener(this);
		book_buy_back.setOnClickListener(this);
		// The first render runs while user is still null, so buy starts disabled and the balance
		// shows the loading text until QUERY_USER_INFO arrives.
		setArgs();
		new Thread(new getUserinfo(this)).start();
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
	protected void onDestroy() {
		super.onDestroy();
		if (database != null) {
			database.close();
		}
	}

	// 设置界面数据
	public void setArgs() {
		// Rebuilds the buy and top-up buttons and the summary text from bookinfo and user; called
		// at startup, after the user loads and after a successful purchase.
		Resources res = getResources();
		String buy_name = res.getString(R.string.book_buy_name);
		String buy_consumption = res.getString(R.string.book_buy_consumption);
		String buy_remainder = res.getString(R.string.book_buy_remainder);
		String cf = res.getString(R.string.book_buy_cf);

		String name = bookinfo.name;// 购买的书籍信息

		int consumption = bookinfo.price;// 消费金额
		// 剩余金额
		String remainder;
		if (user == null) {
			book_buy_ok.setBackgroundResource(R.drawable.btn_gray);
			book_buy_ok.setEnabled(false);
			remainder = getString(R.string.account_balance_loading);
		} else {
			// Buy is enabled only once the user is known and the book is not yet bought (buyState
			// 0).
			if (bookinfo != null && bookinfo.buyState == 0) {
				book_buy_ok.setBackgroundResource(R.drawable.selector_blue_btn_long);
				book_buy_ok.setEnabled(true);
			} else {
				book_buy_ok.setBackgroundResource(R.drawable.btn_gray);
				book_buy_ok.setEnabled(false);
			}
			remainder = user.money;
		}

		// user.money is a string; any text that does not parse, including the loading text, leaves
		// userPrice at -1.
		int userPrice = -1;
		try {
			userPrice = Integer.parseInt(remainder);
		} catch (NumberFormatException e) {
		}

		// 如果书籍的的价格大于用户的余额隐藏购买按钮，启用预充值按钮
		if (userPrice < consumption) {
			// Example: balance "30" and price 50 show top-up instead of buy; -1 means the balance
			// is unknown, so buy stays shown rather than top-up.
			if (userPrice == -1) {
				book_buy_ok.setVisibility(View.VISIBLE);
				book_buy_prepaid.setVisibility(View.GONE);
			} else {
				book_buy_prepaid.setVisibility(View.VISIBLE);
				book_buy_ok.setVisibility(View.GONE);
			}
		} else {
			book_buy_ok.setVisibility(View.VISIBLE);
			book_buy_prepaid.setVisibility(View.GONE);
		}

		// 设置textview文字
		StringBuffer sb = new StringBuffer();
		// Built as HTML so the book name and amounts appear in red; Html.fromHtml turns it into
		// styled text for the TextView.
		sb.append(buy_name);
		sb.append("<font color='#AB0D13'>《" + name + "》</font><br/><br/>");
		sb.append(buy_consumption);
		sb.append(" <font color='#AB0D13'>" + consumption + "</font> " + cf
				+ "<br/><br/>");
		sb.append(buy_remainder);
		sb.append(" <font color='#AB0D13'>" + remainder + "</font> " + cf
				+ "<br/><br/>");
		Spanned spaned = Html.fromHtml(sb.toString());
		TextView tv = (TextView) findViewById(R.id.book_buy_content);
		tv.setText(spaned);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only reachable once QUERY_USER_INFO has set user, because setArgs keeps this button
		// disabled while user is null.
		case R.id.book_buy_ok:
			// 买书
			new Thread(new BuyBookR(bookinfo, user.oauth)).start();
			break;
		case R.id.book_buy_prepaid:// 充值
			Intent intent = new Intent(this, PrepaidActivity.class);
			intent.putExtra("user", user);
			startActivity(intent);
			break;
		case R.id.book_buy_back:
			finish();
			break;
		default:
			break;
		}
	}

	// 购买书籍并返回购买结果的线程
	public class BuyBookR implements Runnable {
		private Bookinfo bookinfo;
		private String uid;

		/**
		 * uid receives the user's oauth token and is sent as the oauth_token parameter.
		 */
		public BuyBookR(Bookinfo bookinfo, String uid) {
			this.bookinfo = bookinfo;
			this.uid = uid;
		}

		@Override
		public void run() {
			// Runs off the main thread, so every UI effect goes through mHandler messages.
			mHandler.obtainMessage(SHOW_LOADING_DIALOG).sendToTarget();
			RssduApi request = null;
			request = RssduApi.getInstance();
			BookParameters params = new BookParameters();
			params.add("bookId", bookinfo.serverId + "");
			params.add("oauth_token", uid);
			try {
				JSONObject jsonObject = request.buybook(BuyBookActivity.this,
						params);
				Bundle data = new Bundle();

				// state 1 means success; state and msg are copied into a Bundle for the BUY_BOOK
				// handler.
				int state = jsonObject.optInt("state");
				data.putInt("state", state);
				data.putString("msg", jsonObject.optString("msg"));

				// 如果购买成功，把购买的书籍放入书架
				if (state == 1) {
					// 先查询之前的书籍是否在书架中
					if (bookinfo.isbookshelf == 1) {
						// 更新书籍的购买状态
						database.updateBookinfoBuyStateByServerId(1,
								bookinfo.serverId);
					} else {

						// The book is not flagged as on the shelf, so a local record is looked up
						// by server id to choose between an add and an update broadcast.
						Bookinfo _book = database
								.queryBookinfoByServerId(bookinfo.serverId);
						if (_book == null) {
							// 本地没有该书，通知书架添加
							Intent intent = new Intent(
									"com.jalnovel.book.activity.BookShelfActivity.addBookShelf");
							// The book is marked bought and shelved, with the current time as read
							// time, before broadcasting so the shelf receiver gets the new state.
							bookinfo.readerTime = System.currentTimeMillis()
									+ "";
							bookinfo.isbookshelf = 1;
							bookinfo.buyState = 1;
							intent.putExtra("book", bookinfo);
							sendBroadcast(intent);
						} else {
							Intent intent = new Intent(
									"com.jalnovel.book.activity.BookShelfActivity.updatebookshelf");
							bookinfo.readerTime = System.currentTimeMillis()
									+ "";
							bookinfo.isbookshelf = 1;
							bookinfo.buyState = 1;
							intent.putExtra("book", bookinfo);
							sendBroadcast(intent);
							// Besides the broadcast, the local record's buy and shelf flags are
							// written directly.
							database.updateBookinfoBuyStateByServerId(1,
									bookinfo.serverId);
							database.updateBookinfoIsbookshelfByServerId(1,
									_book.serverId);
						}
					}
				}

				// Close is posted before the result so the progress dialog is gone when the toast
				// shows; on either exception only the close is posted and no result appears.
				mHandler.obtainMessage(CLOSE_LOADING_DIALOG).sendToTarget();
				Message msg = mHandler.obtainMessage(BUY_BOOK);
				msg.setData(data);
				msg.sendToTarget();
			} catch (IOException e) {
				Log.w(TAG, "BuyBookR.IOException", e);
				mHandler.obtainMessage(CLOSE_LOADING_DIALOG).sendToTarget();
			} catch (JSONException e) {
				Log.w(TAG, "BuyBookR.JSONException", e);
				mHandler.obtainMessage(CLOSE_LOADING_DIALOG).sendToTarget();
			}
		}

	}

	/**
	 * Created with the activity on the main thread, so it applies results posted by the worker
	 * threads there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_LOADING_DIALOG:
				showDialog(CREATE_LOADING_DIALOG);
				break;
			case CLOSE_LOADING_DIALOG:
				// dismissDialog throws IllegalArgumentException when no dialog with that id was
				// shown; that case is ignored.
				try {
					dismissDialog(CREATE_LOADING_DIALOG);
				} catch (IllegalArgumentException e) {
				}
				break;
			case BUY_BOOK:
				Bundle data = msg.getData();
				int state = data.getInt("state");
				// On success the result goes back to the caller and the balance is reduced
				// locally, not refetched: money "100" and price 30 become "70", then setArgs
				// redraws and, with buyState 1, disables buy.
				if (state == 1) {
					setResult(Activity.RESULT_OK, getIntent());
					bookinfo.buyState = 1;
					try {
						int money = Integer.parseInt(user.money);
						money -= bookinfo.price;
						user.money = money + "";
						setArgs();
					} catch (NumberFormatException e) {
					}
				}
				String[] buy_book_state = getResources().getStringArray(
						R.array.buy_book);
				// state picks a 1-based entry of the buy_book string array, so state 1 shows the
				// first message.
				Toast.makeText(BuyBookActivity.this, buy_book_state[state - 1],
						Toast.LENGTH_SHORT).show();
				break;

			case QUERY_USER_INFO:
				// 得到用户的余额信息
				UserInfo loginUser = (UserInfo) msg.obj;
				// With no logged-in user the screen closes instead of rendering a balance.
				if (loginUser == null) {
					finish();
					return;
				}
				user = loginUser;
				setArgs();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CREATE_LOADING_DIALOG:
			ProgressDialog pdialog = new ProgressDialog(this);
			pdialog.setMessage(getString(R.string.loading));
			dialog = pdialog;
			break;

		default:
			break;
		}
		return dialog;
	}

	// 获取用户登录的信息
	public class getUserinfo implements Runnable {
		Context context;

		public getUserinfo(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			// getLoginUserInfo runs here, off the main thread; its result, possibly null, is
			// handed to QUERY_USER_INFO.
			UserInfo user = AccountActivity.getLoginUserInfo(context);
			mHandler.obtainMessage(QUERY_USER_INFO, user).sendToTarget();
		}
	}

}
