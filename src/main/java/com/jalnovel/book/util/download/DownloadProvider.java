package com.jalnovel.book.util.download;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the jobs handed to DownloadService for as long as the app runs: the ones still
 * fetching, and the finished ones, looked up by url.
 */
public class DownloadProvider {
	private final List<DownloadJob> mJobs = new ArrayList<DownloadJob>();

	/**
	 * Refuses a url that is already being fetched or already fetched.
	 */
	public synchronized boolean queueDownload(DownloadJob job) {
		DownloadInfo info = job.getDownloadInfo();
		for (DownloadJob j : mJobs) {
			if (j.getDownloadInfo().url.equals(info.url)) {
				if (j.getDownloadInfo().downloadState != DownloadInfo.STATE_WAIT) {
					return false;
				}
				mJobs.remove(j);
				break;
			}
		}
		mJobs.add(job);
		return true;
	}

	public synchronized List<DownloadJob> getQueuedDownloads() {
		List<DownloadJob> queued = new ArrayList<DownloadJob>();
		for (DownloadJob j : mJobs) {
			if (j.getDownloadInfo().downloadState == DownloadInfo.STATE_START) {
				queued.add(j);
			}
		}
		return queued;
	}

	/**
	 * The stored record with the same url, or null.
	 */
	public synchronized DownloadInfo queryDownload(DownloadInfo downloadInfo) {
		for (DownloadJob j : mJobs) {
			if (j.getDownloadInfo().url.equals(downloadInfo.url)) {
				return j.getDownloadInfo();
			}
		}
		return null;
	}
}
