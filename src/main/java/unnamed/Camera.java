/*
 * Keeps a camera position that follows an optional target sprite and stays inside a bounding
 * rectangle. Each update moves each axis straight onto the target when it is under 320 units away,
 * or by 320 toward it otherwise, then clamps both axes; with no target only the clamp runs.
 */
package unnamed;

public final class Camera
{
    public int x = 0;
    public int y = 0;
    public int minX = 0;
    public int minY = 0;
    public int maxX = 0;
    public int maxY = 0;

    private Sprite target = null;

    public final void update(int screenWidth, int screenHeight)
    {
        if (target != null) {
            int dx;
            int absDx;
            dx = target.posX - x;
            if (dx < 0) {
                absDx = -dx;
            } else {
                absDx = dx;
            }

            int dy = target.posY - y;
            int absDy;
            if (dy < 0) {
                absDy = -dy;
            } else {
                absDy = dy;
            }

            // Example: x at 0 and the target at 1000 give dx 1000, so x becomes 320 and the gap
            // closes over later updates.
            if (absDx < 320) {
                x = target.posX;
            } else {
                if (dx < 0) {
                    x -= 320;
                } else {
                    x += 320;
                }
            }

            if (absDy < 320) {
                y = target.posY;
            } else {
                if (dy < 0) {
                    y -= 320;
                } else {
                    y += 320;
                }
            }
        }

        // The upper bounds are exclusive (maxX - 1) and are applied before the lower ones, so when
        // maxX is not above minX the result is minX.
        if (x >= maxX) {
            x = maxX - 1;
        }
        if (y >= maxY) {
            y = maxY - 1;
        }
        if (x < minX) {
            x = minX;
        }
        if (y < minY) {
            y = minY;
        }
    }

    public final void setTarget(Sprite sprite) {
        target = sprite;
    }
}
