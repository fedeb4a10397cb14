package jp.pelleria.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.tormetia.support.Str;

/**
 * Sound effects, played once through the shared SoundPool.
 */
public class SePlayer extends SoundPlayer {

    // Streams started by this player
    private final List<Integer> streamIds = new ArrayList<>();

    private boolean suspended = false;

    public SePlayer(Context context, SharedPreferences prefs) {
        super(context, prefs);
    }

    public void handleCommand(String url) {
        String name = Str.getCustomSchemeArgument("playSE", url);
        if (name == null)
            return;

        if (!isEnabled() || suspended)
            return;

        Integer id = getSoundId(name);
        if (id == null) {
            // Not preloaded: load it now and play it when the load completes
            File file = findSoundFile(name);
            if (file != null)
                pendingPlays.add(loadSound(file));
            return;
        }

        int streamId = playOnce(getSoundPool(), id);
        if (streamId != 0)
            streamIds.add(streamId);
    }

    public void stopAll() {
        SoundPool pool = getSoundPool();
        for (int streamId : streamIds)
            pool.stop(streamId);
        streamIds.clear();
    }

    public void stop() {
        stopAll();
    }

    public void pause() {
        getSoundPool().autoPause();
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isEnabled() {
        return readSetting("playSE");
    }

    public boolean shouldApplySettings(String url) {
        return storeSetting("setSE", "playSE", url);
    }
}
