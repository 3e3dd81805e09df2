// Stand-in for the UnionPay payment plug-in's UPPayAssistEx. The plug-in is not installed and
// cannot be: startPay answers -1 (plug-in missing) and installing does nothing.
package com.unionpay;

import android.app.Activity;
import android.content.Context;

public class UPPayAssistEx {

	private static final int PLUGIN_NOT_FOUND = -1;

	public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
		return PLUGIN_NOT_FOUND;
	}

	public static void installUPPayPlugin(Context context) {
	}
}
