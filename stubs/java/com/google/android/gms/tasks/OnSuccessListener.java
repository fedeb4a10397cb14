// Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener.
// This is a stand-in, not the real SDK: only what the app calls.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
	void onSuccess(T result);
}
