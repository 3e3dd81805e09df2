/*
 * Registers as a broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.jalnovel.book.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CaldanexDownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
