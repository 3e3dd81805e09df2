package com.eltatro.integralwall.download;

public interface DownloadListener {
	
	void onDownloadDone(DownloadTask2 task);
	void onDownloadError(String msg);
}
