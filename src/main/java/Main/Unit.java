/*
 * Token for a human or computer side moving over a tile-grid board, carrying money, held cards and
 * counters for turn effects and achievements. Each update derives its pixel position from its grid
 * cell, sliding part-way toward the next cell while pendingMove is set. decide picks the next
 * heading from the last two atlas layers, terrain codes and per-team bit masks, through a small
 * state machine in state, and advance then steps one cell. Cards sit packed in the first slotCount
 * slots, kept in order by the remove methods. save and load use one shared field order.
 */
package Main;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import unnamed.GameData;
import unnamed.Model;
import unnamed.ResourceLoader;
import unnamed.Sprite;
import unnamed.TileLayer;

public final class Unit extends Sprite {
    public String title;
    public int team = 0;
    public int money = 0;
    public int coupons = 30;
    public int maxHealth = 0;
    public int health = 0;
    public int gridX;
    public int gridY;
    public int homeX;
    public int homeY;
    /**
     * -1 means no heading yet. 0..3 index DIRECTION_OFFSETS, and direction ^ 2 is the opposite
     * heading: 0 and 2 move along x, 1 and 3 along y.
     */
    private int direction = -1;
    /**
     * Thirds of a cell already travelled along direction: updateParts offsets the drawn position
     * by it, and advance clears it.
     */
    public int pendingMove = 0;
    public int kind = 0;
    public int icon = 0;
    public int rollPicks = 0;
    public int skipTurns = 0;
    public int extraTurns = 0;
    public int doubleRolls = 0;
    public int buildingVisits = 0;
    public int slowTurns = 0;
    /**
     * Mode used by decide. resetPosition sets it to 0. States 2 and 3 share one rule and are
     * swapped each time decide has to turn around.
     */
    public int state = 0;
    // x offsets of the four directions, followed by their y offsets
    private static byte[] DIRECTION_OFFSETS = new byte[]{(byte)1, (byte)0, (byte)-1, (byte)0, (byte)0, (byte)1, (byte)0, (byte)-1};
    /**
     * Animation sequence per heading, applied by setDirection.
     */
    private static int[] DIRECTION_FRAMES = new int[]{3, 1, 4, 2};
    public int portrait = 0;
    public boolean computer = false;
    public int color = 0;
    /**
     * Only the first slotCount entries are cards, yet save and load always carry all 12.
     */
    public int[] slots = new int[12];
    public int slotCount = 0;
    /**
     * addCard and transferFrom stop adding once slotCount reaches this.
     */
    public int slotCapacity = 12;
    public boolean eliminated = false;
    public int landValue = 0;
    public int score = 0;
    public boolean atGoal = false;
    public int turnsPlayed = 0;
    public int tollPaid = 0;
    public int cardsUsed = 0;
    public int spellVisits = 0;

    /**
     * Sums the cost of every TowerSprite this unit owns into landValue, then score adds money
     * and 3000 when this team equals BattleState.goalUnitIndex.
     */
    public final void recalcValue() {
        this.landValue = 0;

        for(int i = 0; i < GameData.model.parts.length; ++i) {
            TowerSprite tower;
            if(GameData.model.parts[i] instanceof TowerSprite && (tower = (TowerSprite)GameData.model.parts[i]).owner == this) {
                int num = this.landValue;
                TowerSprite currentTower = tower;
                // A level-3 tower priced p is worth p + 7500 + 5000 = p + 12500, a level-2 tower p
                // + 7500, and a level-1 tower just its price.
                int cost = tower.price;

                // case 1 falls through into case 2
                for(int level = 1; level < currentTower.level; ++level) {
                    switch(level) {
                        case 1:
                            cost += 2500;
                        case 2:
                            cost += 5000;
                        default:
                    }
                }

                num += cost;
                this.landValue = num;
            }
        }

        this.atGoal = this.team == BattleState.goalUnitIndex;
        this.score = this.money + this.landValue + (this.atGoal?3000:0);
    }

    public final int countAttached() {
        int count = 0;

        // Uses the same owner test that recalcValue sums over.
        for(int i = 0; i < GameData.model.parts.length; ++i) {
            TowerSprite tower;
            if(GameData.model.parts[i] instanceof TowerSprite && (tower = (TowerSprite)GameData.model.parts[i]).owner == this) {
                ++count;
            }
        }

        return count;
    }

    public Unit(int imageId) {
        super(imageId, 0, 0);
        this.speed = 20;
        this.mirrorFlags |= 8;
        // Outside a fresh game four slots are seeded with 0..3 wrapped by cardNames.length. With
        // two names this gives 0,1,0,1.
        if(!BattleState.isFreshGame) {
            this.slotCount = 4;

            for(int i = 0; i < this.slotCount; ++i) {
                this.slots[i] = i % GameData.cardNames.length;
            }
        }

    }

    public final boolean addCard(int item) {
        // Returns false and changes nothing when full; otherwise appends at slotCount.
        if(this.slotCount == this.slotCapacity) {
            return false;
        } else {
            this.slots[this.slotCount++] = item;
            return true;
        }
    }

    public final void updateParts() {
        if(this.eliminated) {
            // Eliminated units switch to sequence 7 on every update.
            this.setSequence(7);
        }

        // These checks run on every update while a threshold holds, so awardAchievement runs again
        // each time, not just once.
        if(!this.computer) {
            if(this.money >= 50000) {
                BattleState.awardAchievement(0);
            }

            if(this.money >= 200000) {
                BattleState.awardAchievement(1);
            }

            if(this.money >= 1000000) {
                BattleState.awardAchievement(2);
            }

            if(this.turnsPlayed >= 50) {
                BattleState.awardAchievement(5);
            }

            if(this.tollPaid >= 10000) {
                BattleState.awardAchievement(6);
            }

            if(this.cardsUsed >= 10) {
                BattleState.awardAchievement(7);
            }

            if(this.spellVisits >= 10) {
                BattleState.awardAchievement(8);
            }
        }

        // The base position centres x in the 16-pixel cell and puts y on the cell's lower edge.
        // While moving, pendingMove thirds of a cell are added: direction 0 with pendingMove 2
        // adds 32 / 3 = 10 pixels to x.
        this.posX = (this.gridX << 4) + 8;
        this.posY = this.gridY + 1 << 4;
        if(this.direction >= 0 && this.pendingMove > 0) {
            this.posX += (DIRECTION_OFFSETS[this.direction] * this.pendingMove << 4) / 3;
            this.posY += (DIRECTION_OFFSETS[this.direction + 4] * this.pendingMove << 4) / 3;
        } else if(this.team != BattleState.currentIndex && this.team != BattleState.focusUnit().team) {
            switch(this.team) {
                case 0:
                    this.posX -= 13;
                    this.posY -= 13;
                    break;
                case 1:
                    this.posX += 13;
                    this.posY -= 13;
                    break;
                case 2:
                    this.posX -= 13;
                    this.posY += 13;
                    break;
                case 3:
                    this.posX += 13;
                    this.posY += 13;
            }
        }

        super.updateParts();
    }

    public final int spend(int amount) {
        // kind 5 pays four fifths: 1000 becomes 4000 / 5 = 800. The returned value is always the
        // amount actually taken from money.
        if(this.kind == 5) {
            amount = (amount << 2) / 5;
            this.money -= amount;
            this.showEffect(21);
        } else {
            this.money -= amount;
        }

        return amount;
    }

    public final void advance() {
        // Without a heading nothing moves, and pendingMove is kept.
        if(this.direction == -1) {
            return;
        }

        this.gridX += DIRECTION_OFFSETS[this.direction];
        this.gridY += DIRECTION_OFFSETS[this.direction + 4];
        this.pendingMove = 0;
        // kind 4 makes every other unit on the new cell skip one more turn, showing effect 21 once
        // for each unit hit.
        if(this.kind == 4) {
            for(int i = 0; i < BattleState.units.length; ++i) {
                Unit other;
                if((other = BattleState.units[i]) != this && other.gridX == this.gridX && other.gridY == this.gridY) {
                    ++other.skipTurns;
                    this.showEffect(21);
                }
            }
        }

    }

    public final void decide() {
        // The last atlas layer holds per-team bit masks and the one before it holds terrain codes.
        // tileValue reads -1 for cells off the grid.
        TileLayer maskLayer = GameData.model.atlas.layers[GameData.model.atlas.layers.length - 1];
        TileLayer terrainLayer = GameData.model.atlas.layers[GameData.model.atlas.layers.length - 2];
        switch(this.state) {
            case 0:
                for(int dir = 0; dir < 4; ++dir) {
                    // The unit never turns straight back. With direction -1, -1 ^ 2 is -3, so all
                    // four headings are tried on the first decision.
                    if(dir != (this.direction ^ 2)) {
                        int terrain = tileValue(terrainLayer, this.gridX + DIRECTION_OFFSETS[dir], this.gridY + DIRECTION_OFFSETS[dir + 4]);
                        int mask;
                        // State 0 takes the first neighbour whose mask has this team's bit; the
                        // break leaves the loop at that match. If that neighbour's terrain is
                        // neither 0 nor 20, it also moves on to state 1.
                        if((mask = tileValue(maskLayer, this.gridX + DIRECTION_OFFSETS[dir], this.gridY + DIRECTION_OFFSETS[dir + 4])) != -1 && (mask & 1 << this.team) != 0) {
                            this.setDirection(dir);
                            if(terrain != 0 && terrain != 20) {
                                this.state = 1;
                                return;
                            }
                            break;
                        }
                    }
                }
                break;
            case 1: {
                int chosen = -1;

                // State 1 prefers a neighbour with terrain 10 or at least 16 that this team may
                // use. It then falls back to any such terrain regardless of mask. If neither
                // exists, the heading stays unchanged.
                for(int dir = 0; dir < 4; ++dir) {
                    if(dir != (this.direction ^ 2)) {
                        int terrain = tileValue(terrainLayer, this.gridX + DIRECTION_OFFSETS[dir], this.gridY + DIRECTION_OFFSETS[dir + 4]);
                        int mask = tileValue(maskLayer, this.gridX + DIRECTION_OFFSETS[dir], this.gridY + DIRECTION_OFFSETS[dir + 4]);
                        if((terrain == 10 || terrain >= 16) && (mask & 1 << this.team) != 0) {
                            chosen = dir;
                            this.setDirection(dir);
                            break;
                        }
                    }
                }

                if(chosen == -1) {
                    for(int dir = 0; dir < 4; ++dir) {
                        int terrain;
                        if(dir != (this.direction ^ 2) && ((terrain = tileValue(terrainLayer, this.gridX + DIRECTION_OFFSETS[dir], this.gridY + DIRECTION_OFFSETS[dir + 4])) == 10 || terrain >= 16)) {
                            this.setDirection(dir);
                            return;
                        }
                    }
                }
                break;
            }
            case 2:
            case 3: {
                int dir;
                for(dir = 0; dir < 4; ++dir) {
                    if(dir != (this.direction ^ 2)) {
                        int terrain = tileValue(terrainLayer, this.gridX + DIRECTION_OFFSETS[dir], this.gridY + DIRECTION_OFFSETS[dir + 4]);
                        int mask = tileValue(maskLayer, this.gridX + DIRECTION_OFFSETS[dir], this.gridY + DIRECTION_OFFSETS[dir + 4]);
                        // States 2 and 3 follow terrain 1, or at least 16, that this team's mask
                        // bit allows.
                        if((terrain == 1 || terrain >= 16) && (mask & 1 << this.team) != 0) {
                            this.setDirection(dir);
                            break;
                        }
                    }
                }

                // no way forward: turn around and switch between states 2 and 3
                if(dir == 4) {
                    this.setDirection(this.direction ^ 2);
                    this.state = 5 - this.state;
                }
                break;
            }
        }

    }

    /**
     * Terrain code under the unit in the given model, or -1 when it is off the grid.
     */
    public final int terrainAt(Model model) {
        TileLayer layer;
        return tileValue(layer = model.atlas.layers[model.atlas.layers.length - 2], this.gridX, this.gridY);
    }

    /**
     * True when a neighbour other than straight back has terrain 1 and this team's mask bit, the
     * terrain that states 2 and 3 follow.
     */
    public final boolean canSwitchMode() {
        TileLayer terrainLayer = GameData.model.atlas.layers[GameData.model.atlas.layers.length - 2];
        TileLayer maskLayer = GameData.model.atlas.layers[GameData.model.atlas.layers.length - 1];

        for(int dir = 0; dir < 4; ++dir) {
            if(dir != (this.direction ^ 2)) {
                int terrain = tileValue(terrainLayer, this.gridX + DIRECTION_OFFSETS[dir], this.gridY + DIRECTION_OFFSETS[dir + 4]);
                int mask = tileValue(maskLayer, this.gridX + DIRECTION_OFFSETS[dir], this.gridY + DIRECTION_OFFSETS[dir + 4]);
                if(terrain == 1 && (mask & 1 << this.team) != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    public final void reverseStep() {
        // Only state 3 turns around and drops back to state 2; other states are left untouched.
        if(this.state == 3) {
            this.state = 2;
            this.setDirection(this.direction ^ 2);
        }

    }

    private static int tileValue(TileLayer layer, int x, int y) {
        return x >= 0 && x < layer.columns && y >= 0 && y < layer.rows?layer.tiles[y * layer.columns + x]:-1;
    }

    private void setDirection(int dir) {
        this.direction = dir;
        // Keeps the animation matched to the heading; dir must be 0..3.
        this.setSequence(DIRECTION_FRAMES[dir]);
    }

    public final int manhattanDistance(int x, int y) {
        // A unit at (2, 5) with target (6, 1) gives 4 + 4 = 8.
        return ((x -= this.gridX) < 0?-x:x) + ((y -= this.gridY) < 0?-y:y);
    }

    public final void initialize(ResourceLoader loader) {
        super.loadAnimation(loader);
    }

    public final void resetPosition() {
        // Returns the unit to its home cell with no heading, state 0 and full health, while money
        // and cards are kept.
        this.gridX = this.homeX;
        this.gridY = this.homeY;
        this.state = 0;
        this.direction = -1;
        this.health = this.maxHealth;
    }

    public final void save(DataOutputStream stream) throws IOException {
        // team, extraTurns, doubleRolls, buildingVisits, eliminated and pendingMove are not
        // written, so a loaded unit starts with their defaults.
        stream.writeInt(this.kind);
        stream.writeInt(this.state);
        stream.writeInt(this.money);
        stream.writeInt(this.coupons);
        stream.writeInt(this.health);
        stream.writeInt(this.gridX);
        stream.writeInt(this.gridY);
        stream.writeInt(this.homeX);
        stream.writeInt(this.homeY);
        stream.writeInt(this.direction);
        stream.writeInt(this.rollPicks);
        stream.writeInt(this.skipTurns);
        stream.writeBoolean(this.computer);
        stream.writeInt(this.slowTurns);
        stream.writeInt(this.turnsPlayed);
        stream.writeInt(this.tollPaid);
        stream.writeInt(this.cardsUsed);
        stream.writeInt(this.spellVisits);
        stream.writeInt(this.slotCount);

        // All 12 slots are written, stale ones past slotCount included, so each record has a fixed
        // length.
        for(int i = 0; i < 12; ++i) {
            stream.writeInt(this.slots[i]);
        }

    }

    public final void paint(Graphics graphics, int originX, int originY, int viewWidth, int viewHeight, int scrollX, int scrollY, boolean mirrored) {
        super.paint(graphics, originX, originY, viewWidth, viewHeight, scrollX, scrollY, mirrored);
    }

    /**
     * The type comes first because the constructor needs its image id. Title, maxHealth, portrait,
     * colour and icon come from itemStats, not from the stream.
     */
    public static Unit load(DataInputStream stream) throws IOException {
        int type = stream.readInt();
        // The constructor may seed four slots outside a fresh game. The reads below overwrite
        // slotCount and all 12 slots.
        Unit unit = new Unit(GameData.itemStats[type][1]);
        unit.kind = type;
        unit.title = GameData.source.getStringTable().getString(GameData.itemStats[type][0]);
        unit.maxHealth = GameData.itemStats[type][2];
        unit.portrait = GameData.itemStats[type][3];
        unit.color = GameData.itemStats[type][4];
        unit.icon = GameData.itemStats[type][5];
        unit.state = stream.readInt();
        unit.money = stream.readInt();
        unit.coupons = stream.readInt();
        unit.health = stream.readInt();
        unit.gridX = stream.readInt();
        unit.gridY = stream.readInt();
        unit.homeX = stream.readInt();
        unit.homeY = stream.readInt();
        unit.direction = stream.readInt();
        unit.rollPicks = stream.readInt();
        unit.skipTurns = stream.readInt();
        unit.computer = stream.readBoolean();
        unit.slowTurns = stream.readInt();
        unit.turnsPlayed = stream.readInt();
        unit.tollPaid = stream.readInt();
        unit.cardsUsed = stream.readInt();
        unit.spellVisits = stream.readInt();
        unit.slotCount = stream.readInt();

        for(int i = 0; i < 12; ++i) {
            unit.slots[i] = stream.readInt();
        }

        return unit;
    }

    public final boolean hasShieldCard() {
        // Only live slots below slotCount are scanned.
        for(int i = 0; i < this.slotCount; ++i) {
            if(BattleState.isShieldCard(this.slots[i])) {
                return true;
            }
        }

        return false;
    }

    public final boolean hasPassOnCard() {
        for(int i = 0; i < this.slotCount; ++i) {
            if(BattleState.isPassOnCard(this.slots[i])) {
                return true;
            }
        }

        return false;
    }

    public final boolean hasHalfPriceCard() {
        for(int i = 0; i < this.slotCount; ++i) {
            if(BattleState.isHalfPriceCard(this.slots[i])) {
                return true;
            }
        }

        return false;
    }

    public final void removeShieldCard() {
        int i;
        for(i = 0; i < this.slotCount && !BattleState.isShieldCard(this.slots[i]); ++i) {
            ;
        }

        // Removing shifts later slots left, keeping order. The value past the new slotCount is
        // left in place. When no slot matches, nothing is removed.
        if(i < this.slotCount) {
            --this.slotCount;

            while(i < this.slotCount) {
                this.slots[i] = this.slots[i + 1];
                ++i;
            }
        }

    }

    /**
     * Same in-order removal as removeShieldCard, for the first pass-on card.
     */
    public final void removePassOnCard() {
        int i;
        for(i = 0; i < this.slotCount && !BattleState.isPassOnCard(this.slots[i]); ++i) {
            ;
        }

        if(i < this.slotCount) {
            --this.slotCount;

            while(i < this.slotCount) {
                this.slots[i] = this.slots[i + 1];
                ++i;
            }
        }

    }

    /**
     * Same in-order removal, for the first half-price card.
     */
    public final void removeHalfPriceCard() {
        int i;
        for(i = 0; i < this.slotCount && !BattleState.isHalfPriceCard(this.slots[i]); ++i) {
            ;
        }

        if(i < this.slotCount) {
            --this.slotCount;

            while(i < this.slotCount) {
                this.slots[i] = this.slots[i + 1];
                ++i;
            }
        }

    }

    public final void removeSlot(int item, int index) {
        // the index is only a hint; search for the item when it does not match
        if(index >= this.slotCount || index < 0 || this.slots[index] != item) {
            // Example: with slots 3, 7, 7, removeSlot(7, 0) finds that slot 0 holds 3. It searches
            // on to index 1 and leaves 3, 7 with slotCount 2.
            for(index = 0; index < this.slotCount && this.slots[index] != item; ++index) {
                ;
            }
        }

        if(index < this.slotCount) {
            --this.slotCount;

            while(index < this.slotCount) {
                this.slots[index] = this.slots[index + 1];
                ++index;
            }
        }

    }

    public final void transferFrom(Unit other) {
        // Nothing moves when other has no cards or this unit is full. The random index holds its
        // item, so removeSlot removes exactly that slot.
        if(other.slotCount != 0 && other.slotCount > 0 && this.slotCount < this.slotCapacity) {
            int index = BattleState.rng.nextInt(other.slotCount);
            int item = other.slots[index];
            other.removeSlot(item, index);
            this.slots[this.slotCount++] = item;
        }

    }

    public final void showEffect(int effect) {
        int hint;
        // itemData maps a kind and an effect to a dialogue, where -1 means none. Setting the
        // dialogue also clears pendingPicture.
        if((hint = GameData.itemData[this.kind][effect]) != -1) {
            BattleState.pendingDialogue = hint;
            BattleState.pendingPicture = -1;
        }

    }

    public final void maybeShowEffect(int effect, int ignoredFirst, int ignoredSecond) {
        // nextInt(100) < 30 holds for 30 of 100 values, a 30 percent chance.
        if(BattleState.rng.nextInt(100) < 30) {
            this.showEffect(effect);
        }

    }
}
