/*
 * Plays story levels from the title, with tests in name order on one running game. a_ opens level
 * 0 with one level open, and b_ places the slots. c_ and e_ use the board menu, d_ bankrupts the
 * rivals to win level 0 and open level 1, and f_ uses the test panel on a new story game. Each
 * test relies on the scene, turn and money the one before left.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import unnamed.GameData;
import unnamed.Widget;

/** A story game from the title: level select, placing the slots, the game to its win, the menu, the test panel. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryGameTest
{
	@Test
	public void a_theLevelSelectStartsOnlyOpenLevels() throws Exception
	{
		Board.start();
		// With one open level, the carousel marks only the first one as open, and level 1 cannot
		// be started.
		GameData.openLevels = 1;
		Game.frames(25);
		Game.key(Board.fire);
		Game.waitForScene();
		assertFalse(BattleState.isFreshGame);
		BattleState.rng.setSeed(5); // the title's 30/0 made a new generator
		final Widget carousel = Game.widget(301);
		assertNotNull(carousel);
		Game.frames(10);
		assertFalse(carousel.children[0].children[0].isVisible());
		assertTrue(carousel.children[1].children[0].isVisible());
		assertTrue(carousel.children[6].isVisible());
		// Right moves to level 1, where fire opens no confirm panel 250; back on level 0, fire
		// opens it and soft right closes it again.
		Game.key(Board.right);
		assertEquals(1, BattleState.levelIndex);
		assertEquals(88, Game.widget(10091).animIndex);
		assertTrue(carousel.children[8].isVisible());
		assertFalse(carousel.children[6].isVisible());
		Game.key(Board.fire);
		assertFalse(Game.widget(250).isVisible());
		Game.key(Board.left);
		assertEquals(0, BattleState.levelIndex);
		Game.key(Board.fire);
		assertTrue(Game.widget(250).isVisible());
		assertEquals(97, Game.widget(10092).animIndex);
		Game.key(Board.SOFT_RIGHT);
		assertFalse(Game.widget(250).isVisible());
		Game.key(Board.fire);
		Game.key(Board.fire);
		Game.waitForScene();
		assertNotNull(GameData.model);
		assertEquals(0, GameData.sceneIndex);
	}

	@Test
	public void b_eachPlayerPlacesItsSlot() throws Exception
	{
		Board.waitFor(101);
		Game.key(Board.fire);
		Board.waitFor(127);
		Game.key(Board.fire);
		Board.assertTrue(Board.until(7, 1, 100), "slots");
		Game.frames(3);
		final Widget slots = Game.widget(1270);
		Board.assertTrue(slots.isVisible(), "browser");
		assertEquals(GameData.slotDescriptions[0], Game.widget(6017).text);
		// Fire takes the first slot and enters placing at 7/2.
		Game.key(Board.fire);
		assertTrue(Board.at(7, 2));
		assertTrue(Game.widget(1746).isVisible());
		final Spot slot = BattleState.activeSlot;
		Game.key(Board.fire); // not on the home tile
		assertTrue(Board.at(7, 2));
		// Soft right backs out to 7/1 and leaves the slot unplaced, with flags 0.
		Game.key(Board.SOFT_RIGHT);
		assertTrue(Board.at(7, 1));
		assertEquals(0, slot.mirrorFlags);
		Game.frames(3);
		Game.key(Board.fire);
		// Three downs from the cursor's start reach (8,4), where fire places the slot with flag 8.
		for (int i = 0; i < 3; i++)
		{
			Game.key(Board.down);
		}
		assertTrue(BattleState.cursorMoved);
		Game.key(Board.fire);
		assertEquals(8, slot.mirrorFlags);
		assertEquals(8, slot.gridX);
		assertEquals(4, slot.gridY);
		Board.assertTrue(Board.until(1, 3, 500), "the first turn");
		final unnamed.TileLayer terrain = GameData.model.atlas.getLayer(-2);
		// Each computer placed its slot too, on terrain tile 17 of layer -2, read row by row: at
		// (8,4) with 20 columns the index is 4 * 20 + 8 = 88.
		for (int t = 1; t < 4; t++)
		{
			final Spot spot = BattleState.unitSlots[t][0];
			assertEquals(8, spot.mirrorFlags & 8);
			assertEquals(17, terrain.tiles[spot.gridY * terrain.columns + spot.gridX]);
		}
	}

	@Test
	public void c_theMenuGoesBackToTheGame() throws Exception
	{
		Board.assertTrue(Board.nextTurn(100), "turn");
		Game.key(Board.SOFT_LEFT);
		final Widget menu = Board.shown(401);
		assertNotNull(menu);
		// levelDone stays true while the menu is open and is cleared when the first entry returns
		// to the board.
		assertTrue(BattleState.levelDone);
		assertSame(menu.findById(1), Game.screen.focused);
		Game.key(Board.down);
		assertSame(menu.findById(2), Game.screen.focused);
		Game.key(Board.up);
		Game.key(Board.fire);
		assertFalse(menu.isVisible());
		assertFalse(BattleState.levelDone);
		assertTrue(Board.at(1, 4));
	}

	@Test
	public void d_aStoryGameIsWonAndOpensTheNextLevel() throws Exception
	{
		for (int turn = 0; turn < 3; turn++)
		{
			Game.key(Board.fire);
			Board.assertTrue(Board.nextTurn(3000), "turn " + turn);
		}
		// the rivals run out of money: each goes bankrupt at the end of a turn
		BattleState.units[0].money = 50000;
		for (int t = 1; t < 4; t++)
		{
			BattleState.units[t].money = -1;
		}
		Game.key(Board.fire);
		// Up to 3000 frames until the win at 5/1, pressing fire whenever scene 3 is active and
		// levelDone is false, so the panels shown between turns are passed.
		for (int i = 0; i < 3000 && !Board.at(5, 1); i++)
		{
			Board.frame();
			if (GameData.sceneIndex == 3 && !BattleState.levelDone)
			{
				Game.key(Board.fire);
			}
		}
		Board.assertTrue(Board.at(5, 1), "won");
		// Winning level 0 opens the second level, and the carousel then marks child 2 instead of
		// child 1.
		assertEquals(2, GameData.openLevels);
		final Widget won = Board.waitFor(114);
		for (int i = 0; i < 100 && !won.findById(11).isVisible(); i++)
		{
			Board.frame();
		}
		Game.key(Board.SOFT_RIGHT);
		Game.waitForScene();
		final Widget carousel = Game.widget(301);
		assertNotNull(carousel);
		Game.frame();
		assertFalse(carousel.children[1].children[0].isVisible());
		assertTrue(carousel.children[2].children[0].isVisible());
	}

	@Test
	public void e_theMenuGoesBackToTheTitle() throws Exception
	{
		Game.key(Board.right);
		Game.key(Board.fire);
		Game.key(Board.fire);
		Game.waitForScene();
		// Level 1, now open, starts; the second menu entry then leaves for the title.
		assertEquals(1, BattleState.levelIndex);
		Board.waitFor(101);
		Game.key(Board.fire);
		Board.assertTrue(Board.nextTurn(2000), "turn");
		Game.key(Board.SOFT_LEFT);
		Game.key(Board.down);
		Game.key(Board.fire);
		Game.waitForScene();
		assertNotNull(Game.widget(97));
		assertNull(BattleState.units);
	}

	@Test
	public void f_theTestPanelAddsMoneyOrReachesTheGoal() throws Exception
	{
		Board.story(0, 3);
		Board.waitFor(101);
		Game.key(Board.fire);
		Board.assertTrue(Board.nextTurn(2000), "turn");
		final Unit human = BattleState.units[0];
		final int money = human.money;
		final Widget panel = Game.widget(511);
		Game.key('#');
		assertTrue(panel.isVisible());
		// '1' on the panel adds 10000 to the human and closes the panel.
		Game.key('1');
		assertEquals(money + 10000, human.money);
		assertFalse(panel.isVisible());
		assertTrue(Board.at(1, 5)); // the digit also scrolled the map
		Game.key(Board.fire);
		Board.assertTrue(Board.nextTurn(10), "turn");
		Game.key('#');
		Game.key('9');
		assertTrue(Board.at(5, 5));
		Game.key(Board.fire);
		assertTrue(Board.at(5, 3));
		assertTrue(Board.shown(120).findById(12).isVisible());
		// '9' reaches the goal: the score is money plus land value plus 3000, so 25000 with 4000
		// of land scores 32000.
		assertEquals(human.money + human.landValue + 3000, human.score);
	}
}
