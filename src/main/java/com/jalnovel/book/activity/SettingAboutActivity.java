/*
 * Shows the installed app's versionName, formatted through the setting_about_version string, on
 * the about screen.
 */
package com.jalnovel.book.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About: the app's name, version and a short text.
 */
public class SettingAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about);
		// Stays empty if the package lookup fails, so the version text is still set.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.page_about_tv_version)).setText(getString(R.string.setting_about_version, version));
	}
}
