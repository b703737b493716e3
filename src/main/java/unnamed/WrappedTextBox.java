/*
 * Wraps and pages a widget's text one character at a time, breaking at the widget width, with
 * inline codes for colour, centring and line breaks. nextChar is the single scanner. It moves a
 * cursor held in static fields that every instance shares, and layoutText, paintText and
 * measureLine each reset that cursor before driving it. layoutText records where each page starts.
 * paintText replays from the start of the text to that offset, then draws one page. onEnter steps
 * through the pages and passes Enter on to the widget after the last one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WrappedTextBox extends Widget
{
    /**
     * -1 means not yet computed. tick sets it once from the height, so layoutText calls tick
     * first.
     */
    private int linesPerPage = -1;
    private static int pageStart = 0;
    public int pageCount;
    public int pageIndex;
    private static int charIndex = 0;
    private static int penX = 0;
    private static int lineNo = 0;
    private static int textColor2 = 0;
    private static char currentChar = '\0';
    private static int charX = 0;
    private static boolean centerLine = false;
    private static boolean measuring = false;
    /**
     * Holds page start offsets, not line offsets; its 10 entries match layoutText's page limit.
     */
    private short[] lineBreaks = new short[10];

    public WrappedTextBox() {
        super(5);
    }

    protected final void tick()
    {
        if (linesPerPage == -1) {
            // Example: a height of 50 with a line height of 14 gives 3 lines; a box shorter than
            // one line still gets 1.
            linesPerPage = getHeight() / UiUtil.lineHeight;
            if (linesPerPage < 1) linesPerPage = 1;
        }
        super.tick();
    }

    /**
     * Returns false once the page is full or the text is used up. A true step with currentChar set
     * to '\0' consumed a code and draws nothing.
     */
    private boolean nextChar()
    {
        if (lineNo >= linesPerPage) return false;
        if (text.length() == 0) return false;
        if (charIndex >= text.length()) return false;
        char ch = text.charAt(charIndex++);
        switch (ch)
        {
            // '|' starts a markup code: c sets the colour, m centres the line, n breaks it; "||" is a literal '|'
            case '|':
                if (charIndex < text.length()) {
                    int code;
                    // The codes are compared as character values: 124 '|', 99 'c', 109 'm', 110
                    // 'n'.
                    switch (code = text.charAt(charIndex++)) {
                        default:
                            return true;
                        // "||" breaks out to the normal path and draws a single '|'. A '|' at the
                        // very end of the text is drawn the same way.
                        case 124:
                            break;
                        case 99:
                            // Reads the next six characters as a hex colour used for the
                            // characters that follow.
                            textColor2 = Integer.parseInt(text.substring(charIndex, charIndex + 6), 16);
                            charIndex += 6;
                            currentChar = '\0';
                            return true;
                        case 109:
                            currentChar = '\0';
                            // Centring applies only when the code opens a line. penX then becomes
                            // the left offset.
                            if (penX == 0) {
                                centerLine = true;
                                penX = measureLine();
                                currentChar = '\0';
                            }
                            return true;
                        case 110:
                            currentChar = '\0';
                            lineNo++;
                            penX = 0;
                            centerLine = false;
                            return true;
                    }
                }
                break;
        }
        charX = penX;
        currentChar = ch;
        int charW;
        // Wrapping is per character. Example: width 100, penX 96 and a char width of 6 give 102,
        // so the character moves to the next line at x 0 with penX 6.
        if ( (penX += charW = UiUtil.font.charWidth(ch)) > getWidth()) {
            lineNo++;
            if (lineNo >= linesPerPage) return false;
            penX = charW;
            // A centred line stays centred after a wrap, measuring the rest of the text from this
            // point.
            if (centerLine) penX += measureLine();
            charX = penX - charW;
        }

        return true;
    }

    // Returns the left offset that centres the rest of the current line, restoring the scan state.
    private int measureLine()
    {
        // nextChar calls measureLine on a wrap inside a centred line; this guard stops that from
        // recursing while a measurement is running.
        if (measuring) return 0;
        measuring = true;
        int savedCharIndex = charIndex;
        int savedPenX = penX;
        int savedLineNo = lineNo;
        int savedColor = textColor2;
        int savedCharX = charX;
        char savedChar = currentChar;

        int lineWidth = 0;
        // Keeps penX from the last character still on the starting line; the scan ends at a wrap,
        // at a full page, or at the end of the text.
        while (nextChar() && lineNo == savedLineNo) {
            lineWidth = penX;
        }
        // Example: width 120 and a line width of 80 give an offset of 20.
        lineWidth = (getWidth() - lineWidth) / 2;
        charIndex = savedCharIndex;
        penX = savedPenX;
        lineNo = savedLineNo;
        textColor2 = savedColor;
        charX = savedCharX;
        currentChar = savedChar;
        measuring = false;
        return lineWidth;
    }

    protected final void wrapText(int lineHeight)
    {
        contentHeight = linesPerPage * lineHeight;
    }

    protected final void paintText(Graphics graphics)
    {
        // Replaying from offset 0 carries colour codes from earlier pages over. Resetting penX and
        // lineNo on each step keeps the page limit from stopping the replay.
        pageStart = lineBreaks[pageIndex];
        textColor2 = textColor;
        charIndex = 0;
        while (charIndex < pageStart) {
            penX = 0;
            lineNo = 0;
            nextChar();
        }

        penX = 0;
        lineNo = 0;
        centerLine = false;
        while (nextChar()) {
            if (currentChar != '\0') {
                graphics.setColor(textColor2);
                graphics.setFont(UiUtil.font);
                // y comes from lineNo alone, so each page draws from the top of the box.
                graphics.drawChar(currentChar, charX, lineNo * UiUtil.lineHeight, 0);
            }
        }
    }

    // Records the start offset of each page, at most 10 pages.
    public final void layoutText()
    {
        boolean morePages;
        tick();
        pageStart = 0;
        pageIndex = 0;
        int page;
        for (page = 0; page < 10; page++) {
            morePages = false;
            lineBreaks[page] = (short) pageStart;
            if (text.length() != 0) {
                charIndex = pageStart;
                penX = 0;
                lineNo = 0;
                centerLine = false;

                do {
                    int scanned = charIndex;
                    if (!nextChar()) {
                        // The next page starts where this step began: at the character that did
                        // not fit, or right after a line-break code that filled the page.
                        pageStart = scanned;
                        morePages = true;
                        break;
                    }
                } while (charIndex != text.length());
            }

            if (!morePages) break;
        }

        // Ten full pages end the loop with page at 10: the text stops at the tenth page.
        pageCount = page < 10 ? page + 1 : 10;
    }

    public final boolean nextPage()
    {
        boolean advanced = false;
        // On the last page this stays put and returns false.
        if (pageIndex < pageCount - 1) {
            pageIndex++;
            advanced = true;
        }
        return advanced;
    }

    public final boolean onEnter() {
        // Past the last page, onEnter returns to the first page and passes Enter to the widget. It
        // returns true in both cases.
        if (!nextPage()) {
            pageIndex = 0;
            super.onEnter();
        }
        return true;
    }
}
