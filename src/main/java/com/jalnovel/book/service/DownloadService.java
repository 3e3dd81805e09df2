/*
 * Runs download jobs as a started service. An intent with ACTION_ADD_TO_DOWNLOAD carries a
 * DownloadInfo parcel, which becomes a DownloadJob handed to the application's shared
 * DownloadProvider. Only jobs the provider accepts get the listener and are started. The inner
 * listener turns job progress and completion into broadcasts that carry the job's DownloadInfo.
 * notifyScanCompleted stops the service once the provider's queue is empty.
 */
package com.jalnovel.book.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalnovel.book.BookstoreApplication;
import com.jalnovel.book.util.Log;
import com.jalnovel.book.util.download.DownloadInfo;
import com.jalnovel.book.util.download.DownloadJob;
import com.jalnovel.book.util.download.DownloadJobListener;
import com.jalnovel.book.util.download.DownloadProvider;

public class DownloadService extends Service {

	/**
	 * Receivers match these action strings literally, so their spelling must stay as it is.
	 */
	public static final String ACTION_DOWNLOAD_BROADCASET_DOWNLOADEND = "action_download_broadcaset_downloadend";
	public static final String ACTION_DOWNLOAD_BROADCASET_DOWNLOADPREGRESS = "action_download_broadcaset_downloadpregress";
	/**
	 * Extra key used both for incoming requests and for outgoing broadcasts.
	 */
	public static final String DOWNLOADINFO = "downloadinfo";
	public static final String ACTION_ADD_TO_DOWNLOAD = "add_to_download";
	private NotificationManager mNotificationManager;
	private DownloadProvider mDownloadProvider;
	private DownloadJobListener mDownloadJobListener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(BookstoreApplication.TAG, "DownloadService.onCreate");

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Comes from the application's download manager, so queue state is not owned by this
		// service instance.
		mDownloadProvider = BookstoreApplication.getInstance()
				.getDownloadManager().getProvider();

		mDownloadJobListener = new JobListener();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i(BookstoreApplication.TAG, "DownloadService.onStart");
		if (intent != null) {

			String action = intent.getAction();
			Log.i(BookstoreApplication.TAG, "DownloadService.onStart - "
					+ action);

			// Intents with any other action are logged and otherwise ignored.
			if (action.equals(ACTION_ADD_TO_DOWNLOAD)) {

				DownloadInfo downloadInfo = intent
						.getParcelableExtra(DOWNLOADINFO);
				addToDownloadQueue(downloadInfo, startId);

			}
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	public void addToDownloadQueue(DownloadInfo downloadInfo, int startId) {

		DownloadJob downloadJob = new DownloadJob(downloadInfo, startId);

		// A false result leaves the job unstarted and without a listener.
		if (mDownloadProvider.queueDownload(downloadJob)) {

			// The listener is attached before start so that callbacks raised by starting the job
			// reach it.
			downloadJob.setListener(mDownloadJobListener);
			downloadJob.start();
		}

	}

	public void notifyScanCompleted() {
		// Stops the service only when nothing is queued.
		if (mDownloadProvider.getQueuedDownloads().size() == 0) {
			stopSelf();
		}
	}

	private class JobListener implements DownloadJobListener {

		@Override
		public void downloadEnded(DownloadJob job) {
			Log.i(BookstoreApplication.TAG,
					"DownloadService.mDownloadJobListener - downloadEnded");
			Intent intent_broadcast = new Intent();
			intent_broadcast.setAction(ACTION_DOWNLOAD_BROADCASET_DOWNLOADEND);
			intent_broadcast.putExtra(DOWNLOADINFO,
					job.getDownloadInfo());
			sendBroadcast(intent_broadcast);

		}

		@Override
		public void downloadStarted() {
			Log.i(BookstoreApplication.TAG,
					"DownloadService.mDownloadJobListener - downloadStarted");
		}

		/**
		 * Sent on every progress callback, each time carrying the job's current DownloadInfo.
		 */
		@Override
		public void downloadPregress(DownloadJob job) {
			Intent intent_broadcast = new Intent();
			Log.i(BookstoreApplication.TAG,
					"DownloadService.mDownloadJobListener - downloadPregress");
			intent_broadcast
					.setAction(ACTION_DOWNLOAD_BROADCASET_DOWNLOADPREGRESS);
			intent_broadcast.putExtra(DOWNLOADINFO, job.getDownloadInfo());
			sendBroadcast(intent_broadcast);
		}
	};
}
