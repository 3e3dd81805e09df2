/*
 * Hosts the app's main tabbed screen. onCreate shows a one-time guide button and builds four tabs,
 * each backed by its own activity. It then registers error reporting with the analytics agent,
 * turns on feedback-reply alerts, initialises push and loads book data. A bottom radio group
 * switches tabs by mapping each checked button id to a tab tag set in addTab. The back key opens
 * an exit confirmation dialog managed through showDialog and onCreateDialog, and the options menu
 * opens the settings screen.
 */
package com.jalnovel.book.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import cn.jpush.android.api.JPushInterface;

import com.jalnovel.book.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

public class ShiYouBookstoreActivity extends TabActivity {
	public TabHost mTabHost = null;
	private RadioGroup mRadioGroup;
	public static RadioButton caldanex;
	public static RadioButton bookstown;
	public static RadioButton account;
	private static final int EXIT_SYTEM = 1;
	private ImageButton ydButton;
	public SharedPreferences sp;
	/**
	 * Used both as the preferences file name and as the key of the guide flag.
	 */
	public final String YINDAO = "yindao"; // 引导
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// 引导
		ydButton = (ImageButton) findViewById(R.id.bookshelf_project_image_zy);
		ydButton.setOnClickListener(ydButtonListener);
		sp=getSharedPreferences(YINDAO,MODE_APPEND);
		// The flag defaults to true, so the guide button is made visible until the user taps it
		// once. When the flag is false, the layout's own visibility stays.
		boolean yindao=sp.getBoolean(YINDAO, true);
		if(yindao)
			ydButton.setVisibility(View.VISIBLE);
		// 标签
		addTab();
		// 友盟
		 MobclickAgent.onError(this);
		 UMFeedbackService.enableNewReplyNotification(this,NotificationType.AlertDialog);//enable reply notification
		 // 极光推送
		 JPushInterface.init(getApplicationContext());
		 //书籍信息初始化
		 Utils.initData(getApplicationContext());
	}

	// umeng
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	// 设置按钮引导
	View.OnClickListener ydButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hides the guide and stores false so later launches skip it.
			ydButton.setVisibility(View.GONE);
			sp.edit().putBoolean(YINDAO, false).commit();
		}
	};

	// 添加选项卡
	public void addTab() {
		// The tag strings here must match those in menuCheckedChange, or setCurrentTabByTag will
		// not find the tab.
		mTabHost = getTabHost();
		mTabHost.addTab(mTabHost.newTabSpec("bookshelf")
				.setIndicator("bookshelf")
				.setContent(new Intent(this, BookShelfActivityTest.class)));
		mTabHost.addTab(mTabHost.newTabSpec("bookstown")
				.setIndicator("bookstown")
				.setContent(new Intent(this, BooksTownActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("caldanex").setIndicator("caldanex")
				.setContent(new Intent(this, CaldanexActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("account").setIndicator("account")
				.setContent(new Intent(this, AccountActivity.class)));

		mRadioGroup = (RadioGroup) findViewById(R.id.menu_radioGroup);
		// Only the four ids handled in menuCheckedChange change the tab; any other checked id is
		// ignored.
		mRadioGroup.setOnCheckedChangeListener(menuCheckedChange);
		caldanex = (RadioButton) findViewById(R.id.menu_caldanex);
		bookstown = (RadioButton) findViewById(R.id.menu_bookstown);
		account = (RadioButton) findViewById(R.id.menu_account);

	}

	// 监听
	RadioGroup.OnCheckedChangeListener menuCheckedChange = new RadioGroup.OnCheckedChangeListener() {
		@SuppressLint("ShowToast")
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.menu_bookshelf:
				mTabHost.setCurrentTabByTag("bookshelf");
				break;
			case R.id.menu_bookstown:
				mTabHost.setCurrentTabByTag("bookstown");
				break;
			case R.id.menu_caldanex:
				mTabHost.setCurrentTabByTag("caldanex");
				break;
			case R.id.menu_account:
				mTabHost.setCurrentTabByTag("account");
				break;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false reports every touch that reaches the activity as unhandled.
		return false;
	}

	// 退出确认对话框
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case EXIT_SYTEM:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.exit_sytem_title));
			// Not cancelable, so only the two buttons can close the dialog.
			builder.setMessage(getString(R.string.exit_sytem_content))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.exit_sytem_ensure),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// dismissDialog throws IllegalArgumentException when no dialog
									// with this id was shown through showDialog. The exception is
									// swallowed so that finish still runs.
									try {
										dismissDialog(EXIT_SYTEM);
									} catch (IllegalArgumentException e) {

									}
									finish();
								}
							})
					.setNegativeButton(R.string.exit_sytem_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									try {
										dismissDialog(EXIT_SYTEM);
									} catch (IllegalArgumentException e) {
									}
								}
							});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	// 捕获返回键
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key's down event opens the exit dialog and is reported as handled. Every
		// other event, including the back key's up event, goes to the default dispatch.
		boolean flag = true;
		// 捕获返回键
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			showDialog(EXIT_SYTEM); // 显示对话框
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/** 快捷方式 */

	public void createShortcut() {
		boolean st;
		st = hasShortcut(this);
		// Skips the broadcast when a launcher entry with the app's name already exists. The
		// duplicate extra also asks the launcher not to add a second one.
		if (!st) {
			Intent shortcut = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			// 快捷方式名称
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					getString(R.string.app_name));// 名称
			shortcut.putExtra("duplicate", false); // 不允许重复创建
			// 快捷方式的图标
			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
					.fromContext(this, R.drawable.ic_launcher);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
			// 快捷方式的动作
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			// The shortcut launches SplashActivity rather than this tab host.
			shortcutIntent.setClassName(this, SplashActivity.class.getName());
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			sendBroadcast(shortcut);
		}
	}

	public static boolean hasShortcut(Context cx) {
		boolean result = false;
		// 获取当前应用名称
		String title = cx.getString(R.string.app_name);
		// 按系统版本选择启动器的数据地址
		final String uriStr;
		// API levels below 8 query the older launcher's favorites provider, later ones the
		// launcher2 provider; no other launcher is checked.
		if (Build.VERSION.SDK_INT < 8) {
			uriStr = "content://com.android.launcher.settings/favorites?notify=true";
		} else {
			uriStr = "content://com.android.launcher2.settings/favorites?notify=true";
		}
		final Uri CONTENT_URI = Uri.parse(uriStr);
		final Cursor c = cx.getContentResolver().query(CONTENT_URI, null,
				"title=?", new String[] { title.trim() }, null);
		// Any matching row counts as a shortcut, and a null cursor yields false. Either way the
		// cursor is closed before returning.
		if (c != null && c.getCount() > 0) {
			result = true;
		}
		if (c != null) {
			c.close();
		}
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item is handled; any other item returns false so the default handling
		// applies.
		switch (item.getItemId()) {
		case R.id.settings:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			return true;
		}
		return false;
	}
	
}
