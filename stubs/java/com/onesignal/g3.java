// Stand-in for OneSignal's entry class (obfuscated as com.onesignal.g3).
// This is a stand-in, not the real SDK: the device "registers" on the first Y() call and
// gets a random push user id 5 seconds later, posted on the main looper.
package com.onesignal;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class g3 {

	private static final long ASSIGN_DELAY_MS = 5000;
	private static final DeviceState state = new DeviceState();
	private static final Runnable ASSIGN = g3::assignUserId;
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private g3() {
	}

	// Device state; a() is the push user id, or null while none is assigned.
	public static final class DeviceState {
		private volatile String userId;

		DeviceState() {
		}

		public String a() {
			return userId;
		}
	}

	public static DeviceState Y() {
		synchronized (g3.class) {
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
		synchronized (g3.class) {
			if (state.userId == null) {
				state.userId = UUID.randomUUID().toString();
			}
		}
	}
}
