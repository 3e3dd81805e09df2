/*
 * Shows a delete-book confirmation with the book's name and a checkbox for also deleting the file.
 * setData fills in the name and book id, and the OK and Cancel taps go to a listener registered
 * with setOnClickListener. The listener receives this dialog, so it can read bookId and
 * isDeleteFile itself.
 */
package com.jalnovel.book.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalnovel.book.activity.R;

public class CaldanexDeleteBookDialog extends Dialog implements View.OnClickListener {
	public CaldanexDeleteBookDialog(Context context) {
		super(context);
	}

	/**
	 * Set by setData so that the listener can tell which book to delete.
	 */
	public int bookId;

	public static interface OnClickListener {
		public void onClickOK(CaldanexDeleteBookDialog instance);

		public void onClickCancel(CaldanexDeleteBookDialog instance);
	}

	private CaldanexDeleteBookDialog.OnClickListener mOnClickListener;
	private CheckBox mCheckBox;
	private TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setWindowAnimations(android.R.style.Animation_Dialog);
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.delete_book_dialog);
		// The label next to the checkbox toggles it, so tapping the text works like tapping the
		// box.
		findViewById(R.id.shelf_dialog_delete_file_text).setOnClickListener(
				this);
		findViewById(R.id.shelf_dialog_delete_ok).setOnClickListener(this);
		findViewById(R.id.shelf_dialog_delete_cancel).setOnClickListener(this);
		mCheckBox = (CheckBox) this
				.findViewById(R.id.shelf_dialog_delete_file_checkbox);
		mTextView = (TextView) this
				.findViewById(R.id.shelf_dialog_delete_bookname);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shelf_dialog_delete_file_text:
			mCheckBox.setChecked(!mCheckBox.isChecked());
			break;
		case R.id.shelf_dialog_delete_ok:
			// The dialog does not dismiss itself, so the listener decides whether to close it.
			// setOnClickListener must have been called before the user can tap here.
			mOnClickListener.onClickOK(this);
			break;

		case R.id.shelf_dialog_delete_cancel:
			mOnClickListener.onClickCancel(this);
			break;
		}
	}

	/**
	 * Reads the checkbox as it is at the moment of the call, so the listener should ask from
	 * inside onClickOK.
	 */
	public boolean isDeleteFile() {
		return mCheckBox.isChecked();
	}

	/**
	 * The views exist only after onCreate, so call this after show(). The checkbox is cleared so
	 * that a choice made for an earlier book does not carry over.
	 */
	public void setData(String bookName, int bookId) {
		mTextView.setText(bookName);
		mCheckBox.setChecked(false);
		this.bookId = bookId;
	}

	public void setOnClickListener(
			CaldanexDeleteBookDialog.OnClickListener pOnClickListener) {
		mOnClickListener = pOnClickListener;
	}

}
