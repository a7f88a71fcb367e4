/*
 * Runs an AsyncTask either on a given Executor or through plain execute, choosing by whether an
 * executor is set and by the platform version. The parallel constructor picks the platform's
 * shared thread pool on Honeycomb and later, and null before it. Older devices therefore always
 * fall back to plain execute.
 */
package com.zalvavik.liveplay.thread;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;

public class AsyncTaskExecutor<Params> {

    /**
     * Null below Honeycomb, where executeOnExecutor is unavailable.
     */
    @SuppressLint("NewApi")
	private static Executor DEFAULT_EXECUTOR;

    static {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            DEFAULT_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
        } else {
            DEFAULT_EXECUTOR = null;
        }
    }

    private AsyncTask<Params, ?, ?> asyncTask;
    private final Executor executor;

    public AsyncTaskExecutor(AsyncTask<Params, ?, ?> asyncTask) {
        this(asyncTask, (Executor) null);
    }

    public AsyncTaskExecutor(AsyncTask<Params, ?, ?> asyncTask, boolean parallel) {
        this(asyncTask, parallel ? DEFAULT_EXECUTOR : null);
    }

    public AsyncTaskExecutor(AsyncTask<Params, ?, ?> asyncTask, Executor executor) {
        this.asyncTask = asyncTask;
        this.executor = executor;
    }

    @SuppressLint("NewApi")
	public void execute(Params... params) {
        if(this.asyncTask != null) {
            // Checks the version again because an executor passed to the constructor may be
            // non-null on older platforms.
            if(this.executor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.asyncTask.executeOnExecutor(this.executor, params);
            } else {
                this.asyncTask.execute(params);
            }
        }
    }

    /**
     * Lets one wrapper run a fresh task, since an AsyncTask instance can be executed only once.
     */
    public void setAsyncTask(AsyncTask<Params, ?, ?> asyncTask) {
        this.asyncTask = asyncTask;
    }
}
