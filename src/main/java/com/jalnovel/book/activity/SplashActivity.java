/*
 * Shows the launch screen and starts InitService, then moves on to the introduction on first use
 * or to the main bookstore screen. If the app was opened with a URI, that URI is saved to
 * preferences first. When the network is up and the "init" preferences hold a non-negative
 * sleeptime, a Timer ticks each second into mHandler, which shows the countdown and leaves at
 * zero. Otherwise a single 3 s delay is used. The image button skips straight to the bookstore.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.book.BookstoreApplication;
import com.jalnovel.book.entity.ShelfSetting;
import com.jalnovel.book.service.InitService;
import com.jalnovel.book.util.Tools;
import com.jalnovel.book.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	private ImageButton imagebutton;

	private Timer mTimer = null;
	private TextView textTime = null;
	private int displayTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		
		Uri uri = getIntent().getData();
		if (null != uri) {
			// Records that the app was opened with a URI, along with its path and last path
			// segment, in three separate commits.
			SharedPreferences pref = this.getSharedPreferences("openFromExternal", Context.MODE_PRIVATE);
			pref.edit().putInt("isExternal", 1).commit();
			pref.edit().putString("path", uri.getPath()).commit();
			pref.edit().putString("name", uri.getLastPathSegment()).commit();
		}
		
		textTime = (TextView) findViewById(R.id.tv_time);
		imagebutton = (ImageButton) findViewById(R.id.splash_imagebutton);
		if (!Tools.checkNetWorkStatus(this))
			imagebutton.setVisibility(View.GONE);
		imagebutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// mTimer exists only on the countdown path, hence the null check; cancelling it
				// stops later ticks from starting a second screen.
				if (mTimer != null)
					mTimer.cancel();
				Intent mainIntent = new Intent(SplashActivity.this,
						ShiYouBookstoreActivity.class);
				SplashActivity.this.startActivity(mainIntent);
				SplashActivity.this.finish();
			}
		});
		
		SharedPreferences mSharedPreferences = this.getSharedPreferences(
				"setting", Context.MODE_PRIVATE);
		boolean isfristlaunch = mSharedPreferences.getBoolean("isfristlaunch",
				true);
		// From the second launch on, a cached launch image replaces the default one if the file
		// exists and decodes; the first launch only records the flag.
		if (!isfristlaunch) {
			String bg_launcher_dir = BookstoreApplication.cacheDirPath;
			File file = new File(bg_launcher_dir, "bg_launcher_content.png");
			if (file.exists()) {
				ImageView img = (ImageView) findViewById(R.id.img_on_load);
					Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (bm != null)
						img.setImageBitmap(bm);
			}
		} else {
			mSharedPreferences.edit().putBoolean("isfristlaunch", false)
					.commit();
		}

		// 启动服务
		Intent service = new Intent(getBaseContext(), InitService.class);
		this.startService(service);

		SharedPreferences sp = this.getSharedPreferences("init",
				Context.MODE_PRIVATE);
		// -1 when no value was saved, which selects the fixed 3 s path below.
		displayTime = sp.getInt("sleeptime", -1);
		// without network or a countdown, leave the splash after 3s
		if (!Utils.checkNetWorkStatus(this) || displayTime < 0) {
			imagebutton.setVisibility(View.GONE);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Intent mainIntent = null;
					if (firstUse()) {
						mainIntent = new Intent(SplashActivity.this,
								IntroductionActivity.class);
					} else {
						mainIntent = new Intent(SplashActivity.this,
								ShiYouBookstoreActivity.class);
					}
					SplashActivity.this.startActivity(mainIntent);
					SplashActivity.this.finish();
				}
			}, 3000);
		} else {
			mTimer = new Timer();
			// A TimerTask runs on the Timer's own thread, so each tick goes through mHandler to
			// update the TextView on the main thread; the first tick fires at once.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(0);
				}
			}, 0, 1000);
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

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Example: sleeptime 3 shows 3, 2 and 1 at 0 s, 1 s and 2 s, and the tick at 3 s opens
			// the next screen; sleeptime 0 leaves on the first tick.
			if (displayTime > 0) {
				textTime.setText(displayTime + "");
				displayTime--;
			} else {
				Intent mainIntent = null;
				if (firstUse()) {
					mainIntent = new Intent(SplashActivity.this,
							IntroductionActivity.class);
				} else {
					mainIntent = new Intent(SplashActivity.this,
							ShiYouBookstoreActivity.class);
				}
				mTimer.cancel();
				SplashActivity.this.startActivity(mainIntent);
				SplashActivity.this.finish();
			}
		}
	};

	/**
	 * Returns the stored flag, true when unset, and then always stores false, so only the first
	 * call across launches returns true; both timed exits call it, the skip button does not.
	 */
	private boolean firstUse() {
		ShelfSetting mShelfSetting = ShelfSetting.getInstance();
		SharedPreferences mSharedPreferences = getSharedPreferences(
				mShelfSetting.FIRSTUSE, MODE_PRIVATE);
		boolean firstUse = mSharedPreferences.getBoolean(
				mShelfSetting.FIRSTUSE, true);
		mSharedPreferences.edit().remove(mShelfSetting.FIRSTUSE)
				.putBoolean(mShelfSetting.FIRSTUSE, false).commit();
		return firstUse;
	}
}
