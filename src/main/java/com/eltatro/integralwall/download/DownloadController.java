package com.eltatro.integralwall.download;

public class DownloadController{
    final DownloadTask2 task;

    DownloadController(DownloadTask2 task) {
        this.task = task;
    }

    public void cancel() {
        task.cancel(true);
    }
}
