package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class MainMidlet extends MIDlet implements Runnable
{
    public static MainMidlet instance = null;
    protected boolean showSplash;
    private static boolean initialized = false;
    protected static volatile boolean stopped = false;
    public static GameCanvas currentScreen = null;
    private static Canvas canvas = null;
    private static Display display;
    // The game loop's thread that resume() started last; an older loop stops once a newer one runs.
    private static volatile Thread loop = null;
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
        // With stopped set, this thread skips the render loop and only shows the splash. resume()
        // starts the real loop. The flag is set before the splash shows, since a splash painted at
        // once calls resume() at once.
        stopped = true;
        display.setCurrent(new LogoCanvas(this, 6, 1000));
        new Thread(this).start();
    }

    public final void resume()
    {
        stopped = false;
        firstRun = false;
        (loop = new Thread(this)).start();
        GameCanvas.clearKeyHistory();
    }

    public void run()
    {
        if (canvas == null) canvas = currentScreen;
        long tickTime = System.currentTimeMillis();
        // Only the thread that resume() started is a game loop. Any other (the splash thread of
        // startApp) leaves the flag and the splash alone, so that a game loop still running stops
        // and the splash's resume() starts the next one.
        final boolean looping = loop == Thread.currentThread();
        // Later runs bring the game screen back in front of whatever replaced it.
        if (looping && !firstRun && currentScreen != null) Display.getDisplay(this).setCurrent(currentScreen);
        long curTime;
        while (!stopped && loop == Thread.currentThread()) {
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

        // A loop that ran clears the flag on exit so a later run can loop again.
        if (looping) stopped = false;
        if (showSplash) {
            Display display = Display.getDisplay(this);
            display.setCurrent(new LogoCanvas(true));
        }
    }
}
