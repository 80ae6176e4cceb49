/*
 * Stand-in for com.nokia.mid.ui.DirectGraphics of the Nokia UI API (no registry serves it), with
 * only the member the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Draws img flipped and/or rotated. manipulation: 0x2000 flip horizontal, 0x4000 flip
     * vertical, 90/180/270 rotation counter-clockwise, or a flip plus a rotation.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
