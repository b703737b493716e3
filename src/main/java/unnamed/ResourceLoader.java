/*
 * Caches loaded resources in slots indexed by resource id, loading each one on first request from
 * the stream that openStream returns for that id. Subclasses supply openStream and the other
 * hooks; the defaults here return zero or null. Loading an animation also loads each layer's
 * texture through the same cache and reports progress to the current screen. readPackedInt decodes
 * the variable-length integers that the resource formats share.
 */
package unnamed;

import java.io.InputStream;

public abstract class ResourceLoader
{
    protected Object[] slots;

    public int getMainId() {
        return 0;
    }

    public int getLoadingId() {
        return 0;
    }

    public StringTable getStringTable() {
        return null;
    }

    public InputStream openStream(int resourceId) {
        return null;
    }

    /**
     * Dropping the cached objects makes the next get call for each slot reload it from its stream.
     */
    public final void clearSlots() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
        System.gc();
    }

    public final void setSlot(int slot, Object object) {
        slots[slot] = object;
    }

    public final ImageSheet getTexture(int slot)
    {
        // A cached object is cast to the requested type, so each slot is meant to hold one kind of
        // resource.
        if (slots[slot] != null) return (ImageSheet) slots[slot];
        ImageSheet texture = ImageSheet.load(openStream(slot));
        slots[slot] = texture;
        return texture;
    }

    public final TileSet getTileSet(int slot)
    {
        if (slots[slot] != null) return (TileSet) slots[slot];
        TileSet tileSet;
        // A null tile set is stored as well, but because null reads as empty, the next call tries
        // loading again.
        if ( (tileSet = TileSet.load(openStream(slot))) != null) tileSet.loadImage(this);
        slots[slot] = tileSet;
        return tileSet;
    }

    public final Animation getAnimation(int slot)
    {
        if (slots[slot] != null) return (Animation) slots[slot];
        Animation animation = Animation.load(openStream(slot));
        // The last two layers get no texture. For every other layer, its flags value is the
        // texture's slot.
        int layerCount = animation.layers.length - 2;
        // The progress total grows by the layer count before loading, then each texture loaded
        // advances it by one.
        if (MainMidlet.currentScreen != null) MainMidlet.currentScreen.stepsLeft += layerCount;
        for (int i = 0; i < layerCount; i++) {
            TileLayer layer;
            (layer = animation.layers[i]).image = getTexture(layer.flags);
            if (MainMidlet.currentScreen != null) MainMidlet.currentScreen.updateProgress();
        }

        slots[slot] = animation;
        return animation;
    }

    // The leading one-bits of the first byte give the byte count; the bit after them is the sign.
    public static int readPackedInt(InputStream input)
    {
        int value = readByte(input);
        int size = 1;

        // The size stops at 6. Example: first byte 0x85 has bit 7 set and bit 6 clear, which gives
        // a size of 2.
        while(size <= 5 && (value & 1 << 8 - size) != 0) {
            size++;
        }

        // The bit after the length prefix is the sign. In 0x85, bit 5 is clear, so the value is
        // masked to 0x05. A following byte 0x10 then makes 0x510, which is 1296.
        if ( (value & 1 << 8 - size - 1) == 0)
        {
            value &= (1 << 8 - size) - 1;
        } else {
            value |= -1 << 8 - size;
        }

        for(int i = 1; i < size; i++) {
            value = value << 8 | readByte(input);
        }

        return value;
    }

    private static int readByte(InputStream input)
    {
        try {
            int value;
            // Running out of input throws, so a truncated resource fails instead of decoding
            // zeros.
            if ( (value = input.read()) == -1) {
                throw new Exception("EOF");
            } else {
                return value & 0x000000FF;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows the original throwable unchanged, checked or not.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
