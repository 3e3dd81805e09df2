/*
 * Gives callers a handle that cancels one wrapped DownloadTask by passing true to the task's
 * cancel.
 */
package com.eltatro.integralwall.download;

public class DownloadController{
    final DownloadTask task;

    DownloadController(DownloadTask task) {
        this.task = task;
    }

    public void cancel() {
        task.cancel(true);
    }
}
