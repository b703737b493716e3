/*
 * Plays the human's turns on the first story board through keys and frames, checking dice,
 * walking, buying, building, tolls, skipped turns, the lottery, the junction, the map scroll and
 * the results. Tests run in name order and share one running game: a_ starts it, and each later
 * test keeps the board, owners and money left by the tests before it. Board.put and
 * BattleState.enterStateWith set the human on a tile and replay a turn state. Board.until then
 * waits for a state and step pair before the widgets are checked, and most tests end by waiting
 * for the next turn.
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

/** The human's turn on the board of story level 1: dice, walk, the tiles' panels, the map view. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest
{
	@Test
	public void a_aTurnRollsTheDiceAndWalksToTheRing() throws Exception
	{
		// Starts story level 0 with 7, waits for widget 101, and FIRE begins play; nextTurn waits
		// with a limit of 2000 for the human's turn.
		Board.story(0, 7);
		Board.waitFor(101);
		Game.key(Board.fire);
		Board.assertTrue(Board.nextTurn(2000), "first turn");
		// no slots on the board for these tests
		for (int t = 0; t < BattleState.unitSlots.length; t++)
		{
			BattleState.unitSlots[t][0].mirrorFlags = 0;
		}
		final Unit human = BattleState.units[0];
		assertNotNull(Board.shown(110));
		// Each FIRE advances the dice panel 102: step 1 shows item 12, and step 2 shows the result
		// item 11, whose animation is 2 plus moveCounter.
		assertEquals(1, Game.widget(102).animIndex);
		Game.key(Board.fire);
		assertTrue(Board.at(1, 1));
		assertTrue(Board.shown(102).findById(12).isVisible());
		Game.key(Board.fire);
		assertTrue(Board.at(1, 2));
		assertTrue(Game.widget(102).findById(11).isVisible());
		assertEquals(2 + BattleState.moveCounter, Game.widget(102).findById(11).animIndex);
		Game.key(Board.fire);
		assertEquals(2, GameData.sceneIndex);
		// from home the first walk ends on the ring, whatever the dice
		Board.assertTrue(Board.nextTurn(2000), "next turn");
		assertEquals(8, human.gridX);
		assertEquals(4, human.gridY);
	}

	@Test
	public void b_withHitsThePlayerPicksTheNumberThenBuysTheLand() throws Exception
	{
		final Unit human = BattleState.units[0];
		final int money = human.money;
		// One pick shows item 14 at the result step, and RIGHT and LEFT then change moveCounter in
		// a cycle of six.
		human.rollPicks = 1;
		Game.key(Board.fire);
		Game.key(Board.fire);
		assertTrue(Board.at(1, 2));
		assertTrue(Game.widget(102).findById(14).isVisible());
		final int dice = BattleState.moveCounter;
		Game.key(Board.right);
		assertEquals((dice + 1) % 6, BattleState.moveCounter);
		// Presses LEFT at most six times until moveCounter is 1. From x 8 on row 4, that walk ends
		// at x 10.
		for (int i = 0; i < 6 && BattleState.moveCounter != 1; i++)
		{
			Game.key(Board.left);
		}
		Game.key(Board.fire);
		// State 3 step 1 is the offer. Panel 103 shows the land's name and price 1000, and FIRE
		// buys the land at level 1 for 1000.
		Board.assertTrue(Board.until(3, 1, 100), "buy");
		assertEquals(10, human.gridX);
		final Widget buy = Game.widget(103);
		Game.frame();
		assertTrue(buy.isVisible());
		assertEquals("北街五号", buy.findById(11).text);
		assertEquals("1000", buy.findById(12).text);
		Game.key(Board.fire);
		final TowerSprite land = BattleState.findAttackAt(10, 4);
		assertSame(human, land.owner);
		assertEquals(1, land.level);
		assertEquals(money - 1000, human.money);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
	}

	@Test
	public void c_ownLandIsBuiltUpToTheTopLevel() throws Exception
	{
		// Puts the human back on its own land at (10,4), and each enterStateWith(3, 0) replays
		// landing there.
		final Unit human = Board.put(0, 10, 4);
		final TowerSprite land = BattleState.findAttackAt(10, 4);
		final int money = human.money;
		for (int level = 2; level <= 3; level++)
		{
			BattleState.enterStateWith(3, 0);
			Board.assertTrue(Board.until(3, 3, 10), "build");
			Game.frame();
			assertTrue(Game.widget(106).isVisible());
			assertEquals("北街五号", Game.widget(106).findById(11).text);
			Game.key(Board.fire);
			assertEquals(level, land.level);
		}
		// The build steps cost 2500 and then 5000, so the money drops by 7500 over the loop.
		assertEquals(money - 2500 - 5000, human.money);
		BattleState.enterStateWith(3, 0);
		// At level 3, step 101 shows the top-level panel 200 instead of a build offer.
		Board.assertTrue(Board.until(3, 101, 10), "top");
		Game.frame();
		assertTrue(Game.widget(200).isVisible());
		Game.key(Board.fire);
		assertEquals(4, GameData.sceneIndex);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
	}

	@Test
	public void d_aRivalsLandTakesTollAndTheTooPoorCannotBuy() throws Exception
	{
		final Unit human = Board.put(0, 12, 4);
		final Unit rival = BattleState.units[1];
		final TowerSprite land = BattleState.findAttackAt(12, 4);
		land.setOwner(rival);
		// A rival's land at level 2 costs a toll of 1750. Panel 105 shows it, and FIRE moves that
		// sum from the human to the rival.
		land.level = 2;
		human.money = 20000;
		final int money = human.money;
		final int rivalMoney = rival.money;
		BattleState.enterStateWith(3, 0);
		Board.assertTrue(Board.until(3, 2, 10), "toll");
		Game.frame();
		assertEquals("1750", Game.widget(105).findById(12).text);
		Game.key(Board.fire);
		assertEquals(money - 1750, human.money);
		assertEquals(rivalMoney + 1750, rival.money);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
		Board.put(0, 13, 4);
		// With 500 the human cannot pay for the land at (13,4). Step 99 shows panel 104 and the
		// land stays unowned, and the money is then restored for later tests.
		human.money = 500;
		BattleState.enterStateWith(3, 0);
		Board.assertTrue(Board.until(3, 99, 10), "too poor");
		Game.frame();
		assertTrue(Game.widget(104).isVisible());
		Game.key(Board.fire);
		assertNull(BattleState.findAttackAt(13, 4).owner);
		human.money = money;
		Board.assertTrue(Board.nextTurn(3000), "next turn");
	}

	@Test
	public void e_theArrowsScrollTheMapAndTheHudShowsThePlayers() throws Exception
	{
		final Widget hud = Board.shown(100);
		assertNotNull(hud);
		// The HUD shows each unit's portrait frame and the human's money as text, with item 32
		// shown and item 33 hidden.
		assertEquals(BattleState.units[0].portrait, hud.findById(10).animIndex);
		assertEquals(String.valueOf(BattleState.units[0].money), hud.findById(20).text);
		assertEquals(BattleState.units[1].portrait, hud.findById(11).animIndex);
		assertTrue(hud.findById(32).isVisible());
		assertFalse(hud.findById(33).isVisible());
		final int y = MapView.camera.y;
		// Holding DOWN for 4 enters the map view at state 1 step 5 and moves the camera down. The
		// assertion message carries camera y and minY for a failure.
		Board.hold(Board.down, 4);
		assertTrue(Board.at(1, 5));
		assertTrue(MapView.camera.y > y);
		final Widget arrows = Board.shown(117);
		assertNotNull(arrows);
		assertTrue(MapView.camera.y + " " + MapView.camera.minY, arrows.findById(10).isVisible());
		// FIRE leaves the map view for step 4.
		Game.key(Board.fire);
		assertTrue(Board.at(1, 4));
	}

	@Test
	public void f_aSkippedTurnWaits() throws Exception
	{
		final Unit human = BattleState.units[0];
		// With one turn to skip, state 1 stops at step 6 on panel 118. FIRE uses up the skip, and
		// the next turn comes with the human unmoved.
		human.skipTurns = 1;
		BattleState.enterStateWith(1, 0);
		Board.assertTrue(Board.until(1, 6, 10), "skip");
		Game.frame();
		assertTrue(Game.widget(118).isVisible());
		final int x = human.gridX;
		final int y = human.gridY;
		Game.key(Board.fire);
		assertEquals(4, GameData.sceneIndex);
		assertEquals(0, human.skipTurns);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
		assertEquals(x, human.gridX);
		assertEquals(y, human.gridY);
	}

	@Test
	public void g_theLotteryPays() throws Exception
	{
		// Landing on (3,4) reaches step 103 and panel 202. Its message must start with the
		// expected character and hold no '%' placeholder.
		Board.put(0, 3, 4);
		BattleState.enterStateWith(3, 0);
		Board.assertTrue(Board.until(3, 103, 10), "lottery");
		Game.frame();
		final String message = Game.widget(202).findById(10).text;
		assertTrue(message, message.startsWith("中"));
		assertEquals(-1, message.indexOf('%'));
		Game.key(Board.fire);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
	}

	@Test
	public void h_atTheJunctionTheRingGoesOnToTheRestStop() throws Exception
	{
		// A walk of 2 from (3,7) stops at the junction, state 6 step 1, with panel 112 focused on
		// choice 5.
		final Unit human = Board.put(0, 3, 7);
		Board.walk(2);
		Board.assertTrue(Board.until(6, 1, 40), "junction");
		final Widget junction = Board.shown(112);
		assertNotNull(junction);
		assertSame(junction.findById(5), Game.screen.focused);
		// RIGHT picks choice 6, which keeps to the ring: the walk reaches the rest stop panel 1096
		// at y 9 with unit state 1.
		Game.key(Board.right);
		assertSame(junction.findById(6), Game.screen.focused);
		Game.key(Board.fire);
		for (int i = 0; i < 40 && Board.shown(1096) == null; i++)
		{
			Game.frame();
		}
		assertNotNull(Board.shown(1096));
		assertEquals(9, human.gridY);
		assertEquals(1, human.state);
		Game.key(Board.fire);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
	}

	@Test
	public void z_theBranchLeadsToTheGoalThenTheResults() throws Exception
	{
		final Unit human = Board.put(0, 3, 7);
		Board.walk(2);
		Board.assertTrue(Board.until(6, 1, 40), "junction");
		// FIRE on the default choice 5 sets unit state 2, and the walk follows the branch to the
		// goal at (7,8), which is state 5 step 5 with panel 119.
		Game.key(Board.fire);
		assertEquals(2, human.state);
		Board.assertTrue(Board.until(5, 5, 60), "goal");
		assertEquals(7, human.gridX);
		assertEquals(8, human.gridY);
		Game.frame();
		assertTrue(Game.widget(119).isVisible());
		Game.key(Board.fire);
		// Step 3 pages through result panel 120 once per unit, from 0 to 3, showing money and
		// score. Item 12 shows only for the human.
		for (int unit = 0; unit < 4; unit++)
		{
			assertTrue(Board.at(5, 3));
			assertEquals(unit, BattleState.currentIndex);
			final Widget result = Board.shown(120);
			assertNotNull(result);
			final Unit u = BattleState.units[unit];
			assertEquals(String.valueOf(u.money), result.findById(10).text);
			assertEquals(String.valueOf(u.score), result.findById(13).text);
			assertEquals(unit == 0, result.findById(12).isVisible());
			Game.key(Board.fire);
		}
		assertTrue(Board.at(5, 4));
		final Widget ranking = Board.shown(121);
		// Ranking rows 10 to 13 must hold totals that never rise, and starting from
		// Integer.MAX_VALUE lets the first row pass.
		int last = Integer.MAX_VALUE;
		for (int row = 0; row < 4; row++)
		{
			final int total = Integer.parseInt(ranking.findById(10 + row).children[1].text);
			assertTrue(total <= last);
			last = total;
		}
		Game.key(Board.fire);
		assertEquals(5, GameData.sceneIndex);
		assertTrue(GameData.tickIndex == 1 || GameData.tickIndex == 2);
	}
}
