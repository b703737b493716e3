package unnamed;

import java.io.InputStream;

/**
 * Static tables for items, tiles, NPCs, levels, shops, spells, buildings, quests, slots and
 * animations. loadGameData fills them all.
 */
public class GameData {
   public static ResourceLoader source = null;
   public static int sceneIndex = 0;
   public static int tickIndex = 0;
   public static int[][] itemStats;
   public static int[][] itemData;
   private static String[] itemNames;
   public static short[][] tileIds;
   public static short[][] tileFlags;
   public static int[][] tileData;
   public static int[] levelIds;
   public static boolean[] levelVisited;
   private static int[] spawnIds;
   public static int[] npcIds;
   private static int[] npcLevels;
   public static int[][] npcStats;
   public static int[][] npcRewardIds;
   public static int[][] npcRewardCounts;
   public static int[][] npcRewardChances;
   public static String[] npcNames;
   private static String[] npcDescriptions;
   private static String[] npcTitles;
   public static int formatVersion = 1;
   public static Model model = null;
   public static int[] shopItemIds;
   public static int[] shopPrices;
   public static String[] spellNames;
   public static int[] spellPower;
   public static int[] spellRange;
   public static int[] spellDuration;
   public static int[] spellWeights;
   public static int[][][] spellEffects;
   public static int totalSpawnWeight;
   public static String[] buildingNames;
   public static int[] buildingCosts;
   public static int[] buildingTimes;
   public static int[] buildingHealth;
   public static int[] buildingWeights;
   public static int[][][] buildingLevels;
   public static int totalDropWeight;
   public static int worldSeed;
   public static String[] questNames;
   public static String[] questDescriptions;
   public static int[] questRewardGold;
   public static int[] questRewardXp;
   public static int[] questMinLevel;
   public static int[] questTargetIds;
   public static int[] questTargetCounts;
   public static int[][][] questStages;
   public static int slotAnimationId;
   public static String[] slotNames;
   public static String[] slotDescriptions;
   public static int[] slotSequences;
   public static int[] slotKinds;
   public static int[][][] slotEffectRows;
   private static String[] animationNames;
   public static String[] animationFiles;
   public static int[] animationFrames;
   public static boolean[] animationLooping;
   /**
    * Stays null until loading reaches the animation section.
    */
   public static boolean[] animationReady = null;

   // Reads the sections of the "game" data file in order; loads only once.
   public static void loadGameData() {
      if(source == null) {
         // source is set before any reading, so every later call returns at once, even if this
         // read stopped partway.
         source = ResourceFile.open("game");

         InputStream input = source.openStream(source.getMainId());
         try {
            // Sections are read back to back with no markers. Each leading count decides how many
            // values follow, so reordering, adding or skipping a read shifts every later section.
            StringTable strings = source.getStringTable();
            int count;
            // count is reused for every section. Each assignment replaces the previous section's
            // length.
            tileIds = new short[count = ResourceLoader.readPackedInt(input)][];
            tileFlags = new short[count][];
            tileData = new int[count][];

            for(int i = 0; i < count; ++i) {
               int tileCount = ResourceLoader.readPackedInt(input);
               tileIds[i] = new short[tileCount];
               tileFlags[i] = new short[tileCount];
               tileData[i] = new int[tileCount];

               for(int j = 0; j < tileCount; ++j) {
                  // On the stream each tile is stored as data, flags, id, which is not the order
                  // the arrays are declared in.
                  tileData[i][j] = ResourceLoader.readPackedInt(input);
                  // Flags and ids are cut to 16 bits by the cast.
                  tileFlags[i][j] = (short)ResourceLoader.readPackedInt(input);
                  tileIds[i][j] = (short)ResourceLoader.readPackedInt(input);
               }
            }

            spawnIds = new int[count = ResourceLoader.readPackedInt(input)];

            for(int i = 0; i < count; ++i) {
               spawnIds[i] = ResourceLoader.readPackedInt(input);
            }

            itemStats = new int[count = ResourceLoader.readPackedInt(input)][];
            itemNames = new String[count];

            for(int i = 0; i < count; ++i) {
               // Each item is six stat values followed by one string-table index for its name.
               itemStats[i] = new int[6];

               for(int j = 0; j < 6; ++j) {
                  itemStats[i][j] = ResourceLoader.readPackedInt(input);
               }

               itemNames[i] = strings.getString(ResourceLoader.readPackedInt(input));
            }

            // A second pass over the same items with no count of its own: 22 values each, read
            // only after every item name.
            itemData = new int[count][];

            for(int i = 0; i < count; ++i) {
               itemData[i] = new int[22];

               for(int j = 0; j < 22; ++j) {
                  itemData[i][j] = ResourceLoader.readPackedInt(input);
               }
            }

            npcIds = new int[count = ResourceLoader.readPackedInt(input)];
            npcNames = new String[count];
            npcDescriptions = new String[count];
            npcTitles = new String[count];
            npcLevels = new int[count];
            npcStats = new int[count][];
            npcRewardIds = new int[count][];
            npcRewardCounts = new int[count][];
            npcRewardChances = new int[count][];

            for(int i = 0; i < count; ++i) {
               npcIds[i] = ResourceLoader.readPackedInt(input);
               npcNames[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               npcDescriptions[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               npcTitles[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               npcLevels[i] = ResourceLoader.readPackedInt(input);
               int statCount = ResourceLoader.readPackedInt(input);
               // Stats come in groups of five, so 2 gives 10 values.
               npcStats[i] = new int[statCount * 5];

               for(int j = 0; j < statCount * 5; ++j) {
                  npcStats[i][j] = ResourceLoader.readPackedInt(input);
               }

               int rewardCount = ResourceLoader.readPackedInt(input);
               npcRewardIds[i] = new int[rewardCount];
               npcRewardCounts[i] = new int[rewardCount];
               npcRewardChances[i] = new int[rewardCount];

               // Each reward is an id, count, chance triple, split across three arrays that share
               // the index j.
               for(int j = 0; j < rewardCount; ++j) {
                  npcRewardIds[i][j] = ResourceLoader.readPackedInt(input);
                  npcRewardCounts[i][j] = ResourceLoader.readPackedInt(input);
                  npcRewardChances[i][j] = ResourceLoader.readPackedInt(input);
               }
            }

            // Both level arrays share this one count.
            levelIds = new int[count = ResourceLoader.readPackedInt(input)];
            levelVisited = new boolean[count];

            for(int i = 0; i < levelIds.length; ++i) {
               levelIds[i] = ResourceLoader.readPackedInt(input);
               levelVisited[i] = false;
            }

            // Each shop entry is an item id followed by its price.
            shopItemIds = new int[count = ResourceLoader.readPackedInt(input)];
            shopPrices = new int[count];

            for(int i = 0; i < count; ++i) {
               shopItemIds[i] = ResourceLoader.readPackedInt(input);
               shopPrices[i] = ResourceLoader.readPackedInt(input);
            }

            // Reset here and summed from the spell weights below. With weights 3, 5 and 2 it ends
            // at 10. The sum is not checked for overflow.
            totalSpawnWeight = 0;
            spellNames = new String[count = ResourceLoader.readPackedInt(input)];
            spellPower = new int[count];
            spellRange = new int[count];
            spellDuration = new int[count];
            spellWeights = new int[count];
            spellEffects = new int[count][][];

            for(int i = 0; i < count; ++i) {
               spellNames[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               spellPower[i] = ResourceLoader.readPackedInt(input);
               spellRange[i] = ResourceLoader.readPackedInt(input);
               spellDuration[i] = ResourceLoader.readPackedInt(input);
               spellWeights[i] = ResourceLoader.readPackedInt(input);
               totalSpawnWeight += spellWeights[i];
               int effectCount = ResourceLoader.readPackedInt(input);
               spellEffects[i] = new int[effectCount][];

               for(int j = 0; j < effectCount; ++j) {
                  // Every effect is a fixed eight values. Building levels, quest stages and slot
                  // effect rows use the same eight-value row shape.
                  spellEffects[i][j] = new int[8];

                  for(int k = 0; k < 8; ++k) {
                     spellEffects[i][j][k] = ResourceLoader.readPackedInt(input);
                  }
               }
            }

            // Reset here and summed from the building weights, in the same way as
            // totalSpawnWeight.
            totalDropWeight = 0;
            buildingNames = new String[count = ResourceLoader.readPackedInt(input)];
            buildingCosts = new int[count];
            buildingTimes = new int[count];
            buildingHealth = new int[count];
            buildingWeights = new int[count];
            buildingLevels = new int[count][][];

            for(int i = 0; i < count; ++i) {
               buildingNames[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               buildingCosts[i] = ResourceLoader.readPackedInt(input);
               buildingTimes[i] = ResourceLoader.readPackedInt(input);
               buildingHealth[i] = ResourceLoader.readPackedInt(input);
               buildingWeights[i] = ResourceLoader.readPackedInt(input);
               totalDropWeight += buildingWeights[i];
               int levelCount = ResourceLoader.readPackedInt(input);
               buildingLevels[i] = new int[levelCount][];

               for(int j = 0; j < levelCount; ++j) {
                  buildingLevels[i][j] = new int[8];

                  for(int k = 0; k < 8; ++k) {
                     buildingLevels[i][j][k] = ResourceLoader.readPackedInt(input);
                  }
               }
            }

            // A single value with no count prefix, sitting between the building and quest
            // sections.
            worldSeed = ResourceLoader.readPackedInt(input);
            questNames = new String[count = ResourceLoader.readPackedInt(input)];
            questDescriptions = new String[count];
            questRewardGold = new int[count];
            questRewardXp = new int[count];
            questMinLevel = new int[count];
            questTargetIds = new int[count];
            questTargetCounts = new int[count];
            questStages = new int[count][][];

            for(int i = 0; i < count; ++i) {
               questNames[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               questDescriptions[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               questRewardGold[i] = ResourceLoader.readPackedInt(input);
               questRewardXp[i] = ResourceLoader.readPackedInt(input);
               questMinLevel[i] = ResourceLoader.readPackedInt(input);
               questTargetIds[i] = ResourceLoader.readPackedInt(input);
               questTargetCounts[i] = ResourceLoader.readPackedInt(input);
               // After the seven fixed fields, a stage count gives the number of eight-value rows.
               int stageCount = ResourceLoader.readPackedInt(input);
               questStages[i] = new int[stageCount][];

               for(int j = 0; j < stageCount; ++j) {
                  questStages[i][j] = new int[8];

                  for(int k = 0; k < 8; ++k) {
                     questStages[i][j][k] = ResourceLoader.readPackedInt(input);
                  }
               }
            }

            // A single value with no count prefix, read just before the slot section.
            slotAnimationId = ResourceLoader.readPackedInt(input);
            slotNames = new String[count = ResourceLoader.readPackedInt(input)];
            slotDescriptions = new String[count];
            slotSequences = new int[count];
            slotKinds = new int[count];
            slotEffectRows = new int[count][][];

            for(int i = 0; i < count; ++i) {
               slotNames[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               slotDescriptions[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               slotSequences[i] = ResourceLoader.readPackedInt(input);
               slotKinds[i] = ResourceLoader.readPackedInt(input);
               int rankCount = ResourceLoader.readPackedInt(input);
               slotEffectRows[i] = new int[rankCount][];

               for(int j = 0; j < rankCount; ++j) {
                  slotEffectRows[i][j] = new int[8];

                  for(int k = 0; k < 8; ++k) {
                     slotEffectRows[i][j][k] = ResourceLoader.readPackedInt(input);
                  }
               }
            }

            animationNames = new String[count = ResourceLoader.readPackedInt(input)];
            animationFiles = new String[count];
            animationFrames = new int[count];
            animationLooping = new boolean[count];
            // Every animation starts as not ready; the flags are only set up here.
            animationReady = new boolean[count];

            for(int i = 0; i < count; ++i) {
               animationNames[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               animationFiles[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               animationFrames[i] = ResourceLoader.readPackedInt(input);
               // Any nonzero value marks the animation as looping.
               animationLooping[i] = ResourceLoader.readPackedInt(input) != 0;
               animationReady[i] = false;
            }

            input.close();
            // Runs only after every table above has been filled and the stream closed.
            Main.BattleState.loadSettings();
            System.gc();
         } catch (Exception e) {
            // Partly read tables make no game: the stream is closed and the failure goes on to
            // the caller that starts the game.
            try {
               input.close();
            } catch (Exception ignored) {
            }
            throw new RuntimeException(e.toString());
         }

      }
   }
}
