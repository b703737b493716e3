package Main;

import unnamed.Model;
import unnamed.Sprite;

public final class SpriteFactory extends Model
{
    /**
     * Bit 0x80 of flags selects a TowerSprite. Both kinds receive the same flags. posX and posY
     * are set after construction, so they override anything the constructor set.
     */
    public final Sprite createPart(int gridX, int gridY, int posX, int posY, int flags)
    {
        Sprite part;   
        
        if ((flags & 0x80) != 0)
        {
            part = new TowerSprite(gridX, gridY, flags);
        }
        else
        {
            part = new Sprite(gridX, gridY, flags);
        }
        
        part.posX = posX;
        part.posY = posY;
        
        return part;
    }
}
