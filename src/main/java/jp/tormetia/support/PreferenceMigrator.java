/*
 * Copies the entries of a named private preferences file into the app's default preferences once.
 * It then marks the old file so that later calls return immediately.
 */
package jp.tormetia.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

public class PreferenceMigrator {

	private static final String MIGRATED_KEY = "migrated";

	public static void migrate(String prefName, Context context) {
		SharedPreferences oldSP = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences newSP = PreferenceManager.getDefaultSharedPreferences(context);
		migrate(oldSP, newSP);
	}

	private static void migrate(SharedPreferences oldSP, SharedPreferences newSP) {
		// The flag lives in the old file, so the copy runs again whenever the flag is missing or
		// false.
		if (oldSP.getBoolean(MIGRATED_KEY, false)) {
			return;
		}
		SharedPreferences.Editor newEditor = newSP.edit();
		// Only String, Boolean, Integer, Long and Float values are copied; keys with the same name
		// in the default preferences are overwritten.
		for (Map.Entry<String, ?> entry : oldSP.getAll().entrySet()) {
			Object v = entry.getValue();
			if (v instanceof String) {
				newEditor.putString(entry.getKey(), (String) v);
			} else if (v instanceof Boolean) {
				newEditor.putBoolean(entry.getKey(), (Boolean) v);
			} else if (v instanceof Integer) {
				newEditor.putInt(entry.getKey(), (Integer) v);
			} else if (v instanceof Long) {
				newEditor.putLong(entry.getKey(), (Long) v);
			} else if (v instanceof Float) {
				newEditor.putFloat(entry.getKey(), (Float) v);
			}
		}
		boolean result = newEditor.commit();
		if (result) {
			// The flag is written only after the copy commits, so a failed commit leaves the whole
			// copy to be retried on the next call.
			result = oldSP.edit().putBoolean(MIGRATED_KEY, true).commit();
		}
		if (result) {
			Log.d("migration", "マイグレーション成功");
		}
	}
}
