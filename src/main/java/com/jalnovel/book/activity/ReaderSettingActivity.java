/*
 * Shows the reader's display and text-to-speech settings and saves each change as soon as the user
 * makes it. Every method opens the same SharedPreferences file, using the name and mode held by
 * the ReaderSetting singleton, so values written here are the ones read back on the next launch.
 * onCreate fills the toggles and value labels from stored values or defaults. Row taps go through
 * onClick. Choice rows open single-choice dialogs that store an index, and some also store a
 * matching value. Speed and volume go through a shared slider dialog, and toggle changes are
 * written by onCheckedChanged.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalnovel.book.activity.tts.SeekBarDialog;
import com.jalnovel.book.activity.tts.TtsPreferenceActivity;
import com.jalnovel.book.entity.ReaderSetting;
import com.umeng.analytics.MobclickAgent;

public class ReaderSettingActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "ReaderSettingActivity";

	/**
	 * Speed, volume and music labels are kept as fields because tts_speed and tts_volume hand them
	 * to tts_dialog long after onCreate has looked them up.
	 */
	private TextView tts_speed_value, tts_volume_value, tts_music_value;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, otherwise those lookups
		// return null.
		setContentView(R.layout.read_bookreader_setting);

		// Every row shares this activity as its listener, and onClick tells the rows apart by view
		// id.
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.page_read_setting_time).setOnClickListener(this);
		findViewById(R.id.page_read_setting_progress).setOnClickListener(this);
		findViewById(R.id.page_read_setting_interval).setOnClickListener(this);
		findViewById(R.id.page_read_setting_style).setOnClickListener(this);
		findViewById(R.id.page_read_setting_screenoff).setOnClickListener(this);
		
		findViewById(R.id.page_read_setting_tts_role).setOnClickListener(this);
		findViewById(R.id.page_read_setting_tts_speed).setOnClickListener(this);
		findViewById(R.id.page_read_setting_tts_volume).setOnClickListener(this);
		findViewById(R.id.page_read_setting_tts_music).setOnClickListener(this);

		// Defaults apply only when a key is absent. The three display flags default to true, the
		// move mode to index 1 and the screen-off choice to index 4.
		ReaderSetting mReaderSetting = ReaderSetting.getInstance();
		SharedPreferences mSharedPreferences = this.getSharedPreferences(
				mReaderSetting.READERSETTING, mReaderSetting.READERSETTING_MODE);
		boolean show_statusbar = mSharedPreferences.getBoolean(
				mReaderSetting.SHOW_STATUSBAR, true);
		boolean show_readerprogress = mSharedPreferences.getBoolean(
				mReaderSetting.SHOW_READERPROGRESS, true);
		boolean show_paragraph = mSharedPreferences.getBoolean(
				mReaderSetting.SHOW_PARAGRAPH, true);
		int moveMode = mSharedPreferences.getInt(
				mReaderSetting.MOVEMODE, 1);
		
		int screenoff_index = mSharedPreferences.getInt(
				mReaderSetting.SCREENOFF_INDEX, 4);

		// setChecked runs before the listener is attached, so loading the stored state does not
		// fire onCheckedChanged or write anything back.
		ToggleButton mToggleButton = (ToggleButton) this
				.findViewById(R.id.page_setting_is_time);
		mToggleButton.setChecked(show_statusbar);
		mToggleButton.setOnCheckedChangeListener(this);
		mToggleButton = (ToggleButton) this
				.findViewById(R.id.page_setting_is_can_progress);
		mToggleButton.setChecked(show_readerprogress);
		mToggleButton.setOnCheckedChangeListener(this);

		mToggleButton = (ToggleButton) this
				.findViewById(R.id.page_setting_is_can_interval);
		mToggleButton.setChecked(show_paragraph);
		mToggleButton.setOnCheckedChangeListener(this);

		// The stored move mode is used directly as an array index, so it must stay within the
		// movemethod array. The default 1 shows the array's second entry.
		String[] strs = getResources().getStringArray(R.array.movemethod);
		TextView mTextView = (TextView) findViewById(R.id.mPageStyleText);
		mTextView.setText(strs[moveMode]);
		
		// With no stored value, index 4 selects the fifth screenoff entry for the label.
		strs = getResources().getStringArray(R.array.screenoff);
		mTextView = (TextView) findViewById(R.id.mScreenTimeText);
		mTextView.setText(strs[screenoff_index]);
		
		findViewById(R.id.page_read_setting_TTmanger).setOnClickListener(this);
		
		String[] entries_tts_role = getResources().getStringArray(
				R.array.preference_entries_tts_role);
		// The label comes from the stored index, not from the stored role value string. With no
		// index stored, the first entry is shown.
		int default_role_index = mSharedPreferences.getInt(
				getString(R.string.preference_key_tts_role_index), 0);
		String tts_role =entries_tts_role[default_role_index];
		TextView tts_role_tv= (TextView) findViewById(R.id.tts_role_value);
		tts_role_tv.setText(tts_role);
		
		// Speed and volume are plain ints on a 0 to 100 scale, the maximum set in tts_dialog, and
		// both default to 50.
		int sppend_value=mSharedPreferences.getInt(
				getString(R.string.preference_key_tts_speed), 50);
		tts_speed_value= (TextView) findViewById(R.id.tts_speed_value);
		tts_speed_value.setText(sppend_value+"");
		
		int volume_value=mSharedPreferences.getInt(
				getString(R.string.preference_key_tts_volume), 50);
		tts_volume_value=(TextView) findViewById(R.id.tts_volume_value);
		tts_volume_value.setText(volume_value+"");
		
		String[] tts_music_values = getResources().getStringArray(
				R.array.preference_entries_tts_music);
		// The fallback index is parsed from a string resource, so that resource has to hold a
		// decimal integer that is a valid index into the music entries.
		int music_index = mSharedPreferences.getInt(
				getString(R.string.preference_key_tts_music_index),
				Integer.parseInt(getString(R.string.preference_default_tts_music)));
		tts_music_value= (TextView) findViewById(R.id.tts_music_value);
		tts_music_value.setText(tts_music_values[music_index]);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this); // 统计时长
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this); // 统计时长
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		final ReaderSetting mReaderSetting = ReaderSetting.getInstance();
		SharedPreferences mSharedPreferences = this.getSharedPreferences(
				mReaderSetting.READERSETTING, mReaderSetting.READERSETTING_MODE);
		// A fresh editor is made on each click and captured by the dialog listeners, so a choice
		// is written only when an item is actually picked.
		final SharedPreferences.Editor editor = mSharedPreferences.edit();
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		// Tapping the whole row flips its toggle. toggle() fires onCheckedChanged, which does the
		// saving, so nothing is written here.
		case R.id.page_read_setting_time:
			ToggleButton toggleButton = (ToggleButton) findViewById(R.id.page_setting_is_time);
			toggleButton.toggle();
			break;
		case R.id.page_read_setting_progress:
			toggleButton = (ToggleButton) findViewById(R.id.page_setting_is_can_progress);
			toggleButton.toggle();
			break;
		case R.id.page_read_setting_interval:
			toggleButton = (ToggleButton) findViewById(R.id.page_setting_is_can_interval);
			toggleButton.toggle();
			break;
		case R.id.page_read_setting_style:
			// The stored mode preselects the matching item in the dialog.
			int moveMode = mSharedPreferences.getInt(
					mReaderSetting.MOVEMODE, 1);
			final TextView tv = (TextView) findViewById(R.id.mPageStyleText);
			final String[] movemethods = getResources().getStringArray(R.array.movemethod);
		
			// 自定义对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.more_setting_way);

			builder.setSingleChoiceItems(movemethods, moveMode,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							tv.setText(movemethods[which]);
							dialog.dismiss();
							// In a single edit the later putInt replaces the pending removal, so
							// the key ends up holding which.
							editor.remove(mReaderSetting.MOVEMODE)
							.putInt(mReaderSetting.MOVEMODE, which).commit();
						}
					});
			AlertDialog alert = builder.create();
			String msg = this.getResources().getString(
					R.string.shelf_dialog_btn_cancel);
			// This extra button only dismisses the dialog and leaves the stored value unchanged.
			alert.setButton(msg, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alert.show();
			break;
		case R.id.page_read_setting_screenoff:
			int screenoff = mSharedPreferences.getInt(
					mReaderSetting.SCREENOFF_INDEX, 4);
			final TextView tv2 = (TextView) findViewById(R.id.mScreenTimeText);
			final String[] screenoffs = getResources().getStringArray(R.array.screenoff);
			// screenoff_value runs parallel to screenoff, so one index picks both the label text
			// and the numeric timeout.
			final String[] screenoffs_value = getResources().getStringArray(R.array.screenoff_value);
			// 自定义对话框
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle(R.string.more_setting_screenoff);

			mBuilder.setSingleChoiceItems(screenoffs, screenoff,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							tv2.setText(screenoffs[which]);
							dialog.dismiss();
							// Both the timeout and its index are stored. The index drives the
							// label and preselection next time, and the timeout is the value that
							// gets applied.
							int screen_off_timeout=Integer.parseInt(screenoffs_value[which]);
							editor
							.putInt(mReaderSetting.SCREENOFF, screen_off_timeout)
							.commit();
							editor.putInt(mReaderSetting.SCREENOFF_INDEX, which).commit();
							try {
								// Settings.System.SCREEN_OFF_TIMEOUT is the device-wide timeout in
								// milliseconds, so this changes the timeout for the whole device,
								// not just the reader.
								Settings.System.putInt(getContentResolver(),
										Settings.System.SCREEN_OFF_TIMEOUT, screen_off_timeout);
							} catch (NumberFormatException e) {
								Log.i(TAG, "could not persist screen timeout setting", e);
							}
						}
					});
			AlertDialog mAlert = mBuilder.create();
			String msg2 = this.getResources().getString(
					R.string.shelf_dialog_btn_cancel);
			mAlert.setButton(msg2, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			mAlert.show();
			break;
		case R.id.page_read_setting_TTmanger:
			// Any exception from starting the TTS preference screen is printed and swallowed, so
			// this screen stays open if the launch fails.
			try {
			startActivity(new Intent(ReaderSettingActivity.this, TtsPreferenceActivity.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.page_read_setting_tts_role:
			tts_role();
			break;
		case R.id.page_read_setting_tts_speed:
			tts_speed();
			break;
		case R.id.page_read_setting_tts_volume:
			tts_volume();
			break;
		case R.id.page_read_setting_tts_music:
			tts_music();
			break;
		default:
			break;
		}

	}
	
	/**
	 * Keeps role state under two keys: the index for the label and preselection, and the value
	 * string from the parallel values array. For example, picking item 2 stores entry value 2
	 * under the role key and 2 under the index key.
	 */
	public void tts_role(){
		ReaderSetting mReaderSetting = ReaderSetting.getInstance();
		SharedPreferences mSharedPreferences = this.getSharedPreferences(
				mReaderSetting.READERSETTING, mReaderSetting.READERSETTING_MODE);
		final SharedPreferences.Editor editor = mSharedPreferences.edit();
		
		final TextView tv2 = (TextView) findViewById(R.id.tts_role_value);
		
		String[] entries_tts_role = getResources().getStringArray(
				R.array.preference_entries_tts_role);
		final String[] preference_values_tts_role = getResources().getStringArray(
				R.array.preference_values_tts_role);
		int default_role_index = mSharedPreferences.getInt(
				getString(R.string.preference_key_tts_role_index), 0);
		// 自定义对话框
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
		mBuilder.setTitle(R.string.preference_dialog_title_tts_role);
		// A final alias lets the anonymous listener read the entries array.
		final String[] entries_tts_role_ = entries_tts_role;
		mBuilder.setSingleChoiceItems(entries_tts_role, default_role_index,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv2.setText(entries_tts_role_[which]);
						// The value and the index are committed one after the other. Each commit
						// is written before the dialog closes.
						editor.putString(getString(R.string.preference_key_tts_role),preference_values_tts_role[which]).commit();
						editor.putInt(getString(R.string.preference_key_tts_role_index), which)
								.commit();
						dialog.dismiss();
					}
				});
		AlertDialog mAlert = mBuilder.create();
		String msg2 = this.getResources().getString(
				R.string.shelf_dialog_btn_cancel);
		mAlert.setButton(msg2, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mAlert.show();
	}
	
	/**
	 * Speed and volume share tts_dialog and differ only in the preference key, the dialog title
	 * and the label to update.
	 */
	public void tts_speed(){
		tts_dialog(getString(R.string.preference_key_tts_speed) ,getString(R.string.preference_dialog_title_tts_speed),tts_speed_value);
	}
	
	public void tts_volume(){
		tts_dialog(getString(R.string.preference_key_tts_volume) ,getString(R.string.preference_dialog_title_tts_volume),tts_volume_value);
	}

	/**
	 * Reads the current value for tts_key, falling back to 50, and opens a 0 to 100 slider at that
	 * position. The dialog's shown number follows every move, but the value is saved and copied to
	 * the caller's label only when the user lifts their finger. For example, dragging from 50
	 * through 60 to 72 and releasing commits 72 and sets the label to "72".
	 */
	public void tts_dialog(final String tts_key,String titlename,final TextView tv){
		ReaderSetting mReaderSetting = ReaderSetting.getInstance();
		SharedPreferences mSharedPreferences = this.getSharedPreferences(
				mReaderSetting.READERSETTING, mReaderSetting.READERSETTING_MODE);
		final SharedPreferences.Editor editor = mSharedPreferences.edit();
		
		int tts_volume = mSharedPreferences.getInt(
				tts_key, 50);
		final SeekBarDialog mSeekBarDialog = new SeekBarDialog(this);
		mSeekBarDialog.show();
		mSeekBarDialog.setTitle(titlename);
		mSeekBarDialog.setCurValue(tts_volume);
		mSeekBarDialog.setProgress(tts_volume);
		mSeekBarDialog.setMaxProgress(100);
		mSeekBarDialog.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Reading getProgress at release time saves the final position, whatever path the
				// drag took to get there.
				editor.putInt(tts_key, seekBar.getProgress()).commit();
				tv.setText(seekBar.getProgress()+"");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This only updates the number shown in the dialog. Nothing is stored until
				// tracking stops.
				mSeekBarDialog.setCurValue(progress);
			}
		});
	}

	/**
	 * Opens the background music picker. The index key drives the label and preselection, and the
	 * value string is saved beside it.
	 */
	public void tts_music(){
		ReaderSetting mReaderSetting = ReaderSetting.getInstance();
		SharedPreferences mSharedPreferences = this.getSharedPreferences(
				mReaderSetting.READERSETTING, mReaderSetting.READERSETTING_MODE);
		final SharedPreferences.Editor editor = mSharedPreferences.edit();
		
		final TextView tv2 = (TextView) findViewById(R.id.tts_music_value);
		
		String[] tts_music_value = getResources().getStringArray(
				R.array.preference_entries_tts_music);
		final String[] preference_values_tts_music = getResources().getStringArray(
				R.array.preference_values_tts_music);
		// This index falls back to the same parsed resource default that onCreate uses, so the
		// preselected item matches the label shown.
		int default_role_index = mSharedPreferences.getInt(
				getString(R.string.preference_key_tts_music_index),
				Integer.parseInt(getString(R.string.preference_default_tts_music)));
		// 自定义对话框
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
		mBuilder.setTitle(R.string.preference_dialog_title_tts_music);
		// A final alias lets the anonymous listener read the entries array.
		final String[] tts_music_value_ = tts_music_value;
		mBuilder.setSingleChoiceItems(tts_music_value, default_role_index,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv2.setText(tts_music_value_[which]);
						// The value string comes from the values array at the same position as the
						// chosen entry, so the two music arrays must line up item for item.
						editor.putString(getString(R.string.preference_key_tts_music),preference_values_tts_music[which]).commit();
						editor.putInt(getString(R.string.preference_key_tts_music_index), which)
								.commit();
						dialog.dismiss();
					}
				});
		AlertDialog mAlert = mBuilder.create();
		String msg2 = this.getResources().getString(
				R.string.shelf_dialog_btn_cancel);
		mAlert.setButton(msg2, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mAlert.show();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Called both when a toggle is tapped directly and when onClick calls toggle() for a row
		// tap. Each toggle id maps to one boolean key, which is written and committed at once.
		ReaderSetting mReaderSetting = ReaderSetting.getInstance();
		SharedPreferences mSharedPreferences = this.getSharedPreferences(
				mReaderSetting.READERSETTING, mReaderSetting.READERSETTING_MODE);
		final SharedPreferences.Editor editor = mSharedPreferences.edit();
		switch (buttonView.getId()) {
		case R.id.page_setting_is_time:
			Log.d(TAG, " page_read_setting_time");
			// The removal and the put share one edit, so the stored flag simply becomes isChecked.
			editor.remove(mReaderSetting.SHOW_STATUSBAR)
					.putBoolean(mReaderSetting.SHOW_STATUSBAR, isChecked)
					.commit();
			break;
		case R.id.page_setting_is_can_progress:
			editor.remove(mReaderSetting.SHOW_READERPROGRESS)
					.putBoolean(mReaderSetting.SHOW_READERPROGRESS, isChecked)
					.commit();
			break;
		case R.id.page_setting_is_can_interval:
			editor.remove(mReaderSetting.SHOW_PARAGRAPH)
					.putBoolean(mReaderSetting.SHOW_PARAGRAPH, isChecked)
					.commit();
			break;
		default:
			break;
		}
	}
}
