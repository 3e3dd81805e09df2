// Stand-in for the Umeng analytics SDK's MobclickAgent: the members the app calls, recording
// nothing and sending nothing (the analytics service is not rebuilt).
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}
}
