package jp.pelleria;

import android.content.SharedPreferences;

import jp.tormetia.support.Str;

/**
 * An outside app's page that the game names with externalApp{path}: its path on the game's
 * hosts, opened with the stored token.
 */
public class ExternalApp {

    private static final String COMMAND = "externalApp";

    private final String path;

    private ExternalApp(String path) {
        this.path = path;
    }

    /**
     * The outside app that the URL names, or null.
     */
    public static ExternalApp fromUrl(String url) {
        String path = Str.getCustomSchemeArgument(COMMAND, url);
        return path == null ? null : new ExternalApp(path);
    }

    public String getPath() {
        return path;
    }

    public String getToken(SharedPreferences prefs) {
        return prefs.getString("appToken", null);
    }
}
