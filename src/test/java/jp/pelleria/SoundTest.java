/*
 * Tests sound commands that a finished page sends as "page?c=name{argument}". BGM, voice (cv) and
 * effect each play through their own MediaPlayer wrapper, while SE plays through a static
 * SoundPool. On/off settings are kept in preferences and reported by loading a sound/settings URL.
 * The app's private player fields are read by reflection, so their names bind these tests to the
 * activity.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.webkit.CookieManager;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import jp.pelleria.sound.SoundPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SoundTest extends AppTest {

    /**
     * Writes a 3-byte file into the app's sounds directory and gives ShadowMediaPlayer 60 s of
     * media for it, so players can prepare the file; returns its path.
     */
    private String sound(String name) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFileStreamPath("sounds");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return file.getPath();
    }

    private void sounds() throws Exception {
        // Commands refer to these files either without their extension (bgm, cv) or with it
        // (fx.mp3).
        for (String name : new String[] {"bgm.mp3", "se.ogg", "cv.mp3", "fx.mp3"})
            sound(name);
    }

    private void page(String command) {
        // The token cookie is set before every command page.
        CookieManager.getInstance().setCookie(base(), "appToken=tok");
        finishPage(base() + "page?c=" + command);
    }

    private <T> T player(String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    private MediaPlayer media(String name) {
        // The wrapper's own MediaPlayer; null when nothing has been loaded.
        return ReflectionHelpers.getField(player(name), "mediaPlayer");
    }

    private boolean playing(String name) {
        MediaPlayer mp = media(name);
        return mp != null && mp.isPlaying();
    }

    private static boolean sePlayed(String path) {
        SoundPool pool = ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool");
        // The shadow records every path the pool played.
        return shadowOf(pool).wasPathPlayed(path);
    }

    private String settings(String bgm, String se, String cv) {
        // settings("OFF", "ON", "&cv=ON") gives base+"sound/settings?bgm=OFF&se=ON&cv=ON&hwa=ON";
        // cv is passed whole because it is left out when there are no voice files.
        return base() + "sound/settings?bgm=" + bgm + "&se=" + se + cv + "&hwa=ON";
    }

    @Test
    public void pageCommandsPlayOnTheirPlayers() throws Exception {
        sounds();
        String se = sound("click.ogg");
        launchGame();
        page("playBGM{bgm}");
        assertTrue(playing("bgmPlayer"));
        // BGM loops, and SE files are loaded ahead of time under their name without extension, so
        // "click.ogg" is found as "click".
        assertTrue(media("bgmPlayer").isLooping());
        assertTrue(ReflectionHelpers.<Map<String, Integer>>getStaticField(SoundPlayer.class,
                "soundIds").containsKey("click"));
        page("playSE{click}");
        assertTrue(sePlayed(se));
        page("playCV{cv}");
        assertTrue(playing("cvPlayer"));
        page("playEffect{fx.mp3}");
        assertTrue(playing("effectPlayer"));
        // An effect plays alongside BGM without stopping it.
        assertTrue(playing("bgmPlayer"));
    }

    @Test
    public void disabledPlayersStaySilentAndSettingsAreReported() throws Exception {
        sounds();
        String se = sound("beep.ogg");
        launchGame();
        page("playBGM{bgm}");
        // setBGM{OFF} stops the music, stores false and reports the settings.
        page("setBGM{OFF}");
        assertFalse(playing("bgmPlayer"));
        assertFalse(prefs.getBoolean("playBGM", true));
        assertEquals(settings("OFF", "ON", "&cv=ON"), lastLoaded());
        page("playBGM{bgm}");
        assertFalse(playing("bgmPlayer"));
        page("setSE{OFF}");
        page("playSE{beep}");
        assertFalse(sePlayed(se));
        page("playEffect{fx}");
        // With SE off, effects are off too: no effect player is ever created.
        assertNull(media("effectPlayer"));
        page("setCV{OFF}");
        assertEquals(settings("OFF", "OFF", "&cv=OFF"), lastLoaded());
        page("playCV{cv}");
        assertNull(media("cvPlayer"));

        // Calls the private onPageLoaded with the sound/config page; the app replies with all
        // three flags false.
        ReflectionHelpers.callInstanceMethod(player("webViewClient"), "onPageLoaded",
                ClassParameter.from(String.class, base() + "sound/config"));
        assertEquals("exports.common.app.saveSoundConfig(\"false, false, false\")",
                shadowOf(webView).getLastEvaluatedJavascript());

        page("setBGM{ON}");
        assertTrue(playing("bgmPlayer"));
        // Loading about:blank first ensures the URL checked next comes from the reload.
        webView.loadUrl("about:blank");
        assertTrue(navigate(base() + "reload"));
        assertEquals(settings("ON", "OFF", "&cv=OFF"), lastLoaded());
    }

    @Test
    public void withoutSoundsNothingPlaysAndVoiceIsNotReported() {
        launchGame();
        page("playBGM{bgm}");
        assertFalse(playing("bgmPlayer"));
        navigate(base() + "reload");
        // Without sound files, BGM stays silent and the cv parameter is left out.
        assertEquals(settings("ON", "ON", ""), lastLoaded());
    }

    @Test
    public void stopCommandsStopPlayersMarkedZero() throws Exception {
        sounds();
        launchGame();
        page("playBGM{bgm}");
        page("playSE{se}");
        List<Integer> streams = ReflectionHelpers.getField(player("sePlayer"), "streamIds");
        // Each underscore-separated flag stands for one player, BGM first and SE second; 1 leaves
        // a player running, while 0 stops it and clears SE's streams.
        page("stopSound{1_1_1_1}");
        assertTrue(playing("bgmPlayer"));
        assertFalse(streams.isEmpty());
        page("stopSound{0_0}");
        assertFalse(playing("bgmPlayer"));
        assertTrue(streams.isEmpty());
        page("playBGM{bgm}");
        page("stopBGM{}");
        assertFalse(playing("bgmPlayer"));
        // After stopBGM, resuming the activity does not start the music again.
        resume();
        assertFalse(playing("bgmPlayer"));
    }

    @Test
    public void leavingPausesAndReturningResumesBgmOnceTheGameShows() throws Exception {
        sounds();
        launch();
        page("playBGM{bgm}");
        page("playCV{cv}");
        // Pausing stops BGM and voice; they stay silent on resume until the start button shows the
        // game, and later resumes bring BGM back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        assertFalse(playing("bgmPlayer"));
        assertFalse(playing("cvPlayer"));
        resume();
        assertFalse(playing("bgmPlayer"));
        tap(activity.findViewById(jp.tormetia.R.id.startButton));
        assertTrue(playing("bgmPlayer"));
        assertTrue(playing("cvPlayer"));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        resume();
        assertTrue(playing("bgmPlayer"));
    }

    @Test
    public void newPageResetsVoiceAndEffectAndSilencesSe() throws Exception {
        sounds();
        launchGame();
        page("playCV{cv}");
        MediaPlayer voice = media("cvPlayer");
        // Navigation suspends SE; once the new page finishes, SE is released and the voice player
        // is stopped and cleared.
        navigate(base() + "next");
        assertTrue(ReflectionHelpers.getField(player("sePlayer"), "suspended"));
        finishPage(base() + "next");
        assertFalse(ReflectionHelpers.getField(player("sePlayer"), "suspended"));
        assertNull(media("cvPlayer"));
        assertFalse(voice.isPlaying());
    }

    private void resume() {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        idle();
    }
}
