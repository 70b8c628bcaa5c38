/*
 * execute sets RUNNING and runs onPreExecute on the caller's thread, then runs doInBackground on a
 * shared cached thread pool. A RuntimeException there is logged and treated as a null result. The
 * outcome is posted to the main looper, where status becomes FINISHED just before onPostExecute
 * runs.
 */
package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import com.wellaren.util.ErrorLogger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and hands its result to onPostExecute on the main
 * thread.
 */
public abstract class AsyncLoader {
	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private static final Executor EXECUTOR = Executors.newCachedThreadPool();

	public volatile Status status = Status.PENDING;

	protected void onPreExecute() {
	}

	protected abstract Object doInBackground();

	protected void onPostExecute(Object result) {
	}

	protected void onCancelled() {
	}

	public final AsyncLoader execute(Void... params) {
		status = Status.RUNNING;
		onPreExecute();
		final Handler handler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Object result = null;
				try {
					result = doInBackground();
				} catch (RuntimeException ex) {
					ErrorLogger.log(ex);
				}
				// Copied into a final local so the inner Runnable can capture it.
				final Object posted = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						status = Status.FINISHED;
						onPostExecute(posted);
					}
				});
			}
		});
		return this;
	}
}
