package jp.pelleria.support;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Asks for the notification permission where Android needs it (13 and later).
 */
public class NotificationPermission {

    public static final int REQUEST_CODE = 102;

    private final Activity activity;

    public NotificationPermission(Activity activity, SharedPreferences prefs) {
        this.activity = activity;
    }

    public void confirm() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return;

        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
            return;

        activity.requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
    }
}
