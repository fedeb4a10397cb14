// Stand-in for Play Core's com.google.android.play.core.tasks.Task.
// This is a stand-in, not the real SDK: only what the app calls. Tasks here are
// already complete, so a listener is called as soon as it is added.
package com.google.android.play.core.tasks;

public abstract class Task<T> {

	public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);

	public abstract boolean isSuccessful();

	public abstract T getResult();
}
