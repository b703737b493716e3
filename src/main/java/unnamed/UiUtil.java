/*
 * Holds a shared small system font with its space width and line height, a helper that substitutes
 * a placeholder, and a rectangle fill that handles translucent colours.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiUtil
{
    public static final Font font;
    public static final int spaceWidth;
    public static final int lineHeight;

    public static String replacePlaceholder(String text, String replacement)
    {
        int index;
        // Only the first "{0}" is replaced. For example, "Hi {0}!" with "Bo" gives "Hi Bo!".
        if ( (index = text.indexOf("{0}")) == -1) {
            return text;
        } else {
            return new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + 3)).toString();
        }
    }

    public static void fillBox(Graphics graphics, int x, int y, int width, int height, int color)
    {
        int xOffset = graphics.getTranslateX();
        int yOffset = graphics.getTranslateY();
        // The box is tested in screen space, adding the graphics translation, and skipped when it
        // lies wholly off screen.
        if (x + width + xOffset < 0 || y + height + yOffset < 0 || x + xOffset >= GameCanvas.screenWidth || y + yOffset >= GameCanvas.screenHeight) return;
        int[] xr = {x, x + width, x + width, x};
        int[] yr = {y, y, y + height, y + height};
        // A colour whose top (alpha) byte is not 0xFF is drawn through Nokia DirectGraphics, which
        // takes ARGB colours. Opaque colours use a plain fillRect.
        if ( (color & 0xff000000) != 0xff000000) {
            DirectUtils.getDirectGraphics(graphics).fillPolygon(xr, 0, yr, 0, 4, color);
        } else {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
        }
    }
    
    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        spaceWidth = font.charWidth(' ');
        lineHeight = font.getHeight();
    }
}
