/*
 * Navigation phases of the WebView; the two back-button phases count as busy, while Idle and
 * Loading do not.
 */
package jp.pelleria.web;

public enum WebViewState {
    Idle,
    Loading,
    BackButtonPressed,
    BackButtonProcessing;

    /**
     * Busy while a back-button navigation is under way: pages it finishes run no page commands.
     */
    public boolean isBusy() {
        return this == BackButtonPressed || this == BackButtonProcessing;
    }
}
