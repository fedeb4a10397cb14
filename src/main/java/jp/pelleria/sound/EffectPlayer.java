package jp.pelleria.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.io.File;

import jp.tormetia.support.Str;

/**
 * Longer effects, one at a time with a MediaPlayer; follows the SE setting.
 */
public class EffectPlayer extends SoundPlayer {

    private MediaPlayer mediaPlayer;

    public EffectPlayer(Context context, SharedPreferences prefs) {
        super(context, prefs);
    }

    public void handleCommand(String url) {
        String name = Str.getCustomSchemeArgument("playEffect", url);
        if (name == null)
            return;

        if (!readSetting("playSE"))
            return;

        // Replaces the effect playing
        reset();

        File file = findSoundFile(name);
        if (file == null)
            return;

        mediaPlayer = startOnce(file);
    }

    public void pause() {
        if (mediaPlayer == null)
            return;

        if (mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    public void reset() {
        if (mediaPlayer == null)
            return;

        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }
}
