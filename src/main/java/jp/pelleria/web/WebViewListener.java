/*
 * Callback contract through which the WebView client forwards page events as plain URL strings and
 * numbers, so receivers handle no request objects.
 */
package jp.pelleria.web;

import android.webkit.WebResourceResponse;

import java.util.Map;

/**
 * What the game WebView reports, handed on by CustomWebViewClient.
 */
public interface WebViewListener {

    /**
     * Returning true keeps the WebView from loading the URL itself.
     */
    boolean shouldOverrideUrlLoading(String url);

    void onPageStarted(String url);

    void onPageFinished(String url);

    /**
     * A response to serve instead of the network's, or null.
     */
    WebResourceResponse interceptRequest(String url);

    void onReceivedError(int errorCode, String description, String failingUrl);

    /**
     * The reason phrase comes first, then the HTTP status code.
     */
    void onHttpError(String description, int errorCode, Map<String, String> headers);
}
