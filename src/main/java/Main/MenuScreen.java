package Main;

import unnamed.Widget;

/**
 * Scenes 10 and 11 of GameScreen.createScene; their content comes from the scene data.
 */
public final class MenuScreen extends Widget {
    /**
     * Set before the game hides its own screen on purpose, so that GameCanvas.hideNotify does not
     * pause; hideNotify clears it again.
     */
    public static boolean triggered;

    // Scene 11 passes true and scene 10 false; nothing here depends on it.
    public MenuScreen(boolean second) {
        super(5);
    }
}
