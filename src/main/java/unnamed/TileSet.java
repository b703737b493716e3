/*
 * Loads frame-animation data from a stream of packed integers and draws one frame of a sequence
 * cell by cell. Data is read in a fixed order: image index, cell rectangles, frames as lists of
 * cell, offset and transform entries, then sequences of frame index and duration. The image itself
 * is attached later by loadImage, which must run before draw and which also advances the loading
 * progress on the current screen.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 图块集(TileSet) - 精灵的帧动画系统。
 * 管理精灵图集的裁剪区域和播放序列，每帧由多个裁剪区域(Cell)组成。
 */
public final class TileSet {
    private ImageSheet image = null;           // 精灵图集(ImageSheet)
    private int imageIndex;                     // 图集资源索引

    private short[] cellX;                      // Cell在图集中的X坐标
    private short[] cellY;                      // Cell在图集中的Y坐标
    private short[] cellWidth;                  // Cell宽度
    private short[] cellHeight;                 // Cell高度

    private short[][] frameCells;               // [帧][该帧使用的Cell索引列表]
    private short[][] frameOffsetX;             // [帧][该帧各Cell的X偏移]
    private short[][] frameOffsetY;             // [帧][该帧各Cell的Y偏移]
    private byte[][] frameFlags;                // [帧][该帧各Cell的翻转标志]

    public short[][] sequences;                 // 动画序列表: [序列][帧索引列表]
    public byte[][] sequenceDurations;          // 每帧持续时间

    /** 从资源流加载动画数据 */
    public static TileSet load(InputStream stream) {
        try {
            TileSet anim = new TileSet();
            // 1. 读取图集资源索引
            anim.imageIndex = ResourceLoader.readPackedInt(stream);
            // 2. 读取Cell数据(位置、尺寸)
            int cellCount = ResourceLoader.readPackedInt(stream);
            // Cell rectangles address the source image; each value is cast to short, keeping only
            // its low 16 bits.
            anim.cellX = new short[cellCount];
            anim.cellY = new short[cellCount];
            anim.cellWidth = new short[cellCount];
            anim.cellHeight = new short[cellCount];
            for (int i = 0; i < cellCount; i++) {
                anim.cellX[i] = (short) ResourceLoader.readPackedInt(stream);
                anim.cellY[i] = (short) ResourceLoader.readPackedInt(stream);
                anim.cellWidth[i] = (short) ResourceLoader.readPackedInt(stream);
                anim.cellHeight[i] = (short) ResourceLoader.readPackedInt(stream);
            }
            // 3. 读取帧数据: 每帧包含多个Cell的引用、偏移、翻转
            int frameCount = ResourceLoader.readPackedInt(stream);
            // Frames refer to cells by index into the arrays above, and each cell entry has its
            // own offset and transform.
            anim.frameCells = new short[frameCount][];
            anim.frameOffsetX = new short[frameCount][];
            anim.frameOffsetY = new short[frameCount][];
            anim.frameFlags = new byte[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                int cellsInFrame = ResourceLoader.readPackedInt(stream);
                anim.frameCells[i] = new short[cellsInFrame];
                anim.frameOffsetX[i] = new short[cellsInFrame];
                anim.frameOffsetY[i] = new short[cellsInFrame];
                anim.frameFlags[i] = new byte[cellsInFrame];
                for (int j = 0; j < cellsInFrame; j++) {
                    anim.frameCells[i][j] = (short) ResourceLoader.readPackedInt(stream);
                    anim.frameOffsetX[i][j] = (short) ResourceLoader.readPackedInt(stream);
                    anim.frameOffsetY[i][j] = (short) ResourceLoader.readPackedInt(stream);
                    anim.frameFlags[i][j] = (byte) ResourceLoader.readPackedInt(stream);
                }
            }
            // 4. 读取动画序列(帧索引 + 持续时间)
            int seqCount = ResourceLoader.readPackedInt(stream);
            // Durations are stored as bytes and count paint ticks, which Sprite doubles; the frame
            // indices point into the frame arrays.
            anim.sequences = new short[seqCount][];
            anim.sequenceDurations = new byte[seqCount][];
            for (int i = 0; i < seqCount; i++) {
                int frameCountInSeq = ResourceLoader.readPackedInt(stream);
                anim.sequences[i] = new short[frameCountInSeq];
                anim.sequenceDurations[i] = new byte[frameCountInSeq];
                for (int j = 0; j < frameCountInSeq; j++) {
                    anim.sequences[i][j] = (short) ResourceLoader.readPackedInt(stream);
                    anim.sequenceDurations[i][j] = (byte) ResourceLoader.readPackedInt(stream);
                }
            }
            // The stream is closed only after a complete read; any failure is rethrown unchecked.
            stream.close();
            return anim;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** 绘制动画帧 */
    public final void draw(Graphics g, int imgIdx, int sequence, int frameIndex, int x, int y, boolean flipH, boolean flipV) {
        // Sequence -1 means there is nothing to draw.
        if (sequence == -1) {
            return;
        }
        // The sequence entry selects a frame, and each of its cells is placed relative to (x, y).
        short seqFrame = this.sequences[sequence][frameIndex];
        int numCells = this.frameOffsetX[seqFrame].length;
        int viewportX = g.getTranslateX();
        int viewportY = g.getTranslateY();
        for (int i = 0; i < numCells; i++) {
            short cellId = this.frameCells[seqFrame][i];
            int ox = this.frameOffsetX[seqFrame][i];
            int oy = this.frameOffsetY[seqFrame][i];
            int trans;
            short cellW;
            short cellH;
            // Bit 4 of the transform means swapped axes, so the drawn width and height swap and a
            // horizontal flip toggles bit 1 instead of bit 2; without it, a horizontal flip
            // toggles bit 2 and a vertical flip bit 1. Flipping also mirrors the offset around the
            // pivot.
            if (((trans = this.frameFlags[seqFrame][i]) & 4) != 0) {
                if (flipH) {
                    ox = -ox;
                    trans ^= 1;
                }
                if (flipV) {
                    oy = -oy;
                    trans ^= 2;
                }
                cellW = this.cellHeight[cellId];
                cellH = this.cellWidth[cellId];
            } else {
                if (flipH) {
                    ox = -ox;
                    trans ^= 2;
                }
                if (flipV) {
                    oy = -oy;
                    trans ^= 1;
                }
                cellW = this.cellWidth[cellId];
                cellH = this.cellHeight[cellId];
            }
            // Flip bits move the anchor so the cell extends the other way: offset 5 and width 16
            // flipped horizontally from transform 0 give ox -5 with bit 2 set, then -21, so the
            // cell covers -21 to -5 instead of 5 to 21.
            if ((trans & 1) != 0) {
                oy -= cellH;
            }
            if ((trans & 2) != 0) {
                ox -= cellW;
            }
            // 视口裁剪: 跳过不可见的Cell
            if (x + ox + viewportX < GameCanvas.screenWidth && y + oy + viewportY < GameCanvas.screenHeight &&
                x + ox + cellW + viewportX >= 0 && y + oy + cellH + viewportY >= 0) {
                // Culling is done in screen coordinates by adding the graphics translation, and
                // only a cell lying wholly off screen is skipped; the source size stays unswapped
                // because drawRegion applies the transform itself.
                this.image.drawCell(g, 0, this.cellX[cellId], this.cellY[cellId], this.cellWidth[cellId], this.cellHeight[cellId], x + ox, y + oy, trans);
            }
        }
    }

    /** 加载精灵图集纹理 */
    public final void loadImage(ResourceLoader resourceLoader) {
        // stepsLeft is raised before the load and consumed by updateProgress after it, so each
        // texture counts as one step: progress 2000 with 3 steps left becomes 4 steps, adding
        // 8000/4 = 2000.
        if (MainMidlet.currentScreen != null) {
            MainMidlet.currentScreen.stepsLeft++;
        }
        this.image = resourceLoader.getTexture(this.imageIndex);
        if (MainMidlet.currentScreen != null) {
            MainMidlet.currentScreen.updateProgress();
        }
    }

    /** 不经声明地重新抛出受检异常 */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, letting checked exceptions escape load without being
        // declared.
        throw (T) thrown;
    }
}
