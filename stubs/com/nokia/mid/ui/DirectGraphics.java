// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: the one member GraphicsUtil
// calls. A Nokia phone supplies the real class; here DirectUtils draws through MIDP's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * The real interface also declares flip and rotate constants and pixel and polygon methods.
 */
public interface DirectGraphics {
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
