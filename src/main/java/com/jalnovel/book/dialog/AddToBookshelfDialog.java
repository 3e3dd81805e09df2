package com.jalnovel.book.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.jalnovel.book.activity.R;

/**
 * Asks whether the book being left should go on the shelf. It only reports OK or Cancel through
 * its listener and never closes itself.
 */
public class AddToBookshelfDialog extends Dialog implements View.OnClickListener {
	public AddToBookshelfDialog(Context context) {
		super(context);
	}

	public static interface OnClickListener {
		public void onClickOK(AddToBookshelfDialog instance);

		public void onClickCancel(AddToBookshelfDialog instance);
	}

	private AddToBookshelfDialog.OnClickListener mOnClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, or Android rejects the feature request.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.add_to_bookshelf_dialog);
		findViewById(R.id.add_bookshelf).setOnClickListener(this);
		findViewById(R.id.shelf_dialog_delete_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_bookshelf:
			mOnClickListener.onClickOK(this);
			break;
		default:
			mOnClickListener.onClickCancel(this);
			break;
		}
	}

	public void setOnClickListener(
			AddToBookshelfDialog.OnClickListener pOnClickListener) {
		mOnClickListener = pOnClickListener;
	}
}
