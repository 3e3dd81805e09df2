/*
 * Shows a delete-book confirmation for a Bookinfo with an option to also delete the file. The
 * caller shows the dialog, passes the book and its list position through setData, and registers a
 * listener. On OK or Cancel the listener receives this instance and reads bookinfo, position and
 * isDeleteFile to act on the choice.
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
import com.jalnovel.book.entity.Bookinfo;

public class DeleteBookDialog extends Dialog implements View.OnClickListener {
	public DeleteBookDialog(Context context) {
		super(context);
	}

	/**
	 * bookinfo and position are public so that the listener can find the book and its list slot,
	 * for example to remove that item from an adapter.
	 */
	public Bookinfo bookinfo;
	public int position;

	public static interface OnClickListener {
		public void onClickOK(DeleteBookDialog instance);

		public void onClickCancel(DeleteBookDialog instance);
	}

	private DeleteBookDialog.OnClickListener mOnClickListener;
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
		// The label next to the checkbox toggles it, so either view changes the same setting.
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
			// Neither button closes the dialog, so the listener has to dismiss it.
			// mOnClickListener must have been set before these taps arrive.
			mOnClickListener.onClickOK(this);
			break;

		case R.id.shelf_dialog_delete_cancel:
			mOnClickListener.onClickCancel(this);
			break;
		}
	}

	/**
	 * Gives the checkbox state at the moment of the call, so the listener should read it inside
	 * onClickOK.
	 */
	public boolean isDeleteFile() {
		return mCheckBox.isChecked();
	}

	/**
	 * Call after the dialog has been shown. mTextView is null until onCreate runs. The box starts
	 * unticked for each book, as the dialog is reused.
	 */
	public void setData(Bookinfo bookinfo, int position) {
		mTextView.setText(bookinfo.name);
		mCheckBox.setChecked(false);
		this.bookinfo = bookinfo;
		this.position = position;
	}

	/**
	 * A single listener handles both buttons, and a later call replaces the earlier listener.
	 */
	public void setOnClickListener(
			DeleteBookDialog.OnClickListener pOnClickListener) {
		mOnClickListener = pOnClickListener;
	}

}
