package com.eltatro.integralwall.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsHelper {

	private Context context;
	private SharedPreferences prefs;

	public PrefsHelper(Context context) {
		this.context = context;
	}

	public final void initPrefs(String prefsName) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
		}
	}
}
