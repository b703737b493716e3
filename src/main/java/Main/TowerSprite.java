package Main;

import unnamed.ResourceLoader;
import unnamed.Sprite;

/**
 * The land on a tile of terrain 17. Its model part carries two stats: stats[0] is the price and
 * stats[1] the index of its name in the string table. The part's tile set shows the land with
 * sequence 0 while it is neutral and sequence team + 1 while a unit owns it.
 */
public final class TowerSprite extends Sprite {
    public Unit owner;
    public int level;
    public int price;
    public String name;

    public TowerSprite(int type, int sequence, int flags) {
        super(type, sequence, flags);
    }

    /**
     * Model.load fills stats only after the constructor, so price and name are read here.
     */
    public final void loadAnimation(ResourceLoader loader) {
        super.loadAnimation(loader);
        this.price = this.stats[0];
        this.name = loader.getStringTable().getString(this.stats[1]);
    }

    // posX = gridX * 16 + 8 and posY = (gridY + 1) * 16, as for Unit.
    public final int getTileX() {
        return this.posX >> 4;
    }

    public final int getTileY() {
        return this.posY - 1 >> 4;
    }

    public final void setOwner(Unit unit) {
        this.owner = unit;
        this.setSequence(unit == null ? 0 : unit.team + 1);
    }

    /**
     * Level 1 to 2 costs 2500 and level 2 to 3 costs 5000, the steps Unit.recalcValue counts.
     */
    public final int getUpgradeCost() {
        return this.level < 2 ? 2500 : 5000;
    }

    /**
     * The toll: half the value of the land.
     */
    public final int getToll() {
        return this.getValue() / 2;
    }

    /**
     * The value of the land, its price plus the upgrades paid. A take-over pays it to the owner and
     * razing refunds it.
     */
    public final int getValue() {
        int value = this.price;
        if(this.level >= 2) {
            value += 2500;
        }

        if(this.level >= 3) {
            value += 5000;
        }

        return value;
    }
}
