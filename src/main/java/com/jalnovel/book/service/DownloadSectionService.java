/*
 * Declares a service that does nothing and cannot be bound, since onBind returns null.
 */
package com.jalnovel.book.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloadSectionService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
