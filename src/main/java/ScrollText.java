/*
 * A scrollable text box for a MIDP game interface that wraps text, lays it out in a framed or
 * decorated box and draws it in one of three forms: paged text that can be typed out over several
 * frames, a selectable list of labels, or a grid of item icons with the selected item's text shown
 * beneath. The static factories measure text with nextLineBreak, size and place the box, and pick
 * paddings, colors and a scroll indicator style. setContent, setText or setItems then split the
 * content into lines. Each frame, handleKey moves the view or the selection and paint draws frame,
 * text and indicator, relying on the shared text style that applyFont writes into GraphicsUtil.
 * loadResources must run before any box is built or drawn, because the fonts, bullet images and
 * icon sheet it loads are static and shared by all instances. Each method first compares one
 * guardKey field with SplashCanvas.keyTable and on mismatch returns at once with null, false, zero
 * or nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances keep three linked coordinate sets: the anchor (viewY, viewHeight) given at
 * construction, the box (left, top, width, height, bottom) that alignment derives from it, and the
 * text column (textX, textY, textWidth, textHeight) inset by padding. Changes to padding, spacing
 * or bounds must go through the setters so the later sets are recomputed.
 */
public final class ScrollText {

    /**
     * Zero makes drawScrollIndicator draw nothing; 2 puts the style-0 bar at the right edge of the
     * box, and any other non-zero value puts it at offsetX.
     */
    private byte scrollbarSide = 2;
    private int fontId;
    private int shadowFontId;
    private int selectedFontId;
    private int selectedShadowFontId;
    /**
     * Zero means paged text held in textChars; any other value means a selectable list held in
     * lines and items, which changes how handleKey, drawText and drawScrollbar behave.
     */
    private byte viewType;
    /**
     * Anchor y and requested height; alignment decides whether viewY becomes the box top (0), its
     * bottom (1) or its vertical centre (other values), and updateLayout turns the pair into top
     * and height.
     */
    private int viewY;
    private int viewHeight;
    /**
     * Horizontal shift added at draw time to text, scroll indicators and the solid or flat frame
     * fill without changing left, so the box can slide without a new layout.
     */
    public int offsetX;
    public int left;
    public int top;
    public int width;
    public int height;
    public int bottom;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int lineSpacing;
    /**
     * While true in paged mode, only revealedChars characters of the visible page are drawn, and
     * key presses feed revealSpeed instead of scrolling.
     */
    private boolean revealing = true;
    private boolean loaded;
    public boolean enabled = true;
    private int visibleLines;
    private byte alignment;
    private boolean scrollbarVisible;
    private byte textAlign;
    private boolean hasShadow;
    private int revealSpeed;
    /**
     * Added to revealSpeed on each key press that arrives while the text is still being revealed.
     */
    public int revealSpeedBoost = 0;
    /**
     * Full text of a paged box. lineStarts and lineLengths index into it with one entry per
     * wrapped line, and a line's length reaches the next line's start, so it includes a trailing
     * newline and any spaces skipped before the next line.
     */
    public char[] textChars;
    private int[] lineStarts;
    private int[] lineLengths;
    private int lineCount;
    /**
     * First wrapped line shown in paged mode; handleKey keeps it between 0 and lineCount -
     * visibleLines.
     */
    private int firstLine;
    /**
     * Character budget of the reveal, counted from the start of firstLine across the visible
     * lines.
     */
    private int revealedChars;
    /**
     * Character index inside a label where drawing starts when that label wraps over more rows
     * than fit; 0 means from the start of the label.
     */
    private int charOffset;
    /**
     * Set by drawText to the start of the second drawn row of the selected text, or 0 when nothing
     * follows; stepForward and moveDown move charOffset to it to page inside one item.
     */
    private int lineCharOffset;
    /**
     * One char array per list label; items holds the matching objects at the same indexes, which
     * getSelectedItem returns and selectItem matches against.
     */
    private char[][] lines;
    private Object[] items;
    public int currentLine;
    /**
     * Index of the first item drawn in list mode; key handling moves it so the selection stays in
     * view.
     */
    private int topLine;
    /**
     * When true, moving past either end of the list jumps to the other end.
     */
    public boolean wrap = true;
    /**
     * When set, the Integer.MAX_VALUE key code makes handleKey select the item whose label equals
     * GameScreen.readString(3101).
     */
    public boolean selectNoOnInterrupt;
    private boolean pointerVisible;
    private boolean bubbleVisible;
    private int pointerX;
    private int pointerY;
    private boolean pointerFlipped;
    private boolean bubbleFlipped;
    /**
     * Three styled copies of a 2 by 2 sheet of bullet frames, indexed by bulletStyle; bulletSize
     * is half the sheet width, which is the size of one frame.
     */
    private static Slot2[] bulletImages;
    public static byte bulletSize;
    /**
     * Index into bulletImages used for the style-2 scroll markers; 0, 1 or 2.
     */
    public byte bulletStyle = 0;
    /**
     * Border thickness in pixels; drawFrame insets the fill by it and draws that many nested
     * outlines, and the selection highlight stays inside it.
     */
    public int borderWidth;
    /**
     * Cleared by paint before drawText so that drawSelectionRow draws the selector icon at most
     * once per frame, on the first highlighted row.
     */
    private boolean selectorDrawn;
    public boolean atEnd = true;
    /**
     * Two lazily created text styles: slot 0 created with color 0, 0, 0 and slot 1 with 255, 255,
     * 255; getFont accepts only -1, 0 and 1.
     */
    private static Slot2[] fontCache;
    /**
     * Chooses the indicator: 0 a thin bar, 1 a track with arrow icons, 2 bullets above and below
     * the text, 3 the icon grid with the selected item's text beneath; style 3 also changes how
     * keys move the selection.
     */
    private byte scrollStyle = 0;
    public boolean compactCorner;
    /**
     * Set only by createRatingList; paint then draws grade sprites and pip bars beside the lines
     * that start with '*'.
     */
    private boolean ratingMode;
    private boolean decorated;
    private boolean hasFrame;
    private boolean hasTitle;
    private boolean solidFrame;
    public boolean flatStyle;
    private boolean boxVisible;
    private boolean showOrnaments;
    private char[] titleChars;
    /**
     * titleHeight is the summed height of the wrapped title lines and titleY the whole title block
     * height; drawFrame starts the title at top + titleY - titleHeight.
     */
    private int titleHeight;
    private int titleY;
    /**
     * Grid-mode cache of the selected label as chars and as a String; remainingChars is the part
     * from charOffset on and is used to count the rows already scrolled past. All three are nulled
     * when the selection changes and rebuilt on demand.
     */
    private char[] currentChars = null;
    private String currentText = null;
    private char[] remainingChars = null;
    private static int thumbColor;
    private int fillColor;
    private int frameColor;
    private int selectionColor;
    /**
     * highlightFullRow fills the whole inner width of a selected row; drawSelection fills only the
     * span from selectX of width selectWidth, which createMenu sets around the longest wrapped
     * option.
     */
    public boolean highlightFullRow = true;
    private boolean drawSelection;
    private int selectWidth;
    private int selectX;
    /**
     * Enables the selector icon drawn left of selectX by drawSelectionRow; iconType chooses
     * between an animated sprite and a piece of the icon sheet.
     */
    private boolean hasSelector;
    private byte iconType = 0;
    public Sprite3 iconWidget;
    private static Slot2 iconsSheetHolder;
    /**
     * Grade sprites used by rating lists; levelStats[marker][2] picks tier 0, 1 or 2, and tier 0
     * uses its own sprite when the frame reaches 10.
     */
    private Sprite3 tier0GradeSprite;
    private Sprite3 tier1GradeSprite;
    private Sprite3 tier2GradeSprite;
    private Sprite3 tier0MaxGradeSprite;
    /**
     * Width of the widest grade sprite; the right padding of a rating list reserves it plus room
     * for the pip bar.
     */
    private int columnWidth;
    /**
     * Line indexes of up to ten '*' lines, filled from the end; paint uses a marker's position
     * here as its index into levelStats.
     */
    private int[] markerLines;
    /**
     * Four fill colors; iconIndexes maps a ListItem kind to one of them and to the recolored icon
     * at the same index in itemIcons.
     */
    private static int[] palette;
    public static Slot2[] itemIcons;
    private static Slot2 cursorIcon;
    private static Slot2 scrollIcon;
    private static int[] iconIndexes;
    /**
     * Grid cell size computed by loadItemIcons. columnsPerRow cells fit across the inner width,
     * and rowStart and rowCounts give each row's first item and item count.
     */
    private int cellWidth;
    private int rowHeight;
    private byte columnsPerRow;
    private byte rowCount;
    private byte[] rowStart;
    private byte[] rowCounts;
    private int anchorY = -1;
    private static int bgWhite;
    private static int themeFrameColor;
    private static int themeSelectionColor;
    /**
     * Blink half-period, eight frame delays long; the two timers below are counted down by
     * GameCanvas.elapsedTotal on each paint.
     */
    private int blinkPeriod = GameCanvas.frameDelay << 3;
    private int cursorBlinkTimer = blinkPeriod;
    private boolean cursorBlink = false;
    private int arrowBlinkTimer = blinkPeriod;
    private boolean arrowBlink = false;
    /**
     * True when the row just drawn was cut inside a label, so the next row belongs to the same
     * item and drawSelectionRow stretches its highlight up over the line spacing.
     */
    private boolean lineContinues = false;
    // Integrity keys compared against SplashCanvas.keyTable before each call
    public static int guardKey8 = 48900;
    public static int guardKey9 = 64617;
    public static int guardKey10 = 12588;
    public static int guardKey11 = 62928;
    public static int guardKey12 = 39726;
    public static int guardKey13 = 24154;

    static {
        fontCache = new Slot2[2];
        thumbColor = 16777215;
        palette = new int[]{13836840, 14518511, 4898040, 2537268};
        // Thirteen entries with values 0 to 3, so a ListItem kind must lie in 0 to 12.
        iconIndexes = new int[]{3, 3, 1, 0, 0, 2, 1, 0, 3, 2, 1, 1, 2};
    }

    /**
     * Returns the cached text style for index and creates it on first use. -1 yields null, which
     * callers use as "no shadow" by passing -1 as the shadow font. Index 1 builds a style after
     * setting the color to 255, 255, 255; the default branch builds slot 0 with 0, 0, 0. The index
     * must be -1, 0 or 1 because fontCache has two slots and is read before the switch.
     */
    public static final TextMetrics getFont(int index) {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return null;
        }
        if (index == -1) {
            return null;
        }
        if (fontCache[index] == null) {
            switch (index) {
                case 1:
                    TextMetrics.setColor(255, 255, 255);
                    fontCache[index] = TextMetrics.createFont();
                    break;
                default:
                    index = 0;
                    TextMetrics.setColor(0, 0, 0);
                    fontCache[0] = TextMetrics.createFont();
                    break;
            }
        }
        return (TextMetrics) fontCache[index].data;
    }

    /**
     * Loads the shared theme: three colors, both fonts, three bullet styles, the scroll arrow and
     * the decoration sheet. The bullet sheet is edited in place between copies, so the copies
     * differ: slot 0 is the sheet as loaded, slot 1 follows a palette change, and slot 2 adds two
     * recolors on top of that change.
     */
    public static final void loadResources() {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return;
        }
        bgWhite = 16777215;
        themeFrameColor = 8207167;
        themeSelectionColor = 12950162;
        getFont(0);
        getFont(1);
        bulletImages = new Slot2[3];
        Slot2 sheet = ImageCache.loadEntry((short) 2087, 5);
        bulletImages[0] = GraphicsUtil.copyImage(sheet);
        // Half the sheet width, because the sheet holds two frames across; drawBullet picks
        // quadrants of this size.
        bulletSize = (byte) (((Image) bulletImages[0].data).getWidth() >> 1);
        GraphicsUtil.setPaletteColor(sheet, 1, 16711680);
        GraphicsUtil.applyChecksum(sheet, 0);
        bulletImages[1] = GraphicsUtil.copyImage(sheet);
        // This recolor looks for the color that setPaletteColor just wrote, so the palette change
        // must come before it.
        GraphicsUtil.recolor(sheet, 16711680, themeSelectionColor);
        GraphicsUtil.recolor(sheet, 65793, themeFrameColor);
        GraphicsUtil.applyChecksum(sheet, 0);
        bulletImages[2] = GraphicsUtil.copyImage(sheet);
        ImageCache.releaseEntry(sheet.index);
        Slot2 arrowSheet = ImageCache.loadEntry((short) 2089, 5);
        GraphicsUtil.recolor(arrowSheet, 13113111, 0);
        GraphicsUtil.applyChecksum(arrowSheet, 0);
        scrollIcon = GraphicsUtil.copyImage(arrowSheet);
        ImageCache.releaseEntry(arrowSheet.index);
        // This sheet is kept rather than copied and released; drawFrame, drawSelectionRow and the
        // rating pips draw from it, and drawFrame reloads it if it is missing.
        iconsSheetHolder = ImageCache.loadEntry((short) 2085, 1);
    }

    /**
     * Takes an anchor and a requested height and clamps the height to the room the alignment
     * allows. It then applies default paddings of 2 at the sides and 1 above and below, which
     * compute the text column and, through updateLayout, visibleLines and the final box. Example:
     * alignment 1 with viewY 80 and viewHeight 120 clamps the height to 80, the space above the
     * anchor.
     */
    public ScrollText(byte viewType, int fontId, int shadowFontId, byte alignment, int left,
            int viewY, int width, int viewHeight) {
        this.viewType = viewType;
        this.fontId = fontId;
        this.shadowFontId = shadowFontId;
        this.alignment = alignment;
        // textAlign and lineSpacing are set before the padding calls because updateLayout reads
        // lineSpacing.
        this.textAlign = 0;
        this.lineSpacing = 0;
        this.viewY = viewY;
        this.viewHeight = viewHeight;
        switch (this.alignment) {
            case 0:
                if (this.viewY + this.viewHeight > GameCanvas.screenHeight) {
                    this.viewHeight = GameCanvas.screenHeight - this.viewY;
                }
                break;
            case 1:
                if (this.viewHeight > this.viewY) {
                    this.viewHeight = this.viewY;
                }
                break;
            default:
                if (this.viewHeight > GameCanvas.screenHeight) {
                    this.viewHeight = GameCanvas.screenHeight;
                }
                break;
        }
        // setHorizontalBounds runs while both paddings are still 0; setHorizontalPadding just
        // below recomputes textX and textWidth with the real values.
        setHorizontalBounds(left, width);
        setHorizontalPadding(2, 2);
        setVerticalPadding(1, 1);
        this.titleChars = null;
        this.hasTitle = false;
        this.boxVisible = true;
        this.decorated = false;
        this.hasFrame = true;
        this.fillColor = 0;
        this.frameColor = 0;
        this.selectionColor = 0;
        this.showOrnaments = true;
    }

    /**
     * Returns true when the key should close or confirm the box, and false when the key was used
     * or ignored. Paged mode scrolls firstLine; list mode moves currentLine, topLine and
     * charOffset through stepBack, stepForward and moveDown.
     */
    public final boolean handleKey(int key) {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return false;
        }
        if (viewType == 0) {
            // While text is revealing, each key adds revealSpeedBoost to the pending speed and
            // FIRE ends the reveal, so drawText shows the whole page; nothing scrolls.
            if (revealing) {
                revealSpeed += revealSpeedBoost;
                if (key == GameCanvas.FIRE) {
                    revealing = false;
                }
                return false;
            }
            switch (key) {
                case GameCanvas.UP:
                    if (firstLine > 0) {
                        firstLine--;
                    }
                    break;
                case GameCanvas.DOWN:
                    // lineCount - visibleLines is the last firstLine that still fills the page.
                    // With fewer lines than visibleLines it is negative, so DOWN does not move but
                    // still sets atEnd.
                    if (firstLine < lineCount - visibleLines) {
                        firstLine++;
                    }
                    if (firstLine >= lineCount - visibleLines) {
                        atEnd = true;
                    }
                    break;
                case GameCanvas.FIRE:
                    // FIRE pages forward only when enabled is false and lines remain below the
                    // page; otherwise it goes on to the confirm rules further down.
                    if (!enabled && firstLine < lineCount - visibleLines) {
                        int pageEnd = firstLine + visibleLines;
                        firstLine += visibleLines;
                        if (firstLine > lineCount - visibleLines) {
                            firstLine = lineCount - visibleLines;
                            atEnd = true;
                        } else if (firstLine == lineCount - visibleLines) {
                            atEnd = true;
                        }
                        if (revealSpeed != 0) {
                            revealing = true;
                            revealedChars = 0;
                            for (int line = firstLine; line < pageEnd; line++) {
                                revealedChars += lineLengths[line];
                            }
                        }
                        break;
                    }
                    // Inside a level or tutorial, FIRE confirms only once the end has been
                    // reached; elsewhere it confirms at once.
                    if (GameScreen.instance.isInLevelOrTutorial()) {
                        if (atEnd) {
                            return true;
                        }
                        break;
                    }
                    return true;
                default:
                    break;
            }
        } else {
            keys: switch (key) {
                // Key code -6 returns true in list mode without changing the selection.
                case -6:
                    return true;
                case GameCanvas.UP:
                    {
                        // Outside grid mode, UP first scrolls back inside a wrapped label, then
                        // moves to the previous item, then wraps to the last item when wrap is
                        // set.
                        if (scrollStyle != 3) {
                            if (charOffset > 0) {
                                stepBack();
                                break;
                            }
                            if (currentLine > 0) {
                                currentLine--;
                                charOffset = 0;
                                // Scrolls the view up when the new selection lies above topLine.
                                if (topLine > currentLine) {
                                    topLine = currentLine;
                                }
                                break;
                            }
                            if (wrap) {
                                // Wrapping to the end picks the lowest topLine whose items still
                                // fit: starting from the last item, items above are added until
                                // the wrapped row total passes visibleLines, then topLine steps
                                // forward one. Example: three items of 2 rows each with
                                // visibleLines 4 reach topLine 2 (2 rows), 1 (4 rows), 0 (6 rows,
                                // too many), so topLine ends at 1. Reaching item 0 leaves the
                                // labelled block with topLine 0, since everything fits.
                                currentLine = lines.length - 1;
                                charOffset = 0;
                                lineCharOffset = 0;
                                topLine = currentLine;
                                int used = lineCountOf(lines[topLine]);
                                do {
                                    if (topLine <= 0) {
                                        break keys;
                                    }
                                    topLine--;
                                } while ((used += lineCountOf(lines[topLine])) <= visibleLines);
                                topLine++;
                            }
                            break;
                        }
                        // In grid mode UP scrolls the selected item's text back one wrapped row;
                        // the loop walks row starts from 0 and keeps the last one before
                        // charOffset.
                        if (charOffset > 0) {
                            int previous = 0;
                            char[] chars = lines[currentLine];
                            for (int pos = 0; pos < charOffset; pos = nextLineBreak(fontId, chars, pos, textWidth, textWidth)) {
                                previous = pos;
                            }
                            charOffset = previous;
                            // remainingChars must follow charOffset, because drawText counts its
                            // rows to place the scroll thumb.
                            remainingChars = currentText.substring(charOffset, currentChars.length).toCharArray();
                        }
                        break;
                    }
                case GameCanvas.LEFT:
                    // Clearing atEnd lets paint switch the center soft key icon while more content
                    // may remain.
                    atEnd = false;
                    stepBack();
                    break;
                case GameCanvas.RIGHT:
                    atEnd = false;
                    stepForward();
                    break;
                case GameCanvas.DOWN:
                    moveDown();
                    break;
                case GameCanvas.FIRE:
                    if (GameScreen.instance.isInLevelOrTutorial()) {
                        if (atEnd) {
                            return true;
                        }
                        break;
                    }
                    return true;
                // With selectNoOnInterrupt set, this code selects the item labelled
                // GameScreen.readString(3101); otherwise it is ignored.
                case Integer.MAX_VALUE:
                    if (selectNoOnInterrupt) {
                        selectItem(GameScreen.readString(3101));
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Outside grid mode, moves charOffset back to the previous wrapped row of the label and does
     * nothing at its start; for example, rows starting at 0, 12 and 25 with charOffset 25 leave
     * charOffset at 12. In grid mode it selects the previous item, wrapping to the last when wrap
     * is set and fitting topLine as UP does, then rebuilds the cached text and takes both colors
     * from the item's kind.
     */
    private void stepBack() {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return;
        }
        if (scrollStyle != 3) {
            if (charOffset > 0) {
                int previous = 0;
                char[] chars = lines[currentLine];
                for (int pos = 0; pos < charOffset; pos = nextLineBreak(fontId, chars, pos, textWidth, textWidth)) {
                    previous = pos;
                }
                charOffset = previous;
                return;
            }
        } else {
            // The caches are cleared before the move and rebuilt from the new item after it.
            currentText = null;
            currentChars = null;
            remainingChars = null;
            wrapped: {
                if (currentLine > 0) {
                    currentLine--;
                    charOffset = 0;
                    if (topLine > currentLine) {
                        topLine = currentLine;
                    }
                } else if (wrap) {
                    currentLine = lines.length - 1;
                    charOffset = 0;
                    lineCharOffset = 0;
                    topLine = currentLine;
                    int used = lineCountOf(lines[topLine]);
                    do {
                        if (topLine <= 0) {
                            break wrapped;
                        }
                        topLine--;
                    } while ((used += lineCountOf(lines[topLine])) <= visibleLines);
                    topLine++;
                }
            }
            currentChars = lines[currentLine];
            currentText = new String(currentChars);
            remainingChars = currentText.substring(charOffset, currentChars.length).toCharArray();
            // In grid mode the items must be ListItem objects; kind passes through iconIndexes to
            // pick the palette entry used for both fill and selection.
            byte colorIndex = (byte) iconIndexes[((ListItem) items[currentLine]).kind];
            fillColor = selectionColor = palette[colorIndex];
        }
    }

    /**
     * Outside grid mode, moves charOffset to the second row recorded by the last drawText, and
     * does nothing when the selected label had no more rows. In grid mode it selects the next
     * item, wrapping to the first when wrap is set, and raises topLine until the rows from topLine
     * to the selection fit in visibleLines.
     */
    private void stepForward() {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return;
        }
        if (scrollStyle != 3) {
            if (lineCharOffset > 0) {
                charOffset = lineCharOffset;
                return;
            }
        } else {
            currentText = null;
            currentChars = null;
            remainingChars = null;
            if (currentLine < lines.length - 1) {
                currentLine++;
                charOffset = 0;
                lineCharOffset = 0;
                int used = 0;
                for (int line = topLine; line <= currentLine; line++) {
                    used += lineCountOf(lines[line]);
                }
                // Example: visibleLines 4, topLine 0 and items of 2, 2 and 3 rows; moving to item
                // 2 gives used 7, dropping item 0 leaves 5 and dropping item 1 leaves 3, so
                // topLine becomes 2. The topLine < currentLine bound keeps the selection visible
                // even when it alone needs more rows.
                while (used > visibleLines && topLine < currentLine) {
                    used -= lineCountOf(lines[topLine]);
                    topLine++;
                }
            } else if (wrap) {
                currentLine = 0;
                charOffset = 0;
                lineCharOffset = 0;
                topLine = 0;
            }
            currentChars = lines[currentLine];
            currentText = new String(currentChars);
            remainingChars = currentText.substring(charOffset, currentChars.length).toCharArray();
            byte colorIndex = (byte) iconIndexes[((ListItem) items[currentLine]).kind];
            fillColor = selectionColor = palette[colorIndex];
        }
    }

    /**
     * Outside grid mode, DOWN first pages inside a long selected label and moves to the next item
     * only once lineCharOffset is 0; wrapping to the first item resets the view to the top. In
     * grid mode it only pages the selected item's text down one row and leaves the selection to
     * LEFT and RIGHT.
     */
    private void moveDown() {
        if (guardKey11 != SplashCanvas.keyTable[11]) {
            return;
        }
        if (scrollStyle != 3) {
            if (lineCharOffset > 0) {
                stepForward();
                return;
            }
            if (currentLine < lines.length - 1) {
                currentLine++;
                charOffset = 0;
                lineCharOffset = 0;
                int used = 0;
                for (int line = topLine; line <= currentLine; line++) {
                    used += lineCountOf(lines[line]);
                }
                while (used > visibleLines && topLine < currentLine) {
                    used -= lineCountOf(lines[topLine]);
                    topLine++;
                }
            } else if (wrap) {
                currentLine = 0;
                charOffset = 0;
                lineCharOffset = 0;
                topLine = 0;
                return;
            }
        } else if (lineCharOffset > 0) {
            charOffset = lineCharOffset;
            // remainingChars is refreshed so that drawText counts the rows before the new offset.
            remainingChars = currentText.substring(charOffset, currentChars.length).toCharArray();
        }
    }

    /**
     * Searches items from the end for one equal to label, so with duplicates the highest index
     * wins, then replays single steps from item 0 until the selection reaches it. If nothing
     * matches, index is -1, the loop is skipped and the selection stays on item 0. Stepping
     * through stepForward or moveDown keeps topLine and the grid caches up to date along the way.
     */
    public final void selectItem(String label) {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return;
        }
        int index = items.length - 1;
        boolean found = false;
        while (!found && index >= 0) {
            // The match uses the item object's own equals, so String items match by their text.
            if (items[index].equals(label)) {
                found = true;
                continue;
            }
            index--;
        }
        currentLine = 0;
        lineCharOffset = 0;
        while (currentLine != index && index >= 0) {
            if (scrollStyle == 3) {
                stepForward();
            } else {
                moveDown();
            }
        }
    }

    /**
     * Replaces the paged text; relayout then also resets scrolling and restarts the reveal.
     */
    public final void setText(String text) {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return;
        }
        textChars = text.toCharArray();
        relayout();
    }

    /**
     * Fills a list from two parallel arrays: labels must be Strings and become lines, while items
     * are what getSelectedItem returns. Selection and scroll go back to item 0. When the items are
     * ListItem objects the box is laid out as an icon grid, which needs columnsPerRow from
     * loadItemIcons; before that call it is 0 and the row count would divide by zero.
     */
    public final void setItems(Object[] labels, Object[] items) {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return;
        }
        currentChars = null;
        currentText = null;
        remainingChars = null;
        this.loaded = true;
        topLine = 0;
        currentLine = 0;
        lines = new char[labels.length][];
        for (int i = 0; i < labels.length; i++) {
            lines[i] = ((String) labels[i]).toCharArray();
        }
        this.items = items;
        if (this.items != null && this.items.length > 0 && this.items[0] instanceof ListItem) {
            byte start = 0;
            // Example: 7 items with columnsPerRow 3 give rowCount 3, rowStart 0, 3 and 6, and
            // rowCounts 3, 3 and 1; these are byte fields, so counts above 127 do not fit.
            rowCount = (byte) ((this.items.length + columnsPerRow - 1) / columnsPerRow);
            rowStart = new byte[rowCount];
            rowCounts = new byte[rowCount];
            for (int row = 0; row < rowCount; row++) {
                rowStart[row] = start;
                if ((start += columnsPerRow) < this.items.length) {
                    rowCounts[row] = (byte) (start - rowStart[row]);
                } else {
                    rowCounts[row] = (byte) (this.items.length - rowStart[row]);
                }
            }
            if (anchorY == -1) {
                anchorY = textY;
            }
            charOffset = 0;
            // The top padding pushes the text below the icon rows, which style 3 draws from 3
            // pixels above the box top at rowHeight intervals.
            paddingTop = rowCount * rowHeight - 4;
            int boxHeight = this.viewHeight;
            // In grid mode visibleLines and the box come from the full viewHeight instead of being
            // snapped to whole rows as updateLayout does.
            visibleLines = linesFitting(getFont(fontId).lineHeight, boxHeight, paddingTop, paddingBottom, lineSpacing);
            int boxTop = this.viewY;
            switch (alignment) {
                case 0:
                    break;
                case 1:
                    boxTop -= boxHeight;
                    break;
                default:
                    boxTop -= boxHeight >> 1;
                    break;
            }
            setVerticalBounds(boxTop, boxHeight);
            byte colorIndex = (byte) iconIndexes[((ListItem) this.items[currentLine]).kind];
            fillColor = selectionColor = palette[colorIndex];
        }
        // When no scrollbar is shown yet, count how many whole items fit by their wrapped rows;
        // the scrollbar is turned on only if some item does not fit. A scrollbar that is already
        // visible is not turned off here.
        if (!scrollbarVisible) {
            int used = 0;
            int count;
            for (count = 0; count < labels.length && (used += lineCountOf(lines[count])) <= visibleLines; count++) {}
            setScrollbar(count < labels.length);
        }
    }

    /**
     * Re-runs the layout using the current box top and height as anchor and requested height, then
     * splits textChars into lines again. setScrollbar also updates atEnd and reports whether the
     * visibility changed; on a change the line count is taken again by walking the breaks. After
     * the line tables are built, the view returns to the first line and the reveal restarts at the
     * current speed.
     */
    public final void relayout() {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return;
        }
        lineCount = 0;
        viewY = top;
        viewHeight = height;
        updateLayout();
        lineCount = countLines(fontId, textChars, textWidth, textWidth, 0, false);
        if (setScrollbar(lineCount > visibleLines)) {
            lineCount = 0;
            for (int pos = 0; pos >= 0; pos = nextLineBreak(fontId, textChars, pos, textWidth, textWidth)) {
                lineCount++;
            }
        }
        int pos = 0;
        // Each length is the distance to the next line's start; the last line runs to the end of
        // textChars because nextLineBreak returns -1 there.
        lineStarts = new int[lineCount];
        lineLengths = new int[lineCount];
        for (int line = 0; line < lineCount; line++) {
            lineStarts[line] = pos;
            if ((pos = nextLineBreak(fontId, textChars, pos, textWidth, textWidth)) >= 0) {
                lineLengths[line] = pos - lineStarts[line];
            } else {
                lineLengths[line] = textChars.length - lineStarts[line];
            }
        }
        firstLine = 0;
        revealedChars = 0;
        setRevealSpeed(revealSpeed);
    }

    /**
     * Gives drawScrollIndicator a visible range and a total in the unit that fits the mode:
     * wrapped lines in paged mode, one item out of all items in grid mode, and in list mode
     * topLine plus visibleLines against the sum of every label's wrapped rows. In grid mode first
     * is the selected index, which style 3 uses to mark its cell.
     */
    private void drawScrollbar(Graphics graphics) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return;
        }
        if (viewType == 0) {
            drawScrollIndicator(graphics, firstLine, firstLine + visibleLines, lineCount, scrollStyle);
            return;
        }
        if (scrollStyle == 3) {
            drawScrollIndicator(graphics, currentLine, currentLine + 1, lines.length, scrollStyle);
            return;
        }
        int total = 0;
        for (int i = 0; i < lines.length; i++) {
            total += lineCountOf(lines[i]);
        }
        drawScrollIndicator(graphics, topLine, topLine + visibleLines, total, scrollStyle);
    }

    /**
     * Paints the highlight for one row of the selected item: across the whole inner width when
     * highlightFullRow is set, and over the selectX span when drawSelection is set. Nothing is
     * drawn when boxVisible is false. With hasSelector it also draws the selector once per paint:
     * an animated sprite for icon types 1, 2, 7, 8 and 9, or a 21 by 19 piece of the icon sheet
     * otherwise.
     */
    private void drawSelectionRow(Graphics graphics, int rowY) {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return;
        }
        if (!boxVisible) {
            return;
        }
        // When the previous row belongs to the same label, the highlight starts lineSpacing higher
        // so the wrapped rows of one item form one block.
        int extra = lineContinues ? lineSpacing : 0;
        if (highlightFullRow) {
            graphics.setColor(selectionColor);
            graphics.fillRect(left + borderWidth, rowY - extra, width - (borderWidth << 1), getFont(fontId).lineHeight + extra);
        }
        if (drawSelection) {
            graphics.setColor(selectionColor);
            graphics.fillRect(selectX, rowY - extra, selectWidth, getFont(fontId).lineHeight + extra);
        }
        if (hasSelector && !selectorDrawn) {
            selectorDrawn = true;
            switch (iconType) {
                case 1:
                    {
                        // Sprite edges are shifted right 16 bits to whole pixels. The sprite is
                        // placed from selectX minus its left edge; when the space between the
                        // border and selectX is wider than the sprite, it moves to the middle of
                        // that space shifted right by the sprite's width.
                        int iconX = selectX - (iconWidget.getLeft() >> 16);
                        if (selectX - left - borderWidth > iconWidget.def.width) {
                            iconX = selectX - (selectX - left >> 1) + ((iconWidget.getRight() >> 16) - (iconWidget.getLeft() >> 16));
                        }
                        int iconY = rowY + (getFont(fontId).lineHeight >> 1);
                        iconWidget.paintAt(iconX, iconY, iconWidget.mirrored, false);
                        return;
                    }
                case 2:
                    {
                        // Type 2 measures with getEdge(0) and getEdge(2) and is nudged 2 pixels
                        // left and 5 down; types 7 and 8 anchor at the row's bottom rather than
                        // its middle.
                        int iconX = selectX - (iconWidget.getLeft() >> 16);
                        if (selectX - left - borderWidth > iconWidget.def.width) {
                            iconX = selectX - (selectX - left >> 1) + ((iconWidget.getEdge(0) >> 16) - (iconWidget.getEdge(2) >> 16));
                        }
                        int iconY = rowY + (getFont(fontId).lineHeight >> 1);
                        iconX -= 2;
                        iconY += 5;
                        iconWidget.paintAt(iconX, iconY, iconWidget.mirrored, false);
                        return;
                    }
                case 7:
                    {
                        int iconX = selectX - (iconWidget.getLeft() >> 16);
                        if (selectX - left - borderWidth > iconWidget.def.width) {
                            iconX = selectX - (selectX - left >> 1) + ((iconWidget.getRight() >> 16) - (iconWidget.getLeft() >> 16));
                        }
                        int iconY = rowY + getFont(fontId).lineHeight;
                        iconWidget.paintAt(iconX, iconY, iconWidget.mirrored, false);
                        return;
                    }
                case 8:
                    {
                        int iconX = selectX - (iconWidget.getLeft() >> 16);
                        if (selectX - left - borderWidth > iconWidget.def.width) {
                            iconX = selectX - (selectX - left >> 1) + ((iconWidget.getRight() >> 16) - (iconWidget.getLeft() >> 16));
                        }
                        int iconY = rowY + getFont(fontId).lineHeight;
                        iconWidget.paintAt(iconX, iconY, iconWidget.mirrored, false);
                        return;
                    }
                case 9:
                    {
                        int iconX = selectX - (iconWidget.getLeft() >> 16);
                        if (selectX - left - borderWidth > iconWidget.def.width) {
                            iconX = selectX - (selectX - left >> 1) + ((iconWidget.getRight() >> 16) - (iconWidget.getLeft() >> 16));
                        }
                        int iconY = rowY + (getFont(fontId).lineHeight >> 1);
                        iconWidget.paintAt(iconX, iconY, iconWidget.mirrored, false);
                        return;
                    }
                default:
                    // The fallback selector ends at selectX and sits 9 pixels above the row's
                    // midline; createMenu reserves 21 pixels of left padding for it when the text
                    // is not centred.
                    GraphicsUtil.drawHandleRegion(iconsSheetHolder, 0, 0, 21, 19, 0, selectX - 21, rowY + (getFont(fontId).lineHeight >> 1) - 9);
                    break;
            }
        }
    }

    /**
     * Draws a chain of ellipses from the point (x, y) toward the box, growing from minSize to
     * maxSize and bowing sideways along a curve that is zero at both ends. paint calls it twice:
     * first with inner false for frameColor outlines before the frame, then with inner true to
     * fill each ellipse 1 pixel in with fillColor after it. Only ellipses whose lower edge passes
     * bottom and that are more than 2 pixels tall are drawn.
     */
    private void drawBubbleTrail(Graphics graphics, int x, int y, boolean flipped, boolean inner) {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return;
        }
        int halfScreen = GameCanvas.screenWidth / 2;
        int endX;
        if (flipped) {
            // The trail ends a seventh of half the screen width to the side of x, to the left when
            // flipped; the bow below points the other way.
            endX = x - halfScreen / 7;
        } else {
            endX = x + halfScreen / 7;
        }
        int direction = top > y ? 1 : -1;
        int bend = endX > x ? -1 : 1;
        // Example: distance 100 gives maxSize 20, minSize 5 and gap 6; at step 50 an ellipse is 5
        // + 15 * 50 / 100 = 12 tall and 16 wide, bowed sideways by 50 * 50 / 100 = 25 pixels.
        int distance = (top - y) * direction;
        int maxSize = distance / 5;
        int minSize = maxSize / 4;
        int gap = maxSize > 2 ? maxSize / 3 : 1;
        int size;
        // Each step moves on by the current size plus gap, so spacing grows with the ellipses.
        for (int step = 0; step < distance; step += size + gap) {
            size = minSize + (maxSize - minSize) * step / distance;
            int centerX = x + (endX - x) * step / distance;
            int bubbleX = centerX - (size >> 1) + bend * ((distance - step) * step) / distance;
            int bubbleY = y + step * direction;
            if (bubbleY + size > bottom && size > 2) {
                if (!inner) {
                    graphics.setColor(frameColor);
                    graphics.fillArc(bubbleX, bubbleY, (size << 2) / 3, size, 0, 360);
                } else {
                    graphics.setColor(fillColor);
                    graphics.fillArc(bubbleX + 1, bubbleY + 1, (size << 2) / 3 - 2, size - 2, 0, 360);
                }
            }
        }
    }

    /**
     * Draws one bulletSize square frame of the chosen style, centred on (x, y); bit 0 of frame
     * picks the column and bit 1 the row of the 2 by 2 sheet. style must be 0, 1 or 2, and
     * loadResources must have run.
     */
    public static void drawBullet(int x, int y, byte frame, byte style) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return;
        }
        int drawX = x - (bulletSize >> 1);
        int drawY = y - (bulletSize >> 1);
        int srcX = (frame & 1) * bulletSize;
        int srcY = (frame >> 1 & 1) * bulletSize;
        if (bulletImages[style] != null) {
            GraphicsUtil.drawHandleRegion(bulletImages[style], srcX, srcY, bulletSize, bulletSize, 0, drawX, drawY);
        }
    }

    /**
     * Draws the indicator for the visible range first to last out of total in one of four styles.
     * Nothing is drawn unless scrollbarVisible is set and scrollbarSide is non-zero. Styles 0 and
     * 1 divide by total, so it must not be 0.
     */
    private void drawScrollIndicator(Graphics graphics, int first, int last, int total, byte style) {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return;
        }
        if (scrollbarVisible && scrollbarSide != 0) {
            if (style == 0) {
                // Example: top 10, height 100, first 5, last 10 and total 20 put the thumb from 35
                // to 60.
                int thumbTop = top + first * height / total;
                int thumbBottom = top + last * height / total;
                int barX = offsetX;
                if (scrollbarSide == 2) {
                    barX = this.left + width - 3 - 1 + offsetX;
                }
                graphics.setColor(14407889);
                graphics.fillRect(barX + 1, thumbTop + 1, 2, thumbBottom - thumbTop - 2);
                graphics.setColor(0);
                graphics.drawRect(barX, top, 3, height - 1);
                graphics.fillRect(barX + 1, thumbTop, 2, 1);
                graphics.fillRect(barX + 1, thumbBottom - 1, 2, 1);
                return;
            }
            if (style == 1) {
                // At the end of the content the blink state is held on; otherwise it toggles once
                // per blinkPeriod of elapsed time. The lower arrow is drawn only while it is on.
                if (atEnd) {
                    arrowBlink = true;
                } else {
                    arrowBlinkTimer -= GameCanvas.elapsedTotal;
                    if (arrowBlinkTimer <= 0) {
                        arrowBlink = !arrowBlink;
                        arrowBlinkTimer = blinkPeriod;
                    }
                }
                // The track runs between the two arrow images near the right inner edge, 4 pixels
                // wide, with the thumb scaled into its length as in style 0.
                int trackTop = textY + ((Image) scrollIcon.data).getHeight();
                int trackBottom = textY + textHeight - ((Image) scrollIcon.data).getHeight() - 1;
                int trackX = this.left + width - borderWidth - 2 - ((Image) scrollIcon.data).getWidth() + (((Image) scrollIcon.data).getWidth() - 4 >> 1)
                        + offsetX;
                int trackLength = trackBottom - trackTop;
                int thumbTop = textY + first * trackLength / total + ((Image) scrollIcon.data).getHeight() + 1;
                int thumbBottom = textY + last * trackLength / total + ((Image) scrollIcon.data).getHeight();
                graphics.setColor(0);
                graphics.drawRect(trackX, trackTop, 4, trackLength);
                graphics.setColor(thumbColor);
                // A thumb that starts just below the track's top keeps its first pixel; any other
                // thumb is inset by one pixel at the top.
                graphics.fillRect(trackX + 1, thumbTop + (thumbTop - 1 == trackTop ? 0 : 1), 3, thumbBottom - thumbTop - (thumbTop - 1 == trackTop ? 0 : 1));
                int arrowX = trackX - (((Image) scrollIcon.data).getWidth() - 4 >> 1);
                int arrowY = trackTop - ((Image) scrollIcon.data).getHeight() + 1;
                GraphicsUtil.drawHandleRegion(scrollIcon, 0, 0, ((Image) scrollIcon.data).getWidth(), ((Image) scrollIcon.data).getHeight(), 0, arrowX, arrowY);
                if (arrowBlink) {
                    // The lower arrow is the same image drawn with transform 3 at the bottom of
                    // the track.
                    GraphicsUtil.drawHandleRegion(scrollIcon, 0, 0, ((Image) scrollIcon.data).getWidth(), ((Image) scrollIcon.data).getHeight(), 3, arrowX, trackBottom);
                    return;
                }
            } else if (style == 2) {
                // Style 2 shows a bullet at the top centre while lines lie above the view and one
                // at the bottom centre while lines lie below it.
                int bulletX = this.left + (width - (bulletSize >> 1) >> 1);
                int upperY = top + borderWidth + (bulletSize >> 1) + 2;
                if (first > 0) {
                    drawBullet(bulletX, upperY, (byte) 0, bulletStyle);
                }
                int lowerY = top + height - borderWidth - (bulletSize >> 1) - 1;
                if (last < total) {
                    drawBullet(bulletX, lowerY, (byte) 1, bulletStyle);
                    return;
                }
            } else if (style == 3) {
                // Style 3 draws the icon grid. Each row is centred by its own item count, first is
                // the selected item, and the cursor is drawn on both sides of that cell only
                // during the on half of its blink.
                cursorBlinkTimer -= GameCanvas.elapsedTotal;
                if (cursorBlinkTimer <= 0) {
                    cursorBlink = !cursorBlink;
                    cursorBlinkTimer = blinkPeriod;
                }
                int rowY = top - 3;
                for (int row = 0; row < rowCount; row++) {
                    int cellX = this.left + (width - rowCounts[row] * cellWidth >> 1);
                    for (int column = 0; column < rowCounts[row]; column++) {
                        boolean selected = row * columnsPerRow + column == first;
                        byte iconIndex = (byte) iconIndexes[((ListItem) items[row * columnsPerRow + column]).kind];
                        cellX++;
                        if (selected && cursorBlink) {
                            GraphicsUtil.drawHandleRegion(cursorIcon, 0, 0, ((Image) cursorIcon.data).getWidth(), ((Image) cursorIcon.data).getHeight(), 6, cellX,
                                    rowY + (((Image) itemIcons[iconIndex].data).getHeight() - ((Image) cursorIcon.data).getHeight() >> 2));
                        }
                        int iconX = cellX + (((Image) cursorIcon.data).getHeight() + 1);
                        GraphicsUtil.drawHandle(itemIcons[iconIndex], iconX, rowY);
                        int afterX = iconX + (((Image) itemIcons[iconIndex].data).getWidth() + 1);
                        if (selected && cursorBlink) {
                            GraphicsUtil.drawHandleRegion(cursorIcon, 0, 0, ((Image) cursorIcon.data).getWidth(), ((Image) cursorIcon.data).getHeight(), 5, afterX,
                                    rowY + (((Image) itemIcons[iconIndex].data).getHeight() - ((Image) cursorIcon.data).getHeight() >> 2));
                        }
                        // Per cell, x advances by 1, the cursor height plus 1, the icon width plus
                        // 1 and the cursor height plus 1, which equals the cellWidth computed in
                        // loadItemIcons.
                        cellX = afterX + (((Image) cursorIcon.data).getHeight() + 1);
                    }
                    rowY += rowHeight;
                }
            }
            return;
        }
    }

    /**
     * Loads the grid graphics, sizes the grid from them and switches the box to scrollStyle 3; it
     * must run before setItems receives ListItem objects. Four icons come from one sheet by
     * chained recolors: each recolor looks for the color the previous one wrote, so the order
     * palette[1], [0], [2], [3] must stay, and itemIcons[i] ends up in palette[i].
     */
    public final void loadItemIcons() {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return;
        }
        cursorIcon = ImageCache.loadEntry((short) 2088, 1);
        itemIcons = new Slot2[4];
        Slot2 sheet = ImageCache.loadEntry((short) 2070, 5);
        GraphicsUtil.recolor(sheet, 16633754, palette[1]);
        GraphicsUtil.applyChecksum(sheet, 0);
        itemIcons[1] = GraphicsUtil.copyImage(sheet);
        GraphicsUtil.recolor(sheet, palette[1], palette[0]);
        GraphicsUtil.applyChecksum(sheet, 0);
        itemIcons[0] = GraphicsUtil.copyImage(sheet);
        GraphicsUtil.recolor(sheet, palette[0], palette[2]);
        GraphicsUtil.applyChecksum(sheet, 0);
        itemIcons[2] = GraphicsUtil.copyImage(sheet);
        GraphicsUtil.recolor(sheet, palette[2], palette[3]);
        GraphicsUtil.applyChecksum(sheet, 0);
        itemIcons[3] = GraphicsUtil.copyImage(sheet);
        ImageCache.releaseEntry(sheet.index);
        int innerWidth = width - (borderWidth << 1);
        // Example: an icon 20 wide and a cursor 6 high give cellWidth 36, so an inner width of 170
        // holds 4 columns.
        cellWidth = ((Image) itemIcons[0].data).getWidth() + (((Image) cursorIcon.data).getHeight() << 1) + 4;
        rowHeight = ((Image) itemIcons[0].data).getHeight();
        if (rowHeight < ((Image) cursorIcon.data).getWidth()) {
            rowHeight = ((Image) cursorIcon.data).getWidth();
        }
        rowHeight += 2;
        columnsPerRow = (byte) (innerWidth / cellWidth);
        setScrollStyle((byte) 3);
    }

    /**
     * Makes drawFrame draw a plain border in frameColor around a fillColor interior, with a
     * 2-pixel border.
     */
    public final void setSolidFrame() {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return;
        }
        solidFrame = true;
        if (solidFrame) {
            borderWidth = 2;
            return;
        }
        borderWidth = 0;
    }

    /**
     * Decoration in drawFrame tiles the interior and adds ornaments and the title; solid and flat
     * frames return before it and never show it.
     */
    public final void setDecorated() {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return;
        }
        decorated = true;
    }

    public final void setFillColor(int color) {
        if (guardKey11 != SplashCanvas.keyTable[11]) {
            return;
        }
        fillColor = color;
    }

    public final void clearFrameColor() {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return;
        }
        frameColor = 0;
    }

    /**
     * Style 1 narrows textWidth by bulletSize to leave room for the arrow track.
     * setHorizontalBounds recomputes textWidth from the paddings without that reduction, so the
     * order of these calls matters.
     */
    public final void setScrollStyle(byte scrollStyle) {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return;
        }
        this.scrollStyle = scrollStyle;
        if (this.scrollStyle == 1) {
            textWidth -= bulletSize;
        }
    }

    public final void setSelectionColor(int color) {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return;
        }
        selectionColor = color;
    }

    /**
     * Stores the title characters, or clears them for null or empty text, then re-runs
     * updateLayout with the current padding. The factories add the title's height to padTop
     * beforehand and set hasTitle from titleChars afterwards.
     */
    private void setTitle(String title) {
        if (guardKey11 != SplashCanvas.keyTable[11]) {
            return;
        }
        if (title == null || title.equals("")) {
            if (titleChars != null) {
                titleChars = null;
            }
        } else {
            titleChars = title.toCharArray();
        }
        setVerticalPadding(paddingTop, paddingBottom);
    }

    /**
     * Creates the selector sprite for types 1, 2, 7, 8 and 9, each with its own sprite and
     * animation sequence, and advances it once so a frame is ready before the first paint. Type 1
     * is drawn mirrored. Any other type leaves iconWidget null and drawSelectionRow uses the sheet
     * image instead.
     */
    public final void setIconType(byte iconType) {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return;
        }
        this.iconType = iconType;
        switch (this.iconType) {
            case 1:
                iconWidget = new Sprite3((short) 3097);
                iconWidget.setSequence(2, false, true);
                iconWidget.mirrored = true;
                break;
            case 2:
                iconWidget = new Sprite3((short) 3100);
                iconWidget.setSequence(15, false, true);
                break;
            case 7:
                iconWidget = new Sprite3((short) 4098);
                iconWidget.setSequence(17, false, true);
                break;
            case 8:
                iconWidget = new Sprite3((short) 4099);
                iconWidget.setSequence(13, false, true);
                break;
            case 9:
                iconWidget = new Sprite3((short) 3103);
                iconWidget.setSequence(0, false, true);
                break;
            default:
                iconWidget = null;
                break;
        }
        if (iconWidget != null) {
            iconWidget.advance();
        }
    }

    /**
     * Draws the box background and border; nothing is drawn before content is loaded or when
     * boxVisible is false. Solid and flat styles draw the same two nested fills and return.
     * Otherwise a decorated box tiles 24-pixel pieces of the icon sheet over the interior and adds
     * ornaments and the wrapped, centred title, and hasFrame then traces borderWidth nested
     * outlines.
     */
    private void drawFrame(Graphics graphics) {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return;
        }
        if (!this.loaded) {
            return;
        }
        if (boxVisible) {
            if (solidFrame) {
                graphics.setColor(frameColor);
                graphics.fillRect(left + offsetX, top, width, height);
                graphics.setColor(fillColor);
                graphics.fillRect(left + borderWidth + offsetX, top + borderWidth, width - (borderWidth << 1), height - (borderWidth << 1));
                return;
            }
            if (flatStyle) {
                graphics.setColor(frameColor);
                graphics.fillRect(left + offsetX, top, width, height);
                graphics.setColor(fillColor);
                graphics.fillRect(left + borderWidth + offsetX, top + borderWidth, width - (borderWidth << 1), height - (borderWidth << 1));
                return;
            }
            int innerLeft = left + borderWidth + offsetX;
            int innerTop = top + borderWidth;
            int innerRight = innerLeft + width - (borderWidth << 1);
            int innerBottom = innerTop + height - (borderWidth << 1);
            if (decorated) {
                if (iconsSheetHolder == null) {
                    iconsSheetHolder = ImageCache.loadEntry((short) 2085, 1);
                }
                // The clip keeps the tiles inside the border; afterwards it is reset to the full
                // screen so the ornaments, title and text are not cut.
                graphics.setClip(innerLeft, innerTop, width - (borderWidth - 1 << 1), height - (borderWidth - 1 << 1));
                // Tiles start at the inner corner and step by 24 in each direction until past the
                // inner right and bottom edges; the clip cuts the last row and column.
                for (int tileX = innerLeft; tileX <= innerRight; tileX += 24) {
                    for (int tileY = innerTop; tileY <= innerBottom; tileY += 24) {
                        GraphicsUtil.drawHandleRegion(iconsSheetHolder, 52, 11, 24, 24, 0, tileX, tileY);
                    }
                }
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (showOrnaments) {
                    int cornerY = top + 2;
                    // compactCorner replaces the two-piece top-right ornament with the corner
                    // piece drawn with transform 3.
                    if (compactCorner) {
                        GraphicsUtil.drawHandleRegion(iconsSheetHolder, 0, 20, 24, 24, 3, left + width - 24 - 4 - 2, top + 4 + 2);
                    } else {
                        GraphicsUtil.drawHandleRegion(iconsSheetHolder, 37, 0, 44, 10, 0, left + width - 44 - 2 - 3, cornerY);
                        GraphicsUtil.drawHandleRegion(iconsSheetHolder, 37, 12, 15, 31, 0, left + width - 15 - 2, cornerY + 10);
                    }
                    GraphicsUtil.drawHandleRegion(iconsSheetHolder, 0, 20, 24, 24, 5, left + 4 + 2, cornerY + 4);
                    GraphicsUtil.drawHandleRegion(iconsSheetHolder, 0, 20, 24, 24, 0, left + 4 + 2, top + height - 24 - 4 - 2);
                    GraphicsUtil.drawHandleRegion(iconsSheetHolder, 0, 20, 24, 24, 2, left + width - 24 - 4 - 2, top + height - 24 - 4 - 2);
                    GraphicsUtil.drawHandleRegion(iconsSheetHolder, 25, 0, 11, 43, 0, left + 1, innerTop + (innerBottom - innerTop - 43 >> 1));
                    GraphicsUtil.drawHandleRegion(iconsSheetHolder, 25, 0, 11, 43, 2, left + width - 11 - 1, innerTop + (innerBottom - innerTop - 43 >> 1));
                }
                if (hasTitle) {
                    GraphicsUtil.drawHandleRegion(iconsSheetHolder, 25, 0, 11, 43, 5, left + (width - 43 >> 1), top + titleY);
                    // Precedence makes this (15 + borderWidth) * 2, so with borderWidth 2 the
                    // title wraps at the box width minus 34.
                    int titleMargin = 15 + borderWidth << 1;
                    // The first title line starts titleHeight above the end of the title block.
                    int lineY = top + titleY - titleHeight;
                    int end = 0;
                    for (int start = 0; start < titleChars.length; start = end) {
                        end = nextLineBreak(0, titleChars, end, width - titleMargin, width - titleMargin);
                        boolean trimmed = false;
                        if (end < 0) {
                            end = titleChars.length;
                        } else if (titleChars[end - 1] == ' ') {
                            end--;
                            trimmed = true;
                        }
                        int lineX = left + (width - getFont(0).measureText(titleChars, start, end - start) >> 1);
                        // The title always uses font 0 without shadow; these GraphicsUtil statics
                        // stay set for later drawing until applyFont changes them.
                        GraphicsUtil.primaryStyle = getFont(0);
                        GraphicsUtil.shadowStyle = null;
                        GraphicsUtil.shadowEnabled = false;
                        GraphicsUtil.drawText(titleChars, start, end - start, lineX, lineY);
                        lineY += getFont(0).lineHeight + lineSpacing;
                        if (trimmed) {
                            end++;
                        }
                    }
                }
            }
            if (hasFrame) {
                graphics.setColor(frameColor);
                // Outlines are drawn from the innermost inset out to 0, giving a border
                // borderWidth pixels thick.
                for (int inset = borderWidth - 1; inset >= 0; inset--) {
                    graphics.drawRect(left + inset, top + inset, width - (inset << 1), height - (inset << 1) - 1);
                }
            }
        }
    }

    /**
     * Draws one frame. Rating lists draw the frame, then text and grade graphics under a clip,
     * advance the reveal and draw the indicator. Other boxes draw the outer bubble pass, the
     * frame, either the pointer tail or the inner bubble fill, then the text through drawText and
     * the indicator. Last, unless scrollStyle is 2, the center soft key icon changes from 1 to 3
     * while atEnd is false.
     */
    public final void paint(Graphics graphics) {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return;
        }
        if (!this.loaded) {
            return;
        }
        if (ratingMode) {
            drawFrame(graphics);
            int lineY = this.textY;
            int typed = 0;
            int marker = 0;
            graphics.setClip(textX, textY, textX + textWidth + 2 + columnWidth + 4 + 4, textHeight);
            int markerLine;
            for (markerLine = firstLine - 1; markerLine > 0 && textChars[lineStarts[markerLine]] != '*'; markerLine--) {}
            if (markerLine >= 0 && markerLine < firstLine && textChars[lineStarts[markerLine]] == '*') {
                // markerLines maps the marker's line back to its index in levelStats; marker then
                // continues from the next index for the markers on visible lines.
                for (int index = 0; index < markerLines.length; index++) {
                    if (markerLines[index] == markerLine) {
                        marker = index;
                        break;
                    }
                }
                // The row lies above textY by one line pitch for each line between the marker and
                // firstLine, measured with the shadow font's line height.
                int rowY = lineY - (firstLine - markerLine) * (getFont(shadowFontId).lineHeight + lineSpacing);
                int iconX = textX + textWidth + 2 + columnWidth;
                byte frame;
                // The frame is twice the first stat, capped at 10, and levelStats[marker][2] picks
                // the sprite set. Example: a stat of 3 gives frame 6 and a stat of 7 gives 14,
                // capped to 10, which in set 0 selects the separate maximum sprite.
                if ((frame = (byte) (GameScreen.instance.levelStats[marker][0] << 1)) > 10) {
                    frame = 10;
                }
                switch (GameScreen.instance.levelStats[marker][2]) {
                    case 1:
                        {
                            tier1GradeSprite.setSequence(frame, false, true);
                            tier1GradeSprite.advance();
                            int originX = (tier1GradeSprite.getLeft() >> 16);
                            int originY = (tier1GradeSprite.getTop() >> 16);
                            tier1GradeSprite.paintAt(iconX - originX, rowY + originY, false, false);
                            break;
                        }
                    case 2:
                        {
                            tier2GradeSprite.setSequence(frame, false, true);
                            tier2GradeSprite.advance();
                            int originX = (tier2GradeSprite.getLeft() >> 16);
                            int originY = (tier2GradeSprite.getTop() >> 16);
                            tier2GradeSprite.paintAt(iconX - originX, rowY + originY, false, false);
                            break;
                        }
                    default:
                        {
                            if (frame == 10) {
                                tier0MaxGradeSprite.setSequence(frame, false, true);
                                tier0MaxGradeSprite.advance();
                                int originX = (tier0MaxGradeSprite.getLeft() >> 16);
                                int originY = (tier0MaxGradeSprite.getTop() >> 16);
                                tier0MaxGradeSprite.paintAt(iconX - originX, rowY + originY, false, false);
                                break;
                            }
                            tier0GradeSprite.setSequence(frame, false, true);
                            tier0GradeSprite.advance();
                            int originX = (tier0GradeSprite.getLeft() >> 16);
                            int originY = (tier0GradeSprite.getTop() >> 16);
                            tier0GradeSprite.paintAt(iconX - originX, rowY + originY, false, false);
                            break;
                        }
                }
                iconX += 2;
                // The pip bar has GameScreen.barMax pips spaced 6 pixels downward. The counter
                // runs from barMax down to 1, so the filled pips are the lowest ones: barMax 5
                // with a stat of 2 fills the fourth and fifth pips.
                for (int level = GameScreen.barMax; level > 0; level--) {
                    GraphicsUtil.drawHandleRegion(iconsSheetHolder, 77, 15, 4, 4, 0, iconX, rowY);
                    if (level <= GameScreen.instance.levelStats[marker][0]) {
                        graphics.setColor(2463032);
                        graphics.fillRect(iconX + 1, rowY + 1, 2, 2);
                    }
                    rowY += 6;
                }
                marker++;
            }
            int line = firstLine;
            int length;
            // Same loop as paged drawText: it stops after visibleLines lines, at the end of the
            // text or when the reveal budget runs out, and the last partly revealed line is cut to
            // the remaining budget.
            for (; line < lineCount && line < firstLine + visibleLines && (!revealing || typed < revealedChars); typed += length, line++) {
                length = lineLengths[line];
                if (revealing && lineLengths[line] + typed > revealedChars) {
                    length = revealedChars - typed;
                }
                // A '*' line gets the same grade sprite and pips at its own row; the bound on
                // marker keeps the index inside levelStats.
                if (textChars[lineStarts[line]] == '*' && marker < GameScreen.instance.levelStats.length) {
                    int rowY = lineY;
                    int iconX = textX + textWidth + 2 + columnWidth;
                    byte frame;
                    if ((frame = (byte) (GameScreen.instance.levelStats[marker][0] << 1)) > 10) {
                        frame = 10;
                    }
                    switch (GameScreen.instance.levelStats[marker][2]) {
                        case 1:
                            {
                                tier1GradeSprite.setSequence(frame, false, true);
                                tier1GradeSprite.advance();
                                int originX = (tier1GradeSprite.getLeft() >> 16);
                                int originY = (tier1GradeSprite.getTop() >> 16);
                                tier1GradeSprite.paintAt(iconX - originX, rowY + originY, false, false);
                                break;
                            }
                        case 2:
                            {
                                tier2GradeSprite.setSequence(frame, false, true);
                                tier2GradeSprite.advance();
                                int originX = (tier2GradeSprite.getLeft() >> 16);
                                int originY = (tier2GradeSprite.getTop() >> 16);
                                tier2GradeSprite.paintAt(iconX - originX, rowY + originY, false, false);
                                break;
                            }
                        default:
                            {
                                if (frame == 10) {
                                    tier0MaxGradeSprite.setSequence(frame, false, true);
                                    tier0MaxGradeSprite.advance();
                                    int originX = (tier0MaxGradeSprite.getLeft() >> 16);
                                    int originY = (tier0MaxGradeSprite.getTop() >> 16);
                                    tier0MaxGradeSprite.paintAt(iconX - originX, rowY + originY, false, false);
                                    break;
                                }
                                tier0GradeSprite.setSequence(frame, false, true);
                                tier0GradeSprite.advance();
                                int originX = (tier0GradeSprite.getLeft() >> 16);
                                int originY = (tier0GradeSprite.getTop() >> 16);
                                tier0GradeSprite.paintAt(iconX - originX, rowY + originY, false, false);
                                break;
                            }
                    }
                    iconX += 2;
                    for (int level = GameScreen.barMax; level > 0; level--) {
                        GraphicsUtil.drawHandleRegion(iconsSheetHolder, 77, 15, 4, 4, 0, iconX, rowY);
                        if (level <= GameScreen.instance.levelStats[marker][0]) {
                            graphics.setColor(2463032);
                            graphics.fillRect(iconX + 1, rowY + 1, 2, 2);
                        }
                        rowY += 6;
                    }
                    marker++;
                }
                // A trailing newline or carriage return is not passed to drawText.
                if (textChars[lineStarts[line] + (length - 1)] != '\n' && textChars[lineStarts[line] + (length - 1)] != '\r') {
                    GraphicsUtil.drawText(textChars, lineStarts[line], length, textX + offsetX, lineY);
                } else {
                    GraphicsUtil.drawText(textChars, lineStarts[line], length - 1, textX + offsetX, lineY);
                }
                lineY += getFont(fontId).lineHeight + lineSpacing;
            }
            // Unlike drawText, revealSpeed is not cleared here, so the reveal grows by revealSpeed
            // every frame until the budget exceeds the visible text.
            if (revealing) {
                if (typed >= revealedChars) {
                    revealedChars += revealSpeed;
                } else {
                    revealing = false;
                }
            }
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawScrollbar(graphics);
        } else {
            // The outer bubble pass comes before drawFrame, so the frame is drawn over any overlap
            // with the trail.
            if (bubbleVisible) {
                drawBubbleTrail(graphics, pointerX, pointerY, bubbleFlipped, false);
            }
            drawFrame(graphics);
            if (pointerVisible) {
                int tipX = pointerX;
                int tipY = pointerY;
                boolean flipped = this.pointerFlipped;
                // The tail leaves the box edge that faces the point, the top when the point is
                // above and the bottom otherwise; its apex lies a third of the way to the point,
                // not at the point itself.
                int direction = top > tipY ? 1 : -1;
                int side = !flipped ? 1 : -1;
                int length = direction == 1 ? (top - tipY) / 3 : (tipY - bottom) / 3;
                int apexX = tipX;
                int apexY = direction == 1 ? top - length : bottom + length;
                int baseLeft = tipX;
                int baseY = direction == 1 ? top : bottom - borderWidth;
                // Example: tipX 100, a tail length of 30, not flipped: baseRight is 85, so after
                // the swap the base runs from 85 to 100.
                int baseRight = apexX - side * length / 2;
                graphics.setColor(fillColor);
                if (baseLeft > baseRight) {
                    int swap = baseLeft;
                    baseLeft = baseRight;
                    baseRight = swap;
                }
                // The fill is a fan of lines from the apex to each base pixel, followed by the
                // base line and two edges in frameColor.
                for (int x = baseLeft + 1; x < baseRight; x++) {
                    graphics.drawLine(apexX, apexY, x, baseY);
                }
                graphics.drawLine(baseLeft, baseY, baseRight, baseY);
                graphics.setColor(frameColor);
                graphics.drawLine(apexX, apexY, baseLeft, baseY);
                graphics.drawLine(apexX, apexY, baseRight, baseY);
                graphics.drawLine(baseRight, baseY, baseRight + 1, baseY);
                graphics.setColor(16711680);
            } else if (bubbleVisible) {
                drawBubbleTrail(graphics, pointerX, pointerY, bubbleFlipped, true);
            }
            // Cleared here so that drawSelectionRow draws the selector once in this frame.
            selectorDrawn = false;
            drawText(graphics);
            drawScrollbar(graphics);
        }
        if (scrollStyle != 2 && GameScreen.getCenterSoftKeyIcon() == 1 && !atEnd) {
            GameScreen.setCenterSoftKeyIcon((byte) 3);
        }
    }

    // Replaces the first '~' in the template with the given text
    public static String insertText(String template, String value) {
        // A template with no '~' comes back as is; further '~' characters are kept, so several
        // values can be inserted by calling it repeatedly.
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return null;
        }
        int tildeIndex;
        if ((tildeIndex = template.indexOf('~')) >= 0) {
            template = new StringBuffer().append(template.substring(0, tildeIndex)).append(value).append(template.substring(tildeIndex + 1))
                    .toString();
        }
        return template;
    }

    /**
     * Builds a framed, centred, fixed-width paged box with a line gap of 2 and centred text. If
     * the text, wrapped at boxWidth - 14, would need more than maxHeight, the box is instead
     * anchored by its bottom above the soft key bar and limited to maxHeight minus the bar's
     * height.
     */
    public static ScrollText createDialog(int tag, int option, int x, int y, int boxWidth, int maxHeight, String text, String title, byte align) {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return null;
        }
        int lineTotal = countWrappedLines(0, text.toCharArray(), boxWidth - 14, boxWidth - 14);
        if (measureHeight(getFont(0).lineHeight + 2, lineTotal, bulletSize + 3, bulletSize + 3, 0) > maxHeight) {
            align = 1;
            y = maxHeight - GameScreen.softKeyBarHeight;
            maxHeight -= GameScreen.softKeyBarHeight;
        }
        return createBox(0, 2, x, y, boxWidth, maxHeight, true, false, true, text, title, align, (byte) 2, true, false);
    }

    /**
     * Measures title and text with font 0 to size a paged box, then creates and styles it and
     * loads the text. maxHeight is first raised so at least three lines fit. Height is the text
     * lines plus gaps plus padding, capped at maxHeight; width is boxWidth when fixedWidth is set
     * or the widest line plus padding otherwise, and always less than the screen width.
     */
    public static ScrollText createBox(int tag, int lineGap, int x, int y, int boxWidth, int maxHeight, boolean fixedWidth, boolean fillHeight,
            boolean centered, String text, String title, byte align, byte textAlign, boolean framed, boolean showOrnaments) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return null;
        }
        int padLeft = 5;
        int padRight = 5;
        int padTop = bulletSize + 2;
        int padBottom = bulletSize + 2;
        // Framed boxes with ornaments get 15 pixels of padding on each side; others get 5 at the
        // sides and bullet room above and below. All four then grow by 2.
        if (framed && showOrnaments) {
            padLeft = 15;
            padRight = 15;
            padTop = 15;
            padBottom = 15;
        }
        padLeft += 2;
        padRight += 2;
        padTop += 2;
        padBottom += 2;
        int widest = 0;
        int start = 0;
        int end = 0;
        int wrapWidth = boxWidth - padLeft - padRight;
        int heightSum = 0;
        int titleWidth = 0;
        int titleTextHeight = 0;
        int titleBlock = 0;
        // The title wraps at the text width; its lines with their gaps, one more gap and 11 pixels
        // form titleBlock, which is added to the top padding and later becomes titleY.
        if (title != null && !title.equals("")) {
            char[] chars = title.toCharArray();
            while (start < chars.length) {
                heightSum += getFont(0).lineHeight + lineGap;
                if ((end = nextLineBreak(0, chars, end, wrapWidth, wrapWidth)) < 0) {
                    end = chars.length;
                }
                int lineWidth = getFont(0).measureText(chars, start, end - start);
                start = end;
                if (lineWidth > widest) {
                    widest = lineWidth;
                }
            }
            if (widest < 0) {
                widest = 0;
            }
            titleWidth = widest;
            titleTextHeight = heightSum;
            titleBlock = heightSum + lineGap + 11;
            padTop += titleBlock;
        }
        int minHeight = measureHeight(getFont(0).lineHeight, 3, padTop, padBottom, 0);
        if (maxHeight < minHeight) {
            maxHeight = minHeight;
        }
        int pos = 0;
        int next = 0;
        int textWrap = boxWidth - padLeft - padRight;
        int lineTotal = 0;
        int textHeightSum = 0;
        char[] chars = text.toCharArray();
        // Measuring stops once the summed line heights reach maxHeight; lines after that point
        // cannot widen the box.
        while (pos < chars.length && textHeightSum < maxHeight) {
            lineTotal++;
            textHeightSum += getFont(0).lineHeight;
            if ((next = nextLineBreak(0, chars, next, textWrap, textWrap)) < 0) {
                next = chars.length;
            }
            int lineWidth = getFont(0).measureText(chars, pos, next - pos);
            pos = next;
            if (lineWidth > widest) {
                widest = lineWidth;
            }
        }
        if (widest < titleWidth) {
            widest = titleWidth;
        }
        int boxHeight = textHeightSum + (lineTotal - 1) * lineGap + (padBottom + padTop);
        int fitWidth = widest + (padLeft + padRight);
        if (!fixedWidth) {
            boxWidth = fitWidth;
        }
        if (boxWidth >= GameCanvas.screenWidth) {
            boxWidth = GameCanvas.screenWidth - 1;
        }
        if (boxHeight > maxHeight) {
            boxHeight = maxHeight;
        }
        // Centring uses the final width; x is used only when centered is false.
        int boxX = centered ? GameCanvas.screenWidth - boxWidth >> 1 : x;
        ScrollText box = new ScrollText((byte) 0, 0, -1, align, boxX, y, boxWidth, boxHeight);
        // Framed boxes get the theme colors and bullet style 2; unframed ones are flat, with fixed
        // colors and no ornaments.
        if (framed) {
            box.hasFrame = true;
            box.borderWidth = 2;
            box.fillColor = bgWhite;
            box.frameColor = themeFrameColor;
            box.bulletStyle = 2;
            box.showOrnaments = showOrnaments;
        } else {
            box.borderWidth = 2;
            box.flatStyle = true;
            box.fillColor = -1520924;
            box.frameColor = -4628053;
            box.showOrnaments = false;
        }
        box.setHorizontalPadding(padLeft, padRight);
        box.setVerticalPadding(padTop, padBottom);
        box.setLineSpacing(lineGap);
        box.setTitle(title);
        if (fillHeight) {
            box.height = maxHeight;
        }
        box.hasTitle = box.titleChars != null;
        box.textAlign = textAlign;
        box.setScrollStyle((byte) 2);
        box.decorated = true;
        box.titleHeight = titleTextHeight;
        box.titleY = titleBlock;
        // setContent runs last because its wrapping and scrollbar decision need textWidth and
        // visibleLines from the padding and spacing set above.
        box.setContent(text);
        return box;
    }

    /**
     * Builds a list box of the non-null options with font 1 for the selected row, a selector icon
     * and a highlight span around the longest row. The width is found by iteration: build the box
     * at the widest option, wrap every option at the resulting text width, and rebuild while the
     * widest wrapped row keeps shrinking. selected becomes currentLine after the items are set.
     */
    public static ScrollText createMenu(int tag, int option, int x, int unusedY, byte align, byte textAlign, int y, int maxHeight, String title,
            int selected, String[] options, boolean compact) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return null;
        }
        String[] source = options;
        int count = 0;
        // Non-null options are packed to the front of the caller's own array, then copied into
        // entries of exact length.
        for (int index = 0; index < source.length; index++) {
            if (source[index] != null) {
                source[count++] = source[index];
            }
        }
        String[] entries = new String[count];
        for (int index = 0; index < count; index++) {
            entries[index] = source[index];
        }
        int padTop;
        int padBottom;
        int padLeft;
        int padRight;
        if (compact) {
            padBottom = padTop = bulletSize + 2;
            padLeft = 5;
            padRight = 5;
        } else {
            padLeft = 15;
            padRight = 15;
            padTop = 15;
            padBottom = 15;
        }
        // Unless the text is centred, 21 more pixels of left padding are added for the selector,
        // the width of the fallback selector image.
        if (textAlign != 2) {
            padLeft += 21;
        }
        padLeft += 2;
        padRight += 2;
        padTop += 2;
        padBottom += 2;
        int widest = 0;
        int start = 0;
        int end = 0;
        int wrapWidth = GameCanvas.screenWidth - padLeft - padRight;
        int heightSum = 0;
        int titleWidth = 0;
        int titleTextHeight = 0;
        int titleBlock = 0;
        if (title != null && !title.equals("")) {
            char[] chars = title.toCharArray();
            while (start < chars.length) {
                heightSum += getFont(0).lineHeight + 4;
                if ((end = nextLineBreak(0, chars, end, wrapWidth, wrapWidth)) < 0) {
                    end = chars.length;
                }
                int lineWidth = getFont(0).measureText(chars, start, end - start);
                start = end;
                if (lineWidth > widest) {
                    widest = lineWidth;
                }
            }
            if (widest < 0) {
                widest = 0;
            }
            titleWidth = widest;
            titleTextHeight = heightSum;
            // The menu title uses a fixed gap of 4 after each line and before the 11-pixel base.
            titleBlock = heightSum + 4 + 11;
            padTop += titleBlock;
        }
        int minHeight = measureHeight(getFont(0).lineHeight, 3, padTop, padBottom, 0);
        if (maxHeight < minHeight) {
            maxHeight = minHeight;
        }
        int contentWidth = 0;
        for (int index = 0; index < entries.length; index++) {
            int entryWidth;
            if ((entryWidth = getFont(0).measureText(entries[index].toCharArray(), 0, entries[index].length())) > contentWidth) {
                contentWidth = entryWidth;
            }
        }
        int rows = entries.length;
        int previousWidth;
        ScrollText menu;
        // Rebuild until the measured content no longer shrinks
        do {
            // Each pass sizes the box from contentWidth and rows; rows starts as the option count
            // and later becomes the wrapped row count, so the height grows when options wrap.
            previousWidth = contentWidth;
            if (contentWidth < titleWidth) {
                contentWidth = titleWidth;
            }
            int boxHeight;
            if ((boxHeight = measureHeight(getFont(0).lineHeight, rows, padTop, padBottom, 4)) > maxHeight) {
                boxHeight = maxHeight;
            }
            int boxWidth;
            if ((boxWidth = contentWidth + (padLeft + padRight)) > GameCanvas.screenWidth) {
                boxWidth = GameCanvas.screenWidth - 1;
            }
            // Menus are never narrower than 75 pixels.
            if (boxWidth < 75) {
                boxWidth = 75;
            }
            int boxX = GameCanvas.screenWidth - boxWidth >> 1;
            menu = new ScrollText((byte) 1, 0, -1, align, boxX, y, boxWidth, boxHeight);
            menu.selectedFontId = 1;
            menu.selectedShadowFontId = -1;
            menu.hasFrame = true;
            menu.borderWidth = 2;
            menu.setHorizontalPadding(padLeft, padRight);
            menu.setVerticalPadding(padTop, padBottom);
            menu.setLineSpacing(4);
            menu.setTitle(title);
            menu.hasTitle = menu.titleChars != null;
            menu.textAlign = textAlign;
            menu.setScrollStyle((byte) 2);
            menu.decorated = true;
            menu.hasSelector = true;
            menu.highlightFullRow = false;
            menu.drawSelection = true;
            menu.borderWidth = 2;
            if (compact) {
                menu.flatStyle = true;
                menu.fillColor = -1520924;
                menu.frameColor = -4628053;
            } else {
                menu.fillColor = bgWhite;
                menu.frameColor = themeFrameColor;
                menu.selectionColor = themeSelectionColor;
                menu.bulletStyle = 2;
            }
            menu.titleHeight = titleTextHeight;
            menu.titleY = titleBlock;
            // Labels double as items, so getSelectedItem returns the chosen String.
            menu.setItems(entries, entries);
            menu.currentLine = selected;
            int longest = 0;
            int longestX = 0;
            contentWidth = 0;
            rows = 0;
            // Re-measures every option at the box's real text width, counting wrapped rows and
            // tracking the widest row and where drawLine would place it under textAlign; selectX
            // and selectWidth frame that row with one pixel to spare on each side.
            for (int index = entries.length - 1; index >= 0; index--) {
                char[] chars = entries[index].toCharArray();
                int step;
                for (int pos = 0; pos < chars.length - 1; pos += step) {
                    rows++;
                    if ((step = nextLineBreak(menu.fontId, chars, pos, menu.textWidth, menu.textWidth) - pos) < 0) {
                        step = chars.length - pos;
                    }
                    int lineWidth;
                    if ((lineWidth = getFont(menu.fontId).measureText(chars, pos, step)) > contentWidth) {
                        contentWidth = lineWidth;
                    }
                    int lineX = menu.textX + menu.offsetX;
                    switch (menu.textAlign) {
                        case 1:
                            lineX += menu.textWidth - lineWidth;
                            break;
                        case 2:
                            lineX += menu.textWidth - lineWidth >> 1;
                            break;
                        default:
                            break;
                    }
                    if (lineWidth > longest) {
                        longest = lineWidth;
                        longestX = lineX;
                    }
                }
            }
            menu.selectWidth = longest + 2;
            menu.selectX = longestX - 1;
        } while (previousWidth > contentWidth);
        return menu;
    }

    /**
     * Builds a full-width paged box in which each line starting with '*' gets a grade sprite and a
     * pip bar in a right-hand column, driven by GameScreen.instance.levelStats. The wrap width is
     * reset at each '*' line from that marker's sprite width and holds until the next marker. It
     * also records up to ten marker lines for paint; releaseSprites frees the four grade sprites
     * it creates.
     */
    public static ScrollText createRatingList(int tag, int option, String text, String title) {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return null;
        }
        int padTop = 17;
        int widest = 0;
        int start = 0;
        int end = 0;
        int wrapWidth = GameCanvas.screenWidth - 1 - 17 - 17;
        int heightSum = 0;
        int titleTextHeight = 0;
        int titleBlock = 0;
        if (title != null && !title.equals("")) {
            char[] chars = title.toCharArray();
            while (start < chars.length) {
                heightSum += getFont(0).lineHeight + 1;
                if ((end = nextLineBreak(0, chars, end, wrapWidth, wrapWidth)) < 0) {
                    end = chars.length;
                }
                int lineWidth = getFont(0).measureText(chars, start, end - start);
                start = end;
                if (lineWidth > widest) {
                    widest = lineWidth;
                }
            }
            titleTextHeight = heightSum;
            titleBlock = heightSum + 17 + 1 + 11;
            padTop = titleBlock + 17;
        }
        int pos = 0;
        int boxWidth = GameCanvas.screenWidth - 1;
        int lineTotal = 0;
        int heightTotal = 0;
        char[] chars = text.toCharArray();
        // Lines are counted at the full box width until their summed heights reach the screen
        // height; the box height adds one pixel per line gap plus padding and is capped at the
        // screen height.
        for (; pos >= 0 && heightTotal < GameCanvas.screenHeight; heightTotal += getFont(0).lineHeight, pos = nextLineBreak(0, chars, pos, boxWidth, boxWidth)) {
            lineTotal++;
        }
        int boxHeight;
        if ((boxHeight = heightTotal + (lineTotal - 1) + (padTop + 17)) > GameCanvas.screenHeight) {
            boxHeight = GameCanvas.screenHeight;
        }
        ScrollText list = new ScrollText((byte) 0, 0, 1, (byte) 0, 0, 0, boxWidth, boxHeight);
        list.tier0GradeSprite = new Sprite3((short) 3086);
        list.tier0GradeSprite.setSequence(0, false, true);
        list.tier0GradeSprite.advance();
        list.tier1GradeSprite = new Sprite3((short) 3088);
        list.tier1GradeSprite.setSequence(0, false, true);
        list.tier1GradeSprite.advance();
        list.tier2GradeSprite = new Sprite3((short) 3085);
        list.tier2GradeSprite.setSequence(0, false, true);
        list.tier2GradeSprite.advance();
        list.tier0MaxGradeSprite = new Sprite3((short) 3087);
        list.tier0MaxGradeSprite.setSequence(10, false, true);
        list.tier0MaxGradeSprite.advance();
        // columnWidth is the widest of the four grade sprites, so the right padding leaves room
        // for any of them.
        list.columnWidth = list.tier0GradeSprite.def.width;
        if (list.tier1GradeSprite.def.width > list.columnWidth) {
            list.columnWidth = list.tier1GradeSprite.def.width;
        }
        if (list.tier2GradeSprite.def.width > list.columnWidth) {
            list.columnWidth = list.tier2GradeSprite.def.width;
        }
        if (list.tier0MaxGradeSprite.def.width > list.columnWidth) {
            list.columnWidth = list.tier0MaxGradeSprite.def.width;
        }
        // The right padding is 17, plus 2, the column width and 8 more for the pip bar.
        int padRight = 17 + (2 + list.columnWidth + 4 + 4);
        list.ratingMode = true;
        list.hasFrame = true;
        list.borderWidth = 2;
        list.setHorizontalPadding(17, padRight);
        list.setVerticalPadding(padTop, 17);
        list.setLineSpacing(1);
        list.setTitle(title);
        list.height = GameCanvas.screenHeight;
        list.hasTitle = list.titleChars != null;
        list.textAlign = 0;
        list.setScrollStyle((byte) 2);
        list.decorated = true;
        list.fillColor = bgWhite;
        list.frameColor = themeFrameColor;
        list.titleHeight = titleTextHeight;
        list.titleY = titleBlock;
        list.bulletStyle = 2;
        int textWrap = 0;
        // The starting wrap width follows the first marker's sprite: textWidth plus the part of
        // the column that sprite leaves free. Example: columnWidth 30 and a sprite 24 wide add 6
        // pixels.
        if (GameScreen.instance.levelStats[0][2] == 0) {
            if (GameScreen.instance.levelStats[0][0] << 1 >= 10) {
                textWrap = list.textWidth + list.columnWidth - list.tier0MaxGradeSprite.def.width;
            } else {
                textWrap = list.textWidth + list.columnWidth - list.tier0GradeSprite.def.width;
            }
        } else if (GameScreen.instance.levelStats[0][2] == 1) {
            textWrap = list.textWidth + list.columnWidth - list.tier1GradeSprite.def.width;
        } else if (GameScreen.instance.levelStats[0][2] == 2) {
            textWrap = list.textWidth + list.columnWidth - list.tier2GradeSprite.def.width;
        }
        list.loaded = true;
        list.textChars = text.toCharArray();
        list.lineCount = countLines(0, list.textChars, textWrap, textWrap, 0, false);
        // On a scrollbar change the lines are counted again with the per-marker wrap widths.
        if (list.setScrollbar(list.lineCount > list.visibleLines)) {
            list.lineCount = 0;
            int marker = 0;
            for (int linePos = 0; linePos >= 0; linePos = nextLineBreak(0, list.textChars, linePos, textWrap, textWrap)) {
                if (list.textChars[linePos] == '*') {
                    if (GameScreen.instance.levelStats[marker][2] == 0) {
                        if (GameScreen.instance.levelStats[marker][0] << 1 >= 10) {
                            textWrap = list.textWidth + list.columnWidth - list.tier0MaxGradeSprite.def.width;
                        } else {
                            textWrap = list.textWidth + list.columnWidth - list.tier0GradeSprite.def.width;
                        }
                    } else if (GameScreen.instance.levelStats[marker][2] == 1) {
                        textWrap = list.textWidth + list.columnWidth - list.tier1GradeSprite.def.width;
                    } else if (GameScreen.instance.levelStats[marker][2] == 2) {
                        textWrap = list.textWidth + list.columnWidth - list.tier2GradeSprite.def.width;
                    }
                    marker++;
                }
                list.lineCount++;
            }
        }
        int lineStart = 0;
        int marker = 0;
        list.lineStarts = new int[list.lineCount];
        list.lineLengths = new int[list.lineCount];
        // The line tables are built with the per-marker wrap widths, each chosen on reaching a '*'
        // line.
        for (int line = 0; line < list.lineCount; line++) {
            list.lineStarts[line] = lineStart;
            if (list.textChars[lineStart] == '*') {
                if (GameScreen.instance.levelStats[marker][2] == 0) {
                    if (GameScreen.instance.levelStats[marker][0] << 1 >= 10) {
                        textWrap = list.textWidth + list.columnWidth - list.tier0MaxGradeSprite.def.width;
                    } else {
                        textWrap = list.textWidth + list.columnWidth - list.tier0GradeSprite.def.width;
                    }
                } else if (GameScreen.instance.levelStats[marker][2] == 1) {
                    textWrap = list.textWidth + list.columnWidth - list.tier1GradeSprite.def.width;
                } else if (GameScreen.instance.levelStats[marker][2] == 2) {
                    textWrap = list.textWidth + list.columnWidth - list.tier2GradeSprite.def.width;
                }
                marker++;
            }
            if ((lineStart = nextLineBreak(0, list.textChars, lineStart, textWrap, textWrap)) >= 0) {
                list.lineLengths[line] = lineStart - list.lineStarts[line];
            } else {
                list.lineLengths[line] = list.textChars.length - list.lineStarts[line];
            }
        }
        list.firstLine = 0;
        list.revealedChars = 0;
        list.setRevealSpeed(list.revealSpeed);
        // Filled from the end: slot 9 gets the last '*' line, slot 8 the one before, up to ten;
        // with fewer markers the lower slots keep 0.
        list.markerLines = new int[10];
        int slot = list.markerLines.length - 1;
        int line = list.lineStarts.length - 1;
        list.hasShadow = true;
        for (; slot >= 0 && line >= 0; line--) {
            if (list.textChars[list.lineStarts[line]] == '*') {
                list.markerLines[slot] = line;
                slot--;
            }
        }
        return list;
    }

    /**
     * Releases and drops the four grade sprites; only rating lists from createRatingList have
     * them, and in other boxes these fields are null.
     */
    public final void releaseSprites() {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return;
        }
        tier0GradeSprite.release();
        tier0GradeSprite = null;
        tier1GradeSprite.release();
        tier1GradeSprite = null;
        tier2GradeSprite.release();
        tier2GradeSprite = null;
        tier0MaxGradeSprite.release();
        tier0MaxGradeSprite = null;
    }

    /**
     * Counts the text's lines at boxWidth minus both margins, sizes a borderless box for them with
     * createLabelBox and loads the text; the box is built at x 0.
     */
    public static ScrollText createLabel(int fontId, int shadowFontId, int x, int y, int boxWidth, int maxHeight, byte align, byte textAlign, String text,
            boolean shadow, int margin) {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return null;
        }
        int wrapWidth = boxWidth - (margin << 1);
        ScrollText label = createLabelBox(fontId, shadowFontId, 0, y, boxWidth, maxHeight, align, textAlign,
                countLines(fontId, text.toCharArray(), wrapWidth, wrapWidth, 0, false), shadow, margin);
        label.setContent(text);
        return label;
    }

    /**
     * Builds a paged box with no drawn frame, no highlight and no scrollbar, sized to lineTotal
     * lines plus a margin above and below. When that is taller than maxHeight, the box gets
     * maxHeight + 20 and moves up 20. shadow decides whether text is drawn with the shadow font.
     */
    public static ScrollText createLabelBox(int fontId, int shadowFontId, int x, int y, int boxWidth, int maxHeight, byte align, byte textAlign,
            int lineTotal, boolean shadow, int margin) {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return null;
        }
        int boxHeight;
        if ((boxHeight = measureHeight(getFont(fontId).lineHeight, lineTotal, margin, margin, 0)) > maxHeight) {
            boxHeight = maxHeight + 20;
            y -= 20;
        }
        ScrollText label = new ScrollText((byte) 0, fontId, shadowFontId, align, 0, y, boxWidth, boxHeight);
        label.textAlign = textAlign;
        label.setVerticalPadding(margin, margin);
        label.setScrollbar(false);
        label.decorated = true;
        label.fillColor = 0;
        label.frameColor = 0;
        label.selectionColor = 0;
        label.boxVisible = false;
        label.hasShadow = shadow;
        return label;
    }

    /**
     * True once firstLine has reached the last full page, lineCount - visibleLines, and so also
     * whenever all lines fit on one page.
     */
    public final boolean isAtBottom() {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return false;
        }
        if (firstLine >= lineCount - visibleLines) {
            return true;
        }
        return false;
    }

    // Replaces the first '~' in the template with the given number
    public static String insertNumber(String template, int value) {
        // StringBuffer appends the number in decimal; without a '~' the template comes back as is.
        if (guardKey11 != SplashCanvas.keyTable[11]) {
            return null;
        }
        int tildeIndex;
        if ((tildeIndex = template.indexOf('~')) >= 0) {
            template = new StringBuffer().append(template.substring(0, tildeIndex)).append(value).append(template.substring(tildeIndex + 1))
                    .toString();
        }
        return template;
    }

    /**
     * Height of a block of rows with gaps between them and margins. Example: lineHeight 12, 3
     * lines, margins 10 and 10 and gap 4 give 20 + 8 + 36 = 64.
     */
    public static int measureHeight(int lineHeight, int lines, int marginTop, int marginBottom, int gap) {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return 0;
        }
        return marginTop + marginBottom + (lines - 1) * gap + lines * lineHeight;
    }

    /**
     * Inverse of measureHeight: adding one gap to the usable height lets the last row go without a
     * trailing gap. With the numbers above, (64 - 20 + 4) / 16 = 3. The result is at least 1, even
     * when the margins leave no room.
     */
    public static int linesFitting(int lineHeight, int boxHeight, int marginTop, int marginBottom, int gap) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return 0;
        }
        int fitting;
        if ((fitting = (boxHeight - marginTop - marginBottom + gap) / (lineHeight + gap)) < 1) {
            fitting = 1;
        }
        return fitting;
    }

    /**
     * Wrapped row count of one list label at this box's font and text width.
     */
    private int lineCountOf(char[] chars) {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return 0;
        }
        return countLines(fontId, chars, textWidth, textWidth, 0, false);
    }

    private static int countWrappedLines(int fontId, char[] chars, int wrapWidth, int maxWidth) {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return 0;
        }
        return countLines(fontId, chars, wrapWidth, maxWidth, 0, false);
    }

    /**
     * Counts lines as 1 plus each further line start that nextLineBreak finds, so empty text or
     * text of only spaces counts as one line and a trailing newline adds none.
     */
    private static int countLines(int fontId, char[] chars, int wrapWidth, int maxWidth, int extra, boolean strict) {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return 0;
        }
        int pos = nextLineBreak(fontId, chars, 0, wrapWidth, maxWidth);
        int count = 1;
        for (; pos >= 0; pos = nextLineBreak(fontId, chars, pos, wrapWidth, maxWidth)) {
            count++;
        }
        return count;
    }

    // Returns the start of the next line, or -1 when the text ends
    private static int nextLineBreak(int fontId, char[] chars, int pos, int wrapWidth, int maxWidth) {
        // Walks the characters adding their widths. Only '\n' and the soft hyphen mark breaks: a
        // newline ends the line just after itself, and a soft hyphen records a break just after
        // it. When the width passes wrapWidth or maxWidth, the line ends at the last soft hyphen,
        // or at the current character when there is none; plain spaces are not break points.
        if (guardKey11 != SplashCanvas.keyTable[11]) {
            return 0;
        }
        int lineWidth = 0;
        int softBreak = -1;
        int start = pos;
        boolean hardBreak = false;
        while (pos < chars.length) {
            char ch;
            if ((ch = chars[pos]) == '\n') {
                pos++;
                hardBreak = true;
                break;
            }
            // Every call in this class passes equal values for both widths, so this check and the
            // wrapWidth checks below choose the same break.
            if ((lineWidth += getFont(fontId).charWidth(ch)) > maxWidth) {
                if (softBreak >= 0) {
                    pos = softBreak;
                }
                break;
            }
            if (lineWidth > wrapWidth && softBreak >= 0) {
                pos = softBreak;
                break;
            }
            if (lineWidth > wrapWidth && softBreak < 0) {
                break;
            }
            pos++;
            // The break is recorded after the hyphen, so the hyphen stays at the end of the broken
            // line.
            if (ch == '\u00ad') {
                softBreak = pos;
            }
        }
        // Keep punctuation from starting a new line
        if (pos < chars.length) {
            char ch;
            // Example: a break that lands on the '.' of "world." moves back to the 'd', so "d."
            // starts the next line. The scan never passes the line start and is skipped after a
            // newline.
            for (; pos > start && !hardBreak && ((ch = chars[pos]) == '!' || ch == '\uff01' || ch == '?' || ch == '\uff1f'
                    || ch == '.' || ch == '\u3002' || ch == ',' || ch == '\u3001' || ch == '\u300d' || ch == '\u309b'
                    || ch == '\u309c'); pos--) {}
        }
        // Leading spaces of the next line are skipped; if only spaces remain, the text has ended.
        for (; pos < chars.length; pos++) {
            if (chars[pos] != ' ') {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Draws the text for the current mode after applyFont sets the default style. Paged mode draws
     * the visible lines cut to the reveal budget. Grid mode draws the selected item's label with
     * in-item scrolling and the arrow indicator. List mode draws item rows from topLine,
     * highlighting and restyling the selected item. Along the way it records lineCharOffset and
     * lineContinues for key handling and drawSelectionRow.
     */
    public final void drawText(Graphics graphics) {
        if (guardKey11 != SplashCanvas.keyTable[11]) {
            return;
        }
        applyFont();
        if (viewType == 0) {
            int lineY = this.textY;
            int typed = 0;
            int line = firstLine;
            int length;
            for (; line < lineCount && line < firstLine + visibleLines && (!revealing || typed < revealedChars); typed += length, line++) {
                length = lineLengths[line];
                if (revealing && lineLengths[line] + typed > revealedChars) {
                    length = revealedChars - typed;
                }
                drawLine(textChars, lineStarts[line], length, lineY, 0);
                // GraphicsUtil's current font height is the one applyFont set from fontId.
                lineY += GraphicsUtil.getFontHeight() + lineSpacing;
            }
            if (revealing) {
                // The pending speed is added once and cleared, so after that the reveal advances
                // only when handleKey adds revealSpeedBoost. The reveal ends once the budget
                // exceeds the visible text.
                if (typed >= revealedChars) {
                    revealedChars += revealSpeed;
                    revealSpeed = 0;
                    return;
                }
                revealing = false;
                return;
            }
        } else {
            if (scrollStyle == 3) {
                if (currentChars == null) {
                    currentChars = lines[currentLine];
                    currentText = new String(currentChars);
                    remainingChars = currentText.substring(charOffset, currentChars.length).toCharArray();
                }
                int pos = charOffset;
                int iconGap = 0;
                int lineY = this.textY;
                char[] chars;
                // A leading '+' in a label is not drawn: it is left out when counting rows and
                // skipped when drawing from the start of the label.
                if (currentChars[0] == '+') {
                    chars = new char[currentChars.length - 1];
                    System.arraycopy(currentChars, 1, chars, 0, chars.length);
                } else {
                    chars = currentChars;
                }
                int rows;
                // When the label needs more rows than fit, the rows are limited and the text is
                // narrowed by the cursor image's width, leaving room for the arrow track.
                if ((rows = countLines(fontId, chars, textWidth, textWidth, 0, false)) > visibleLines) {
                    rows = visibleLines;
                    iconGap = ((Image) cursorIcon.data).getWidth();
                }
                lineCharOffset = 0;
                int row;
                for (row = 0; row < rows; row++) {
                    drawSelectionRow(graphics, lineY);
                    if (pos == 0 && currentChars[0] == '+') {
                        pos = 1;
                    }
                    int next = nextLineBreak(fontId, currentChars, pos, textWidth - iconGap, textWidth - iconGap);
                    // The second row's start goes into lineCharOffset, which moveDown uses to page
                    // on.
                    if (row == 0) {
                        lineCharOffset = next;
                    }
                    drawLine(currentChars, pos, next - pos, lineY, 0);
                    lineY += getFont(fontId).lineHeight + lineSpacing;
                    // After the label's last row, pos and lineCharOffset go back to 0, which means
                    // no further page.
                    if (next < 0) {
                        lineCharOffset = 0;
                        pos = 0;
                    } else {
                        pos = next;
                    }
                }
                // shown counts the rows above charOffset as total rows minus the rows in
                // remainingChars; last is shown plus the drawn rows when more text follows, and
                // total otherwise. Example: total 7, charOffset at row 3 and visibleLines 2 give
                // shown 3 and last 5.
                int total = countWrappedLines(fontId, currentChars, textWidth - iconGap, textWidth - iconGap);
                int shown = total - countWrappedLines(fontId, remainingChars, textWidth - iconGap, textWidth - iconGap);
                int last = lineCharOffset > 0 ? shown + row : total;
                // The indicator appears only when not everything fits; atEnd becomes true once the
                // last row is on screen.
                if (total > last - shown) {
                    if (lineCharOffset == 0) {
                        atEnd = true;
                    }
                    drawScrollIndicator(graphics, shown, last, total, (byte) 1);
                    return;
                }
                atEnd = true;
                return;
            }
            int item = topLine;
            int pos = charOffset;
            int lineY = this.textY;
            char[] chars = lines[item];
            lineCharOffset = 0;
            // Rows continue across items until visibleLines rows are drawn or the items run out,
            // so a long label can fill the rest of the view.
            for (int row = 0; item < lines.length && row < visibleLines; row++) {
                boolean selected = item == currentLine;
                if (selected) {
                    drawSelectionRow(graphics, lineY);
                }
                if (pos == 0 && chars[0] == '+') {
                    pos = 1;
                }
                int next = nextLineBreak(fontId, chars, pos, textWidth, textWidth);
                // lineCharOffset is recorded only when the first drawn row belongs to the selected
                // item.
                if (row == 0 && selected) {
                    lineCharOffset = next;
                }
                if (selected) {
                    // These assignments override applyFont for each row: the selected item uses
                    // selectedFontId and selectedShadowFontId, the others fontId and shadowFontId.
                    GraphicsUtil.primaryStyle = getFont(selectedFontId);
                    GraphicsUtil.shadowStyle = getFont(selectedShadowFontId);
                } else {
                    GraphicsUtil.primaryStyle = getFont(fontId);
                    GraphicsUtil.shadowStyle = getFont(shadowFontId);
                }
                drawLine(chars, pos, next - pos, lineY, 0);
                lineY += GraphicsUtil.getFontHeight() + lineSpacing;
                if (next < 0) {
                    item++;
                    if (item < lines.length) {
                        chars = lines[item];
                    }
                    pos = 0;
                    lineContinues = false;
                } else {
                    pos = next;
                    lineContinues = true;
                }
            }
            // Drawing got past the selected item, so all of its rows are visible and no in-item
            // page is left.
            if (item > currentLine) {
                lineCharOffset = 0;
            }
        }
    }

    /**
     * Draws one run of text aligned in the text column: textAlign 1 right, 2 centred, anything
     * else left. A negative length, as produced by a -1 line break, means up to the end of the
     * array. Trailing characters up to ' ', including spaces and newlines, are trimmed before
     * measuring, so alignment ignores them. Example: textWidth 100 and a centred run 40 wide start
     * at textX + offsetX + 30.
     */
    private void drawLine(char[] chars, int start, int length, int y, int extra) {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return;
        }
        if (length < 0) {
            length = chars.length - start;
        }
        for (; length > 0 && chars[start + length - 1] <= ' '; length--) {}
        int lineWidth = GraphicsUtil.measureText(chars, start, length);
        int lineX = textX + this.offsetX;
        switch (textAlign) {
            case 1:
                lineX += textWidth - lineWidth;
                break;
            case 2:
                lineX += textWidth - lineWidth >> 1;
                break;
            default:
                break;
        }
        GraphicsUtil.drawText(chars, start, length, lineX, y);
    }

    public final char[] getCurrentChars() {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return null;
        }
        return lines[currentLine];
    }

    /**
     * Replaces every item equal to oldLabel with newLabel and updates its row text as well, so
     * lookups and display keep the same label.
     */
    public final void renameItem(String oldLabel, String newLabel) {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(oldLabel)) {
                items[i] = newLabel;
                lines[i] = newLabel.toCharArray();
            }
        }
    }

    /**
     * Returns the object at currentLine, which for menus is the option String.
     */
    public final Object getSelectedItem() {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return null;
        }
        return items[currentLine];
    }

    /**
     * Calls applyFont first so that GraphicsUtil.getFontHeight reports this box's font.
     * visibleLines is how many rows fit the requested height, and the box height is snapped down
     * to exactly that many rows plus padding, then placed by alignment. Example: viewY 200,
     * alignment 1, viewHeight 70, font 12, padding 10 and 10, spacing 4 give 3 rows, height 64 and
     * top 136.
     */
    private void updateLayout() {
        if (guardKey12 != SplashCanvas.keyTable[12]) {
            return;
        }
        applyFont();
        visibleLines = linesFitting(GraphicsUtil.getFontHeight(), this.viewHeight, paddingTop, paddingBottom, lineSpacing);
        int usedHeight = measureHeight(GraphicsUtil.getFontHeight(), visibleLines, paddingTop, paddingBottom, lineSpacing);
        int boxTop = this.viewY;
        switch (alignment) {
            case 0:
                break;
            case 1:
                boxTop -= usedHeight;
                break;
            default:
                boxTop -= usedHeight >> 1;
                break;
        }
        setVerticalBounds(boxTop, usedHeight);
    }

    /**
     * Stores the side paddings and recomputes textX and textWidth from the current left and width.
     */
    public final void setHorizontalPadding(int paddingLeft, int paddingRight) {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return;
        }
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        setHorizontalBounds(left, width);
    }

    /**
     * Stores the top and bottom paddings; updateLayout then recomputes visibleLines and the box's
     * vertical placement.
     */
    public final void setVerticalPadding(int paddingTop, int paddingBottom) {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return;
        }
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        updateLayout();
    }

    /**
     * Example: left 10, width 120 and paddings of 7 and 7 give textX 17 and textWidth 106.
     */
    public final void setHorizontalBounds(int left, int width) {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return;
        }
        this.left = left;
        this.width = width;
        textX = this.left + paddingLeft;
        textWidth = this.width - paddingLeft - paddingRight;
    }

    /**
     * bottom, textY and textHeight are derived here, so top and height should change only through
     * this method or updateLayout.
     */
    public final void setVerticalBounds(int top, int height) {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return;
        }
        this.top = top;
        this.height = height;
        bottom = top + height;
        textY = this.top + paddingTop;
        textHeight = this.height - paddingTop - paddingBottom;
    }

    /**
     * Spacing changes how many rows fit, so updateLayout runs again.
     */
    private void setLineSpacing(int lineSpacing) {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return;
        }
        this.lineSpacing = lineSpacing;
        updateLayout();
    }

    public final void enableShadow() {
        if (guardKey8 != SplashCanvas.keyTable[8]) {
            return;
        }
        hasShadow = true;
    }

    /**
     * Zero turns the reveal off so drawText shows full pages; any other value starts revealing
     * from the current revealedChars.
     */
    public final void setRevealSpeed(int revealSpeed) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return;
        }
        if (revealSpeed > 0 && revealSpeed < 0) {
            revealSpeed = 0;
        }
        this.revealSpeed = revealSpeed;
        revealing = revealSpeed != 0;
    }

    /**
     * atEnd is set to the opposite of show on every call. The result is true only when the
     * visibility actually changes, which relayout and setContent use to trigger a recount.
     */
    public final boolean setScrollbar(boolean show) {
        if (guardKey11 != SplashCanvas.keyTable[11]) {
            return false;
        }
        atEnd = !show;
        if (scrollbarVisible && !show) {
            scrollbarVisible = false;
            return true;
        }
        if (!scrollbarVisible && show) {
            scrollbarVisible = true;
            return true;
        }
        return false;
    }

    /**
     * Bubble and pointer share pointerX and pointerY and exclude each other; showing the bubble
     * hides the pointer.
     */
    public final void showBubble(int x, int y, boolean flipped) {
        if (guardKey13 != SplashCanvas.keyTable[13]) {
            return;
        }
        bubbleVisible = true;
        pointerVisible = false;
        if (bubbleVisible) {
            pointerX = x;
            pointerY = y;
            this.bubbleFlipped = flipped;
        }
    }

    /**
     * Passing show as false hides the pointer and keeps the stored point; the bubble is hidden
     * either way.
     */
    public final void showPointer(boolean show, int x, int y, boolean flipped) {
        if (guardKey11 != SplashCanvas.keyTable[11]) {
            return;
        }
        this.pointerVisible = show;
        bubbleVisible = false;
        if (this.pointerVisible) {
            pointerX = x;
            pointerY = y;
            this.pointerFlipped = flipped;
        }
    }

    /**
     * Loads text into a paged box without redoing the layout: the current textWidth and
     * visibleLines decide wrapping and the scrollbar, then the line tables are rebuilt, the view
     * returns to the top and the reveal restarts. Setting loaded lets paint and drawFrame draw the
     * box.
     */
    public final void setContent(String text) {
        if (guardKey9 != SplashCanvas.keyTable[9]) {
            return;
        }
        applyFont();
        this.loaded = true;
        textChars = text.toCharArray();
        lineCount = countLines(fontId, textChars, textWidth, textWidth, 0, false);
        if (setScrollbar(lineCount > visibleLines)) {
            lineCount = 0;
            for (int pos = 0; pos >= 0; pos = nextLineBreak(fontId, textChars, pos, textWidth, textWidth)) {
                lineCount++;
            }
        }
        int pos = 0;
        lineStarts = new int[lineCount];
        lineLengths = new int[lineCount];
        for (int line = 0; line < lineCount; line++) {
            lineStarts[line] = pos;
            if ((pos = nextLineBreak(fontId, textChars, pos, textWidth, textWidth)) >= 0) {
                lineLengths[line] = pos - lineStarts[line];
            } else {
                lineLengths[line] = textChars.length - lineStarts[line];
            }
        }
        firstLine = 0;
        revealedChars = 0;
        setRevealSpeed(revealSpeed);
    }

    /**
     * Writes this box's style into GraphicsUtil's static fields, which all drawing shares;
     * drawText and updateLayout call it before they measure or draw. A shadow font of -1 leaves
     * shadowStyle null, and the shadow is drawn 1 pixel right and down.
     */
    private void applyFont() {
        if (guardKey10 != SplashCanvas.keyTable[10]) {
            return;
        }
        GraphicsUtil.primaryStyle = getFont(fontId);
        GraphicsUtil.shadowStyle = getFont(shadowFontId);
        GraphicsUtil.shadowEnabled = hasShadow;
        GraphicsUtil.shadowOffsetX = 1;
        GraphicsUtil.shadowOffsetY = 1;
    }
}
