/*
 * Drives the title screen, its menu, the sound toggle, the achievement list, pausing and the two
 * exiting entries through the game's own key and frame handling. It checks widget visibility,
 * focus and private fields read by reflection. Tests run in name order, so a_ to e_ leave the
 * MIDlet alive and y_ and z_ end it last. A static initializer hooks the host's message listener
 * so that each platform request lands in the shared requests vector, which y_ and z_ poll through
 * waitFor.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import unnamed.GameCanvas;
import unnamed.GameData;
import unnamed.LogoCanvas;
import unnamed.MainMidlet;
import unnamed.SoundSettings;
import unnamed.Widget;

/** The screens around the game: title menu, sound, achievements, pause; quit and more games exit, so they run last. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreensTest
{
	/**
	 * The proxy listener fills this from the host's side with the third argument of each call, and
	 * Vector keeps those adds synchronized. y_ expects it to be empty after the soft key that
	 * opens nothing, and z_ clears it before counting its own request.
	 */
	private static final Vector requests = new Vector();

	@Test
	public void a_startShowsTheLoadingSceneThenTheTitleWhoseIntroEndsInTheMenu() throws Exception
	{
		final GameScreen screen = Game.start();
		final Widget loading = (Widget) field(GameCanvas.class, screen, "loadingScene");
		final int[] pixel = new int[1];
		// Reloads scene 1 on each pass and samples the pixel at (180,160) until it holds the
		// loading bar's colour, giving up after 50 tries, because a single frame may land before
		// the bar is drawn.
		for (int i = 0; i < 50 && pixel[0] != 0xFF404040; i++)
		{
			screen.loadScene(1, true);
			Game.frame();
			Game.image.getRGB(pixel, 0, 1, 180, 160, 1, 1);
			Game.waitForScene();
		}
		assertEquals(0xFF404040, pixel[0]); // the bar of the loading scene, drawn while the title loads
		assertTrue(loading.findById(20).text.endsWith("%"));
		// Zeroing the private sceneChange counter lets the next frame show the title scene 97 at
		// once instead of waiting out the change.
		final Field sceneChange = GameScreen.class.getDeclaredField("sceneChange");
		sceneChange.setAccessible(true);
		sceneChange.setInt(screen, 0);
		Game.frame();
		final Widget intro = Game.widget(97);
		// Before any key, the menu (second child) is hidden and the first slide still sits below
		// its resting origin.
		assertFalse(intro.children[1].isVisible());
		assertTrue(intro.children[0].children[0].getOriginY() > 0);
		Game.key(key(Canvas.FIRE)); // skips the slides: the menu shows 6 frames in, not 20
		// Three frames after FIRE are enough for the slides to reach origin 0 and for the menu to
		// take focus on entry 21.
		Game.frames(3);
		assertTrue(intro.children[1].isVisible());
		assertEquals(0, intro.children[0].children[0].getOriginY());
		assertEquals(0, intro.children[0].children[2].getOriginX());
		assertSame(Game.widget(21), screen.focused);
		Game.key(key(Canvas.DOWN));
		assertSame(Game.widget(22), screen.focused);
		Game.key(key(Canvas.UP));
		assertSame(Game.widget(21), screen.focused);
		// a handler's commands left after a load (here a second load, then "show 27"): each runs once
		screen.scriptOps = new byte[] {3, 1};
		screen.scriptArgs = new int[] {1, 27};
		screen.scriptPos = 0;
		// The frame reads scriptOps and scriptArgs in parallel from scriptPos. Once both ops have
		// run, the screen sets scriptOps to null, which shows that the reload did not replay them.
		Game.frame();
		Game.waitForScene();
		assertNull(screen.scriptOps);
		assertTrue(Game.widget(27).isVisible());
	}

	@Test
	public void b_menuEntriesStartStoryFreeGameAndContinue() throws Exception
	{
		// title() restarts the game, so each menu check begins with focus on the first entry.
		title();
		Game.key(key(Canvas.FIRE));
		// FIRE on the first entry queues scene 50 and leaves isFreshGame false. The second entry
		// sets it and shows panel 406.
		assertEquals(50, ((Integer) field(GameCanvas.class, Game.screen, "pendingSceneId")).intValue());
		assertFalse(BattleState.isFreshGame);
		title();
		Game.key(key(Canvas.DOWN));
		Game.key(key(Canvas.FIRE));
		assertTrue(BattleState.isFreshGame);
		assertTrue(Game.widget(406).isVisible());
		// The raw key code -7 backs out of panel 406 to the title scene 97.
		Game.key(-7);
		assertTrue(Game.widget(97).isVisible());
		try
		{
			// Deleting the save store forces the no-save branch of continue; the empty catch
			// covers a store that does not exist yet.
			RecordStore.deleteRecordStore("RICH0.sav");
		}
		catch (final Exception noSave)
		{
		}
		select(23);
		Game.key(key(Canvas.FIRE));
		assertTrue(Game.widget(27).isVisible()); // no save to continue
		assertSame(Game.widget(23), Game.screen.focused);
	}

	@Test
	public void c_soundEntryFlipsTheSoundAndShowsItsState() throws Exception
	{
		// Sound starts off. FIRE swaps which of the pair 98 and 99 is visible, moves focus onto
		// the visible one and flips SoundSettings each time.
		select(98);
		Game.key(key(Canvas.FIRE));
		assertTrue(SoundSettings.isEnabled());
		assertTrue(Game.widget(99).isVisible());
		assertFalse(Game.widget(98).isVisible());
		assertSame(Game.widget(99), Game.screen.focused);
		Game.key(key(Canvas.FIRE));
		assertFalse(SoundSettings.isEnabled());
		assertTrue(Game.widget(98).isVisible());
		assertFalse(Game.widget(99).isVisible());
	}

	@Test
	public void d_achievementListMovesOpensTheInfoPanelAndGoesBack() throws Exception
	{
		select(24);
		Game.key(key(Canvas.FIRE));
		final Widget list = Game.widget(32);
		assertSame(list, Game.screen.focused);
		final Widget[] rows = list.children[1].children;
		assertEquals(5, rows[3].animIndex); // 3 and 4 stay hidden until earned
		// Seven of the rows are selectable, and row 3 starts on animation 5.
		assertEquals(7, selectable(rows));
		Game.key(key(Canvas.DOWN));
		// DOWN moves the cursor, the third child of the frame, onto row 1's origin.
		assertEquals(rows[1].origin, list.children[0].children[2].origin);
		Game.key(key(Canvas.FIRE));
		// FIRE opens info panel 603 in place of list 30. Text 11 comes from the achievement's
		// description, and mark 12 shows only while the achievement is unearned.
		final Widget info = Game.widget(603);
		assertTrue(info.isVisible());
		assertFalse(Game.widget(30).isVisible());
		assertEquals(GameData.achievementDescriptions[1], info.findById(11).text);
		assertEquals(!GameData.achievementEarned[1], info.findById(12).isVisible());
		Game.key(key(Canvas.FIRE));
		assertFalse(info.isVisible());
		assertTrue(Game.widget(30).isVisible());
		// Earning achievement 3 for one frame turns its row to animation 3, so the rows follow the
		// earned flags each frame. The flag is reset afterwards so that later tests see the
		// default.
		GameData.achievementEarned[3] = true;
		Game.frame();
		GameData.achievementEarned[3] = false;
		assertEquals(3, rows[3].animIndex);
		assertTrue(list.children[0].children[1].isVisible()); // eight entries: the down arrow shows
		Game.key(-7);
		assertTrue(Game.widget(97).isVisible());
	}

	@Test
	public void e_hidingTheGameScreenPausesItUntilAKey() throws Exception
	{
		// the host pauses the game and starts it again while its loop runs: the old loop stops and
		// the logo brings the game screen back with one loop
		Game.start();
		// resume() starts the loop thread, and the 200 ms sleep lets it enter MainMidlet.run so
		// that loops() finds exactly one.
		MainMidlet.instance.resume();
		Thread.sleep(200);
		final Thread[] before = loops();
		assertEquals(1, before.length);
		for (int i = 0; i < 2; i++)
		{
			// pauseApp and startApp are protected in MIDlet. Invoking them by reflection
			// dispatches to MainMidlet's overrides, in the order the host would use.
			final Method method = MIDlet.class.getDeclaredMethod(i == 0 ? "pauseApp" : "startApp", new Class[0]);
			method.setAccessible(true);
			method.invoke(MainMidlet.instance, new Object[0]);
		}
		// Polls every 20 ms up to 100 times, about two seconds, until the old loop has died, one
		// loop runs and the display shows the game screen again.
		for (int i = 0; i < 100 && (before[0].isAlive() || loops().length != 1 || Display.getDisplay(MainMidlet.instance).getCurrent() != Game.screen); i++)
		{
			Thread.sleep(20);
		}
		assertFalse(before[0].isAlive());
		assertEquals(1, loops().length);
		assertSame(Game.screen, Display.getDisplay(MainMidlet.instance).getCurrent());
		// Waiting until no loop thread remains keeps a stopped loop from running frames against
		// the screen that title() sets up next.
		MainMidlet.instance.destroyApp(false);
		for (int i = 0; i < 100 && loops().length > 0; i++)
		{
			Thread.sleep(20);
		}
		title();
		// hideNotify marks a pause that the next frame records in the private paused field; the
		// following key clears it.
		Game.screen.hideNotify();
		Game.frame();
		assertTrue(((Boolean) field(GameCanvas.class, Game.screen, "paused")).booleanValue());
		Game.key(key(Canvas.DOWN));
		assertFalse(((Boolean) field(GameCanvas.class, Game.screen, "paused")).booleanValue());
		assertSame(Game.widget(21), Game.screen.focused); // the resuming key does not reach the menu
	}

	@Test
	public void y_quitShowsTheClosingScreenWhoseSoftKeysExit() throws Exception
	{
		select(26);
		Game.key(key(Canvas.FIRE));
		MainMidlet.instance.run(); // the game loop ends, as quitting stopped it
		for (int i = 0; i < 100 && !(Display.getDisplay(MainMidlet.instance).getCurrent() instanceof LogoCanvas); i++)
		{
			Thread.sleep(20);
		}
		final LogoCanvas last = (LogoCanvas) Display.getDisplay(MainMidlet.instance).getCurrent();
		last.paint(Game.image.getGraphics());
		// Key -7 exits without a platform request, while -6 exits and sends one, whose message is
		// checked by suffix.
		last.keyPressed(-7);
		assertTrue(exited());
		assertEquals(0, requests.size());
		last.keyPressed(-6);
		assertTrue(exited());
		waitFor(1);
		assertTrue(((String) requests.elementAt(0)).endsWith("URL: http://portal.example/?from=game"));
	}

	@Test
	public void z_moreGamesOpensThePortalOnceAndExits() throws Exception
	{
		// Clears the request left by y_ and the destroyed flag, so the checks below see only this
		// exit.
		requests.removeAllElements();
		exited();
		select(25);
		Game.key(key(Canvas.FIRE));
		Game.frames(5);
		waitFor(1);
		// The extra 300 ms after the first request gives a second one time to arrive, so the size
		// check proves there was exactly one.
		Thread.sleep(300);
		assertEquals(1, requests.size());
		assertTrue(((String) requests.elementAt(0)).endsWith("URL: http://wap.portal.example/?from=game"));
		assertTrue(exited());
		assertTrue(Game.widget(28).isVisible());
	}

	/**
	 * Runs once when the class loads. It loads the listener interface and the Message class
	 * through the system class loader and registers a dynamic proxy of the interface with
	 * addListener. Any reflection failure stops class loading as a RuntimeException.
	 */
	static
	{
		// The host reports a platform request as a message; its classes are the system class loader's.
		try
		{
			final ClassLoader host = ClassLoader.getSystemClassLoader();
			final Class listener = host.loadClass("org.microemu.app.ui.MessageListener");
			host.loadClass("org.microemu.app.ui.Message").getMethod("addListener", new Class[] {listener}).invoke(null, new Object[] {Proxy.newProxyInstance(host, new Class[] {listener}, new InvocationHandler()
			{
				public Object invoke(final Object proxy, final Method method, final Object[] args)
				{
					// Every listener method lands here, and the third argument is the message text
					// that the tests match.
					requests.addElement(args[2]);
					return null;
				}
			})});
		}
		catch (final Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static void waitFor(final int count) throws Exception
	{
		// Polls every 20 ms up to 100 times until count requests have arrived. It returns either
		// way, so callers assert the size themselves.
		for (int i = 0; i < 100 && requests.size() < count; i++)
		{
			Thread.sleep(20);
		}
	}

	/** Whether the MIDlet told the host it ended; clears the mark for the next check. */
	private static boolean exited() throws Exception
	{
		// destroyed is a private field of the MIDlet base class, so it is looked up on MIDlet
		// rather than MainMidlet.
		final Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		final boolean result = destroyed.getBoolean(MainMidlet.instance);
		destroyed.setBoolean(MainMidlet.instance, false);
		return result;
	}

	/** The threads that run the game loop (MainMidlet.run). */
	private static Thread[] loops()
	{
		final Vector found = new Vector();
		// A thread counts when any frame on its stack is MainMidlet.run, so a loop thread is found
		// even while it is deep inside a call.
		for (final java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
		{
			final StackTraceElement[] stack = thread.getValue();
			for (int i = 0; i < stack.length; i++)
			{
				if (stack[i].getClassName().equals("unnamed.MainMidlet") && stack[i].getMethodName().equals("run"))
				{
					found.addElement(thread.getKey());
				}
			}
		}
		final Thread[] loops = new Thread[found.size()];
		found.copyInto(loops);
		return loops;
	}

	private static int selectable(final Widget[] rows)
	{
		// Counts the rows whose isSelectable() is true; an empty array gives 0.
		int count = 0;
		for (int i = 0; i < rows.length; i++)
		{
			count += rows[i].isSelectable() ? 1 : 0;
		}
		return count;
	}

	/** Shows the title with its menu up, focus on the first entry. */
	private static void title() throws Exception
	{
		Game.start();
		Game.screen.loadScene(1, true);
		Game.waitForScene();
		// Twenty-five frames outlast the unskipped intro, so the menu is up when this returns.
		Game.frames(25);
	}

	/** Moves down the title menu to the entry with this id. */
	private static void select(final int id) throws Exception
	{
		title();
		// Tries at most eight DOWN presses and then asserts, so an id that is not in the menu
		// fails the test instead of looping.
		for (int i = 0; i < 8 && Game.screen.focused != Game.widget(id); i++)
		{
			Game.key(key(Canvas.DOWN));
		}
		assertSame(Game.widget(id), Game.screen.focused);
	}

	private static int key(final int gameAction)
	{
		// Maps a Canvas game action to this screen's key code, so the tests press the code the
		// device would send.
		return Game.screen.getKeyCode(gameAction);
	}

	private static Object field(final Class type, final Object object, final String name) throws Exception
	{
		// getDeclaredField sees only fields declared on type itself, so callers pass the declaring
		// class, for example GameCanvas for pendingSceneId.
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
