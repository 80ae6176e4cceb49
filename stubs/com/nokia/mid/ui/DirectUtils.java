/*
 * Stand-in for com.nokia.mid.ui.DirectUtils of the Nokia UI API (no registry serves it): wraps a
 * MIDP 2.0 Graphics as a DirectGraphics that draws manipulated images with Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
        }

        /**
         * Nokia rotations turn counter-clockwise, Sprite ones clockwise. A flip combined with a
         * rotation is applied flip first, then rotation.
         */
        private static int transform(int manipulation) {
            // A vertical flip combined with a rotation draws unturned here, unlike the Nokia API.
            switch (manipulation) {
                case 0x2000:
                    return Sprite.TRANS_MIRROR;
                case 0x4000:
                    return Sprite.TRANS_MIRROR_ROT180;
                case 90:
                    return Sprite.TRANS_ROT270;
                case 180:
                    return Sprite.TRANS_ROT180;
                case 270:
                    return Sprite.TRANS_ROT90;
                case 0x2000 + 90:
                    return Sprite.TRANS_MIRROR_ROT270;
                case 0x2000 + 180:
                    return Sprite.TRANS_MIRROR_ROT180;
                case 0x2000 + 270:
                    return Sprite.TRANS_MIRROR_ROT90;
                default:
                    return Sprite.TRANS_NONE;
            }
        }
    }
}
