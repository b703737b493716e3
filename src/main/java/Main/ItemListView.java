/*
 * Shows the achievements that are earned or not hidden as a list that scrolls through seven grid
 * cells. tick rebuilds the shared visibleIndices table, then runs super.tick, then moves cursor
 * with focusNext/focusPrev for each matching key event. It then fills the cells starting at
 * scrollOffset and moves the highlight onto the cursor's cell. cursor and scrollOffset always keep
 * the cursor inside the seven-cell window. onEnter fills scene 603 with the selected achievement
 * and hides this view's grandparent.
 */
package Main;

import unnamed.GameCanvas;
import unnamed.GameData;
import unnamed.Widget;

public final class ItemListView extends Widget
{
    /**
     * Position within visibleIndices, from 0 to itemCount - 1; it is not an index into the
     * achievement arrays.
     */
    private int cursor = 0;
    /**
     * Entry shown in grid cell 0, kept so that cursor - scrollOffset stays between 0 and 6.
     */
    private int scrollOffset = 0;
    private int itemCount = 0;
    /**
     * Static, so it is shared by every instance. It is sized once from achievementEarned.length.
     */
    private static int[] visibleIndices = null;
    
    
    public ItemListView()
    {
        super(5);
    }

    
    protected final void tick()
    {
        if (isVisible())
        {
            // alloc and fill indices table
            if (visibleIndices == null)
            {
                // Allocated once, on the first visible tick, at the full achievement count, so
                // every achievement fits even when all are listed.
                visibleIndices = new int[GameData.achievementEarned.length];
            }

            // write array of visible item indices
            itemCount = 0;
            
            for (int i = 0; i < GameData.achievementEarned.length; ++i)
            {
                // Hidden achievements appear only after they are earned. Example: earned {F,T,F}
                // and hidden {T,T,F} give visibleIndices {1,2} and itemCount 2.
                if (GameData.achievementEarned[i] || !GameData.achievementHidden[i])
                {
                    visibleIndices[itemCount++] = i;
                }
            }
        }

        super.tick();

        if (isVisible())
        {            
            for (int i = 0; i < GameCanvas.keyEventCount; ++i)
            {
                int action = GameCanvas.keyEvents[i];
                
                if (action == 5 || action == 54
                    || action == 6 || action == 56)
                {
                    // The focused widget is passed in but never read; only cursor and scrollOffset
                    // change. The -1 overwrite removes the code from the shared keyEvents array.
                    focusNext(engine.focused);
                    GameCanvas.keyEvents[i] = -1;
                }
                
                if (action == 2 || action == 52
                    || action == 1 || action == 50)
                {
                    focusPrev(engine.focused);
                    GameCanvas.keyEvents[i] = -1;
                }
            }

            // children[1] must hold at least seven cells, and children[0] holds three indicator
            // widgets at indexes 0 to 2.
            Widget grid = children[1];
        
            for (int i = 0; i < 7; ++i)
            {
                Widget item = grid.children[i];

                // Example: scrollOffset 3 and itemCount 8 put entries 3 to 7 in cells 0 to 4, and
                // leave cells 5 and 6 as empty placeholders.
                if (i + scrollOffset < itemCount)
                {
                    item.setVisible(true);
                    item.setSelectable(true);

                    item.setState(GameData.achievementIcons[visibleIndices[i + scrollOffset]]);

                    if (i + scrollOffset == cursor)
                    {
                        children[0].children[2].origin = item.origin;
                    }
                }
                else
                {
                    // Cells past the end stay visible but show state 118 and cannot be selected.
                    item.setVisible(true);
                    item.setState(118);
                    item.setSelectable(false);
                }
            }
            
            children[0].children[0].setVisible(scrollOffset > 0);
            // Example: itemCount 9 and scrollOffset 2 give 9 < 9, so this indicator is hidden
            // because entry 8 is already in cell 6.
            children[0].children[1].setVisible(scrollOffset + 7 < itemCount);
            children[0].children[2].setVisible(itemCount > 0);
        }
    }
    
    
    protected final void focusNext(Widget unused)
    {
        if (cursor < itemCount - 1)
        {
            ++cursor;

            // Scrolls by one only when the cursor steps past cell 6, so the window follows the
            // cursor.
            if ((cursor - scrollOffset) >= 7)
            {
                ++scrollOffset;
            }
        }
        else if (isWrapAllowed())
        {                        
            // At the last entry the cursor wraps to the top only when isWrapAllowed agrees;
            // otherwise it stays put.
            cursor = 0;
            scrollOffset = 0;
        }
    }
  
    
    protected final void focusPrev(Widget unused)
    {
        if (cursor > 0)
        {
            --cursor;

            if (cursor < scrollOffset)
            {
                --scrollOffset;
            }
        }
        else if (isWrapAllowed())
        {
            cursor = itemCount - 1;
            
            // Example: itemCount 10 and scrollOffset 0 give cursor 9, and the loop raises
            // scrollOffset to 3 so the last entry lands in cell 6.
            while ((cursor - scrollOffset) >= 7)
            {
                ++scrollOffset;
            }
        }
    }
  
    
    public final boolean onEnter()
    {
        if (itemCount > 0)
        {
            // visibleIndices[cursor] maps the list position back to the achievement index. Id 12
            // is shown only for achievements not yet earned. The method returns true even when the
            // list is empty.
            Widget info = engine.getScene(603);

            info.findById(10).setState(GameData.achievementIcons[visibleIndices[cursor]]);
            info.findById(11).text = GameData.achievementDescriptions[visibleIndices[cursor]];
            info.findById(12).setVisible(!GameData.achievementEarned[visibleIndices[cursor]]);
            info.setVisible(true);

            parent.parent.setVisible(false);
        }

        return true;
    }
}
