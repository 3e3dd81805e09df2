// Stand-in for the Alipay secure-pay plug-in's helper: the plug-in is not installed and cannot be,
// so the check says so to the user, as the plug-in's helper does, and answers false.
package com.jalnovel.book.alipay;

import android.app.AlertDialog;
import android.content.Context;

public class MobileSecurePayHelper {
	private final Context mContext;

	public MobileSecurePayHelper(Context context) {
		mContext = context;
	}

	public boolean detectMobile_sp() {
		new AlertDialog.Builder(mContext).setMessage("支付宝安全支付服务未安装,无法支付")
				.setPositiveButton(android.R.string.ok, null).show();
		return false;
	}
}
