package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class MainMidlet extends MIDlet implements Runnable
{
    public static MainMidlet instance = null;
    protected boolean showSplash;
    private static boolean initialized = false;
    protected static boolean stopped = false;
    public static GameCanvas currentScreen = null;
    private static Canvas canvas = null;
    private static Display display;
    private boolean firstRun = true;

    public MainMidlet() {
        // Resets the static flags so each new instance starts from a known state.
        initialized = false;
        stopped = false;
        instance = this;
    }

    public void destroyApp(boolean conditional) {
        stopped = true;
    }

    public final void exit() {
        notifyDestroyed();
    }

    protected void pauseApp()
    {
        GameCanvas.clearKeyHistory();
    }

    protected void startApp()
    {
        display = Display.getDisplay(this);
        display.setCurrent(new LogoCanvas(this, 6, 1000));
        // With stopped set, this thread skips the render loop and only shows the splash. resume()
        // starts the real loop.
        stopped = true;
        new Thread(this).start();
    }

    public final void resume()
    {
        stopped = false;
        firstRun = false;
        new Thread(this).start();
        GameCanvas.clearKeyHistory();
    }

    public void run()
    {
        if (canvas == null) canvas = currentScreen;
        long tickTime = System.currentTimeMillis();
        // Later runs bring the game screen back in front of whatever replaced it.
        if (!firstRun && currentScreen != null) Display.getDisplay(this).setCurrent(currentScreen);
        long curTime;
        while (!stopped) {
            Thread.yield();
            if (canvas != null) {
                canvas.repaint();
                canvas.serviceRepaints();
            }

            // Waits until at least 50 ms have passed since the last tick, giving at most about 20
            // repaints a second.
            do {
                Thread.yield();
            } while((curTime = System.currentTimeMillis() - tickTime) < 50);
            tickTime += curTime;
        }

        // The flag is cleared on exit so a later resume() or run can loop again.
        stopped = false;
        if (showSplash) {
            Display display = Display.getDisplay(this);
            display.setCurrent(new LogoCanvas(true));
        }
    }
}
