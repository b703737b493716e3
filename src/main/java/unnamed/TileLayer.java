package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 瓦片地图层(TileLayer) - 存储瓦片网格和碰撞数据。
 * 从资源流中加载瓦片索引和碰撞标志位。
 */
public final class TileLayer {
    public ImageSheet image = null;     // 瓦片图集
    public int cellWidth;               // 每个瓦片的像素宽度
    public int cellHeight;              // 每个瓦片的像素高度
    public int columns;                 // 瓦片网格列数
    public int rows;                    // 瓦片网格行数
    public byte[] tiles;               // 瓦片索引数组(每格一个字节)
    public byte[] collisionBits;       // 碰撞数据(每字节对应4个瓦片)
    public int flags;                  // 图层标志

    TileLayer() {
    }

    /** 从资源流读取图层数据 */
    final void readFrom(InputStream stream) throws IOException {
        // Header order is fixed: flags, cell size, grid size, then exactly columns*rows tile
        // indices; zero columns or rows gives empty arrays.
        this.flags = ResourceLoader.readPackedInt(stream);
        this.cellWidth = ResourceLoader.readPackedInt(stream);
        this.cellHeight = ResourceLoader.readPackedInt(stream);
        this.columns = ResourceLoader.readPackedInt(stream);
        this.rows = ResourceLoader.readPackedInt(stream);
        int numTiles = this.columns * this.rows;
        this.tiles = new byte[numTiles];
        for (int i = 0; i < numTiles; i++) {
            int idx = ResourceLoader.readPackedInt(stream);
            if (idx == -1) {
                this.tiles[i] = -1;
            } else {
                // Indices are narrowed to a byte, so values above 127 read back negative.
                this.tiles[i] = (byte) idx;
            }
        }
        // Two bits per tile, rounded up: 10 tiles need 3 bytes.
        this.collisionBits = new byte[(numTiles + 3) / 4];
        new DataInputStream(stream).readFully(this.collisionBits);
    }
}
