package jp.pelleria.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;

import jp.tormetia.support.Str;

/**
 * Character voices, one at a time with a MediaPlayer.
 */
public class CvPlayer extends SoundPlayer {

    private static final String TAG = "CvPlayer";

    private MediaPlayer mediaPlayer;

    // True while the voice is paused by pause()
    private boolean paused = false;

    public CvPlayer(Context context, SharedPreferences prefs) {
        super(context, prefs);
    }

    /** The page's command that names the sound to play. */
    protected String command() {
        return "playCV";
    }

    public void handleCommand(String url) {
        String name = Str.getCustomSchemeArgument(command(), url);
        if (name == null)
            return;

        if (!isEnabled())
            return;

        // Replaces the one playing
        reset();

        File file = findSoundFile(name);
        if (file == null)
            return;

        mediaPlayer = startOnce(file);
    }

    /** Resumes a paused voice. */
    public void play() {
        if (mediaPlayer == null || !paused)
            return;

        try {
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            Log.e(TAG, "cannot resume voice", e);
        }
        paused = false;
    }

    public void pause() {
        if (mediaPlayer == null)
            return;

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
        }
    }

    public void reset() {
        paused = false;
        if (mediaPlayer == null)
            return;

        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    public boolean isEnabled() {
        return readSetting("playCV");
    }

    public boolean shouldApplySettings(String url) {
        return storeSetting("setCV", "playCV", url);
    }

    /** True when the sounds folder holds at least one file. */
    public boolean hasSounds() {
        File dir = getSoundsDir();
        if (dir == null)
            return false;

        File[] files = dir.listFiles(File::isFile);
        return files != null && files.length > 0;
    }
}
