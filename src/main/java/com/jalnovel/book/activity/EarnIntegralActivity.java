/*
 * Shows the user's point and currency balances and turns points earned on two offer walls into
 * server-side currency. The balance is loaded on a background thread and handed to the Handler
 * `mHander`, which owns every view update; later credits reach it the same way as
 * UPDATE_RUIDU_MONEY messages that add to `ruiduSum`. Points from the OWSWallInterface wall are
 * read in onResume, and points from OffersManager arrive through onPointsChanged. In each case a
 * positive amount starts a `run_add_points` credit request and asks that wall to deduct the same
 * amount, so the points are not counted twice.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.eltatro.integralwall.OWSWallInterface;
import com.eltatro.integralwall.WallType;
import com.eltatro.integralwall.callback.PointCallback;
import com.eltatro.integralwall.callback.ReducePointCallback;
import com.jalnovel.book.activity.bw.OffersManager;
import com.jalnovel.book.activity.bw.PointsChangeListener;
import com.jalnovel.book.api.RssduApi;
import com.jalnovel.book.api.net.BookParameters;
import com.jalnovel.book.entity.UserInfo;
import com.jalnovel.book.util.PayHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EarnIntegralActivity extends Activity implements View.OnClickListener, PointsChangeListener {
	private String TAG = "EarnIntegralActivity";
	private Context mContext;
	private TextView tvTitle;
	private Button btn_wallAdwo, btn_wallBaidu, btn_wall_360;
	private int displayWidth, displayHeight;
	private TextView tv_integralBalance, tv_ruiduBalance;
	
	/**
	 * Last point totals reported by each wall; each is reset to 0 once it has been forwarded for
	 * credit.
	 */
	private int baiduScore = 0;
	private int dj360Score = 0;
	private int adwoScore = 0;
	private int integralSum;
	private int ruiduSum;
	/**
	 * Message codes for `mHander`, each paired with a payload of a specific type: a UserInfo, an
	 * Integer credit, or an Integer amount to deduct.
	 */
	private final static int SHOW_BALANCE = 1;
	private final static int UPDATE_RUIDU_MONEY = 2;
	private final static int CLEAR_360_INTEGRAL = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView adds any content, so this
		// call must stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.earn_integral);
		mContext = this;
		tvTitle = (TextView)findViewById(R.id.page_titlebar_title_txt);
		tvTitle.setText(R.string.earn_integral_title);
		tvTitle.setTextSize(20);
		btn_wall_360 = (Button)findViewById(R.id.btn_integral_wall1);
		btn_wall_360.setOnClickListener(this);
		btn_wallBaidu = (Button)findViewById(R.id.btn_integral_wall2);
		btn_wallBaidu.setOnClickListener(this);
		btn_wallAdwo = (Button)findViewById(R.id.btn_integral_wall3);
		btn_wallAdwo.setOnClickListener(this);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		// Rounds 80% of the screen width to the nearest pixel; for example, 1080 px gives 864 +
		// 0.5 = 864.5, which the cast truncates to 864.
		int btnWidth = (int) (0.8f * displayWidth + 0.5f);
		btn_wall_360.setWidth(btnWidth);
		btn_wallBaidu.setWidth(btnWidth);
		findViewById(R.id.page_titlebar_back_img).setOnClickListener(this);
		findViewById(R.id.earn_ruidu_help).setOnClickListener(this);
		
		tv_integralBalance = (TextView)findViewById(R.id.integral_balance);
		tv_ruiduBalance = (TextView)findViewById(R.id.ruidu_balance);
		
		// From here on, point changes on the OffersManager wall call back into onPointsChanged.
		OffersManager.setPointsChangeListener(this);
		// Fetching the account may involve I/O, so it runs off the UI thread and hands its result
		// back through `mHander`.
		new Thread(run_get_balance).start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// The point query runs on every resume, so points earned while the user was away on a wall
		// are picked up when they return.
		OWSWallInterface.requestUserPoint(this, new PointCallback() {
	   		 @Override
	   		 public void onSucess(String point) {
	   			dj360Score = Integer.parseInt(point);
	   			Log.i(TAG, "360积分："+dj360Score);
	   			// Only a positive total triggers crediting. The deduction is queued right after
	   			// the credit thread starts and does not wait for the credit's result.
	   			if (dj360Score > 0) {
	   				Log.i(TAG, "360增加锐读币："+dj360Score);
	   				showToast("任务完成，锐读币增加"+dj360Score);
					new Thread(new run_add_points(dj360Score)).start();
					mHander.obtainMessage(CLEAR_360_INTEGRAL, dj360Score).sendToTarget();
					dj360Score = 0;
				}
	   		 }
	   		 
	   		 @Override
	   		 public void onFailed(String errorCode) {
	   			Log.i(TAG, "360: "+errorCode);
	   		 }
	   	 });
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		Intent intentStock;
		switch (v.getId()) {
		case R.id.btn_integral_wall1:
			OWSWallInterface.requestOpenOWSWall(this,
					WallType.INTEGRAL_WALL, false);
			break;
		case R.id.btn_integral_wall2:
			OffersManager.showOffers(this);
			break;
		case R.id.btn_integral_wall3:
			break;
		case R.id.earn_ruidu_help:
			intentStock = new Intent(this, StockActivity.class);
			intentStock.putExtra("url", "http://bookstore.example/jifen_help.html");
			startActivity(intentStock);
			break;
		case R.id.page_titlebar_back_img:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Loads the account and posts it as SHOW_BALANCE, even when the result is null, so the handler
	 * can decide between showing the balance and showing the error dialog.
	 */
	Runnable run_get_balance = new Runnable() {
		@Override
		public void run() {
			UserInfo userInfo = AccountActivity.getUserInfo(EarnIntegralActivity.this);
			mHander.obtainMessage(SHOW_BALANCE, userInfo).sendToTarget();
		}
	};
	
	/**
	 * The Handler is created while the activity is being constructed on the UI thread, so
	 * handleMessage runs there and may touch views.
	 */
	Handler mHander = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_BALANCE:
				UserInfo userInfo = (UserInfo) msg.obj;
				if (null != userInfo) {
					// Caches both balances as ints so later credits can be added locally without
					// fetching the account again.
					integralSum = Integer.parseInt(userInfo.scores);
					ruiduSum = Integer.parseInt(userInfo.money);
					tv_integralBalance.setText(getString(R.string.earn_integral_balance)+userInfo.scores);
					tv_ruiduBalance.setText(getString(R.string.earn_ruidu_balance)+userInfo.money);
				} else {
					// When the account cannot be loaded, the user gets a prompt whose confirm
					// button closes the activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(EarnIntegralActivity.this);
					builder.setTitle(R.string.caldanex_prompt);
					builder.setMessage(R.string.earn_fail_get_balance);
					builder.setPositiveButton(R.string.caldanex_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EarnIntegralActivity.this.finish();
						}
					});
					builder.show();
				}
				break;
			case UPDATE_RUIDU_MONEY:
				int addCnt = (Integer)msg.obj;
				// Adds the credit to the cached balance; for example, 50 + 20 shows 70. The points
				// balance shown above is left as it is.
				ruiduSum += addCnt;
				tv_ruiduBalance.setText(getString(R.string.earn_ruidu_balance)+ruiduSum);
				Log.i(TAG, "锐读币增加："+addCnt+"，余额："+ruiduSum);
				break;
				
			case CLEAR_360_INTEGRAL:
				int subScore = (Integer)msg.obj;
		        // Asks the wall to take off exactly the amount that was credited. Both outcomes
		        // are only logged.
		        OWSWallInterface.requestUserReducePoint(mContext, subScore, new ReducePointCallback() {
		            @Override
					public void onSucess(String reducePoint, String currentPoint) {
						Log.i(TAG, "360积分成功清零：reducePoint: " + reducePoint + ", currentPoint: " + currentPoint);
					}
					@Override
					public void onFailed(String errorCode) {
						Log.i(TAG, "360积分清零失败："+errorCode);
					}
		        });
	        	break;
				
			default:
				break;
			}
		};
	};

	@Override
	public void onPointsChanged(int points) {
		baiduScore = points;
		Log.i(TAG, "百度积分："+baiduScore);
		if (baiduScore > 0) {
			Log.i(TAG, "百度增加锐读币："+baiduScore);
			new Thread(new run_add_points(baiduScore)).start();
			// The points are deducted on the wall right away, in parallel with the server credit
			// started just above.
			OffersManager.subPoints(mContext, baiduScore);
			baiduScore = 0;
		}
	}
	
	/**
	 * Sends one credit of `count` units to the server; it runs on a worker thread because it
	 * performs network I/O.
	 */
	class run_add_points implements Runnable {
		private int count;
		
		run_add_points(int cnt) {
			this.count = cnt;
		}
		@Override
		public void run() {
			try {
				JSONObject jsonObject;
				SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
				// Both values fall back to empty strings when no login has been saved.
				String uid = sp.getString("oauth_token", "");
				String phoneudid = sp.getString("uniqid", "");
				
				SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd");
				// The request key is the MD5 of the device id followed by today's date as
				// yyyyMMdd, lowercased, so it changes every day.
				String key = phoneudid + format1.format(new Date());
				key = PayHandler.md5Pro(key).toLowerCase();
				
				RssduApi request = RssduApi.getInstance();
				BookParameters params = new BookParameters();
				params.add("oauth_token", uid);
				params.add("score", ""+count);
				params.add("phoneudid", phoneudid);
				params.add("key", key);
				
				jsonObject = request.addRuiduMoney(EarnIntegralActivity.this, params);
				// Only state 1 updates the shown balance; any other state is ignored without a
				// message.
				if (jsonObject.getInt("state") == 1) {
					Log.i(TAG, "msg: "+jsonObject.getString("msg"));
					mHander.obtainMessage(UPDATE_RUIDU_MONEY, count).sendToTarget();
				}

			} catch (IOException e) {
				// Network and parse errors are only printed, so the shown balance simply does not
				// change.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Posts to the UI thread so it can be called from wall callbacks running on any thread.
	 */
	public void showToast(final String content) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void showText(final String content) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

}
