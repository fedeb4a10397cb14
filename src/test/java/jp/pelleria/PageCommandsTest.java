/*
 * Exercises the commands the page sends through URLs, either as name{argument} in the query or
 * after a fragment prefix. It checks that the app opens other apps, rewrites and loads URLs, keeps
 * cookies and tokens in preferences, writes tracking logs, asks for permissions, shows toasts,
 * runs debug commands, answers the file chooser, registers for push and sends events to the page
 * script. navigate plays a page navigation and finishPage plays a page that has finished loading.
 * Most tests begin logged in by seeding preferences and the cookie before launch.
 */
package jp.pelleria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PageCommandsTest extends AppTest {

    /**
     * Token and user id go into preferences and the token also into the cookie, so the app starts
     * logged in.
     */
    private void loggedIn() {
        prefs.edit().putString("appToken", "tok").putString("userId", "42").apply();
        CookieManager.getInstance().setCookie(base(), "appToken=tok");
        launchGame();
    }

    private static boolean logged(String tag, String text) {
        // True when any log line under the tag contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void mailStoreAndOutsideLinksLeaveTheApp() {
        launchGame();
        // Everything after start_web: opens in another app's viewer, and the activity stays open.
        assertTrue(navigate(base() + "page#start_web:https://example.org/news"));
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/news"), browser.getData());
        assertFalse(activity.isFinishing());

        // A store link also leaves the app, and this time the activity finishes.
        assertTrue(navigate("market://details?id=jp.tormetia"));
        assertEquals("market://details?id=jp.tormetia", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        // A mailto link becomes an ACTION_SENDTO intent.
        assertTrue(navigate("mailto:support@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void externalAppIsRebuiltOnThePageHostWithTheTokenIfAny() {
        launchGame();
        // base+"game/list?externalApp{shop/index}" is loaded as base+"game/shop/index": the
        // argument takes the place of "list".
        assertTrue(navigate(base() + "game/list?externalApp{shop/index}"));
        assertEquals(base() + "game/shop/index", lastLoaded());

        // Once a token is stored, the rebuilt URL carries it as the appToken query parameter.
        loggedIn();
        assertTrue(navigate(base() + "game/list?externalApp{shop/index}"));
        assertEquals(base() + "game/shop/index?appToken=tok", lastLoaded());
    }

    @Test
    public void topPageLogsInAndLoginPageStoresCookieAndTokens() {
        loggedIn();
        // With a stored token, the top page is replaced by base+"login?appToken=tok".
        assertTrue(navigate(base() + "top"));
        assertEquals(base() + "login?appToken=tok", lastLoaded());

        // When the login page finishes, the cookie's newer values replace the stored token and
        // user id, and the whole cookie string is kept as well.
        CookieManager.getInstance().setCookie(base(), "appToken=new");
        CookieManager.getInstance().setCookie(base(), "userId=77");
        finishPage(base() + "login?appToken=tok");
        assertEquals("new", prefs.getString("appToken", null));
        assertEquals("77", prefs.getString("userId", null));
        assertTrue(prefs.getString("cookieString", "").contains("userId=77"));
    }

    @Test
    public void tokensAreStoredOnlyTogether() {
        launchGame();
        CookieManager.getInstance().setCookie(base(), "appToken=only");
        // With an appToken cookie but no userId cookie, no token is stored, while the raw cookie
        // string still is.
        finishPage(base() + "auth/callback");
        assertNull(prefs.getString("appToken", null));
        assertTrue(prefs.getString("cookieString", "").contains("appToken=only"));
    }

    @Test
    public void partyTrackAndNotificationsAndReview() {
        loggedIn();
        // The partyTrackId value is written to the PartyTrack log tag.
        navigate(base() + "page?partyTrackId=tutorial_end");
        assertTrue(logged("PartyTrack", "tutorial_end"));

        navigate(base() + "page?pushCheck{PUSH_CHECK_ON}");
        // The first request is kept so the test can show that confirmNotifications issues a new
        // one.
        Object asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        finishPage(base() + "page?confirmNotifications{1}");
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Requesting a review leaves a line under the ReviewManager tag.
        finishPage(base() + "page?forceRequestReview{1}");
        assertTrue(logged("ReviewManager", "review flow launched"));
    }

    @Test
    public void hardwareAccelerationSwitchesAndIsReported() {
        loggedIn();
        // HW_OFF shows a toast, and the next reload reports hwa=OFF in its query.
        finishPage(base() + "option?HW_OFF");
        assertEquals("ハードウェアアクセラレーションを無効にしました", ShadowToast.getTextOfLatestToast());
        navigate(base() + "reload");
        assertEquals("OFF", Uri.parse(lastLoaded()).getQueryParameter("hwa"));

        finishPage(base() + "option?HW_ON");
        assertEquals("ハードウェアアクセラレーションを有効にしました", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugCommands() {
        loggedIn();
        finishPage(base() + "debug?setBonusId{5}");
        // setBonusId{5} stores the number 5, and resetSP{} clears every preference, the login ones
        // from loggedIn included.
        assertEquals(5, prefs.getInt("bonusId", 0));
        finishPage(base() + "debug?resetSP{}");
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void fileChooserHandsPickedFilesOrNull() {
        launchGame();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        ValueCallback<Uri[]> callback = picked::set;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Returning true tells the WebView that the app will deliver the result through callback.
        assertTrue(chrome.onShowFileChooser(webView, callback, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        // A multi-pick result arrives as ClipData; both URIs reach the callback in order.
        result.setClipData(ClipData.newRawUri("", Uri.parse("content://a")));
        result.getClipData().addItem(new ClipData.Item(Uri.parse("content://b")));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{Uri.parse("content://a"), Uri.parse("content://b")}, picked.get());

        chrome.onShowFileChooser(webView, callback, params);
        // A cancelled pick hands null to the callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get());

        // Set to a non-null value first, so the test can show that OK without data also hands
        // null.
        picked.set(new Uri[0]);
        chrome.onShowFileChooser(webView, callback, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(picked.get());
    }

    @Test
    public void pushRegistrationStoresTheAssignedId() {
        launch();
        // Moves looper time forward 14 s so that delayed push registration runs; it stores
        // pushType "3" and a non-empty pushUserId.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals("3", prefs.getString("pushType", null));
        assertTrue(prefs.getString("pushUserId", "").length() > 0);
    }

    @Test
    public void pageEventsReachThePageScript() {
        prefs.edit().putString("cookieString", "appToken=tok").apply();
        launchGame();
        // At launch the stored cookie string goes to the page in a SendNativeCookieInfo event.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"SendNativeCookieInfo\", {detail: \"appToken=tok\"}"));
        finishPage(base() + "mypage");
        // A finished page is told to fade in through FadeInCurrent.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("FadeInCurrent"));
        // With the private pushBackPressed flag set, the back key goes to the page as
        // PushBackButton.
        ReflectionHelpers.setField(activity, "pushBackPressed", true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("PushBackButton"));
    }
}
