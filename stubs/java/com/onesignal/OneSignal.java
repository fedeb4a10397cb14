// Stand-in for OneSignal's entry class, com.onesignal.OneSignal.
// This is a stand-in, not the real SDK: the device "registers" on the first getDeviceState()
// call and gets a random push user id 5 seconds later, posted on the main looper.
package com.onesignal;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class OneSignal {

	private static final long ASSIGN_DELAY_MS = 5000;
	private static final OSDeviceState state = new OSDeviceState();
	private static final Runnable ASSIGN = OneSignal::assignUserId;
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private OneSignal() {
	}

	// Device state; getUserId() is the push user id, or null while none is assigned.
	public static final class OSDeviceState {
		private volatile String userId;

		OSDeviceState() {
		}

		public String getUserId() {
			return userId;
		}
	}

	public static OSDeviceState getDeviceState() {
		synchronized (OneSignal.class) {
			if (state.userId == null) {
				// Registers once: the assignment is posted while none is pending.
				if (!MAIN.hasCallbacks(ASSIGN)) {
					MAIN.postDelayed(ASSIGN, ASSIGN_DELAY_MS);
				}
			}
		}
		return state;
	}

	private static void assignUserId() {
		synchronized (OneSignal.class) {
			if (state.userId == null) {
				state.userId = UUID.randomUUID().toString();
			}
		}
	}
}
