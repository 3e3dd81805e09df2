package com.jalnovel.book.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;

public class StockActivity extends Activity {

	String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comm_webview);
		url = getIntent().getStringExtra("url");
		WebView webview = (WebView) findViewById(R.id.comm_webview);
		webview.setBackgroundColor(Color.WHITE);
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.getSettings().setJavaScriptEnabled(true);
		// Before KitKat a page script can reach any class through a bridge's getClass(), so the
		// bridge is handed on from KitKat on only, and it offers the page stockPay alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webview.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void stockPay() {
					StockActivity.this.stockPay();
				}
			}, "jsToAndroid");
		}
		webview.loadUrl(url);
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
	
	public void stockPay() {
	}
}
