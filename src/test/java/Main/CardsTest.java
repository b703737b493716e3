/*
 * Tests of the card system, run in name order against one running game, so each test starts from
 * the state the one before left behind. Test a starts story level 0 with seed 3 and waits for the
 * human's first turn, then fixes every player's money at 30000 and keeps the four units in static
 * fields for the later tests. Most checks go through play: lineUp puts the players on known tiles
 * in state 1/4, hand writes the cards, chooseOption(0) plays the first one, and settle runs frames
 * until scene 1.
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

/**
 * The cards (GameData's card section): the hand opened from the menu, every target filter and
 * effect, the passive cards, the full hand, the card shop with its coupon game, the computer
 * players' cards.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardsTest
{
	/**
	 * Only test a assigns these, so a later test run on its own finds them null.
	 */
	private static Unit human;
	private static Unit r1;
	private static Unit r2;
	private static Unit r3;

	/**
	 * Only the first cards.length slots are written; older entries past slotCount stay in the
	 * array but fall outside the count. The slots array must be at least cards.length long.
	 */
	private static void hand(final Unit unit, final int[] cards)
	{
		unit.slotCount = cards.length;
		for (int i = 0; i < cards.length; i++)
		{
			unit.slots[i] = cards[i];
		}
	}

	private static int[] cards(final int a)
	{
		return new int[] {a};
	}

	/** The players side by side on the north street (health kept), the human's turn waiting in 1/4. */
	private static void lineUp()
	{
		// Index 0 makes the human the active player, which the 1/4 state below and chooseOption
		// expect.
		BattleState.currentIndex = 0;
		// Tiles on row 4: the human on x 8, r1 on 10, r2 on 11, r3 on 12. Health is read before
		// Board.put and written back on the unit it returns, so damage or healing from earlier
		// plays carries over.
		for (int t = 0; t < 4; t++)
		{
			final int health = BattleState.units[t].health;
			Board.put(t, t == 0 ? 8 : 9 + t, 4).health = health;
		}
		// 1/4 is the human's turn waiting for input, the state play and chooseOption start from.
		BattleState.enterStateWith(1, 4);
	}

	/** The human plays its only card `card` from 1/4; a choice is answered with `right` presses, then FIRE. */
	private static void play(final int card, final int right) throws Exception
	{
		lineUp();
		hand(human, cards(card));
		BattleState.chooseOption(0);
		// A card that targets a player stops in 3/30 and one that targets land stops in 3/31. Each
		// `right` press moves the cursor one candidate and FIRE confirms. A card with no choice
		// goes straight on to settle.
		if (Board.at(3, 30) || Board.at(3, 31))
		{
			for (int i = 0; i < right; i++)
			{
				Game.key(Board.right);
			}
			Game.key(Board.fire);
		}
		settle("card " + card);
	}

	/** Plays until the turn is back in scene 1. */
	private static void settle(final String what) throws Exception
	{
		// Board.frame answers any dialogue that shows, so up to 300 frames are enough for the
		// effect's animations to finish and the turn to return.
		for (int i = 0; i < 300 && GameData.sceneIndex != 1; i++)
		{
			Board.frame();
		}
		Board.assertTrue(GameData.sceneIndex == 1, what);
	}

	/** Opens the hand from the in-game menu (its third entry). */
	private static void openHand() throws Exception
	{
		// SOFT_LEFT opens the in-game menu, and two downs reach its third entry, the hand.
		Game.key(Board.SOFT_LEFT);
		Game.key(Board.down);
		Game.key(Board.down);
		Game.key(Board.fire);
	}

	/** A computer player (1) plays `card` from 1/4, its choice falling on the human. */
	private static void computerPlays(final int card)
	{
		// The computer player is made active in 1/4 and plays its card. The caller waits for the
		// state it expects, because the effect falls on the human and may prompt.
		lineUp();
		BattleState.currentIndex = 1;
		hand(r1, cards(card));
		BattleState.chooseOption(0);
	}

	private static TowerSprite land(final int x, final int y, final Unit owner, final int level)
	{
		// Owner and level are set directly. getValue then gives the price at level 1 and the price
		// plus 2500 at level 2.
		final TowerSprite land = BattleState.findAttackAt(x, y);
		land.setOwner(owner);
		land.level = level;
		return land;
	}

	@Test
	public void a_theHandPlaysACardOnAChosenPlayerThenOnLand() throws Exception
	{
		Board.story(0, 3);
		Board.waitFor(101);
		Game.key(Board.fire);
		Board.assertTrue(Board.nextTurn(2000), "first turn");
		human = BattleState.units[0];
		r1 = BattleState.units[1];
		r2 = BattleState.units[2];
		r3 = BattleState.units[3];
		for (int t = 0; t < 4; t++)
		{
			// Test e sets mirrorFlags 8 on such a spot to lay a trap. Clearing it here starts the
			// later tests with every first spot unflagged.
			BattleState.unitSlots[t][0].mirrorFlags = 0;
			// A known amount makes the sums exact. For example, buying r1's lot below moves its
			// price of 1000: 30000 becomes 29000 and 31000.
			BattleState.units[t].money = 30000;
		}
		lineUp();
		hand(human, new int[] {9, 3});
		final TowerSprite lot = land(9, 4, r1, 1);
		openHand();
		final Widget hand = Board.shown(8001);
		assertNotNull(hand);
		assertEquals(GameData.cardDescriptions[9], hand.findById(6017).text);
		// Two cards fit on one page, hence "1/1". With six cards below the indicator reads "2/2"
		// on the second page.
		assertEquals("1/1", hand.children[2].children[0].text);
		Game.key(Board.right);
		assertEquals(GameData.cardDescriptions[3], hand.findById(6017).text);
		// any other key closes the hand
		Game.key('0');
		assertFalse(Game.widget(8000).isVisible());
		assertFalse(BattleState.levelDone);
		// a row taken on the second page (as by a tap) is that page's card
		hand(human, new int[] {9, 3, 9, 3, 9, 7});
		openHand();
		Game.key(Board.down);
		Game.screen.setFocus(hand.children[1].children[1]);
		Game.frame();
		assertEquals(GameData.cardDescriptions[7], hand.findById(6017).text);
		assertEquals("2/2", hand.children[2].children[0].text);
		Game.key(Board.up); // back to the second card, where the hand was left
		Game.key('0');
		hand(human, new int[] {9, 3});
		openHand();
		// The hand was left on its second card, so left selects card 9. It targets a player, and
		// the cursor starts on r1.
		Game.key(Board.left);
		Game.key(Board.fire);
		assertTrue(Board.at(3, 30));
		Game.frame();
		assertTrue(Game.widget(1095).isVisible());
		assertSame(r1, BattleState.focusUnit());
		Game.key(Board.fire);
		Board.assertTrue(Board.until(1, 4, 100), "sent home");
		assertEquals(r1.homeX, r1.gridX);
		// Card 9 is spent, and card 3 moves up to slot 0.
		assertEquals(1, human.slotCount);
		assertEquals(3, human.slots[0]);
		// the land deed: choose the rival's land with the cursor
		openHand();
		// Card 3 is the deed, choosing land in 3/31. The cursor starts on r1's lot, and the price
		// goes from the human to r1.
		Game.key(Board.fire);
		assertTrue(Board.at(3, 31));
		Game.frame();
		assertTrue(Game.widget(1095).isVisible());
		assertSame(lot, BattleState.focusTarget());
		Game.key(Board.fire);
		Board.assertTrue(Board.until(1, 3, 100), "bought");
		assertSame(human, lot.owner);
		assertEquals(29000, human.money);
		assertEquals(31000, r1.money);
		assertEquals(0, human.slotCount);
	}

	@Test
	public void b_everyEffectOnPlayers() throws Exception
	{
		Board.clearLands();
		// The second argument is the number of `right` presses; 0 keeps the first candidate, r1.
		play(1, 0); // -9 one step per turn
		assertEquals(2, r1.slowTurns);
		r1.slowTurns = 0;
		int money = human.money + r1.money;
		final int rival = r1.money;
		play(7, 0); // -8 up to 40% of the money
		assertEquals(money, human.money + r1.money);
		// Money only moves between the two players, so their sum stays the same. r1 keeps more
		// than 60% of what it had.
		assertTrue(r1.money <= rival && r1.money > rival * 6 / 10);
		hand(r1, cards(13));
		play(2, 0); // -7 take a card
		assertEquals(0, r1.slotCount);
		assertEquals(1, human.slotCount);
		assertEquals(13, human.slots[0]);
		final TowerSprite lot = land(9, 4, r1, 2);
		// One `right` press, because the first candidate here is the human and the land must be
		// r1's.
		play(8, 1); // -6 one of the chosen player's lands (the first candidate is the human)
		assertNull(lot.owner);
		assertEquals(0, lot.level);
		play(9, 0); // -5 sent home
		assertEquals(r1.homeY, r1.gridY);
		hand(r1, cards(13));
		hand(r2, new int[] {13, 14});
		hand(r3, new int[0]);
		// Each rival loses one card: r1 goes from 1 to 0, r2 from 2 to 1, and r3's empty hand
		// stays at 0.
		play(10, 0); // -4 every rival loses a card
		assertEquals(0, r1.slotCount);
		assertEquals(1, r2.slotCount);
		assertEquals(0, r3.slotCount);
		play(11, 0); // -3 skip turns
		assertEquals(2, r1.skipTurns);
		r1.skipTurns = 0;
		final int[] before = {human.money, r1.money, r2.money, r3.money};
		play(12, 0); // -2 every rival fined
		assertEquals(before[0], human.money);
		// The fine is 1000 per rival, and the human's money stays as it was.
		assertEquals(before[3] - 1000, r3.money);
		play(13, 0); // -1 health, sent home at 0
		// One play takes 60 health. The second brings health to 0, and r1 is sent home with health
		// back at maximum.
		assertEquals(r1.maxHealth - 60, r1.health);
		play(13, 0);
		assertEquals(r1.maxHealth, r1.health);
		assertEquals(r1.homeX, r1.gridX);
		human.health = 10;
		play(14, 0); // 1 health, up to the full
		// Health 10 plus 50 gives 60. A second play stops at maxHealth.
		assertEquals(60, human.health);
		play(14, 0);
		assertEquals(human.maxHealth, human.health);
		play(15, 0); // 2 another turn
		assertEquals(1, human.extraTurns);
		human.extraTurns = 0;
		money = human.coupons;
		play(16, 0); // 3 coupons
		assertEquals(money + 30, human.coupons);
		money = r1.money;
		play(17, 1); // 4 money to the chosen player
		assertEquals(money + 2000, r1.money);
		play(18, 0); // 5 cards
		assertEquals(2, human.slotCount);
		int highest = 0;
		// Reseeding five times checks that the drawn cards are not always 0 or 1, so at least one
		// index of 2 or more must appear.
		for (long seed = 1; seed <= 5; seed++) // drawn from the whole card table
		{
			BattleState.rng.setSeed(seed);
			play(18, 0);
			highest = Math.max(highest, Math.max(human.slots[0], human.slots[1]));
		}
		assertTrue(highest >= 2);
		money = r2.money;
		play(19, 0); // 6 only the show
		assertEquals(money, r2.money);
		play(0, 0); // 7 the dice chosen, at once
		assertEquals(1, human.rollPicks);
		// Card 0 enters 1/1, the dice, at once instead of returning to 1/4.
		assertTrue(Board.at(1, 1));
		human.rollPicks = 0;
		money = human.money + r1.money + r2.money + r3.money;
		play(20, 0); // 8 the money shared
		// The four players' total is shared equally. For example, a total of 120000 leaves each
		// with 30000.
		assertEquals(money / 4, r2.money);
		assertEquals(money / 4, human.money);
		play(21, 0); // 9 double steps
		assertEquals(1, human.doubleRolls);
		human.doubleRolls = 0;
		hand(r1, new int[] {13, 14});
		play(22, 0); // 10 every card lost
		assertEquals(0, r1.slotCount);
	}

	@Test
	public void c_everyEffectOnLand() throws Exception
	{
		Board.clearLands();
		TowerSprite lot = land(9, 4, r1, 2);
		int money = r1.money;
		play(23, 0); // -3 any land with a house, razed
		assertNull(lot.owner);
		assertEquals(0, lot.level);
		// Card 23 razes without a refund, so r1's money is unchanged.
		assertEquals(money, r1.money);
		lot = land(9, 4, r1, 2);
		play(24, 0); // -5 owned land near, razed and refunded
		assertNull(lot.owner);
		// The refund is getValue at level 2, price plus 2500. 3500 means the land at (9, 4) costs
		// 1000.
		assertEquals(money + 3500, r1.money);
		lot = land(9, 4, r1, 1);
		play(26, 0); // -6 a house near, razed
		assertNull(lot.owner);
		money = human.money;
		play(25, 0); // -2 any land (the first), bought
		// Card 25 takes the first land in the list, at (4, 4), for its full price.
		final TowerSprite first = BattleState.findAttackAt(4, 4);
		assertSame(human, first.owner);
		assertEquals(money - first.price, human.money);
		lot = land(9, 4, r2, 1);
		money = r2.money;
		lineUp();
		Board.put(0, 9, 4);
		hand(human, cards(27));
		// Card 27 buys the land the human stands on. r2 receives getValue at level 1, the price of
		// 1000.
		BattleState.chooseOption(0); // -1 the land under the human, bought
		Board.assertTrue(Board.until(1, 3, 100), "bought");
		assertSame(human, lot.owner);
		assertEquals(money + 1000, r2.money);
	}

	@Test
	public void d_passiveCardsCannotBePlayed() throws Exception
	{
		for (int card = 4; card <= 6; card++)
		{
			lineUp();
			hand(human, cards(card));
			BattleState.chooseOption(0);
			// Passive cards 4 to 6 lead to 3/102 and message 201. The card stays in the hand and
			// the turn returns to 1/4.
			assertTrue(Board.at(3, 102));
			Game.frame();
			assertTrue(Game.widget(201).isVisible());
			Game.key(Board.fire);
			assertTrue(Board.at(1, 4));
			assertEquals(1, human.slotCount);
		}
		// spending a shield card that the hand does not hold takes nothing
		hand(human, new int[] {9, 3});
		human.removeShieldCard();
		assertEquals(2, human.slotCount);
	}

	@Test
	public void e_aShieldStopsAHarmfulCardOrATrap() throws Exception
	{
		hand(r1, cards(5));
		// The first candidate, r1, holds shield card 5 and spends it, so it stays on its lineUp
		// tile, x 10.
		play(9, 0); // the computer player shields itself (3/55)
		assertEquals(10, r1.gridX);
		assertEquals(0, r1.slotCount);
		hand(human, cards(5));
		computerPlays(9);
		Board.assertTrue(Board.until(3, 55, 60), "shield?");
		Game.frame();
		assertTrue(Game.widget(271).isVisible());
		Game.key(Board.fire);
		settle("shielded");
		assertEquals(8, human.gridX);
		assertEquals(0, human.slotCount);
		// a trap under the human (3/52)
		lineUp();
		hand(human, cards(5));
		final Spot trap = BattleState.unitSlots[0][0];
		trap.gridX = 8;
		trap.gridY = 4;
		trap.mirrorFlags = 8;
		// With the trap flag on the human's tile, entering 3/0 leads to 3/52, where the shield is
		// offered.
		BattleState.enterStateWith(3, 0);
		assertTrue(Board.at(3, 52));
		Game.frame();
		assertTrue(Game.widget(271).isVisible());
		Game.key(Board.fire);
		Board.assertTrue(Board.until(4, 0, 60), "the turn ends");
		assertEquals(8, human.gridX);
		assertEquals(0, human.slotCount);
		assertEquals(0, trap.mirrorFlags);
	}

	@Test
	public void f_aPassingCardSendsAHarmfulCardToTheChosenPlayer() throws Exception
	{
		hand(human, cards(4));
		computerPlays(9);
		Board.assertTrue(Board.until(3, 54, 60), "pass it on?");
		Game.frame();
		assertTrue(Game.widget(272).isVisible());
		Game.key(Board.fire);
		// Accepting the pass in 3/54 leads to 3/56, where the human chooses who receives card 9.
		// The cursor starts on r1, and one `right` press moves it to r2.
		assertTrue(Board.at(3, 56));
		Game.frame();
		assertTrue(Game.widget(1095).isVisible());
		assertSame(r1, BattleState.focusUnit());
		Game.key(Board.right);
		assertSame(r2, BattleState.focusUnit());
		Game.key(Board.fire);
		Board.assertTrue(Board.until(3, 51, 60), "passed on");
		assertEquals(r2.homeX, r2.gridX);
		assertEquals(8, human.gridX);
		assertEquals(0, human.slotCount);
	}

	@Test
	public void g_halfPriceForLandAHouseOrATollIfWanted() throws Exception
	{
		Board.clearLands();
		lineUp();
		Board.put(0, 9, 4);
		hand(human, new int[] {6, 6, 6});
		final TowerSprite lot = BattleState.findAttackAt(9, 4);
		int money = human.money;
		BattleState.enterStateWith(3, 0);
		Board.assertTrue(Board.until(3, 1, 5), "buy");
		Game.key(Board.fire);
		assertTrue(Board.at(3, 21));
		Game.frame();
		assertTrue(Game.widget(273).isVisible());
		Game.key(Board.fire);
		assertSame(human, lot.owner);
		// Card 6 halves the price, so the land at (9, 4) costs 1000 / 2 = 500. The second FIRE
		// below builds for half of getUpgradeCost at level 1, 2500 / 2 = 1250.
		assertEquals(money - 500, human.money);
		assertEquals(2, human.slotCount);
		money = human.money;
		BattleState.enterStateWith(3, 0);
		Board.assertTrue(Board.until(3, 3, 5), "build");
		Game.key(Board.fire);
		Game.key(Board.fire);
		assertEquals(2, lot.level);
		assertEquals(money - 1250, human.money);
		assertEquals(1, human.slotCount);
		// a rival's land: the toll in full when the card is kept
		lot.setOwner(r1);
		money = human.money;
		BattleState.enterStateWith(3, 0);
		Board.assertTrue(Board.until(3, 2, 5), "toll");
		Game.key(Board.fire);
		assertTrue(Board.at(3, 21));
		// SOFT_RIGHT in 3/21 keeps the card, so the full toll is paid. At level 2 that is getToll
		// = (1000 + 2500) / 2 = 1750.
		Game.key(Board.SOFT_RIGHT);
		assertEquals(money - lot.getToll(), human.money);
		assertEquals(1, human.slotCount);
	}

	@Test
	public void h_aFullHandRefusesACard() throws Exception
	{
		lineUp();
		// (3, 4) is the lottery tile. The loop finds a seed whose first draw from 1 to 100 is
		// above 70, then resets to it so the game's own first draw is that same number, the 20000
		// prize.
		Board.put(0, 3, 4); // the lottery
		hand(human, new int[] {0, 1, 2, 3, 4, 5});
		long seed = 0;
		do
		{
			BattleState.rng.setSeed(++seed);
		}
		while (BattleState.rng.nextIntRange(1, 100) <= 70);
		BattleState.rng.setSeed(seed);
		BattleState.enterStateWith(3, 0);
		Game.frame();
		assertTrue(Board.at(3, 103));
		assertEquals(20000, BattleState.pendingAmount);
		assertEquals(Game.widget(202).findById(4).text, Game.widget(202).findById(10).text);
		// With six cards the hand is full, so the prize card is not added.
		assertEquals(6, human.slotCount);
		// a card giving cards: the first fits, the second is refused (275)
		lineUp();
		hand(human, new int[] {18, 0, 1, 2, 3, 4});
		// Playing card 18 frees its slot. The first card it gives fills that slot, and the second
		// is refused with message 275.
		BattleState.chooseOption(0);
		final Widget full = Board.waitFor(275);
		assertEquals(6, human.slotCount);
		Game.key(Board.fire);
		assertFalse(full.isVisible());
		Board.assertTrue(Board.until(1, 4, 60), "back");
	}

	@Test
	public void i_theShopOpensOnTheWayWithTheCouponGameFirst() throws Exception
	{
		lineUp();
		Board.put(0, 12, 4);
		hand(human, cards(0));
		human.coupons = 30;
		// Starting from (12, 4), three steps pass the shop at (14, 4) and end on (14, 5).
		Board.walk(3); // over the shop (14, 4)
		final Widget game = Board.waitFor(260);
		final Widget intro = game.findById(1010);
		final int pages = ((unnamed.WrappedTextBox) intro.children[1].children[1].children[0]).pageCount;
		assertTrue(pages > 1);
		for (int i = 0; i < pages; i++)
		{
			assertTrue(intro.isVisible());
			Game.key(Board.fire);
		}
		final Widget picks = game.findById(1003);
		assertFalse(intro.isVisible());
		assertTrue(picks.isVisible());
		Game.key(Board.right);
		final Widget pick = picks.findById(2);
		assertSame(pick, Game.screen.focused);
		Game.key(Board.fire);
		assertEquals(7, pick.animIndex);
		// Coupons won, indexed by lastRoll. The result widget is 1007 - lastRoll, so a lastRoll of
		// 2 shows 1005 and gives +15.
		final int[] won = {-5, 3, 15};
		assertEquals(30 + won[BattleState.lastRoll], human.coupons);
		Board.waitFor(1007 - BattleState.lastRoll);
		assertFalse(picks.isVisible());
		Game.key(Board.fire);
		final Widget shop = Board.shown(251);
		assertNotNull(shop);
		assertFalse(game.isVisible());
		final Widget slot = shop.findById(1);
		assertSame(slot, Game.screen.focused);
		int card = 0;
		while (!GameData.cardNames[card].equals(slot.children[0].text))
		{
			card++;
		}
		assertEquals(String.valueOf(GameData.cardPrices[card]), slot.children[1].text);
		assertEquals(GameData.cardDescriptions[card], shop.findById(2525).text);
		assertEquals(String.valueOf(human.coupons), shop.findById(6112).children[1].text);
		human.coupons = 200;
		Game.key(Board.fire);
		// Buying makes the first slot unselectable and moves the focus to the second.
		assertEquals(2, human.slotCount);
		assertEquals(card, human.slots[1]);
		assertEquals(200 - GameData.cardPrices[card], human.coupons);
		assertFalse(slot.isSelectable());
		assertSame(shop.findById(2), Game.screen.focused);
		hand(human, new int[] {0, 1, 2, 3, 4, 5});
		Game.key(Board.fire);
		// A full hand shows 252 and an empty coupon count shows 253. FIRE closes each one, and the
		// shop stays open afterwards.
		assertTrue(Game.widget(252).isVisible());
		assertFalse(shop.isVisible());
		Game.key(Board.fire);
		assertTrue(shop.isVisible());
		hand(human, cards(0));
		human.coupons = 0;
		Game.key(Board.fire);
		assertTrue(Game.widget(253).isVisible());
		Game.key(Board.fire);
		assertEquals(1, human.slotCount);
		Game.key(Board.SOFT_RIGHT);
		assertFalse(shop.isVisible());
		Board.assertTrue(Board.until(3, 1, 100), "the walk goes on");
		assertEquals(14, human.gridX);
		assertEquals(5, human.gridY);
		// too few coupons for the game: straight on to the shop
		lineUp();
		Board.put(0, 12, 4);
		Board.walk(3);
		Board.waitFor(260);
		// Coupons are 0 now, so after the intro pages widget 1004 shows instead of the picks.
		for (int i = 0; i <= pages; i++)
		{
			Game.key(Board.fire);
		}
		assertTrue(game.findById(1004).isVisible());
		assertEquals(0, human.coupons);
		Game.key(Board.fire);
		assertTrue(shop.isVisible());
		Game.key(Board.SOFT_RIGHT);
		Board.assertTrue(Board.until(3, 1, 100), "the walk goes on");
	}

	@Test
	public void j_theComputerPlayersBuyAndPlayCards() throws Exception
	{
		lineUp();
		BattleState.currentIndex = 1;
		Board.put(1, 14, 4); // stops on the shop
		hand(r1, new int[0]);
		r1.coupons = 100;
		BattleState.enterStateWith(3, 0);
		Game.frame();
		// At 3/98 the computer player has already bought. Its coupons going from 100 to 70 means
		// the card cost 30.
		assertTrue(Board.at(3, 98));
		assertEquals(1, r1.slotCount);
		assertEquals(70, r1.coupons);
		final Widget note = Board.shown(274).findById(10);
		assertEquals("买到了卡片：" + GameData.cardNames[r1.slots[0]], note.text);
		Board.assertTrue(Board.until(4, 0, 60), "bought");
		hand(r1, cards(16));
		long seed = 0;
		do
		{
			BattleState.rng.setSeed(++seed);
		}
		while (BattleState.rng.nextInt(3) >= 2);
		BattleState.rng.setSeed(seed);
		BattleState.enterStateWith(1, 0);
		Game.frame();
		assertTrue(Board.at(1, 7));
		Game.frame();
		assertEquals(r1.title + " 使用了" + GameData.cardNames[16], note.text);
		Board.assertTrue(Board.until(1, 4, 100), "played");
		// Card 16 gives 30 coupons, the amount test b counts, bringing 70 back to 100.
		assertEquals(100, r1.coupons);
		assertEquals(0, r1.slotCount);
	}
}
