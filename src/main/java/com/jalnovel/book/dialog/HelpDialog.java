/*
 * Shows a help dialog whose layout holds four actionable entries. The caller shows the dialog and
 * then passes one listener that handles all four, telling them apart by view id.
 */
package com.jalnovel.book.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.jalnovel.book.activity.R;

public class HelpDialog extends Dialog {

	public HelpDialog(Context context) {
		// This constructor always applies the HelpDialog style, while the others leave the theme
		// to the caller.
		super(context, R.style.HelpDialog);
	}

	public HelpDialog(Context context, int theme) {
		super(context, theme);

	}

	public HelpDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.read_setting_help);
		setContentView(R.layout.help_dialog);

	}

	/**
	 * The views exist only after onCreate has set the layout, so call this after show(). Each of
	 * the four entries gets the same listener.
	 */
	public void setOnClickListener(View.OnClickListener mOnClickListener) {
		findViewById(R.id.read_help_download_tts)
				.setOnClickListener(mOnClickListener);
		findViewById(R.id.read_setting_help_install_tts)
				.setOnClickListener(mOnClickListener);
		findViewById(R.id.read_setting_help_download_resource)
				.setOnClickListener(mOnClickListener);
		findViewById(R.id.read_setting_help_install_resource)
				.setOnClickListener(mOnClickListener);
	}

}
