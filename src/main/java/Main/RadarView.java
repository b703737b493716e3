/*
 * Draws a minimap of the model's tile layer -2 at 4 px per tile, centred in the widget. From four
 * fixed anchors on the bottom edge it draws a line to each unit that is not eliminated. tick
 * updates four icon widgets in the sibling at parent.children[1] from the same four units. Both
 * methods assume BattleState.units holds at least four entries.
 */
package Main;

import javax.microedition.lcdui.Graphics;

import unnamed.GameData;
import unnamed.Model;
import unnamed.TileLayer;
import unnamed.UiUtil;
import unnamed.Widget;

public final class RadarView extends Widget
{  
    public RadarView()
    {
        super(5);
    }

    
    public final void tick()
    {
        super.tick();
        
        Widget head = parent.children[1];
        
        for (int u = 0; u < 4; ++u)
        {
            if (BattleState.units[u].eliminated)
            {
                // animIndex -1 is used for eliminated units in place of their icon.
                head.children[u].animIndex = -1;
            }
            else
            {
                head.children[u].animIndex = BattleState.units[u].icon;
            }
        }
    }
    
    
    protected final void paintSelf(Graphics g)
    {
        super.paintSelf(g);
        
        Model model = GameData.model;
        TileLayer tiles = model.atlas.getLayer(-2);
        
        // Each tile spans 4 px, so half the grid width is columns * 2. Example: contentWidth 176
        // and 20 columns give sx 48.
        int sx = contentWidth / 2 - (tiles.columns << 1);
        int sy = contentHeight / 2 - (tiles.rows << 1);
        
        for (int j = 0; j < tiles.rows; ++j)
        {
            int i0 = j * tiles.columns;
            int ty = sy + (j << 2);
            
            for (int i = 0; i < tiles.columns; ++i)
            {
                // Tiles are stored row by row, so a cell's index is j * columns + i.
                int type = tiles.tiles[i0 + i];
                int tx = sx + (i << 2);

                switch (type)
                {
                    // Types 0, 1 and 10 draw a small 3 px outline and types 16 to 24 draw a 5 px
                    // outline. Any other type draws nothing.
                    case 0:
                    case 1:
                    case 10:
                        g.setColor(0xFFFFFF);
                        g.drawRect(tx - 1, ty - 1, 3, 3);
                        break;

                    case 16:
                    case 18:
                    case 19:
                    case 22:
                    case 23:
                    case 24:
                        g.setColor(0xFFFFFF);
                        g.drawRect(tx - 2, ty - 2, 5, 5);
                        break;

                    case 17:
                        // The owner's colour fills the cell only when a tower is found at this
                        // grid cell and it has an owner. The white outline is drawn either way.
                        TowerSprite tower = BattleState.findAttackAt(i, j);

                        if (tower != null)
                        {
                            if (tower.owner != null)
                            {
                                UiUtil.fillBox(g, tx - 2, ty - 2, 5, 5,
                                                      tower.owner.color);
                            }
                        }

                        g.setColor(0xFFFFFF);
                        g.drawRect(tx - 2, ty - 2, 5, 5);
                        break;

                    case 20:
                    case 21:
                        // Type 20 draws a yellow disc and type 21 a cyan one, each 9 px wide.
                        g.setColor((type == 20) ? 0xFFFF00 : 0x00FFFF);
                        g.fillArc(tx - 4, ty - 4, 9, 9, 0, 360);
                        break;
                }
            }
        }
        
        for (int i = 0; i < 4; ++i)
        {
            if (!BattleState.units[i].eliminated)
            {
                // Anchors sit 40 px apart starting 60 px left of centre: -60, -20, 20 and 60 for
                // units 0 to 3.
                int ax = contentWidth / 2 - 60 + i * 40;
                int ay = contentHeight - 1;
                // Maps the unit's grid cell onto the same 4 px scale as the tiles.
                int btx = sx + (BattleState.units[i].gridX << 2);
                int bty = sy + (BattleState.units[i].gridY << 2);

                g.setColor(BattleState.units[i].color);

                // Five parallel lines form a 5 px band: three in the unit's colour, edged by two
                // white lines.
                g.drawLine(ax, ay, btx, bty);
                g.drawLine(ax + 1, ay, btx + 1, bty);
                g.drawLine(ax - 1, ay, btx - 1, bty);

                g.setColor(0xFFFFFF);

                g.drawLine(ax + 2, ay, btx + 2, bty);
                g.drawLine(ax - 2, ay, btx - 2, bty);
            }
        }
    }
}
