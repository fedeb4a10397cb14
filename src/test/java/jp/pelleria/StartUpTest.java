/*
 * Robolectric tests of the activity's start-up flow: which URL the web view first loads depending
 * on a stored appToken, how the start screen gives way to the web view, what the back key does in
 * the game and on the start screen, and how a failed page load stops the progress display and
 * leaves a reload button. Each test uses the AppTest fixture (prefs, activity, webView and
 * helpers) and drives the activity through key events, taps and WebViewClient callbacks.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import jp.pelleria.support.ProgressController;
import jp.tormetia.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class StartUpTest extends AppTest {

    @Test
    public void launchShowsStartScreenThenTheGame() {
        // The token must be stored before launch() so the first load carries it as the appToken
        // query; without it the top page is loaded instead, as the next test shows.
        prefs.edit().putString("appToken", "tok").apply();
        launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.startImageView).getVisibility());
        View start = activity.findViewById(R.id.startButton);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertNotNull(start.getAnimation());
        assertTrue(activity.findViewById(R.id.clearCacheButton).isShown());
        assertEquals(base() + "login?appToken=tok", lastLoaded());

        tap(start);
        assertEquals(View.GONE, activity.findViewById(R.id.startUpLayout).getVisibility());
        assertTrue(webView.isShown());

        PopupMenu popup = new PopupMenu(activity, start);
        assertTrue(activity.onCreateOptionsMenu(popup.getMenu()));
        assertNotNull(popup.getMenu().findItem(R.id.action_settings));
    }

    @Test
    public void launchWithoutTokenRequestsTopPage() {
        launch();
        assertEquals(base() + "top", lastLoaded());
    }

    @Test
    public void backKeyGoesBackThenAsksBeforeLeaving() {
        launchGame();
        // The shadow's history is set up by hand: one entry plus canGoBack true make the first
        // back key go back in the web view instead of asking to quit.
        shadowOf(webView).pushEntryToHistory(base() + "mypage");
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // idle() runs before dialog() so that the quit question is already showing when it is
        // looked up.
        idle();
        AlertDialog question = dialog();
        assertEquals("アプリを終了しますか？", message(question));
        press(question, AlertDialog.BUTTON_POSITIVE);
        // Confirming does not finish the activity here but returns to the start screen, unlike the
        // back key on the start screen, which finishes it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startUpLayout).getVisibility());
    }

    @Test
    public void backKeyDuringStartUpFinishes() {
        launch();
        shadowOf(webView).pushEntryToHistory(base() + "top");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedLoadHidesProgressAndReloadButtonReloads() {
        launchGame();
        navigate(base() + "mypage");
        // progressController is private in the activity, so it is read by reflection; renaming
        // that field breaks this test.
        ProgressController progress = ReflectionHelpers.getField(activity, "progressController");
        assertTrue(progress.isShowing());
        // A connection error for the page being loaded must hide the progress once the main looper
        // has run.
        client().onReceivedError(webView, request(base() + "mypage", true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        idle();
        assertFalse(progress.isShowing());
        int reloads = shadowOf(webView).getReloadInvocations();

        // The reload button is found by the plain id 10, so this number must match the id the
        // activity gives that view.
        tap(activity.findViewById(10));
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
    }
}
