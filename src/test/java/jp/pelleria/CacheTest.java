/*
 * Checks the app's cache of game resources, the startup pruning of entries, the deleteCache page
 * command, the clear-cache button and the low-storage warning. Entries are written straight into
 * the cache directory in the layout the app uses: webcache, then a folder named after the encoded
 * query, then a file named after the encoded path. After the app is launched, tests check which
 * files still exist or which responses come back from the WebView client.
 */
package jp.pelleria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;

import jp.tormetia.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;

public class CacheTest extends AppTest {

    private static final String SHORT = "端末の空き容量が不足しています";

    /**
     * Writes a one-byte file under the cache directory, creating parent folders, and returns it.
     */
    private static File entry(String path) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), path);
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), new byte[] {1}).toFile();
    }

    private WebResourceResponse fetch(String url) {
        // Sent as a sub-resource request (not main frame); a null response means the WebView
        // fetches the URL itself.
        return client().shouldInterceptRequest(webView, request(url, false));
    }

    private static void lowSpace() {
        // Only 100 available blocks, far below the 262144 that AppTest registers, so the app's
        // storage check sees a shortage.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 100, 100);
    }

    @Test
    public void gameResourcesAreFetchedOnceThenServedFromCache() throws Exception {
        byte[] png = {9, 8, 7};
        server.files.put("img/a.png", png);
        launchGame();
        WebResourceResponse first = fetch(base() + "img/a.png?v=1");
        assertEquals("image/png", first.getMimeType());
        assertArrayEquals(png, first.getData().readAllBytes());
        assertArrayEquals(png, fetch(base() + "img/a.png?v=1").getData().readAllBytes());
        // The second fetch came from disk: the server counted a single request for the file.
        assertEquals(1, (int) server.hits.get("img/a.png"));

        // None of these is cached: a URL without a query, a file the server lacks, another host,
        // and a main-frame request.
        assertNull(fetch(base() + "img/a.png"));
        assertNull(fetch(base() + "img/none.png?v=1"));
        assertNull(fetch("http://other.example/img/a.png?v=1"));
        assertNull(client().shouldInterceptRequest(webView, request(base() + "img/a.png?v=1", true)));
        // The query "v=1" becomes the folder "v%3D1" and the path "/img/a.png" becomes the file
        // "%2Fimg%2Fa.png".
        assertArrayEquals(new String[] {"%2Fimg%2Fa.png"},
                new File(activity.getCacheDir(), "webcache/v%3D1").list());
    }

    @Test
    public void startUpKeepsOnlyEntriesTheServerStillUses() throws Exception {
        // The two entries differ only in their query folder, and the server reports only v=1 as
        // still in use.
        File kept = entry("webcache/v%3D1/%2Fa.png"), old = entry("webcache/v%3D0/%2Fa.png");
        server.usedParams.add("v=1");
        launch();
        // The pruning happens off the main thread, so the test polls until the stale file is gone.
        waitFor(() -> !old.exists());
        assertFalse(old.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void deleteCacheCommandEmptiesTheCache() throws Exception {
        File kept = entry("webcache/v%3D1/%2Fa.png");
        server.usedParams.add("v=1");
        launchGame();
        // Holds the page commands back until the app's startup request for used parameters has
        // reached the server.
        waitFor(() -> server.hits.containsKey("api/usedQueryParameter"));
        CookieManager.getInstance().setCookie(base(), "appToken=tok");
        finishPage(base() + "mypage");
        // A page without the command leaves the cache alone; only deleteCache{1} removes the
        // entry.
        assertTrue(kept.exists());
        finishPage(base() + "mypage?deleteCache{1}");
        assertFalse(kept.exists());
    }

    @Test
    public void clearCacheButtonAsksThenWipesTheCache() throws Exception {
        // Stands for a file of the WebView's own HTTP cache, which the button must also remove.
        File view = entry("WebView/Default/HTTP Cache/x");
        launch();
        tap(activity.findViewById(R.id.clearCacheButton));
        AlertDialog ask = dialog();
        assertEquals("キャッシュを削除しますか？", message(ask));
        assertEquals("キャンセル", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Cancel leaves everything in place.
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(view.exists());

        tap(activity.findViewById(R.id.clearCacheButton));
        assertEquals("OK", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // OK empties the whole cache directory, not only webcache.
        assertEquals(0, activity.getCacheDir().list().length);
        assertEquals("キャッシュを削除しました", message(dialog()));
    }

    @Test
    public void storageCheckWarnsOnResumeOnlyWhenShortOfSpace() {
        launch();
        assertNull(dialog());
        lowSpace();
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        // Pausing and resuming makes the check run again with the smaller figures registered
        // above.
        in.callActivityOnPause(activity);
        in.callActivityOnResume(activity);
        idle();
        assertEquals(SHORT, message(dialog()));
    }

    @Test
    public void storageCheckWarnsOnceAtStart() {
        lowSpace();
        launch();
        assertEquals(SHORT, message(dialog()));
        // setup() includes a resume, yet only one warning dialog is showing, so the start-up check
        // and the resume check do not stack.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
    }
}
