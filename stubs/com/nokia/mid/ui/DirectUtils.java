// A stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project: no Maven registry
// serves the real one. It holds only the member the game calls, on MIDP 2.0 alone.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Fill(g);
    }

    /**
     * Fills the polygon's box, cut to the clip, into an ARGB picture and draws it. A pixel is
     * inside when its centre is (even-odd rule), so a rectangle fills as fillRect does.
     */
    private static final class Fill implements DirectGraphics {
        private final Graphics g;

        Fill(Graphics g) {
            this.g = g;
        }

        public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                left = Math.min(left, xs[xOff + i]);
                right = Math.max(right, xs[xOff + i]);
                top = Math.min(top, ys[yOff + i]);
                bottom = Math.max(bottom, ys[yOff + i]);
            }
            left = Math.max(left, g.getClipX());
            top = Math.max(top, g.getClipY());
            right = Math.min(right, g.getClipX() + g.getClipWidth());
            bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
            int w = right - left;
            int h = bottom - top;
            if (n < 3 || w <= 0 || h <= 0) {
                return;
            }
            int[] rgb = new int[w * h];
            int[] cross = new int[n];
            for (int row = 0; row < h; row++) {
                // Doubled coordinates: the centre of pixel row y is 2y + 1.
                int cy = 2 * (top + row) + 1;
                int count = 0;
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    int x1 = xs[xOff + j], y1 = ys[yOff + j];
                    int x2 = xs[xOff + i], y2 = ys[yOff + i];
                    if ((2 * y1 < cy) != (2 * y2 < cy)) {
                        int c = 2 * x1 + (x2 - x1) * (cy - 2 * y1) / (y2 - y1);
                        int k = count++;
                        for (; k > 0 && cross[k - 1] > c; k--) {
                            cross[k] = cross[k - 1];
                        }
                        cross[k] = c;
                    }
                }
                for (int k = 0; k + 1 < count; k += 2) {
                    for (int col = 0; col < w; col++) {
                        int cx = 2 * (left + col) + 1;
                        if (cx >= cross[k] && cx < cross[k + 1]) {
                            rgb[row * w + col] = argb;
                        }
                    }
                }
            }
            g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
        }
    }
}
