package jp.pelleria.support;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's running activities by name, such as "activities.MainActivity". A newer instance
 * replaces the one registered before it.
 */
public final class ActivityRegistry {

    private static final Map<String, Activity> activities = new HashMap<>();

    private ActivityRegistry() {}

    public static void register(String name, Activity activity) {
        activities.put(name, activity);
    }
}
