// Stand-in for the JPush SDK's JPushInterface: the push service is not rebuilt, so init registers
// nothing; the action and extra names are those the SDK's broadcasts carry.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static void init(Context context) {
	}
}
