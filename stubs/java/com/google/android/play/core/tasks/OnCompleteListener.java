// Stand-in for Play Core's com.google.android.play.core.tasks.OnCompleteListener.
// This is a stand-in, not the real SDK: only what the app calls.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
	void onComplete(Task<T> task);
}
