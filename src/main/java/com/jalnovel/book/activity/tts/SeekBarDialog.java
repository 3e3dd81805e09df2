/*
 * Wraps a layout with one SeekBar and one value TextView. The views are found in the constructor,
 * so every setter works before show. The readout is not tied to the bar: a caller sets the
 * progress and the max, and updates the text itself, for example from the listener it registers.
 */
package com.jalnovel.book.activity.tts;

import android.app.Dialog;
import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnovel.book.activity.R;

/**
 * A titled dialog with one seek bar and a readout of its value.
 */
public class SeekBarDialog extends Dialog {
	private SeekBar mSeekBar;
	private TextView mValueText;

	public SeekBarDialog(Context context) {
		super(context);
		setContentView(R.layout.preference_dialog_seekbar);
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mValueText = (TextView) findViewById(R.id.seekbar_value);
	}

	public void setCurValue(int value) {
		mValueText.setText(String.valueOf(value));
	}

	public void setProgress(int progress) {
		mSeekBar.setProgress(progress);
	}

	public void setMaxProgress(int max) {
		mSeekBar.setMax(max);
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		mSeekBar.setOnSeekBarChangeListener(listener);
	}
}
