/*
 * Drives a paged list that, each tick, shows either move options (when sceneIndex is 7) or the
 * current unit's card slots. cursor is an absolute item index and pageStart is the index shown in
 * the first row. Key events and row focus move cursor; pageStart is then snapped to the page
 * holding it, and every row, the description text and the page label are rebuilt. onEnter hands
 * cursor to BattleState and clears levelDone, so tick's show check runs again.
 */
package Main;

import unnamed.GameCanvas;
import unnamed.GameData;
import unnamed.Widget;

public final class ItemBrowser extends Widget {
    private int cursor = 0;
    private int pageStart = 0;
    private int itemCount;

    public ItemBrowser() {
        super(5);
    }

    protected final void tick() {
        super.tick();
        // Visibility is only recomputed while levelDone is false; in other scenes it keeps
        // whatever was last set.
        if(GameData.sceneIndex == 7 && !BattleState.levelDone) {
            this.setVisible(GameData.tickIndex == 1 && BattleState.stepCounter >= 2 && !BattleState.currentUnit().computer);
        }

        this.parent.children[1].setVisible(this.isVisible());
        this.parent.children[2].setVisible(this.isVisible());
        if(this.isVisible()) {
            // Setting levelDone stops the check above from re-deciding visibility on later ticks
            // until onEnter clears it.
            BattleState.levelDone = true;

            // A row that holds focus moves cursor to that row's item, and focus is then taken back
            // by the browser itself.
            for(int i = 0; i < this.children[1].children.length; ++i) {
                if(this.children[1].children[i] == engine.focused) {
                    this.cursor = i + this.pageStart;
                }
            }

            if(engine.focused != this) {
                engine.setFocus(this);
            }

            Unit unit = BattleState.currentUnit();
            boolean pickingMove;
            this.itemCount = (pickingMove = GameData.sceneIndex == 7)?BattleState.optionCount:unit.slotCount;

            for(int i = 0; i < GameCanvas.keyEventCount; ++i) {
                int key;
                // Each handled key is overwritten with -1 so later handlers in the same tick skip
                // it. Each action answers to either of two codes.
                if((key = GameCanvas.keyEvents[i]) == 5 || key == 54) {
                    this.focusNext(engine.focused);
                    GameCanvas.keyEvents[i] = -1;
                }

                if(key == 6 || key == 56) {
                    this.focusNextPage(engine.focused);
                    GameCanvas.keyEvents[i] = -1;
                }

                if(key == 2 || key == 52) {
                    this.focusPrev(engine.focused);
                    GameCanvas.keyEvents[i] = -1;
                }

                if(key == 1 || key == 50) {
                    this.focusPrevPage(engine.focused);
                    GameCanvas.keyEvents[i] = -1;
                }

                // Key 22 while picking a move sends the input and closes the list, returning
                // before the rows are refreshed.
                if(key == 22 && pickingMove) {
                    BattleState.sendInput(false);
                    this.setVisible(false);
                    return;
                }
            }

            // pageStart moves in whole pages until cursor lies in [pageStart, pageStart + rows).
            // With 5 rows, cursor 11 and pageStart 0, the second loop moves pageStart to 5, then
            // to 10.
            while(this.cursor < this.pageStart) {
                this.pageStart -= this.children[1].children.length;
            }

            while(this.cursor >= this.pageStart + this.children[1].children.length) {
                this.pageStart += this.children[1].children.length;
            }

            for(int row = 0; row < this.children[1].children.length; ++row) {
                Widget entry = this.children[1].children[row];
                int index = row + this.pageStart;
                if(pickingMove) {
                    // -241 is ~0xF0, so bits 4 to 7 of the flags are cleared before this mode's
                    // pattern (0x90 here, 0x50 below) is set. Rows past itemCount get state -1.
                    entry.children[1].flags = entry.children[1].flags & -241 | 144;
                    entry.children[1].animation = GameData.source.getTileSet(GameData.slotAnimationId);
                    entry.children[1].setState(index < this.itemCount?BattleState.unitSlots[BattleState.currentIndex][BattleState.moveOptions[index]].sequenceIndex:-1);
                } else {
                    entry.children[1].flags = entry.children[1].flags & -241 | 80;
                    entry.children[1].animation = BattleState.slotTileSet;
                    entry.children[1].setState(index < this.itemCount?GameData.cardIcons[unit.slots[index]]:-1);
                }

                entry.children[0].setVisible(this.cursor == index);
            }

            if(this.itemCount == 0) {
                this.findById(6017).text = "";
            } else if(pickingMove) {
                this.findById(6017).text = GameData.slotDescriptions[BattleState.unitSlots[BattleState.currentIndex][BattleState.moveOptions[this.cursor]].variant];
            } else {
                this.findById(6017).text = GameData.cardDescriptions[unit.slots[this.cursor]];
            }

            this.parent.children[2].setVisible(this.itemCount > 0);
            // With 5 rows, pageStart 10 and 12 items the label reads 3/3. With 0 items it reads
            // 1/1, since (0 - 1) / 5 is 0 in Java.
            int page = this.pageStart / this.children[1].children.length + 1;
            int pageCount = (this.itemCount - 1) / this.children[1].children.length + 1;
            this.children[2].children[0].text = new StringBuffer().append(String.valueOf(page)).append("/").append(String.valueOf(pageCount)).toString();
        }

    }

    /**
     * Wraps to the first item only when isWrapAllowed.
     */
    protected final void focusNext(Widget focused) {
        // On an empty list cursor + 1 < 0 fails, so only wrapping can change cursor, and it sets
        // it to 0.
        if(this.cursor + 1 < this.itemCount) {
            ++this.cursor;
        } else if(this.isWrapAllowed()) {
            this.cursor = 0;
        }

    }

    protected final void focusPrev(Widget focused) {
        if(this.cursor > 0) {
            --this.cursor;
        } else if(this.isWrapAllowed() && this.itemCount > 0) {
            this.cursor = this.itemCount - 1;
        }

    }

    protected final void focusPrevPage(Widget focused) {
        // When a whole step back is impossible and wrapping is allowed, the cursor climbs by steps
        // to the furthest index, then may jump to the last item. With step 5 and 12 items, cursor
        // 2 climbs to 7, and since 7 / 5 = 1 is below 12 / 5 = 2 it ends on 11.
        if(this.cursor >= this.children[1].getPageStep()) {
            this.cursor -= this.children[1].getPageStep();
        } else if(this.isWrapAllowed()) {
            while(this.cursor + this.children[1].getPageStep() < this.itemCount) {
                this.cursor += this.children[1].getPageStep();
            }

            if(this.cursor / this.children[1].getPageStep() < this.itemCount / this.children[1].getPageStep()) {
                this.cursor = this.itemCount - 1;
            }
        }

    }

    /**
     * With page step 5 and 12 items, cursor 8 jumps to the last item, 11. From 11 it wraps to 1
     * when isWrapAllowed.
     */
    protected final void focusNextPage(Widget focused) {
        if(this.cursor + this.children[1].getPageStep() < this.itemCount) {
            this.cursor += this.children[1].getPageStep();
        } else if(this.cursor / this.children[1].getPageStep() < this.itemCount / this.children[1].getPageStep()) {
            this.cursor = this.itemCount - 1;
        } else if(this.isWrapAllowed()) {
            this.cursor %= this.children[1].getPageStep();
        }

    }

    public final boolean onEnter() {
        // Only a human focus unit acts. The list stays open only when it is empty, and onEnter
        // always reports the key as handled.
        boolean pickingMove = GameData.sceneIndex == 7;
        if(pickingMove) {
            if(!BattleState.focusUnit().computer) {
                BattleState.selectTarget(this.cursor);
                this.setVisible(this.itemCount == 0);
                BattleState.levelDone = false;
            }
        } else if(!BattleState.focusUnit().computer) {
            BattleState.chooseOption(this.cursor);
            this.setVisible(this.itemCount == 0);
            BattleState.levelDone = false;
        }

        return true;
    }
}
