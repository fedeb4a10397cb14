package jp.pelleria.support;

import android.content.Context;

/**
 * Turns keys such as "res.download.check" into the string resource of that name, with dots as
 * underscores. A string that is no key is returned as it is.
 */
public class LocalizedStrings {

    private final Context context;

    public LocalizedStrings(Context context) {
        this.context = context;
    }

    public String get(String key) {
        if (key == null || key.isEmpty())
            return key;

        int resId = context.getResources().getIdentifier(
                key.replace('.', '_'), "string", context.getPackageName());

        return resId > 0 ? context.getString(resId) : key;
    }
}
