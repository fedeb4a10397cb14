/*
 * Covers the download of extra data. The page asks through resourceCheck or resourceRecheck, the
 * user answers in a dialog, and on yes the app requests api/resourceMap, downloads each listed zip
 * and unpacks it under the app's sounds directory. Progress and queue state are kept in
 * preferences. The @Before method starts each test logged in, and the "downloading" fragment is
 * used to tell when a download has ended.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class ResourceDownloadTest extends AppTest {

    @Before
    public void loggedIn() {
        prefs.edit().putString("userId", "42").apply();
        CookieManager.getInstance().setCookie(base(), "appToken=tok");
        launchGame();
    }

    private File sounds(String name) {
        // The sounds directory inside the app's private files.
        return new File(activity.getFileStreamPath("sounds"), name);
    }

    private Fragment progress() {
        // Present while a download runs and null once it has ended.
        return activity.getFragmentManager().findFragmentByTag("downloading");
    }

    /** The page asks; the user says yes. */
    private void downloadFromCheck(String date) throws Exception {
        // Each check carries a date argument; pressing yes starts the download.
        navigate(base() + "mypage?resourceCheck{" + date + "}");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void checkAsksOncePerDateAndNoLoadsThePageWithoutFragment() {
        // The check stores its date under "Checked"; answering later loads the page without its
        // "#top" fragment.
        navigate(base() + "mypage?resourceCheck{20240101}#top");
        AlertDialog question = dialog();
        assertEquals("追加データをダウンロードしますか？", message(question));
        assertEquals("あとで", question.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("20240101", prefs.getString("Checked", null));
        press(question, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(base() + "mypage?resourceCheck{20240101}", lastLoaded());

        // The same date does not ask again: the page is loaded straight away and no dialog is
        // showing.
        navigate(base() + "home?resourceCheck{20240101}");
        assertEquals(base() + "home?resourceCheck{20240101}", lastLoaded());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void yesDownloadsEveryQueuedFileAndUnpacksIt() throws Exception {
        server.settings.put("quality", "high");
        // Each resource is a version, a zip path, then entry names paired with their contents; the
        // Mac and Windows metadata entries must not be unpacked.
        server.addResource(1, "sounds/a.zip", "bgm1.mp3", "A", "__MACOSX/._bgm1.mp3", "x", ".DS_Store", "x");
        server.addResource(1, "sounds/b.zip", "se/hit.ogg", "B", "Thumbs.db", "x");
        downloadFromCheck("1");
        assertTrue(progress() != null);
        waitFor(() -> progress() == null);

        assertEquals("ダウンロードが完了しました", message(dialog()));
        assertEquals("A", new String(java.nio.file.Files.readAllBytes(sounds("bgm1.mp3").toPath())));
        assertTrue(sounds("se/hit.ogg").exists());
        assertFalse(sounds("__MACOSX").exists() || sounds(".DS_Store").exists() || sounds("Thumbs.db").exists());
        assertEquals("high", prefs.getString("qualityResourceSetting", null));
        // The last zip downloaded is recorded, the queue is left empty and IsDownloading is
        // cleared.
        assertEquals("sounds/b.zip", prefs.getString("soundsDownloaded", null));
        assertEquals("", prefs.getString("soundsQueue", null));
        assertFalse(prefs.getBoolean("IsDownloading", true));
        // The map request sends ver as JSON mapping version 1 to an empty string, together with
        // userId 42 and appVer 1123.
        Uri request = Uri.parse(server.requests.get("api/resourceMap"));
        assertEquals("{\"1\":\"\"}", request.getQueryParameter("ver"));
        assertEquals("42", request.getQueryParameter("userId"));
        assertEquals("1123", request.getQueryParameter("appVer"));
    }

    @Test
    public void recheckYesDownloadsAgainAndNothingNewIsLatest() throws Exception {
        CookieManager.getInstance().setCookie(base(), "appToken=tok");
        finishPage(base() + "mypage?resourceRecheck{1}");
        // Recheck asks about downloading again; when the server lists nothing new, the
        // data-is-latest message is shown.
        assertEquals("追加データを再ダウンロードしますか？", message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> progress() == null);
        assertEquals("データは最新です", message(dialog()));
    }

    @Test
    public void badAnswersAndFailuresShowTheirMessages() throws Exception {
        // Each case uses a new date so the check asks again: result 0 gives the invalid-data
        // message, HTML gives the failure message, and a listed zip the server lacks also fails.
        server.answer("api/resourceMap", "{\"result\":0}");
        downloadFromCheck("1");
        waitFor(() -> progress() == null);
        assertEquals("データが不正です", message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        server.answer("api/resourceMap", "<html>");
        downloadFromCheck("2");
        waitFor(() -> progress() == null);
        assertEquals("ダウンロードに失敗しました", message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        server.answer("api/resourceMap", "{\"data\":{\"settings\":{},\"downloads\":{\"1\":[\"sounds/gone.zip\"]}}}");
        downloadFromCheck("3");
        waitFor(() -> progress() == null);
        assertEquals("ダウンロードに失敗しました", message(dialog()));
        assertNull(progress());
    }

    @Test
    public void interruptedUpdateMakesTheNextPageDownload() throws Exception {
        server.addResource(1, "sounds/a.zip", "v.mp3", "V");
        // A set IsQueueDownloading flag makes the mypage load mark IsDownloading without starting
        // a download; the next page then runs it.
        prefs.edit().putBoolean("IsQueueDownloading", true).apply();
        finishPage(base() + "mypage");
        assertTrue(prefs.getBoolean("IsDownloading", false));
        assertNull(progress());

        finishPage(base() + "gacha");
        waitFor(() -> sounds("v.mp3").exists() && progress() == null);
        assertTrue(sounds("v.mp3").exists());
    }
}
