/*
 * Holds a global sound on/off flag that starts off; GameCanvas script op 2 sets it and isEnabled
 * reads it.
 */
package unnamed;

import javax.microedition.media.Player;

/** 音效设置(SoundSettings) - 全局音效开关 */
public final class SoundSettings {
    private static boolean soundEnabled = false;
    private static Player player = null;

    public static boolean isEnabled() {
        return soundEnabled;
    }

    public static void setSoundEnabled(boolean enabled) {
        try {
            SoundSettings.soundEnabled = enabled;
        } catch (Exception ignored) {
        }
    }
}
