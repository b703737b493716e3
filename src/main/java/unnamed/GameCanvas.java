/*
 * Drives the game on a full-screen canvas: the constructor loads a main scene and a loading scene,
 * key callbacks fill two static buffers, and each paint shows the pause screen, runs a pending
 * script, or draws either the main scene or the loading screen with a progress bar. loadScene
 * clears mainScene and starts run() on a new thread, which assigns the new scene only once it is
 * fully loaded. The progress and stepsLeft values pass between that thread and paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private ResourceLoader resources;     // 资源加载器
    public Widget mainScene = null;       // 解析后的根场景Widget
    private Widget loadingScene = null;   // 加载场景
    public Widget focused;                // 当前获得焦点的控件
    private boolean paused = false;       // 是否显示暂停界面
    private int currentKey = -1;
    private int previousKey = -1;
    /**
     * Keys currently held: keyPressed appends, and keyReleased moves the last entry into the
     * removed slot, so order is not kept; presses past four are dropped.
     */
    public static int[] keyHistory = new int[4];
    public static int keyHistoryCount;
    /**
     * Presses since the last full paint, which resets the count at its end, so each press is seen
     * for one frame; at most four are kept.
     */
    public static int[] keyEvents = new int[4];
    public static int keyEventCount;
    public int stepsLeft;
    private int progress = -1;
    private int pendingSceneId = -1;
    /**
     * Pending script: op i takes scriptArgs[i], and scriptPos persists across paints so a script
     * can resume after a scene load.
     */
    public byte[] scriptOps = null;
    public int[] scriptArgs = null;
    public int scriptPos;

    public GameCanvas(ResourceLoader resources) {
        super();
        this.setFullScreenMode(true);
        this.resources = resources;
        try {
            Widget scene = Widget.load(this, this.resources.openStream(this.resources.getMainId()), this.resources);
            scene.loadResources(this.resources);
            this.mainScene = scene;
            this.loadingScene = Widget.load(this, this.resources.openStream(this.resources.getLoadingId()), this.resources);
            this.loadingScene.loadResources(this.resources);
        } catch (Exception exception) {
        }
    }

    /**
     * The old focus gets onCancel before the new one gets onSelect; passing the current widget
     * fires both on it, and null only clears focus.
     */
    public final void setFocus(Widget scene) {
        if (this.focused != null) {
            this.focused.onCancel();
        }
        this.focused = scene;
        if (scene != null) {
            scene.onSelect();
        }
    }

    // ---- 渲染 ----
    protected void paint(Graphics g) {
        // 1. 将按键事件加入历史
        if (this.previousKey != this.currentKey && this.currentKey != -1) {
            if (keyHistoryCount < keyHistory.length) {
                keyHistory[keyHistoryCount++] = this.currentKey;
            }
            if (keyEventCount < keyEvents.length) {
                keyEvents[keyEventCount++] = this.currentKey;
            }
        }
        this.previousKey = this.currentKey;
        g.setClip(0, 0, screenWidth, screenHeight);
        // 2. 暂停画面
        if (this.paused) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString("\u6e38\u620f\u6682\u505c", screenWidth / 2, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenWidth / 2, (screenHeight << 1) / 3, Graphics.TOP | Graphics.HCENTER);
            // The first positive event unpauses and is marked -1, and clearKeyHistory then drops
            // the rest so the waking press does not reach the game; while paused the event count
            // is not reset here.
            boolean anyKey = false;
            for (int i = 0; i < keyEventCount; i++) {
                if (keyEvents[i] > 0) {
                    keyEvents[i] = -1;
                    anyKey = true;
                    break;
                }
            }
            if (anyKey) {
                this.paused = false;
                clearKeyHistory();
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (this.mainScene != null) {
            // 3. 执行脚本指令
            if (this.scriptOps != null) {
                byte[] ops = this.scriptOps;
                int[] args = this.scriptArgs;
                while (this.scriptPos < ops.length) {
                    int pos = this.scriptPos;
                    switch (ops[pos]) {
                        case 0:
                            this.getScene(args[pos]).setVisible(false);
                            break;
                        case 1:
                            this.getScene(args[pos]).setVisible(true);
                            break;
                        case 2:
                            SoundSettings.setSoundEnabled(args[pos] != 0);
                            break;
                        case 3:
                            // 加载新场景; the ops after it run once that scene is loaded
                            this.scriptPos++;
                            // Because loadScene nulls mainScene, the recursive paint skips the
                            // script and draws the loading screen; scriptPos was advanced first,
                            // so resumption starts after this op.
                            this.loadScene(args[pos], true);
                            this.paint(g);
                            return;
                        case 4:
                            // 显示指定控件
                            this.setFocus(this.getScene(args[pos]));
                            break;
                        case 5:
                            // 退出游戏
                            quitGame();
                            break;
                        default:
                            // A negative result ends the script: scriptPos becomes ops.length and
                            // the increment below leaves the loop.
                            if (this.runScriptOp(null, ops[pos], args[pos]) < 0) {
                                this.scriptPos = ops.length;
                            }
                            break;
                    }
                    this.scriptPos++;
                }
                // The finished script is dropped and paint recurses once, so visibility and focus
                // changes show in this same frame; the inner call also resets keyEventCount.
                this.scriptOps = null;
                this.scriptArgs = null;
                this.paint(g);
                return;
            }
            this.mainScene.refresh();
        }
        // 4. 绘制主场景或加载画面
        if (this.mainScene != null) {
            this.mainScene.paint(g);
        } else if (this.loadingScene != null) {
            if (this.loadingScene != null && this.progress >= 0) {
                // Widget 10 supplies the full bar width, widgets 11 to 13 get the filled width and
                // widget 20 the label; e.g. width 200 and progress 2500 give fill 200*2500/10000 =
                // 50 and the text 25%.
                short barWidth = this.loadingScene.findById(10).getWidth();
                int fill = barWidth * this.progress / 10000;
                for (int j = 11; j <= 13; j++) {
                    this.loadingScene.findById(j).setWidth((short) fill);
                }
                this.loadingScene.findById(20).text = String.valueOf(this.progress / 100) + "%";
            }
            this.loadingScene.refresh();
            this.loadingScene.paint(g);
        }
        keyEventCount = 0;
    }

    /**
     * Maps a widget type id to an instance: 101 gives a WrappedTextBox, and any other id gives a
     * plain Widget(5).
     */
    public Widget createScene(int id) {
        switch (id) {
            case 101:
                return new WrappedTextBox();
            default:
                return new Widget(5);
        }
    }

    public final Widget getScene(int id) {
        if (this.mainScene == null) {
            return null;
        }
        return this.mainScene.findById(id);
    }

    /**
     * Codes above 32 pass through unchanged, -6 and -7 become 21 and 22, and the rest become their
     * game action, which is 0 for a key without one.
     */
    private int mapKey(int keyCode) {
        if (keyCode > 32) {
            return keyCode;
        }
        if (keyCode == -6) {
            return 21;
        }
        if (keyCode == -7) {
            return 22;
        }
        return this.getGameAction(keyCode);
    }

    public static void clearKeyHistory() {
        keyHistoryCount = 0;
        keyEventCount = 0;
    }

    protected void showNotify() {
        clearKeyHistory();
    }

    protected void hideNotify() {
        clearKeyHistory();
        // Hiding the canvas pauses the game unless Main.MenuScreen.triggered is set, in which case
        // the flag is consumed and no pause screen appears.
        if (!Main.MenuScreen.triggered) {
            this.paused = true;
        } else {
            Main.MenuScreen.triggered = false;
        }
    }

    protected void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        if (keyHistoryCount < keyHistory.length) {
            keyHistory[keyHistoryCount++] = key;
        }
        if (keyEventCount < keyEvents.length) {
            keyEvents[keyEventCount++] = key;
        }
    }

    protected void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        // Only the first matching held key is removed, by copying the last entry over it; a
        // release with no matching press changes nothing.
        for (int i = 0; i < keyHistoryCount; i++) {
            if (keyHistory[i] == key) {
                keyHistory[i] = keyHistory[keyHistoryCount - 1];
                keyHistoryCount--;
                return;
            }
        }
    }

    /**
     * Clearing mainScene and focus makes paint show the loading scene until run() finishes on the
     * new thread.
     */
    public final void loadScene(int sceneId, boolean inGame) {
        this.pendingSceneId = sceneId;
        this.progress = 0;
        this.mainScene = null;
        this.focused = null;
        new Thread(this).start();
    }

    /**
     * Each step moves progress a share of the remaining distance: progress 200 with stepsLeft 4
     * adds 9800/4 = 2450, giving 2650 with 3 steps left; with no steps left it jumps to 10000.
     */
    public final void updateProgress() {
        if (this.stepsLeft == 0) {
            this.progress = 10000;
        } else if (this.progress >= 0) {
            this.progress += (10000 - this.progress) / this.stepsLeft;
            this.stepsLeft--;
        }
        try {
            Thread.sleep(0L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the thread started by loadScene: it clears resource slots, saves the loading scene's
     * resources, then loads the pending scene and its resources, with progress checkpoints 0, 100
     * and 200. mainScene is assigned last, so paint never draws a partly loaded scene.
     */
    public void run() {
        try {
            this.progress = 0;
            this.resources.clearSlots();
            if (this.loadingScene != null) {
                this.loadingScene.saveResources(this.resources);
            }
            this.progress = 100;
            this.stepsLeft = 0;
            Widget scene = Widget.load(this, this.resources.openStream(this.pendingSceneId), this.resources);
            this.progress = 200;
            scene.countResources();
            scene.loadResources(this.resources);
            this.mainScene = scene;
        } catch (Exception ignored) {
        }
    }

    public static void quitGame() {
        MainMidlet.instance.destroyApp(true);
        MainMidlet.instance.showSplash = true;
    }

    public void handleEvent(Widget scene) {
        // 供子类重写
    }

    /**
     * Hook for ops other than 0 to 5; the default returns 0, which lets the script continue, while
     * a negative result ends it.
     */
    public int runScriptOp(Widget scene, int op, int arg) {
        return 0;
    }
}
