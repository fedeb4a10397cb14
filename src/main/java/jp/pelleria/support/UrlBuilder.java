package jp.pelleria.support;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

import jp.tormetia.support.constant;

/**
 * The game server's URLs. Every URL starts from constant.baseUrlString(); the ones given a host
 * and secondary host (BaseWebViewController.hostOf / secondaryHostOf) are rebuilt on those.
 */
public final class UrlBuilder {

    public enum ParamKey {
        Ver("ver"),
        AppVer("appVer"),
        UserId("userId");

        private final String name;

        ParamKey(String name) {
            this.name = name;
        }
    }

    private static final String TOP_PATH = "top";
    private static final String LOGIN_PATH = "login";
    private static final String AUTH_PATH = "/auth";
    private static final String RELOAD_PATH = "reload";
    private static final String SOUND_SETTINGS_PATH = "sound/settings";
    private static final String SOUND_CONFIG_PATH = "/sound/config";

    private UrlBuilder() {}

    public static String getTopUrl() {
        return constant.baseUrlString() + TOP_PATH;
    }

    /**
     * With a null token, the part that every login URL contains.
     */
    public static String getLoginUrl(String appToken) {
        String url = constant.baseUrlString() + LOGIN_PATH;
        return appToken == null ? url : url + "?appToken=" + Uri.encode(appToken);
    }

    public static String getAuthPath() {
        return AUTH_PATH;
    }

    /**
     * The first page: the login URL with a stored token, the top page without one.
     */
    public static String buildStartUrl(String appToken, Context context) {
        return appToken == null ? getTopUrl() : getLoginUrl(appToken);
    }

    public static String buildApiUrl(String host, String secondaryHost, String api,
                                     Map<ParamKey, String> params) {
        Uri.Builder builder = Uri.parse(root(host, secondaryHost) + "api/" + api).buildUpon();

        if (params != null)
            for (Map.Entry<ParamKey, String> param : params.entrySet())
                builder.appendQueryParameter(param.getKey().name, param.getValue());

        return builder.build().toString();
    }

    public static String buildExternalAppUrl(String host, String secondaryHost, String path,
                                             String appToken) {
        Uri.Builder builder = Uri.parse(root(host, secondaryHost) + path).buildUpon();

        if (appToken != null)
            builder.appendQueryParameter("appToken", appToken);

        return builder.build().toString();
    }

    public static String getReloadUrl(String host, String secondaryHost) {
        return root(host, secondaryHost) + RELOAD_PATH;
    }

    /**
     * The BGM, SE and voice settings and the hardware acceleration state; a null voice setting
     * is left out.
     */
    public static String buildSoundSettingsUrl(String host, String secondaryHost, String bgm,
                                               String se, String cv, String hwa) {
        Uri.Builder builder = Uri.parse(root(host, secondaryHost) + SOUND_SETTINGS_PATH).buildUpon()
                .appendQueryParameter("bgm", bgm)
                .appendQueryParameter("se", se);

        if (cv != null)
            builder.appendQueryParameter("cv", cv);

        return builder.appendQueryParameter("hwa", hwa).build().toString();
    }

    public static boolean isSoundConfigPage(String url) {
        return url.contains(SOUND_CONFIG_PATH);
    }

    /**
     * "scheme://authority/" plus the secondary host's folder when it has one.
     */
    private static String root(String host, String secondaryHost) {
        return host + "/" + (secondaryHost == null || secondaryHost.isEmpty() ? "" : secondaryHost + "/");
    }
}
