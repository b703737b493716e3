/*
 * Creates level parts at a given position, building a TowerSprite when flag bit 0x80 is set and a
 * plain Sprite otherwise.
 */
package Main;

import unnamed.Model;
import unnamed.Sprite;

public final class SpriteFactory extends Model
{
    public final Sprite createPart(int type, int sequence, int posX, int posY, int flags)
    {
        Sprite part;
        
        if ((flags & 0x80) != 0)
        {
            part = new TowerSprite(type, sequence, flags);
        }
        else
        {
            part = new Sprite(type, sequence, flags);
        }
        
        part.posX = posX;
        part.posY = posY;
        
        return part;
    }
}
