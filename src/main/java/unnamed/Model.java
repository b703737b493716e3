package unnamed;

import java.io.InputStream;

/**
 * Holds a section id and a list of parts, filled from one packed stream by load and then resolved
 * by prepare.
 */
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
         int id = ResourceLoader.readPackedInt(input);
         int frame = ResourceLoader.readPackedInt(input);
         int x = ResourceLoader.readPackedInt(input);
         int y = ResourceLoader.readPackedInt(input);
         int layer = ResourceLoader.readPackedInt(input);
         // load builds every part through createPart, which is not final, so an override changes
         // the type of each part.
         this.parts[i] = this.createPart(id, frame, x, y, layer);
         Sprite part = this.parts[i];
         // The stored count is the number of quads, so 3 gives 12 shorts. Each value is cut to 16
         // bits.
         part.attributes = new short[4 * ResourceLoader.readPackedInt(input)];

         for(int j = 0; j < this.parts[i].attributes.length; ++j) {
            this.parts[i].attributes[j] = (short)ResourceLoader.readPackedInt(input);
         }

         int statCount;
         // With a zero or negative count, stats is left unassigned.
         if((statCount = ResourceLoader.readPackedInt(input)) > 0) {
            this.parts[i].stats = new int[statCount];

            for(int j = 0; j < this.parts[i].stats.length; ++j) {
               this.parts[i].stats[j] = ResourceLoader.readPackedInt(input);
            }
         }
      }

   }

   public Sprite createPart(int id, int frame, int x, int y, int layer) {
      Sprite part;
      (part = new Sprite(id, frame, layer)).posX = x;
      part.posY = y;
      return part;
   }

   /**
    * Call only after load, since it reads sectionId and parts.
    */
   public final void prepare(ResourceLoader loader) {
      this.atlas = loader.getAnimation(this.sectionId);
      if(LoadingScreen.currentScreen != null) {
         // The whole part count is added to the steps before any part loads, so progress advances
         // once per part.
         LoadingScreen.currentScreen.stepsLeft += this.parts.length;
      }

      for(int i = 0; i < this.parts.length; ++i) {
         this.parts[i].loadResources(loader);
         if(LoadingScreen.currentScreen != null) {
            LoadingScreen.currentScreen.updateProgress();
         }
      }

   }
}
