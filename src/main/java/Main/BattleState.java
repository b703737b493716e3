/*
 * Runs one board-game match in static fields. update, called once per frame, advances timed
 * sub-states, animations and movement, and sendInput applies a confirm (true) or cancel (false)
 * answer to the current prompt. Every state change goes through enterState, enterStateWith or
 * setSubState, which reset stepCounter, remember the previous scene and sub-state, and run entry
 * actions such as turn bonuses and trap checks. Computer units take the same paths through
 * chooseAutoAction once a sub-state has lasted long enough. Card and tile effects share one
 * pipeline, from buildActionList to sub-states 50 and 51, which apply the effect to each target.
 * loadGame must come before loadLevel, which finishes reading the session stream that loadGame
 * opened.
 */
package Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import unnamed.Animation;
import unnamed.TileSet;
import unnamed.AnimSprite;
import unnamed.GameCanvas;
import unnamed.GameData;
import unnamed.MainMidlet;
import unnamed.PseudoRandom;
import unnamed.Sprite;
import unnamed.TileLayer;
import unnamed.Widget;
import unnamed.WrappedTextBox;

/**
 * Holds the whole match as static state. GameData.sceneIndex and tickIndex form a two-level state
 * machine: scene 0 is the start, 1 the turn start and roll, 2 movement, 3 tile resolution and
 * effects, 4 the end of the turn, 5 results, 6 the mode prompt and 7 slot placement. Units with
 * computer set are played by the computer.
 */
public final class BattleState extends GameData {

    /**
     * Set when a human unit passes tile 23 or 24 during movement. loadLevel clears it.
     */
    public static boolean levelDone = false;
    public static int pickMode = 0;
    public static int lastEvent = 0;
    public static int pendingAmount = 0;
    /**
     * Frames spent in the current sub-state. Every state change resets it, and update adds one at
     * the end of each frame. It drives the computer timeouts and the step timing in scene 2.
     */
    public static int stepCounter = 0;
    /**
     * Row of npcStats, npcIds and npcRewardIds for the level being played. saveGame also stores
     * it.
     */
    public static int levelIndex = 0;
    /**
     * When true, loadLevel gives each unit 20000 money, initUnitSlots deals a one-card hand, hints
     * are skipped and the human hand is not copied into the settings.
     */
    public static boolean isFreshGame = false;
    /**
     * Index of the unit that stopped on tile 21, which opens the results scene.
     */
    public static int goalUnitIndex = 0;
    /**
     * Units in turn order. loadLevel sets each unit's team to its index here, and saves store
     * tower owners and the current turn by that index.
     */
    public static Unit[] units;
    /**
     * Index in units of the unit whose turn it is. During slot placement and the score tour of the
     * results scene, it also walks through the units one by one.
     */
    public static int currentIndex = 0;
    public static TileSet slotTileSet;
    /**
     * Dialogue and picture chosen by lookupHint or markHint. Both start at -1 and are only
     * written, never read, in this class.
     */
    public static int pendingDialogue = -1;
    public static int pendingPicture = -1;
    /**
     * Item id of each seat. assignRandomId keeps the ids distinct. With room for four entries, a
     * roster may hold at most four units, which also matches the four-entry selection arrays
     * below.
     */
    public static int[] unitIds = new int[4];
    public static int turnCount = 0;
    private static Unit targetUnit = null;
    /**
     * During slot placement, holds the indices into unitSlots[currentIndex] of the slots still to
     * be placed. confirmRemove removes the placed one, and optionCount counts what is left.
     */
    public static int[] moveOptions = null;
    public static int optionCount;
    /**
     * Placeable slots of each unit, indexed like units. A slot counts as on the map while bit 8 of
     * its mirrorFlags is set.
     */
    public static Spot[][] unitSlots = null;
    /**
     * Achievement ids queued by awardAchievement. newAchievementCount entries are in use.
     */
    public static int[] newAchievements = null;
    public static int newAchievementCount;
    /**
     * Number of counted tiles left to move, minus one. A roll of 0 to 5 moves through 1 to 6 tiles
     * whose terrain code is above 15, and the move ends when the counter drops below 0.
     */
    public static int moveCounter;
    /**
     * Unit shown by the end checks and the results scene. It is the last bankrupt unit, the sole
     * survivor, the top scorer, or a human unit when the computer side wins.
     */
    public static Unit lastEnemy;
    /**
     * Index into the spell or building tables, chosen by a weighted roll when a unit stops on tile
     * 18 or 19. It is -1 once the effect is done.
     */
    public static int selectedSlot = -1;
    public static int stepMode = 1; // 1 = spell roll, 2 = building roll, -1 = none
    /**
     * selectedUnits, candidates and the two tower arrays are reused for every effect.
     * buildActionList resets their counts but not their contents.
     */
    private static Unit[] selectedUnits = new Unit[4];
    private static int selectionIndex;
    private static int selectionCount = 0;
    private static Unit[] candidates = new Unit[4];
    private static int candidateIndex;
    private static int candidateCount = 0;
    /**
     * Towers fixed as targets of the current effect. With 100 entries in this array and in
     * actionTargets, a level may hold at most 100 towers.
     */
    private static TowerSprite[] attackTargets = new TowerSprite[100];
    private static int targetIndex;
    private static int targetCount = 0;
    /**
     * Towers offered for choice in sub-state 31. The confirmed one is copied into
     * attackTargets[0].
     */
    private static TowerSprite[] actionTargets = new TowerSprite[100];
    private static int actionIndex;
    private static int actionCount = 0;
    /**
     * Effect code and amount of the action being resolved, taken from the card, spell or building
     * tables. Sub-state 50 of sendInput switches on the code. Only negative codes can be blocked
     * by shield and pass-on cards.
     */
    private static int pendingEffect;
    private static int pendingEffectArg;
    private static int selectionMode; // target filter of the current action; negative values select towers
    /**
     * True for effects from spell and building tiles, false for cards. When the last target is
     * done, true ends the tile at sub-state 100, while false returns to scene 1 at pendingPhase.
     */
    private static boolean canRetry = true;
    /**
     * Whether the half-price prompt in sub-state 21 was confirmed. The replayed purchase, toll or
     * upgrade halves its cost only then.
     */
    private static boolean wasConfirmed = false;
    /**
     * Set when effect 5 cannot add a card to a full hand. Nothing in this class clears it.
     */
    public static boolean hasFailed;
    /**
     * Animation rows of the current effect. Column 0 of each row picks the sprite it plays on: 0
     * means the acting unit, and 1 means the target.
     */
    private static int[][] currentRows;
    /**
     * Tower on the acting unit's tile, found by findAttackAt. The buy, toll and upgrade sub-states
     * all work on it.
     */
    static TowerSprite focusedAttack;
    /**
     * Scene 1 sub-state to return to after a card is resolved, or -1 for the default. The default
     * is 0 after tower targets and 4 after unit targets. Effect 7 sets it to 1, so play goes
     * straight to the roll.
     */
    private static int pendingPhase = -1;
    /**
     * Source of every random choice in the match. saveGame stores its seed, and loadGame restores
     * it.
     */
    static PseudoRandom rng = new PseudoRandom();
    private static boolean[] triggered; // marks which level hints were already shown; allocated lazily
    /**
     * Scene and sub-state before the last change. setSubState sets previousAction, so entering a
     * sub-state from 21 leaves previousState 3 and previousAction 21. That pair marks the replay
     * of a purchase, toll or upgrade.
     */
    private static int previousState;
    private static int previousAction;
    /**
     * Unit asked about its half-price card in sub-state 21, and the unit charged by the toll in
     * sub-state 2.
     */
    private static Unit attackerUnit;
    /**
     * Card id while a card is played, and -1 for spell and building tiles. While slots are placed
     * in scene 7, it is the index of the slot being moved.
     */
    public static int selectedAction = -1;
    /**
     * Hand position of the card being played, removed from the hand once its targets are fixed. In
     * slot placement, it is the position in moveOptions of the slot being moved. -1 means none.
     */
    private static int pendingSlot = -1;
    private static int lastCursorX = -1;  // tile the computer player wants to place its slot on
    private static int lastCursorY = -1;
    /**
     * Slot that findMarkedSlot hit last. Sub-state 57 plays the animation of its variant.
     */
    private static Spot lastHitSlot = null;
    private static int attackCounter;
    /**
     * Slot being moved in scene 7, or null once it is placed.
     */
    public static Spot activeSlot;
    /**
     * Whether the slot's current tile passes Spot.canPlaceAt after the last moveCursor call.
     */
    public static boolean cursorMoved = false;
    /**
     * Set by loadGame after it reads the session header, and cleared by loadLevel after restoring.
     * While it is set, loadLevel restores the session instead of building a new roster.
     */
    private static DataInputStream saveReader;

    /**
     * Outcome of the last rollEvent: 0, 1 or 2. A human passing tile 23 resets it to -1.
     */
    public static int lastRoll = -1;
    public static int lastRollCategory = -1;
    /**
     * Card hand stored in the settings record: [0] is the slot count, [1] the capacity, and [2..]
     * the card ids. With 20 ints, a unit's slots array may hold at most 18 entries. The defaults
     * are four cards, ids 0 to 3, with capacity 6.
     */
    private static int[] savedConfig = new int[20];
    /**
     * Slot setup for human units kept in the settings: [0] is the number of slots, and [2..] are
     * their variants. The default is one slot of variant 0.
     */
    private static int[] defaultConfig = new int[20];

    /**
     * Only ids whose animation is not ready are listed, each at most once. Since ids are distinct
     * and below achievementEarned.length, the list cannot overflow.
     */
    public static void awardAchievement(int id) {
        // Allocated on first use with one entry per achievement, so every id fits once.
        if (newAchievements == null) {
            newAchievementCount = 0;
            newAchievements = new int[GameData.achievementEarned.length];
        }
        // Achievements already earned are not queued, and neither are ids already in the list.
        if (!GameData.achievementEarned[id]) {
            for (int j = 0; j < newAchievementCount; j++) {
                if (newAchievements[j] == id) return;
            }
            newAchievements[newAchievementCount++] = id;
        }
    }

    /**
     * Ends a match and releases its objects. update and sendInput return while units is null, so
     * loadLevel must run again before play continues.
     */
    public static void reset() {
        // Unless the game was fresh, the human hand is copied into the settings record before the
        // units are dropped.
        if (!isFreshGame && units != null) saveSettings();
        isFreshGame = false;
        units = null;
        GameData.model = null;
        unitSlots = null;
        stepCounter = 0;
        GameData.sceneIndex = 0;
        GameData.tickIndex = 0;
        turnCount = 0;
        for (int i = 0; i < unitIds.length; i++) unitIds[i] = 0;
        // Clearing the shared target arrays lets the dropped units and towers be collected.
        for (int i = 0; i < attackTargets.length; i++) attackTargets[i] = null;
        for (int i = 0; i < actionTargets.length; i++) actionTargets[i] = null;
        for (int i = 0; i < selectedUnits.length; i++) selectedUnits[i] = null;
        for (int i = 0; i < candidates.length; i++) candidates[i] = null;
        focusedAttack = null;
        slotTileSet = null;
        // Dropping the hint flags lets the next level show its hints again.
        triggered = null;
        // A new generator is created, so a new match does not continue the old random sequence.
        rng = new PseudoRandom();
        GameData.source.clearSlots();
        System.gc();
    }

    /**
     * Adds the number of progress steps that loadLevel reports: one after the model, one per unit
     * and one after the slot tile set. Before units exist, the roster size comes from npcStats at
     * five ints per unit, so a 15-int row adds 2 + 3 = 5.
     */
    public static void addStepCost(GameCanvas canvas) {
        canvas.stepsLeft++;
        canvas.stepsLeft++;

        if (units != null) {
            canvas.stepsLeft += units.length;
        } else {
            canvas.stepsLeft += GameData.npcStats[levelIndex].length / 5;
        }
    }

    /**
     * Draws item ids until one is not yet in unitIds, then stores it at slot. Any entry holding 0,
     * including seats beyond the roster, makes id 0 count as taken. itemStats must hold more ids
     * than are in use, or the loop never ends.
     */
    private static void assignRandomId(int slot) {
        int id;
        do {
            id = rng.nextInt(GameData.itemStats.length);
            int j;
            for (j = 0; j < unitIds.length && unitIds[j] != id; j++) ;
            if (j == unitIds.length) {
                unitIds[slot] = id;
                return;
            }
        } while (true);
    }

    /**
     * Builds the board for levelIndex. It then either restores the session that loadGame opened or
     * creates a fresh roster, requests the tile sets of every effect, and creates any missing slot
     * sprites. It ends with currentIndex on the unit to move.
     */
    public static void loadLevel(GameCanvas canvas) {
        try {
            GameData.model = new SpriteFactory();
            // The model is created before loading, so it is not null when prepare runs even if
            // loading threw.
            GameData.model.load(GameData.source.openStream(GameData.npcIds[levelIndex]));
        } catch (Exception ignored) {
        }
        // Prepares the model's sprites. The tower list in model.parts is read below and by every
        // targeting routine.
        GameData.model.prepare(GameData.source);
        unitSlots = null;
        canvas.updateProgress();

        int turn = 0;
        // Only loadGame sets saveReader, and it has already read the seed, level, fresh flag and
        // unit count and sized units. The stream now stands at the first unit record.
        if (saveReader != null) {
            // Resume a session from the record store
            try {
                for (int i = 0; i < units.length; i++) {
                    units[i] = Unit.load(saveReader);
                    // team must equal the index, because tower owners and the current turn are
                    // stored as unit indices.
                    units[i].team = i;
                    units[i].initialize(GameData.source);
                    // For human units, the hand stored in the settings record replaces
                    // the one read from the session record. The card configuration therefore
                    // follows the settings store, not the session save.
                    if (!isFreshGame && !units[i].computer) {
                        units[i].slotCount = savedConfig[0];
                        units[i].slotCapacity = savedConfig[1];
                        for (int j = 0; j < units[i].slots.length; j++)
                            units[i].slots[j] = savedConfig[j + 2];
                    }
                    canvas.updateProgress();
                }
                // Read right after the units, matching the order in which saveGame writes
                // currentIndex.
                turn = saveReader.readInt();
                // Restore tower levels and owners
                for (int i = 0; i < GameData.model.parts.length; i++) {
                    if (GameData.model.parts[i] instanceof TowerSprite) {
                        TowerSprite tower = (TowerSprite) GameData.model.parts[i];
                        tower.level = saveReader.readInt();
                        int ownerIdx = saveReader.readInt();
                        // An owner index of -1 leaves the tower neutral.
                        if (ownerIdx >= 0) tower.setOwner(units[ownerIdx]);
                    }
                }
                // Create the slot sprites before overwriting them with the saved positions
                unitSlots = new Spot[units.length][];
                // initUnitSlots always works on units[currentIndex], so currentIndex is used as
                // the loop variable here. The turn read above is restored at the end.
                currentIndex = 0;
                while (currentIndex < units.length) {
                    // initUnitSlots also deals a new game's hand; the saved hand is kept.
                    int count = units[currentIndex].slotCount;
                    int first = units[currentIndex].slots[0];
                    initUnitSlots();
                    units[currentIndex].slotCount = count;
                    units[currentIndex].slots[0] = first;
                    currentIndex++;
                }
                // Each unit's saved slots follow as a count and then x, y and flags per slot, the
                // layout that saveGame writes.
                for (int i = 0; i < units.length; i++) {
                    int count = saveReader.readInt();
                    for (int j = 0; j < count && j < unitSlots[i].length; j++) {
                        Spot slot = unitSlots[i][j];
                        slot.gridX = saveReader.readInt();
                        slot.gridY = saveReader.readInt();
                        slot.mirrorFlags = saveReader.readInt();
                    }
                }
                // Cleared so that the next loadLevel builds a new roster.
                saveReader = null;
            } catch (Exception ignored) {
            }
            // A resumed session goes straight to the turn start and skips the start scene and slot
            // placement. This also happens if reading failed part way.
            GameData.sceneIndex = 1;
            GameData.tickIndex = 0;
        } else {
            // Fresh roster from npcStats
            units = new Unit[GameData.npcStats[levelIndex].length / 5];
            // Outside a fresh game, the ids come from the roster, and negative ids are replaced by
            // random distinct ones.
            if (!isFreshGame) {
                for (int i = 0; i < units.length; i++)
                    unitIds[i] = GameData.npcStats[levelIndex][i * 5];
                for (int i = 0; i < units.length; i++)
                    if (unitIds[i] < 0) assignRandomId(i);
            }
            for (int i = 0; i < units.length; i++) {
                int base = i * 5;
                int id = unitIds[i];
                // In a fresh game, ids come from unitIds as prepared beforehand. A negative id
                // makes a random computer unit, and every unit starts with 20000 money.
                if (isFreshGame) {
                    if (id < 0) {
                        assignRandomId(i);
                        id = unitIds[i];
                        units[i] = new Unit(GameData.itemStats[id][1]);
                        units[i].computer = true;
                    } else {
                        units[i] = new Unit(GameData.itemStats[id][1]);
                        units[i].computer = false;
                    }
                    units[i].money = 20000;
                } else {
                    // Columns of an itemStats row: 0 is the title string, 1 the constructor
                    // argument, 2 maximum health, 3 portrait, 4 color and 5 icon.
                    units[i] = new Unit(GameData.itemStats[id][1]);
                    // In a non-fresh game, the human hand comes from the settings record.
                    units[i].computer = GameData.npcStats[levelIndex][base + 4] != 0;
                    if (!units[i].computer) {
                        units[i].slotCount = savedConfig[0];
                        units[i].slotCapacity = savedConfig[1];
                        for (int j = 0; j < units[i].slots.length; j++)
                            units[i].slots[j] = savedConfig[j + 2];
                    }
                    units[i].money = GameData.npcStats[levelIndex][base + 3];
                }
                units[i].team = i;
                units[i].kind = id;
                // Position and home tile start equal.
                units[i].gridX = units[i].homeX = GameData.npcStats[levelIndex][base + 1];
                units[i].gridY = units[i].homeY = GameData.npcStats[levelIndex][base + 2];
                units[i].title = GameData.source.getStringTable().getString(GameData.itemStats[id][0]);
                // health starts at its maximum, maxHealth. Healing never raises it past maxHealth.
                units[i].maxHealth = units[i].health = GameData.itemStats[id][2];
                units[i].portrait = GameData.itemStats[id][3];
                units[i].color = GameData.itemStats[id][4];
                units[i].icon = GameData.itemStats[id][5];
                units[i].initialize(GameData.source);
                canvas.updateProgress();
            }
            // A new game starts at scene 0, whose input begins slot placement.
            GameData.sceneIndex = 0;
            GameData.tickIndex = 0;
        }

        // Loaded on both paths. Slot sprites are built from the same animation id in
        // initUnitSlots.
        slotTileSet = GameData.source.getTileSet(GameData.slotAnimationId);
        slotTileSet.loadImage(GameData.source);
        canvas.updateProgress();
        // Column 2 of each effect row is a tile set id, and negative means none. Every
        // referenced tile set is requested once while loading.
        for (int i = 0; i < GameData.spellEffects.length; i++)
            for (int id = 0; id < GameData.spellEffects[i].length; id++)
                if (GameData.spellEffects[i][id][2] >= 0)
                    GameData.source.getTileSet(GameData.spellEffects[i][id][2]);
        for (int i = 0; i < GameData.buildingLevels.length; i++)
            for (int id = 0; id < GameData.buildingLevels[i].length; id++)
                if (GameData.buildingLevels[i][id][2] >= 0)
                    GameData.source.getTileSet(GameData.buildingLevels[i][id][2]);
        for (int i = 0; i < GameData.cardEffectRows.length; i++)
            for (int id = 0; id < GameData.cardEffectRows[i].length; id++)
                if (GameData.cardEffectRows[i][id][2] >= 0)
                    GameData.source.getTileSet(GameData.cardEffectRows[i][id][2]);

        // Still null for a new game, or for a restore that failed before its slots were created.
        // Slots are then set up for every unit in turn.
        if (unitSlots == null) {
            unitSlots = new Spot[units.length][];
            currentIndex = 0;
            while (currentIndex < units.length) {
                initUnitSlots();
                currentIndex++;
            }
        }

        // A new game starts with unit 0, a saved one with the unit whose turn it was.
        currentIndex = turn;
        levelDone = false;
    }

    public static Unit currentUnit() {
        return units[currentIndex];
    }

    /**
     * Returns the unit whose turn is being played; during the swap sub-states this is the targeted unit.
     */
    public static Unit activeUnit() {
        switch (GameData.sceneIndex) {
            case 3:
                switch (GameData.tickIndex) {
                    case 54:
                    case 55:
                    case 56:
                        return targetUnit;
                    default:
                        break;
                }
            default:
                break;
        }
        return units[currentIndex];
    }

    /**
     * Returns the unit that the current sub-state is focused on.
     */
    public static Unit focusUnit() {
        if (GameData.sceneIndex == 3) {
            switch (GameData.tickIndex) {
                case 30:
                case 56:
                    return candidates[candidateIndex];
                case 50:
                case 54:
                case 55:
                    // For a tower target, the focus is the tower's owner. A neutral tower falls
                    // through to the current unit.
                    if (selectionMode >= 0) return selectedUnits[selectionIndex];
                    if (attackTargets[selectionIndex] != null && attackTargets[selectionIndex].owner != null)
                        return attackTargets[selectionIndex].owner;
                    break;
                case 60:
                    return lastEnemy;
                default:
                    break;
            }
        } else if (GameData.sceneIndex == 5 && lastEnemy != null) return lastEnemy;
        return units[currentIndex];
    }

    /**
     * Returns the sprite the current sub-state is focused on: a tower, a slot or a unit.
     */
    public static Sprite focusTarget() {
        if (GameData.sceneIndex == 3) {
            switch (GameData.tickIndex) {
                case 31:
                    return actionTargets[actionIndex];
                case 50:
                    if (selectionMode < 0) return attackTargets[targetIndex];
                    break;
                default:
                    break;
            }
        } else if (GameData.sceneIndex == 7 && GameData.tickIndex == 2)
            return unitSlots[currentIndex][selectedAction];
        return focusUnit();
    }

    /**
     * Starts the choice among candidate units at sub-state 30, or goes to 32 when no unit
     * qualifies.
     */
    private static void resetCandidateIndex() {
        if (candidateCount == 0) {
            setSubState(32);
            return;
        }
        candidateIndex = 0;
        setSubState(30);
    }

    /**
     * Works like resetCandidateIndex for towers: sub-state 31 with the first tower, or 32 when the
     * list is empty.
     */
    private static void resetActionIndex() {
        if (actionCount == 0) {
            setSubState(32);
            return;
        }
        actionIndex = 0;
        setSubState(31);
    }

    /**
     * Steps back with wrap-around. With three candidates, index 0 goes to 2. At least one
     * candidate is required.
     */
    public static void prevCandidate() {
        if (candidateIndex == 0) candidateIndex = candidateCount - 1;
        else candidateIndex--;
    }

    /**
     * Steps forward with wrap-around. With three candidates, index 2 goes to 0.
     */
    public static void nextCandidate() {
        if (candidateIndex == candidateCount - 1) candidateIndex = 0;
        else candidateIndex++;
    }

    /**
     * Gives the acting unit one animation per row of currentRows whose column 0 is 0. The rows are
     * counted first so the array has the exact size, and any earlier parts are replaced.
     */
    private static void buildUnitNodes() {
        int count = 0;
        int written = 0;
        Sprite sprite;
        for (int i = 0; i < currentRows.length; i++) {
            if (currentRows[i][0] == 0) count++;
        }
        sprite = units[currentIndex];
        sprite.parts = new AnimSprite[count];
        for (int i = 0; i < currentRows.length; i++) {
            if (currentRows[i][0] == 0)
                sprite.parts[written++] = new AnimSprite(currentRows[i], sprite);
        }
    }

    /**
     * Drops the animation of the current target. The target is a tower when selectionMode is
     * negative and a unit otherwise.
     */
    private static void clearNodes() {
        Sprite sprite;
        if (selectionMode < 0) sprite = attackTargets[targetIndex];
        else sprite = selectedUnits[selectionIndex];
        sprite.parts = null;
    }

    /**
     * Gives the current target one animation per row whose column 0 is 1, sized by a first
     * counting pass.
     */
    private static void buildSelectedNodes() {
        Sprite sprite;
        if (selectionMode < 0) sprite = attackTargets[targetIndex];
        else sprite = selectedUnits[selectionIndex];
        int count = 0;
        int written = 0;
        for (int i = 0; i < currentRows.length; i++) {
            if (currentRows[i][0] == 1) count++;
        }
        sprite.parts = new AnimSprite[count];
        for (int i = 0; i < currentRows.length; i++) {
            if (currentRows[i][0] == 1)
                sprite.parts[written++] = new AnimSprite(currentRows[i], sprite);
        }
    }

    /**
     * Sub-state 50 waits in update until these animations finish, then applies the effect through
     * sendInput.
     */
    private static void beginSelection() {
        buildSelectedNodes();
        setSubState(50);
    }

    /**
     * Only a shield can stop the effect here, and only when the effect code is negative and the
     * target has an owner. Pass-on is not offered. This path serves tower targets, the target
     * after a pass-on, and a declined pass-on.
     */
    private static void startTargeting() {
        Unit target;
        if (selectionMode < 0) target = attackTargets[targetIndex].owner;
        else target = selectedUnits[selectionIndex];
        targetUnit = target;
        if (pendingEffect < 0 && target != null && target.hasShieldCard()) {
            setSubState(55);
            return;
        }
        beginSelection();
    }

    /**
     * Checks pass-on before shield. A card the acting unit plays on itself cannot be deflected,
     * but a tile effect can be, even when it hits the acting unit.
     */
    private static void startOtherTargeting() {
        Unit target;
        if (selectionMode < 0) target = attackTargets[targetIndex].owner;
        else target = selectedUnits[selectionIndex];
        targetUnit = target;
        if (pendingEffect < 0 && (selectedAction == -1 || target != units[currentIndex])) {
            if (target != null) {
                if (target.hasPassOnCard()) {
                    setSubState(54);
                    return;
                }
                if (target.hasShieldCard()) {
                    setSubState(55);
                    return;
                }
            }
        }
        beginSelection();
    }

    /**
     * For a tile effect, the acting unit's animation has already played, so targeting starts at
     * once. For a card, the caster animation is built and sub-state 41 waits for it, after which
     * sendInput starts targeting.
     */
    private static void applyActionEffect() {
        if (selectedAction == -1) {
            if (selectionMode < 0) startTargeting();
            else startOtherTargeting();
            return;
        } else {
            buildUnitNodes();
            Unit unit = units[currentIndex];
            // The effect code decides which of five markers is shown on the acting unit. Other
            // codes show none.
            if (GameData.cardEffects[selectedAction] == -1) unit.showEffect(5);
            else if (GameData.cardEffects[selectedAction] == 7) unit.showEffect(6);
            else if (GameData.cardEffects[selectedAction] == -6) unit.showEffect(9);
            else if (GameData.cardEffects[selectedAction] == 9) unit.showEffect(10);
            else if (GameData.cardEffects[selectedAction] == -9) unit.showEffect(11);
            setSubState(41);
            return;
        }
    }

    /**
     * Moves actionIndex down by one, wrapping from 0 to the last tower.
     */
    public static void nextAction() {
        if (actionIndex == 0) actionIndex = actionCount - 1;
        else actionIndex--;
    }

    /**
     * Moves actionIndex up by one, wrapping from the last tower to 0.
     */
    public static void prevAction() {
        if (actionIndex == actionCount - 1) actionIndex = 0;
        else actionIndex++;
    }

    /**
     * Collects targets for a filter and moves to the matching sub-state. Filters -6 to -2 list
     * towers, and 4 to 7 list units, for a choice. Filters -1, 1, 2 and 3 fix the targets directly
     * and start the effect. Any other filter, 8 included, gives no target and sub-state 32.
     */
    private static void buildActionList(int actionType) {
        selectionCount = 0;
        candidateCount = 0;
        targetCount = 0;
        actionCount = 0;
        selectionMode = actionType;
        Unit unit;
        int i;
        Sprite sprite;
        switch (actionType) {
            // -6 lists towers in range that have a level.
            case -6:
                unit = units[currentIndex];
                for (i = 0; i < GameData.model.parts.length; i++) {
                    sprite = GameData.model.parts[i];
                    if (sprite instanceof TowerSprite) {
                        TowerSprite towerSprite = (TowerSprite) sprite;
                        // A tower counts as in range when its Manhattan distance is below 18.
                        // Units in range may be up to 18 away.
                        if (unit.manhattanDistance(towerSprite.getTileX(), towerSprite.getTileY()) < 18 && towerSprite.level > 0) {
                            actionTargets[actionCount++] = towerSprite;
                        }
                    }
                }
                resetActionIndex();
                return;
            // -5 lists owned towers in range.
            case -5:
                unit = units[currentIndex];
                for (i = 0; i < GameData.model.parts.length; i++) {
                    sprite = GameData.model.parts[i];
                    if (sprite instanceof TowerSprite) {
                        TowerSprite towerSprite = (TowerSprite) sprite;
                        if (unit.manhattanDistance(towerSprite.getTileX(), towerSprite.getTileY()) < 18
                                && towerSprite.owner != null) {
                            actionTargets[actionCount++] = towerSprite;
                        }
                    }
                }
                resetActionIndex();
                return;
            // -4 lists towers in range that another unit owns.
            case -4:
                unit = units[currentIndex];
                for (i = 0; i < GameData.model.parts.length; i++) {
                    sprite = GameData.model.parts[i];
                    if (sprite instanceof TowerSprite) {
                        TowerSprite towerSprite = (TowerSprite) sprite;
                        if (unit.manhattanDistance(towerSprite.getTileX(), towerSprite.getTileY()) < 18
                                && unit != towerSprite.owner && towerSprite.owner != null) {
                            actionTargets[actionCount++] = towerSprite;
                        }
                    }
                }
                resetActionIndex();
                return;
            // -3 lists every tower with a level, anywhere on the map, and -2 lists every tower.
            case -3:
                for (i = 0; i < GameData.model.parts.length; i++) {
                    sprite = GameData.model.parts[i];
                    if (sprite instanceof TowerSprite) {
                        TowerSprite towerSprite = (TowerSprite) sprite;
                        if (towerSprite.level > 0) {
                            actionTargets[actionCount++] = towerSprite;
                        }
                    }
                }
                resetActionIndex();
                return;
            case -2:
                for (i = 0; i < GameData.model.parts.length; i++) {
                    sprite = GameData.model.parts[i];
                    if (sprite instanceof TowerSprite) {
                        TowerSprite towerSprite = (TowerSprite) sprite;
                        actionTargets[actionCount++] = towerSprite;
                    }
                }
                resetActionIndex();
                return;
            // -1 takes only the tower under the acting unit, and only if nobody or another unit
            // owns it.
            case -1:
                unit = units[currentIndex];
                focusedAttack = findAttackAt(unit.gridX, unit.gridY);
                if (focusedAttack != null && focusedAttack.owner != unit) {
                    targetCount = 1;
                    attackTargets[0] = focusedAttack;
                } else {
                    targetCount = 0;
                }
                break;
            // 1 targets the acting unit alone, 2 every living unit, and 3 every other living unit.
            // These apply to all listed units without a choice.
            case 1:
                selectionCount = 1;
                selectedUnits[0] = units[currentIndex];
                break;
            case 2:
                for (i = 0; i < units.length; i++) {
                    Unit u = units[i];
                    if (!u.eliminated) {
                        selectedUnits[selectionCount++] = u;
                    }
                }
                break;
            case 3:
                for (i = 0; i < units.length; i++) {
                    if (i != currentIndex) {
                        Unit u = units[i];
                        if (!u.eliminated) {
                            selectedUnits[selectionCount++] = u;
                        }
                    }
                }
                break;
            // Filters 4 to 7 offer living units for a choice. The odd filters leave out the acting
            // unit, and 6 and 7 limit the list to 18 tiles from it.
            case 4:
                for (i = 0; i < units.length; i++) {
                    Unit u = units[i];
                    if (!u.eliminated) {
                        candidates[candidateCount++] = u;
                    }
                }
                resetCandidateIndex();
                return;
            case 5:
                for (i = 0; i < units.length; i++) {
                    if (i != currentIndex) {
                        Unit u = units[i];
                        if (!u.eliminated) {
                            candidates[candidateCount++] = u;
                        }
                    }
                }
                resetCandidateIndex();
                return;
            case 6:
                unit = units[currentIndex];
                for (i = 0; i < units.length; i++) {
                    Unit u = units[i];
                    if (!u.eliminated && u.manhattanDistance(unit.gridX, unit.gridY) <= 18) {
                        candidates[candidateCount++] = u;
                    }
                }
                resetCandidateIndex();
                return;
            case 7:
                unit = units[currentIndex];
                for (i = 0; i < units.length; i++) {
                    if (i != currentIndex) {
                        Unit u = units[i];
                        if (!u.eliminated && u.manhattanDistance(unit.gridX, unit.gridY) <= 18) {
                            candidates[candidateCount++] = u;
                        }
                    }
                }
                resetCandidateIndex();
                return;
            default:
                selectionCount = 0;
                targetCount = 0;
                break;
        }
        // Without a choice step, a card leaves the hand as soon as its effect starts. For tile
        // effects, pendingSlot is -1, so nothing is removed.
        if (actionType < 0) {
            if (targetCount == 0) {
                setSubState(32);
                return;
            }
            targetIndex = 0;
            applyActionEffect();
            if (pendingSlot != -1) {
                unit = units[currentIndex];
                unit.cardsUsed++;
                unit.removeSlot(selectedAction, pendingSlot);
                pendingSlot = -1;
                return;
            }
        } else {
            if (selectionCount == 0) {
                setSubState(32);
                return;
            }
            selectionIndex = 0;
            applyActionEffect();
            if (pendingSlot != -1) {
                unit = units[currentIndex];
                unit.cardsUsed++;
                unit.removeSlot(selectedAction, pendingSlot);
                pendingSlot = -1;
            }
        }
    }

    /**
     * Shows each unseen level hint whose trigger equals key. The callers use key 1 at the start
     * scene, 3 at slot placement and 2 after a win. npcRewardIds, npcRewardCounts and
     * npcRewardChances are parallel per-level arrays.
     */
    private static void lookupHint(int key) {
        // Hint flags are allocated once per level, and reset clears them. Each hint is shown once.
        // If several entries match one key, the last one sets pendingDialogue and pendingPicture.
        if (triggered == null && GameData.npcRewardIds[levelIndex].length > 0) {
            triggered = new boolean[GameData.npcRewardIds[levelIndex].length];
            for (int i = 0; i < triggered.length; i++) {
                triggered[i] = false;
            }
        }
        for (int i = 0; i < GameData.npcRewardIds[levelIndex].length; i++) {
            if (GameData.npcRewardIds[levelIndex][i] == key && !triggered[i]) {
                triggered[i] = true;
                pendingDialogue = GameData.npcRewardCounts[levelIndex][i];
                pendingPicture = GameData.npcRewardChances[levelIndex][i];
            }
        }
    }

    /**
     * Called with levels 2 to 8, for tile visits, extra turns and the card choice.
     */
    private static void markHint(int level) {
        // A level hint is shown only once ever, because hintShown is kept in the settings
        // record.
        if (!isFreshGame && level < GameData.hintDialogues.length && !GameData.hintShown[level]) {
            GameData.hintShown[level] = true;
            pendingDialogue = GameData.hintDialogues[level];
            pendingPicture = -1;
        }
    }

    // Per-frame update
    public static void update() {
        // Nothing runs before loadLevel has created units.
        if (units == null) return;
        // The focus unit is taken once, so state changes later in this frame do not change which
        // unit the cases below use.
        Unit unit = focusUnit();
        scene:
        switch (GameData.sceneIndex) {
            case 0:
                // stepCounter is 0 only on the first frame of the scene, so the hint is looked up
                // once. The scene then waits for sendInput.
                if (stepCounter == 0 && !isFreshGame) lookupHint(1);
                break;
            case 1:
                switch (GameData.tickIndex) {
                    case 0:
                        // A skipped turn uses up one skip and goes to sub-state 6, whose input
                        // sends the turn straight to the end checks.
                        if (unit.skipTurns > 0) {
                            unit.skipTurns--;
                            enterStateWith(1, 6);
                        } else if (unit.computer) {
                            chooseAutoAction();
                        } else {
                            // A human goes through sub-state 3, which shows hint 8 on input and
                            // leads to the card choice at 4.
                            setSubState(3);
                        }
                        break;
                    case 1:
                        // After 20 frames, the roll happens by itself.
                        checkTimeout(20, true);
                        break;
                    case 2:
                        // With roll picks left, a human must confirm the roll and a computer
                        // raises it. Without picks, the roll is confirmed after 20 frames.
                        if (unit.rollPicks > 0) {
                            if (unit.computer) chooseAutoAction();
                        } else {
                            checkTimeout(20, true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // pendingMove runs from 1 to 4 while the frames of one step pass.
                unit.pendingMove = stepCounter + 1;
                // The unit takes one step when stepCounter reaches 3. Tiles with a terrain code
                // above 15 use up one move, and others are passed for free. A placed slot with id
                // 1 on the tile ends the move there and is cleared.
                if (stepCounter == 3) {
                    unit.advance();
                    int terrain = units[currentIndex].terrainAt(GameData.model);
                    if (terrain > 15) {
                        moveCounter--;
                        if (findMarkedSlot(unit, 1)) moveCounter = -1;
                    }
                    if (!unit.computer) {
                        // For human units, these two tiles act as soon as they are reached on a
                        // counted step, not only when the unit stops on them.
                        if (terrain == 24) {
                            MainMidlet.currentScreen.getScene(1096).setVisible(true);
                            levelDone = true;
                        } else if (terrain == 23) {
                            GameScreen.pickRandomSlots();
                            Widget h1 = MainMidlet.currentScreen.getScene(251);
                            ((GameScreen) MainMidlet.currentScreen).refreshSlots(h1);
                            Widget h2 = MainMidlet.currentScreen.getScene(260);
                            MainMidlet.currentScreen.setFocus(h2);
                            levelDone = true;
                            lastRoll = -1;
                            Widget h3 = h2.findById(1003);
                            // The nine children with ids 1 to 9 are all set to state 4 before the
                            // panel is made visible.
                            for (int i = 0; i < 9; i++) {
                                h3.findById(i + 1).setState(4);
                            }
                            Widget h4 = h2.findById(1010);
                            ((WrappedTextBox) h4.children[1].children[1].children[0]).layoutText();
                            h2.setVisible(true);
                        }
                    }
                    stepCounter = 0;
                    if (moveCounter < 0) {
                        // Kind 2 takes a random amount from every other unit on its stopping tile.
                        // A victim with 2500 money loses 0 to 2499.
                        if (unit.kind == 2) {
                            for (int i = 0; i < units.length; i++) {
                                if (units[i] != unit && units[i].gridX == unit.gridX && units[i].gridY == unit.gridY) {
                                    int amount = units[i].money;
                                    // At most 4000 money can be taken from one unit, whatever its
                                    // balance.
                                    if (amount > 4000) amount = 4000;
                                    int stolen = rng.nextInt(amount);
                                    units[i].money -= stolen;
                                    unit.money += stolen;
                                    unit.showEffect(21);
                                }
                            }
                        }
                        // The move is over, and scene 3 resolves the tile under the unit.
                        unit.decide();
                        enterState(3);
                        return;
                    }
                    // The move is not over yet, so resolveTurn re-enters scene 2 and restarts the
                    // step timing.
                    resolveTurn();
                }
                break;
            case 3:
                switch (GameData.tickIndex) {
                    // Sub-state 0 only reaches this case when its entry action found no trap. A
                    // trap has already switched to 52 or 57.
                    case 0:
                        if (!unit.computer && unit.extraTurns > 0 && !unit.computer) markHint(7);
                        // Resolves the tile the unit stopped on.
                        switch (unit.terrainAt(GameData.model)) {
                            // Tower tile. An unowned tower goes to the buy at sub-state 1, or to
                            // 99 when even the price, halved if a half-price card is held, is out
                            // of reach; 3000 with the card needs 1500. An own tower goes to the
                            // upgrade at 3, unless it is at level 3 or money is short. Any other
                            // owner's tower goes to the toll at 2.
                            case 17:
                                if ((focusedAttack = findAttackAt(unit.gridX, unit.gridY)) != null) {
                                    if (focusedAttack.owner == null) {
                                        if (!unit.computer) markHint(2);
                                        if (unit.money < (unit.hasHalfPriceCard() ? focusedAttack.price / 2 : focusedAttack.price)) {
                                            setSubState(99);
                                        } else {
                                            setSubState(1);
                                        }
                                    } else if (focusedAttack.owner == unit) {
                                        if (!unit.computer) markHint(3);
                                        if (focusedAttack.level >= 3) {
                                            setSubState(101);
                                        } else if (unit.money < focusedAttack.getUpgradeCost()) {
                                            setSubState(99);
                                        } else {
                                            setSubState(3);
                                        }
                                    } else {
                                        if (!unit.computer) markHint(4);
                                        attackerUnit = unit;
                                        setSubState(2);
                                    }
                                } else {
                                    // A tower tile without a tower ends the tile at once.
                                    setSubState(100);
                                }
                                break;
                            case 18: {
                                unit.spellVisits++;
                                if (!unit.computer) markHint(5);
                                // Weighted pick: the roll is reduced by each weight until it falls
                                // below one. Weights 5, 3, 2 with a roll of 6 give 6 - 5 = 1,
                                // which is below 3, so entry 1 is chosen. If the roll passes every
                                // weight, entry 0 stays.
                                int roll = rng.nextInt(GameData.totalSpawnWeight);
                                if (!units[currentIndex].computer) {
                                    // The generator is called only for human units, so
                                    // removing this call shifts every later roll whenever a human
                                    // lands here.
                                    rng.nextInt(4); // only advances the generator
                                }
                                selectedSlot = 0;
                                for (int i = 0; i < GameData.spellPower.length; i++) {
                                    if (roll < GameData.spellWeights[i]) {
                                        selectedSlot = i;
                                        break;
                                    }
                                    roll -= GameData.spellWeights[i];
                                }
                                // The spell's animation plays on the acting unit in sub-state 41.
                                // sendInput then goes to sub-state 4 to gather targets.
                                currentRows = GameData.spellEffects[selectedSlot];
                                stepMode = 1;
                                selectedAction = -1;
                                buildUnitNodes();
                                setSubState(41);
                                break;
                            }
                            case 19: {
                                unit.buildingVisits++;
                                if (!unit.computer) markHint(6);
                                // Same weighted pick, over the building tables.
                                int roll = rng.nextInt(GameData.totalDropWeight);
                                selectedSlot = 0;
                                for (int i = 0; i < GameData.buildingCosts.length; i++) {
                                    if (roll < GameData.buildingWeights[i]) {
                                        selectedSlot = i;
                                        break;
                                    }
                                    roll -= GameData.buildingWeights[i];
                                }
                                currentRows = GameData.buildingLevels[selectedSlot];
                                stepMode = 2;
                                selectedAction = -1;
                                buildUnitNodes();
                                setSubState(41);
                                break;
                            }
                            case 21:
                                // Tile 21 opens the results at sub-state 5, whose input starts the
                                // score tour at unit 0.
                                goalUnitIndex = currentIndex;
                                enterStateWith(5, 5);
                                break;
                            case 22: {
                                int roll = rng.nextIntRange(1, 100);
                                int delta;
                                // Of rolls 1..100: up to 40 grants money, 41..70 grants
                                // coupons, and above 70 grants a card.
                                if (roll <= 40) {
                                    delta = rng.nextIntRange(1000, 5000);
                                    unit.money += delta;
                                    // pendingAmount encodes the outcome for display. A positive
                                    // value is money gained, a negative value is coupons
                                    // gained, 10000 + index is the card added, and 20000 means the
                                    // card did not fit. Card indices must stay below 10000 for
                                    // this to be unambiguous.
                                    pendingAmount = delta;
                                    unit.showEffect(14);
                                } else if (roll <= 70) {
                                    delta = rng.nextIntRange(10, 50);
                                    unit.coupons += delta;
                                    pendingAmount = -delta;
                                    unit.showEffect(12);
                                } else {
                                    delta = rng.nextInt(GameData.cardNames.length);
                                    if (unit.addCard(delta)) {
                                        pendingAmount = delta + 10000;
                                    } else {
                                        pendingAmount = 20000;
                                    }
                                    unit.showEffect(13);
                                }
                                // Sub-state 103 shows the outcome. Its input falls to the default
                                // and ends the tile.
                                setSubState(103);
                                break;
                            }
                            case 23:
                                // Tile 23 refreshes the shop stock before the unit acts.
                                GameScreen.pickRandomSlots();
                                if (unit.computer) {
                                    int pick = -1;
                                    // A computer unit buys at most one card, and only with fewer
                                    // than 6 in hand. It tries prices cardPrices[0..4] in
                                    // order and takes the first it can afford from coupons.
                                    // pickMode 1 means a card was bought, and 2 means none was.
                                    if (unit.slotCount < 6) {
                                        // Each of five tries draws a new random card but tests
                                        // price index i, so the card and its price are chosen
                                        // independently.
                                        for (int i = 0; i < 5; i++) {
                                            pick = rng.nextInt(GameData.cardNames.length);
                                            if (GameData.cardPrices[i] <= unit.coupons) {
                                                unit.coupons -= GameData.cardPrices[i];
                                                unit.addCard(pick);
                                                break;
                                            }
                                            pick = -1;
                                        }
                                    }
                                    if (pick >= 0) {
                                        selectedAction = pick;
                                        pickMode = 1;
                                    } else {
                                        pickMode = 2;
                                    }
                                    // Sub-state 98 has no input case of its own, so its input ends
                                    // the tile at 100.
                                    enterStateWith(3, 98);
                                } else {
                                    setSubState(100);
                                }
                                break;
                            case 24:
                                if (unit.computer) {
                                    setSubState(100);
                                    break;
                                }
                                setSubState(100);
                                break;
                            default:
                                setSubState(100);
                                break;
                        }
                        // Case 0 always changes the sub-state, so the animation wait below is
                        // skipped.
                        break scene;
                    // Waits below for the acting unit's animation, then sends a confirm.
                    case 41:
                        break;
                    // Waits until every animation on the target has finished. It then sends a
                    // confirm, which applies the effect and moves to 51.
                    case 50: {
                        Sprite target;
                        if (selectionMode < 0) target = attackTargets[targetIndex];
                        else target = selectedUnits[selectionIndex];
                        if (target.parts != null) {
                            int j = 0;
                            while (j < target.parts.length && target.parts[j].isFinished()) j++;
                            if (j < target.parts.length) break scene;
                        }
                        sendInput(true);
                        break scene;
                    }
                    // Moves to the next target. After the last tower or unit, the effect state is
                    // cleared, and the turn either ends the tile or returns to scene 1 at
                    // pendingPhase.
                    case 51:
                        clearNodes();
                        if (selectionMode < 0) {
                            if (++targetIndex == targetCount) {
                                stepMode = -1;
                                selectedSlot = -1;
                                selectedAction = -1;
                                pendingSlot = -1;
                                if (pendingPhase == -1) {
                                    pendingPhase = 0;
                                }
                                if (canRetry) setSubState(100);
                                else enterStateWith(1, pendingPhase);
                                pendingPhase = -1;
                                break scene;
                            }
                            buildSelectedNodes();
                            setSubState(50);
                            break scene;
                        }
                        if (++selectionIndex == selectionCount) {
                            stepMode = -1;
                            selectedSlot = -1;
                            selectedAction = -1;
                            pendingSlot = -1;
                            if (pendingPhase == -1) {
                                pendingPhase = 4;
                            }
                            if (canRetry) setSubState(100);
                            else enterStateWith(1, pendingPhase);
                            pendingPhase = -1;
                            break scene;
                        }
                        // Each further unit target gets its own pass-on and shield checks.
                        startOtherTargeting();
                        break scene;
                    // Trap sub-state: once its animation ends, the unit is sent back by
                    // resetPosition and the tile ends.
                    case 57:
                        if (unit.parts != null) {
                            int j = 0;
                            while (j < unit.parts.length && unit.parts[j].isFinished()) j++;
                            if (j < unit.parts.length) break scene;
                        }
                        units[currentIndex].resetPosition();
                        setSubState(100);
                        break;
                    // End checks. One bankrupt unit is handled per pass: sub-state 60 shows it,
                    // and its input falls back to 100, so several bankruptcies are dealt with in
                    // turn.
                    case 100: {
                        boolean removed = false;
                        for (int n = 0; n < units.length; n++) {
                            // The search starts at the acting unit, so it is checked first.
                            Unit candidate = units[(n + currentIndex) % units.length];
                            // Negative money means bankrupt, and each unit is eliminated only
                            // once.
                            if (candidate.eliminated || candidate.money >= 0) continue;
                            lastEnemy = candidate;
                            candidate.eliminated = true;
                            // index of the only human player, -2 if there are several
                            int human = -1;
                            for (int i = 0; i < units.length; i++) {
                                if (!units[i].computer) {
                                    if (human == -1) human = i;
                                    else human = -2;
                                }
                            }
                            if (human >= 0) {
                                units[human].showEffect(18);
                            }
                            // The bankrupt unit's towers become neutral but keep their level.
                            for (int i = 0; i < GameData.model.parts.length; i++) {
                                if (GameData.model.parts[i] instanceof TowerSprite) {
                                    TowerSprite tower = (TowerSprite) GameData.model.parts[i];
                                    if (tower.owner == candidate) {
                                        tower.setOwner(null);
                                    }
                                }
                            }
                            removed = true;
                            break;
                        }
                        if (removed) {
                            setSubState(60);
                            break scene;
                        }
                        // If no human unit is left, the computer side wins (sub-state 2 of scene
                        // 5). If one unit is left, it wins (sub-state 1). Otherwise the turn ends
                        // in scene 4.
                        int humansLeft = 0;
                        for (int i = 0; i < units.length; i++) {
                            if (!units[i].computer && !units[i].eliminated) humansLeft++;
                        }
                        boolean finished;
                        if (humansLeft == 0) {
                            // The loss screen needs a human unit, so one is chosen unless
                            // lastEnemy already is human.
                            if (lastEnemy == null || lastEnemy.computer) {
                                for (int i = 0; i < units.length; i++) {
                                    if (!units[i].computer) {
                                        lastEnemy = units[i];
                                        break;
                                    }
                                }
                            }
                            enterStateWith(5, 2);
                            finished = true;
                        } else {
                            int alive = 0;
                            for (int i = 0; i < units.length; i++) if (!units[i].eliminated) alive++;
                            if (alive == 1) {
                                for (int i = 0; i < units.length; i++) {
                                    if (!units[i].eliminated) {
                                        lastEnemy = units[i];
                                        break;
                                    }
                                }
                                enterStateWith(5, 1);
                                finished = true;
                            } else {
                                finished = false;
                            }
                        }
                        if (!finished) {
                            enterState(4);
                        }
                        break scene;
                    }
                    default:
                        break scene;
                }
                // Only sub-states 41 and 57 reach this point. Once the focus unit's animations are
                // done, the step is confirmed.
                if (unit.parts != null) {
                    int j = 0;
                    while (j < unit.parts.length && unit.parts[j].isFinished()) j++;
                    if (j < unit.parts.length) break;
                }
                sendInput(true);
                break;
            case 4:
                switch (GameData.tickIndex) {
                    case 0:
                        // The end of turn is confirmed after 20 frames, and its input moves to
                        // sub-state 1.
                        checkTimeout(20, true);
                        break;
                    case 1: {
                        Unit current = units[currentIndex];
                        current.turnsPlayed++;
                        // A positive extraTurns grants another turn to the same unit and uses up
                        // one point. A computer unit restarts at phase 0, and a human returns to
                        // the card choice at phase 4.
                        if (current.extraTurns > 0) {
                            current.extraTurns--;
                            if (current.computer) {
                                enterStateWith(1, 0);
                                break;
                            }
                            // A human resumes at sub-state 4, whose entry does nothing, so the
                            // kind 0 tenth-turn card is granted here. A computer gets it from the
                            // entry of sub-state 0.
                            if (current.kind == 0 && current.turnsPlayed % 10 == 9 && current.addCard(0)) {
                                current.showEffect(21);
                            }
                            enterStateWith(1, 4);
                            break;
                        }
                        // Moves to the next living unit with wrap-around. Sub-state 100 only
                        // reaches scene 4 with at least two living units, so the loop ends.
                        do {
                            if (++currentIndex >= units.length) {
                                currentIndex = 0;
                            }
                        } while (units[currentIndex].eliminated);
                        enterState(1);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 7:
                // Slot placement: the computer player walks its slot to a random tower tile
                switch (GameData.tickIndex) {
                    case 1:
                        // A computer unit always picks the first remaining option.
                        if (units[currentIndex].computer) {
                            lastCursorX = -1;
                            lastCursorY = -1;
                            selectTarget(0);
                        }
                        break;
                    case 2:
                        if (units[currentIndex].computer) {
                            // Picks a random tower tile that Spot.canPlaceAt accepts and redraws
                            // until one is found. At least one tower tile must accept the slot.
                            if (lastCursorX == -1) {
                                Spot spot = unitSlots[currentIndex][selectedAction];
                                int remaining = 0;
                                for (int i = 0; i < GameData.model.parts.length; i++) {
                                    if (GameData.model.parts[i] instanceof TowerSprite) {
                                        remaining++;
                                    }
                                }
                                search:
                                while (true) {
                                    // r selects the r-th tower in model.parts. The post-decrement
                                    // reaches zero exactly at that tower.
                                    int r = rng.nextInt(remaining);
                                    for (int i = 0; i < GameData.model.parts.length; i++) {
                                        if (GameData.model.parts[i] instanceof TowerSprite) {
                                            TowerSprite tower = (TowerSprite) GameData.model.parts[i];
                                            if (r-- == 0) {
                                                int cx = tower.getTileX();
                                                int cy = tower.getTileY();
                                                if (Spot.canPlaceAt(spot, cx, cy)) {
                                                    lastCursorX = cx;
                                                    lastCursorY = cy;
                                                    break search;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The slot moves one tile per frame toward the target, diagonally when
                            // both axes differ. From (2, 5) toward (4, 3), it moves by (1, -1). On
                            // arrival, it is placed.
                            Spot spot = unitSlots[currentIndex][selectedAction];
                            if (spot.gridX == lastCursorX && spot.gridY == lastCursorY) {
                                confirmRemove();
                            } else {
                                int dx = 0;
                                int dy = 0;
                                if (spot.gridX < lastCursorX) {
                                    dx = 1;
                                } else if (spot.gridX > lastCursorX) {
                                    dx = -1;
                                }
                                if (spot.gridY < lastCursorY) {
                                    dy = 1;
                                } else if (spot.gridY > lastCursorY) {
                                    dy = -1;
                                }
                                moveCursor(dx, dy);
                            }
                        }
                        break;
                    case 3:
                        // After a unit's slots are placed, the next unit gets its own. After the
                        // last unit, play starts with unit 0.
                        if (++currentIndex == units.length) {
                            currentIndex = 0;
                            enterState(1);
                            break;
                        }
                        initUnitSlots();
                        setSubState(1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Animations of units, their slots and the model's sprites advance every frame, whatever
        // the state.
        for (int i = 0; i < units.length; i++) {
            units[i].updateParts();
            if (unitSlots[i] != null) {
                for (int j = 0; j < unitSlots[i].length; j++) {
                    if (unitSlots[i][j] != null) {
                        unitSlots[i][j].updateParts();
                    }
                }
            }
        }
        for (int i = 0; i < GameData.model.parts.length; i++) {
            GameData.model.parts[i].updateParts();
        }
        // Computer players act on their own once the sub-state has been shown long enough
        if (activeUnit().computer && GameData.sceneIndex != 5 && GameData.sceneIndex != 7) {
            // Frames the current sub-state has lasted. The unit acts once this passes the limit.
            long elapsed = stepCounter;
            int limit = 8;
            long timeout;
            limits:
            {
                switch (GameData.sceneIndex) {
                    case 1:
                        switch (GameData.tickIndex) {
                            case 2:
                                // At the roll, a computer is driven by update's own case and the
                                // 20-frame timeout, so this timer is set out of reach.
                                timeout = 1073741823L;
                                break limits;
                            case 7:
                                limit = 16;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (GameData.tickIndex) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 21:
                            case 52:
                            case 54:
                            case 55:
                            case 60:
                                limit = 16;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        limit = 16;
                        break;
                    default:
                        break;
                }
                // The default limit is 8 frames, and 16 for the listed prompts. The test is
                // strict, so a limit of 8 acts on the ninth count.
                timeout = limit;
            }
            if (elapsed > timeout) {
                chooseAutoAction();
            }
        }
        stepCounter++;
    }

    // Chooses the next step for a computer-controlled unit
    public static void chooseAutoAction() {
        // Uses activeUnit, so during the pass-on sub-states the targeted unit answers, not the
        // unit whose turn it is.
        Unit unit = activeUnit();

        switch (GameData.sceneIndex) {
            case 1:
                switch (GameData.tickIndex) {
                    case 0:
                        // Cards are tried in hand order. Shield, pass-on and half-price cards are
                        // kept for reactions. A card is only played when its filter would find a
                        // target, using the same tests as buildActionList.
                        for (int i = 0; i < unit.slotCount; i++) {
                            int ref = unit.slots[i];
                            if (isShieldCard(ref) || isPassOnCard(ref) || isHalfPriceCard(ref)) continue;
                            int effect = GameData.cardEffects[ref];
                            int filter = GameData.cardTargets[ref];
                            // whether the card has at least one valid target
                            boolean ok = false;
                            check:
                            switch (filter) {
                                case -6: {
                                    Unit current = units[currentIndex];
                                    for (int k = 0; k < GameData.model.parts.length; k++) {
                                        if (GameData.model.parts[k] instanceof TowerSprite) {
                                            TowerSprite tower = (TowerSprite) GameData.model.parts[k];
                                            if (current.manhattanDistance(tower.getTileX(), tower.getTileY()) < 18 && tower.level > 0) {
                                                ok = true;
                                                break check;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case -5: {
                                    Unit current = units[currentIndex];
                                    for (int k = 0; k < GameData.model.parts.length; k++) {
                                        if (GameData.model.parts[k] instanceof TowerSprite) {
                                            TowerSprite tower = (TowerSprite) GameData.model.parts[k];
                                            if (current.manhattanDistance(tower.getTileX(), tower.getTileY()) < 18 && tower.owner != null) {
                                                ok = true;
                                                break check;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case -4: {
                                    Unit current = units[currentIndex];
                                    for (int k = 0; k < GameData.model.parts.length; k++) {
                                        if (GameData.model.parts[k] instanceof TowerSprite) {
                                            TowerSprite tower = (TowerSprite) GameData.model.parts[k];
                                            if (current.manhattanDistance(tower.getTileX(), tower.getTileY()) < 18
                                                    && current != tower.owner && tower.owner != null) {
                                                ok = true;
                                                break check;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case -3:
                                    for (int k = 0; k < GameData.model.parts.length; k++) {
                                        if (GameData.model.parts[k] instanceof TowerSprite
                                                && ((TowerSprite) GameData.model.parts[k]).level > 0) {
                                            ok = true;
                                            break check;
                                        }
                                    }
                                    break;
                                case -2:
                                    for (int k = 0; k < GameData.model.parts.length; k++) {
                                        if (GameData.model.parts[k] instanceof TowerSprite) {
                                            ok = true;
                                            break check;
                                        }
                                    }
                                    break;
                                case -1: {
                                    Unit current = units[currentIndex];
                                    ok = (focusedAttack = findAttackAt(current.gridX, current.gridY)) != null
                                            && focusedAttack.owner != current;
                                    break;
                                }
                                case 1:
                                    ok = true;
                                    break;
                                case 2:
                                    ok = true;
                                    break;
                                case 3:
                                    for (int k = 0; k < units.length; k++) {
                                        if (k != currentIndex && !units[k].eliminated) {
                                            ok = true;
                                            break check;
                                        }
                                    }
                                    break;
                                case 4:
                                    for (int k = 0; k < units.length; k++) {
                                        if (!units[k].eliminated) {
                                            ok = true;
                                            break check;
                                        }
                                    }
                                    break;
                                case 5:
                                    for (int k = 0; k < units.length; k++) {
                                        if (k != currentIndex && !units[k].eliminated) {
                                            ok = true;
                                            break check;
                                        }
                                    }
                                    break;
                                case 6: {
                                    Unit current = units[currentIndex];
                                    for (int k = 0; k < units.length; k++) {
                                        if (!units[k].eliminated && units[k].manhattanDistance(current.gridX, current.gridY) <= 18) {
                                            ok = true;
                                            break check;
                                        }
                                    }
                                    break;
                                }
                                // For damage effect -1, units in state 0 are not counted as
                                // targets.
                                case 7: {
                                    Unit current = units[currentIndex];
                                    for (int k = 0; k < units.length; k++) {
                                        if (k != currentIndex && !units[k].eliminated
                                                && units[k].manhattanDistance(current.gridX, current.gridY) <= 18
                                                && (effect != -1 || units[k].state != 0)) {
                                            ok = true;
                                            break check;
                                        }
                                    }
                                    break;
                                }
                                // 8 needs another unit in range that holds at least one card.
                                case 8: {
                                    Unit current = units[currentIndex];
                                    for (int k = 0; k < units.length; k++) {
                                        if (k != currentIndex && !units[k].eliminated
                                                && units[k].manhattanDistance(current.gridX, current.gridY) <= 18
                                                && units[k].slotCount > 0) {
                                            ok = true;
                                            break check;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    ok = false;
                                    break;
                            }
                            // A playable card is used with chance 2 in 3, since nextInt(3) gives
                            // 0, 1 or 2. Sub-state 7 then plays it through chooseOption when its
                            // timeout passes.
                            if (ok && rng.nextInt(3) < 2) {
                                pendingSlot = i;
                                selectedAction = ref;
                                setSubState(7);
                                return;
                            }
                        }
                        // No card was chosen, so play goes to the roll.
                        setSubState(1);
                        return;
                    case 2:
                        // Every five frames, the roll rises by one while picks remain and it is
                        // below 5, and then it is confirmed. A roll of 2 becomes 5 in three
                        // rounds.
                        if (stepCounter > 4) {
                            if (moveCounter != 5 && unit.rollPicks > 0) {
                                moveCounter++;
                                stepCounter = 0;
                                return;
                            }
                            sendInput(true);
                            return;
                        }
                        return;
                    default:
                        sendInput(true);
                        return;
                }
            case 3:
                // These sub-states wait in update. Every other prompt is accepted, so a computer
                // always buys, upgrades, uses shields and passes effects on.
                switch (GameData.tickIndex) {
                    case 50:
                    case 41:
                    case 57:
                        return;
                    default:
                        sendInput(true);
                        return;
                }
            default:
                sendInput(true);
                break;
        }
    }

    /**
     * Confirms the current sub-state once 20 frames have passed in it.
     */
    private static void checkTimeout(int timeout, boolean value) {
        if (stepCounter >= 20) {
            sendInput(true);
        }
    }

    /**
     * Changes scene and starts it at sub-state 0. sceneIndex is set before setSubState, so the
     * entry action of the new scene runs, while previousState keeps the old scene.
     */
    private static void enterState(int nextState) {
        previousState = GameData.sceneIndex;
        GameData.sceneIndex = nextState;
        setSubState(0);
        stepCounter = 0;
    }

    /**
     * Same as enterState, but starts at the given sub-state.
     */
    public static void enterStateWith(int nextState, int value) {
        previousState = GameData.sceneIndex;
        GameData.sceneIndex = nextState;
        setSubState(value);
        stepCounter = 0;
    }

    /**
     * Sets the sub-state, keeps the old one in previousAction, and restarts the frame count. It
     * then runs the entry action of the new sub-state for the current scene.
     */
    public static void setSubState(int nextState) {
        previousAction = GameData.tickIndex;
        GameData.tickIndex = nextState;
        stepCounter = 0;
        switch (GameData.sceneIndex) {
            case 1:
                switch (nextState) {
                    case 0: {
                        Unit unit = units[currentIndex];
                        if (unit.kind == 0) {
                            // Bonuses fall on every tenth turn: turnsPlayed 9, 19, 29 and so
                            // on. Kind 0 gains card 0, and kind 3 gains rng.nextInt(2001) money.
                            if (unit.turnsPlayed % 10 == 9 && unit.addCard(0)) {
                                unit.showEffect(21);
                            }
                        } else if (unit.kind == 3 && unit.turnsPlayed % 10 == 9) {
                            int delta = rng.nextInt(2001);
                            unit.money += delta;
                            unit.showEffect(21);
                        }
                        break;
                    }
                    case 1:
                        // Entering the roll phase may show effect 0 on the acting unit through
                        // maybeShowEffect.
                        units[currentIndex].maybeShowEffect(0, 30, 100);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (nextState) {
                    case 0: {
                        Unit unit = units[currentIndex];
                        // Entering tile resolution first checks for a placed slot with id 0 on the
                        // unit's tile. A unit with a shield is asked at 52; otherwise the trap
                        // plays at 57. findMarkedSlot clears the slot, so it fires only once.
                        if (findMarkedSlot(unit, 0)) {
                            attackCounter = 0;
                            if (unit.hasShieldCard()) {
                                setSubState(52);
                            } else {
                                setSubState(57);
                            }
                        }
                        break;
                    }
                    case 57: {
                        Sprite sprite = units[currentIndex];
                        // The trap's animation rows are chosen by the variant of the slot that was
                        // hit.
                        sprite.parts = new AnimSprite[GameData.slotEffectRows[lastHitSlot.variant].length];
                        for (int i = 0; i < sprite.parts.length; i++) {
                            sprite.parts[i] = new AnimSprite(GameData.slotEffectRows[lastHitSlot.variant][i], sprite);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 5:
                switch (nextState) {
                    case 1:
                        // Win: a fresh game shows an effect on the winner, and any other game
                        // looks up the win hint. Settings are saved either way.
                        if (isFreshGame) {
                            lastEnemy.showEffect(19);
                        } else {
                            lookupHint(2);
                        }
                        if (!isFreshGame) {
                            // After a non-fresh win, openLevels is set to levelIndex + 2, for
                            // example 2 after level 0. saveSettings below stores it in the
                            // settings record.
                            GameData.openLevels = levelIndex + 2;
                        }
                        saveSettings();
                        return;
                    case 2: {
                        // index of the only human player, -2 if there are several
                        int survivor = -1;
                        for (int i = 0; i < units.length; i++) {
                            if (!units[i].computer) {
                                if (survivor == -1) survivor = i;
                                else survivor = -2;
                            }
                        }
                        // Loss: when there is exactly one human unit, it is shown an effect.
                        // Settings are then saved.
                        if (survivor >= 0) {
                            units[survivor].showEffect(20);
                        }
                        saveSettings();
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts or continues movement after a roll or a step, depending on the unit's state.
     */
    private static void resolveTurn() {
        Unit unit = units[currentIndex];
        if (unit.state == 0) {
            // State 0: outside movement, a counter above 5 or below 0 skips the move and goes to
            // the end checks. Otherwise the counter is set to 0 on every call, so a unit in state
            // 0 stops on its first counted tile.
            if (GameData.sceneIndex != 2 && (moveCounter > 5 || moveCounter < 0)) {
                enterStateWith(3, 100);
                return;
            }
            enterState(2);
            moveCounter = 0;
            unit.decide();
            unit.pendingMove = 1;
            return;
        }
        if (unit.state == 1) {
            // A unit in state 1 may switch mode when canSwitchMode allows it, and a human is asked
            // in scene 6.
            if (unit.canSwitchMode()) {
                if (unit.computer) {
                    int idx;
                    // idx stops at the first unit with more money than this one. It reaches
                    // units.length only when no unit is richer, and only then does a computer unit
                    // switch to state 2.
                    for (idx = 0; idx < units.length && units[idx].money <= unit.money; idx++) ;
                    if (idx == units.length) unit.state = 2;
                    enterState(2);
                    unit.decide();
                    unit.pendingMove = 1;
                    return;
                }
                enterStateWith(6, 1);
                return;
            }
            enterState(2);
            unit.decide();
            unit.pendingMove = 1;
            return;
        }
        // Any other state moves with the rolled counter.
        enterState(2);
        unit.decide();
        unit.pendingMove = 1;
    }

    /**
     * Applies a confirm (isPrimary true) or a cancel to the current sub-state. Computer units
     * always call it with true. Sub-states not listed in a scene either ignore the input or fall
     * to the default.
     */
    public static void sendInput(boolean isPrimary) {
        if (units == null) return;
        Unit unit = activeUnit();
        switch (GameData.sceneIndex) {
            case 0:
                // Start scene: the slots of unit 0 are prepared, and placement begins in scene 7.
                initUnitSlots();
                lookupHint(3);
                enterState(7);
                return;
            case 1:
                switch (GameData.tickIndex) {
                    case 1:
                        // A slowed turn uses up one slow and rolls 0, which moves one counted
                        // tile.
                        if (unit.slowTurns > 0) {
                            unit.slowTurns--;
                            moveCounter = 0;
                        } else {
                            // The roll is 0 to 5, for 1 to 6 counted tiles.
                            moveCounter = rng.nextInt(6);
                        }
                        setSubState(2);
                        break;
                    case 2: {
                        if (unit.rollPicks > 0) {
                            // Confirming uses up one pick if any remain.
                            unit.rollPicks--;
                        }
                        Unit current = units[currentIndex];
                        if (current.state == 3) current.reverseStep();
                        // The top roll grants an extra turn. This is checked before doubling.
                        if (moveCounter == 5) {
                            current.extraTurns++;
                        }
                        if (current.state != 0 && current.doubleRolls > 0) {
                            current.doubleRolls--;
                            // Doubling turns m into 2m + 1, which doubles the tiles moved: a roll
                            // of 2 (3 tiles) becomes 5 (6 tiles). Units in state 0 are excluded,
                            // because resolveTurn resets their counter.
                            moveCounter = (moveCounter <<= 1) + 1;
                        }
                        resolveTurn();
                        break;
                    }
                    case 3:
                        setSubState(4);
                        markHint(8);
                        break;
                    case 4:
                        setSubState(1);
                        break;
                    case 6:
                        // A skipped turn goes straight to the end checks.
                        enterStateWith(3, 100);
                        break;
                    case 7:
                        // A computer plays the card chosen in chooseAutoAction.
                        chooseOption(pendingSlot);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (GameData.tickIndex) {
                    case 0:
                        return;
                    case 1:
                        // Buy an unowned tower
                        if (!isPrimary) {
                            // Cancel declines the purchase.
                            setSubState(100);
                            return;
                        }
                        // The && binds tighter than ||. The action proceeds when it is a replay
                        // from the confirmation in sub-state 21, or when the unit has no hidden
                        // item. Otherwise the unit is sent to sub-state 21 first.
                        if (previousState == 3 && previousAction == 21 || !unit.hasHalfPriceCard()) {
                            // half is 1 only for the replay from 21 after the prompt was
                            // confirmed, and a price of 3000 then costs 1500. A declined prompt
                            // replays at full price.
                            int half = previousState == 3 && previousAction == 21 && wasConfirmed ? 1 : 0;
                            int cost = focusedAttack.price;
                            if (half != 0) cost /= 2;
                            if (unit.money >= cost) {
                                unit.spend(cost);
                                focusedAttack.setOwner(unit);
                                focusedAttack.level = 1;
                                // Kind 1 goes on to the upgrade prompt right after buying, so the
                                // new tower can be raised in the same turn.
                                if (unit.kind == 1) {
                                    setSubState(3);
                                    unit.showEffect(21);
                                    return;
                                }
                                setSubState(100);
                                unit.maybeShowEffect(1, 30, 100);
                                return;
                            }
                            setSubState(99);
                            return;
                        }
                        attackerUnit = unit;
                        enterStateWith(3, 21);
                        return;
                    case 2:
                        // Pay the toll of another player's tower
                        if (previousState == 3 && previousAction == 21 || !attackerUnit.hasHalfPriceCard()) {
                            int half = previousState == 3 && previousAction == 21 && wasConfirmed ? 1 : 0;
                            // There is no way to decline a toll. The payer's tollPaid grows by the
                            // amount spend returns, while the owner receives the whole toll.
                            int toll = focusedAttack.getToll();
                            if (half != 0) toll /= 2;
                            attackerUnit.tollPaid += attackerUnit.spend(toll);
                            focusedAttack.owner.money += toll;
                            unit.maybeShowEffect(2, 30, 100);
                            setSubState(100);
                            return;
                        }
                        enterStateWith(3, 21);
                        return;
                    case 3:
                        // Upgrade an own tower
                        if (!isPrimary) {
                            setSubState(100);
                            return;
                        }
                        if (previousState == 3 && previousAction == 21 || !unit.hasHalfPriceCard()) {
                            int half = previousState == 3 && previousAction == 21 && wasConfirmed ? 1 : 0;
                            int upgrade = focusedAttack.getUpgradeCost();
                            if (half != 0) upgrade /= 2;
                            if (unit.money >= upgrade) {
                                // The effect shown depends on whether this upgrade takes the tower
                                // from level 2 to 3.
                                if (focusedAttack.level == 2) unit.showEffect(3);
                                else unit.showEffect(4);
                                units[currentIndex].spend(upgrade);
                                focusedAttack.level++;
                                setSubState(100);
                                return;
                            }
                            setSubState(99);
                            return;
                        }
                        attackerUnit = unit;
                        enterStateWith(3, 21);
                        return;
                    // Tile effects take their code, amount and target filter from the spell or
                    // building table at selectedSlot, then gather targets. canRetry makes the
                    // effect end the tile at 100.
                    case 4:
                        if (stepMode == 1) {
                            pendingEffect = GameData.spellRange[selectedSlot];
                            pendingEffectArg = GameData.spellDuration[selectedSlot];
                            canRetry = true;
                            buildActionList(GameData.spellPower[selectedSlot]);
                            return;
                        }
                        pendingEffect = GameData.buildingTimes[selectedSlot];
                        pendingEffectArg = GameData.buildingHealth[selectedSlot];
                        canRetry = true;
                        buildActionList(GameData.buildingCosts[selectedSlot]);
                        return;
                    case 21:
                        // enterStateWith records scene 3 and sub-state 21 as the previous state
                        // before the replay, which tells the purchase, toll or upgrade that it is
                        // a replay. That call must come before sendInput.
                        wasConfirmed = isPrimary;
                        if (isPrimary) attackerUnit.removeHalfPriceCard();
                        enterStateWith(previousState, previousAction);
                        sendInput(true);
                        return;
                    case 30:
                        // Confirm: the chosen unit becomes the only target, and a card leaves the
                        // hand now.
                        if (isPrimary) {
                            selectionIndex = 0;
                            selectionCount = 1;
                            selectedUnits[0] = candidates[candidateIndex];
                            if (pendingSlot != -1) {
                                Unit current = units[currentIndex];
                                current.removeSlot(selectedAction, pendingSlot);
                                current.cardsUsed++;
                                pendingSlot = -1;
                            }
                            applyActionEffect();
                            return;
                        }
                        // Cancel: a card goes back to scene 1 at pendingPhase and stays in the
                        // hand. For a tile effect, the choice stays open.
                        if (pendingPhase == -1) {
                            pendingPhase = 4;
                        }
                        if (!canRetry) {
                            enterStateWith(1, pendingPhase);
                            return;
                        }
                        break;
                    case 31:
                        if (isPrimary) {
                            targetIndex = 0;
                            targetCount = 1;
                            attackTargets[0] = actionTargets[actionIndex];
                            if (pendingSlot != -1) {
                                Unit current = units[currentIndex];
                                current.cardsUsed++;
                                current.removeSlot(selectedAction, pendingSlot);
                                pendingSlot = -1;
                            }
                            applyActionEffect();
                            return;
                        }
                        if (pendingPhase == -1) {
                            pendingPhase = 4;
                        }
                        if (!canRetry) {
                            enterStateWith(1, pendingPhase);
                            return;
                        }
                        break;
                    // No target: a tile effect ends the tile. A card returns a computer to
                    // sub-state 0 of scene 1 and a human to the card choice.
                    case 32:
                        if (canRetry) {
                            setSubState(100);
                            return;
                        }
                        if (unit.computer) {
                            enterState(1);
                            return;
                        }
                        enterStateWith(1, 4);
                        return;
                    case 41:
                        // The acting unit's animation is over. A tile effect goes to sub-state 4
                        // to gather targets, and a card goes on to the target checks.
                        unit.parts = null;
                        if (selectedAction == -1) {
                            setSubState(4);
                            return;
                        }
                        if (selectionMode < 0) {
                            startTargeting();
                            return;
                        }
                        startOtherTargeting();
                        return;
                    case 50:
                        // 51 is set before the effect, so the next frame advances to the following
                        // target. The early return in case -6 below does not skip that.
                        clearNodes();
                        setSubState(51);
                        if (selectionMode < 0) {
                            TowerSprite tower = attackTargets[targetIndex];
                            switch (pendingEffect) {
                                // Tower effects: -6 razes the tower without a refund, 10 buys it
                                // at getValue, and 11 razes it and refunds the owner.
                                case -6:
                                    tower.level = 0;
                                    tower.setOwner(null);
                                    break;
                                case 10: {
                                    // Effect 10 takes the tower over. The caster pays the value
                                    // returned by getValue(), and the previous owner, if any,
                                    // receives it.
                                    int cost = tower.getValue();
                                    units[currentIndex].spend(cost);
                                    if (tower.owner != null) {
                                        tower.owner.money += cost;
                                    }
                                    tower.setOwner(units[currentIndex]);
                                    break;
                                }
                                case 11: {
                                    // Effect 11 razes the tower. The previous owner is refunded
                                    // the value from getValue(), and the tower becomes neutral at
                                    // level 0.
                                    int cost = tower.getValue();
                                    if (tower.owner != null) {
                                        tower.owner.money += cost;
                                    }
                                    tower.level = 0;
                                    tower.setOwner(null);
                                    break;
                                }
                                default:
                                    break;
                            }
                            return;
                        }
                        Unit target = selectedUnits[selectionIndex];
                        switch (pendingEffect) {
                            case -9:
                                // -9 adds slowed turns, which force a roll of 0.
                                target.slowTurns += pendingEffectArg;
                                break;
                            case -8: {
                                // Takes a random amount below 40% of the target's money. For
                                // example, 5000 money gives a bound of (5000 << 2) / 10 = 2000.
                                int amount = rng.nextInt((target.money << 2) / 10);
                                target.money -= amount;
                                units[currentIndex].money += amount;
                                break;
                            }
                            case -7:
                                units[currentIndex].transferFrom(target);
                                break;
                            case -6: {
                                // -6 razes one random tower owned by the target.
                                int count = 0;
                                for (int i = 0; i < GameData.model.parts.length; i++) {
                                    Sprite part = GameData.model.parts[i];
                                    if (part instanceof TowerSprite && ((TowerSprite) part).owner == target) {
                                        count++;
                                    }
                                }
                                int r = rng.nextInt(count);
                                for (int i = 0; i < GameData.model.parts.length; i++) {
                                    Sprite part = GameData.model.parts[i];
                                    if (part instanceof TowerSprite) {
                                        TowerSprite tower = (TowerSprite) part;
                                        if (tower.owner == target && r-- == 0) {
                                            tower.setOwner(null);
                                            tower.level = 0;
                                            return;
                                        }
                                    }
                                }
                                break;
                            }
                            case -5:
                                target.resetPosition();
                                break;
                            case -4:
                                // -4 discards one random card from the target's hand.
                                if (target.slotCount > 0) {
                                    int extra = rng.nextInt(target.slotCount);
                                    target.removeSlot(target.slots[extra], extra);
                                }
                                break;
                            case -3:
                                // -3 adds turns to skip. -2 takes money, which can leave the
                                // target bankrupt for the end checks.
                                target.skipTurns += pendingEffectArg;
                                break;
                            case -2:
                                target.money -= pendingEffectArg;
                                break;
                            case -1:
                                // -1 deals damage. At 0 health or below, the target is sent back
                                // by resetPosition.
                                target.health -= pendingEffectArg;
                                if (target.health <= 0) {
                                    target.resetPosition();
                                    target.showEffect(17);
                                }
                                break;
                            case 1:
                                target.health += pendingEffectArg;
                                if (target.health > target.maxHealth) {
                                    target.health = target.maxHealth;
                                }
                                break;
                            case 2:
                                target.extraTurns += pendingEffectArg;
                                break;
                            case 3:
                                target.coupons += pendingEffectArg;
                                break;
                            case 4:
                                target.money += pendingEffectArg;
                                break;
                            case 5:
                                // 5 adds random cards one at a time and stops at the first one
                                // that does not fit, setting hasFailed.
                                for (int i = 0; i < pendingEffectArg; i++) {
                                    if (!target.addCard(rng.nextInt(GameData.cardNames.length))) {
                                        hasFailed = true;
                                        return;
                                    }
                                }
                                break;
                            case 6:
                                break;
                            case 7:
                                // 7 sets the target's roll picks and makes a card return to the
                                // roll at sub-state 1 instead of the card choice.
                                target.rollPicks = pendingEffectArg;
                                pendingPhase = 1;
                                break;
                            case 8: {
                                // Share all money equally between the remaining players
                                int total = 0;
                                int count = 0;
                                for (int i = 0; i < units.length; i++) {
                                    Unit unitRef = units[i];
                                    if (!unitRef.eliminated) {
                                        total += unitRef.money;
                                        count++;
                                    }
                                }
                                // Integer division drops the remainder. For example, 10001 shared
                                // by 3 units gives 3333 each, and 2 money are lost.
                                int share = total / count;
                                for (int i = 0; i < units.length; i++) {
                                    Unit unitRef = units[i];
                                    if (!unitRef.eliminated) {
                                        unitRef.money = share;
                                    }
                                }
                                break;
                            }
                            case 9:
                                target.doubleRolls += pendingEffectArg;
                                break;
                            case 10:
                                // 10 empties the target's hand by setting its count to 0.
                                target.slotCount = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    case 52:
                        // Shield against a trap. Confirm uses the shield and re-enters sub-state
                        // 0; the slot was cleared by findMarkedSlot, so it does not fire again and
                        // the tile is resolved normally. Cancel lets the trap play at 57.
                        if (isPrimary) {
                            setSubState(0);
                            Unit current = units[currentIndex];
                            current.removeShieldCard();
                            current.showEffect(8);
                            return;
                        }
                        setSubState(57);
                        return;
                    case 54:
                        // Pass-on: the other living units, the acting unit included, become
                        // candidates, and sub-state 56 picks one. A computer target picks at
                        // random. Cancel keeps the effect, with only a shield check left.
                        if (isPrimary) {
                            Unit swapTarget;
                            if (selectionMode < 0) swapTarget = attackTargets[targetIndex].owner;
                            else swapTarget = selectedUnits[selectionIndex];
                            candidateCount = 0;
                            for (int i = 0; i < units.length; i++) {
                                if (i != swapTarget.team && !units[i].eliminated) {
                                    candidates[candidateCount++] = units[i];
                                }
                            }
                            targetUnit = swapTarget;
                            if (swapTarget.computer) candidateIndex = rng.nextInt(candidateCount);
                            setSubState(56);
                            return;
                        }
                        startTargeting();
                        return;
                    case 55:
                        // Shield: confirm skips this target's animation and effect by going to 51.
                        // Cancel lets the effect go ahead.
                        if (isPrimary) {
                            setSubState(51);
                            Unit blocker;
                            if (selectionMode < 0) blocker = attackTargets[targetIndex].owner;
                            else blocker = selectedUnits[selectionIndex];
                            blocker.removeShieldCard();
                            blocker.showEffect(8);
                            return;
                        }
                        beginSelection();
                        return;
                    case 56:
                        // The pass-on card is spent, and the chosen unit replaces the target. The
                        // new target may still block with a shield but cannot pass the effect on
                        // again.
                        if (isPrimary) {
                            selectedUnits[selectionIndex].removePassOnCard();
                            selectedUnits[selectionIndex].showEffect(7);
                            selectedUnits[selectionIndex] = candidates[candidateIndex];
                            startTargeting();
                            return;
                        }
                        setSubState(54);
                        return;
                    case 100:
                        return;
                    // 101 reports that the tower is at its top level. 102 returns an unplayable
                    // card choice to sub-state 4.
                    case 101:
                        setSubState(100);
                        return;
                    case 102:
                        enterStateWith(1, 4);
                        return;
                    // Every other prompt, such as 60, 98, 99 and 103, ends at 100.
                    default:
                        setSubState(100);
                        return;
                }
                break;
            case 4:
                // End of turn: confirm moves to sub-state 1, which passes the turn on.
                setSubState(1);
                return;
            case 5:
                switch (GameData.tickIndex) {
                    // Score tour: each confirm shows the next unit, and after the last one,
                    // sub-state 4 picks the winner.
                    case 3:
                        if (++currentIndex < units.length) {
                            setSubState(3);
                            return;
                        }
                        currentIndex--;
                        setSubState(4);
                        return;
                    case 4: {
                        // The unit with the highest score wins
                        int max = 0;
                        // A unit wins only with a higher score than every unit before it, so ties
                        // go to the earlier unit, and unit 0 wins when no score is above 0. Scores
                        // of 5, 9 and 9 give unit 1.
                        Unit best = units[0];
                        for (int i = 0; i < units.length; i++) {
                            if (units[i].score > max) {
                                max = units[i].score;
                                best = units[i];
                            }
                        }
                        currentIndex = best.team;
                        if (best.computer) {
                            for (int i = 0; i < units.length; i++) {
                                if (!units[i].computer) {
                                    lastEnemy = units[i];
                                    break;
                                }
                            }
                            enterStateWith(5, 2);
                            return;
                        }
                        lastEnemy = best;
                        enterStateWith(5, 1);
                        break;
                    }
                    case 5:
                        // The results from tile 21 start the tour at unit 0.
                        currentIndex = 0;
                        setSubState(3);
                        return;
                    default:
                        break;
                }
                break;
            case 6:
                switch (GameData.tickIndex) {
                    case 1:
                        // Mode prompt: confirm switches the unit to state 2, and either way the
                        // unit then moves.
                        if (isPrimary) {
                            unit.state = 2;
                        }
                        enterState(2);
                        unit.decide();
                        unit.pendingMove = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                switch (GameData.tickIndex) {
                    // Slot placement: sub-state 1 lists the options, and cancelling there ends
                    // placement for this unit.
                    case 0:
                        lookupHint(3);
                        setSubState(1);
                        break;
                    case 1:
                        if (!isPrimary) {
                            setSubState(3);
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Returns the first tower in model.parts that stands on the tile, or null.
     */
    public static TowerSprite findAttackAt(int x, int y) {
        Sprite item;
        for (int i = 0; i < GameData.model.parts.length; i++) {
            item = GameData.model.parts[i];
            if (item instanceof TowerSprite) {
                TowerSprite tower = (TowerSprite) item;
                if (x != tower.getTileX()) continue;
                if (y == tower.getTileY()) return (TowerSprite) item;
            }
        }
        return null;
    }

    /**
     * Sets up moveOptions for the current unit and creates its slot sprites on first use. A fresh
     * game gives one slot of variant 0, a computer one of variant 1, and a human the variants in
     * defaultConfig, with the count clamped to 0 to 12. The first two cases also reset the hand to
     * one card 0.
     */
    private static void initUnitSlots() {
        if (isFreshGame) {
            optionCount = 1;
            moveOptions = new int[1];
            moveOptions[0] = 0;
            units[currentIndex].slotCount = 1;
            units[currentIndex].slots[0] = 0;
        } else if (units[currentIndex].computer) {
            optionCount = 1;
            moveOptions = new int[1];
            moveOptions[0] = 1;
            units[currentIndex].slotCount = 1;
            units[currentIndex].slots[0] = 0;
        } else {
            optionCount = defaultConfig[0];
            if (optionCount < 0) optionCount = 0;
            if (optionCount > 12) optionCount = 12;
            moveOptions = new int[optionCount];
            for (int i = 0; i < optionCount; i++) moveOptions[i] = defaultConfig[i + 2];
        }
        // Sprites are created once per unit, each with the animation, kind and variant of its
        // option. moveOptions is then rewritten to slot indices 0 to n - 1.
        if (unitSlots[currentIndex] == null) {
            unitSlots[currentIndex] = new Spot[optionCount];
            for (int i = 0; i < optionCount; i++) {
                unitSlots[currentIndex][i] = new Spot(GameData.slotAnimationId, GameData.slotSequences[moveOptions[i]], 0);
                unitSlots[currentIndex][i].loadAnimation(GameData.source);
                unitSlots[currentIndex][i].id = GameData.slotKinds[moveOptions[i]];
                unitSlots[currentIndex][i].variant = moveOptions[i];
                moveOptions[i] = i;
            }
            return;
        }
        for (int i = 0; i < optionCount; i++) {
            moveOptions[i] = i;
        }
    }

    /**
     * Searches every unit's slots, not only the moving unit's, for a placed slot (bit 8 of
     * mirrorFlags) on the unit's tile with the given id. A hit is kept in lastHitSlot and its
     * flags are cleared, so it fires only once.
     */
    private static boolean findMarkedSlot(Unit unit, int type) {
        lastHitSlot = null;
        int i = 0;
        while (true) {
            if (i < unitSlots.length) {
                if (unitSlots[i] != null) {
                    int j = 0;
                    while (true) {
                        if (j < unitSlots[i].length) {
                            Spot spot = unitSlots[i][j];
                            if ((spot.mirrorFlags & 8) != 0 && spot.gridX == unit.gridX && spot.gridY == unit.gridY && spot.id == type) {
                                lastHitSlot = spot;
                                spot.mirrorFlags = 0;
                                return true;
                            }
                            j++;
                        } else break;
                    }
                }
                i++;
            } else {
                return false;
            }
        }
    }

    /**
     * Takes option index from the remaining list, puts that slot under the acting unit and marks
     * it as placed. Sub-state 2 then moves it with moveCursor. An index past the list is ignored.
     */
    public static void selectTarget(int index) {
        if (index >= moveOptions.length) return;
        selectedAction = moveOptions[index];
        pendingSlot = index;
        setSubState(2);
        unitSlots[currentIndex][selectedAction].gridX = units[currentIndex].gridX;
        unitSlots[currentIndex][selectedAction].gridY = units[currentIndex].gridY;
        unitSlots[currentIndex][selectedAction].mirrorFlags |= 8; // mark the slot as placed on the map
        activeSlot = unitSlots[currentIndex][selectedAction];
        cursorMoved = false;
    }

    /**
     * Places the slot if its tile passes canPlaceAt and removes it from moveOptions: with [0, 1,
     * 2] and pendingSlot 1, the list becomes [0, 2]. With no option left, this unit's placement
     * ends at sub-state 3.
     */
    public static void confirmRemove() {
        Spot spot = unitSlots[currentIndex][selectedAction];
        if (Spot.canPlaceAt(spot, spot.gridX, spot.gridY)) {
            for (int i = pendingSlot; i + 1 < optionCount; i++) {
                moveOptions[i] = moveOptions[i + 1];
            }
            if (--optionCount > 0) setSubState(1);
            else setSubState(3);
            activeSlot = null;
        }
    }

    /**
     * Clears all flags, bit 8 included, so the slot leaves the map. Play returns to the list with
     * the option still in it.
     */
    public static void cancelEdit() {
        Spot spot = unitSlots[currentIndex][selectedAction];
        spot.mirrorFlags = 0;
        setSubState(1);
    }

    /**
     * Moves the slot by one tile on each axis and keeps it within the columns of the widest layer
     * and the rows of the tallest one. x steps back until it is below the column count, while y
     * steps back once when it reaches the row count.
     */
    public static void moveCursor(int dx, int dy) {
        Spot spot = unitSlots[currentIndex][selectedAction];
        Spot spot2 = spot;
        spot.gridX += dx;
        if (spot2.gridX < 0) {
            spot2.gridX = 0;
        }
        while (true) {
            int x = spot2.gridX;
            Animation atlas = GameData.model.atlas;
            int maxCol = 0;
            for (int i = 0; i < atlas.layers.length; i++) {
                TileLayer frame = atlas.layers[i]; // scan all layers for the widest column count
                int cols = frame.columns;
                if (cols > maxCol) maxCol = cols;
            }
            if (x < maxCol) break;
            spot2.gridX--;
        }
        spot2.gridY += dy;
        if (spot2.gridY < 0) {
            spot2.gridY = 0;
        }
        int y = spot2.gridY;
        Animation atlas = GameData.model.atlas;
        int maxRow = 0;
        for (int i = 0; i < atlas.layers.length; i++) {
            TileLayer frame = atlas.layers[i]; // same scan for row limit
            int rows = frame.rows;
            if (rows > maxRow) maxRow = rows;
        }
        if (y >= maxRow) {
            spot2.gridY--;
        }
        cursorMoved = Spot.canPlaceAt(spot2, spot2.gridX, spot2.gridY);
    }

    /**
     * Plays the card at hand position index, during the card choice (4) or for a computer's card
     * (7). Positions past the hand are ignored.
     */
    public static void chooseOption(int index) {
        Unit unit = focusUnit();
        if (GameData.sceneIndex == 1) {
            switch (GameData.tickIndex) {
                case 4:
                case 7:
                    if (index >= unit.slotCount) return;
                    pendingSlot = index;
                    selectedAction = unit.slots[index];
                    // Shield, pass-on and half-price cards cannot be played. Sub-state 102 returns
                    // to the card choice at phase 4.
                    if (isShieldCard(selectedAction) || isPassOnCard(selectedAction) || isHalfPriceCard(selectedAction)) {
                        enterStateWith(3, 102);
                        return;
                    }
                    currentRows = GameData.cardEffectRows[selectedAction];
                    pendingEffect = GameData.cardEffects[selectedAction];
                    pendingEffectArg = GameData.cardAmounts[selectedAction];
                    // false makes the end of the card return to scene 1 instead of ending the
                    // tile.
                    canRetry = false;
                    // Entering scene 3 at sub-state 0 runs that sub-state's trap check first.
                    // buildActionList then sets the sub-state for targeting.
                    enterStateWith(3, 0);
                    buildActionList(GameData.cardTargets[selectedAction]);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Writes the session only during the card choice. The layout is seed, level, fresh flag, unit
     * count, the units and currentIndex. Then come the level and owner index of each tower in
     * model.parts order, and for each unit a slot count with x, y and flags per slot. loadGame and
     * loadLevel read the fields in this order.
     */
    public static void saveGame() {
        if (GameData.sceneIndex == 1 && GameData.tickIndex == 4) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream out2 = new DataOutputStream(bos);
                out2.writeLong(rng.getSeed());
                out2.writeInt(levelIndex);
                out2.writeBoolean(isFreshGame);
                out2.writeInt(units.length);
                for (int i = 0; i < units.length; i++) {
                    units[i].save(out2);
                }
                out2.writeInt(currentIndex);
                for (int i = 0; i < GameData.model.parts.length; i++) {
                    if (GameData.model.parts[i] instanceof TowerSprite) {
                        TowerSprite tower = (TowerSprite) GameData.model.parts[i];
                        out2.writeInt(tower.level);
                        out2.writeInt(tower.owner == null ? -1 : tower.owner.team); // -1 = neutral
                    }
                }
                for (int i = 0; i < units.length; i++) {
                    out2.writeInt(unitSlots[i].length);
                    for (int j = 0; j < unitSlots[i].length; j++) {
                        Spot spot = unitSlots[i][j];
                        out2.writeInt(spot.gridX);
                        out2.writeInt(spot.gridY);
                        out2.writeInt(spot.mirrorFlags);
                    }
                }
                out2.flush();
                bos.close();
                byte[] bytes = bos.toByteArray();
                RecordStore store = RecordStore.openRecordStore("RICH0.sav", true);
                if (store.getNumRecords() != 0) {
                    store.setRecord(1, bytes, 0, bytes.length); // update record 1 in place
                } else {
                    store.addRecord(bytes, 0, bytes.length);
                }
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opening with create set makes an empty store when none exists, so this then returns false.
     * Any failure also counts as no save.
     */
    public static boolean hasSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("RICH0.sav", true);
            int records = store.getNumRecords();
            store.closeRecordStore();
            if (records == 0) {
                return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads only the header and sets units to an empty array of the saved size. The rest stays in
     * saveReader for loadLevel, which must come next. Scene 1, sub-state 0, is set first, even
     * when no save exists.
     */
    public static boolean loadGame() {
        GameData.sceneIndex = 1;
        GameData.tickIndex = 0;

        try {
            RecordStore store = RecordStore.openRecordStore("RICH0.sav", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            } else {
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream bis = new ByteArrayInputStream(record);
                saveReader = new DataInputStream(bis);
                rng.setSeed(saveReader.readLong());
                levelIndex = saveReader.readInt();
                isFreshGame = saveReader.readBoolean();
                units = new Unit[saveReader.readInt()];
                return true;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Shield, pass-on and half-price cards are recognised by effect codes -11, -10 and -12. They
     * act only in reaction and are never played.
     */
    public static boolean isShieldCard(int slot) {
        if (GameData.cardEffects[slot] == -11) return true;
        return false;
    }

    public static boolean isPassOnCard(int slot) {
        if (GameData.cardEffects[slot] == -10) return true;
        return false;
    }

    public static boolean isHalfPriceCard(int slot) {
        if (GameData.cardEffects[slot] == -12) return true;
        return false;
    }

    /**
     * Of nine equally likely results, one gives 15 coupons (lastRoll 2), two give 3 (lastRoll 1),
     * and six take 5 (lastRoll 0). Coupons can go below 0.
     */
    public static void rollEvent(int roll) {
        lastRollCategory = roll;
        int result = rng.nextInt(9);
        Unit unit = units[currentIndex];
        if (result < 1) {
            lastRoll = 2;
            unit.coupons += 15;
            return;
        }
        if (result < 3) {
            lastRoll = 1;
            unit.coupons += 3;
            return;
        }
        lastRoll = 0;
        unit.coupons -= 5;
    }

    /**
     * The defaults are set first, so they remain when the settings store is empty or reading fails
     * part way.
     */
    public static void loadSettings() {
        savedConfig[0] = 4;
        savedConfig[1] = 6;
        savedConfig[2] = 0;
        savedConfig[3] = 1;
        savedConfig[4] = 2;
        savedConfig[5] = 3;
        defaultConfig[0] = 1;
        defaultConfig[1] = 6;
        defaultConfig[2] = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("RICH.sav", true);
            if (store.getNumRecords() != 0) {
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream bis = new ByteArrayInputStream(record);
                DataInputStream in2 = new DataInputStream(bis);
                GameData.openLevels = in2.readInt();
                // The stored flag count may differ from hintShown.length. Surplus flags are
                // still read so the following fields stay aligned, and they are simply dropped.
                int flagCount = in2.readInt();
                for (int i = 0; i < flagCount; i++) {
                    boolean flag = in2.readBoolean();
                    if (i < GameData.hintShown.length) {
                        GameData.hintShown[i] = flag;
                    }
                }
                // Unlike the level flags, no count is stored for achievementEarned. The array must
                // have the same length as when the record was written, or the two config blocks
                // are read from the wrong offset.
                for (int i = 0; i < GameData.achievementEarned.length; i++) {
                    GameData.achievementEarned[i] = in2.readBoolean();
                }
                for (int i = 0; i < 20; i++) savedConfig[i] = in2.readInt();
                for (int i = 0; i < 20; i++) defaultConfig[i] = in2.readInt();
                bis.close();
            } else {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the human hand into savedConfig unless the game is fresh, then writes the settings
     * record.
     */
    public static void saveSettings() {
        if (!isFreshGame) {
            // The loop does not stop at the first human unit. With several such units,
            // the last one's hand is the one stored.
            for (int i = 0; i < units.length; i++) {
                if (!units[i].computer) {
                    savedConfig[0] = units[i].slotCount;
                    savedConfig[1] = units[i].slotCapacity;
                    for (int j = 0; j < units[i].slots.length; j++)
                        savedConfig[j + 2] = units[i].slots[j];
                }
            }
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out2 = new DataOutputStream(bos);
            // Field order must match loadSettings: version, level flag count, level flags,
            // achievementEarned flags, then 20 ints of savedConfig and 20 of defaultConfig.
            out2.writeInt(GameData.openLevels);
            out2.writeInt(GameData.hintShown.length);
            for (int i = 0; i < GameData.hintShown.length; i++) {
                out2.writeBoolean(GameData.hintShown[i]);
            }
            for (int i = 0; i < GameData.achievementEarned.length; i++) {
                out2.writeBoolean(GameData.achievementEarned[i]);
            }
            for (int i = 0; i < 20; i++) out2.writeInt(savedConfig[i]);
            for (int i = 0; i < 20; i++) out2.writeInt(defaultConfig[i]);
            out2.flush();
            bos.close();
            byte[] bytes = bos.toByteArray();
            RecordStore store = RecordStore.openRecordStore("RICH.sav", true);
            if (store.getNumRecords() != 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }
}
