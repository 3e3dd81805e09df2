// Stand-in for the Caldanex SDK's wrapper of the Alipay secure-pay plug-in: the plug-in is not
// installed, and no payment starts.
package com.caldanex.open.http;

import android.content.Context;
import android.os.Handler;

public class Alipay {

	public Alipay(Context context) {
	}

	public boolean detectMobileSP() {
		return false;
	}

	public boolean pay(String orderInfo, Handler callback, int what) {
		return false;
	}
}
