package jp.pelleria.sound;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Longer effects, one at a time like the voices; follows the SE setting.
 */
public class EffectPlayer extends CvPlayer {

    public EffectPlayer(Context context, SharedPreferences prefs) {
        super(context, prefs);
    }

    @Override
    protected String command() {
        return "playEffect";
    }

    @Override
    public boolean isEnabled() {
        return readSetting("playSE");
    }
}
