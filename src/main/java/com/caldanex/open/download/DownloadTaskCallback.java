/*
 * Hooks for completion, pause, socket timeouts and other errors, each returning a boolean.
 */
package com.caldanex.open.download;

abstract class DownloadTaskCallback {

	abstract boolean downloadComplete(String url);

	abstract boolean downloadPause(String url);

	abstract boolean downloadSocketTimeoutException(String name,
			int statusCode, Exception e);

	abstract boolean downloadException(String name, int statusCode, Exception e);
}
