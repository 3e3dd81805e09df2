package com.jalnovel.book.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * The user agreement: shows the page of extra "url" under extra "title" and returns RESULT_OK
 * with extra "arg" (1 agreed, 0 not agreed; back returns the arg it was given).
 */
public class AgreementActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.page_titlebar_title_txt)).setText(intent.getStringExtra("title"));
		((WebView) findViewById(R.id.webview)).loadUrl(intent.getStringExtra("url"));
		findViewById(R.id.btn_agree_yes).setOnClickListener(this);
		findViewById(R.id.btn_agree_no).setOnClickListener(this);
		setResult(RESULT_OK, new Intent().putExtra("arg", intent.getIntExtra("arg", 0)));
	}

	@Override
	public void onClick(View v) {
		int arg = v.getId() == R.id.btn_agree_yes ? 1 : 0;
		setResult(RESULT_OK, new Intent().putExtra("arg", arg));
		finish();
	}
}
