/*
 * Two helpers that build Android dialogs and show them at once.
 */
package com.jalnovel.book.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 支付流程中用到的提示框和进度框
 */
public class BaseHelper {

	/**
	 * 显示带图标和"确定"按钮的提示框
	 */
	public static void showDialog(Activity context, String title, String msg, int iconRes) {
		// The OK button still closes the dialog with a null listener, because AlertDialog buttons
		// dismiss by default.
		new AlertDialog.Builder(context).setIcon(iconRes).setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * 显示进度框
	 */
	public static ProgressDialog showProgress(Context context, CharSequence title,
			String message, boolean indeterminate, boolean cancelable) {
		// The dialog is returned already showing. The caller must dismiss it, and when cancelable
		// is false only the caller can.
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
}
