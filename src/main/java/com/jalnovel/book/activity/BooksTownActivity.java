/*
 * Hosts the book town screen as a TabActivity whose five child activities are switched by a radio
 * group, plus a search button and a sign-in button. Sign-in runs on a new worker thread that
 * checks the network and the stored login, then calls two remote endpoints and posts the outcome
 * to mHandler. On the UI thread, mHandler shows or hides a progress dialog, prompts the user to
 * log in, or shows the sign-in message in an alert. When logged in, the worker sends
 * SHOW_LOAD_DIALOG before the requests and CLOSE_LOAD_DIALOG after them, also when they throw.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BooksTownActivity extends TabActivity {

	// 对应的xml中的ID
	// 二级标签控制
	public TabHost mTabHost = null;
	// 设置主标签
	private RadioGroup mRadioGroup = null;
	private ImageView toSearch = null;

	/**
	 * Dialog id passed to showDialog. It shares the value 1 with LOGIN_UI, but that is a message
	 * code used only as msg.what, so the two do not clash.
	 */
	private static final int LOAD_DIALOG = 1;
	/** 弹出登录界面 */
	private static final int LOGIN_UI = 1;
	/** 弹出加载提示框 */
	private static final int SHOW_LOAD_DIALOG = 2;
	/** 关闭提示框 */
	private static final int CLOSE_LOAD_DIALOG = 3;
	/** 签到信息 */
	private static final int SIGN_INFO = 4;
	/** 显示网络错误 */
	private static final int SHOW_NETWORK_ERROR = 5;

	EditText input;

	// 顶部栏
	private ImageView title_bar_sign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.books_town);

		Utils.initData(this);
		addTab();
		toSearch = (ImageView) findViewById(R.id.img_bookstown_search);
		toSearch.setOnClickListener(click);
		// 顶部签到
		title_bar_sign = (ImageView) findViewById(R.id.title_bar_sign);
		title_bar_sign.setOnClickListener(click);
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_bookstown_search:
				Intent intent = new Intent(BooksTownActivity.this,
						BooksSearchActivity.class);
				startActivity(intent);
				break;
			case R.id.title_bar_sign:
				// The network check, preference read and API calls all run on this worker; results
				// come back only through mHandler.
				new Thread(new sign()).start();
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LOAD_DIALOG:
			Activity activity = getParent();
			if (activity != null) {
				ProgressDialog pd = new ProgressDialog(activity);
				pd.setMessage(getString(R.string.loading));
				dialog = pd;
			}
			break;
		}
		return dialog;
	}

	/** 上报用户签到 */
	private void sign() {
		// 先判断是否连网
		boolean workStatu = Tools.checkNetWorkStatus(getParent());
		if (workStatu) {
			// 获取登录的信息
			SharedPreferences pre = getSharedPreferences("login",
					Context.MODE_PRIVATE);
			// An empty stored token is treated as not logged in, and no request is made.
			String uid = pre.getString("oauth_token", "");
			// 判断是否登录过
			if (uid == null || "".equals(uid)) {
				if (mHandler != null) {
					mHandler.obtainMessage(LOGIN_UI).sendToTarget();
				}
			} else {
				if (mHandler != null) {
					mHandler.obtainMessage(SHOW_LOAD_DIALOG).sendToTarget();
					RssduApi request = RssduApi.getInstance();
					BookParameters params = new BookParameters();
					params.add("oauth_token", uid);
					ArrayList<String> list = new ArrayList<String>();

					// Strips a leading prefix from the stored name before postYQS: a leading plus
					// sign drops three characters, then a leading 8 drops two more. Example:
					// "+xy12345" becomes "12345".
					uids = pre.getString("name", "");

					if (uids.startsWith("+", 0)) {
						uids = uids.substring(3);
					}

					if (uids.startsWith("8", 0)) {
						uids = uids.substring(2);
					}
					// 上报
					try {
						// The two calls run in sequence; if either throws, SIGN_INFO is not sent
						// and only the dialog is closed.
						JSONObject json = request.checkOut(getParent(), params);

						JSONObject json_yqs = request.postYQS(uids);

						HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
						map.put("json", json);
						map.put("json_yqs", json_yqs);
						mHandler.obtainMessage(SIGN_INFO, map).sendToTarget();

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Sent after both success and failure, so the progress dialog shown above is
					// dismissed either way.
					mHandler.obtainMessage(CLOSE_LOAD_DIALOG).sendToTarget();
				}
			}
		} else {
			if (mHandler != null) {
				mHandler.obtainMessage(SHOW_NETWORK_ERROR).sendToTarget();
			}
		}

	}

	String message;
	int code;
	class sign implements Runnable {
		@Override
		public void run() {
			// Gives this worker thread a Looper; each click creates a new thread, so prepare is
			// called once per thread.
			Looper.prepare();
			sign();
		}
	}

	// 签到部分
	private String uids;

	Pattern p;

	/**
	 * Created as a field of the activity, so it runs on the UI thread; every dialog and toast for
	 * sign-in is shown from here.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_LOAD_DIALOG:
				showDialog(LOAD_DIALOG);
				break;
			case CLOSE_LOAD_DIALOG:
				try {
					// dismissDialog throws IllegalArgumentException when no dialog with this id
					// was shown, for example when onCreateDialog returned null; that case is
					// ignored.
					dismissDialog(LOAD_DIALOG);
				} catch (IllegalArgumentException e) {
				}
				break;
			case LOGIN_UI:
				Tools.makeText(getBaseContext(),
						getString(R.string.account_login_please),
						R.drawable.dialog_no, 0).show();
				// Checks the static account button held by ShiYouBookstoreActivity after the login
				// prompt.
				ShiYouBookstoreActivity.account.setChecked(true);
				break;
			case SIGN_INFO:
				@SuppressWarnings("unchecked")
				HashMap<String, JSONObject> map = (HashMap<String, JSONObject>) msg.obj;

				JSONObject json = map.get("json");
				JSONObject json_yqs = map.get("json_yqs");

				int state = json.optInt("state");

				String regExp = "^[1]([3-8][0-9]{1}|59|58|88|89)[0-9]{8}$";
				p = Pattern.compile(regExp);
				Matcher m = p.matcher(uids);
				// The alert shows only the msg from the checkOut reply; its positive button opens
				// EarnIntegralActivity and its negative button just closes the alert.
				String sign_msg = json.optString("msg");
				message = json_yqs.optString("message");
				code = json_yqs.optInt("code");

					new AlertDialog.Builder(BooksTownActivity.this)
							.setTitle(R.string.booktown_sign_in)
							.setMessage(sign_msg)
							.setPositiveButton(R.string.sign_in_score,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													BooksTownActivity.this,
													EarnIntegralActivity.class);
											startActivity(intent);
										}
									})
							.setNegativeButton(R.string.sign_in_return, null)
							.show();
				break;
			case SHOW_NETWORK_ERROR:
				Tools.showNetWorkErrorMsg(getParent());
				break;
			}
		}
	};

	/**
	 * 添加Tab
	 */
	public void addTab() {
		// Each tag string also serves as its tab's indicator and must match the tags used in
		// menuCheckedChange.
		mTabHost = this.getTabHost();
		TabHost.TabSpec spec; // 移动构建
		Intent intent; // 用在移动的构建中

		String recommend = "recommend";
		intent = new Intent(this, BooksTownRecommend.class);
		spec = mTabHost.newTabSpec(recommend).setIndicator(recommend)
				.setContent(intent);
		// The first tab added, recommend, becomes the current tab.
		mTabHost.addTab(spec);

		String special_topic = "special_topic";
		intent = new Intent(this, SpecialTopicActivity.class);
		spec = mTabHost.newTabSpec(special_topic).setIndicator(special_topic)
				.setContent(intent);
		mTabHost.addTab(spec);

		String news = "new";
		intent = new Intent(this, BooksTownNew.class);
		spec = mTabHost.newTabSpec(news).setIndicator(news).setContent(intent);
		mTabHost.addTab(spec);

		String rank = "rank";
		intent = new Intent(this, BooksTownRankActivity.class);
		spec = mTabHost.newTabSpec(rank).setIndicator(rank).setContent(intent);
		mTabHost.addTab(spec);

		String sort = "sort";
		intent = new Intent(this, BooksTownSort.class);
		spec = mTabHost.newTabSpec(sort).setIndicator(sort).setContent(intent);
		mTabHost.addTab(spec);

		mRadioGroup = (RadioGroup) findViewById(R.id.menu_radioGroup);
		mRadioGroup.setOnCheckedChangeListener(menuCheckedChange);
	}

	/** 主标签改变的消息处理事件 */
	RadioGroup.OnCheckedChangeListener menuCheckedChange = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Each radio id maps to one tab tag added in addTab.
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

}
