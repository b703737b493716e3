/*
 * Wraps one image decoded from a stream and draws rectangles of it with Graphics.drawRegion; load
 * rethrows any failure unchecked. Only index 0 of images is filled, so imgIdx must be 0.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图集(ImageSheet) - 持有一张大图，按给定的矩形区域绘制其中的一部分。
 */
public final class ImageSheet {
    private Image[] images;           // 持有的Image引用数组

    private ImageSheet() {
    }

    /** 获取图像宽度 */
    public final int getWidth() {
        return this.images[0].getWidth();
    }

    /** 获取图像高度 */
    public final int getHeight() {
        return this.images[0].getHeight();
    }

    /** 从资源流加载图集 */
    public static ImageSheet load(InputStream stream) {
        try {
            ImageSheet sheet = new ImageSheet();
            sheet.images = new Image[1];
            sheet.images[0] = Image.createImage(stream);
            return sheet;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** 绘制图集中的一个矩形裁剪区域 */
    public final void drawCell(Graphics g, int imgIdx, int srcX, int srcY, int width, int height, int destX, int destY, int transform) {
        // Anchor 0 places the region's top-left corner, after the transform, at the destination
        // point.
        g.drawRegion(this.images[imgIdx], srcX, srcY, width, height, transform, destX, destY, 0);
    }

    /** 不经声明地重新抛出受检异常 */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked, so a checked exception leaves without a throws
        // clause.
        throw (T) thrown;
    }
}
