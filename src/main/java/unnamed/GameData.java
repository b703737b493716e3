/*
 * Loads the game's static tables from one resource stream into public and private static arrays.
 * loadGameData reads the sections in a fixed order: dialogues, spawn ids, items, NPCs, hints,
 * shop, spells, buildings, cards, slots and achievements. Each section starts with a packed count,
 * and name and description indexes are looked up in the resource's string table as they are read.
 * Within a section the arrays run in parallel, so entry i is at index i in every array of that
 * section. Spell and building weights are summed into running totals as they are read. After the
 * last section the stream is closed and Main.BattleState.loadSettings is called.
 */
package unnamed;

import java.io.InputStream;

/**
 * Static tables for items, dialogues, NPCs, hints, shops, spells, buildings, cards, slots and
 * achievements. loadGameData fills them all.
 */
public class GameData {
   /**
    * Assigned at the start of the first loadGameData call and never cleared in this class. Because
    * of that, it also serves as the test for whether loading has already begun.
    */
   public static ResourceLoader source = null;
   public static int sceneIndex = 0;
   public static int tickIndex = 0;
   /**
    * Six packed values per item. They are read just before that item's name index.
    */
   public static int[][] itemStats;
   /**
    * Twenty-two values per item. It has the same length as itemStats and is read in a second pass,
    * after every item's stats and name.
    */
   public static int[][] itemData;
   private static String[] itemNames;
   public static short[][] dialogueTexts;
   public static short[][] dialogueSpeakers;
   public static int[][] dialoguePortraits;
   /**
    * One packed value per hint. hintShown has the same length and starts all false after a load.
    */
   public static int[] hintDialogues;
   public static boolean[] hintShown;
   private static int[] spawnIds;
   public static int[] npcIds;
   private static int[] npcLevels;
   public static int[][] npcStats;
   /**
    * The three reward arrays run in parallel per NPC. Reward j of NPC i is npcRewardIds[i][j],
    * with its count and chance at the same i and j.
    */
   public static int[][] npcRewardIds;
   public static int[][] npcRewardCounts;
   public static int[][] npcRewardChances;
   public static String[] npcNames;
   private static String[] npcDescriptions;
   private static String[] npcTitles;
   public static int openLevels = 1;
   public static Model model = null;
   public static int[] shopItemIds;
   public static int[] shopPrices;
   public static String[] spellNames;
   public static int[] spellPower;
   public static int[] spellRange;
   public static int[] spellDuration;
   public static int[] spellWeights;
   public static int[][][] spellEffects;
   /**
    * Sum of every spellWeights entry. It is reset to zero before the spell section is read.
    */
   public static int totalSpawnWeight;
   public static String[] buildingNames;
   public static int[] buildingCosts;
   public static int[] buildingTimes;
   public static int[] buildingHealth;
   public static int[] buildingWeights;
   public static int[][][] buildingLevels;
   /**
    * Sum of every buildingWeights entry. It is reset to zero before the building section is read.
    */
   public static int totalDropWeight;
   public static int worldSeed;
   public static String[] cardNames;
   public static String[] cardDescriptions;
   public static int[] cardTargets;
   public static int[] cardEffects;
   public static int[] cardAmounts;
   public static int[] cardPrices;
   public static int[] cardIcons;
   public static int[][][] cardEffectRows;
   public static int slotAnimationId;
   public static String[] slotNames;
   public static String[] slotDescriptions;
   public static int[] slotSequences;
   public static int[] slotKinds;
   public static int[][][] slotEffectRows;
   private static String[] achievementNames;
   public static String[] achievementDescriptions;
   public static int[] achievementIcons;
   public static boolean[] achievementHidden;
   /**
    * Stays null until loading reaches the achievement section.
    */
   public static boolean[] achievementEarned = null;

   // Reads the sections of the "game" data file in order; loads only once.
   public static void loadGameData() {
      if(source == null) {
         source = ResourceFile.open("game");

         // Every section comes from this one stream, and the order of the reads below is the file
         // layout. Adding, dropping or reordering a single read shifts every section that follows
         // it.
         InputStream input = source.openStream(source.getMainId());
         try {
            // Names and descriptions are stored on the stream as packed indexes into this table.
            StringTable strings = source.getStringTable();
            int count;
            // count is reused as the length of each section in turn. The assignment inside the
            // array size both reads the count and keeps it for the loop.
            dialogueTexts = new short[count = ResourceLoader.readPackedInt(input)][];
            dialogueSpeakers = new short[count][];
            dialoguePortraits = new int[count][];

            for(int i = 0; i < count; ++i) {
               // Each dialogue has its own line count, so the inner arrays are ragged. For a given
               // dialogue, the three arrays share that length.
               int lineCount = ResourceLoader.readPackedInt(input);
               dialogueTexts[i] = new short[lineCount];
               dialogueSpeakers[i] = new short[lineCount];
               dialoguePortraits[i] = new int[lineCount];

               for(int j = 0; j < lineCount; ++j) {
                  // On the stream each line is stored as portrait, speaker, text, which is not the
                  // order the arrays are declared in.
                  dialoguePortraits[i][j] = ResourceLoader.readPackedInt(input);
                  // Speakers and texts are cut to 16 bits by the cast.
                  dialogueSpeakers[i][j] = (short)ResourceLoader.readPackedInt(input);
                  dialogueTexts[i][j] = (short)ResourceLoader.readPackedInt(input);
               }
            }

            // Spawn ids are a flat list with one packed value each.
            spawnIds = new int[count = ResourceLoader.readPackedInt(input)];

            for(int i = 0; i < count; ++i) {
               spawnIds[i] = ResourceLoader.readPackedInt(input);
            }

            // This item count also sizes itemData below, which has no count of its own on the
            // stream.
            itemStats = new int[count = ResourceLoader.readPackedInt(input)][];
            itemNames = new String[count];

            for(int i = 0; i < count; ++i) {
               itemStats[i] = new int[6];

               for(int j = 0; j < 6; ++j) {
                  itemStats[i][j] = ResourceLoader.readPackedInt(input);
               }

               itemNames[i] = strings.getString(ResourceLoader.readPackedInt(input));
            }

            // Reuses the item count. The 22-value records start only after all items' stats and
            // names have been read.
            itemData = new int[count][];

            for(int i = 0; i < count; ++i) {
               itemData[i] = new int[22];

               for(int j = 0; j < 22; ++j) {
                  itemData[i][j] = ResourceLoader.readPackedInt(input);
               }
            }

            // Nine parallel arrays share this NPC count.
            npcIds = new int[count = ResourceLoader.readPackedInt(input)];
            npcNames = new String[count];
            npcDescriptions = new String[count];
            npcTitles = new String[count];
            npcLevels = new int[count];
            npcStats = new int[count][];
            npcRewardIds = new int[count][];
            npcRewardCounts = new int[count][];
            npcRewardChances = new int[count][];

            // Per NPC the stream holds the id, then the name, description and title indexes, then
            // the level. After those come a stat group count and a reward count, each followed by
            // its values.
            for(int i = 0; i < count; ++i) {
               npcIds[i] = ResourceLoader.readPackedInt(input);
               npcNames[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               npcDescriptions[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               npcTitles[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               npcLevels[i] = ResourceLoader.readPackedInt(input);
               int statCount = ResourceLoader.readPackedInt(input);
               // Stats are flat groups of five, so group g is at indexes 5g to 5g+4. For example,
               // a statCount of 3 gives an array of 15 values.
               npcStats[i] = new int[statCount * 5];

               for(int j = 0; j < statCount * 5; ++j) {
                  npcStats[i][j] = ResourceLoader.readPackedInt(input);
               }

               int rewardCount = ResourceLoader.readPackedInt(input);
               npcRewardIds[i] = new int[rewardCount];
               npcRewardCounts[i] = new int[rewardCount];
               npcRewardChances[i] = new int[rewardCount];

               // Rewards are interleaved as id, count, chance. A rewardCount of 2 therefore reads
               // six values.
               for(int j = 0; j < rewardCount; ++j) {
                  npcRewardIds[i][j] = ResourceLoader.readPackedInt(input);
                  npcRewardCounts[i][j] = ResourceLoader.readPackedInt(input);
                  npcRewardChances[i][j] = ResourceLoader.readPackedInt(input);
               }
            }

            hintDialogues = new int[count = ResourceLoader.readPackedInt(input)];
            hintShown = new boolean[count];

            for(int i = 0; i < hintDialogues.length; ++i) {
               hintDialogues[i] = ResourceLoader.readPackedInt(input);
               // Hints start as not shown, so a load marks none as shown.
               hintShown[i] = false;
            }

            shopItemIds = new int[count = ResourceLoader.readPackedInt(input)];
            shopPrices = new int[count];

            // Shop entries alternate item id and price. The price for shopItemIds[i] is
            // shopPrices[i].
            for(int i = 0; i < count; ++i) {
               shopItemIds[i] = ResourceLoader.readPackedInt(input);
               shopPrices[i] = ResourceLoader.readPackedInt(input);
            }

            // Reset before summing, so the total covers only the spells read in this load.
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
               // Running total of spell weights. For example, weights 3, 5 and 2 give a total of
               // 10.
               totalSpawnWeight += spellWeights[i];
               int effectCount = ResourceLoader.readPackedInt(input);
               spellEffects[i] = new int[effectCount][];

               for(int j = 0; j < effectCount; ++j) {
                  // Every effect is a fixed eight values. Building levels, card effect rows and slot
                  // effect rows use the same eight-value row shape.
                  spellEffects[i][j] = new int[8];

                  for(int k = 0; k < 8; ++k) {
                     spellEffects[i][j][k] = ResourceLoader.readPackedInt(input);
                  }
               }
            }

            // Reset before summing, so the total covers only the buildings read in this load.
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
               // Running total of building weights, built the same way as totalSpawnWeight.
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

            // A single value with no count prefix, sitting between the building and card
            // sections.
            worldSeed = ResourceLoader.readPackedInt(input);
            // Each card record holds name and description indexes, then target, effect, amount,
            // price and icon. It ends with a row count, followed by that many eight-value rows.
            cardNames = new String[count = ResourceLoader.readPackedInt(input)];
            cardDescriptions = new String[count];
            cardTargets = new int[count];
            cardEffects = new int[count];
            cardAmounts = new int[count];
            cardPrices = new int[count];
            cardIcons = new int[count];
            cardEffectRows = new int[count][][];

            for(int i = 0; i < count; ++i) {
               cardNames[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               cardDescriptions[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               cardTargets[i] = ResourceLoader.readPackedInt(input);
               cardEffects[i] = ResourceLoader.readPackedInt(input);
               cardAmounts[i] = ResourceLoader.readPackedInt(input);
               cardPrices[i] = ResourceLoader.readPackedInt(input);
               cardIcons[i] = ResourceLoader.readPackedInt(input);
               int stageCount = ResourceLoader.readPackedInt(input);
               cardEffectRows[i] = new int[stageCount][];

               for(int j = 0; j < stageCount; ++j) {
                  cardEffectRows[i][j] = new int[8];

                  for(int k = 0; k < 8; ++k) {
                     cardEffectRows[i][j][k] = ResourceLoader.readPackedInt(input);
                  }
               }
            }

            // A single value with no count prefix, read just before the slot section.
            slotAnimationId = ResourceLoader.readPackedInt(input);
            // Each slot record holds name and description indexes, then sequence and kind. It ends
            // with a row count, followed by that many eight-value rows.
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

            // This is the last section on the stream, and nothing is read after it.
            achievementNames = new String[count = ResourceLoader.readPackedInt(input)];
            achievementDescriptions = new String[count];
            achievementIcons = new int[count];
            achievementHidden = new boolean[count];
            // Every achievement starts as not earned; the flags are only set up here.
            achievementEarned = new boolean[count];

            for(int i = 0; i < count; ++i) {
               achievementNames[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               achievementDescriptions[i] = source.getStringTable().getString(ResourceLoader.readPackedInt(input));
               achievementIcons[i] = ResourceLoader.readPackedInt(input);
               // Any nonzero value marks the achievement as hidden.
               achievementHidden[i] = ResourceLoader.readPackedInt(input) != 0;
               achievementEarned[i] = false;
            }

            // Closed only on the success path. Each later call runs only if every read above
            // completed without an exception.
            input.close();
            // Runs only after all tables in this class have been filled.
            Main.BattleState.loadSettings();
            // Requests a garbage collection once loading is done. System.gc is only a hint to the
            // VM.
            System.gc();
         } catch (Exception e) {
            // Partly read tables make no game: the stream is closed and the failure goes on to
            // the caller that starts the game.
            try {
               // Any error from closing is swallowed, so the first failure is the one that gets
               // reported.
               input.close();
            } catch (Exception ignored) {
            }
            // The wrapper keeps only the exception's text. The original type and stack trace are
            // not passed on.
            throw new RuntimeException(e.toString());
         }

      }
   }
}
