package jp.pelleria.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.tormetia.support.Str;

/**
 * Base of the sound players. Sounds are files in the app's "sounds" folder.
 */
public abstract class SoundPlayer {

    private static final String TAG = "SoundPlayer";

    // Folder name under the app's files folder
    private static final String SOUNDS_FOLDER = "sounds";

    // Recorded by the constructor so the static preload can find it
    private static volatile File soundsDir;

    // Shared pool for short sounds, created lazily
    private static SoundPool soundPool;

    // Sound name (with and without extension) -> SoundPool id
    private static final Map<String, Integer> soundIds = new ConcurrentHashMap<>();

    // Sounds to play once their load completes
    protected static final Set<Integer> pendingPlays = ConcurrentHashMap.newKeySet();

    protected final SharedPreferences prefs;

    protected SoundPlayer(Context context, SharedPreferences prefs) {
        this.prefs = prefs;
        soundsDir = context.getFileStreamPath(SOUNDS_FOLDER);
    }

    /** The sounds folder, or null before any player was created. */
    protected static File getSoundsDir() {
        return soundsDir;
    }

    /** Resolves a sound name to its file: exact name first, then name without extension. */
    protected File findSoundFile(String name) {
        File dir = soundsDir;
        if (dir == null || name == null || name.isEmpty())
            return null;

        File exact = new File(dir, name);
        if (exact.isFile())
            return exact;

        File[] files = dir.listFiles(File::isFile);
        if (files == null)
            return null;

        // Sorted so "the first" match is stable
        Arrays.sort(files);
        for (File file : files) {
            if (baseName(file.getName()).equals(name))
                return file;
        }
        return null;
    }

    /** Reads a boolean setting, on by default. */
    protected boolean readSetting(String key) {
        return prefs.getBoolean(key, true);
    }

    /** Stores "ON"/other of command{...} in key; false when the url lacks the command. */
    protected boolean storeSetting(String command, String key, String url) {
        String value = Str.getCustomSchemeArgument(command, url);
        if (value == null)
            return false;

        prefs.edit().putBoolean(key, "ON".equals(value)).apply();
        return true;
    }

    /** Creates a MediaPlayer playing the file once; null on error. */
    protected static MediaPlayer startOnce(File file) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getPath());
            player.prepare();
            player.start();
            return player;
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "cannot play " + file.getPath(), e);
            player.release();
            return null;
        }
    }

    /** The shared SoundPool. */
    protected static synchronized SoundPool getSoundPool() {
        if (soundPool == null) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(8)
                    .setAudioAttributes(attributes)
                    .build();
        }
        return soundPool;
    }

    /** SoundPool id of a loaded sound, or null. */
    protected static Integer getSoundId(String name) {
        return soundIds.get(name);
    }

    /** Loads a file into the pool and records its id under both names. */
    protected static int loadSound(File file) {
        int id = getSoundPool().load(file.getPath(), 1);
        String name = file.getName();
        soundIds.put(name, id);
        soundIds.put(baseName(name), id);
        return id;
    }

    /** Plays a loaded sound once; the stream id, 0 when it did not play. */
    protected static int playOnce(SoundPool pool, int id) {
        return pool.play(id, 1.0F, 1.0F, 1, 0, 1.0F);
    }

    /** Loads every file of the sounds folder into the shared pool. */
    public static void preload(SoundPool.OnLoadCompleteListener listener) {
        getSoundPool().setOnLoadCompleteListener((pool, id, status) -> {
            if (pendingPlays.remove(id) && status == 0)
                playOnce(pool, id);
            listener.onLoadComplete(pool, id, status);
        });

        File dir = soundsDir;
        if (dir == null)
            return;

        File[] files = dir.listFiles(File::isFile);
        if (files == null)
            return;

        for (File file : files)
            loadSound(file);
    }

    // File name without its extension
    private static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
