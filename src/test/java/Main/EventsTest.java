/*
 * Exercises board events on one running game, with tests run in name order, so each test takes
 * over the players, money and turn that the one before left. Most tests end by waiting for the
 * next turn. The first test starts story game 0/11, removes every slot and gives all four units
 * 30000. Later tests set units, slots and land by hand and use draw for event tiles. The last test
 * bankrupts the human and ends at the title with no units.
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

/** Chance and fate with their targets, slots on the board, the computer players, bankruptcy. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsTest
{
	/** Stops the human on a chance (18) or fate (19) tile and picks the event the panel shows. */
	private static Widget draw(final int x, final int y, final int event) throws Exception
	{
		Board.put(0, x, y);
		BattleState.enterStateWith(3, 0);
		Board.assertTrue(Board.until(3, 4, 60), "event");
		// Set after 3/4 is reached and before the next frame, so the panel that frame paints
		// carries this event.
		BattleState.selectedSlot = event;
		Game.frame();
		// Only tile (6,4), used by a_ and c_, gives panel 107; any other tile, such as (11,4) in
		// b_, must give 108.
		final Widget panel = Board.shown(y == 4 && x == 6 ? 107 : 108);
		assertNotNull(panel);
		return panel;
	}

	@Test
	public void a_chanceLetsThePlayerChooseTheRival() throws Exception
	{
		Board.story(0, 11);
		Board.waitFor(101);
		Game.key(Board.fire);
		Board.assertTrue(Board.nextTurn(2000), "first turn");
		// no slots on the board, and money enough that nobody goes bankrupt unless a test says so
		for (int t = 0; t < 4; t++)
		{
			BattleState.unitSlots[t][0].mirrorFlags = 0;
			BattleState.units[t].money = 30000;
		}
		final Widget chance = draw(6, 4, 2);
		assertEquals(GameData.spellNames[2], chance.findById(11).text);
		Game.key(Board.fire);
		assertTrue(Board.at(3, 30));
		Game.frame();
		// At 3/30 the cursor, widget 1095, opens on units[1], and one right press moves it to
		// units[2].
		final Widget cursor = Game.widget(1095);
		assertTrue(cursor.isVisible());
		assertSame(BattleState.units[1], BattleState.focusUnit());
		Game.key(Board.right);
		final Unit rival = BattleState.units[2];
		assertSame(rival, BattleState.focusUnit());
		// The cursor's x is the rival's posX measured from camera.x minus 120: with camera.x 300
		// and posX 250, that is 250 - 180 = 70.
		final int x = MapView.camera.x - 120;
		assertEquals(rival.posX - x, cursor.getOriginX());
		final int money = rival.money;
		Game.key(Board.fire);
		Board.assertTrue(Board.until(4, 0, 80), "effect");
		assertEquals(money - 1500, rival.money);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
	}

	@Test
	public void b_fateTakesOverTheChosenLandOrFindsNoTarget() throws Exception
	{
		final Unit human = BattleState.units[0];
		final Unit rival = BattleState.units[1];
		// With no land owned, fate finds no target: the board goes to 3/32 and shows widget 109
		// until fire is pressed.
		Board.clearLands();
		draw(11, 4, 2);
		Game.key(Board.fire);
		Board.assertTrue(Board.until(3, 32, 10), "no target");
		Game.frame();
		assertTrue(Game.widget(109).isVisible());
		Game.key(Board.fire);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
		Board.clearLands(); // the computers' turns may have bought land
		// Land (9,4), owned by units[1] at level 1, becomes the target the cursor lands on; taking
		// it moves 1000 from the human to that rival.
		final TowerSprite land = BattleState.findAttackAt(9, 4);
		land.setOwner(rival);
		land.level = 1;
		draw(11, 4, 2);
		Game.key(Board.fire);
		assertTrue(Board.at(3, 31));
		Game.frame();
		assertTrue(Game.widget(1095).isVisible());
		assertSame(land, BattleState.focusTarget());
		final int money = human.money;
		final int rivalMoney = rival.money;
		Game.key(Board.fire);
		Board.assertTrue(Board.until(4, 0, 80), "effect");
		assertSame(human, land.owner);
		assertEquals(money - 1000, human.money);
		assertEquals(rivalMoney + 1000, rival.money);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
	}

	@Test
	public void c_aPassingOnCardSendsTheFineToAnotherChosenPlayer() throws Exception
	{
		final Unit rival = BattleState.units[1];
		// Card 4 gives units[1] a pass-on card, and the two fire presses confirm event 2 and pick
		// units[1]. No key follows, so the question at 3/54 and the new target at 3/56 are settled
		// without input, and units[1] keeps its money.
		rival.addCard(4);
		final int money = rival.money;
		draw(6, 4, 2);
		Game.key(Board.fire);
		Game.key(Board.fire);
		Board.assertTrue(Board.until(3, 54, 10), "pass it on?");
		Game.frame();
		assertTrue(Game.widget(272).isVisible());
		Board.assertTrue(Board.until(3, 56, 40), "to whom");
		Game.frame();
		assertTrue(Game.widget(1095).isVisible());
		Board.assertTrue(Board.until(4, 0, 80), "effect");
		assertFalse(rival.hasPassOnCard());
		assertEquals(money, rival.money);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
	}

	@Test
	public void d_aRoadblockStopsTheWalkAndATrapSendsHome() throws Exception
	{
		// Slot 0 of units[1] is placed at (10,4) with flag 8; a walk of 5 from (8,4) must stop on
		// it and clear its flags.
		final Unit human = Board.put(0, 8, 4);
		final Spot roadblock = BattleState.unitSlots[1][0];
		assertEquals(1, roadblock.id);
		roadblock.gridX = 10;
		roadblock.gridY = 4;
		roadblock.mirrorFlags = 8;
		Board.walk(5);
		Board.assertTrue(Board.until(3, 0, 60), "stop");
		assertEquals(10, human.gridX);
		assertEquals(0, roadblock.mirrorFlags);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
		// The human's own slot, at (12,4): one step from (11,4) lands on it, and by 4/0 the human
		// is back on its home tile.
		final Spot trap = BattleState.unitSlots[0][0];
		assertEquals(0, trap.id);
		trap.gridX = 12;
		trap.gridY = 4;
		trap.mirrorFlags = 8;
		Board.put(0, 11, 4);
		Board.walk(1);
		Board.assertTrue(Board.until(3, 57, 60), "trap");
		assertEquals(12, human.gridX);
		assertNotNull(human.parts);
		Board.assertTrue(Board.until(4, 0, 80), "sent home");
		assertEquals(human.homeX, human.gridX);
		assertEquals(human.homeY, human.gridY);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
	}

	@Test
	public void e_theComputerPlayersPlayTheirTurnsAlone() throws Exception
	{
		// Unit.turnsPlayed counts the turns a unit has ended (4/1)
		final int[] turns = new int[4];
		for (int i = 0; i < 4; i++)
		{
			turns[i] = BattleState.units[i].turnsPlayed;
		}
		Board.walk(1);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
		for (int i = 1; i < 4; i++)
		{
			assertTrue("computer " + i, BattleState.units[i].eliminated || BattleState.units[i].turnsPlayed > turns[i]);
		}
	}

	@Test
	public void f_aBankruptPlayersLandBecomesFree() throws Exception
	{
		final Unit rival = BattleState.units[2];
		// Land at (13,4) goes to units[2] and its money to -1, so entering 3/100 reaches
		// bankruptcy at 3/60. Afterwards the rival is eliminated and the land has no owner.
		final TowerSprite land = BattleState.findAttackAt(13, 4);
		land.setOwner(rival);
		land.level = 1;
		rival.money = -1;
		BattleState.enterStateWith(3, 100);
		Board.assertTrue(Board.until(3, 60, 5), "bankrupt");
		Game.frame();
		assertTrue(Game.widget(3000).isVisible()); // the human's line (Unit.showEffect 18)
		final Widget panel = Board.waitFor(116);
		assertEquals(rival.portrait, panel.findById(10).animIndex);
		assertTrue(rival.eliminated);
		assertNull(land.owner);
		Game.key(Board.fire);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
	}

	@Test
	public void g_character2TakesMoneyFromWhoStandsWhereHisWalkEnds() throws Exception
	{
		final Unit human = Board.put(0, 8, 4);
		// units[1] is moved off to (1,1), so only units[3] stands at (10,4), where the human's two
		// steps end.
		final Unit other = Board.put(1, 1, 1);
		final Unit rival = Board.put(3, 10, 4);
		human.kind = 2;
		final int humanMoney = human.money;
		final int otherMoney = other.money;
		final int rivalMoney = rival.money;
		Board.walk(2);
		Board.assertTrue(Board.until(3, 0, 60), "walked");
		// Restored right after the walk and before any assert, so later tests get kind 0 and
		// units[1]'s own position even if a check here fails.
		human.kind = 0;
		other.resetPosition();
		assertEquals(10, human.gridX);
		assertTrue(rival.money < rivalMoney);
		// The rival's loss is the human's gain: a rival going from 30000 down to 28500 means the
		// human must hold its old money plus 1500.
		assertEquals(humanMoney + rivalMoney - rival.money, human.money);
		assertEquals(otherMoney, other.money);
		Board.assertTrue(Board.nextTurn(3000), "next turn");
	}

	@Test
	public void z_theHumanBankruptLosesThenTheTitle() throws Exception
	{
		// Named z_ so it runs last; it leaves title scene 97 loaded and BattleState.units null.
		BattleState.units[0].money = -1;
		BattleState.enterStateWith(3, 100);
		Board.assertTrue(Board.until(3, 60, 5), "bankrupt");
		Board.waitFor(116);
		Game.key(Board.fire);
		assertTrue(Board.at(5, 2));
		// the human's lost line (Unit.showEffect 20), then the panel
		assertTrue(Game.widget(3000).isVisible());
		final Widget lost = Board.waitFor(113);
		for (int i = 0; i < 100 && !lost.findById(11).isVisible(); i++)
		{
			Game.frame();
		}
		assertTrue(lost.findById(11).isVisible());
		Game.key(Board.fire);
		Game.waitForScene();
		assertNotNull(Game.widget(97));
		assertNull(BattleState.units);
	}
}
