/*
 * Static helpers that create, but do not show, common platform dialogs.
 */
package com.jalnovel.book.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

public class Dialogs {

	public static ProgressDialog getProgressDialog(Context context, String msg) {
		// The dialog is returned without being shown, so the caller must call show() and later
		// dismiss it.
		ProgressDialog mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(msg);
		return mProgressDialog;
	}
	
	/**
	 * 生成单选模式的  AlertDialog
	 * @param context
	 * @param titleId
	 * @param itemsId
	 * @param checkedItem
	 * @param listener
	 */
	public static AlertDialog AlertDialogCreate(Context context, int titleId, int itemsId,
			int checkedItem,
			DialogInterface.OnClickListener listener) {
		final Resources res = context.getResources();
		String title = res.getString(titleId);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		// itemsId names an array resource. checkedItem is the index that starts selected, and -1
		// selects nothing. The listener receives the tapped index, and the dialog does not close
		// on a tap.
		builder.setSingleChoiceItems(itemsId, checkedItem, listener);
		AlertDialog dilog = builder.create();
		return dilog;
	}
}
