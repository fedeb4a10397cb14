// Stand-in for Google Play services' com.google.android.gms.tasks.Task.
// This is a stand-in, not the real SDK: only what the app calls, plus protected hooks
// the other stand-ins use to complete a task.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {

	private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
	private final List<OnFailureListener> failureListeners = new ArrayList<>();
	private boolean complete;
	private T result;
	private Exception exception;

	protected Task() {
	}

	public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
		synchronized (this) {
			if (!complete) {
				// Called later, when the task completes.
				successListeners.add(listener);
				return this;
			}
		}
		// Already complete: call at once (on the main thread).
		if (exception == null) {
			runOnMain(() -> listener.onSuccess(result));
		}
		return this;
	}

	public Task<T> addOnFailureListener(OnFailureListener listener) {
		synchronized (this) {
			if (!complete) {
				failureListeners.add(listener);
				return this;
			}
		}
		if (exception != null) {
			runOnMain(() -> listener.onFailure(exception));
		}
		return this;
	}

	// Completes with success; listeners run on the main looper.
	protected void setResult(T value) {
		// Completion itself is posted to the main looper, so until it runs the task still counts
		// as pending; in Play services setting a result completes the task at once and only the
		// listener calls are dispatched.
		mainHandler().post(() -> finish(value, null));
	}

	// Completes with failure; listeners run on the main looper.
	protected void setException(Exception e) {
		mainHandler().post(() -> finish(null, e));
	}

	private void finish(T value, Exception e) {
		List<OnSuccessListener<? super T>> successes;
		List<OnFailureListener> failures;
		synchronized (this) {
			if (complete) return;
			complete = true;
			result = value;
			exception = e;
			successes = new ArrayList<>(successListeners);
			failures = new ArrayList<>(failureListeners);
			successListeners.clear();
			failureListeners.clear();
		}
		if (e == null) {
			for (OnSuccessListener<? super T> l : successes) l.onSuccess(value);
		} else {
			for (OnFailureListener l : failures) l.onFailure(e);
		}
	}

	private static Handler mainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler().post(r);
		}
	}
}
