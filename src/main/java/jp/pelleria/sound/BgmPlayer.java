package jp.pelleria.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import jp.tormetia.support.Str;

/**
 * Background music, looped with one MediaPlayer.
 */
public class BgmPlayer extends SoundPlayer {

    private static final String TAG = "BgmPlayer";

    private MediaPlayer mediaPlayer;

    // Track named by the page
    private String currentTrack;

    // Track prepared in the player, null when idle
    private String loadedTrack;

    public BgmPlayer(Context context, SharedPreferences prefs) {
        super(context, prefs);
    }

    public void init() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(true);
    }

    public void handleCommand(String url) {
        String name = Str.getCustomSchemeArgument("playBGM", url);
        if (name == null)
            return;

        currentTrack = name;
        if (!isEnabled() || mediaPlayer == null)
            return;

        // The same track already playing is left alone
        if (name.equals(loadedTrack) && mediaPlayer.isPlaying())
            return;

        startTrack(name);
    }

    public void play() {
        if (!isEnabled() || currentTrack == null || mediaPlayer == null)
            return;

        if (currentTrack.equals(loadedTrack)) {
            // Resume the prepared track
            if (!mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.start();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "cannot resume " + currentTrack, e);
                }
            }
        } else {
            startTrack(currentTrack);
        }
    }

    public void pause() {
        if (mediaPlayer == null || loadedTrack == null)
            return;

        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    /** Stops; with forget the current track is dropped too. */
    public void stop(boolean forget) {
        if (forget)
            currentTrack = null;

        if (mediaPlayer == null)
            return;

        mediaPlayer.reset();
        loadedTrack = null;
    }

    public boolean isEnabled() {
        return readSetting("playBGM");
    }

    public boolean shouldApplySettings(String url) {
        return storeSetting("setBGM", "playBGM", url);
    }

    public void applySettings() {
        if (isEnabled())
            play();
        else
            stop(false);
    }

    // Loads the named track into the player and starts it looped
    private void startTrack(String name) {
        mediaPlayer.reset();
        loadedTrack = null;

        File file = findSoundFile(name);
        if (file == null)
            return;

        try {
            mediaPlayer.setDataSource(file.getPath());
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
            loadedTrack = name;
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "cannot play " + file.getPath(), e);
            mediaPlayer.reset();
        }
    }
}
