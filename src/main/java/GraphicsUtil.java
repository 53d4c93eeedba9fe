/*
 * Static drawing helpers that share one Graphics target, which setGraphics must install before any
 * draw call. Images are taken either directly or from the data field of a Slot2 and drawn through
 * Nokia DirectGraphics. Region drawing narrows the clip to the destination rectangle, draws the
 * whole image shifted so the wanted region lands there, then restores the saved clip. Other
 * helpers edit raw image bytes held in slots (colour entries from byte 41, a length at bytes 35–36
 * and a trailing checksum) and build Images from those bytes through ImageCache. Text is drawn in
 * a primary TextMetrics style, with an optional offset shadow drawn underneath it first.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    /**
     * Target for every draw in this class; it is null until setGraphics is called.
     */
    private static Graphics graphics;

    /**
     * Anchor passed to every DirectGraphics draw here, so image coordinates always name the
     * top-left corner.
     */
    private static int anchor = Graphics.TOP | Graphics.LEFT;

    /**
     * Holds a single saved clip, so saveClip and restoreClip calls must not be nested.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    /**
     * The shadow style is only used when shadowEnabled is true. Both styles must be set before any
     * text call.
     */
    public static TextMetrics primaryStyle;
    public static TextMetrics shadowStyle;

    /**
     * The shadow is drawn shifted by these offsets, and measureText widens its result by
     * shadowOffsetX.
     */
    public static boolean shadowEnabled;
    public static int shadowOffsetX;
    public static int shadowOffsetY;

    static {
        int[] testPixels = new int[]{-65536};
    }

    /**
     * Returns the previous target so that a caller can put it back after drawing elsewhere.
     */
    public static Graphics setGraphics(Graphics g) {
        Graphics previous = graphics;
        graphics = g;
        return previous;
    }

    /**
     * Copies the current clip into the static fields that restoreClip reads.
     */
    private static void saveClip() {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    private static void restoreClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the slot's whole image with no manipulation; slot.data must hold an Image.
     */
    public static void drawHandle(Slot2 slot, int x, int y) {
        Image image = (Image) slot.data;
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, 0);
    }

    /**
     * Draws a regionW by regionH part of image at (srcX, srcY) onto (dstX, dstY) in one of eight
     * orientations. Orientations 0–3 keep the region's shape and 4–7 swap width and height on
     * screen. Any other value draws nothing but still passes through the clip save and restore.
     */
    public static void drawImageRegion(Image image, int srcX, int srcY,
                                       int regionW, int regionH, int orientation,
                                       int dstX, int dstY) {
        saveClip();

        // Skips all work unless the on-screen rectangle overlaps the clip. For example, with a
        // clip of 0,0,240,320 and dstX 250, the first test fails and nothing is drawn.
        if (dstX < clipX + clipWidth && dstY < clipY + clipHeight
                && clipX < dstX + (orientation < 4 ? regionW : regionH) && clipY < dstY + (orientation < 4 ? regionH : regionW)) {
            // clipRect intersects with the saved clip, so the drawing is limited to both the
            // caller's clip and the destination rectangle.
            switch (orientation) {
                case 0:
                case 1:
                case 2:
                case 3:
                    graphics.clipRect(dstX, dstY, regionW, regionH);
                    graphics.getClipX();
                    graphics.getClipY();
                    graphics.getClipWidth();
                    graphics.getClipHeight();
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    // In rotated orientations the region covers regionH columns by regionW rows on
                    // screen.
                    graphics.clipRect(dstX, dstY, regionH, regionW);
                    graphics.getClipX();
                    graphics.getClipY();
                    graphics.getClipWidth();
                    graphics.getClipHeight();
            }

            int width = image.getWidth();
            int height = image.getHeight();

            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

            // Places the full image so that the source region falls on the destination. In case 0
            // with src (16,8) and dst (100,50), the image goes to (84,42), putting source pixel
            // (16,8) at (100,50).
            switch (orientation) {
                case 0:
                    directGraphics.drawImage(image, dstX - srcX, dstY - srcY, anchor, 0);
                    break;
                // Here the region's distance from the image's bottom edge is used for y. For
                // example, with height 64, srcY 8 and regionH 16, the image is placed at dstY −
                // 40.
                case 1:
                    directGraphics.drawImage(image, dstX - srcX,
                            dstY - (height - srcY - regionH), anchor, 16384);
                    break;
                case 2:
                    directGraphics.drawImage(image, dstX - (width - srcX - regionW),
                            dstY - srcY, anchor, 8192);
                    break;
                case 3:
                    directGraphics.drawImage(image, dstX - (width - srcX - regionW),
                            dstY - (height - srcY - regionH), anchor, 180);
                    break;
                // In cases 4–7 the source x and y offsets move to the other screen axis because
                // the region is rotated.
                case 4:
                    directGraphics.drawImage(image, dstX - srcY, dstY - srcX, anchor, 8462);
                    break;
                case 5:
                    directGraphics.drawImage(image, dstX - (height - regionH - srcY),
                            dstY - srcX, anchor, 270);
                    break;
                case 6:
                    directGraphics.drawImage(image, dstX - srcY,
                            dstY - (width - srcX - regionW), anchor, 90);
                    break;
                case 7:
                    directGraphics.drawImage(image, dstX - (height - regionH - srcY),
                            dstY - (width - regionW - srcX), anchor, 8282);
            }

            // Puts back the clip captured at entry, so the caller's clip is unchanged after the
            // draw.
            restoreClip();
            restoreClip();
        }
    }

    /**
     * Performs the same clip, placement and restore steps as drawImageRegion, with the image read
     * from slot.data. A change to the orientation math in one method needs the same change in the
     * other.
     */
    public static void drawHandleRegion(Slot2 slot, int srcX, int srcY,
                                        int regionW, int regionH, int orientation,
                                        int dstX, int dstY) {
        Image image = (Image) slot.data;

        saveClip();

        if (dstX < clipX + clipWidth && dstY < clipY + clipHeight
                && clipX < dstX + (orientation < 4 ? regionW : regionH) && clipY < dstY + (orientation < 4 ? regionH : regionW)) {
            switch (orientation) {
                case 0:
                case 1:
                case 2:
                case 3:
                    graphics.clipRect(dstX, dstY, regionW, regionH);
                    graphics.getClipX();
                    graphics.getClipY();
                    graphics.getClipWidth();
                    graphics.getClipHeight();
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    graphics.clipRect(dstX, dstY, regionH, regionW);
                    graphics.getClipX();
                    graphics.getClipY();
                    graphics.getClipWidth();
                    graphics.getClipHeight();
            }

            int width = image.getWidth();
            int height = image.getHeight();

            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

            switch (orientation) {
                case 0:
                    directGraphics.drawImage(image, dstX - srcX, dstY - srcY, anchor, 0);
                    break;
                case 1:
                    directGraphics.drawImage(image, dstX - srcX,
                            dstY - (height - srcY - regionH), anchor, 16384);
                    break;
                case 2:
                    directGraphics.drawImage(image, dstX - (width - srcX - regionW),
                            dstY - srcY, anchor, 8192);
                    break;
                case 3:
                    directGraphics.drawImage(image, dstX - (width - srcX - regionW),
                            dstY - (height - srcY - regionH), anchor, 180);
                    break;
                case 4:
                    directGraphics.drawImage(image, dstX - srcY, dstY - srcX, anchor, 8462);
                    break;
                case 5:
                    directGraphics.drawImage(image, dstX - (height - regionH - srcY),
                            dstY - srcX, anchor, 270);
                    break;
                case 6:
                    directGraphics.drawImage(image, dstX - srcY,
                            dstY - (width - srcX - regionW), anchor, 90);
                    break;
                case 7:
                    directGraphics.drawImage(image, dstX - (height - regionH - srcY),
                            dstY - (width - regionW - srcX), anchor, 8282);
            }

            restoreClip();
            restoreClip();
        }
    }

    /**
     * Reads a big-endian length from bytes 35–36, computes MathUtil.crc32 over that many bytes
     * starting at byte 41, and writes the four result bytes right after them. For example, with
     * length 12, bytes 41–52 are summed and the result goes to bytes 53–56.
     */
    public static final void applyChecksum(Slot2 slot, int seed) {
        byte[] bytes = (byte[]) slot.data;
        int len = ((bytes[35] & 255) << 8) + (bytes[36] & 255);
        int crc = MathUtil.crc32(1269336405, bytes, 41, len);
        // The result is stored high byte first.
        len += 41;
        bytes[len++] = (byte) (crc >> 24);
        bytes[len++] = (byte) (crc >> 16);
        bytes[len++] = (byte) (crc >> 8);
        bytes[len] = (byte) crc;
    }

    /**
     * Writes colour as three bytes (red, green, blue) at 41 + index × 3. Index 2 fills bytes
     * 47–49.
     */
    public static final void setPaletteColor(Slot2 slot, int index, int color) {
        byte[] bytes = (byte[]) slot.data;
        int pos = 41 + index * 3;
        bytes[pos++] = (byte) (color >> 16);
        bytes[pos++] = (byte) (color >> 8);
        bytes[pos] = (byte) color;
    }

    /**
     * If id is already in ImageCache, returns that entry and calls putOffsetEntry with a null
     * image for that id. Otherwise it decodes a new Image from source entry sourceId, with palette
     * copied in at byte 41, and stores it under id.
     */
    public static final Slot2 loadImage(short id, short sourceId, byte[] palette) {
        Slot2 slot;
        if ((slot = ImageCache.findEntry(id)) == null) {
            Slot2 source = ImageCache.loadEntry(sourceId, 5);
            // The palette bytes are written into the source entry's own array before that entry is
            // released.
            System.arraycopy(palette, 0, (byte[]) source.data, 41, palette.length);
            Image image = Image.createImage((byte[]) source.data, 0, ((byte[]) source.data).length);
            ImageCache.releaseEntry(source.index);
            slot = ImageCache.putOffsetEntry(image, id);
        } else {
            // A cache hit still goes through putOffsetEntry, with no image.
            ImageCache.putOffsetEntry(null, id);
        }

        return slot;
    }

    /**
     * Scans three-byte RGB entries from byte 41 up to 41 plus the length at bytes 35–36. A
     * matchColor of −1 overwrites every entry with color. Any other value replaces only the first
     * entry equal to matchColor, compared as 0xRRGGBB, and then returns.
     */
    public static final void recolor(Slot2 slot, int matchColor, int color) {
        byte[] data = (byte[]) slot.data;
        int end = 41 + ((data[35] & 255) << 8) + (data[36] & 255);
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        int start;
        // With matchColor −1, the first entry is skipped when the four bytes 8 past the end of the
        // entries sum to 359.
        if (matchColor == -1) {
            byte[] bytes = (byte[]) slot.data;
            int probe = 41 + ((bytes[35] & 255) << 8) + (bytes[36] & 255) + 8;
            if (bytes[probe] + bytes[probe + 1] + bytes[probe + 2] + bytes[probe + 3] == 359) start = 3;
            else start = 0;
        } else {
            start = 0;
        }

        int pos = 41 + start;

        // If matchColor is 0xFF0000 and the entry at byte 44 holds it, bytes 44–46 are set and the
        // method returns at once.
        while (pos < end) {
            if (((data[pos] & 255) << 16 | (data[pos + 1] & 255) << 8 | data[pos + 2] & 255) != matchColor &&
                    matchColor != -1) { pos += 3; continue; }
            data[pos++] = (byte) red;
            data[pos++] = (byte) green;
            data[pos++] = (byte) blue;
            if (matchColor != -1) return;
        }
    }

    /**
     * Returns a mutable 1×1 image. It tries a second time if the first result is null or not 1×1,
     * and returns null if both tries fail.
     */
    public static Image createBlankImage(int size) {
        Image image;
        if ((image = Image.createImage(1, 1)) != null)
            if (image.getWidth() == 1 && image.getHeight() == 1)
                return image;

        Image second;
        if ((second = Image.createImage(1, 1)) != null)
            if (second.getWidth() == 1 && second.getHeight() == 1)
                return second;

        return null;
    }

    /**
     * Decodes the slot's complete byte array into a new Image and registers it through
     * ImageCache.wrapObject.
     */
    public static Slot2 copyImage(Slot2 slot) {
        return ImageCache.wrapObject(Image.createImage((byte[]) slot.data, 0,
                ((byte[]) slot.data).length));
    }

    /**
     * Returns the wider of the primary text and the shifted shadow text. With both measuring 50
     * and shadowOffsetX 1, the result is 51.
     */
    public static int measureText(char[] chars, int offset, int length) {
        int width = primaryStyle.measureText(chars, offset, length);

        int shadowWidth;
        if (shadowEnabled && (shadowWidth = shadowStyle.measureText(chars, offset, length) + shadowOffsetX) > width)
            width = shadowWidth;

        return width;
    }

    /**
     * Only the primary style's line height is used; shadowOffsetY is not added.
     */
    public static int getFontHeight() {
        return primaryStyle.lineHeight;
    }

    /**
     * A length of zero or less draws nothing.
     */
    public static void drawText(char[] chars, int offset, int length, int x, int y) {
        if (length <= 0)
            return;

        // The shadow is drawn first so that the primary text covers it.
        if (shadowEnabled)
            drawTextWith(shadowStyle, chars, offset, length,
                    x + shadowOffsetX, y + shadowOffsetY);

        drawTextWith(primaryStyle, chars, offset, length, x, y);
    }

    /**
     * Leaves the style's font and colour set on the shared graphics after the call.
     */
    private static void drawTextWith(TextMetrics style, char[] chars, int offset,
                                     int length, int x, int y) {
        graphics.setFont(style.font);
        graphics.setColor(style.color);
        graphics.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
