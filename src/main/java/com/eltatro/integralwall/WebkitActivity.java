/*
 * Loads the page given by the intent's "url" extra in a WebView with JavaScript enabled. The back
 * button and page loading are handed to CloseClickListener and LoadUrlWebViewClient, each built
 * with this activity.
 */
package com.eltatro.integralwall;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.eltatro.integralwall.param.MResource;

/**
 * Shows a page of the wall (the notice, an offer's page) given by the "url" extra.
 */
public class WebkitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires this before setContentView for the title bar to be removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(MResource.getIdByName(this, "layout", "ows_activity_webkit"));
		findViewById(MResource.getIdByName(this, "id", "iv_back")).setOnClickListener(
				new CloseClickListener(this));
		WebView webView = (WebView) findViewById(MResource.getIdByName(this, "id", "wv"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new LoadUrlWebViewClient(this));
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
