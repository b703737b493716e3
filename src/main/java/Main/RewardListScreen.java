package Main;

import unnamed.Widget;

/**
 * Scene 12 of GameScreen.createScene; its content comes from the scene data.
 */
public final class RewardListScreen extends Widget {
    public RewardListScreen() {
        super(5);
    }
}
