import javax.microedition.lcdui.Font;

public final class TextMetrics {
		private static int fontFace = 0;
    private static int fontStyle = 0;
    private static int fontSize = 0;
    Font font = Font.getFont(64, 0, 0);
    public int lineHeight = font.getHeight();
    public int fontKey;

    public static Slot2 createFont() {
        return ImageCache.wrapObject(new TextMetrics(false, fontFace, fontStyle, fontSize));
    }

    private TextMetrics(boolean z, int i, int i2, int i3) {
        this.fontKey = i << 16 | i2 << 8 | i3;
    }

    public final int charWidth(char c) {
        return this.font.charWidth(c);
    }

    public static final void setFontParams(int i, int i2, int i3) {
        fontFace = i;
        fontSize = i3;
        fontStyle = i2;
    }

    public final int measureText(char[] cArr, int i, int i2) {
        int i3 = 0;
        while (true) {
            int i4 = i2;
            i2 = i4 - 1;
            if (i4 <= 0) {
                return i3;
            }
            int charWidth = i3 + charWidth(cArr[i]);
            i++;
            i3 = charWidth;
        }
    }
	
	
	}
