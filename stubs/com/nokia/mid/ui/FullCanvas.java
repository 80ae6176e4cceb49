/*
 * Stand-in for com.nokia.mid.ui.FullCanvas of the Nokia UI API (no registry serves it): a MIDP
 * 2.0 Canvas in full-screen mode, with only what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
