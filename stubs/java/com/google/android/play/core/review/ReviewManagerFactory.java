// Stand-in for Play Core's com.google.android.play.core.review.ReviewManagerFactory.
// This is a stand-in, not the real SDK: Play's review card cannot be shown here, so
// launching the flow only logs and succeeds.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public class ReviewManagerFactory {

	private ReviewManagerFactory() {
	}

	/**
	 * The context is ignored here, while Play Core's factory builds its manager from it.
	 */
	public static ReviewManager create(Context context) {
		return new LocalReviewManager();
	}

	private static final class LocalReviewManager implements ReviewManager {
		@Override
		public Task<ReviewInfo> requestReviewFlow() {
			return new DoneTask<>(new ReviewInfo());
		}

		@Override
		public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
			Log.i("ReviewManager", "review flow launched");
			return new DoneTask<>(null);
		}
	}

	// A task that has already succeeded with the given result.
	private static final class DoneTask<T> extends Task<T> {
		private final T result;

		DoneTask(T result) {
			this.result = result;
		}

		@Override
		public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
			listener.onComplete(this);
			return this;
		}

		@Override
		public boolean isSuccessful() {
			return true;
		}

		@Override
		public T getResult() {
			return result;
		}
	}
}
