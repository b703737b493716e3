/*
 * Plays a free game and then a story game through the title and the board menu, with tests in name
 * order on one running game, so each test starts where the previous one stopped. The static saved
 * carries the snapshot taken after the save in d_ over to e_. e_ continues from the title and must
 * rebuild the same text. g_ leaves hand and level values that h_ expects loadSettings to restore.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import unnamed.GameData;
import unnamed.WrappedTextBox;
import unnamed.Widget;

/** A free game from the title, the menu's player info, radar and save, continuing, then a story game's hints, achievement and kept settings. */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreeGameAndSavesTest
{
	/**
	 * Snapshot taken right after the save; e_ compares the restored game against it.
	 */
	private static String saved;

	@Test
	public void a_theFreeGameStartsWithTheChosenPlayers() throws Exception
	{
		title(1);
		Game.key(Board.fire);
		assertNotNull(Game.widget(406));
		// Seeded once the free game panel is open, so the random draws that follow repeat the same
		// way on every run.
		BattleState.rng.setSeed(7);
		assertTrue(Game.widget(406).findById(1).isVisible());
		Game.key(Board.fire); // choose
		assertTrue(Game.widget(407).isVisible());
		Game.key(Board.right);
		assertEquals(1, BattleState.unitIds[0]);
		assertEquals(GameData.itemStats[1][3], Game.widget(10091).animIndex);
		Game.key(Board.fire); // place 1 takes character 1
		Game.key(Board.SOFT_LEFT); // place 2 goes to the computer
		Game.key(Board.fire); // place 3 takes character 0
		Game.key(Board.SOFT_RIGHT); // back to place 3
		assertEquals(2, BattleState.turnCount);
		Game.key(Board.fire);
		Game.key(Board.SOFT_LEFT);
		assertFalse(Game.widget(407).isVisible());
		assertTrue(Game.widget(406).findById(3).isVisible());
		assertEquals(6, Game.widget(13).children[1].animIndex);
		Game.key(Board.fire);
		assertTrue(Game.widget(301).children[7].isVisible()); // the level choice in its free mode
		Game.key(Board.fire);
		Game.key(Board.fire);
		assertTrue(BattleState.isFreshGame);
		// One entry per place: a character kind, or -1 for a computer. Places 1 and 3 hold
		// characters 1 and 0 as chosen above, and every unit starts with 20000.
		final int[] types = {1, -1, 0, -1};
		for (int i = 0; i < 4; i++)
		{
			final Unit unit = BattleState.units[i];
			assertEquals(types[i] < 0, unit.computer);
			assertTrue(types[i] < 0 || types[i] == unit.kind);
			assertEquals(20000, unit.money);
		}
		Board.waitFor(101);
		Game.key(Board.fire);
		assertTrue(Board.nextTurn(1000));
		assertEquals(0, BattleState.currentIndex);
	}

	@Test
	public void b_playerInfoListsThePlayersAndShowsOne() throws Exception
	{
		menu(4);
		final Widget rows = Game.widget(2003).children[1];
		assertSame(rows.children[0], Game.screen.focused);
		// Row i of the list shows units[i]'s icon; one down and fire then open the info of
		// units[1].
		assertEquals(BattleState.units[3].icon, rows.children[3].children[1].animIndex);
		Game.key(Board.down);
		Game.key(Board.fire);
		final Unit unit = BattleState.units[1];
		final Widget info = Game.widget(2004).children[1];
		assertTrue(Game.widget(2040).isVisible());
		assertEquals(unit.portrait, info.children[0].animIndex);
		// The labels read cash, land counted in blocks, and coupons, each followed by that unit's
		// value.
		assertEquals("现金：" + unit.money, info.children[1].text);
		assertEquals("土地：" + unit.countAttached() + "块", info.children[2].text);
		assertEquals("点券：" + unit.coupons, info.children[3].text);
		Game.key(Board.fire);
		assertTrue(Game.widget(2030).isVisible());
		Game.key(Board.SOFT_RIGHT);
		assertTrue(Game.widget(401).isVisible());
		Game.key(Board.fire);
		assertFalse(BattleState.levelDone);
	}

	@Test
	public void c_theRadarShowsTheBoardAndThePlayers() throws Exception
	{
		menu(5);
		final Widget radar = Game.widget(2050);
		assertTrue(radar.isVisible());
		final Widget icons = radar.children[1].children[1];
		for (int i = 0; i < 4; i++)
		{
			assertEquals(BattleState.units[i].icon, icons.children[i].animIndex);
		}
		final int[] pixel = new int[1];
		// Reads one pixel at (60,229) of the painted frame. getRGB returns ARGB, so the unit's
		// color is compared with the alpha byte set: color 0x3366CC must read as 0xFF3366CC.
		Game.image.getRGB(pixel, 0, 1, 60, 229, 1, 1); // player 1's line leaves from above its icon
		assertEquals(0xFF000000 | BattleState.units[0].color, pixel[0]);
		Game.key(Board.fire);
		assertFalse(radar.isVisible());
		assertFalse(BattleState.levelDone);
	}

	@Test
	public void d_theMenuSavesTheGame() throws Exception
	{
		// Ends turns, up to five, until currentIndex is 2, so the save holds a game that does not
		// start at index 0 and e_ can check that index comes back.
		for (int i = 0; i < 5 && BattleState.currentIndex != 2; i++)
		{
			Game.key(Board.fire);
			assertTrue(Board.nextTurn(3000));
		}
		assertEquals(2, BattleState.currentIndex); // the second player's turn
		menu(3);
		assertTrue(Game.widget(2001).isVisible());
		assertEquals(1, RecordStore.openRecordStore("RICH0.sav", false).getNumRecords());
		Game.key(Board.fire);
		assertFalse(Game.widget(2001).isVisible());
		assertFalse(BattleState.levelDone);
		saved = snapshot();
	}

	@Test
	public void e_continueRestoresTheSavedGame() throws Exception
	{
		// Entry 1 of the board menu quits to the title and drops the units, so only the saved
		// record can rebuild them.
		menu(1); // back to the title: the game is gone
		assertNull(BattleState.units);
		title(2);
		Game.key(Board.fire);
		Game.waitForScene();
		assertTrue(BattleState.isFreshGame);
		assertEquals(saved, snapshot());
		assertTrue(Board.nextTurn(100));
		assertEquals(2, BattleState.currentIndex);
	}

	@Test
	public void f_hintDialoguesPageAndCarryTheirPictures() throws Exception
	{
		Board.story(0, 3);
		// Reset so that the first-turn hint, number 8, shows again at the end of this test.
		GameData.hintShown[8] = false;
		final Widget box = Game.widget(3000);
		assertTrue(box.isVisible()); // the level's opening (lookupHint 1) with its picture
		assertTrue(box.findById(10).children[0].isVisible());
		assertNotNull(box.findById(9).children[0].picture);
		// In the hint box, '1' moves to the next page, and '4' or up moves to the previous one; up
		// does nothing on the first page. The picture shows on the opening page only and is
		// cleared when the box closes.
		Game.key('1');
		assertTrue(box.children[3].isVisible()); // the narrator's pages
		assertFalse(box.findById(10).children[0].isVisible());
		final String page = text(box);
		Game.key('1');
		assertFalse(page.equals(text(box)));
		Game.key('4');
		assertEquals(page, text(box));
		Game.key(Board.up); // the first of the pages: stays
		assertEquals(page, text(box));
		Game.key('1');
		Game.key('1');
		assertFalse(box.isVisible());
		assertNull(box.findById(9).children[0].picture);
		Game.key(Board.fire); // placing the slots (lookupHint 3)
		assertTrue(box.isVisible());
		Board.hold('0', 3);
		assertFalse(box.isVisible());
		// Presses fire through the placing, and soft right whenever the board is at 7/1, up to 500
		// times, until the board reaches 1/3.
		for (int i = 0; i < 500 && !Board.at(1, 3); i++)
		{
			Game.key(Board.at(7, 1) ? Board.SOFT_RIGHT : Board.fire);
		}
		Game.key(Board.fire); // the first turn (markHint 8)
		assertTrue(box.isVisible());
		// The first-turn hint shows the first string of dialogue 14 and marks hint 8 as shown.
		assertEquals(GameData.source.getStringTable().getString(GameData.dialogueTexts[14][0]), text(box));
		assertTrue(GameData.hintShown[8]);
	}

	@Test
	public void g_anAchievementShowsAtTheEndOfTheTurnAndInTheList() throws Exception
	{
		assertTrue(Board.nextTurn(100));
		// 50000 earns achievement 0, shown in widget 601 at the end of the turn. Fire is pressed
		// while scene 3 is active and levelDone is false, until the widget appears.
		BattleState.units[0].money = 50000;
		Game.key(Board.fire);
		for (int i = 0; i < 1000 && !Game.widget(601).isVisible(); i++)
		{
			Board.frame();
			if (GameData.sceneIndex == 3 && !BattleState.levelDone)
			{
				Game.key(Board.fire);
			}
		}
		assertEquals(4, GameData.sceneIndex);
		assertEquals(GameData.achievementDescriptions[0], Game.widget(601).findById(11).text);
		assertTrue(GameData.achievementEarned[0]);
		Game.key(Board.fire);
		assertTrue(Board.nextTurn(3000));
		// the hand and the open levels go to the settings when the game is left
		BattleState.units[0].slotCount = 2;
		BattleState.units[0].slots[0] = 4;
		BattleState.units[0].slots[1] = 3;
		GameData.openLevels = 3;
		menu(1);
		// Leaving through the menu writes these values to the settings. Title entry 3 opens the
		// achievements list, where field 12 is hidden for an earned one.
		title(3);
		Game.key(Board.fire);
		Game.key(Board.fire);
		assertFalse(Game.widget(603).findById(12).isVisible()); // earned
	}

	@Test
	public void h_settingsAreKeptBetweenRuns() throws Exception
	{
		// a new run starts from the defaults and reads the settings record
		GameData.openLevels = 1;
		for (int i = 0; i < GameData.achievementEarned.length; i++)
		{
			GameData.achievementEarned[i] = false;
		}
		GameData.hintShown[8] = false;
		// Only loadSettings can bring back 3 open levels, achievement 0 and hint 8 after the reset
		// above.
		BattleState.loadSettings();
		assertEquals(3, GameData.openLevels);
		assertTrue(GameData.achievementEarned[0]);
		assertTrue(GameData.hintShown[8]);
		Board.story(2, 1);
		final Unit player = BattleState.units[0];
		assertEquals(2, player.slotCount);
		assertEquals(4, player.slots[0]);
		assertEquals(3, player.slots[1]);
	}

	/** Shows the title's menu and moves down to its entry `index`. */
	private static void title(final int index) throws Exception
	{
		// Index 0 is the first entry; the tests use 1 for the free game, 2 to continue and 3 for
		// the achievements.
		Board.start();
		Game.screen.loadScene(1, true);
		Game.waitForScene();
		Game.frames(25);
		for (int i = 0; i < index; i++)
		{
			Game.key(Board.down);
		}
	}

	/** Opens the board's menu in 1/4 and takes its entry `index` (0 back to the game). */
	private static void menu(final int index) throws Exception
	{
		// Works only from the board at 1/4, and one frame is painted after opening so the downs
		// move inside the open menu. Index 1 quits to the title, 3 saves, 4 shows player info and
		// 5 shows the radar.
		assertTrue(Board.at(1, 4));
		Game.key(Board.SOFT_LEFT);
		Game.frame();
		for (int i = 0; i < index; i++)
		{
			Game.key(Board.down);
		}
		Game.key(Board.fire);
	}

	private static String text(final Widget box)
	{
		// Field 11 of child 3 while the narrator's pages show, otherwise field 11 of child 2.
		return ((WrappedTextBox) (box.children[3].isVisible() ? box.children[3] : box.children[2]).findById(11)).text;
	}

	/** The players, land and slots of the game, as text. */
	private static String snapshot()
	{
		// Per unit: kind, computer, money, coupons, position and hand, then every slot's position
		// and flags. Then each land's level is joined to its owner's team with no separator, so
		// level 1 owned by team 2 gives "12," and an unowned level 0 gives "0-,".
		final StringBuffer s = new StringBuffer();
		for (int i = 0; i < BattleState.units.length; i++)
		{
			final Unit u = BattleState.units[i];
			s.append(u.kind + " " + u.computer + " " + u.money + " " + u.coupons + " " + u.gridX + "," + u.gridY + " hand");
			for (int j = 0; j < u.slotCount; j++)
			{
				s.append(" " + u.slots[j]);
			}
			s.append(";");
			for (int j = 0; j < BattleState.unitSlots[i].length; j++)
			{
				final Spot spot = BattleState.unitSlots[i][j];
				s.append(spot.gridX + "," + spot.gridY + "," + spot.mirrorFlags + ";");
			}
		}
		for (int i = 0; i < GameData.model.parts.length; i++)
		{
			if (GameData.model.parts[i] instanceof TowerSprite)
			{
				final TowerSprite land = (TowerSprite) GameData.model.parts[i];
				s.append(land.level + (land.owner == null ? "-" : "" + land.owner.team) + ",");
			}
		}
		return s.toString();
	}
}
