// Stand-in for the Alipay secure-pay plug-in's helper: the plug-in is not installed and cannot be.
package com.jalnovel.book.alipay;

import android.content.Context;

public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Context context) {
	}

	public boolean detectMobile_sp() {
		return false;
	}
}
