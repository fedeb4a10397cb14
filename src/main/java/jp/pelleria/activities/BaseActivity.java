package jp.pelleria.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The game activity's base: once initBaseActivity has run, every screen touch goes to
 * onScreenTouch, and sendNativeEvent reaches the page's JavaScript in the content's WebView.
 */
public abstract class BaseActivity extends Activity {

    private WebView webView;

    /**
     * Called when the content, the game WebView included, is in place.
     */
    protected void initBaseActivity() {
        webView = findWebView(findViewById(android.R.id.content));
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView)
            return (WebView) view;

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }

        return null;
    }

    /**
     * Touches on the content go to onScreenTouch; the action bar keeps its own.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (webView == null || !isInside(findViewById(android.R.id.content), ev))
            return super.dispatchTouchEvent(ev);

        onScreenTouch(ev);
        return true;
    }

    /**
     * Routes a screen touch; see dispatchTouchEvent.
     */
    public abstract void onScreenTouch(MotionEvent ev);

    /**
     * Called when the game is ready to show.
     */
    public void onPageReady() {
    }

    /**
     * True for a tap (the finger lifted) on the view while it shows.
     */
    protected boolean isTouchInside(View view, MotionEvent ev) {
        return ev.getActionMasked() == MotionEvent.ACTION_UP && view.isShown() && isInside(view, ev);
    }

    private static boolean isInside(View view, MotionEvent ev) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight())
                .contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    protected boolean isPortraitOrTablet() {
        Configuration config = getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_PORTRAIT
                || config.smallestScreenWidthDp >= 600;
    }

    /**
     * Dispatches a DOM event of that name on the page's window, the value as its detail.
     */
    public void sendNativeEvent(String name, String value) {
        if (webView == null)
            return;

        webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name)
                        + ", {detail: " + (value == null ? "null" : JSONObject.quote(value)) + "}))",
                null);
    }
}
