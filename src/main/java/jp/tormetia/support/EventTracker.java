/*
 * Sends purchases and named events to the PartyTrack SDK, and keeps the campaign id from a launch
 * intent in the default shared preferences. sendPartyTrackEvent reads the event name from a query
 * parameter of the given URL. loadInstallationReferrer returns what saveInstallationReferrer last
 * stored.
 */
package jp.tormetia.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import it.partytrack.sdk.Track;

import jp.tormetia.iab.Payment;

public class EventTracker {

	private static final String PARTYTRACK_EVENT_KEY = "partyTrackId";
	private static final String INSTALL_REFERRER_KEY = "installReferrer";

	public static void sendPartyTrackPayment(Payment.SKU sku) {
		if (sku == null) return;
		// Each payment is reported as one unit priced in yen, named by the SKU's string form.
		Track.payment(sku.toString(), sku.getPrice(), "JPY", 1);
	}

	public static void sendPartyTrackEvent(String contents) {
		// A substring check comes first, so only strings that mention the key get parsed; any
		// other string sends nothing.
		if (!contents.contains(PARTYTRACK_EVENT_KEY)) return;
		String eventName = Uri.parse(contents).getQueryParameter(PARTYTRACK_EVENT_KEY);
		Log.d("PARTYTRACK", "event: " + eventName);
		Track.event(eventName);
	}

	/**
	 * Records a purchase that did not complete, with the user it happened to.
	 */
	public static void logPurchaseError(Payment.Result result, String userId) {
		Log.w("IAB", "purchase error: " + result.name() + " userId: " + userId);
	}

	public static void saveInstallationReferrer(Context context, Intent intent) {
		if (context == null) return;
		if (intent == null) return;

		Uri uri = intent.getData();
		if (uri == null) return;

		String referrer = uri.getQueryParameter("cid");
		// With no non-empty cid, the value stored earlier is kept rather than cleared.
		if (TextUtils.isEmpty(referrer)) return;

		PreferenceManager.getDefaultSharedPreferences(context)
			.edit()
			.putString(INSTALL_REFERRER_KEY, referrer)
			.apply();
		Log.d("DGEG", "install referer: " + referrer);
	}

	public static String loadInstallationReferrer(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when nothing has been saved yet.
		return sp.getString(INSTALL_REFERRER_KEY, "");
	}

}
