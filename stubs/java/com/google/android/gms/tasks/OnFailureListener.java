// Stand-in for Google Play services' com.google.android.gms.tasks.OnFailureListener.
// This is a stand-in, not the real SDK: only what the app calls.
package com.google.android.gms.tasks;

public interface OnFailureListener {
	void onFailure(Exception e);
}
