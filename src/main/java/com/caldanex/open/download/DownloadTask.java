/*
 * Represents one download by name and URL, driving a DownloadThread and answering its callbacks.
 * Status checks read the thread's status rather than the task's own field, and pause, waiting and
 * start set both under a lock. start replaces the thread with a new one each time before starting
 * it. The callbacks forward completion and pauses to the DownloadManagerCore singleton and turn
 * exceptions into notifications, returning false each time.
 */
package com.caldanex.open.download;

import android.content.Context;

import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadTask extends DownloadTaskCallback implements
		Serializable {
	private static final long serialVersionUID = -2053113000421985616L;
	/**
	 * Used in the shown code only by toString; the status queries read the thread.
	 */
	private TaskStatus mTaskStatus;
	private String mTaskName;
	private String mUrl;
	private Context mContext;
	private DownloadThread mDownloadThread;
	private ReentrantLock mStatusLock = new ReentrantLock();

	public DownloadTask(String taskName, String url,Context context) {
		this.mTaskName = taskName;
		this.mUrl = url;
		this.mContext = context;
		mDownloadThread = new DownloadThread(mUrl,context,this);
	}

	public boolean isRunning() {
		return expectStatus(TaskStatus.RUNNING);
	}

	public boolean isWaiting() {
		return expectStatus(TaskStatus.WAITING);
	}

	public boolean isPaused() {
		return expectStatus(TaskStatus.PAUSED);
	}

	public boolean isCompleted() {
		return expectStatus(TaskStatus.COMPLETED);
	}

	public boolean isDeleted() {
		return expectStatus(TaskStatus.DELETE);
	}

	public boolean isRetry() {
		return expectStatus(TaskStatus.RETRY);
	}

	/**
	 * Compares against the current thread's status, which start replaces along with the thread.
	 */
	private boolean expectStatus(TaskStatus status) {
		return mDownloadThread.getmDownloadStatus().equals(status);
	}

	/**
	 * Only changes the status on the current thread; the thread itself is not stopped here.
	 */
	public void pause() {
		mStatusLock.lock();
		try {
			mTaskStatus = TaskStatus.PAUSED;
			mDownloadThread.setmDownloadStatus(mTaskStatus);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mStatusLock.unlock();
		}
	}

	public void start() {
		try {
			mStatusLock.lock();
			mTaskStatus = TaskStatus.RUNNING;
			// A new thread replaces the one from the constructor or a previous run and is set to
			// RUNNING before it starts.
			mDownloadThread = new DownloadThread(mUrl, mContext, this);
			mDownloadThread.setmDownloadStatus(mTaskStatus);
			mDownloadThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mStatusLock.unlock();
		}
	}

	public void waiting() {
		try {
			mStatusLock.lock();
			mTaskStatus = TaskStatus.WAITING;
			mDownloadThread.setmDownloadStatus(mTaskStatus);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mStatusLock.unlock();
		}
	}

	@Override
	public boolean downloadComplete(String url) {
		// Completion is handed to the manager singleton, keyed by URL.
		DownloadManagerCore downloadManager = DownloadManagerCore
				.getInstance(mContext);
		downloadManager.removeCompleted(url);
		return false;
	}

	@Override
	public boolean downloadPause(String url) {
		DownloadManagerCore downloadManager = DownloadManagerCore
				.getInstance(mContext);
		downloadManager.pauseDownloadTask(url);
		return false;
	}

	@Override
	public boolean downloadSocketTimeoutException(String name, int statusCode,
			Exception e) {
		DownloadManagerCore downloadManager = DownloadManagerCore
				.getInstance(mContext);
		// The notification text is a fixed prefix plus e.toString(), with the status code passed
		// as a string.
		downloadManager
				.sendNotification(name, "异常内容: " + e.toString(),
						statusCode + "", false, this);
		return false;
	}

	@Override
	public boolean downloadException(String name, int statusCode, Exception e) {
		DownloadManagerCore downloadManager = DownloadManagerCore
				.getInstance(mContext);
		downloadManager
				.sendNotification(name, "异常内容: " + e.toString(),
						statusCode + "", false, this);
		return false;
	}

	/**
	 * Reflects the info held by the current thread, which changes after each start.
	 */
	public DownloadFileInfo getDownloadFileInfo() {
		return mDownloadThread != null ? mDownloadThread.getDownloadInfo()
				: null;
	}
	
	@Override
	public String toString() {
		return "DownloadTask [mTaskStatus=" + mTaskStatus + ", mUrl=" + mUrl + ", mTaskName=" + mTaskName + "]";
	}
	
	public String getmTaskName() {
		return mTaskName;
	}

	public void setmTaskName(String mTaskName) {
		this.mTaskName = mTaskName;
	}

	public String getmUrl() {
		return mUrl;
	}

	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}

}
