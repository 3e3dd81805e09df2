/*
 * Handles download commands sent as start intents carrying a URL, a flag string and a filename.
 * The flag is matched against TaskStatus descriptions to start, pause or delete one task, or to
 * remove all unfinished ones. Starting checks the database first, so a new URL gets a fresh row
 * while a known one has its row reset to RUNNING. The service gives its DownloadModel to
 * DownloadManagerCore before getting the manager instance, and on destroy saves task states and
 * clears the task map.
 */
package com.caldanex.open.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

public class DownloadService extends Service {
	public static final String URI = "uri";
	public static final String FLAG = "flag";
	public static final String CONTENTURI = "contentUri";
	public static final String FILENAME = "filename";
	public static final String POSTFIX = "postfix";
	private DownloadManagerCore mDownloadManager;
	private DownloadModel mDbService;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mDbService = new DownloadModel(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			// A missing extras bundle throws here; the catch below only prints it and skips the
			// command.
			String uri = (String) intent.getExtras().get(URI);
			String flag = (String) intent.getExtras().get(FLAG);
			String filename = (String) intent.getExtras().get(FILENAME);
			// The model must be set before getInstance so the manager can reach the database.
			DownloadManagerCore.setDownloadMode(mDbService);
			mDownloadManager = DownloadManagerCore.getInstance(this);
			if (uri != null) {
				if (TaskStatus.START.getDescription().equals(flag)
						&& mDbService != null) {
					DownloadFileInfo info = mDbService.query(uri);
					// A URL with no stored row gets a new record, e.g. start time "1700000000000"
					// stored both as text and as a long date.
					if (info == null) {
						info = new DownloadFileInfo();
						info.setFileName(filename);
						info.setDownloadPath(uri);
						info.setPostfix("");
						info.setDownloadStatus(TaskStatus.RUNNING.getId());
						info.setStartTime(System.currentTimeMillis() + "");
						info.setStartDate(System.currentTimeMillis());
						Uri u = mDbService.save(info);
						// The task is queued only if the insert produced a row URI.
						if (u != null) {
							mDownloadManager.addDownloadTask(filename, uri);
						}
					} else {
						// An existing row is marked RUNNING and saved before the task restarts.
						info.setDownloadStatus(TaskStatus.RUNNING.getId());
						mDbService.update(info);
						mDownloadManager.startDownloadTask(filename, uri);
					}
				} else if (TaskStatus.PAUSED.getDescription().equals(flag)) {
					// 暂停
					mDownloadManager.pauseDownloadTask(uri);
				} else if (TaskStatus.DELETE.getDescription().equals(flag)) {
					// 删除
					mDownloadManager.removeOneUnCompleted(uri);
				}
			}
			// Checked outside the URL test, so this command works without a URL.
			if (TaskStatus.DELETE_ALL.getDescription().equals(flag)) {
				// 删除所有未完成的任务
				mDownloadManager.removeAllUncompleted();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDownloadManager != null) {
			// The manager exists only if a command was handled; otherwise there is nothing to
			// save.
			mDownloadManager.saveAllTaskStatus();
		}
		DownloadManagerCore.clearTaskMap();
	}

}
