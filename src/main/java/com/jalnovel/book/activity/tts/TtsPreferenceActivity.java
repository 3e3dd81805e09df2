package com.jalnovel.book.activity.tts;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.ReaderSetting;

/**
 * The read-aloud settings of R.xml.preference_tts, kept in the readerSetting preferences where
 * ReaderSettingActivity and ReaderTts read them.
 */
public class TtsPreferenceActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ReaderSetting mReaderSetting = ReaderSetting.getInstance();
		getPreferenceManager().setSharedPreferencesName(mReaderSetting.READERSETTING);
		getPreferenceManager().setSharedPreferencesMode(mReaderSetting.READERSETTING_MODE);
		addPreferencesFromResource(R.xml.preference_tts);
		findPreference(getString(R.string.preference_key_tts_role))
				.setOnPreferenceChangeListener(this);
		findPreference(getString(R.string.preference_key_tts_music))
				.setOnPreferenceChangeListener(this);
	}

	/**
	 * ReaderSettingActivity labels a choice by its index key, so the index is kept with the value.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String indexKey = getString(R.string.preference_key_tts_role).equals(preference.getKey())
				? getString(R.string.preference_key_tts_role_index)
				: getString(R.string.preference_key_tts_music_index);
		int index = ((ListPreference) preference).findIndexOfValue((String) newValue);
		preference.getSharedPreferences().edit().putInt(indexKey, index).commit();
		return true;
	}
}
