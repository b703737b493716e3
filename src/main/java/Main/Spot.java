/*
 * Board slot sprite whose pixel position follows its grid cell. It draws an extra marker frame
 * while it is BattleState.activeSlot and the cursor has not moved, and canPlaceAt checks whether a
 * cell may take a slot.
 */
package Main;

import javax.microedition.lcdui.Graphics;

import unnamed.GameData;
import unnamed.Sprite;
import unnamed.TileLayer;

public final class Spot extends Sprite {
    public int id;
    public int variant;
    public int gridX;
    public int gridY;

    public Spot(int imageId, int sequence, int unused) {
        super(imageId, sequence, 0);
    }

    public final void updateParts() {
        // Cells are 16 pixels: gridX 3 gives posX 56, and gridY 2 gives posY 49, one pixel below
        // the cell's lower edge.
        this.posX = (this.gridX << 4) + 8;
        this.posY = (this.gridY + 1 << 4) + 1;
    }

    public final void paint(Graphics graphics, int originX, int originY, int viewWidth, int viewHeight, int scrollX, int scrollY, boolean mirrored) {
        super.paint(graphics, originX, originY, viewWidth, viewHeight, scrollX, scrollY, mirrored);
        if(this == BattleState.activeSlot && !BattleState.cursorMoved) {
            this.animation.draw(graphics, 0, 21, 0, this.posX + originX - scrollX, this.posY + originY - scrollY, false, false);
        }

    }

    public static boolean canPlaceAt(Spot spot, int x, int y) {
        TileLayer layer = GameData.model.atlas.getLayer(-2);
        byte tile;
        // Out-of-grid cells read -1 and fail. A cell needs tile 16 or 17 in the layer with id -2
        // and no other slot sprite on it.
        if((tile = x >= 0 && x < layer.columns && y >= 0 && y < layer.rows?layer.tiles[y * layer.columns + x]:-1) != 16 && tile != 17) {
            return false;
        } else {
            for(int team = 0; team < BattleState.unitSlots.length; ++team) {
                for(int i = 0; i < BattleState.unitSlots[team].length; ++i) {
                    Spot other;
                    if((other = BattleState.unitSlots[team][i]) != spot && (other.mirrorFlags | 8) != 0 && other.gridX == x && other.gridY == y) {
                        return false;
                    }
                }
            }

            return true;
        }
    }
}
