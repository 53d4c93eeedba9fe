// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: getDirectGraphics, the one
// member GraphicsUtil calls. Each Nokia manipulation (FLIP_HORIZONTAL 8192, FLIP_VERTICAL 16384,
// ROTATE_90/180/270 counter-clockwise, and their sums) is drawn as the MIDP 2.0 transform that gives
// the same picture, with the whole image placed at (x, y).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    static int transform(int manipulation) {
        switch (manipulation) {
            case 16384: return Sprite.TRANS_MIRROR_ROT180;
            case 8192: return Sprite.TRANS_MIRROR;
            case 180: return Sprite.TRANS_ROT180;
            case 8462: return Sprite.TRANS_MIRROR_ROT270;
            case 270: return Sprite.TRANS_ROT90;
            case 90: return Sprite.TRANS_ROT270;
            case 8282: return Sprite.TRANS_MIRROR_ROT90;
            default: return Sprite.TRANS_NONE;
        }
    }
}
