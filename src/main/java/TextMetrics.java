/*
 * Measures text in the medium plain proportional font and carries a packed RGB color. setColor
 * stores a pending color that the next createFont bakes into a new instance, which is then handed
 * to ImageCache.wrapObject.
 */
import javax.microedition.lcdui.Font;

public final class TextMetrics {
		private static int nextRed = 0;
    private static int nextGreen = 0;
    private static int nextBlue = 0;
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public int lineHeight = font.getHeight();
    public int color;

    public static Slot2 createFont() {
        return ImageCache.wrapObject(new TextMetrics(false, nextRed, nextGreen, nextBlue));
    }

    private TextMetrics(boolean z, int red, int green, int blue) {
        // Packs 0xRRGGBB with each component expected in 0..255; (255, 128, 0) gives 0xFF8000.
        this.color = red << 16 | green << 8 | blue;
    }

    public final int charWidth(char c) {
        return this.font.charWidth(c);
    }

    public static final void setColor(int red, int green, int blue) {
        nextRed = red;
        nextBlue = blue;
        nextGreen = green;
    }

    public final int measureText(char[] chars, int offset, int length) {
        // Sums the widths of length chars starting at offset; a length of 0 or less gives 0.
        int width = 0;
        while (length-- > 0) {
            width += charWidth(chars[offset++]);
        }
        return width;
    }
	
	
	}
