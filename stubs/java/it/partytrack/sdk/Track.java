// Stand-in for the PartyTrack SDK's it.partytrack.sdk.Track.
// This is a stand-in, not the real SDK: it sends nothing and only logs each call.
package it.partytrack.sdk;

import android.util.Log;

public class Track {

	private static final String TAG = "PartyTrack";

	private Track() {
	}

	public static void event(String name) {
		Log.i(TAG, "event: " + name);
	}

	public static void payment(String item, float price, String currency, int quantity) {
		Log.i(TAG, "payment: " + item + " " + price + " " + currency + " " + quantity);
	}
}
