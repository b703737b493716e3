package Main;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import unnamed.GameCanvas;
import unnamed.GameData;
import unnamed.Sprite;
import unnamed.Widget;

/**
 * Test helper for the board: starts a story level as the level select does, plays frames while
 * closing the dialogues and pauses that wait for a key, and puts units on given tiles.
 */
final class Board
{
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static int fire;
	static int left;
	static int right;
	static int up;
	static int down;

	/** Starts the game and reads the key codes of the device. */
	static GameScreen start() throws Exception
	{
		final GameScreen screen = Game.start();
		fire = screen.getKeyCode(Canvas.FIRE);
		left = screen.getKeyCode(Canvas.LEFT);
		right = screen.getKeyCode(Canvas.RIGHT);
		up = screen.getKeyCode(Canvas.UP);
		down = screen.getKeyCode(Canvas.DOWN);
		return screen;
	}

	/** Starts story level `level` from a fresh game with a fixed seed, as 30/0, 30/5 and the level select do. */
	static void story(final int level, final long seed) throws Exception
	{
		final GameScreen screen = start();
		screen.runScriptOp(null, 30, 0);
		screen.runScriptOp(null, 30, 5);
		BattleState.rng.setSeed(seed);
		BattleState.levelIndex = level;
		// the first-time hints are taken as seen, so that only the level's own dialogues show
		for (int i = 0; i < GameData.hintShown.length; i++)
		{
			GameData.hintShown[i] = true;
		}
		screen.loadScene(60, true);
		Game.waitForScene();
	}

	static boolean at(final int scene, final int tick)
	{
		return GameData.sceneIndex == scene && GameData.tickIndex == tick;
	}

	/** One frame; a shown dialogue or pause gets its key instead. */
	static void frame() throws Exception
	{
		if (Game.widget(3000).isVisible())
		{
			Game.key('1');
		}
		else if (Game.widget(1096).isVisible() || Game.widget(260).isVisible() || Game.widget(601).isVisible() || Game.widget(275).isVisible())
		{
			Game.key(fire);
		}
		else if (Game.widget(251).isVisible())
		{
			Game.key(SOFT_RIGHT);
		}
		else
		{
			Game.frame();
		}
	}

	/** Plays until the state is scene/tick (at most `max` frames); the human's prompts wait. */
	static boolean until(final int scene, final int tick, final int max) throws Exception
	{
		for (int i = 0; i < max && !at(scene, tick); i++)
		{
			frame();
		}
		return at(scene, tick);
	}

	/** Plays until the human's next turn waits in 1/4, answering its prompts with FIRE. */
	static boolean nextTurn(final int max) throws Exception
	{
		for (int i = 0; i < max; i++)
		{
			frame();
			if (at(7, 1) && Game.widget(6017).parent.isVisible())
			{
				Game.key(SOFT_RIGHT);
			}
			else if (!BattleState.levelDone && !BattleState.activeUnit().computer)
			{
				if (at(1, 4) && BattleState.stepCounter > 2)
				{
					return true;
				}
				if (GameData.sceneIndex == 3 || at(1, 3) || at(1, 6) || at(6, 1) || at(7, 0))
				{
					Game.key(fire);
				}
			}
		}
		return false;
	}

	/** Puts a unit on a tile of the ring (state 1, no direction: it first walks right or down). */
	static Unit put(final int team, final int x, final int y)
	{
		final Unit unit = BattleState.units[team];
		unit.resetPosition();
		unit.gridX = x;
		unit.gridY = y;
		unit.state = 1;
		return unit;
	}

	/** No land has an owner or a house. */
	static void clearLands()
	{
		for (int i = 0; i < GameData.model.parts.length; i++)
		{
			final Sprite part = GameData.model.parts[i];
			if (part instanceof TowerSprite)
			{
				((TowerSprite) part).setOwner(null);
				((TowerSprite) part).level = 0;
			}
		}
	}

	/** Starts the human's turn from 1/4 with the dice chosen (rollPicks): `steps` tiles, then FIRE. */
	static void walk(final int steps) throws Exception
	{
		assertTrue(at(1, 4), "a turn");
		BattleState.units[0].rollPicks = 1;
		Game.key(fire);
		Game.key(fire);
		assertTrue(at(1, 2), "the dice");
		for (int i = 0; i < 6 && BattleState.moveCounter != steps - 1; i++)
		{
			Game.key(right);
		}
		Game.key(fire);
	}

	static void assertTrue(final boolean ok, final String what)
	{
		if (!ok)
		{
			org.junit.Assert.fail(what + ": " + state());
		}
	}

	/** Holds a key down for some frames. */
	static void hold(final int key, final int frames) throws Exception
	{
		final Method press = GameCanvas.class.getDeclaredMethod("keyPressed", new Class[] {int.class});
		final Method release = GameCanvas.class.getDeclaredMethod("keyReleased", new Class[] {int.class});
		press.setAccessible(true);
		release.setAccessible(true);
		press.invoke(Game.screen, new Object[] {new Integer(key)});
		Game.frames(frames);
		release.invoke(Game.screen, new Object[] {new Integer(key)});
		Game.frame();
	}

	/** The state, for failure messages. */
	static String state()
	{
		return GameData.sceneIndex + "/" + GameData.tickIndex + " unit " + BattleState.currentIndex + " frame " + BattleState.stepCounter + " levelDone " + BattleState.levelDone;
	}

	/** Plays until widget `id` shows (at most 100 frames), closing dialogues meanwhile. */
	static Widget waitFor(final int id) throws Exception
	{
		for (int i = 0; i < 100 && shown(id) == null; i++)
		{
			frame();
		}
		assertTrue(shown(id) != null, "widget " + id);
		return shown(id);
	}

	static Widget shown(final int id)
	{
		final Widget widget = Game.widget(id);
		return widget.isVisible() ? widget : null;
	}
}
