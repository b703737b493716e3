// A stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project: no Maven registry
// serves the real one. It holds only the member the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {
    /**
     * Fills the polygon of nPoints points, read from xPoints and yPoints starting at xOffset and
     * yOffset, with an ARGB colour.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
