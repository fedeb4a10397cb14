/*
 * Adapts WebViewClient callbacks to a WebViewListener, turning request objects into URL strings.
 * Navigation, page start and page finish pass straight through. Interception and error reporting
 * are filtered by request method and by frame before the listener sees them, so a failing image or
 * script never reaches it.
 */
package jp.pelleria.web.view;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.pelleria.web.WebViewListener;

/**
 * Hands the game WebView's events to a WebViewListener. Errors count only for the page itself,
 * not for the resources it loads; only those resources may be served from elsewhere.
 */
public class CustomWebViewClient extends WebViewClient {

    /**
     * Must be non-null, because every callback calls it directly.
     */
    private final WebViewListener listener;

    public CustomWebViewClient(WebViewListener listener, WebView webView) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The listener's answer decides whether WebView skips this navigation.
        return listener.shouldOverrideUrlLoading(request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        listener.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        listener.onPageFinished(url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null lets WebView fetch normally. A form POST or the top-level HTML document
        // therefore returns here without the listener being asked.
        if (!"GET".equals(request.getMethod()) || request.isForMainFrame())
            return null;

        return listener.interceptRequest(request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // getDescription returns a CharSequence, hence String.valueOf; subresource failures fall
        // through and are dropped.
        if (request.isForMainFrame())
            listener.onReceivedError(error.getErrorCode(),
                    String.valueOf(error.getDescription()), request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                    WebResourceResponse errorResponse) {
        // Passes reason phrase, status code and headers in the listener's order. Unlike
        // onReceivedError, the request URL is not forwarded.
        if (request.isForMainFrame())
            listener.onHttpError(errorResponse.getReasonPhrase(), errorResponse.getStatusCode(),
                    errorResponse.getResponseHeaders());
    }
}
