/*
 * Callback contract for a download: success hands back the finished task, while failure passes
 * only a message.
 */
package com.eltatro.integralwall.download;

public interface DownloadListener {
	
	void onDownloadDone(DownloadTask task);
	void onDownloadError(String msg);
}
