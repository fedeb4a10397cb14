/*
 * Base class for Robolectric tests that drive MainActivity the way its page and its user would.
 * Before each test it starts a GameServer and gives the data partition plenty of free space.
 * Subclasses then call launch or launchGame, which set activity and webView; every other helper
 * needs those fields, so one of them must run first. Helpers feed URLs straight to the WebView's
 * client, as if the page navigated or finished loading, tap views, and read back dialogs. Each
 * helper that causes work ends with idle, so posted callbacks have run before the test asserts.
 */
package jp.pelleria;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gameserver.GameServer;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.pelleria.activities.MainActivity;
import jp.tormetia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Starts the game-server stand-in and the app, and plays the WebView's and the user's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Started fresh for each test and stopped in stopServer; subclasses fill its maps to decide
     * what the app receives.
     */
    protected GameServer server;
    protected MainActivity activity;
    protected WebView webView;
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start();
        // Sets 1<<20 blocks in total with 1<<18 (262144) free and available, so storage checks
        // find enough room unless a test registers smaller figures.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 18, 1 << 18);
        prefs = PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainActivity launch() {
        // setup() runs create, start, resume and visible, so any check done in those callbacks has
        // already happened when this returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Takes the first child of mainLayout as the WebView; the cast throws if the layout puts
        // something else there.
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.mainLayout)).getChildAt(0);
        return activity;
    }

    /** Launches and taps start, so the game shows. */
    protected MainActivity launchGame() {
        launch();
        tap(activity.findViewById(R.id.startButton));
        return activity;
    }

    protected static void idle() {
        // Advances the paused main looper's clock by 100 ms and runs every task falling due in
        // that window, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the main looper and the app's network threads run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms real sleep plus 100 ms of looper time, about 5 s and 25 s;
        // on timeout it returns quietly, so the caller's own assertion reports the failure.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(20);
            idle();
        }
    }

    protected void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Centre of the view on screen: a 100x40 view at (10, 20) is tapped at (60, 40).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and point, so the pair reads as a tap and passes through the
        // activity's own touch dispatch.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    protected WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /** The page navigates to the URL; true when the app took it over. */
    protected boolean navigate(String url) {
        // The request is marked as main frame, so the client treats it as a page navigation rather
        // than a resource fetch.
        boolean handled = client().shouldOverrideUrlLoading(webView, request(url, true));
        idle();
        return handled;
    }

    /**
     * The page flag is answered by isForMainFrame; every request is a GET with a gesture, no
     * redirect and no headers.
     */
    protected static WebResourceRequest request(String url, boolean page) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return page; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    protected void finishPage(String url) {
        // Calls the client directly, because nothing loads in the WebView under Robolectric, so
        // the app's page-finished logic would never run otherwise.
        client().onPageFinished(webView, url);
        idle();
    }

    protected String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected static AlertDialog dialog() {
        // The most recently created AlertDialog; it is null when none was made and may already be
        // dismissed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    protected static String base() {
        // Tests append paths such as "img/a.png" directly to this value, with no separator added.
        return System.getProperty("tormetia.baseUrl");
    }
}
