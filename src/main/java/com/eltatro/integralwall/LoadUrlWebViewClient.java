/*
 * WebView client that loads every requested URL inside the same WebView, and returns true to mark
 * the navigation as handled.
 */
package com.eltatro.integralwall;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class LoadUrlWebViewClient extends WebViewClient {

    LoadUrlWebViewClient(WebkitActivity activity) {}

    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        webView.loadUrl(url);
        return true;
    }
}
