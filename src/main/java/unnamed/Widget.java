/*
 * Builds a tree of UI nodes from a stream of packed ints, each node holding packed geometry, flag
 * bits, text, a picture, an animation and small event scripts. refresh runs tick (timers, keys,
 * focus moves), then measure (sizes, bottom-up), then layout (offsets, top-down), and paint then
 * draws the tree by translating into each node's offset. All nodes share one static GameCanvas
 * that load sets before any property is read. A key press is consumed by writing -1 into
 * GameCanvas.keyEvents, so later nodes skip it. The resource methods walk the tree to fetch and
 * store pictures and animations through a ResourceLoader.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Widget {
    /**
     * Node kind: 0 fills the screen at construction, 4 moves focus among its children on
     * navigation keys, and a child record of 5 is built by engine.createScene.
     */
    private int type;
    // width in the low 16 bits, height in the high 16 bits; -1 wraps the content, -2 fills the screen
    private int size;
    public int textColor;
    // animation resource in the low 16 bits, picture resource in the high 16 bits
    private int resIds;
    private int backColor;
    // x in the low 16 bits, y in the high 16 bits
    public int origin;
    /**
     * Bit 31 visible, 30 selectable, 29 focus wraps, 28 calls engine.handleEvent each tick, 16–19
     * page step, 12–14 picture transform (12 and 13 also flip the animation, 14 swaps picture
     * width and height when measuring), 8–11 anchor mode where 1 anchors to the parent, 4–5 and
     * 6–7 parent x and y alignment, 0–1 and 2–3 own x and y alignment.
     */
    public int flags;
    public int id;
    public Widget[] children;
    public int animIndex;
    public String text;
    // blink period in the high 16 bits, hidden ticks per period in the low 16 bits
    private int blink;
    /**
     * Shared by every node. load assigns it before reading properties, because focus, scene
     * creation and event handling all go through it.
     */
    protected static GameCanvas engine;
    public Widget parent;
    /**
     * Period in the high 16 bits and elapsed ticks in the low 16; a negative period, as the
     * default -1 gives, disables it.
     */
    public int timer;
    /**
     * Key codes that trigger onEnter; a -1 entry matches any key, and null accepts none.
     */
    private byte[] acceptedEvents;
    public ImageSheet picture;
    public TileSet animation;
    private int animFrame;
    private int animTick;
    /**
     * Parallel arrays indexed by handler: the event id, then that handler's command codes with
     * their arguments at the same positions.
     */
    private byte[] eventIds;
    private byte[][] eventCommands;
    private int[][] eventArgs;
    /**
     * Counts paint calls modulo the blink period.
     */
    private int blinkPhase;
    /**
     * Top-left corner relative to the parent's translated origin, set by layout and applied in
     * paint.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Pixel size after resolving wrap (-1) and fill (-2); paintSelf reads it, and so does the
     * layout of children.
     */
    protected int contentWidth;
    protected int contentHeight;
    
    public Widget(final int objTypeId) {
        this.type = 0;
        // Both halves become -1, so width and height are sized to content.
        this.size = -1;
        // Starts visible, selectable and wrapping, with page step 1 and anchor mode 1, per the bit
        // layout of flags.
        this.flags = -536805120;
        this.backColor = 0;
        // Both halves become 0xFFFF, which the resource methods read as no animation and no
        // picture.
        this.resIds = -1;
        this.animIndex = 0;
        // 0xFF000000; Graphics.setColor uses the low 24 bits, which gives black.
        this.textColor = -16777216;
        this.acceptedEvents = null;
        this.picture = null;
        this.animation = null;
        // Period -1 with no hidden ticks, so paint always draws the node.
        this.blink = -65536;
        this.eventIds = null;
        this.timer = -1;
        this.type = objTypeId;
        if (objTypeId == 0) {
            // width and height both fill the screen
            this.size = (-2 & 0xFFFF) | -2 << 16;
        }
    }
    
    /**
     * The short cast sign-extends the low half, so a stored 0xFFFF reads as -1.
     */
    public final short getOriginX() {
        return (short)this.origin;
    }
    
    public final short getOriginY() {
        return (short)(this.origin >> 16);
    }
    
    public final void setOriginX(final short originX) {
        this.origin = ((this.origin & 0xFFFF0000) | (originX & 0xFFFF));
    }
    
    public final void setOriginY(final short originY) {
        this.origin = ((this.origin & 0xFFFF) | originY << 16);
    }
    
    public final void setOrigin(final short originX, final short originY) {
        // setOrigin(-3, 10) stores 0x000AFFFD.
        this.origin = ((originX & 0xFFFF) | originY << 16);
    }
    
    public final short getWidth() {
        return (short)this.size;
    }
    
    public final short getHeight() {
        return (short)(this.size >> 16);
    }
    
    public final void setWidth(final short width) {
        this.size = ((this.size & 0xFFFF0000) | (width & 0xFFFF));
    }
    
    public final void setVisible(final boolean visible) {
        if (visible) {
            this.flags |= Integer.MIN_VALUE;
        }
        else {
            this.flags = (this.flags & 0x7FFFFFFF);
        }
    }
    
    public final boolean isVisible() {
        return (this.flags & Integer.MIN_VALUE) != 0x0;
    }
    
    public final void setSelectable(final boolean selectable) {
        if (selectable) {
            this.flags |= 0x40000000;
        }
        else {
            this.flags = (this.flags & 0xBFFFFFFF);
        }
    }
    
    public final boolean isSelectable() {
        return (this.flags & 0x40000000) != 0x0;
    }
    
    public final boolean isWrapAllowed() {
        return (this.flags & 0x20000000) != 0x0;
    }
    
    /**
     * Bits 16–19, from 0 to 15; the page-focus methods move by this many children.
     */
    public final int getPageStep() {
        return this.flags >> 16 & 0xF;
    }
    
    /**
     * Reads the node type, then its properties, handlers and children, and closes the stream after
     * a full read. Any exception yields null.
     */
    public static Widget load(final GameCanvas engine, final InputStream inputStream, final ResourceLoader loader) {
        try {
            final Widget loadedWidget = new Widget(ResourceLoader.readPackedInt(inputStream));
            Widget.engine = engine;
            loadedWidget.readProperties(inputStream, loader);
            inputStream.close();
            return loadedWidget;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    private void readProperties(final InputStream inputStream, final ResourceLoader loader) throws IOException {
        // Each property is a key and value pair. Keys the switch does not list are read and
        // ignored, and later pairs override earlier ones.
        for (int propertyCount = ResourceLoader.readPackedInt(inputStream), i = 0; i < propertyCount; ++i) {
            int key = ResourceLoader.readPackedInt(inputStream);
            int value = ResourceLoader.readPackedInt(inputStream);
            switch (key) {
                case 0: {
                    this.setOriginX((short)value);
                    continue;
                }
                case 1: {
                    this.setOriginY((short)value);
                    continue;
                }
                case 7: {
                    // Anchor mode, bits 8–11.
                    this.flags = ((this.flags & 0xFFFFF0FF) | value << 8);
                    continue;
                }
                case 2: {
                    this.setWidth((short)value);
                    continue;
                }
                case 3: {
                    // Height goes into the high half; the short cast keeps -1 and -2 as wrap and
                    // fill.
                    this.size = ((this.size & 0xFFFF) | (short)value << 16);
                    continue;
                }
                case 4: {
                    // -1 hides and -2 shows; any other value shows when nonzero.
                    if (value == -1) {
                        this.setVisible(false);
                        continue;
                    }
                    if (value == -2) {
                        this.setVisible(true);
                        continue;
                    }
                    this.setVisible(value != 0);
                    continue;
                }
                case 16: {
                    this.id = value;
                    continue;
                }
                case 65: {
                    // 1 takes focus; 0 drops focus only if this node holds it.
                    if (engine.focused == this && value == 0) {
                        engine.setFocus(null);
                        continue;
                    }
                    if (value == 1) {
                        engine.setFocus(this);
                        continue;
                    }
                    continue;
                }
                case 5: {
                    // Own alignment, bits 0–3: x in bits 0–1, y in bits 2–3.
                    this.flags = ((this.flags & 0xFFFFFFF0) | value);
                    continue;
                }
                case 6: {
                    // Parent alignment, bits 4–7: x in bits 4–5, y in bits 6–7.
                    this.flags = ((this.flags & 0xFFFFFF0F) | value << 4);
                    continue;
                }
                case 8: {
                    // The value is an index into the loader's string table.
                    this.text = loader.getStringTable().getString(value);
                    continue;
                }
                case 9: {
                    // Picture id, high half.
                    this.resIds = ((this.resIds & 0xFFFF) | value << 16);
                    continue;
                }
                case 11: {
                    // Picture transform, bits 12–14.
                    this.flags = ((this.flags & 0xFFFF8FFF) | value << 12);
                    continue;
                }
                case 12: {
                    this.backColor = value;
                    continue;
                }
                case 13: {
                    // Animation id, low half.
                    this.resIds = ((this.resIds & 0xFFFF0000) | (value & 0xFFFF));
                    continue;
                }
                case 14: {
                    this.animIndex = value;
                    continue;
                }
                case 15: {
                    this.textColor = value;
                    continue;
                }
                case 19: {
                    this.setSelectable(value != 0);
                    continue;
                }
                case 30: {
                    // Page step, cut to 4 bits.
                    this.flags = ((this.flags & 0xFFF0FFFF) | (value & 0xF) << 16);
                    continue;
                }
                case 20: {
                    this.blink = ((this.blink & 0xFFFF) | value << 16);
                    continue;
                }
                case 21: {
                    this.blink = ((this.blink & 0xFFFF0000) | value & 0xFFFF);
                    continue;
                }
                case 18: {
                    // Sets the period and zeroes the count; a value of 5 fires the timer event on
                    // the 11th tick, as traced in tick.
                    this.timer = value << 16;
                    continue;
                }
                case 31: {
                    if (value != 0) {
                        this.flags |= 0x20000000;
                        continue;
                    }
                    this.flags &= 0xDFFFFFFF;
                    continue;
                }
                case 40: {
                    // Includes another resource: its type and properties are applied over those
                    // read so far. Clearing children lets the included record's children be built;
                    // when it brings handlers or children, the ones later in this stream are
                    // parsed and dropped.
                    this.children = null;
                    final InputStream stream = loader.openStream(value);
                    this.type = ResourceLoader.readPackedInt(stream);
                    this.readProperties(stream, loader);
                    stream.close();
                    continue;
                }
                case 17: {
                    if (value == -1) {
                        (this.acceptedEvents = new byte[1])[0] = -1;
                        continue;
                    }
                    if (value == -2) {
                        this.acceptedEvents = null;
                        continue;
                    }
                    // Appends one key code by copying the old array into one a slot longer.
                    final byte[] grownEvents = new byte[(this.acceptedEvents == null) ? 1 : (this.acceptedEvents.length + 1)];
                    for (int j = 0; j < grownEvents.length - 1; ++j) {
                        grownEvents[j] = this.acceptedEvents[j];
                    }
                    grownEvents[grownEvents.length - 1] = (byte)value;
                    this.acceptedEvents = grownEvents;
                    continue;
                }
                case 50: {
                    if (this == engine.mainScene) {}
                    continue;
                }
                case 51: {
                    // Clears bit 28, then sets it for a nonzero value, which makes tick call
                    // engine.handleEvent.
                    this.flags &= 0xEFFFFFFF;
                    if (value != 0) {
                        this.flags |= 0x10000000;
                        continue;
                    }
                    continue;
                }
            }
        }
        final int eventHandlerCount = ResourceLoader.readPackedInt(inputStream);
        // Handlers are filled only when none exist; otherwise the block is still read so the
        // stream stays aligned for the children that follow.
        if (this.eventCommands == null) {
            if (eventHandlerCount > 0) {
                this.eventIds = new byte[eventHandlerCount];
                this.eventCommands = new byte[eventHandlerCount][];
                this.eventArgs = new int[eventHandlerCount][];
                for (int handler = 0; handler < eventHandlerCount; ++handler) {
                    this.eventIds[handler] = (byte)ResourceLoader.readPackedInt(inputStream);
                    final int commandCount = ResourceLoader.readPackedInt(inputStream);
                    this.eventCommands[handler] = new byte[commandCount];
                    this.eventArgs[handler] = new int[commandCount];
                    for (int command = 0; command < commandCount; ++command) {
                        this.eventCommands[handler][command] = (byte)ResourceLoader.readPackedInt(inputStream);
                        this.eventArgs[handler][command] = ResourceLoader.readPackedInt(inputStream);
                    }
                }
            }
            else {
                // A count of zero leaves no handlers, so runEvents returns false for every id.
                this.eventArgs = null;
                this.eventCommands = null;
            }
        }
        else {
            // handlers are already set: skip each handler's event id and command/argument pairs
            for (int handler = 0; handler < eventHandlerCount; ++handler) {
                ResourceLoader.readPackedInt(inputStream);
                // commandCount << 1 covers one code plus one argument per command.
                for (int commandCount = ResourceLoader.readPackedInt(inputStream), k = 0; k < commandCount << 1; ++k) {
                    ResourceLoader.readPackedInt(inputStream);
                }
            }
        }
        final int childCount = ResourceLoader.readPackedInt(inputStream);
        // Children are built only when none exist; each child reads its own nested record and
        // links back through parent.
        if (this.children == null && childCount > 0) {
            this.children = new Widget[childCount];
            for (int c = 0; c < childCount; ++c) {
                final int childType = ResourceLoader.readPackedInt(inputStream);
                Widget child;
                if (childType == 5) {
                    // Type 5 carries an extra int, which is passed to engine.createScene; that
                    // call supplies the node.
                    child = engine.createScene(ResourceLoader.readPackedInt(inputStream));
                }
                else {
                    child = new Widget(childType);
                }
                child.readProperties(inputStream, loader);
                child.parent = this;
                this.children[c] = child;
            }
        }
        else {
            // children are already set: each child record is read whole and dropped
            for (int i = 0; i < childCount; ++i) {
                final int childType = ResourceLoader.readPackedInt(inputStream);
                if (childType == 5) {
                    // Reads the scene argument so the dropped record parses the same way as a
                    // built one.
                    ResourceLoader.readPackedInt(inputStream);
                }
                new Widget(childType).readProperties(inputStream, loader);
            }
        }
    }
    
    /**
     * tick runs first so visibility and focus changes show in this frame's sizes. measure must
     * cover the whole tree before layout, because layout reads the parent's measured size.
     */
    public final void refresh() {
        this.tick();
        this.measure();
        this.layout();
    }
    
    private void measure() {
        // Children are measured first; hidden ones keep their previous sizes.
        if (this.children != null) {
            for (int i = 0; i < this.children.length; ++i) {
                if (this.children[i].isVisible()) {
                    this.children[i].measure();
                }
            }
        }
        final short width = this.getWidth();
        final short height = this.getHeight();
        // Width -2 takes the screen width. -1 takes the larger of the text width and the picture
        // width, or the picture height when bit 14 is set. Any other value is used as is.
        if (width == -2) {
            this.contentWidth = GameCanvas.screenWidth;
        }
        else if (width == -1) {
            this.contentWidth = 0;
            if (this.text != null) {
                final int stringWidth = UiUtil.font.stringWidth(this.text);
                this.contentWidth = ((this.contentWidth < stringWidth) ? stringWidth : this.contentWidth);
            }
            if (this.picture != null) {
                final int picWidth = ((this.flags & 0x4000) != 0x0) ? this.picture.getHeight() : this.picture.getWidth();
                if (picWidth > this.contentWidth) {
                    this.contentWidth = picWidth;
                }
            }
        }
        else {
            this.contentWidth = width;
        }
        if (height == -2) {
            this.contentHeight = GameCanvas.screenHeight;
        }
        else if (height == -1) {
            this.contentHeight = 0;
            // contentHeight was just zeroed, so wrapText sets it to the wrapped text height; with
            // width -1 that is one line.
            this.wrapText(UiUtil.lineHeight);
            if (this.picture != null) {
                final int picHeight = ((this.flags & 0x4000) != 0x0) ? this.picture.getWidth() : this.picture.getHeight();
                if (picHeight > this.contentHeight) {
                    this.contentHeight = picHeight;
                }
            }
        }
        else {
            this.contentHeight = height;
        }
    }
    
    /**
     * Counts lines by scanning prefix widths. When the run from lineStart up to i is wider than
     * the width, the overflowing character starts a new line. For width 30 at 10 px per character,
     * "abcdef" overflows at "abcd", so the second line starts at 'd'. "def" is 30 px and fits,
     * giving two lines. The result only ever raises contentHeight.
     */
    protected void wrapText(final int lineHeight) {
        if (this.text == null) {
            return;
        }
        if (this.text.length() == 0) {
            return;
        }
        int textHeight = lineHeight;
        final short width;
        if ((width = this.getWidth()) != -1) {
            int lineStart = 0;
            for (int i = 1; i <= this.text.length(); ++i) {
                if (UiUtil.font.substringWidth(this.text, lineStart, i - lineStart) > width) {
                    lineStart = i - 1;
                    textHeight += lineHeight;
                }
            }
        }
        this.contentHeight = ((this.contentHeight > textHeight) ? this.contentHeight : textHeight);
    }
    
    private void layout() {
        int baseX = 0;
        int baseY = 0;
        // Only anchor mode 1 with a parent starts from an aligned point of the parent's content
        // box; otherwise the base is the parent's origin.
        if (this.parent != null && (this.flags >> 8 & 0xF) == 0x1) {
            baseX = alignOffset(this.flags >> 4 & 0x3, this.parent.contentWidth);
            baseY = alignOffset(this.flags >> 6 & 0x3, this.parent.contentHeight);
        }
        // With a parent 176 wide, parent x alignment 1 gives baseX 88; own width 40 with x
        // alignment 1 subtracts 20; origin x 0 then gives offsetX 68.
        this.offsetX = baseX - alignOffset(this.flags & 0x3, this.contentWidth) + this.getOriginX();
        this.offsetY = baseY - alignOffset(this.flags >> 2 & 0x3, this.contentHeight) + this.getOriginY();
        if (this.children != null) {
            for (int i = 0; i < this.children.length; ++i) {
                if (this.children[i].isVisible()) {
                    this.children[i].layout();
                }
            }
        }
    }
    
    /**
     * 0 is the start, 1 the middle and 2 the end of the extent; 3 also gives 0.
     */
    private static int alignOffset(final int align, final int extent) {
        switch (align) {
            case 0: {
                return 0;
            }
            case 1: {
                return extent / 2;
            }
            case 2: {
                return extent;
            }
            default: {
                return 0;
            }
        }
    }
    
    protected void tick() {
        // Bit 28 notifies the engine even while hidden. After that a hidden node returns, so its
        // subtree neither ticks nor takes keys.
        if ((this.flags & 0x10000000) != 0x0) {
            engine.handleEvent(this);
        }
        if (!this.isVisible()) {
            return;
        }
        // With period 5 the count climbs each tick; on the 11th it exceeds 10, so the count resets
        // and event 3 runs.
        if (this.timer >> 16 >= 0 && (++this.timer & 0xFFFF) > this.timer >> 16 << 1) {
            this.timer &= 0xFFFF0000;
            this.runEvents(3);
        }
        // Keys listed in acceptedEvents run onEnter; a key is consumed only when a handler for
        // event 0 exists.
        for (int i = 0; i < GameCanvas.keyEventCount; ++i) {
            final int key = GameCanvas.keyEvents[i];
            boolean accepted = false;
            match: {
                // A -1 key has already been consumed by an earlier node.
                if (this.acceptedEvents != null && key != -1) {
                    for (int j = 0; j < this.acceptedEvents.length; ++j) {
                        if (this.acceptedEvents[j] == key || this.acceptedEvents[j] == -1) {
                            accepted = true;
                            break match;
                        }
                    }
                }
                accepted = false;
            }
            if (accepted && this.onEnter()) {
                GameCanvas.keyEvents[i] = -1;
            }
        }
        // The focused node runs onEnter for keys 21, 8 and 53, then event 4 for each key still
        // left; each key it handles is set to -1.
        if (engine.focused == this) {
            for (int i = 0; i < GameCanvas.keyEventCount; ++i) {
                final int key = GameCanvas.keyEvents[i];
                if ((key == 21 || key == 8 || key == 53) && this.onEnter()) {
                    GameCanvas.keyEvents[i] = -1;
                }
            }
            for (int i = 0; i < GameCanvas.keyEventCount; ++i) {
                final int key = GameCanvas.keyEvents[i];
                if (key != -1 && this.runEvents(4)) {
                    GameCanvas.keyEvents[i] = -1;
                }
            }
        }
        // A type-4 parent of the focused node moves focus: 5 or 54 next, 2 or 52 previous, 6 or 56
        // next page, 1 or 50 previous page. These keys are consumed even when focus does not move.
        if (this.type == 4 && engine.focused != null && engine.focused.parent == this) {
            for (int i = 0; i < GameCanvas.keyEventCount; ++i) {
                final int key = GameCanvas.keyEvents[i];
                if (key == 5 || key == 54) {
                    this.focusNext(engine.focused);
                    GameCanvas.keyEvents[i] = -1;
                }
                if (key == 2 || key == 52) {
                    this.focusPrev(engine.focused);
                    GameCanvas.keyEvents[i] = -1;
                }
                if (key == 6 || key == 56) {
                    this.focusNextPage(engine.focused);
                    GameCanvas.keyEvents[i] = -1;
                }
                if (key == 1 || key == 50) {
                    this.focusPrevPage(engine.focused);
                    GameCanvas.keyEvents[i] = -1;
                }
            }
            // Focus on a hidden child moves on to the next visible, selectable one.
            if (!engine.focused.isVisible()) {
                this.focusNext(engine.focused);
            }
        }
        // Children tick after the parent, so keys consumed above never reach them.
        if (this.children != null) {
            for (int i = 0; i < this.children.length; ++i) {
                this.children[i].tick();
            }
        }
    }
    
    /**
     * Moves back by the page step to the first visible, selectable child, going round the list
     * when wrapping is allowed; without wrapping it stops before passing index 0. A page step of 0
     * moves nothing.
     */
    protected void focusPrevPage(final Widget widget) {
        if (this.children == null) {
            return;
        }
        int i = 0;
        while (i < this.children.length) {
            if (this.children[i] == widget) {
                break;
            }
            ++i;
        }
        final int step = this.getPageStep();
        if (!this.isWrapAllowed() && i < step) {
            return;
        }
        for (int next = (i + this.children.length - step) % this.children.length; next != i; next = (next + this.children.length - step) % this.children.length) {
            if (this.children[next].isVisible() && this.children[next].isSelectable()) {
                engine.setFocus(this.children[next]);
                return;
            }
            if (!this.isWrapAllowed() && next < step) {
                return;
            }
        }
    }
    
    /**
     * Moves forward by the page step. With 10 children, step 3 and focus at 8, no wrapping returns
     * at once; wrapping tries 1, 4, 7, 0, 3, 6, 9, 2, 5 and stops on reaching 8 again.
     */
    protected void focusNextPage(final Widget widget) {
        if (this.children == null) {
            return;
        }
        int i = 0;
        while (i < this.children.length) {
            if (this.children[i] == widget) {
                break;
            }
            ++i;
        }
        final int step = this.getPageStep();
        if (!this.isWrapAllowed() && i + step >= this.children.length) {
            return;
        }
        for (int next = (i + step) % this.children.length; next != i; next = (next + step) % this.children.length) {
            if (this.children[next].isVisible() && this.children[next].isSelectable()) {
                engine.setFocus(this.children[next]);
                return;
            }
            if (!this.isWrapAllowed() && next + step >= this.children.length) {
                return;
            }
        }
    }
    
    /**
     * Works like focusNextPage with a step of 1. With 4 children, focus at 1 and child 2 hidden,
     * focus goes to 3. Without wrapping, focus at 3 stays.
     */
    protected void focusNext(final Widget widget) {
        if (this.children == null) {
            return;
        }
        int i = 0;
        while (i < this.children.length) {
            if (this.children[i] == widget) {
                break;
            }
            ++i;
        }
        if (!this.isWrapAllowed() && i + 1 >= this.children.length) {
            return;
        }
        for (int next = (i + 1) % this.children.length; next != i; next = (next + 1) % this.children.length) {
            if (this.children[next].isVisible() && this.children[next].isSelectable()) {
                engine.setFocus(this.children[next]);
                return;
            }
            if (!this.isWrapAllowed() && next + 1 >= this.children.length) {
                return;
            }
        }
    }
    
    /**
     * Works like focusPrevPage with a step of 1; without wrapping, focus at index 0 stays.
     */
    protected void focusPrev(final Widget widget) {
        if (this.children == null) {
            return;
        }
        int i = 0;
        while (i < this.children.length) {
            if (this.children[i] == widget) {
                break;
            }
            ++i;
        }
        if (!this.isWrapAllowed() && i < 1) {
            return;
        }
        for (int next = (i + this.children.length - 1) % this.children.length; next != i; next = (next + this.children.length - 1) % this.children.length) {
            if (this.children[next].isVisible() && this.children[next].isSelectable()) {
                engine.setFocus(this.children[next]);
                return;
            }
            if (!this.isWrapAllowed() && next < 1) {
                return;
            }
        }
    }
    
    /**
     * Uses the same break rule as wrapText, so the drawn lines match the measured height. Each
     * overflow draws the run before the overflowing character; the tail is drawn after the loop.
     * Anchor 0 acts as top-left.
     */
    protected void paintText(final Graphics graphics) {
        final short width;
        if ((width = this.getWidth()) == -1) {
            graphics.setFont(UiUtil.font);
            graphics.drawString(this.text, 0, 0, 0);
            return;
        }
        final int lineHeight = UiUtil.lineHeight;
        int lineStart = 0;
        int lineY = 0;
        for (int i = 1; i <= this.text.length(); ++i) {
            if (UiUtil.font.substringWidth(this.text, lineStart, i - lineStart) > width) {
                graphics.setFont(UiUtil.font);
                graphics.drawSubstring(this.text, lineStart, i - lineStart - 1, 0, lineY, 0);
                lineStart = i - 1;
                lineY += lineHeight;
            }
        }
        if (lineStart < this.text.length()) {
            graphics.setFont(UiUtil.font);
            graphics.drawSubstring(this.text, lineStart, this.text.length() - lineStart, 0, lineY, 0);
        }
    }
    
    public final void paint(final Graphics graphics) {
        if (!this.isVisible()) {
            return;
        }
        // Offsets are relative, so translation builds up down the tree and is undone at the end
        // for the next sibling.
        graphics.translate(this.offsetX, this.offsetY);
        final int period = this.blink >> 16;
        final int hiddenTicks = this.blink & 0xFFFF;
        // With period 10 and 3 hidden ticks, the phase runs 1..9, 0 and the node draws while it is
        // below 7, so 7 of every 10 calls. Children are painted in any case.
        if (period <= 0 || (this.blinkPhase = (this.blinkPhase + 1) % period) < period - hiddenTicks) {
            this.paintSelf(graphics);
        }
        if (this.children != null) {
            for (int i = 0; i < this.children.length; ++i) {
                this.children[i].paint(graphics);
            }
        }
        graphics.translate(-this.offsetX, -this.offsetY);
    }
    
    protected void paintSelf(final Graphics graphics) {
        // A backColor of 0 means no fill.
        if (this.backColor != 0) {
            UiUtil.fillBox(graphics, 0, 0, contentWidth, contentHeight, this.backColor);
        }
        if (this.picture != null) {
            // Draws the whole picture with the transform from bits 12–14.
            this.picture.drawCell(graphics, 0, 0, 0, this.picture.getWidth(), this.picture.getHeight(), 0, 0, (this.flags >> 12) & 7);
        }
        if (animation != null && animIndex != -1) {
            animation.draw(graphics, 0, animIndex, animFrame, 0, 0, (this.flags & 0x2000) != 0, (this.flags & 0x1000) != 0);
            // The animation advances only when painted. Each frame lasts twice its listed duration
            // in paint calls, and finishing the sequence wraps to frame 0 and runs event 5.
            if (++animTick >= animation.sequenceDurations[animIndex][animFrame] << 1) {
                animTick = 0;
                if (++animFrame >= animation.sequences[animIndex].length) {
                    animFrame = 0;
                    animTick = 0;
                    runEvents(5);
                }
            }
        }
        if (this.text == null || this.text.length() <= 0) {
            return;
        }
        graphics.setColor(this.textColor);
        this.paintText(graphics);
    }
    
    /**
     * Adds to engine.stepsLeft one step per child and one per missing animation or picture. That
     * matches the number of updateProgress calls loadResources makes, so progress can reach its
     * end. Exceptions are swallowed.
     */
    public void countResources() {
        try {
            if (this.children != null) {
                for (int i = 0; i < this.children.length; ++i) {
                    this.children[i].countResources();
                    engine.stepsLeft++;
                }
            }
            if ((this.resIds & 0xFFFF) != 0xFFFF && this.animation == null) {
                engine.stepsLeft++;
            }
            if (this.resIds >> 16 != -1 && this.picture == null) {
                engine.stepsLeft++;
            }
        }
        catch (Exception ex) {}
    }
    
    public void loadResources(final ResourceLoader loader) {
        try {
            if (this.children != null) {
                for (int i = 0; i < this.children.length; ++i) {
                    if (this.children[i] == null) {
                        throw new Exception("children[i] == null");
                    }
                    this.children[i].loadResources(loader);
                    engine.updateProgress();
                }
            }
            // A low half of 0xFFFF means no animation, and a high half of -1 (sign-extended by >>)
            // means no picture. Resources already loaded are skipped.
            if ((this.resIds & 0xFFFF) != 0xFFFF && this.animation == null) {
                this.animation = loader.getTileSet(this.resIds & 0xFFFF);
                engine.updateProgress();
            }
            if (this.resIds >> 16 != -1 && this.picture == null) {
                this.picture = loader.getTexture(this.resIds >> 16);
                engine.updateProgress();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Writes loaded pictures and animations back into the loader's slots under their ids, children
     * first.
     */
    public final void saveResources(final ResourceLoader loader) {
        try {
            if (this.children != null) {
                for (int i = 0; i < this.children.length; ++i) {
                    this.children[i].saveResources(loader);
                }
            }
            if ((this.resIds & 0xFFFF) != 0xFFFF && this.animation != null) {
                loader.setSlot(this.resIds & 0xFFFF, this.animation);
            }
            if (this.resIds >> 16 != -1 && this.picture != null) {
                loader.setSlot(this.resIds >> 16, this.picture);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Searches depth-first, a node before its children, and returns the first match. Nodes never
     * given key 16 have id 0.
     */
    public final Widget findById(final int searchId) {
        if (this.id == searchId) {
            return this;
        }
        if (this.children != null) {
            for (int i = 0; i < this.children.length; ++i) {
                final Widget widget;
                if ((widget = this.children[i]).id == searchId) {
                    return widget;
                }
                final Widget found;
                if ((found = widget.findById(searchId)) != null) {
                    return found;
                }
            }
        }
        return null;
    }
    
    public final void setState(final int animIndex) {
        if (animIndex < -1) {
            System.out.println("???!");
        }
        // Frame and tick reset only on a change, so setting the same index every frame does not
        // restart the animation.
        if (this.animIndex != animIndex) {
            this.animIndex = animIndex;
            this.animFrame = 0;
            this.animTick = 0;
        }
    }
    
    public final void resetState(final int state) {
        this.animIndex = 7;
        this.animFrame = 0;
        this.animTick = 0;
    }
    
    public final void resetFrame() {
        this.animFrame = 0;
        this.animTick = 0;
    }
    
    /**
     * Event ids: 0 enter, 1 select, 2 cancel. tick uses 3 for the timer and 4 for keys on the
     * focused node; paintSelf uses 5 at the end of an animation.
     */
    public boolean onEnter() {
        return this.runEvents(0);
    }
    
    public final void onSelect() {
        this.runEvents(1);
    }
    
    public final void onCancel() {
        this.runEvents(2);
    }
    
    /**
     * Runs the first handler whose id matches. Returns true whenever such a handler exists, even
     * with no commands, and false otherwise.
     */
    private boolean runEvents(final int eventId) {
        if (this.eventIds != null) {
            for (int i = 0; i < this.eventIds.length; ++i) {
                if (this.eventIds[i] == eventId) {
                    final byte[] commands = this.eventCommands[i];
                    final int[] args = this.eventArgs[i];
                    if (commands != null) {
                        for (int j = 0; j < commands.length; ++j) {
                            switch (commands[j]) {
                                case 0: {
                                    this.findInHierarchy(args[j]).setVisible(false);
                                    break;
                                }
                                case 1: {
                                    this.findInHierarchy(args[j]).setVisible(true);
                                    break;
                                }
                                case 2: {
                                    SoundSettings.setSoundEnabled(args[j] != 0);
                                    break;
                                }
                                // A scene load ends this run; any commands after it go to the
                                // engine with the position to resume from.
                                case 3: {
                                    engine.loadScene(args[j], true);
                                    if (j < commands.length - 1) {
                                        // the remaining commands run once the new scene is loaded
                                        engine.scriptOps = commands;
                                        engine.scriptArgs = args;
                                        engine.scriptPos = j + 1;
                                    }
                                    return true;
                                }
                                case 4: {
                                    engine.setFocus(this.findInHierarchy(args[j]));
                                    break;
                                }
                                case 5: {
                                    GameCanvas.quitGame();
                                    break;
                                }
                                default: {
                                    // Other codes go to the engine; a negative result skips the
                                    // remaining commands.
                                    if (engine.runScriptOp(this, commands[j], args[j]) < 0) {
                                        j = commands.length;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Searches this subtree, then each ancestor's subtree moving outward, so the nearest match
     * wins; returns null when none is found.
     */
    private Widget findInHierarchy(final int searchId) {
        Widget found;
        if ((found = this.findById(searchId)) != null) {
            return found;
        }
        Widget ancestor = this;
        while (ancestor.parent != null) {
            ancestor = ancestor.parent;
            if ((found = ancestor.findById(searchId)) != null) {
                return found;
            }
        }
        return null;
    }
    
    static {
        Widget.engine = null;
    }
}
