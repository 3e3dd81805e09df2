// Stand-in for the Alipay secure-pay plug-in's payer: with no plug-in no payment starts, so pay
// answers false and no result is ever posted.
package com.jalnovel.book.alipay;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		return false;
	}
}
