/*
 * Builds a model from a list of parts and draws its atlas. load reads each part's header,
 * attribute quads and optional stats from a stream. prepare then resolves the atlas animation and
 * each part's animation through a loader while updating the current screen's progress. paint draws
 * the visible tiles of the atlas layers. load must run before prepare because prepare iterates
 * over parts, and prepare must run before paint because paint reads atlas.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Model {
   public Sprite[] parts;
   private int sectionId;
   public Animation atlas;

   // Each part: five header values, then attribute quads and an optional stats list.
   public final void load(InputStream input) {
      this.sectionId = ResourceLoader.readPackedInt(input);
      int count = ResourceLoader.readPackedInt(input);
      this.parts = new Sprite[count];

      for(int i = 0; i < count; ++i) {
         int type = ResourceLoader.readPackedInt(input);
         int sequence = ResourceLoader.readPackedInt(input);
         int x = ResourceLoader.readPackedInt(input);
         int y = ResourceLoader.readPackedInt(input);
         int flags = ResourceLoader.readPackedInt(input);
         this.parts[i] = this.createPart(type, sequence, x, y, flags);
         Sprite part = this.parts[i];
         // The stream gives the attribute count in quads. A stored value of 3 yields 12 shorts,
         // and each value is cut to 16 bits by the cast.
         part.attributes = new short[4 * ResourceLoader.readPackedInt(input)];

         for(int j = 0; j < this.parts[i].attributes.length; ++j) {
            this.parts[i].attributes[j] = (short)ResourceLoader.readPackedInt(input);
         }

         int statCount;
         // When the count is zero or negative, nothing more is read and stats keeps whatever the
         // new Sprite holds.
         if((statCount = ResourceLoader.readPackedInt(input)) > 0) {
            this.parts[i].stats = new int[statCount];

            for(int j = 0; j < this.parts[i].stats.length; ++j) {
               this.parts[i].stats[j] = ResourceLoader.readPackedInt(input);
            }
         }
      }

   }

   /**
    * Builds a part from type, sequence and flags and places it at x, y. load calls this once for
    * each part read.
    */
   public Sprite createPart(int type, int sequence, int x, int y, int flags) {
      Sprite part;
      (part = new Sprite(type, sequence, flags)).posX = x;
      part.posY = y;
      return part;
   }

   public final void prepare(ResourceLoader loader) {
      this.atlas = loader.getAnimation(this.sectionId);
      if(MainMidlet.currentScreen != null) {
         // Adds one progress step for each part before loading begins. Each part then advances
         // progress by one step as its animation loads.
         MainMidlet.currentScreen.stepsLeft += this.parts.length;
      }

      for(int i = 0; i < this.parts.length; ++i) {
         this.parts[i].loadAnimation(loader);
         if(MainMidlet.currentScreen != null) {
            MainMidlet.currentScreen.updateProgress();
         }
      }

   }

   /**
    * Draws the picture layers of the atlas, all but the last two (terrain and team mask), visible
    * cells only. A layer's cells are cellWidth by cellHeight pixels; tile t is the cell at
    * t % perRow, t / perRow of the layer's image, with perRow = image width / cellWidth. -1 is
    * empty.
    */
   public final void paint(Graphics g, int x, int y, int width, int height, int scrollX, int scrollY) {
      for(int i = 0; i < this.atlas.layers.length - 2; ++i) {
         TileLayer layer = this.atlas.layers[i];
         int cellW = layer.cellWidth;
         int cellH = layer.cellHeight;
         int perRow = layer.image.getWidth() / cellW;
         // The visible cell range is clamped to the layer. For example, with cellW 16, scrollX 40
         // and width 100, columns 2 through 8 are drawn, since 139 / 16 = 8.
         int firstColumn = Math.max(0, scrollX / cellW);
         int firstRow = Math.max(0, scrollY / cellH);
         int lastColumn = Math.min(layer.columns - 1, (scrollX + width - 1) / cellW);
         int lastRow = Math.min(layer.rows - 1, (scrollY + height - 1) / cellH);

         for(int row = firstRow; row <= lastRow; ++row) {
            for(int column = firstColumn; column <= lastColumn; ++column) {
               int tile = layer.tiles[row * layer.columns + column];
               if(tile != -1) {
                  // Only the low byte selects the cell. With perRow 8, tile 19 is drawn from
                  // column 3, row 2 of the image.
                  tile &= 0xFF;
                  layer.image.drawCell(g, 0, tile % perRow * cellW, tile / perRow * cellH, cellW, cellH, x + column * cellW - scrollX, y + row * cellH - scrollY, 0);
               }
            }
         }
      }

   }
}
