/*
 * Holds one mutable WebViewState shared by whoever drives the WebView. Static helpers split a URL
 * into its scheme plus authority and its top path folder, and subclasses build their host getters
 * on them.
 */
package jp.pelleria.web;

import android.net.Uri;

import java.util.List;

/**
 * The WebView's navigation state, and the hosts a page URL is on.
 */
public abstract class BaseWebViewController {

    /**
     * Starts as Idle; no transition is checked here, so callers set each state themselves.
     */
    private WebViewState state = WebViewState.Idle;

    public WebViewState getState() {
        return state;
    }

    public void setState(WebViewState state) {
        this.state = state;
    }

    /**
     * "scheme://authority" of the URL.
     */
    public static String hostOf(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }

    /**
     * The folder the game lives in on that host: the URL's first path segment when the URL has
     * a deeper path, else "".
     */
    public static String secondaryHostOf(String url) {
        List<String> segments = Uri.parse(url).getPathSegments();
        // A path /game/index.html has the segments [game, index.html] and gives "game". A path
        // /index.html has one segment and gives "".
        return segments.size() > 1 ? segments.get(0) : "";
    }
}
