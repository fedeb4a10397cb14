/*
 * Builds and owns the game WebView with JavaScript, DOM storage and autoplay enabled, and wraps
 * the WebView calls the rest of the app uses. The server's host and folder come from constant's
 * base URL through the base class helpers, and login data is read from that URL's cookies. The
 * layer type follows a boolean kept in SharedPreferences, which defaults to hardware. Other code
 * attaches the web clients through the setters; no reference to them is kept here.
 */
package jp.pelleria.web.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import jp.pelleria.web.BaseWebViewController;
import jp.tormetia.support.constant;

import org.json.JSONObject;

/**
 * The game WebView. Hardware acceleration is a setting kept in the preferences.
 */
public class WebViewController extends BaseWebViewController {

    /**
     * Preference key; the stored value survives restarts and is read each time the layer type is
     * applied.
     */
    private static final String HARDWARE_ACCELERATED_KEY = "hardwareAccelerated";

    private final WebView webView;
    private final SharedPreferences prefs;

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewController(Activity activity, SharedPreferences prefs) {
        this.prefs = prefs;

        // Created with the activity as its context. Nothing here attaches it to a layout; callers
        // add getWebView() themselves.
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets page audio and video start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Must run after prefs is assigned, because applyLayerType reads the preference.
        applyLayerType();
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public String getBaseUrl() {
        // Read on every call, so a changed system property affects later calls without rebuilding
        // anything.
        return constant.baseUrlString();
    }

    public String getHost() {
        return hostOf(getBaseUrl());
    }

    public String getSecondaryHost() {
        return secondaryHostOf(getBaseUrl());
    }

    public void loadUrl(String url, Map<String, String> headers) {
        // A null map uses the one-argument loadUrl, so no extra request headers are sent.
        if (headers == null)
            webView.loadUrl(url);
        else
            webView.loadUrl(url, headers);
    }

    /**
     * Loads pageUrl resolved against baseUrl; the base URL itself when there is no page.
     */
    public void loadWithBase(String baseUrl, String pageUrl) {
        // Resolution follows java.net.URI rules. With a base ending in "/game/", "page.html" lands
        // inside game/, while "/page.html" replaces the whole path, and an absolute pageUrl wins
        // outright. A base that is not a valid URI makes URI.create throw
        // IllegalArgumentException.
        loadUrl(pageUrl == null ? baseUrl : URI.create(baseUrl).resolve(pageUrl).toString(), null);
    }

    public void reload() {
        webView.reload();
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }

    /**
     * Calls the page's function with one string argument.
     */
    public void callJsFunction(String function, String value, ValueCallback<String> callback) {
        // JSONObject.quote escapes quotes, backslashes and control characters and adds the
        // surrounding double quotes, so any value becomes a valid JS string literal. Function
        // "onLogin" with value abc runs onLogin("abc"). The function text is inserted as is.
        evaluateJavascript(function + "(" + JSONObject.quote(value) + ")", callback);
    }

    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    /**
     * The game server's cookies by name, such as appToken and userId after a login.
     */
    public Map<String, String> getLoginParams() {
        Map<String, String> params = new HashMap<>();
        // CookieManager returns the cookies for that URL as one "a=1; b=2" string, or null when
        // there are none.
        String cookie = getCookie(getBaseUrl());

        if (cookie != null)
            for (String pair : cookie.split(";")) {
                // Limit 2 keeps any '=' inside the value: "appToken=ab=c" gives name appToken and
                // value "ab=c". An entry without '=' splits to length 1 and is skipped. A later
                // duplicate name overwrites an earlier one, and values are kept without decoding.
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2)
                    params.put(nameValue[0], nameValue[1]);
            }

        return params;
    }

    public boolean isLoginPage(String url) {
        String path = Uri.parse(url).getPath();
        // Only the path counts, so a query or fragment is ignored; "/user/login" matches, but
        // "/login/" and "/loginx" do not. A null path fails the isEmpty check.
        return !TextUtils.isEmpty(path) && path.endsWith("/login");
    }

    public void setHardwareAccelerated(boolean accelerated) {
        // apply() writes to disk later, but the in-memory preferences change at once, so
        // applyLayerType right after reads the new value.
        prefs.edit().putBoolean(HARDWARE_ACCELERATED_KEY, accelerated).apply();
        applyLayerType();
    }

    public boolean isHardwareAccelerated() {
        // True when the key was never written.
        return prefs.getBoolean(HARDWARE_ACCELERATED_KEY, true);
    }

    private void applyLayerType() {
        webView.setLayerType(
                isHardwareAccelerated() ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE,
                null);
    }

    /**
     * Ready once a page has been asked for.
     */
    public boolean isReady() {
        return webView.getUrl() != null;
    }

    public WebBackForwardList copyBackForwardList() {
        // Returns a snapshot; later navigation does not change the returned list.
        return webView.copyBackForwardList();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void onPause() {
        // onPause and onResume affect only this WebView, whereas pauseTimers and resumeTimers act
        // on every WebView in the process.
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    public void pauseTimers() {
        webView.pauseTimers();
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }
}
