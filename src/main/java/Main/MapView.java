/*
 * Paints the battle map and its sprites through a single static camera, and turns key input into
 * BattleState calls chosen by the pair GameData.sceneIndex and GameData.tickIndex. paintSelf draws
 * the model offset by the camera. On its first call it builds one array of units, level parts and
 * unit slots, and then on every call re-sorts that array by posY and then by speed before painting
 * it. loadResources loads the level and points the camera at the focus unit. tick retargets the
 * camera, recomputes its bounds from the tile layers, and handles this frame's key events and key
 * history. It then places the cursor widget, and finally shows a pending dialogue or reveals one
 * newly earned achievement.
 */
package Main;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;
import unnamed.Camera;
import unnamed.GameCanvas;
import unnamed.GameData;
import unnamed.ResourceLoader;
import unnamed.Sprite;
import unnamed.TileLayer;
import unnamed.Widget;

public final class MapView extends Widget
{
    /**
     * Static, so every MapView shares one camera. Its x and y are the centre of the view in map
     * coordinates.
     */
    static Camera camera = new Camera();
    /**
     * Built on the first paint and then reused, so the sorts below always start from the previous
     * frame's order.
     */
    private Sprite[] sprites = null;
    
    
    public MapView()
    {
        super(5);
    }

    
    protected final void paintSelf(Graphics _g)
    {
        _g.setColor(0);
        _g.fillRect(0, 0, contentWidth, contentHeight);
        
        // Converts the camera centre into the view's top-left corner. Example: camera.x 300 with
        // contentWidth 240 gives cx 180.
        int cx = camera.x - contentWidth / 2;
        int cy = camera.y - contentHeight / 2;
             
        GameData.model.paint(_g, 0, 0, contentWidth, contentHeight, cx, cy);
        
        // put all sprites into one array
        if (sprites == null)
        {
            // Total size is units plus level parts plus the length of each unit's slot row.
            // unitSlots is read only for the first units.length rows. The array is never rebuilt,
            // so sprites added later are never painted here.
            int nSprites = BattleState.units.length + GameData.model.parts.length;
            int count = 0;
            
            for (int i = 0; i < BattleState.units.length; ++i)
            {
                nSprites += BattleState.unitSlots[i].length;
            }
            
            sprites = new Sprite[nSprites];
            
            // units
            for (int i = 0; i < BattleState.units.length; ++i)
            {
                sprites[count++] = BattleState.units[i];
            }
            
            // level parts
            for (int i = 0; i < GameData.model.parts.length; ++i)
            {
                sprites[count++] = GameData.model.parts[i];
            }
            
            // unit slots
            for (int i = 0; i < BattleState.units.length; ++i)
            {
                for (int j = 0; j < BattleState.unitSlots[i].length; ++j)
                {
                    sprites[count++] = BattleState.unitSlots[i][j];
                }
            }
        }
        
        // sort sprites by Y (depth sorting)
        boolean stable;
        
        // Cocktail sort: the forward pass moves the largest posY to the end and the backward pass
        // moves the smallest to the front. It repeats until a full round makes no swap, so an
        // array already sorted from the last frame costs a single round.
        do
        {
            stable = true;

            for (int i = 0; i < sprites.length - 1; ++i)
            {
                if (sprites[i].posY > sprites[i + 1].posY)
                {
                    Sprite tmp = sprites[i + 1];
                    sprites[i + 1] = sprites[i];
                    sprites[i] = tmp;
                    
                    stable = false;
                }
            }
            
            for (int i = sprites.length - 2; i >= 0; --i)
            {
                if (sprites[i].posY > sprites[i + 1].posY)
                {
                    Sprite tmp = sprites[i + 1];
                    sprites[i + 1] = sprites[i];
                    sprites[i] = tmp;
                    
                    stable = false;
                }
            }
        }
        while (!stable);
        
        // sort by speed
        do
        {
            stable = true;

            // Swaps only on a strictly greater speed, so sprites with equal speed keep their posY
            // order. The result is groups by ascending speed, each ordered by posY.
            for (int i = 0; i < sprites.length - 1; ++i)
            {
                if (sprites[i].speed > sprites[i + 1].speed)
                {
                    Sprite tmp = sprites[i + 1];
                    sprites[i + 1] = sprites[i];
                    sprites[i] = tmp;
                    
                    stable = false;
                }
            }
        }
        while (!stable);
        
        // paint sprites that have flag 8 set
        for (int i = 0; i < sprites.length; ++i)
        {
            // Only sprites with bit 8 of mirrorFlags are drawn. Later entries paint over earlier
            // ones, so higher speed draws on top, and within one speed a larger posY draws on top.
            if ((sprites[i].mirrorFlags & 8) != 0)
            {
                sprites[i].paint(_g, 0, 0, contentWidth, contentHeight, cx, cy, BattleState.levelDone);
            }
        }
    }


    public final void countResources()
    {
        super.countResources();
        
        // Adds the level's step cost after the base widget count.
        BattleState.addStepCost(engine);
    }
    
    
    public final void loadResources(ResourceLoader _res)
    {
        super.loadResources(_res);
        
        // The level is loaded only after the base resources, so focusUnit is ready before the
        // camera targets it.
        BattleState.loadLevel(engine);
        camera.setTarget(BattleState.focusUnit());
    }

    
    protected final void tick()
    {
        // update focus target
        Sprite target = BattleState.focusTarget();
        
        // Scene 1 at tick 5 releases the camera target, which lets the key history loop below
        // scroll the camera by hand.
        if ((GameData.sceneIndex == 1) && (GameData.tickIndex == 5))
        {
            camera.setTarget(null);
        }
        else if (GameData.sceneIndex == 7)
        {
            // In scene 7 the camera stays on a computer focus unit instead of switching to the focus
            // target.
            if (BattleState.focusUnit().computer)
            {
                camera.setTarget(BattleState.focusUnit());
            }
            else
            {
                camera.setTarget(target);
            }
        }
        else
        {
            camera.setTarget(target);
        }
        
        // update camera borders
        camera.minX = contentWidth / 2;
        // Half the view as the minimum keeps the view's top-left corner from going below zero.
        camera.minY = contentHeight / 2;
        
        // Width and height take the largest values across all layers, measured separately.
        // Example: a widest layer of 40 columns of 16 px gives 640, and with contentWidth 240 maxX
        // is 520.
        int maxWidth = 0;
        Animation atlas = GameData.model.atlas;
                
        for (int i = 0; i < atlas.layers.length; ++i)
        {
            TileLayer tiles = atlas.layers[i];
            
            int w = tiles.columns * tiles.cellWidth;
            
            if (w > maxWidth)
            {
                maxWidth = w;
            }
        }
        
        camera.maxX = maxWidth - (contentWidth / 2);
        
        int maxHeight = 0;
                
        for (int i = 0; i < atlas.layers.length; ++i)
        {
            TileLayer tiles = atlas.layers[i];
            
            int h = tiles.rows * tiles.cellHeight;
            
            if (h > maxHeight)
            {
                maxHeight = h;
            }
        }
        
        camera.maxY = maxHeight - (contentHeight / 2);
        
        if (BattleState.levelDone)
        {
            // Once the level is done, only the camera moves here; input, the cursor, achievements
            // and super.tick are all skipped below.
            camera.update(320, 320);
        }
        
        if (!BattleState.levelDone && isVisible())
        {
            // Each key event is matched against the checks in order, and the first branch that
            // matches handles it.
            for (int i = 0; i < GameCanvas.keyEventCount; ++i)
            {
                int action = GameCanvas.keyEvents[i];
                
                // In scene 7 at tick 2, each press moves a human unit's cursor one cell and resets
                // stepCounter. The history loop below repeats the move only after stepCounter
                // exceeds 3.
                if (GameData.sceneIndex == 7 && GameData.tickIndex == 2)
                {
                    if (!BattleState.currentUnit().computer)
                    {
                        if (action == 50 || action == 1)
                        {
                            BattleState.stepCounter = 0;
                            BattleState.moveCursor(0, -1);
                        }
                        else if (action == 56 || action == 6)
                        {
                            BattleState.stepCounter = 0;
                            BattleState.moveCursor(0, 1);
                        }
                        else if (action == 52 || action == 2)
                        {
                            BattleState.stepCounter = 0;
                            BattleState.moveCursor(-1, 0);
                        }
                        else if (action == 54 || action == 5)
                        {
                            BattleState.stepCounter = 0;
                            BattleState.moveCursor(1, 0);
                        }
                        else if (action == 21 || action == 8 || action == 53)
                        {
                            BattleState.confirmRemove();
                        }
                        else if (action == 22)
                        {
                            BattleState.cancelEdit();
                        }
                    }
                }
                else if (GameData.sceneIndex == 5 && GameData.tickIndex == 1
                         && action == 22)
                {
                    // In scene 5 at tick 1, code 22 opens scene 903 for a fresh game or 901
                    // otherwise. The return skips the remaining events, BattleState.update and
                    // super.tick for this frame.
                    if (BattleState.isFreshGame)
                    {
                        engine.getScene(903).onEnter();
                    }
                    else
                    {
                        engine.getScene(901).onEnter();
                    }
                    return;
                }
                else if (GameData.sceneIndex == 5 && GameData.tickIndex == 2
                         && (action == 21 || action == 8
                         || action == 53 || action == 22))
                {
                    // In scene 5 at tick 2, any of 21, 8, 53 or 22 opens scene 902 and likewise
                    // ends the tick early.
                    engine.getScene(902).onEnter();
                    return;
                }
                else if (GameData.sceneIndex == 1 && GameData.tickIndex == 5
                        && (action == 21 || action == 8
                        || action == 53 || action == 22))
                {
                    // In scene 1 at tick 5 the event is cleared from keyEvents before the
                    // sub-state is set to 4.
                    GameCanvas.keyEvents[i] = -1;
                    BattleState.setSubState(4);
                }
                else if (action == 22)
                {
                    // Whenever scene 251 is visible, code 22 first hides scenes 252 and 253, even
                    // in the states where the rest of the handling is skipped.
                    if (engine.getScene(251).isVisible())
                    {
                        Widget firstPanel = engine.getScene(252);
                        Widget secondPanel = engine.getScene(253);

                        firstPanel.setVisible(false);
                        secondPanel.setVisible(false);
                    }

                    // The rest of the code 22 handling is skipped in the scene and tick pairs 1/3,
                    // 6/1 and 1/4.
                    if ((GameData.sceneIndex != 1 || GameData.tickIndex != 3)
                        && (GameData.sceneIndex != 6 || GameData.tickIndex != 1)
                        && (GameData.sceneIndex != 1 || GameData.tickIndex != 4))
                    {
                        if (GameData.sceneIndex == 3 &&
                                (GameData.tickIndex == 31 || GameData.tickIndex == 30))
                        {
                            // Clearing the event does not stop the handling; the unit check below
                            // still runs for ticks 30 and 31.
                            GameCanvas.keyEvents[i] = -1;
                        }

                        if (GameData.sceneIndex == 3 && GameData.tickIndex == 104)
                        {
                            // Tick 104 of scene 3 switches the state with enterStateWith(3, 100)
                            // and hides both panels before the unit check runs.
                            BattleState.enterStateWith(3, 100);

                            Widget firstPanel = engine.getScene(252);
                            Widget secondPanel = engine.getScene(253);

                            firstPanel.setVisible(false);
                            secondPanel.setVisible(false);
                        }

                        // In scene 3 at ticks 54 and 55 the check uses focusUnit. Everywhere
                        // else it uses currentUnit.
                        if (GameData.sceneIndex == 3 && (GameData.tickIndex == 55
                                                         || GameData.tickIndex == 54))
                        {
                            if (BattleState.focusUnit().computer)
                            {
                                BattleState.chooseAutoAction();
                            }
                            else
                            {
                                BattleState.sendInput(false);
                            }
                        }
                        else
                        {
                            // Code 22 passes false to sendInput, while the confirm codes below
                            // pass true. Computer units get chooseAutoAction in both cases.
                            if (BattleState.currentUnit().computer)
                            {
                                BattleState.chooseAutoAction();
                            }
                            else
                            {
                                BattleState.sendInput(false);
                            }
                        }
                    }
                }
                else if (action == 48)
                {
                    // Code 48 acts here only for computer units, and it also triggers extra
                    // BattleState.update calls in the history loop below.
                    if (BattleState.currentUnit().computer)
                    {
                        BattleState.chooseAutoAction();
                    }
                }
                else if (action == 2 || action == 52)
                {
                    if (GameData.sceneIndex == 1 && GameData.tickIndex == 2)
                    {
                        if (!BattleState.currentUnit().computer)
                        {
                            // moveCounter cycles through 0 to 5 for a human unit with rollPicks
                            // above 0. Stepping down from 0 wraps it to 5.
                            if (BattleState.currentUnit().rollPicks > 0)
                            {
                                if (--BattleState.moveCounter < 0)
                                {
                                    BattleState.moveCounter = 5;
                                }
                            }
                        }
                    }
                    else if (GameData.sceneIndex == 3 && GameData.tickIndex == 31)
                    {
                        BattleState.prevAction();
                    }
                    else if (GameData.sceneIndex == 3 &&
                                (GameData.tickIndex == 30 || GameData.tickIndex == 56))
                    {
                        // Stepping through candidates checks activeUnit, not currentUnit, and does
                        // nothing for computer units.
                        if (BattleState.activeUnit().computer == false)
                        {
                            BattleState.prevCandidate();
                        }
                    }
                }
                else if (action == 5 || action == 54)
                {
                    if (GameData.sceneIndex == 1 && GameData.tickIndex == 2)
                    {
                        if (!BattleState.currentUnit().computer)
                        {
                            if (BattleState.currentUnit().rollPicks > 0)
                            {
                                // Stepping up from 5 wraps moveCounter back to 0.
                                if (++BattleState.moveCounter > 5)
                                {
                                    BattleState.moveCounter = 0;
                                }
                            }
                        }
                    }
                    else if (GameData.sceneIndex == 3 && GameData.tickIndex == 31)
                    {
                        BattleState.nextAction();
                    }
                    else if (GameData.sceneIndex == 3 &&
                                (GameData.tickIndex == 30 || GameData.tickIndex == 56))
                    {
                        if (BattleState.activeUnit().computer == false)
                        {
                            BattleState.nextCandidate();
                        }
                    }
                }
                else if (action == 21 || action == 8 || action == 53)
                {
                    // The confirm codes 21, 8 and 53 are ignored in the pairs 1/3, 7/0 and 6/1.
                    if ((GameData.sceneIndex != 1 || GameData.tickIndex != 3)
                        && (GameData.sceneIndex != 7 || GameData.tickIndex != 0)
                        && (GameData.sceneIndex != 6 || GameData.tickIndex != 1))
                    {
                        if (action == 21 && GameData.sceneIndex == 1
                            && GameData.tickIndex == 4)
                        {
                            // Only code 21 opens scene 401 in scene 1 at tick 4 and clears the
                            // event. Codes 8 and 53 in that state fall through to the final
                            // branch.
                            engine.getScene(401).setVisible(true);
                            GameCanvas.keyEvents[i] = -1;
                        }
                        else if (GameData.sceneIndex == 3 && (GameData.tickIndex == 55
                                                              || GameData.tickIndex == 54))
                        {
                            if (BattleState.focusUnit().computer)
                            {
                                BattleState.chooseAutoAction();
                            }
                            else
                            {
                                BattleState.sendInput(true);
                            }
                        }
                        else
                        {
                            if (BattleState.currentUnit().computer)
                            {
                                BattleState.chooseAutoAction();
                            }
                            else
                            {
                                BattleState.sendInput(true);
                            }
                        }
                    }
                }
            } // for each key event
            
            
            // Runs once after all key events, before the key history is read.
            BattleState.update();
            
            for (int i = 0; i < GameCanvas.keyHistoryCount; ++i)
            {
                int action = GameCanvas.keyHistory[i];
                
                if (action == 48)
                {
                    // Each 48 entry in keyHistory adds one more update, so a single frame can
                    // advance BattleState several times.
                    BattleState.update();
                }
                                    
                if (GameData.sceneIndex == 7 && GameData.tickIndex == 2)
                {
                    // The cursor repeats only while stepCounter is above 3, which a fresh press in
                    // the event loop has just reset to 0.
                    if (BattleState.stepCounter > 3)
                    {
                        if (action == 50 || action == 1)
                        {
                            BattleState.moveCursor(0, -1);
                        }
                        else if (action == 56 || action == 6)
                        {
                            BattleState.moveCursor(0, 1);
                        }
                        else if (action == 52 || action == 2)
                        {
                            BattleState.moveCursor(-1, 0);
                        }
                        else if (action == 54 || action == 5)
                        {
                            BattleState.moveCursor(1, 0);
                        }
                    }
                }
                else if (GameData.sceneIndex == 1
                         && (GameData.tickIndex == 5 || GameData.tickIndex == 4))
                {
                    // Manual scrolling in scene 1 at ticks 4 and 5 pauses while scene 401 is
                    // shown. Codes 49, 51, 55 and 57 fall into two groups each, so they move the
                    // camera diagonally, for example 49 moves it up and left.
                    if (!engine.getScene(401).isVisible())
                    {
                        // scroll up
                        if (action == 1
                            || action == 50
                            || action == 49
                            || action == 51)
                        {
                            BattleState.setSubState(5);
                            // Each history entry moves the camera 8 pixels and sets the sub-state
                            // to 5.
                            camera.y -= 8;
                        }

                        // scroll down
                        if (action == 6
                            || action == 56
                            || action == 55
                            || action == 57)
                        {
                            BattleState.setSubState(5);
                            camera.y += 8;
                        }

                        // scroll left
                        if (action == 2
                                || action == 52
                                || action == 49
                                || action == 55)
                        {
                            BattleState.setSubState(5);
                            camera.x -= 8;
                        }

                        // scroll right
                        if (action == 5
                                || action == 54
                                || action == 51
                                || action == 57)
                        {
                            BattleState.setSubState(5);
                            camera.x += 8;
                        }
                    }
                }
            } // for each key history entry
            
            // Called after the manual offsets, so this frame's scrolling is applied before the
            // cursor position is computed.
            camera.update(320, 320);
            
            // update cursor
            Widget cursor = engine.getScene(1095);
            
            // Hidden on every tick and shown again only in scene 3 at ticks 30, 31 and 56.
            cursor.setVisible(false);
            
            if (GameData.sceneIndex == 3)
            {
                switch (GameData.tickIndex)
                {
                    case 30:
                    case 31:
                    case 56:
                        int cx = camera.x - contentWidth / 2;
                        int cy = camera.y - contentHeight / 2;

                        cursor.setVisible(true);
                        // Places the cursor 64 px above the focus target, relative to the view's
                        // corner. Example: posX 400 with cx 180 gives x 220.
                        cursor.setOrigin((short)(target.posX - cx),
                                         (short)(target.posY - cy - 64));
                        break;
                }
            }
            
            // Widget 12 follows the cursor widget's visibility.
            findById(12).setVisible(cursor.isVisible());
            
            // A pendingDialogue is sent to showDialogue once and then cleared to -1. The return
            // skips super.tick() for this frame.
            if (BattleState.pendingDialogue >= 0)
            {
                ((GameScreen)engine).showDialogue(BattleState.pendingDialogue);
                BattleState.pendingDialogue = -1;
                return;
            }
            else if (BattleState.newAchievementCount > 0 && GameData.sceneIndex == 4)
            {
                Widget info = engine.getScene(601);
                // newAchievements is used as a queue, with one entry handled per tick. The remaining
                // entries shift down by one.
                int index = BattleState.newAchievements[0];
                
                // Example: count 3 with queue {4,9,2} takes index 4, leaves {9,2,2} and sets count
                // to 2, so the stale last slot is ignored.
                for (int i = 0; i < BattleState.newAchievementCount - 1; ++i)
                {
                    BattleState.newAchievements[i] = BattleState.newAchievements[i + 1];
                }
                
                --BattleState.newAchievementCount;
                
                GameData.achievementEarned[index] = true;
                // Setting levelDone stops all input handling on later ticks, and makes the top of
                // tick call camera.update instead.
                BattleState.levelDone = true;
                
                info.setVisible(true);
                info.findById(10).setState(GameData.achievementIcons[index]);
                info.findById(11).text = GameData.achievementDescriptions[index];
                
                // Runs after the achievement is marked earned and the info scene is filled.
                BattleState.saveSettings();
            }

            // Reached only when no dialogue was pending this tick.
            super.tick();
        }
    }
}
