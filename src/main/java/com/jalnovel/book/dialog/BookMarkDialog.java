/*
 * Provides a shared two-button bookmark dialog. getInstance reuses one static instance as long as
 * the Context is the same object, and otherwise replaces it with a dialog bound to the new
 * Context. The owner wires both buttons to a single listener through setOnClickListener after the
 * dialog is shown, and can store a list index in postion.
 */
package com.jalnovel.book.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.jalnovel.book.activity.R;

public class BookMarkDialog extends Dialog {
	public int postion;
	private BookMarkDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	private BookMarkDialog(Context context, int theme) {
		super(context, theme);
	}

	private BookMarkDialog(Context context) {
		super(context);
	}

	/**
	 * Shared by the calls made with the same Context.
	 */
	private static BookMarkDialog mBookMarkDialog;
	private Context mOwner;

	/**
	 * A call with another Context builds a new dialog bound to it.
	 */
	public static BookMarkDialog getInstance(Context context) {
		// The owner is compared by reference, so two distinct Context objects always give two
		// separate dialogs.
		if (mBookMarkDialog == null || mBookMarkDialog.mOwner != context) {
			mBookMarkDialog = new BookMarkDialog(context);
			mBookMarkDialog.mOwner = context;
		}
		return mBookMarkDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setWindowAnimations(android.R.style.Animation_Dialog);
		// 无标题栏
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		setCanceledOnTouchOutside(true);
		getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
		// The window feature is requested before setContentView, which Android requires.
		setContentView(R.layout.bookmark_dialog);
	}

	/**
	 * findViewById finds these views only after onCreate has set the layout, so call this after
	 * show(). Both buttons share one listener, which must tell them apart by view id.
	 */
	public void setOnClickListener(View.OnClickListener lister) {
		findViewById(R.id.bookmark_open).setOnClickListener(lister);
		findViewById(R.id.bookmark_delete).setOnClickListener(lister);
	}
}
