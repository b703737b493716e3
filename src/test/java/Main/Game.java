package Main;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import unnamed.GameCanvas;
import unnamed.MainMidlet;
import unnamed.Widget;

/**
 * Drives the running game from a test: waits for the game screen that the start class made
 * current, stops the game's own loop, then sends keys and paints frames into an Image.
 */
public final class Game
{
	public static final Image image = Image.createImage(240, 320);
	public static GameScreen screen;

	/** Waits until the game screen is on the display after the logo, then takes over its frames. */
	public static GameScreen start() throws Exception
	{
		if (screen == null)
		{
			final long end = System.currentTimeMillis() + 30000;
			while (Display.getDisplay(MainMidlet.instance).getCurrent() != MainMidlet.currentScreen && System.currentTimeMillis() < end)
			{
				Thread.sleep(50);
			}
			screen = (GameScreen) Display.getDisplay(MainMidlet.instance).getCurrent();
			// Ends the game's own repaint loop; the test paints each frame itself.
			MainMidlet.instance.destroyApp(false);
			Thread.sleep(200);
			waitForScene();
		}
		return screen;
	}

	/** Paints one frame, as the game loop does. */
	public static void frame()
	{
		screen.paint(image.getGraphics());
	}

	public static void frames(final int count)
	{
		for (int i = 0; i < count; i++)
		{
			frame();
		}
	}

	/** Waits while a scene loads (the loading scene is shown meanwhile). */
	public static void waitForScene() throws Exception
	{
		final long end = System.currentTimeMillis() + 10000;
		while (screen.mainScene == null && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		frame();
	}

	/** Presses and releases a key (device key code or game-action key), then paints two frames. */
	public static void key(final int keyCode) throws Exception
	{
		call("keyPressed", keyCode);
		frame();
		call("keyReleased", keyCode);
		frame();
		waitForScene();
	}

	private static void call(final String name, final int keyCode) throws Exception
	{
		final Method method = GameCanvas.class.getDeclaredMethod(name, new Class[] {int.class});
		method.setAccessible(true);
		method.invoke(screen, new Object[] {new Integer(keyCode)});
	}

	public static Widget widget(final int id)
	{
		return screen.getScene(id);
	}
}
