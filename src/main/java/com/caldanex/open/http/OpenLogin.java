/*
 * Runs an OAuth2 implicit-grant login for one of two providers in a full-screen WebView dialog,
 * then fetches the signed-in user's profile as JSON. Sina() or QQ() builds the authorize URL from
 * the shared constants, checks the INTERNET permission and shows a LoginDialog tagged "sina" or
 * "qq". When the WebView reaches a URL starting with APP_CALLBACK, the dialog parses that URL,
 * calls the matching profile helper and dismisses itself. The qq path must fetch an openid before
 * it can ask for the profile. The dialog, its toasts and the helpers all read the context from a
 * static field, so each dialog uses the context of the most recently constructed OpenLogin.
 */
package com.caldanex.open.http;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.caldanex.open.model.CaldanexException;
import com.caldanex.open.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OpenLogin {
	
	/**
	 * Redirect URI sent to both providers; any page load whose URL starts with this prefix is
	 * taken as the end of login and is intercepted rather than shown.
	 */
	private static final String APP_CALLBACK = "http://www.callback.example/";
	/**
	 * response_type "token" asks for the OAuth2 implicit grant, so the access token comes back in
	 * the redirect URL itself, with no code exchange.
	 */
	private static final String RES_TYPE = "token";
	private static final String DISPLAY = "mobile";
	
	private static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	private static final String SINA_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";
	private static final String URL_SINA_GET_USER_INFO = "https://api.weibo.com/2/users/show.json";
	
	private static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";
	private static final String QQ_AUTHORIZE = "https://graph.qq.com/oauth2.0/authorize";
	private static final String QQ_OPENID = "https://graph.z.qq.com/moc2/me";
	private static final String URL_QQ_GET_USER_INFO = "https://graph.qq.com/user/get_user_info";
	
	/**
	 * Static so that the static nested LoginDialog and the static helper methods can reach it
	 * without an OpenLogin instance.
	 */
	private static Context mContext;
	
	/**
	 * Each construction overwrites the shared static context for every later dialog and toast.
	 */
	public OpenLogin(Context context){
		mContext = context;
	}
	
	/**
	 * The INTERNET permission is checked before the dialog opens. Without it a CaldanexException is
	 * thrown and nothing is shown.
	 */
	public void Sina() throws CaldanexException{
		Map<String,String> paramsMap = new HashMap<String,String>();
		paramsMap.put("client_id", SINA_APP_KEY);
		paramsMap.put("response_type",RES_TYPE);
		paramsMap.put("redirect_uri", APP_CALLBACK);
		paramsMap.put("display",DISPLAY);
		// HashMap gives no fixed parameter order, so the order in the query string can vary; the
		// providers read parameters by name.
		String url = SINA_AUTHORIZE + "?" + Util.encodeUrl(paramsMap);

		if(mContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) !=
				PackageManager.PERMISSION_GRANTED){
			throw new CaldanexException(
					"Application requires permission to access the Internet");
		}
		
		new LoginDialog(url,"sina").show();	
	}
	
	/**
	 * Same flow as Sina(), plus scope get_user_info, which grants access to the profile API that
	 * getQQUserInfo later calls.
	 */
	public void QQ() throws CaldanexException{
		Map<String,String> paramsMap = new HashMap<String,String>();
		paramsMap.put("client_id", QQ_APP_KEY);
		paramsMap.put("response_type",RES_TYPE);
		paramsMap.put("redirect_uri", APP_CALLBACK);
		paramsMap.put("display",DISPLAY);
		paramsMap.put("scope", "get_user_info");
		String url = QQ_AUTHORIZE + "?" + Util.encodeUrl(paramsMap);

		if(mContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) !=
				PackageManager.PERMISSION_GRANTED){
			throw new CaldanexException(
					"Application requires permission to access the Internet");
		}
		
		new LoginDialog(url,"qq").show();
	}
	
	/**
	 * Sends the access token, the app key as oauth_consumer_key, and the openid as a GET request.
	 * It returns the parsed JSON, or null when Util.stringToJSONObject throws CaldanexException,
	 * after printing the stack trace.
	 */
	private static JSONObject getQQUserInfo(String access_token ,String openid){
		JSONObject json = null;
		Map<String,String> params = new HashMap<String,String>();
		params.put("access_token", access_token);//用户调用access_token接口获取授权后的access_token
		params.put("oauth_consumer_key", QQ_APP_KEY);//申请QQ登录成功后，分配给应用的appid
		params.put("openid", openid);
		String url = URL_QQ_GET_USER_INFO + "?" + Util.encodeUrl(params);
		try {
			json = Util.stringToJSONObject(NetHelpers.request(url, "GET", null));
		} catch (CaldanexException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * The openid endpoint answers with URL-encoded key/value pairs, so the body is decoded into a
	 * Bundle; getString returns null if no "openid" key is present.
	 */
	private static String getQQOpenId(String access_token){
		String url = QQ_OPENID + "?access_token=" + access_token;
		Bundle values = Util.decodeUrl(NetHelpers.request(url, "GET", null));
		String openid = values.getString("openid");
		
		return openid;
	}
	
	/**
	 * The profile request needs the app key as "source" together with the token and the uid from
	 * the redirect. It returns null when parsing throws CaldanexException, just as getQQUserInfo
	 * does.
	 */
	private static JSONObject getSinaUserInfo(String access_token ,String uid){
		JSONObject json = null;
		Map<String,String> params = new HashMap<String,String>();
		params.put("source", SINA_APP_KEY);
		params.put("access_token", access_token);
		params.put("uid", uid);
		String url = URL_SINA_GET_USER_INFO + "?" + Util.encodeUrl(params);
		try {
			json = Util.stringToJSONObject(NetHelpers.request(url, "GET", null));
		} catch (CaldanexException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	

	/**
	 * Full-screen dialog that hosts the login page; mType picks which branch of handleRedirectUrl
	 * reads the callback parameters.
	 */
	private static class LoginDialog extends Dialog {
		private String mUrl;
		private String mType;
		
		private ProgressDialog mSpinner;
		private WebView mWebView;
		private RelativeLayout mContent;
		
		public LoginDialog(String url,String type){
			super(mContext,android.R.style.Theme_Black_NoTitleBar);//生成全屏对话框
			mUrl = url;
			mType = type;
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// The spinner is shown at the start of each page load and hidden again in
			// onPageFinished.
			mSpinner = new ProgressDialog(getContext());
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// mContent must exist before initWebView runs, because initWebView adds the WebView
			// into it.
			mContent = new RelativeLayout(getContext());
			
			initWebView();
			addContentView(mContent, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT));
		}
		
		@SuppressLint("SetJavaScriptEnabled")
		private void initWebView(){
			mWebView = new WebView(getContext());
			// An initial scale of 100 shows the page at 100% zoom instead of the WebView's default
			// overview scale.
			mWebView.setInitialScale(100);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setHorizontalScrollBarEnabled(false);
			
			WebSettings webSettings = mWebView.getSettings();
			//设置支持JS脚本
			webSettings.setJavaScriptEnabled(true);
			
			mWebView.setWebViewClient(new LoginWebViewClient());
			mWebView.setWebChromeClient(new WebChromeClient());
			// Loading starts before the view is attached, so the client set just above already
			// receives the first page's callbacks.
			mWebView.loadUrl(mUrl);
			mWebView.setFocusable(true);
			mWebView.requestFocus();
			mWebView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			
			RelativeLayout.LayoutParams  lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			mContent.addView(mWebView,lp);
		}
		
		/**
		 * Both shouldOverrideUrlLoading and onPageStarted look for the callback prefix, so it is
		 * caught however the WebView reaches that URL.
		 */
		private class LoginWebViewClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith(APP_CALLBACK)) {
					handleRedirectUrl(view, url);
					//用户登录成功后需关闭WebView对话框
					LoginDialog.this.dismiss();
				}
				// Returning false lets the WebView load the URL itself; for callback URLs,
				// onPageStarted then stops that load.
				return false;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				//用户登录失败后需关闭WebView对话框
				Toast.makeText(mContext, "Auth error : " + description, Toast.LENGTH_LONG).show();
				LoginDialog.this.dismiss();
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// shouldOverrideUrlLoading is not called for loads started by loadUrl, so the
				// callback must also be caught here.
				if(url.startsWith(APP_CALLBACK)){
					handleRedirectUrl(view, url);
					// Stopping the load keeps the callback address from ever rendering in the
					// dialog.
					view.stopLoading();
					LoginDialog.this.dismiss();
					// Returning early skips spinner.show, so no spinner is left open over the
					// dismissed dialog.
					return;
				}
				super.onPageStarted(view, url, favicon);
				mSpinner.show();
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mSpinner.dismiss();
				mContent.setBackgroundColor(Color.TRANSPARENT);
				mWebView.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Parses the callback URL's parameters into a Bundle and dispatches on mType. The fetched
		 * profile is only printed to standard output and is not returned to any caller.
		 */
		private void handleRedirectUrl(WebView view,String url){
			Bundle values = Util.parseUrl(url);
			JSONObject userInfo = null;
			if(mType.equals("sina")){
				String error = values.getString("error");
				String error_code = values.getString("error_code");
				// Only a callback with neither error nor error_code counts as success.
				// access_token and uid are then read from the same parameters.
				if(error == null && error_code == null){
					userInfo = getSinaUserInfo(values.getString("access_token"),	//OAuth2.0 access token
							values.getString("uid"));	//微博用户ID
					System.out.println("userInfo: " + userInfo);
				}else if(!"access_denied".equals(error)){
					Toast.makeText(mContext, "Auth exception : " + (error != null ? error : error_code), Toast.LENGTH_LONG).show();
				}
			}else if(mType.equals("qq")){
				// The token is passed to getQQOpenId first because the profile request needs the
				// returned openid together with the token.
				String access_token = values.getString("access_token");
				userInfo = getQQUserInfo(access_token,
						getQQOpenId(access_token));
				System.out.println("userInfo: " + userInfo);
			}
		}
	}
 
}
