/*
 * Plays the start-up logo sequence and, in a second mode, a closing promotion screen on a MIDP
 * canvas. The first constructor fixes a 240x320 layout, builds frameTable and starts a thread
 * whose run loop repaints on a schedule. Paint shows gameLogo for nine paints, then moves to state
 * 2, where drawFrame renders the frameTable row picked by frameIndex. When run passes the last row
 * it clears running, and every paint after that calls the host's resume. The second constructor
 * shows last.png with wrapped text and lets keys and taps exit. The flags, state and frameIndex
 * are static, so all instances share them.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class LogoCanvas extends Canvas implements Runnable {
    /**
     * Layout size set by the first constructor's switch. Paint and drawFrame center images on it,
     * and drawFrame uses narrowColumnX when the width is below 240. It is static, so it stays set
     * for later instances.
     */
    private static int layoutWidth;
    private static int layoutHeight;

    // Column x positions used on screens narrower than 240 pixels
    private int[] narrowColumnX = null;

    // Column x positions used on screens 240 pixels or wider
    private int[] wideColumnX = null;

    /**
     * Vertical offsets that frameTable rows copy in; drawFrame adds a per-layout base to them.
     * With layout 1000, 16 lands at y 150 and the final 2 at y 136.
     */
    private int[] dropOffsets = null;

    /**
     * Offsets that mark the phases of the image-5 flip. drawFrame compares a row's offset with the
     * first three to choose logoTitle51, logoFrames[5] or logoTitle52; the fourth matches none, so
     * that phase draws nothing. The comparison is by value, so equal entries would take the first
     * branch.
     */
    private int[] flipOffsets = null;

    // Each row: three (image index, y offset) pairs followed by the frame delay in ms
    private int[][] frameTable = null;
    /**
     * Told to resume from paint once run has stopped.
     */
    private MainMidlet host;
    /**
     * Paint phase: -1 until the first constructor sets 1 (gameLogo), which paint moves to 2
     * (frameTable animation); 0 plays the splash frames.
     */
    private static int state = -1;

    private static byte initialLevel = 5;

    private static byte initialStep = 3;

    /**
     * Prefix for every resource path except the splash frames; it is empty, so images load from
     * /logo/ at the jar root.
     */
    private String basePath = "";

    private static boolean soundOn = false;

    /**
     * Static run-loop flags: run repaints every 200 ms while splashActive or waiting is set, then
     * steps through frameTable while animating is set.
     */
    private static boolean animating = true;

    private static boolean splashActive = true;

    private static boolean waiting = false;

    private static boolean transitionPending = false;

    /**
     * Cleared by run after its animation loop; paint then resumes the host on each paint, and run
     * drops its images.
     */
    private static boolean running = true;

    /**
     * Picks which flags change after the last splash frame; the first constructor sets 6, which
     * matches none of paint's branches.
     */
    private int nextScreen = 0;

    private Image gameLogo = null;

    private Image soundAskImage = null;

    private Image bannerImage = null;

    private Image extraImage = null;

    private Image overlayImage = null;
    private Image footerImage = null;

    /**
     * Fixed at 1000 by the first constructor before its switch, so that case supplies the layout;
     * in drawFrame, 1000 takes the default branch for bases and title positions.
     */
    private int layoutId;

    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * True only for instances made by the second constructor; paint then draws the closing screen,
     * and keyPressed acts.
     */
    private boolean lastScreen;

    /**
     * Fixed closing-screen size, used to center lastImage and to place the soft-key labels.
     */
    private int canvasWidth;

    private int canvasHeight;

    private Image lastImage;

    /**
     * Key codes that pointerPressed sends for taps on the two buttonRects; keyPressed also accepts
     * them on the closing screen.
     */
    private int softLeftKey = -6;

    private int softRightKey = -7;

    /**
     * {x, y, width, height} of the left and right tap areas along the bottom of a 240x320 screen.
     */
    private static final int[][] buttonRects = {{0, 295, 48, 25}, {200, 295, 48, 25}};

    /**
     * Font for each wrapped line; the static block derives lineSpacing and baselineOffset from it.
     */
    private static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static int lineSpacing;
    private static int baselineTop;
    private static int baselineOffset;
    /**
     * Count of '|' separators seen during one drawWrappedText call, reset to 0 before that call
     * returns.
     */
    private static int lineBreaks;

    /**
     * Closing-screen text, where '|' forces a line break in drawWrappedText.
     */
    private String promoText = "更多精彩游戏|尽在游戏频道";

    /**
     * Paints spent showing gameLogo in state 1.
     */
    private int logoTicks;
    /**
     * Time the previous animation-loop pass ended; 0 means no pass yet, which skips the pacing
     * wait.
     */
    private long lastFrameTime = 0;
    /**
     * Delay in ms for every frameTable row except the first (500) and last (1000).
     */
    private static int frameIntervalMs;

    /**
     * Shown in the flipOffsets[0] phase of the image-5 flip; logoTitle52 fills the flipOffsets[2]
     * phase.
     */
    private Image logoTitle51 = null;

    private Image logoTitle52 = null;
    private static int logoCount;
    private Player player;

    private Image backgroundImage = null;

    /**
     * Numbered logo images loaded by loadAllImages; the image numbers in frameTable index this
     * array directly.
     */
    private Image[] logoFrames;

    /**
     * Current frameTable row, advanced by run and read by drawFrame; it starts at 0 and stops on
     * the last row.
     */
    private static int frameIndex;

    private Image[] splashFrames = null;

    private static int splashCount;

    /**
     * Paints spent on the current splash frame, compared with splashDelay.
     */
    private static int splashTicks;

    private int splashIndex;

    private static int splashDelay;

    /**
     * Writes the shared static state, which paint's switch reads on the next repaint.
     */
    private static void setState(int newState) {
        if (state != newState) {
            state = newState;
        }
    }

    /**
     * soundAskImage is kept if already loaded, but gameLogo is reloaded on each call. On an
     * IOException, soundAskImage is cleared and false is returned, while gameLogo keeps whatever
     * it held; the constructor ignores the result.
     */
    private boolean loadLogoImages() {
        try {
            if (soundAskImage == null) soundAskImage = Image.createImage(basePath + "/logo/soundAsk.png");
            gameLogo = Image.createImage(basePath + "/logo/gameLogo.png");
            return true;
        } catch (IOException e) {
            soundAskImage = null;
            return false;
        }
    }

    /**
     * layoutId is fixed at 1000 before the switch, so the 240x320 case supplies the column and
     * offset arrays. frameTable is built after the switch because its rows copy values out of
     * dropOffsets and flipOffsets.
     */
    public LogoCanvas(MainMidlet host, int width, int deviceId) {
        setFullScreenMode(true);

        layoutId = 1000;
        switch (layoutId) {
            case 1000: {
                layoutWidth = 240;
                layoutHeight = 320;
                this.narrowColumnX = new int[]{35, 88, 140};
                this.wideColumnX = new int[]{48, 119, 191};
                this.dropOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
                int[] spareOffsets = {16, 12, 2, -8, -12};
                this.flipOffsets = new int[]{18, 15, -2, 0};
                break;
            }
            case 1001: {
                layoutWidth = 320;
                layoutHeight = 240;
                this.narrowColumnX = new int[]{107, 160, 212};
                this.wideColumnX = new int[]{88, 159, 231};
                this.dropOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
                int[] spareOffsets = {16, 12, 2, -8, -12};
                this.flipOffsets = new int[]{18, 15, -2, 0};
                break;
            }
            case 1002: {
                layoutWidth = 176;
                layoutHeight = 220;
                this.narrowColumnX = new int[]{51, 104, 156};
                this.wideColumnX = new int[]{88, 159, 231};
                this.dropOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
                int[] spareOffsets = {16, 12, 2, -8, -12};
                this.flipOffsets = new int[]{18, 15, -2, 0};
                break;
            }
            case 1003:
                layoutWidth = 128;
                layoutHeight = 160;
                break;
            case 1004:
                layoutWidth = 128;
                layoutHeight = 128;
                break;
            case 1005: {
                layoutWidth = 240;
                layoutHeight = 308;
                this.narrowColumnX = new int[]{35, 88, 140};
                this.wideColumnX = new int[]{48, 119, 191};
                this.dropOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
                int[] spareOffsets = {16, 12, 2, -8, -12};
                this.flipOffsets = new int[]{18, 15, -2, 0};
                break;
            }
            case 1006: {
                layoutWidth = 208;
                layoutHeight = 208;
                this.narrowColumnX = new int[]{51, 104, 156};
                this.wideColumnX = new int[]{88, 159, 231};
                this.dropOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
                int[] spareOffsets = {16, 12, 2, -8, -12};
                this.flipOffsets = new int[]{18, 15, -2, 0};
                break;
            }
        }

        // Each row holds an image number and a y offset for columns 0, 1 and 2 (-1 leaves the
        // column empty), then the ms that run sleeps after repainting it. Example, row 0 with
        // layout 1000: images 2, 0 and 1 at x 48, 119 and 191, all at y 2 + 134 = 136, held for
        // 500 ms. Image 3 always sits at column 0's x and image 4 at column 2's x, whatever slot
        // holds them.
        this.frameTable = new int[][]{
                {2, this.dropOffsets[6], 0, this.dropOffsets[6], 1, this.dropOffsets[6], 500},
                {2, this.dropOffsets[2], 0, this.dropOffsets[2], 1, this.dropOffsets[2], frameIntervalMs},
                {2, this.dropOffsets[1], 0, this.dropOffsets[1], 1, this.dropOffsets[1], frameIntervalMs},
                {2, this.dropOffsets[0], 0, this.dropOffsets[0], 1, this.dropOffsets[0], frameIntervalMs, 2},
                {-1, this.flipOffsets[0], -1, this.flipOffsets[0], -1, this.flipOffsets[0], frameIntervalMs},
                {-1, this.flipOffsets[0], 5, this.flipOffsets[0], -1, this.flipOffsets[0], frameIntervalMs},
                {-1, this.flipOffsets[0], 5, this.flipOffsets[1], -1, this.flipOffsets[0], frameIntervalMs},
                {-1, this.flipOffsets[0], 5, this.flipOffsets[2], -1, this.flipOffsets[0], frameIntervalMs},
                {-1, this.flipOffsets[0], 5, this.flipOffsets[3], -1, this.flipOffsets[0], frameIntervalMs},
                {-1, this.flipOffsets[0], 5, this.flipOffsets[0], -1, this.flipOffsets[0], frameIntervalMs},
                {-1, this.flipOffsets[0], 5, this.flipOffsets[1], 5, this.flipOffsets[0], frameIntervalMs, 1},
                {-1, this.flipOffsets[0], 5, this.flipOffsets[2], 5, this.flipOffsets[1], frameIntervalMs},
                {5, this.flipOffsets[0], 5, this.flipOffsets[3], 5, this.flipOffsets[2], frameIntervalMs},
                {5, this.flipOffsets[1], 5, this.flipOffsets[0], 5, this.flipOffsets[3], frameIntervalMs},
                {5, this.flipOffsets[2], 5, this.flipOffsets[1], 5, this.flipOffsets[0], frameIntervalMs},
                {5, this.flipOffsets[3], 5, this.flipOffsets[2], 5, this.flipOffsets[1], frameIntervalMs},
                {5, this.flipOffsets[0], 5, this.flipOffsets[3], 5, this.flipOffsets[2], frameIntervalMs},
                {5, this.flipOffsets[1], 5, this.flipOffsets[0], 5, this.flipOffsets[3], frameIntervalMs},
                {5, this.flipOffsets[2], 2, this.dropOffsets[0], 5, this.flipOffsets[0], frameIntervalMs},
                {5, this.flipOffsets[3], 2, this.dropOffsets[1], 5, this.flipOffsets[1], frameIntervalMs},
                {5, this.flipOffsets[0], 2, this.dropOffsets[2], 5, this.flipOffsets[2], frameIntervalMs},
                {5, this.flipOffsets[1], 2, this.dropOffsets[3], 5, this.flipOffsets[3], frameIntervalMs},
                {5, this.flipOffsets[2], 2, this.dropOffsets[4], 5, this.flipOffsets[0], frameIntervalMs},
                {5, this.flipOffsets[3], 2, this.dropOffsets[5], 5, this.flipOffsets[1], frameIntervalMs},
                {3, this.dropOffsets[0], 2, this.dropOffsets[6], 5, this.flipOffsets[2], frameIntervalMs},
                {3, this.dropOffsets[1], 2, this.dropOffsets[6], 5, this.flipOffsets[3], frameIntervalMs},
                {3, this.dropOffsets[2], 2, this.dropOffsets[6], 5, this.flipOffsets[0], frameIntervalMs},
                {3, this.dropOffsets[3], 2, this.dropOffsets[6], 5, this.flipOffsets[1], frameIntervalMs},
                {3, this.dropOffsets[4], 2, this.dropOffsets[6], 5, this.flipOffsets[2], frameIntervalMs},
                {3, this.dropOffsets[5], 2, this.dropOffsets[6], 5, this.flipOffsets[3], frameIntervalMs},
                {4, this.dropOffsets[0], 2, this.dropOffsets[6], 3, this.dropOffsets[6], frameIntervalMs},
                {4, this.dropOffsets[1], 2, this.dropOffsets[6], 3, this.dropOffsets[6], frameIntervalMs},
                {4, this.dropOffsets[2], 2, this.dropOffsets[6], 3, this.dropOffsets[6], frameIntervalMs},
                {4, this.dropOffsets[6], 2, this.dropOffsets[6], 3, this.dropOffsets[6], 1000}
        };

        this.host = host;
        this.nextScreen = 6;
        // Starts in state 1 with the splash and wait loops off, so run goes straight into its
        // animation loop while paint shows gameLogo.
        setState(1);
        splashActive = false;
        waiting = false;
        loadLogoImages();
        // The thread starts last, so run sees the flags and frameTable already set.
        new Thread(this).start();
    }

    /**
     * Builds the closing screen. lastScreen makes paint draw last.png with the promo text and
     * makes keys and taps act. The thread shares the static flags, so if an earlier instance
     * already cleared running, this run skips its loop and only clears image fields.
     */
    public LogoCanvas(boolean enabled) {
        setFullScreenMode(true);
        this.canvasWidth = 240;
        this.canvasHeight = 320;
        this.lastScreen = true;
        try {
            this.lastImage = Image.createImage(basePath + "/logo/last.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        new Thread(this).start();
    }

    /**
     * A point strictly inside one of buttonRects (edges excluded) is replayed through keyPressed,
     * and the first match wins. Example: a tap at (10, 300) falls in the left area and sends
     * softLeftKey; a tap at (100, 300) hits neither area and is dropped.
     */
    protected final void pointerPressed(int x, int y) {
        int clickedButton = -1;
        for (int i = 0; i < buttonRects.length; i++) {
            if (x > buttonRects[i][0] &&
                    x < buttonRects[i][0] + buttonRects[i][2] &&
                    y > buttonRects[i][1] &&
                    y < buttonRects[i][1] + buttonRects[i][3]) {
                clickedButton = i;
                break;
            }
        }
        switch (clickedButton) {
            case 0:
                keyPressed(softLeftKey);
                return;
            case 1:
                keyPressed(softRightKey);
                return;
            default:
                return;
        }
    }

    /**
     * Acts only on the closing screen. The left soft key, -21 or 21 asks the platform to open the
     * promo address and then exits, and it still exits if the request throws
     * ConnectionNotFoundException. The right soft key, -22 or 22 just exits.
     */
    public final void keyPressed(int keyCode) {
        if (lastScreen) {
            if (keyCode == softLeftKey || keyCode == -21 || keyCode == 21) {
                try {
                    MainMidlet.instance.platformRequest("http://portal.example/?from=game");
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                MainMidlet.instance.exit();
            } else if (keyCode == softRightKey || keyCode == -22 || keyCode == 22) {
                MainMidlet.instance.exit();
            }
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Draws text as centered lines in layout, where layout[1] is the left x, layout[2] the first
     * line's top and layout[3] the maximum width. Widths are measured with the Graphics' current
     * font, which is boldFont only after the first line has been drawn. Each line is outlined by
     * addShadowText and then drawn again in the caller's color, and lines are font height + 2
     * apart.
     */
    private static int drawWrappedText(Graphics graphics, String text, int startIndex, int[] layout, int anchor) {
        String lineToDraw = null;
        int lineWidth = 0;
        int lineStart = 0;
        int currentY = layout[2];
        int maxWidth = layout[3];
        for (int i = lineStart; i < text.length(); i++) {
            lineWidth += graphics.getFont().charWidth(text.charAt(i));
            // '|' ends a line without being drawn; its width was added above, but the reset
            // discards it.
            if (text.charAt(i) == '|') {
                lineToDraw = text.substring(lineStart, i);
                lineBreaks++;
                lineStart = i + 1;
                lineWidth = 0;
            } else if (lineWidth > maxWidth) {
                i--;
                lineToDraw = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            } else if (i == text.length() - 1) {
                lineToDraw = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }
            if (lineToDraw != null) {
                graphics.setFont(boldFont);
                int x = layout[1] + layout[3] / 2;
                addShadowText(graphics, lineToDraw, x, currentY, Graphics.HCENTER | Graphics.TOP, 5330260, 5330260);
                graphics.drawString(lineToDraw, x, currentY, Graphics.HCENTER | Graphics.TOP);
                currentY += graphics.getFont().getHeight() + 2;
                lineToDraw = null;
            }
        }
        // Returns (lines + 1) * font height, where lines is the '|' count if there is one, else
        // length * height / width. The closing text has two separators, giving 3 * height.
        // lineBreaks is static, so it is reset here to keep the next call from starting above 0.
        int totalLines = text.length() * graphics.getFont().getHeight() / layout[3];
        if (lineBreaks != 0) {
            totalLines = lineBreaks;
        }
        lineBreaks = 0;
        return (totalLines + 1) * graphics.getFont().getHeight();
    }

    /**
     * Outlines text by drawing it in shadowColor one pixel left, right, up and down, then in
     * mainColor on top. The Graphics color is restored afterwards so the caller keeps its own. For
     * HCENTER|BASELINE anchors, y is first shifted by baselineOffset.
     */
    private static void addShadowText(Graphics g, String text, int x, int y, int anchor, int shadowColor, int mainColor) {
        int origColor = g.getColor();
        // 如果是水平居中的基线对齐，则调整y坐标
        if (anchor == (Graphics.HCENTER | Graphics.BASELINE)) {
            y += baselineOffset;
        }
        // 绘制四个方向的阴影（上、下、左、右）
        g.setColor(shadowColor);
        g.drawString(text, x - 1, y, anchor);    // 左
        g.drawString(text, x + 1, y, anchor);    // 右
        g.drawString(text, x, y - 1, anchor);    // 上
        g.drawString(text, x, y + 1, anchor);    // 下
        // 绘制主文字
        g.setColor(mainColor);
        g.drawString(text, x, y, anchor);
        // 恢复原始颜色
        g.setColor(origColor);
    }
    /**
     * Clears a 500x500 black area, larger than any layout here, then draws either the closing
     * screen or the phase named by state.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 500, 500);
        // lastImage is centered vertically, and the text starts two line spacings plus 10 pixels
        // above the middle. The soft-key labels sit in the bottom corners, placed by smallFont
        // metrics.
        if (lastScreen) {
            graphics.drawImage(lastImage, this.canvasWidth >> 1, (this.canvasHeight >> 1) - (lastImage.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            // setColor uses the low 24 bits, all set in -1, so the text is white.
            graphics.setColor(-1);
            drawWrappedText(graphics, promoText + "|portal.example", 0, new int[]{0, 0, (this.canvasHeight >> 1) - (lineSpacing << 1) - 10, this.canvasWidth, this.canvasHeight}, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("确认", 5, (this.canvasHeight - this.smallFont.getHeight()) - 5, 0);
            graphics.drawString("退出", (this.canvasWidth - this.smallFont.stringWidth("退出")) - 5, (this.canvasHeight - this.smallFont.getHeight()) - 5, 0);
            return;
        }
        // Once run has stopped, every later paint asks the host to resume; the switch below still
        // runs.
        if (!running) {
            this.host.resume();
        }
        switch (state) {
            case 0:
                // splashFrames are loaded by loadSplashFrames() on the first paint. Each frame stays
                // until splashTicks reaches splashDelay, which is six paints with splashDelay 5,
                // about 1.2 s at run's 200 ms repaint rate. The frame just shown is then nulled to
                // free memory. After the last frame, nextScreen selects which flags change.
                if (splashActive) {
                    if (this.splashFrames == null) {
                        this.loadSplashFrames();
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, layoutWidth, layoutHeight);
                    graphics.drawImage(this.splashFrames[this.splashIndex], layoutWidth >> 1, layoutHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    if (splashTicks < splashDelay) {
                        splashTicks++;
                        return;
                    }
                    splashTicks = 0;
                    if (this.splashIndex < splashCount - 1) {
                        this.splashFrames[this.splashIndex] = null;
                        this.splashIndex++;
                        return;
                    }
                    this.splashFrames = null;
                    // 2 and 0 move to the logo and stop the splash and wait loops. 3 moves to the
                    // logo and clears transitionPending. 4 moves to the logo but turns animating
                    // off and leaves splashActive set. 5 stops run.
                    if (this.nextScreen == 2) {
                        setState(1);
                        splashActive = false;
                        waiting = false;
                        return;
                    } else if (this.nextScreen == 0) {
                        setState(1);
                        waiting = false;
                        splashActive = false;
                        return;
                    } else if (this.nextScreen == 3) {
                        setState(1);
                        splashActive = false;
                        transitionPending = false;
                        return;
                    } else {
                        if (this.nextScreen == 4) {
                            setState(1);
                            animating = false;
                            splashActive = true;
                            transitionPending = false;
                            return;
                        } else if (this.nextScreen == 5) {
                            splashActive = false;
                            running = false;
                            return;
                        } else {
                            return;
                        }
                    }
                } else {
                    return;
                }
            case 1:
                if (state == 1) {
                    // Nine paints show gameLogo a quarter of the way down. The tenth resets the
                    // count, sets animating and moves to state 2, drawing only the black fill.
                    // run's loop advances frameIndex on its own timing during this phase as well.
                    if (++this.logoTicks < 10) {
                        graphics.drawImage(gameLogo, layoutWidth >> 1, layoutHeight >> 2, Graphics.HCENTER | Graphics.TOP);
                        return;
                    } else {
                        this.logoTicks = 0;
                        animating = true;
                        setState(2);
                    }
                } else {
                    return;
                }
                break;
            case 2:
                // After its first success loadAllImages just returns true. A failure clears
                // animating, so run leaves its loop and clears running, and a later paint resumes
                // the host.
                if (!loadAllImages()) {
                    animating = false;
                    return;
                } else if (animating) {
                    drawFrame(graphics);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private synchronized void releaseResources() {
    }

    /**
     * Runs the splash loop, the wait loop and then the frameTable loop, each repainting and
     * sleeping. After them it clears running, and one more repaint lets paint resume the host. An
     * exception in a pass is swallowed, and the outer loop repeats while running stays set.
     */
    public final void run() {
        while (running) {
            try {
                while (splashActive) {
                    repaint();
                    Thread.sleep(200);
                }
                while (waiting) {
                    repaint();
                    Thread.sleep(200);
                }
                while (animating) {
                    if (frameIndex == 0) {
                        try {
                            this.player.close();
                            this.player = null;
                        } catch (Exception ex) {
                        }
                    }
                    repaint();
                    // With the table as built, the row sleeps total 500 + 32 × 50 + 1000 = 3100
                    // ms.
                    Thread.sleep(this.frameTable[frameIndex][6]);
                    // After the last row, which has been painted by now, animating turns off and
                    // the index stays on that row, so a paint never reads past the table.
                    if (frameIndex + 1 >= this.frameTable.length) {
                        animating = false;
                    } else {
                        frameIndex++;
                    }
                    // Keeps at least frameIntervalMs between the ends of consecutive passes.
                    // elapsed already includes the row's sleep, and the first pass skips the check
                    // because lastFrameTime is still 0.
                    if (this.lastFrameTime != 0) {
                        long elapsed = System.currentTimeMillis() - this.lastFrameTime;
                        if (elapsed < frameIntervalMs) {
                            Thread.sleep(frameIntervalMs - elapsed);
                        }
                    }
                    this.lastFrameTime = System.currentTimeMillis();
                }
                running = false;
                repaint();
            } catch (Exception e) {
            }
        }
        // Image fields are cleared so they can be collected; logoFrames keeps its array.
        this.gameLogo = null;
        this.soundAskImage = null;
        this.backgroundImage = null;
        this.logoTitle51 = null;
        this.logoTitle52 = null;
        this.player = null;
        releaseResources();
    }

    /**
     * Loads the background, the numbered logo images and the two title images, skipping fields
     * already set. Any exception, such as a missing title image, returns false and keeps whatever
     * has loaded so far.
     */
    private boolean loadAllImages() {
        try {
            if (this.backgroundImage == null) {
                this.backgroundImage = Image.createImage(basePath + "/logo/bg.png");
            }
            if (this.logoFrames == null) {
                Vector tempVec = new Vector();
                // Probes from logo0.png upward: a missing logo0 is skipped, the first later gap
                // ends the scan, and at most 99 images load. If logo0 is missing, every later
                // image sits one slot lower, which shifts the numbers frameTable uses.
                for (int i = 0; i < 99; i++) {
                    Image img = null;
                    try {
                        img = Image.createImage(basePath + "/logo/logo" + i + ".png");
                    } catch (IOException ioe) {
                    }
                    if (img == null) {
                        if (i != 0) {
                            break;
                        }
                    } else {
                        tempVec.addElement(img);
                    }
                }
                logoCount = tempVec.size();
                this.logoFrames = new Image[logoCount];
                tempVec.copyInto(this.logoFrames);
                tempVec.removeAllElements();
            }
            if (this.logoTitle51 == null) {
                this.logoTitle51 = Image.createImage(basePath + "/logo/logo51.png");
            }
            if (this.logoTitle52 == null) {
                this.logoTitle52 = Image.createImage(basePath + "/logo/logo52.png");
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Draws row frameIndex over the centered background. Entry 2i is a column's image and 2i+1 its
     * y offset, and x comes from wideColumnX at 240 pixels or wider, else from narrowColumnX.
     */
    private void drawFrame(Graphics graphics) {
        // Moves the clip origin to 0,0 while keeping the current clip size, so the fill below
        // covers it.
        graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.drawImage(this.backgroundImage, layoutWidth >> 1, layoutHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        for (int i = 0; i < 3; i++) {
            if (this.frameTable[frameIndex][i << 1] != -1) {
                int x = layoutWidth < 240 ? this.narrowColumnX[i] : this.wideColumnX[i];
                if (this.frameTable[frameIndex][i << 1] == 3) {
                    x = layoutWidth < 240 ? this.narrowColumnX[0] : this.wideColumnX[0];
                } else if (this.frameTable[frameIndex][i << 1] == 4) {
                    x = layoutWidth < 240 ? this.narrowColumnX[2] : this.wideColumnX[2];
                }
                // For image 5 the offset selects a picture, not a position, and each layout has
                // its own fixed y. xAdjust moves the title images in columns 1 and 2 one pixel
                // left. Example, layout 1000, column 2 at x 191: 18 draws logoTitle51 at (190,
                // 107), 15 draws logoFrames[5] centered at (191, 134), -2 draws logoTitle52 at
                // (190, 106), and 0 draws nothing.
                if (this.frameTable[frameIndex][i << 1] == 5) {
                    int[] xAdjust = {0, -1, -1};
                    if (this.layoutId == 1002) {
                        if (this.frameTable[frameIndex][(i << 1) + 1] == this.flipOffsets[0]) {
                            graphics.drawImage(this.logoTitle51, (x + xAdjust[i]) - 14, 79, Graphics.HCENTER | Graphics.TOP);
                        } else if (this.frameTable[frameIndex][(i << 1) + 1] == this.flipOffsets[1]) {
                            graphics.drawImage(this.logoFrames[this.frameTable[frameIndex][i << 1]], x - 14, 110, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (this.frameTable[frameIndex][(i << 1) + 1] == this.flipOffsets[2]) {
                            graphics.drawImage(this.logoTitle52, (x + xAdjust[i]) - 14, 78, Graphics.HCENTER | Graphics.TOP);
                        }
                    } else if (this.layoutId == 1001) {
                        if (this.frameTable[frameIndex][(i << 1) + 1] == this.flipOffsets[0]) {
                            graphics.drawImage(this.logoTitle51, (x + xAdjust[i]) - 5, 73, Graphics.HCENTER | Graphics.TOP);
                        } else if (this.frameTable[frameIndex][(i << 1) + 1] == this.flipOffsets[1]) {
                            graphics.drawImage(this.logoFrames[this.frameTable[frameIndex][i << 1]], x - 5, 100, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (this.frameTable[frameIndex][(i << 1) + 1] == this.flipOffsets[2]) {
                            graphics.drawImage(this.logoTitle52, (x + xAdjust[i]) - 5, 72, Graphics.HCENTER | Graphics.TOP);
                        }
                    } else if (this.layoutId == 1006) {
                        if (this.frameTable[frameIndex][(i << 1) + 1] == this.flipOffsets[0]) {
                            graphics.drawImage(this.logoTitle51, x + xAdjust[i], 73, Graphics.HCENTER | Graphics.TOP);
                        } else if (this.frameTable[frameIndex][(i << 1) + 1] == this.flipOffsets[1]) {
                            graphics.drawImage(this.logoFrames[this.frameTable[frameIndex][i << 1]], x, 100, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (this.frameTable[frameIndex][(i << 1) + 1] == this.flipOffsets[2]) {
                            graphics.drawImage(this.logoTitle52, x + xAdjust[i], 72, Graphics.HCENTER | Graphics.TOP);
                        }
                    } else if (this.frameTable[frameIndex][(i << 1) + 1] == this.flipOffsets[0]) {
                        graphics.drawImage(this.logoTitle51, x + xAdjust[i], 107, Graphics.HCENTER | Graphics.TOP);
                    } else if (this.frameTable[frameIndex][(i << 1) + 1] == this.flipOffsets[1]) {
                        graphics.drawImage(this.logoFrames[this.frameTable[frameIndex][i << 1]], x, 134, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (this.frameTable[frameIndex][(i << 1) + 1] == this.flipOffsets[2]) {
                        graphics.drawImage(this.logoTitle52, x + xAdjust[i], 106, Graphics.HCENTER | Graphics.TOP);
                    }
                } else if (this.layoutId == 1002) {
                    graphics.drawImage(this.logoFrames[this.frameTable[frameIndex][i << 1]], x - 16, (this.frameTable[frameIndex][(i << 1) + 1] + 104) - 4, Graphics.HCENTER | Graphics.VCENTER);
                } else if (this.layoutId == 1001) {
                    graphics.drawImage(this.logoFrames[this.frameTable[frameIndex][i << 1]], x, this.frameTable[frameIndex][(i << 1) + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
                } else if (this.layoutId == 1006) {
                    graphics.drawImage(this.logoFrames[this.frameTable[frameIndex][i << 1]], x, this.frameTable[frameIndex][(i << 1) + 1] + 90, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.drawImage(this.logoFrames[this.frameTable[frameIndex][i << 1]], x, this.frameTable[frameIndex][(i << 1) + 1] + 100 + 34, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * Loads up to five splash frames, sp0 to sp4, probing as for the logo images: a missing sp0
     * prints a marker and is skipped, and a later gap stops the scan. splashCount becomes the
     * number loaded.
     */
    private void loadSplashFrames() {
        Vector tempVec = new Vector();
        for (int i = 0; i < 5; i++) {
            Image img = null;
            try {
                img = Image.createImage("/logo/sp" + i + ".png");
            } catch (IOException ioe) {
            }
            if (img == null) {
                if (i != 0) {
                    break;
                }
                System.out.println("===");
            } else {
                tempVec.addElement(img);
            }
        }
        splashCount = tempVec.size();
        this.splashFrames = new Image[splashCount];
        tempVec.copyInto(this.splashFrames);
        tempVec.removeAllElements();
    }

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // lineSpacing is boldFont's height less 1, and baselineOffset is its baseline position
        // less half of lineSpacing. For a 16-pixel font with baseline 13, that gives 15 and 13 - 7
        // = 6.
        lineSpacing = boldFont.getHeight() - 1;
        boldFont.stringWidth("宽");
        baselineTop = boldFont.getBaselinePosition();
        baselineOffset = baselineTop - (lineSpacing >> 1);
        // The static block runs before any constructor, so the frameTable rows built there read 50
        // here.
        frameIntervalMs = 50;
        logoCount = 0;
        frameIndex = 0;
        splashCount = 0;
        splashDelay = 5;
    }
}
