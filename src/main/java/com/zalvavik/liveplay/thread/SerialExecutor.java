package com.zalvavik.liveplay.thread;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs its tasks one at a time, in the order they were submitted, on AsyncTask's thread pool.
 * Each instance keeps its own queue.
 */
public class SerialExecutor implements Executor {
	private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
	private Runnable active;

	@Override
	public synchronized void execute(final Runnable r) {
		tasks.offer(new Runnable() {
			@Override
			public void run() {
				try {
					r.run();
				} finally {
					scheduleNext();
				}
			}
		});

		if (active == null)
			scheduleNext();
	}

	private synchronized void scheduleNext() {
		if ((active = tasks.poll()) != null)
			AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
	}
}
