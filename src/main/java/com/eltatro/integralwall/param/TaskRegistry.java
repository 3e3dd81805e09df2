package com.eltatro.integralwall.param;

import com.eltatro.integralwall.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloads now running; a file is downloaded once at a time (tasks are equal by file path).
 */
public final class TaskRegistry {
	private static final TaskRegistry instance = new TaskRegistry();
	private final List<DownloadTask> tasks = new ArrayList<DownloadTask>();

	private TaskRegistry() {
	}

	public static TaskRegistry getInstance() {
		return instance;
	}

	/** Returns false when the same file is already being downloaded. */
	public synchronized boolean add(DownloadTask task) {
		if (tasks.contains(task)) {
			return false;
		}
		return tasks.add(task);
	}

	public synchronized void remove(DownloadTask task) {
		tasks.remove(task);
	}
}
