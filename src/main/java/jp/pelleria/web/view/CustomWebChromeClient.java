/*
 * Routes the WebView's file-chooser requests to an optional FileChooserHandler. The handler gets
 * the chooser intent the platform built and the callback that must receive the chosen Uris.
 */
package jp.pelleria.web.view;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.pelleria.filechooser.FileChooserHandler;

public class CustomWebChromeClient extends WebChromeClient {

    private final WebView webView;
    private FileChooserHandler fileChooserHandler;

    public CustomWebChromeClient(WebView webView) {
        this.webView = webView;
    }

    public void setFileChooserHandler(FileChooserHandler handler) {
        fileChooserHandler = handler;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Returning false leaves the request to WebView's default handling. That happens until a
        // handler is set, and for any WebView other than the one given at construction.
        if (fileChooserHandler == null || view != webView)
            return false;

        // The handler's boolean goes back unchanged; when it returns true, it has taken over
        // filePathCallback and must eventually call it.
        return fileChooserHandler.onShowFileChooser(fileChooserParams.createIntent(), filePathCallback);
    }
}
