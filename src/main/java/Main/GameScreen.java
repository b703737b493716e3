/*
 * Drives the game's widget tree. createScene maps scene ids to screen widgets. handleEvent takes
 * one widget and sets its visibility, text, state and focus from static BattleState and GameData
 * fields, mostly GameData.sceneIndex and tickIndex, and runScriptOp carries out numbered commands
 * for the title menu, level carousel, place selection, shop rolls and card buying. The dialogue
 * box (scene 3000) is run by showDialogue, setStatusText and advanceStep through levelIndex and
 * stepIndex. BattleState.levelDone is true while a dialogue is open, which hides the many HUD
 * widgets that test it. pickRandomSlots fills the static picks array, and the randomness flag
 * tells the next refreshSlots to re-enable and refocus all five slots.
 */
package Main;

import javax.microedition.lcdui.Graphics;

import unnamed.GameData;
import unnamed.SoundSettings;
import unnamed.StringTable;

public final class GameScreen extends unnamed.GameCanvas
{
	/**
	 * Frame counter for the intro animation in widget 97. It counts up to 1000 and then holds, and
	 * a key press before frame 20 jumps it to 15.
	 */
	private int sceneChange = 0;
	/**
	 * Unit index stored by runScriptOp command 31 and read by widget 2004 to pick from
	 * BattleState.units. It is static, so all instances share it.
	 */
	private static int selectedIndex = 0;
	/**
	 * Twelve entries read by updateRotation with wraparound at 12. Even offsets from an item's
	 * base entry give its x and odd offsets give its y.
	 */
	private static int[] sinTable =
    {
        0, 35, 80, 15, 61, -38, 0, -46, -61, -38, -80, 15
    };
	/**
	 * Carousel position in 0..23, four steps per item. updateRotation moves it toward the selected
	 * level. It is a separate field from GameData.sceneIndex.
	 */
	private static int sceneIndex = 0;
	/**
	 * levelIndex selects the dialogue row in the GameData.dialogue* arrays. stepIndex is one past
	 * the line currently shown, so the shown line is stepIndex - 1.
	 */
	private int levelIndex, stepIndex;
	/**
	 * Five distinct indices into GameData.cardNames, drawn by pickRandomSlots and shown in slots
	 * 1..5 by refreshSlots.
	 */
	private static short[] picks = new short[5];
	/**
	 * Set by pickRandomSlots and cleared by refreshSlots once it has re-enabled the five slots and
	 * focused slot 1.
	 */
	private static boolean randomness = true;

	/**
	 * Any exception thrown while painting is dropped, so that frame is simply not finished.
	 */
	protected final void paint(final Graphics g)
	{
		try
		{
			super.paint(g);
		}
		catch (final Exception ex)
		{
			return;
		}
	}

	public GameScreen(final unnamed.ResourceLoader resources)
	{
		super(resources);
	}

	/**
	 * Ids 1, 2, 3 and 10 to 13 build this game's own views, and ids 10 and 11 differ only in the
	 * MenuScreen flag. Every other id goes to the superclass.
	 */
	public final unnamed.Widget createScene(final int id)
	{
		unnamed.Widget w;
		switch (id)
		{
			case 1:
				w = new MapView();
				break;
			case 2:
				w = new RadarView();
				break;
			case 3:
				w = new ItemListView();
				break;
			case 10:
				w = new MenuScreen(false);
				break;
			case 11:
				w = new MenuScreen(true);
				break;
			case 12:
				w = new RewardListScreen();
				break;
			case 13:
				w = new ItemBrowser();
				break;
			default:
				w = super.createScene(id);
		}

		return w;
	}

	public final void handleEvent(final unnamed.Widget self)
	{
		// Read before any case changes visibility, so cases 113 and 114 can detect the frame on
		// which the panel goes from hidden to shown.
		final boolean prev_visibility = self.isVisible();
		switch (self.id)
		{
			case 102:
			{
				// The whole panel stays hidden after a level ends, outside scene 1, and in ticks
				// 0, 5 and 6.
				if (BattleState.levelDone || GameData.sceneIndex != 1 || GameData.tickIndex == 5 || GameData.tickIndex == 6 || GameData.tickIndex == 0)
				{
					self.setVisible(false);
					break;
				}

				final unnamed.Widget help = self.findById(14);
				help.setVisible(false);

				// In tick 2 the help child shows only while the focus unit has rollPicks left.
				// Child 11 gets state 2 + moveCounter, so a moveCounter of 3 gives state 5.
				if (GameData.sceneIndex == 1 && GameData.tickIndex == 2)
				{
					help.setVisible(BattleState.focusUnit().rollPicks > 0);

					final unnamed.Widget unitNumbers = self.findById(11);
					unitNumbers.setState(2 + BattleState.moveCounter);
				}

				if (GameData.sceneIndex != 1 || GameData.tickIndex == 0 || GameData.tickIndex == 5)
				{
					break;
				}

				self.setVisible(true);

				final unnamed.Widget movesDisplay = self.findById(11);
				final unnamed.Widget tapHelp = self.findById(12);
				final unnamed.Widget turnPointer = self.findById(13);

				switch (GameData.tickIndex)
				{
					case 1:
					{
						self.setState(-1);
						movesDisplay.setVisible(false);

						// resetFrame runs only when tapHelp was hidden. Its animation restarts on
						// entry to tick 1 rather than on every update.
						if (!tapHelp.isVisible())
						{
							tapHelp.resetFrame();
						}

						tapHelp.setVisible(true);
					}
					break;
					case 2:
					{
						movesDisplay.setVisible(true);
						tapHelp.setVisible(false);

						// The turn pointer is only ever shown here. Tick 4 is what hides it again.
						if (BattleState.stepCounter < 3)
						{
						    turnPointer.setVisible(true);
						}
					}
					break;
					case 3:
					{
						self.setVisible(false);
						tapHelp.setVisible(false);
						movesDisplay.setVisible(false);
					}
					break;
					case 4:
					{
						turnPointer.setVisible(false);
						movesDisplay.setVisible(true);
						self.setState(1);
					}
					break;
				}
			}
			break;
			case 98:
				// Widgets 98 and 99 are a pair: exactly one of them is visible, depending on
				// SoundSettings.isEnabled().
				self.setVisible(!SoundSettings.isEnabled());
				break;
			case 99:
				self.setVisible(SoundSettings.isEnabled());
				break;
			case 200:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 3 && GameData.tickIndex == 101);
			}
			break;
			case 113:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 5 && GameData.tickIndex == 2);
				// On the first visible frame, child 10 is shown with its animation restarted and
				// child 11 is hidden. Later updates leave both alone.
				if (!prev_visibility && self.isVisible())
				{
					self.findById(10).setVisible(true);
					self.findById(10).resetFrame();
					self.findById(11).setVisible(false);
				}
			}
			break;
			case 114:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 5 && GameData.tickIndex == 1);
				if (!prev_visibility && self.isVisible())
				{
					self.findById(10).setVisible(true);
					self.findById(10).resetFrame();
					self.findById(11).setVisible(false);
				}
			}
			break;
			case 202:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 3 && GameData.tickIndex == 103);
				// Hidden means no message is built, so pendingAmount is read only in scene 3, tick
				// 103.
				if (!self.isVisible())
				{
					break;
				}

				String message;
				// pendingAmount picks the message. Values in 1000..5000 fill "%d" in template 1.
				// Negative values fill "%d" in template 2 with the magnitude. Values in
				// 10000..19999 fill "%s" in template 3 with cardNames[amount - 10000], e.g. 10003
				// gives index 3. Values from 20000 up use template 4 as is.
				if (BattleState.pendingAmount < 1000 || BattleState.pendingAmount > 5000)
				{
					final int dx;
					unnamed.Widget messageWidget;
					String msg;
					if (BattleState.pendingAmount < 0)
					{
						messageWidget = self.findById(2);
						msg = messageWidget.text;
						dx = msg.indexOf("%d");
						// The placeholder is cut out by indexOf and its two characters are
						// skipped. For example, "Lost %d" with -250 gives "Lost 250".
						message = msg.substring(0, dx) + (-BattleState.pendingAmount) + msg.substring(dx + 2, msg.length());
					}
					else
					{
						if (BattleState.pendingAmount < 20000)
						{
							messageWidget = self.findById(3);
							msg = messageWidget.text;
							final int i = msg.indexOf("%s");
							message = msg.substring(0, i) + GameData.cardNames[BattleState.pendingAmount - 10000] + msg.substring(i + 2, msg.length());
						}
						else
						{
							message = self.findById(4).text;
						}
					}
				}
				else
				{
					final unnamed.Widget messageWidget = self.findById(1);
					final String msg = messageWidget.text;

					final int l = msg.indexOf("%d");
					message = msg.substring(0, l) + BattleState.pendingAmount + msg.substring(l + 2, msg.length());
				}
				// The template widgets 1 to 4 are only read from. The composed message always goes
				// into child 10.
				self.findById(10).text = message;
			}
			break;
			case 103:
			{
				// Panel 103 appears only for a focus unit that is not computer-controlled. Its
				// attack name and price are refreshed only while stepCounter is 2 or less.
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 3 && GameData.tickIndex == 1 && !BattleState.focusUnit().computer);
				if (self.isVisible() && BattleState.stepCounter <= 2)
				{
					self.findById(11).text = BattleState.focusedAttack.name;
					self.findById(12).text = String.valueOf(BattleState.focusedAttack.price);
				}
			}
			break;
			case 106:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 3 && GameData.tickIndex == 3);
				if (self.isVisible() && BattleState.stepCounter <= 2)
				{
					self.findById(11).text = BattleState.focusedAttack.name;
					self.findById(12).text = String.valueOf(BattleState.focusedAttack.price);
				}
			}
			break;
			case 105:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 3 && GameData.tickIndex == 2);
				if (self.isVisible() && BattleState.stepCounter <= 2)
				{
					// This panel shows the attack's getToll() value rather than its price.
					self.findById(12).text = String.valueOf(BattleState.focusedAttack.getToll());
				}
			}
			break;
			case 110:
			{
				// Panel 110 appears in scene 1, tick 4 once stepCounter passes 1. It is then
				// hidden again while scene 501 or 401 is open, and the null checks let either
				// scene be absent.
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 1 && GameData.tickIndex == 4 && BattleState.stepCounter > 1);
				if (self.isVisible())
				{
					final unnamed.Widget widget = getScene(501);
					if (widget != null && widget.isVisible())
					{
						self.setVisible(false);
						break;
					}

					final unnamed.Widget overlay = getScene(401);
					if (overlay != null && overlay.isVisible())
					{
						self.setVisible(false);
					}
				}
			}
			break;
			case 104:
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 3 && GameData.tickIndex == 99);
				break;
			case 111:
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 1 && GameData.tickIndex == 3);

				// The animation restarts whether or not the widget ended up visible.
				if (BattleState.stepCounter <= 2)
				{
					self.resetFrame();
				}
				break;
			case 271:
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 3 && (GameData.tickIndex == 55 || GameData.tickIndex == 52));
				break;
			case 272:
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 3 && GameData.tickIndex == 54);
				break;
			case 273:
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 3 && GameData.tickIndex == 21);
				break;
			// Widget 260 is matched here only so that it does not fall through to the superclass
			// handler.
			case 260:
				break;
			case 274:
			{
				// In scene 3, tick 98 the text is composed once, on the call that makes the panel
				// visible, and later calls return early. pickMode 1 fills child 0's placeholder
				// with the selected card name, modes 2, 3 and 4 copy children 1, 3 and 5, and any
				// other mode leaves the old text.
				if (GameData.sceneIndex == 3 && GameData.tickIndex == 98)
				{
					if (self.isVisible())
					{
						break;
					}

					final unnamed.Widget text = self.findById(10);
					self.setVisible(true);

					switch (BattleState.pickMode)
					{
						case 1:
						{
							text.text = unnamed.UiUtil.replacePlaceholder(text.children[0].text, GameData.cardNames[BattleState.selectedAction]);
						}
						break;
						case 2:
						{
							text.text = text.children[1].text;
						}
						break;
						case 3:
						{
							text.text = text.children[3].text;
						}
						break;
						case 4:
						{
							text.text = text.children[5].text;
						}
						break;
					}
					break;
				}
				else if (GameData.sceneIndex == 1 && GameData.tickIndex == 7)
				{
					self.setVisible(true);
					final unnamed.Widget text = self.findById(10);
					// Unlike tick 98, this text is rebuilt on every call: unit title, then child
					// 6's text, then the card name.
					text.text = BattleState.currentUnit().title + text.children[6].text + GameData.cardNames[BattleState.selectedAction];
				}
				else
				{
					self.setVisible(false);
					break;
				}
			}
			break;
			case 97:
			{
				// Intro animation: panels slide in one after another
				if (!self.isVisible())
				{
					break;
				}

				final unnamed.Widget box0 = self.children[0].children[0];
				final unnamed.Widget box1 = self.children[0].children[1];
				final unnamed.Widget box2 = self.children[0].children[2];
				final unnamed.Widget buttonsNode = self.children[1];

				// box0 slides up by 64 per frame: sceneChange 0 gives originY 320 and 4 gives 64,
				// then it rests at 0.
				if (sceneChange < 5)
				{
					box0.setOriginY((short) ((5 - sceneChange) << 6));
				}
				else
				{
					box0.setOriginY((short) 0);
				}

				if (sceneChange < 5)
				{
					box1.setVisible(false);
				}
				else
				{
					box1.setVisible(true);
					if (sceneChange < 10)
					{
						// box1 appears at frame 5 at originY -320 and rises to -64 at frame 9,
						// reaching 0 from frame 10.
						box1.setOriginY((short) ((sceneChange - 10) << 6));
					}
					else
					{
						box1.setOriginY((short) 0);
					}
				}

				if (sceneChange < 10)
				{
					box2.setVisible(false);
				}
				else
				{
					box2.setVisible(true);
					if (sceneChange < 15)
					{
						// box2 slides in horizontally in steps of 48: frame 10 gives -240 and
						// frame 14 gives -48.
						box2.setOriginX((short) ((sceneChange - 15) * 48));
					}
					else
					{
						box2.setOriginX((short) 0);
					}
				}

				if (sceneChange < 20)
				{
					buttonsNode.setVisible(false);
					// A key press during the intro clears the queued key count and jumps to frame
					// 15. All boxes are then in place, and the buttons show five frames later, at
					// frame 20.
					if (keyEventCount > 0)
					{
						keyEventCount = 0;
						sceneChange = 15;
					}
				}
				else
				{
					buttonsNode.setVisible(true);
				}

				// The cap keeps the counter from growing on every frame once the intro is over.
				if (sceneChange < 1000)
				{
					++sceneChange;
				}
			}
			break;
			case 117:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 1 && GameData.tickIndex == 5);

				if (self.isVisible())
				{
					final unnamed.Camera camera = MapView.camera;
					// Each arrow hides when the camera sits at that edge. The far edges are maxY -
					// 1 and maxX - 1.
					self.findById(10).setVisible(camera.y != camera.minY);
					self.findById(11).setVisible(camera.y != camera.maxY - 1);

					self.findById(12).setVisible(camera.x != camera.minX);
					self.findById(13).setVisible(camera.x != camera.maxX - 1);
				}
			}
			break;
			case 118:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 1 && GameData.tickIndex == 6);
			}
			break;
			case 1746:
			{
				// Outside scene 7, tick 2 the panel is hidden. Inside it, the panel shows only for
				// a human focus unit while the level is not done.
				if (GameData.sceneIndex != 7 || GameData.tickIndex != 2)
				{
					self.setVisible(false);
					break;
				}

				if (!BattleState.focusUnit().computer)
				{
					self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 7 && GameData.tickIndex == 2);
				}
				else
				{
					self.setVisible(false);
				}
			}
			break;
			case 119:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 5 && GameData.tickIndex == 5);
			}
			break;
			case 108:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 3 && GameData.tickIndex == 4 && BattleState.stepMode == 2);

				if (self.isVisible())
				{
					// stepMode 2 reads the slot name from buildingNames, and panel 107 below uses
					// spellNames for stepMode 1.
					self.findById(11).text = GameData.buildingNames[BattleState.selectedSlot];
				}
			}
			break;
			case 107:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 3 && GameData.tickIndex == 4 && BattleState.stepMode == 1);

				if (self.isVisible())
				{
					self.findById(11).text = GameData.spellNames[BattleState.selectedSlot];
				}
			}
			break;
			case 109:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 3 && GameData.tickIndex == 32);
			}
			break;
			case 116:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 3 && GameData.tickIndex == 60);

				if (self.isVisible())
				{
					self.findById(10).setState(BattleState.lastEnemy.portrait);
				}
			}
			break;
			case 120:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 5 && GameData.tickIndex == 3);

				if (self.isVisible() && BattleState.stepCounter <= 2)
				{
					final unnamed.Widget description = self;
					final Unit unit = BattleState.units[BattleState.currentIndex];
					// recalcValue runs before the fields are read, so the money, land value and
					// score shown are current.
					unit.recalcValue();

					description.findById(6).setState(unit.portrait);
					description.findById(10).text = String.valueOf(unit.money);
					description.findById(11).text = String.valueOf(unit.landValue);
					description.findById(12).setVisible(unit.atGoal);
					description.findById(13).text = String.valueOf(unit.score);
				}
			}
			break;
			case 121:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 5 && GameData.tickIndex == 4);

				if (self.isVisible() && BattleState.stepCounter <= 2)
				{
					final unnamed.Widget description = self;
					// Sorts a copy, so the order of BattleState.units is not changed. The swap
					// happens only on a strictly lower score, so tied units keep their order.
					final Unit[] top = new Unit[BattleState.units.length];
					for (int i = 0; i < top.length; ++i)
					{
						top[i] = BattleState.units[i];
					}

					// Sort descending by total value
					for (int l = 0; l < top.length - 1; ++l)
					{
						for (int j1 = 0; j1 < top.length - 1; ++j1)
						{
							if (top[j1].score < top[j1 + 1].score)
							{
								final Unit unit2 = top[j1];
								top[j1] = top[j1 + 1];
								top[j1 + 1] = unit2;
							}
						}
					}

					// Rows 10 to 13 show the first four of the sorted list. With three units, row
					// 13 is hidden.
					for (int i2 = 0; i2 < 4; ++i2)
					{
						final unnamed.Widget row = description.findById(i2 + 10);
						if (i2 < top.length)
						{
							row.setVisible(true);
							row.children[0].setState(top[i2].portrait);
							row.children[1].text = String.valueOf(top[i2].score);
						}
						else
						{
							row.setVisible(false);
						}
					}
				}
			}
			break;
			case 201:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 3 && GameData.tickIndex == 102);
			}
			break;
			case 127:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 7 && GameData.tickIndex == 0);
				if (BattleState.stepCounter <= 2)
				{
					self.resetFrame();
				}
			}
			break;
			case 301:
			{
				updateRotation(self);
			}
			break;
			case 406:
			{
				updateMenu(self);
			}
			break;
			case 251:
			{
				if (self.isVisible())
				{
					refreshSlots(self);
				}
			}
			break;
			case 101:
			{
				self.setVisible(!BattleState.levelDone && GameData.sceneIndex == 0);
				if (self.isVisible() && BattleState.stepCounter <= 2)
				{
					// Focus is set only when this widget does not already hold it, and only while
					// stepCounter is 2 or less.
					if (super.focused != self)
					{
						setFocus(self);
					}
				}
			}
			break;
			case 112:
			{
				// Panel 112 is only ever turned on here. Focus moves to it once, on the call that
				// shows it.
				if (!self.isVisible() && !BattleState.levelDone && GameData.sceneIndex == 6 && GameData.tickIndex == 1)
				{
					self.setVisible(true);
					setFocus(self);
				}
			}
			break;
			case 2003:
			{
				final unnamed.Widget list = self.children[1];
				for (int i = 0; i < list.children.length; ++i)
				{
					final unnamed.Widget entry = list.children[i];
					// Each list entry matches the unit of the same index. Eliminated units cannot
					// be selected and show child 2. Entries past the last unit are disabled and
					// get animIndex -1.
					if (i < BattleState.units.length)
					{
						entry.setSelectable(!BattleState.units[i].eliminated);
						entry.children[1].animIndex = BattleState.units[i].icon;
						entry.children[2].setVisible(BattleState.units[i].eliminated);
					}
					else
					{
						entry.setSelectable(false);
						entry.children[1].animIndex = -1;
						entry.children[2].setVisible(false);
					}
				}
			}
			break;
			case 2004:
			{
				// selectedIndex comes from runScriptOp command 31. It is not range-checked against
				// units.length here.
				final Unit unit = BattleState.units[selectedIndex];
				final unnamed.Widget info = self.children[1];
				info.children[0].animIndex = unit.portrait;
				// Each info line keeps its template in child 0, so appendValue can rebuild the
				// text from scratch every frame.
				appendValue(info.children[1], unit.money);
				appendValue(info.children[2], unit.countAttached());
				appendValue(info.children[3], unit.coupons);
			}
			break;
			case 407:
			{
				updateSelector(self);
			}
			break;
			case 2000:
			{
				if (self.isVisible())
				{
					// After saving, this widget hides itself and shows scene 2001, so the save
					// runs once each time it is shown.
					BattleState.saveGame();
					self.setVisible(false);
					getScene(2001).setVisible(true);
				}
			}
			break;
			case 511:
			{
				if (!self.isVisible())
				{
					break;
				}

				// Each recognised key code changes the current unit or state and then calls
				// self.onEnter(). Other codes hit continue, which skips onEnter.
				for (int i = 0; i < keyEventCount; ++i)
				{
					final int key = keyEvents[i];
					switch (key)
					{
						case 49:
							BattleState.currentUnit().money += 10000;
							break;
						case 50:
							BattleState.currentUnit().coupons += 1000;
							break;
						case 55:
							BattleState.currentUnit().addCard(BattleState.rng.nextInt(GameData.cardNames.length));
							break;
						case 56:
							self.children[0].onEnter();
							break;
						case 57:
							// The current unit becomes the goal unit before the state switch to
							// (5, 5).
							BattleState.goalUnitIndex = BattleState.currentIndex;
							BattleState.enterStateWith(5, 5);
							break;
						default:
							continue;
					}
					self.onEnter();

				}
			}
			break;
			case 10091:
			{
				// Widget 10091 takes state 87 + levelIndex and widget 10092 takes state 97 +
				// levelIndex.
				self.setState(87 + BattleState.levelIndex);
			}
			break;
			case 10092:
			{
				self.setState(97 + BattleState.levelIndex);
			}
			break;
			case 6112:
			{
				self.children[1].text = String.valueOf(BattleState.currentUnit().coupons);
			}
			break;
			case 100:
			{
				// Hidden by default. The switch re-shows it for scenes 1, 2, 4 and 5, and for the
				// listed ticks of scene 3.
				self.setVisible(false);
				if (!BattleState.levelDone)
				{
					switch (GameData.sceneIndex)
					{
						case 1:
						case 2:
						case 4:
						{
							self.setVisible(true);
						}
						break;
						case 3:
						{
							switch (GameData.tickIndex)
							{
								case 0:
								case 2:
								case 30:
								case 50:
								case 51:
								case 60:
								case 100:
								{
									self.setVisible(true);
								}
								break;
							}
						}
						break;
						case 5:
						{
							self.setVisible(true);
						}
						break;
					}

					if (!self.isVisible())
					{
						break;
					}

					self.setVisible(true);

					final int unitCount = BattleState.units.length;
					int offset = 0;

					final unnamed.Widget unitSprite = self.findById(30);
					unitSprite.setState(BattleState.units[BattleState.currentIndex].icon);

					// Rows 10+i and 20+i are filled from the units in turn order, starting at
					// currentIndex and wrapping. offset counts the units used so far. With 4 units
					// and currentIndex 2, rows get units 2, 3, 0 and 1, and eliminated units are
					// passed over.
					for (int i = 0; i < 4; ++i)
					{
						final unnamed.Widget p1 = self.findById(10 + i);
						final unnamed.Widget p2 = self.findById(20 + i);

						p1.setVisible(false);
						p2.setVisible(false);

						if (offset >= unitCount)
						{
							continue;
						}

						// Skip units that need a refresh, except the focused one
						Unit unit;
						for (unit = BattleState.units[(BattleState.currentIndex + offset++) % BattleState.units.length]; unit.eliminated && unit != BattleState.focusUnit() && offset < unitCount; unit = BattleState.units[(BattleState.currentIndex + offset++) % BattleState.units.length])
						{
							;
						}

						// The walk can stop on an eliminated unit when it runs out of units. This
						// test keeps that row hidden, and later rows stay hidden because offset
						// has reached unitCount.
						if (!unit.eliminated || unit == BattleState.focusUnit())
						{
							if (i == 0)
							{
								// Only the first row, the current unit, fills the coupon count and
								// the human or computer marker.
								self.findById(31).text = String.valueOf(unit.coupons);
								self.findById(32).setVisible(!unit.computer);
								self.findById(33).setVisible(unit.computer);
							}

							p1.setVisible(true);
							p2.setVisible(true);

							p1.setState(unit.portrait);
							// Positive money is shown in white. Zero or negative money is
							// shown in red as a magnitude, so -5 shows "5".
							if (unit.money > 0)
							{
								p2.textColor = 0xFFFFFF;
								p2.text = String.valueOf(unit.money);
							}
							else
							{
								p2.textColor = 0xFF0000;
								p2.text = String.valueOf(-unit.money);
							}
						}
					}
				}
			}
			break;
			case 3000:
			{
				if (!self.isVisible())
				{
					break;
				}

				// Keys are handled only while the low 16 bits of the timer are nonzero. The timer
				// is then given the same value setStatusText writes.
				if ((self.timer & 0xFFFF) <= 0)
				{
					break;
				}

				self.timer = 1073676288;
				for (int i = 0; i < keyEventCount; ++i)
				{
					final int keyCode = keyEvents[i];
					// With the second box (child 3) shown, key codes 50, 52, 1 and 2 page
					// backward, and such a key always returns without advancing.
					if (self.children[3].isVisible() && (keyCode == 50 || keyCode == 52 || keyCode == 1 || keyCode == 2))
					{
						// Page back through the dialogue
						final unnamed.Widget panel = getScene(3000);
						final unnamed.Widget backPage = panel.children[3];
						if (backPage.isVisible())
						{
							final unnamed.WrappedTextBox text = (unnamed.WrappedTextBox) backPage.findById(11);
							if (text.pageIndex > 0)
							{
								--text.pageIndex;
								return;
							}

							if (stepIndex > 1 && GameData.dialoguePortraits[levelIndex][stepIndex - 2] == -2)
							{
								--stepIndex;

								final unnamed.StringTable st = GameData.source.getStringTable();
								setStatusText(GameData.dialoguePortraits[levelIndex][stepIndex - 1], st.getString(GameData.dialogueSpeakers[levelIndex][stepIndex - 1]), st.getString(GameData.dialogueTexts[levelIndex][stepIndex - 1]));
								text.pageIndex = text.pageCount - 1;
							}
						}
						return;
					}

					// Any other non-negative code except 48 advances, and the code is overwritten
					// with -1 so it is not read again.
					if (keyCode > -1 && keyCode != 48)
					{
						advanceStep();
						keyEvents[i] = -1;
						return;
					}
				}

				if (!self.children[2].isVisible())
				{
					break;
				}

				// With the first box (child 2) shown, a code 48 found in keyHistory also advances.
				for (int i = 0; i < keyHistoryCount; ++i)
				{
					final int keyCode = keyHistory[i];
					if (keyCode == 48)
					{
						advanceStep();
						return;
					}
				}
			}
			break;
			case 1111:
			{
				if (!self.isVisible())
				{
					break;
				}

				new LinkOpener(this).start();
			}
			break;
			case 275:
			{
				// One-shot: the hasFailed flag is cleared as it is handled, this widget is shown
				// and the level is marked done.
				if (!BattleState.hasFailed)
				{
					break;
				}

				BattleState.hasFailed = false;
				self.setVisible(true);
				BattleState.levelDone = true;
			}
			break;
			default:
			{
				super.handleEvent(self);
			}
			break;
		}
	}

	/**
	 * The result goes into target.text, and the template in child 0 is left untouched so later
	 * calls can reuse it.
	 */
	private static void appendValue(final unnamed.Widget target, final int value)
	{
		target.text = unnamed.UiUtil.replacePlaceholder(target.children[0].text, String.valueOf(value));
	}

	/**
	 * Returns -1 to tell the caller a condition failed (option 3 with a save present, option 4 on
	 * a failed load, option 7 on a fresh game) and 0 otherwise. Command 30 acts on option; command
	 * 31 stores option as selectedIndex.
	 */
	public final int runScriptOp(final unnamed.Widget widget, final int command, final int option)
	{
		switch (command)
		{
			case 30:
				switch (option)
				{
					case 0:
					{
						BattleState.reset();
					}
					break;
					case 3:
					{
						if (BattleState.hasSave())
						{
							return -1;
						}
					}
					break;
					case 4:
					{
						if (!BattleState.loadGame())
						{
							return -1;
						}
					}
					break;
					case 1:
					{
						BattleState.levelDone = true;
					}
					break;
					case 2:
					{
						BattleState.levelDone = false;
					}
					break;
					case 5:
					{
						BattleState.isFreshGame = false;
					}
					break;
					case 6:
					{
						BattleState.isFreshGame = true;
					}
					break;
					case 7:
					{
						if (BattleState.isFreshGame)
						{
							return -1;
						}
					}
					break;
					case 22:
					{
						// Options 22 and 23 step the current place's choice back or forward
						// through the itemStats entries with wraparound; with 6 entries, 0 steps
						// back to 5. moveSelection then skips used or locked choices in the same
						// direction.
						BattleState.unitIds[BattleState.turnCount] = (BattleState.unitIds[BattleState.turnCount] + GameData.itemStats.length - 1) % GameData.itemStats.length;
						moveSelection(true);
					}
					break;
					case 23:
					{
						BattleState.unitIds[BattleState.turnCount] = (BattleState.unitIds[BattleState.turnCount] + 1) % GameData.itemStats.length;
						moveSelection(false);
					}
					break;
					case 20:
					{
						if (!getScene(250).isVisible())
						{
							// Options 20 and 21 cycle BattleState.levelIndex over the npcNames
							// count, but only while scene 250 is hidden.
							BattleState.levelIndex = (BattleState.levelIndex + GameData.npcNames.length - 1) % GameData.npcNames.length;
						}
					}
					break;
					case 21:
					{
						if (!getScene(250).isVisible())
						{
							BattleState.levelIndex = (BattleState.levelIndex + 1) % GameData.npcNames.length;
						}
					}
					break;
					case 30:
					{
						// Option 30 moves to the next place, 28 goes back one place but not below
						// 0, and 29 marks the place empty with -1 and moves on.
						++BattleState.turnCount;
					}
					break;
					case 28:
					{
						if (BattleState.turnCount > 0)
						{
							--BattleState.turnCount;
						}
					}
					break;
					case 29:
					{
						BattleState.unitIds[BattleState.turnCount++] = -1;
					}
					break;
					case 40:
					{
						final unnamed.Widget basePanel = getScene(260);
						final unnamed.Widget shopWindow = basePanel.findById(1003);
						final unnamed.Widget shopWindow2 = basePanel.findById(1010);
						// If the second shop window is open, the press is passed on to its nested
						// child's onEnter and nothing else happens.
						if (shopWindow2.isVisible())
						{
							shopWindow2.children[1].children[1].children[0].onEnter();
							return 0;
						}

						// Only one roll is allowed while lastRoll holds a result.
						if (BattleState.lastRoll != -1)
						{
							return 0;
						}

						// Fewer than 5 coupons: swap shop window 1003 for 1004 instead of
						// rolling.
						if (BattleState.currentUnit().coupons < 5)
						{
							basePanel.findById(1003).setVisible(false);
							basePanel.findById(1004).setVisible(true);
							break;
						}

						// The roll is keyed by the pressed widget's id. A result of 1 or 2 then
						// shows the matching label from window 1003, placed at the pressed
						// widget's origin.
						BattleState.rollEvent(widget.id);
						widget.resetState(7);

						unnamed.Widget descLabel = null;
						switch (BattleState.lastRoll)
						{
							case 1:
								descLabel = shopWindow.children[2];
								break;
							case 2:
								descLabel = shopWindow.children[1];
								break;
						}

						if (descLabel != null)
						{
							descLabel.setVisible(true);
							descLabel.origin = widget.origin;
						}

						shopWindow.findById(5031).setVisible(false);
					}
					break;
					case 42:
					{
						final unnamed.Widget basePanel = getScene(260);
						// This runs only for the widget whose roll is pending. It closes window
						// 1003, clears the category and opens result panel 1007, 1006 or 1005 for
						// roll 0, 1 or 2.
						if (widget.id == BattleState.lastRollCategory)
						{
							final unnamed.Widget shopWindow = basePanel.findById(1003);
							shopWindow.setVisible(false);
							widget.setState(-1);
							BattleState.lastRollCategory = -1;

							switch (BattleState.lastRoll)
							{
								case 0:
									basePanel.findById(1007).setVisible(true);
									break;
								case 1:
									basePanel.findById(1006).setVisible(true);
									break;
								case 2:
									basePanel.findById(1005).setVisible(true);
									break;
							}
						}
					}
					break;
				}
				break;
			case 31:
				selectedIndex = option;
				break;
			case 33:
			{
				final unnamed.Widget windows = getScene(251);
				if (windows != null && windows.isVisible())
				{
					final unnamed.Widget handFull = getScene(252);
					final unnamed.Widget tooFewCoupons = getScene(253);
					// A press while either error panel is open just closes both, without buying.
					if (handFull.isVisible() || tooFewCoupons.isVisible())
					{
						handFull.setVisible(false);
						tooFewCoupons.setVisible(false);
						break;
					}

					// Slot ids 1 to 5 map to picks[0..4]. Only the focused slot is bought from,
					// and if none is focused the press does nothing.
					for (int i = 1; i <= 5; ++i)
					{
						final unnamed.Widget window = windows.findById(i);
						if (window == super.focused)
						{
							// Six cards is full. Having fewer coupons than the pick's cost
							// shows the low-coupons panel.
							if (BattleState.focusUnit().slotCount == 6)
							{
								windows.setVisible(false);
								handFull.setVisible(true);
							}
							else if (BattleState.focusUnit().coupons < GameData.cardPrices[picks[i - 1]])
							{
								windows.setVisible(false);
								tooFewCoupons.setVisible(true);
							}
							else
							{
								window.setSelectable(false);
								BattleState.focusUnit().coupons -= GameData.cardPrices[picks[i - 1]];
								BattleState.focusUnit().addCard(picks[i - 1]);

								// Move focus to the next selectable slot, wrapping around
								boolean foundNext = false;
								// Checks the slots after i and wraps past 5. For i = 4 the order
								// is 5, 1, 2, 3, 4; slot i itself was just made unselectable, so
								// it never matches.
								for (int j = i + 1; j <= i + 5; ++j)
								{
									final unnamed.Widget next = windows.findById(j > 5 ? j - 5 : j);
									if (next.isSelectable())
									{
										setFocus(next);
										foundNext = true;
										break;
									}
								}

								if (!foundNext)
								{
									setFocus(null);
								}
							}
							break;
						}
					}
					break;
				}

				// Reached only when the card window is absent or hidden. A nonzero option is
				// passed on as true.
				BattleState.sendInput(option != 0);
			}
			break;
		}

		return 0;
	}

	private void updateRotation(final unnamed.Widget carousel)
	{
		// Target position for the selected level, four steps per item. levelIndex 0 gives 0, and
		// levelIndex 1 gives 5 << 2 = 20.
		final int waypoint = (6 - BattleState.levelIndex) % 6 << 2;
		if (sceneIndex != waypoint)
		{
			// delta1 is the distance going backward and delta2 the distance going forward. The
			// speed rises to 2 when both exceed 5 and to 3 when both exceed 8, so a step never
			// passes the target. From 0 to 20, delta1 is 4, so the carousel steps back by 1 to 23.
			final int delta1 = (sceneIndex - waypoint + 24) % 24;
			final int delta2 = (waypoint - sceneIndex + 24) % 24;
			int velocity = 1;

			if (delta1 > 5 && delta2 > 5)
			{
				velocity = 2;
			}

			if (delta1 > 8 && delta2 > 8)
			{
				velocity = 3;
			}

			if (delta1 < delta2)
			{
				sceneIndex = (sceneIndex + 24 - velocity) % 24;
			}
			else
			{
				sceneIndex = (sceneIndex + velocity) % 24;
			}
		}

		for (int i = 0; i < 6; ++i)
		{
			final unnamed.Widget carouselItem = carousel.children[i];
			// Child 0 marks items at or beyond GameData.openLevels.
			carouselItem.children[0].setVisible(i >= GameData.openLevels);

			final int sceneIndexI = sceneIndex / 4;
			final int sceneIndexFract = sceneIndex % 4;

			// careerIndex is twice the item's whole position, mod 12; index is its position in
			// steps, mod 24. With sceneIndex 9 and i = 3, careerIndex is 10 and index is 21. Items
			// with index 7 to 17 use animIndex i + 6.
			final int careerIndex = (sceneIndexI + i << 1) % 12;
			final int index = ((sceneIndexI + i << 2) + sceneIndexFract) % 24;
			carouselItem.animIndex = index << 2 < 72 && index << 2 > 24 ? i + 6 : i;

			final int sin0 = sinTable[careerIndex + 0 >= 12 ? careerIndex + 0 - 12 : careerIndex + 0];
			final int sin1 = sinTable[careerIndex + 2 >= 12 ? careerIndex + 2 - 12 : careerIndex + 2];

			final int cos0 = sinTable[careerIndex + 1 >= 12 ? careerIndex + 1 - 12 : careerIndex + 1];
			final int cos1 = sinTable[careerIndex + 3 >= 12 ? careerIndex + 3 - 12 : careerIndex + 3];

			// Interpolates between consecutive table pairs by the step fraction over 4. With
			// careerIndex 10 and fraction 1, x = (-80*3 + 0)/4 = -60 and y = (15*3 + 35)/4 = 20.
			carouselItem.setOrigin((short) ((sin0 * (4 - sceneIndexFract) + sin1 * sceneIndexFract) / 4), (short) ((cos0 * (4 - sceneIndexFract) + cos1 * sceneIndexFract) / 4));
		}

		final boolean notShowingDialog = !getScene(250).isVisible();

		// Children 6, 7 and 8 exclude each other: open level with a saved game, open level on a
		// fresh game, or locked level. All three hide while scene 250 is shown.
		carousel.children[6].setVisible(notShowingDialog && BattleState.levelIndex < GameData.openLevels && !BattleState.isFreshGame);
		carousel.children[7].setVisible(notShowingDialog && BattleState.levelIndex < GameData.openLevels && BattleState.isFreshGame);
		carousel.children[8].setVisible(notShowingDialog && BattleState.levelIndex >= GameData.openLevels);
	}

	protected final void hideNotify()
	{
		super.hideNotify();
	}

	protected final void showNotify()
	{
	}

	public final void showDialogue(final int levelIndex)
	{
		this.levelIndex = levelIndex;
		stepIndex = 0;

		if (stepIndex < GameData.dialoguePortraits[this.levelIndex].length)
		{
			final StringTable st = GameData.source.getStringTable();
			setStatusText(GameData.dialoguePortraits[this.levelIndex][stepIndex], st.getString(GameData.dialogueSpeakers[this.levelIndex][stepIndex]), st.getString(GameData.dialogueTexts[this.levelIndex][stepIndex]));
			++stepIndex;
			BattleState.levelDone = true;
		}
	}

	private void setStatusText(final int portraitId, final String line1, final String line2)
	{
		final unnamed.Widget box = getScene(3000);
		box.setVisible(true);
		// Every new line resets the box timer. The key handling in widget 3000 tests this value
		// before it reads keys.
		box.timer = 1073676288;

		final unnamed.Widget portMap = box.findById(9);
		// The picture loads only while the map is hidden. pendingPicture of -1 means no picture. A
		// failed load keeps the map shown with its previous picture.
		if (!portMap.isVisible() && BattleState.pendingPicture != -1)
		{
			portMap.setVisible(true);
			try
			{
				portMap.children[0].picture = unnamed.ImageSheet.load(GameData.source.openStream(BattleState.pendingPicture));
			}
			catch (final Exception e)
			{
			}
		}

		final unnamed.Widget portraitNode = box.findById(10);
		// Only the portrait child whose index equals portraitId is shown. -2 matches none of them,
		// and it also switches to the second text box, child 3.
		for (int i = 0; i < portraitNode.children.length; ++i)
		{
			final unnamed.Widget port = portraitNode.children[i];
			port.setVisible(i == portraitId);
		}

		final unnamed.WrappedTextBox text;
		if (portraitId == -2)
		{
			box.children[2].setVisible(false);
			box.children[3].setVisible(true);

			text = (unnamed.WrappedTextBox) box.children[3].findById(11);
		}
		else
		{
			box.children[2].setVisible(true);
			box.children[3].setVisible(false);

			text = (unnamed.WrappedTextBox) box.children[2].findById(11);
		}

		// Speaker and text are joined with no separator, and layoutText splits the result into
		// pages again.
		text.text = line1 + line2;
		text.layoutText();
	}

	private void advanceStep()
	{
		final unnamed.Widget box = getScene(3000);
		unnamed.Widget boxNode = box.children[2];
		if (!boxNode.isVisible())
		{
			boxNode = box.children[3];
		}

		final unnamed.WrappedTextBox text = (unnamed.WrappedTextBox) boxNode.findById(11);
		// Once nextPage returns false, the next dialogue line is shown. After the last line the
		// box closes.
		if (!text.nextPage())
		{
			if (stepIndex < GameData.dialoguePortraits[levelIndex].length)
			{
				final StringTable st = GameData.source.getStringTable();
				setStatusText(GameData.dialoguePortraits[levelIndex][stepIndex], st.getString(GameData.dialogueSpeakers[levelIndex][stepIndex]), st.getString(GameData.dialogueTexts[levelIndex][stepIndex]));
				++stepIndex;
			}
			else
			{
				final unnamed.Widget portMap = box.findById(9);
				// Clearing the picture and hiding the map lets setStatusText load a new picture
				// when the next dialogue opens.
				portMap.children[0].picture = null;
				portMap.setVisible(false);
				box.setVisible(false);
				BattleState.levelDone = false;
			}
		}
	}

	/**
	 * Draws five distinct quest indices. If cardNames has fewer than five entries, the retry loop
	 * never ends.
	 */
	public static void pickRandomSlots()
	{
		// Setting the flag makes the next refreshSlots re-enable all five slots and focus slot 1.
		randomness = true;
		for (int i = 0; i < 5; ++i)
		{
			short element;
			boolean matches;

			// Draw until the pick is not a duplicate of an earlier slot
			do
			{
				element = (short) BattleState.rng.nextIntRange(0, GameData.cardNames.length - 1);
				matches = true;

				// matches stays true only when no earlier slot holds element. Otherwise the
				// do-while draws again.
				for (int j = 0; j < i; ++j)
				{
					if (picks[j] == element)
					{
						matches = false;
					}
				}
			}
			while (!matches);

			picks[i] = element;
		}
	}

	public final void refreshSlots(final unnamed.Widget window)
	{
		// When focus is outside this window, judged by the focused widget's grandparent, focus
		// moves to the first selectable slot. If none is selectable, focus is unchanged.
		if (window.isVisible() && (super.focused == null || super.focused.parent == null || super.focused.parent.parent != window))
		{
			for (int i = 1; i <= 5; ++i)
			{
				final unnamed.Widget slot = window.findById(i);
				if (slot.isSelectable())
				{
					setFocus(slot);
					break;
				}
			}
		}

		if (randomness)
		{
			randomness = false;
			setFocus(window.findById(1));
			for (int i = 1; i <= 5; ++i)
			{
				window.findById(i).setSelectable(true);
			}
		}

		// Name and price are rewritten every call. The focused slot gets the highlight colour and
		// puts its description into widget 2525, and bought slots, no longer selectable, get a
		// third colour.
		for (int i = 1; i <= 5; ++i)
		{
			final unnamed.Widget ch = window.findById(i);
			ch.children[0].text = GameData.cardNames[picks[i - 1]];
			ch.children[1].text = String.valueOf(GameData.cardPrices[picks[i - 1]]);

			unnamed.Widget w1;
			if (ch == super.focused)
			{
				w1 = ch.children[0];
				ch.children[1].textColor = 0xFFFF8800;
				w1.textColor = 0xFFFF8800;

				final String description = GameData.cardDescriptions[picks[i - 1]];
				(w1 = window.findById(2525)).text = description;
			}
			else if (ch.isSelectable())
			{
				w1 = ch.children[0];
				ch.children[1].textColor = 0xFFFFFFFF;
				w1.textColor = 0xFFFFFFFF;
			}
			else
			{
				w1 = ch.children[0];
				ch.children[1].textColor = 0xFFC0C0C0;
				w1.textColor = 0xFFC0C0C0;
			}
		}
	}

	private static void updateMenu(final unnamed.Widget menu)
	{
		final unnamed.Widget choosePrompt = menu.findById(1);

		final unnamed.Widget startPanel = menu.findById(3);
		final unnamed.Widget cursor = menu.findById(2);
		final unnamed.Widget backOnePlace = menu.findById(4);
		final unnamed.Widget backToTitle = menu.findById(5);
		final unnamed.Widget choiceKeys = menu.findById(6);
		final unnamed.Widget noPlayerPanel = menu.findById(7);

		// The start panels appear only once all four places are chosen and the cursor is hidden.
		// noPlayerPanel shows when every one of the four is empty (-1), startPanel otherwise.
		if (cursor.isVisible() || BattleState.turnCount < 4)
		{
			startPanel.setVisible(false);
			noPlayerPanel.setVisible(false);
		}
		else
		{
			int slotIdx;
			for (slotIdx = 0; slotIdx < 4; ++slotIdx)
			{
				if (BattleState.unitIds[slotIdx] >= 0)
				{
					break;
				}
			}
			startPanel.setVisible(slotIdx < 4);
			noPlayerPanel.setVisible(slotIdx == 4);
		}

		// The prompt shows while places remain. Back-one-place shows after the first place and
		// back-to-title on the first, and both hide while the cursor is shown.
		choosePrompt.setVisible(!cursor.isVisible() && BattleState.turnCount < 4);
		backOnePlace.setVisible(!cursor.isVisible() && BattleState.turnCount > 0);
		backToTitle.setVisible(!cursor.isVisible() && BattleState.turnCount == 0);
		choiceKeys.setVisible(cursor.isVisible());

		for (int i = 0; i < 4; ++i)
		{
			final unnamed.Widget unitWin = menu.findById(10 + i);
			// Chosen places show state itemStats[id][5], empty places (-1) show state 6, and
			// places not yet reached show -1.
			if (i < BattleState.turnCount)
			{
				if (BattleState.unitIds[i] >= 0)
				{
					unitWin.children[1].setState(GameData.itemStats[BattleState.unitIds[i]][5]);
				}
				else
				{
					unitWin.children[1].setState(6);
				}
			}
			else
			{
				unitWin.children[1].setState(-1);
			}

			if (i == BattleState.turnCount)
			{
				unitWin.children[0].setVisible(true);
				// The cursor is centred on the current place's window; origin (20,40) with size
				// 60x30 gives (50,55). With turnCount 4 no row matches and the cursor is not
				// moved.
				cursor.setOrigin((short) (unitWin.getOriginX() + unitWin.getWidth() / 2), (short) (unitWin.getOriginY() + unitWin.getHeight() / 2));
			}
			else
			{
				unitWin.children[0].setVisible(false);
			}
		}
	}

	/**
	 * Moves the current slot's choice to the nearest candidate not used by an earlier slot and not
	 * locked. Index 4 needs openLevels 6, index 5 needs 7. An out-of-range start is reset to 0.
	 * If no candidate qualifies, the loop never ends.
	 */
	private static void moveSelection(final boolean before)
	{
		int candidate = BattleState.unitIds[BattleState.turnCount];
		if (candidate < 0 || candidate >= 6)
		{
			candidate = 0;
		}

		// Step until a candidate is found that is unused and unlocked
		while (true)
		{
			int usedIdx = 0;
			// A linear scan of the earlier places. usedIdx reaches turnCount only when no earlier
			// place holds the candidate. For example, with earlier choices 2 and 3, a forward move
			// from 2 skips 3, skips 4 if locked, and so on.
			while (usedIdx < BattleState.turnCount && BattleState.unitIds[usedIdx] != candidate)
			{
				++usedIdx;
			}

			if (usedIdx != BattleState.turnCount || candidate == 4 && GameData.openLevels < 6 || candidate == 5 && GameData.openLevels < 7)
			{
				if (before)
				{
					candidate = (candidate + GameData.itemStats.length - 1) % GameData.itemStats.length;
				}
				else
				{
					candidate = (candidate + 1) % GameData.itemStats.length;
				}
				continue;
			}

			break;
		}

		BattleState.unitIds[BattleState.turnCount] = candidate;
	}

	private void updateSelector(final unnamed.Widget selector)
	{
		if (!selector.isVisible())
		{
			return;
		}

		// Runs on every update, so the current place never keeps a choice that is used or locked.
		moveSelection(false);

		final unnamed.Widget backs = selector.findById(10);
        for (int i = 0; i < backs.children.length; ++i)
        {
            final unnamed.Widget back = backs.children[i];
            // Only the back child whose index matches the current choice is visible.
            back.setVisible(i == BattleState.unitIds[BattleState.turnCount]);
        }

        selector.findById(10091).setState(GameData.itemStats[BattleState.unitIds[BattleState.turnCount]][3]);
        selector.findById(10092).setState(103 + BattleState.unitIds[BattleState.turnCount]);
	}
}
