/*
 * Builds and runs one stage of a mini-game on a play area 176 pixels wide. Up to seven lane
 * sprites launch from three points along the top and travel toward seven bottom columns: four hold
 * slot sprites and three hold trap sprites. A cursor moves between the slots and fires shots
 * upward. runSetupStep and runInitStep are called repeatedly, handling one GameScreen.loadStep per
 * call, to build a cached backdrop image, the sprites and a cached table of launch vectors, and
 * then to read the stage's timer and spawn settings. Each frame, updateFrame runs the timer and
 * spawning or the scripted tutorial, moves the lanes and resolves their hits, runs the cursor's
 * three-state machine and sets GameScreen.instance.miniGameResult; render then draws the state.
 * Lane and cursor coordinates are 14-bit fixed point, while slot, trap and hit-effect coordinates
 * are plain pixels, all relative to the play area that render centers on screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {
    /**
     * Rows are indexed by imageKind; column 0 is the backdrop decoration sprite, 1 the lane
     * sprite, 2 the trap sprite and 3 the slot sprite.
     */
    private static final short[][] spriteIds = {
            {3105, 4098, 3106, 3107},
            {3108, 4099, 3109, 4100},
            {4101, 4102, 4103, 4104}};
    /**
     * Rows by imageKind; even indices 0, 2, 4 and 6 give the four slots' starting sequences, and
     * odd indices 1, 3 and 5 give the three traps'. updateFrame adds 3 (slots) or 2 (variant 2
     * traps) to the same entries to get the sequence at which that target counts as done.
     */
    private static final byte[][] columnStartSeq = {
            {0, 1, 0, 1, 0, 1, 0},
            {0, 0, 0, 1, 0, 2, 0},
            {5, 0, 0, 0, 0, 0, 5}};
    /**
     * Pairs of (sequence, X offset from the area's center) painted into the backdrop at y 40; kind
     * 1 has a single centered decoration.
     */
    private static final byte[][] topDecorLayout = {
            {5, -70, 0, -48, 3, -23, 1, 0, 3, 23, 2, 48, 5, 70},
            {2, 0},
            {0, -70, 6, -48, 7, 0, 9, 23, 8, 48, 1, 70}};
    /**
     * Pairs of (sequence, Y offset from the area's vertical middle) painted at both side edges of
     * the backdrop.
     */
    private static final byte[][] markerLayout = {
            {4, 0},
            {0, -25, 1, 0, 0, 25},
            {2, -40, 5, -25, 4, 0, 5, 25, 2, 60}};
    /**
     * Stage mode read from the stage record; 2 removes lanes when they land or reach the bottom,
     * while 0, 1 and 3 bounce them back up and use bonus children.
     */
    private byte variant;
    /**
     * Same as variant except 3 maps to 1; used only to pick art, layout tables and cache keys.
     */
    private byte imageKind;
    /**
     * Stage byte times 1000, reduced by GameState.frameElapsed every non-tutorial frame.
     */
    private int timeLeft;
    private int spawnDelayBase;
    /**
     * Percent-like chance compared with randomRange(0, 100) to aim a non-negative-flag lane at a
     * trap column.
     */
    private byte spawnChance;
    /**
     * Time still to wait before the next spawn attempt; set to spawnDelayBase when an attempt
     * yields no wave.
     */
    private int spawnCooldown;
    /**
     * Starts at 3; goes down when a bonus is carried off the top or a variant 2 trap fills, and
     * ends the stage at 0.
     */
    private int remainingCount;
    /**
     * Number of lanes currently in play; new waves spawn only when it is zero or less.
     */
    private int activeCount;
    /**
     * Fixed-point X along each lane's straight path; the drawn posX departs from it while a lane
     * sways and is eased back afterwards.
     */
    private int[] lanePos;
    /**
     * Milliseconds left before a delayed lane becomes visible.
     */
    private int[] laneTimers;
    private Sprite3[] laneSprites;
    private Sprite3[] trapSprites;
    private Sprite3[] slotSprites;
    private Sprite3 hitEffect;
    private Sprite3 cursorSprite;
    private Sprite3[] bonusSprites;
    /**
     * Index 0-3 of the slot under the cursor; while sliding it can briefly be -1 or 4 before
     * wrapping.
     */
    private byte slotIndex;
    /**
     * 0 idle at a slot, 1 sliding between slots, 2 shot in flight.
     */
    private byte cursorState;
    private Slot2 backdrop;
    private Slot2 gridTable;
    /**
     * Bit n set once slot n has filled; the value 15 ends the stage.
     */
    private int fullSlotMask;
    /**
     * Bits 0-2 show the three hint bullets that render draws above the launch points.
     */
    private int hintMask;
    /**
     * Derived from areaHeight in runSetupStep so that the sway angle spans exactly 360 over the
     * sway zone.
     */
    private static int swayScale;
    private static int areaWidth;
    private static int areaHeight;
    private static int offsetX;
    private static int offsetY;
    private static int cellWidth;
    private static int columnGap;
    private static int rowY;
    private static int headerHeight;
    // Integrity keys; every method does nothing when they differ from the shared table
    public static int guardKey18 = 2139;
    /**
     * guardKey18 gates render, updateFrame, advanceTutorial and applyFlag; guardKey19 gates the
     * setup, init and release methods.
     */
    public static int guardKey19 = 42634;

    /**
     * Performs one loading step per call, chosen by GameScreen.loadStep 0-7, and advances loadStep
     * by one. Other values return without advancing, so after step 7 loadStep stays at 8, which
     * runInitStep's modulo maps to its first case.
     */
    public final void runSetupStep() {
        if (guardKey19 != SplashCanvas.keyTable[19]) {
            return;
        }
        switch (GameScreen.loadStep) {
            case 0:
                ImageCache.resetPacks();
                MathUtil.initSinTable((short) 2102);
                break;
            case 1:
                ((DataBuffer) GameScreen.ruleTable.data).seek(251 + (GameScreen.miniGameStage << 3) + 1);
                variant = ((DataBuffer) GameScreen.ruleTable.data).readByte();
                // Variant 3 reuses kind 1's backdrop, sprite ids and layout rows, while the rule
                // differences in updateFrame stay keyed on variant.
                imageKind = variant == 3 ? (byte) 1 : variant;
                // The backdrop is cached under key imageKind. When it is found, the whole build
                // below is skipped, including the static layout fields, which then keep the values
                // computed by the build that made the entry.
                backdrop = ImageCache.findEntry((short) imageKind);
                if (backdrop == null) {
                    GameScreen.instance.score++;
                    Slot2 sourceImage;
                    if (imageKind == 0) {
                        sourceImage = ImageCache.loadEntry((short) 2098, 1);
                    } else if (imageKind == 1) {
                        sourceImage = ImageCache.loadEntry((short) 2099, 1);
                    } else {
                        sourceImage = ImageCache.loadEntry((short) 2100, 1);
                    }
                    int height = ((Image) sourceImage.data).getHeight();
                    int width = ((Image) sourceImage.data).getWidth();
                    // Worked example for a 176x208 screen: offsets 0 and 0, cellWidth 44,
                    // columnGap 176 / 8 = 22, rowY 193, and swayScale 46080 / 114 = 404.
                    areaWidth = 176;
                    areaHeight = GameCanvas.screenHeight < 255 ? GameCanvas.screenHeight : 255;
                    offsetX = (GameCanvas.screenWidth - areaWidth) / 2;
                    offsetY = (GameCanvas.screenHeight - areaHeight) / 2;
                    cellWidth = areaWidth / 4;
                    columnGap = areaWidth / (columnStartSeq[imageKind].length + 1);
                    rowY = areaHeight - 15;
                    // The sway zone runs from y 54 to areaHeight - 40, which is areaHeight - 94
                    // pixels. Since 46080 / 128 = 360, updateFrame's angle reaches 360 at the
                    // zone's end.
                    swayScale = 46080 / (areaHeight - 94);
                    Image image;
                    Graphics graphics;
                    // Everything drawn from here until setGraphics(previousGraphics) goes into
                    // this off-screen image of the play area's size; the earlier target is
                    // restored once the image is complete.
                    Graphics previousGraphics = GraphicsUtil.setGraphics(graphics = (image = Image.createImage(areaWidth, areaHeight)).getGraphics());
                    ((DataBuffer) GameScreen.ruleTable.data).seek(379 + (imageKind << 2) * 3);
                    int[] palette = new int[4];
                    int idx;
                    for (idx = 0; idx < 4; idx++) {
                        // The bytes are masked to unsigned and packed as 0xRRGGBB; for example,
                        // the bytes 0x12, 0x34 and 0x56 give 0x123456.
                        palette[idx] = ((0xff & ((DataBuffer) GameScreen.ruleTable.data).readByte()) << 16) + ((0xff & ((DataBuffer) GameScreen.ruleTable.data).readByte()) << 8) + (0xff & ((DataBuffer) GameScreen.ruleTable.data).readByte());
                    }
                    int y;
                    int x;
                    // Kind 0 fills with vertical lines, using palette 0 on every third column (idx
                    // % 3 == 1) and palette 1 elsewhere.
                    if (imageKind == 0) {
                        y = image.getHeight();
                        for (idx = 0; idx < areaWidth; idx++) {
                            graphics.setColor(palette[idx % 3 == 1 ? 0 : 1]);
                            graphics.drawLine(idx, 0, idx, y);
                        }
                    } else {
                        // Other kinds fill with 16-pixel cells; x + y is a multiple of 32 exactly
                        // when the cell's column plus row is even, so palette 0 and 1 alternate as
                        // a checkerboard.
                        for (y = 0; y < areaHeight; y += 16) {
                            for (x = 0; x < areaWidth; x += 16) {
                                graphics.setColor(palette[(y + x) % 32 == 0 ? 0 : 1]);
                                graphics.fillRect(x, y, 16, 16);
                            }
                        }
                    }
                    if (imageKind == 0) {
                        // Kind 0 draws the source at the top, then repeats its bottom 23-pixel
                        // strip every 23 pixels down to areaHeight.
                        GraphicsUtil.drawHandle(sourceImage, 0, 0);
                        for (y = height; y <= areaHeight; y = y + 23) {
                            GraphicsUtil.drawHandleRegion(sourceImage, 0, height - 23, width, 23, 0, 0, y);
                            GameScreen.instance.score++;
                        }
                    } else {
                        // Other kinds read the source's rightmost pixel column and stretch each of
                        // its colors across the full width as a horizontal line.
                        int[] rowColors = new int[height];
                        ((Image) sourceImage.data).getRGB(rowColors, 0, 1, width - 1, 0, 1, height);
                        for (y = 0; y < height; ++y) {
                            graphics.setColor(rowColors[y]);
                            graphics.drawLine(0, y, areaWidth, y);
                        }
                        int[] colColors = new int[width];
                        ((Image) sourceImage.data).getRGB(colColors, 0, width, 0, height - 1, width, 1);
                        for (x = 0; x < width; ++x) {
                            graphics.setColor(colColors[x]);
                            graphics.drawLine(x, 0, x, areaHeight);
                            graphics.drawLine(areaWidth - 1 - x, 0, areaWidth - 1 - x, areaHeight);
                        }
                        GraphicsUtil.drawHandle(sourceImage, 0, 0);
                        // A second copy of the source is placed flush with the right edge, with
                        // argument 2 passed to drawHandleRegion.
                        GraphicsUtil.drawHandleRegion(sourceImage, 0, 0, width, height, 2, areaWidth - width, 0);
                    }
                    ImageCache.releaseEntry(sourceImage.index);
                    GameScreen.instance.score++;
                    // Central panel: an outer shape in palette 2 and an inner one in palette 3
                    // inset by 8 pixels. It spans x from areaWidth / 4, width areaWidth / 2, and
                    // starts 40 + areaHeight / 8 down; kind 1 draws rectangles, the others
                    // ellipses.
                    if (imageKind == 1) {
                        graphics.setColor(palette[2]);
                        graphics.fillRect(areaWidth / 4, 40 + areaHeight / 8, areaWidth - areaWidth / 2, areaHeight - 40 - areaHeight / 4);
                        graphics.setColor(palette[3]);
                        graphics.fillRect(areaWidth / 4 + 8, 40 + areaHeight / 8 + 8, areaWidth - areaWidth / 2 - 16, areaHeight - 40 - areaHeight / 4 - 16);
                    } else {
                        graphics.setColor(palette[2]);
                        graphics.fillArc(areaWidth / 4, 40 + areaHeight / 8, areaWidth - areaWidth / 2, areaHeight - 40 - areaHeight / 4, 0, 360);
                        graphics.setColor(palette[3]);
                        graphics.fillArc(areaWidth / 4 + 8, 40 + areaHeight / 8 + 8, areaWidth - areaWidth / 2 - 16, areaHeight - 40 - areaHeight / 4 - 16, 0, 360);
                    }
                    GameScreen.instance.score++;
                    // One sprite is reused for every decoration: it sets a sequence, advances once
                    // and paints into the off-screen image, and it is released after both loops.
                    Sprite3 sprite = new Sprite3(spriteIds[imageKind][0]);
                    for (idx = 0; idx < topDecorLayout[imageKind].length; idx += 2) {
                        sprite.setSequence(topDecorLayout[imageKind][idx], false, true);
                        sprite.advance();
                        sprite.posX = areaWidth / 2 + topDecorLayout[imageKind][idx + 1];
                        sprite.posY = 40;
                        sprite.paint(false);
                        GameScreen.instance.score++;
                    }
                    GameScreen.instance.score++;
                    // Each marker is painted twice, unmirrored at x 15 and mirrored at areaWidth -
                    // 15, so the two sides match.
                    for (idx = 0; idx < markerLayout[imageKind].length; idx += 2) {
                        sprite.setSequence(markerLayout[imageKind][idx], false, true);
                        sprite.advance();
                        sprite.posX = 15;
                        sprite.posY = areaHeight / 2 + markerLayout[imageKind][idx + 1];
                        sprite.mirrored = false;
                        sprite.paint(false);
                        sprite.posX = areaWidth - 15;
                        sprite.mirrored = true;
                        sprite.paint(false);
                        GameScreen.instance.score++;
                    }
                    sprite.release();
                    // The finished image becomes the cache entry for imageKind, which render draws
                    // every frame.
                    backdrop = ImageCache.putOffsetEntry(image, (short) imageKind);
                    GraphicsUtil.setGraphics(previousGraphics);
                    // Height of the timer bar drawn by render; it is set only on this build path.
                    headerHeight = GraphicsUtil.getFontHeight();
                } else {
                    // When the entry is already cached, putOffsetEntry is called with null under
                    // the same key instead of a new image.
                    ImageCache.putOffsetEntry(null, (short) imageKind);
                }
                // This step advances loadStep itself and returns, skipping the shared increment,
                // so the step still moves forward by exactly one.
                ++GameScreen.loadStep;
                return;
            case 2:
                // The four slots sit at odd multiples of columnGap, 1, 3, 5 and 7: with columnGap
                // 22, that is x 22, 66, 110 and 154 in pixels.
                slotSprites = new Sprite3[4];
                for (int slotIdx = 0; slotIdx < 4; slotIdx++) {
                    slotSprites[slotIdx] = new Sprite3(spriteIds[imageKind][3]);
                    slotSprites[slotIdx].setSequence(columnStartSeq[imageKind][slotIdx << 1], false, true);
                    slotSprites[slotIdx].posX = columnGap * ((slotIdx << 1) + 1);
                    slotSprites[slotIdx].posY = rowY;
                }
                // No slot is full at the start; updateFrame sets bits as slots reach their target
                // sequence.
                fullSlotMask = 0;
                break;
            case 3:
                // The three traps sit at even multiples of columnGap, 2, 4 and 6: x 44, 88 and 132
                // when columnGap is 22.
                trapSprites = new Sprite3[3];
                bonusSprites = new Sprite3[3];
                for (int trapIdx = 0; trapIdx < 3; trapIdx++) {
                    bonusSprites[trapIdx] = null;
                    trapSprites[trapIdx] = new Sprite3(spriteIds[imageKind][2]);
                    // Variant 3 traps start at sequence 3, inside the 0-3 range that hands out a
                    // bonus on landing.
                    if (variant == 3) {
                        trapSprites[trapIdx].setSequence(3, false, true);
                    } else {
                        trapSprites[trapIdx].setSequence(columnStartSeq[imageKind][(trapIdx << 1) + 1], false, true);
                    }
                    trapSprites[trapIdx].posX = columnGap * ((trapIdx << 1) + 2);
                    trapSprites[trapIdx].posY = rowY;
                }
                // Three carried bonuses, or three filled variant 2 traps, end the stage.
                remainingCount = 3;
                break;
            case 4:
                // Normal play shows all three bullets (7); the tutorial starts with none and
                // reveals them one by one.
                hintMask = GameScreen.tutorialStep == 0 ? 7 : 0;
                break;
            case 5:
                // shift 14 marks this sprite's positions as 14-bit fixed point, the form that
                // updateFrame and render use for the cursor.
                cursorSprite = new Sprite3((short) 3103);
                cursorSprite.shift = 14;
                // Only variant 2 gives the cursor a child sprite from the start; in other variants
                // child slot 0 is free to hold a bonus taken from a lane.
                if (variant == 2) {
                    Sprite3 child;
                    (child = new Sprite3((short) 3102)).setSequence(0, false, false);
                    cursorSprite.setChild(0, child);
                }
                hitEffect = new Sprite3((short) 3104);
                // Marked finished so that render and updateFrame skip it until a hit restarts its
                // sequence.
                hitEffect.finished = true;
                break;
            case 6:
                // The launch vector table is cached under key 3, apart from the backdrop keys 0-2.
                gridTable = ImageCache.findEntry((short) 3);
                if (gridTable == null) {
                    int[][] grid = new int[3][7];
                    for (int row = 0; row < 3; ++row) {
                        for (int col = 0; col < 7; ++col) {
                            // Entry [row][col] comes from GameScreen.computeVector, from launch
                            // point (cellWidth * (row + 1), 54) to bottom column ((col + 1) *
                            // columnGap, rowY); row 1, col 3 runs from (88, 54) to (88, rowY).
                            // updateFrame unpacks each int as a signed high 16 bits for X and a
                            // low 16 bits for Y.
                            grid[row][col] = GameScreen.computeVector(cellWidth * (row + 1), 54, (col + 1) * columnGap, rowY);
                            GameScreen.instance.score++;
                        }
                    }
                    gridTable = ImageCache.putOffsetEntry(grid, (short) 3);
                } else {
                    ImageCache.putOffsetEntry((Object) null, (short) 3);
                }
                ++GameScreen.loadStep;
                return;
            case 7:
                // Seven lane sprites shared by all waves; a wave uses lanes 0 to last - first of
                // its group.
                laneSprites = new Sprite3[7];
                laneTimers = new int[7];
                lanePos = new int[7];
                for (int laneIdx = 0; laneIdx < laneSprites.length; laneIdx++) {
                    laneSprites[laneIdx] = new Sprite3(spriteIds[imageKind][1]);
                    laneSprites[laneIdx].shift = 14;
                    laneSprites[laneIdx].visible = false;
                }
                break;
            default:
                return;
        }
        ++GameScreen.loadStep;
    }

    /**
     * Uses loadStep modulo 8, so the values 8, 9 and 10 left after runSetupStep select cases 0-2.
     * It finishes by setting loadStep to 11, whose case 3 does nothing.
     */
    public final void runInitStep() {
        if (guardKey19 != SplashCanvas.keyTable[19]) {
            return;
        }
        switch (GameScreen.loadStep % 8) {
            case 0:
                ((DataBuffer) GameScreen.ruleTable.data).seek(251 + (GameScreen.miniGameStage << 3));
                // Offset 0 of the stage record is the time in seconds, as an unsigned byte; 60
                // becomes 60000.
                timeLeft = (0xff & ((DataBuffer) GameScreen.ruleTable.data).readByte()) * 1000;
                ((DataBuffer) GameScreen.ruleTable.data).skip(1L);
                spawnChance = ((DataBuffer) GameScreen.ruleTable.data).readByte();
                // Read as a signed byte and used as-is as the retry wait in frameElapsed units.
                spawnDelayBase = ((DataBuffer) GameScreen.ruleTable.data).readByte();
                ++GameScreen.loadStep;
                return;
            case 1:
                // Hides every lane and clears the counters, so a round begins with no lanes in
                // play.
                for (int laneIdx = 0; laneIdx < laneSprites.length; laneIdx++) {
                    laneSprites[laneIdx].visible = false;
                    GameScreen.instance.score++;
                }
                spawnCooldown = 0;
                activeCount = 0;
                ++GameScreen.loadStep;
                return;
            case 2:
                cursorSprite.setSequence(1, false, true);
                slotIndex = 0;
                cursorState = 0;
                // The cursor starts idle over slot 0 at x = columnGap and y = areaHeight - 17,
                // both converted to fixed point.
                cursorSprite.posX = ((slotIndex << 1) + 1) * columnGap << 14;
                cursorSprite.posY = areaHeight - 17 << 14;
                cursorSprite.velX = 0;
                cursorSprite.velY = 0;
                GameScreen.loadStep = 11;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the play area shifted by offsetX and offsetY; pixel-coordinate sprites are offset
     * directly, while fixed-point ones are shifted right by 14 first.
     */
    public final void render(Graphics graphics) {
        if (guardKey18 != SplashCanvas.keyTable[18]) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GraphicsUtil.drawHandle(backdrop, offsetX, offsetY);
        for (int slotIdx = 0; slotIdx < 4; slotIdx++) {
            slotSprites[slotIdx].paintAt(slotSprites[slotIdx].posX + offsetX, slotSprites[slotIdx].posY + offsetY, false, false);
        }
        for (int trapIdx = 0; trapIdx < 3; trapIdx++) {
            trapSprites[trapIdx].paintAt(trapSprites[trapIdx].posX + offsetX, trapSprites[trapIdx].posY + offsetY, false, false);
        }
        // Bullets mark the three launch points at x cellWidth, 2 * cellWidth and 3 * cellWidth, at
        // y 56, one per hintMask bit.
        if ((hintMask & 1) != 0) {
            ScrollText.drawBullet(cellWidth + offsetX, 56 + offsetY, (byte) 2, (byte) 1);
        }
        if ((hintMask >> 1 & 1) != 0) {
            ScrollText.drawBullet((cellWidth << 1) + offsetX, 56 + offsetY, (byte) 0, (byte) 1);
        }
        if ((hintMask >> 2 & 1) != 0) {
            ScrollText.drawBullet(cellWidth * 3 + offsetX, 56 + offsetY, (byte) 3, (byte) 1);
        }
        for (int laneIdx = 0; laneIdx < 7; laneIdx++) {
            // Lanes are drawn only when visible and at or below y 54, the launch line.
            if (laneSprites[laneIdx].visible && laneSprites[laneIdx].posY >> 14 >= 54) {
                laneSprites[laneIdx].paintAt((laneSprites[laneIdx].posX >> 14) + offsetX, (laneSprites[laneIdx].posY >> 14) + offsetY, false, false);
            }
        }
        cursorSprite.paintAt((cursorSprite.posX >> 14) + offsetX, (cursorSprite.posY >> 14) + offsetY, false, false);
        if (!hitEffect.finished) {
            hitEffect.paintAt(hitEffect.posX + offsetX, hitEffect.posY + offsetY, false, false);
        }
        // Black bar a quarter of the canvas width, centered at the top, with a white outline (-1)
        // as tall as the font, behind the timer.
        int barWidth = GameCanvas.instance.getWidth() >> 2;
        int barX = GameCanvas.instance.getWidth() - barWidth >> 1;
        graphics.setColor(0);
        graphics.fillRect(barX, 1, barWidth, headerHeight);
        graphics.setColor(-1);
        graphics.drawRect(barX, 1, barWidth, headerHeight);
        GameScreen.drawTimer(timeLeft, 2);
    }

    /**
     * Advances one frame: normal play counts down and spawns waves, while the tutorial runs
     * scripted steps. Then every lane moves and resolves one collision, the cursor state machine
     * runs, sprites advance, keyMask is cleared and the end of the stage is checked.
     */
    public final void updateFrame() {
        if (guardKey18 != SplashCanvas.keyTable[18]) {
            return;
        }
        if (GameScreen.tutorialStep == 0) {
            timeLeft = timeLeft - GameState.frameElapsed;
            if (spawnCooldown > 0) {
                spawnCooldown -= GameState.frameElapsed;
            } else if (timeLeft > 3000 && activeCount <= 0) {
                spawnCooldown = 0;
                activeCount = 0;
                ((DataBuffer) GameScreen.ruleTable.data).seek(251 + (GameScreen.miniGameStage << 3) + 5 + MathUtil.randomRange(0, 2));
                byte group;
                // The chosen group byte is 0, or randomRange(0, 4) returns 0, in which case no
                // wave starts and the next try waits spawnDelayBase.
                if ((group = ((DataBuffer) GameScreen.ruleTable.data).readByte()) != 0 && MathUtil.randomRange(0, 4) != 0) {
                    ((DataBuffer) GameScreen.ruleTable.data).seek(78 + (group - 1 << 1));
                    byte first = ((DataBuffer) GameScreen.ruleTable.data).readByte();
                    byte last = ((DataBuffer) GameScreen.ruleTable.data).readByte();
                    ((DataBuffer) GameScreen.ruleTable.data).seek(110 + first * 3);
                    for (int laneTypeIdx = first; laneTypeIdx <= last; laneTypeIdx++) {
                        byte flagByte;
                        // A negative flag forces a trap column; a flag of 2 or -2 makes the lane
                        // sway.
                        int neg = (flagByte = ((DataBuffer) GameScreen.ruleTable.data).readByte()) < 0 ? 1 : 0;
                        int swaying = flagByte != 2 && -flagByte != 2 ? 0 : 1;
                        // The second byte is a launch delay in steps of 100; a byte of 5 gives
                        // 500.
                        int delay = ((DataBuffer) GameScreen.ruleTable.data).readByte() * 100;
                        byte speedBonus = ((DataBuffer) GameScreen.ruleTable.data).readByte();
                        // Worked example: with spawnChance 30, a non-negative-flag lane gets a
                        // slot column when the random draw exceeds 30, otherwise a trap column.
                        int oddColumn = neg == 0 && spawnChance < MathUtil.randomRange(0, 100) ? 0 : 1;
                        int gridCol;
                        int row;
                        int lane = laneTypeIdx - first;
                        int vector;
                        // Odd grid columns 1, 3 and 5 are the trap columns; even columns 0-6 are
                        // the slot columns.
                        gridCol = oddColumn != 0 ? 2 * MathUtil.randomRange(0, 2) + 1 : 2 * MathUtil.randomRange(0, 3);
                        // The sequence is row * 8 plus 3 for swaying lanes or 7 for straight ones
                        // (3, 11, 19 or 7, 15, 23); the movement code treats only 3, 11 and 19 as
                        // swaying.
                        int frameSeq = ((row = MathUtil.randomRange(0, 2)) << 3) + (swaying != 0 ? 3 : 7);
                        if (variant == 2) {
                            frameSeq = 0;
                        }
                        laneSprites[lane].setSequence(frameSeq, true, true);
                        vector = ((int[][]) gridTable.data)[row][gridCol];
                        // The third byte is a percent speed bonus applied to both components: a
                        // bonus of 50 scales the vector by 150 / 100.
                        laneSprites[lane].velX = (vector >> 16) * (speedBonus + 100) / 100;
                        laneSprites[lane].velY = (vector & 0xffff) * (speedBonus + 100) / 100;
                        // The lane starts at its launch point at y 54 (884736 is 54 << 14);
                        // lanePos starts equal to posX.
                        lanePos[lane] = laneSprites[lane].posX = (row + 1) * cellWidth << 14;
                        laneSprites[lane].attrD = 884736;
                        laneSprites[lane].posY = 884736;
                        laneTimers[lane] = delay;
                        if (delay <= 0) {
                            laneSprites[lane].visible = true;
                        }
                        ++activeCount;
                    }
                } else {
                    spawnCooldown = spawnDelayBase;
                }
            }
        } else {
            // Tutorial steps either wait for keyMask 64 or move the script on through showHint,
            // whose last byte argument becomes the next step; advanceTutorial handles the steps
            // that follow cursor actions.
            switch (GameScreen.tutorialStep) {
                case 31:
                    hintMask = 0;
                    GameScreen.savedFlags |= 64;
                    GameScreen.showHint(GameScreen.selectString(variant, 5392, 5439, 5474, 5513), (short) 64, (byte) 2, (byte) 33, true);
                    break;
                case 33:
                    if (GameCanvas.keyMask == 64) {
                        hintMask |= 1;
                        GameScreen.showHint(GameScreen.readString(5546), (short) 2, (byte) 2, (byte) 34, false);
                    }
                    break;
                case 40:
                    if (GameCanvas.keyMask == 64) {
                        GameScreen.tutorialStep = 41;
                        GameCanvas.keyMask = 0;
                        // Step 40 launches a single lane from (cellWidth, 40) along grid[0][1] at
                        // four times the table speed.
                        laneSprites[0].setSequence(7, true, true);
                        lanePos[0] = laneSprites[0].posX = cellWidth << 14;
                        laneSprites[0].attrD = 655360;
                        laneSprites[0].posY = 655360;
                        laneSprites[0].velX = (((int[][]) gridTable.data)[0][1] >> 16) << 1 << 1;
                        laneSprites[0].velY = (((int[][]) gridTable.data)[0][1] & 0xffff) << 1 << 1;
                        laneSprites[0].visible = true;
                        activeCount = 1;
                    }
                    break;
                case 41:
                    // Step 41 waits until that lane is gone or is rising above the area's middle,
                    // then freezes it in place.
                    if (laneSprites[0].visible && (laneSprites[0].velY >= 0 || laneSprites[0].posY >> 14 >= areaHeight >> 1)) {
                        break;
                    }
                    laneSprites[0].velX = 0;
                    laneSprites[0].velY = 0;
                    GameScreen.showHint(GameScreen.selectString(variant, 5759, 5815, 5875, 5909), (short) 64, (byte) 0, (byte) 42, true);
                    break;
                case 42:
                    if (GameCanvas.keyMask == 64) {
                        // On keyMask 64 the script jumps to step 44 if the lane has already been
                        // removed; otherwise it goes to step 43, which waits in advanceTutorial
                        // for activeCount to reach 0.
                        if (!laneSprites[0].visible) {
                            GameScreen.tutorialStep = 44;
                            GameCanvas.keyMask = 0;
                            break;
                        }
                        GameScreen.showHint(null, (short) -1, (byte) 0, (byte) 43, false);
                    }
                    break;
                case 44:
                    // Step 44 points at the slot to the cursor's right, wrapping 3 to 0, and sets
                    // its sequence to its current one plus 3.
                    int slot = (slotIndex + 1) % 4;
                    slotSprites[slot].setSequence(4 + (slotSprites[slot].currentSeq - 1), false, false);
                    GameScreen.showHint(GameScreen.selectString(variant, 5965, 6005, 6043, 6005), (short) 64, (byte) 2, (byte) 45, true);
                    GameScreen.hintPointerX[0] = slotSprites[slot].posX + offsetX;
                    GameScreen.hintPointerY[0] = slotSprites[slot].posY - 20;
                    break;
                case 45:
                    if (GameCanvas.keyMask == 64) {
                        GameScreen.showHint(GameScreen.selectString(variant, 6081, 6111, 6140, 6170), (short) 64, (byte) 2, (byte) 46, true);
                    }
                    break;
                case 46:
                    if (GameCanvas.keyMask == 64) {
                        GameScreen.showHint(null, (short) -1, (byte) 0, (byte) 0, false);
                    }
            }
        }
        for (int laneIdx = 0; laneIdx < 7; laneIdx++) {
            // Delayed lanes count down while hidden and appear once their timer reaches 0 or less.
            if (!laneSprites[laneIdx].visible && laneTimers[laneIdx] > 0) {
                laneTimers[laneIdx] -= GameState.frameElapsed;
                laneSprites[laneIdx].visible = laneTimers[laneIdx] <= 0;
            }
            if (laneSprites[laneIdx].visible) {
                // Swaying lanes advance along the path at normal speed, and posX swings around
                // lanePos by sin(angle) * 24.
                if (laneSprites[laneIdx].posY < areaHeight - 40 << 14 && (laneSprites[laneIdx].currentSeq == 3 || laneSprites[laneIdx].currentSeq == 11 || laneSprites[laneIdx].currentSeq == 19)) {
                    // Worked example: at the zone's end posY - 884736 is (areaHeight - 94) << 14,
                    // and swayScale times that, shifted right by 7 and then by 14, gives about
                    // 360, one full swing.
                    int swayPhase = swayScale * (laneSprites[laneIdx].posY - 884736) >> 7;
                    int angle = swayPhase >> 14;
                    laneSprites[laneIdx].posY += laneSprites[laneIdx].velY;
                    lanePos[laneIdx] += laneSprites[laneIdx].velX;
                    if (laneSprites[laneIdx].currentSeq == 3) {
                        // Sequence 3 starts half a cycle out of phase with sequences 11 and 19.
                        angle += 180;
                    }
                    laneSprites[laneIdx].posX = lanePos[laneIdx] + MathUtil.sin(angle) * 24;
                } else if (lanePos[laneIdx] == laneSprites[laneIdx].posX) {
                    laneSprites[laneIdx].posY += laneSprites[laneIdx].velY << 1;
                    laneSprites[laneIdx].posX = lanePos[laneIdx] += laneSprites[laneIdx].velX << 1;
                } else if (lanePos[laneIdx] > laneSprites[laneIdx].posX) {
                    laneSprites[laneIdx].posY += laneSprites[laneIdx].velY;
                    lanePos[laneIdx] += laneSprites[laneIdx].velX;
                    laneSprites[laneIdx].posX += 16384 << 1;
                    if (lanePos[laneIdx] < laneSprites[laneIdx].posX) {
                        lanePos[laneIdx] = laneSprites[laneIdx].posX;
                    }
                } else if (lanePos[laneIdx] < laneSprites[laneIdx].posX) {
                    laneSprites[laneIdx].posY += laneSprites[laneIdx].velY;
                    lanePos[laneIdx] += laneSprites[laneIdx].velX;
                    laneSprites[laneIdx].posX -= 16384 << 1;
                    if (lanePos[laneIdx] > laneSprites[laneIdx].posX) {
                        lanePos[laneIdx] = laneSprites[laneIdx].posX;
                    }
                }
                // Reaching the bottom: variant 2 removes the lane; other variants reverse it and
                // step its sequence back by one, for example 7 to 6, for the upward trip.
                if (laneSprites[laneIdx].velY > 0 && laneSprites[laneIdx].posY >= areaHeight << 14) {
                    if (variant == 2) {
                        laneSprites[laneIdx].visible = false;
                        activeCount--;
                    } else {
                        laneSprites[laneIdx].velX = -laneSprites[laneIdx].velX;
                        laneSprites[laneIdx].velY = -laneSprites[laneIdx].velY;
                        laneSprites[laneIdx].setSequence(laneSprites[laneIdx].currentSeq - 1, true, true);
                    }
                } else if (laneSprites[laneIdx].velY < 0 && laneSprites[laneIdx].posY <= 884736) {
                    if (variant != 2 && laneSprites[laneIdx].children[0] != null) {
                        laneSprites[laneIdx].removeChild(0);
                        remainingCount--;
                    }
                    laneSprites[laneIdx].visible = false;
                    activeCount--;
                } else if (cursorState == 2 && cursorSprite.velY < 0 && cursorSprite.overlaps(laneSprites[laneIdx])) {
                    cursorSprite.velY = -cursorSprite.velY;
                    cursorSprite.velX = -cursorSprite.velX;
                    hitEffect.posX = laneSprites[laneIdx].posX >> 14;
                    hitEffect.posY = laneSprites[laneIdx].posY >> 14;
                    hitEffect.setSequence(0, false, true);
                    // The shot takes the lane's bonus child into its own child slot 0, to return
                    // it when it lands back at the slot line.
                    if (variant != 2 && laneSprites[laneIdx].children[0] != null) {
                        cursorSprite.setChild(0, laneSprites[laneIdx].children[0]);
                        laneSprites[laneIdx].children[0] = null;
                    }
                    // In normal play with variants 0, 1 and 3, a descending lane is turned back up
                    // and a rising one continues; variant 2 and the tutorial remove the lane.
                    if (variant != 2 && GameScreen.tutorialStep == 0) {
                        if (laneSprites[laneIdx].velY > 0) {
                            laneSprites[laneIdx].velX = -laneSprites[laneIdx].velX;
                            laneSprites[laneIdx].velY = -laneSprites[laneIdx].velY;
                            laneSprites[laneIdx].setSequence(laneSprites[laneIdx].currentSeq - 1, true, true);
                        }
                    } else {
                        laneSprites[laneIdx].visible = false;
                        activeCount--;
                    }
                } else if (laneSprites[laneIdx].velY > 0 && laneSprites[laneIdx].posY > areaHeight - 40 << 14) {
                    boolean landed = false;
                    int trapIdx;
                    for (trapIdx = 0; !landed && trapIdx < 3; ++trapIdx) {
                        if (trapSprites[trapIdx].overlaps(laneSprites[laneIdx])) {
                            landed = true;
                            if (variant == 2) {
                                // Variant 2 traps count up one sequence per landing, from the base
                                // to base + 2. Reaching it reduces remainingCount once; further
                                // landings change nothing. For variant 2, variant and imageKind
                                // index the same row.
                                int need = columnStartSeq[variant][(trapIdx << 1) + 1] + 2;
                                if (trapSprites[trapIdx].currentSeq < need) {
                                    trapSprites[trapIdx].setSequence(trapSprites[trapIdx].currentSeq + 1, false, false);
                                    if (trapSprites[trapIdx].currentSeq == need) {
                                        remainingCount--;
                                    }
                                }
                            } else if (variant == 0 && trapSprites[trapIdx].currentSeq == 1) {
                                bonusSprites[trapIdx] = new Sprite3((short) 3106);
                                laneSprites[laneIdx].setChild(0, bonusSprites[trapIdx]);
                                laneSprites[laneIdx].playChild(0, 2, false);
                                trapSprites[trapIdx].setSequence(0, false, false);
                            } else if ((variant == 1 || variant == 3) && trapSprites[trapIdx].currentSeq >= 0 && trapSprites[trapIdx].currentSeq <= 3) {
                                bonusSprites[trapIdx] = new Sprite3((short) 3109);
                                laneSprites[laneIdx].setChild(0, bonusSprites[trapIdx]);
                                laneSprites[laneIdx].playChild(0, 5 + trapSprites[trapIdx].currentSeq, false);
                                trapSprites[trapIdx].setSequence(4, false, false);
                            }
                        }
                    }
                    for (trapIdx = 0; !landed && trapIdx < 4; ++trapIdx) {
                        if (slotSprites[trapIdx].overlaps(laneSprites[laneIdx])) {
                            landed = true;
                            // A slot starting at its base sequence fills after three landings,
                            // from base to base + 3, and then sets its bit in fullSlotMask.
                            int need = columnStartSeq[imageKind][trapIdx << 1] + 3;
                            if (slotSprites[trapIdx].currentSeq < need) {
                                slotSprites[trapIdx].setSequence(slotSprites[trapIdx].currentSeq + 1, false, false);
                                if (slotSprites[trapIdx].currentSeq == need) {
                                    fullSlotMask |= 1 << trapIdx;
                                }
                            }
                        }
                    }
                    // Any landing removes a variant 2 lane with a hit effect; other variants
                    // bounce it back up.
                    if (landed) {
                        if (variant == 2) {
                            laneSprites[laneIdx].visible = false;
                            activeCount--;
                            hitEffect.setSequence(0, false, true);
                            hitEffect.posX = laneSprites[laneIdx].posX >> 14;
                            hitEffect.posY = laneSprites[laneIdx].posY >> 14;
                        } else {
                            laneSprites[laneIdx].velY = -laneSprites[laneIdx].velY;
                            laneSprites[laneIdx].velX = -laneSprites[laneIdx].velX;
                            laneSprites[laneIdx].setSequence(laneSprites[laneIdx].currentSeq - 1, true, true);
                        }
                    }
                }
                if (laneSprites[laneIdx].visible) {
                    laneSprites[laneIdx].advance();
                }
            }
        }
        switch (cursorState) {
            case 0:
                // Keys 2, 8 and 4 fire toward launch rows 0, 1 and 2, but only from a slot that is
                // not full; keys 64 and 16 start sliding right and left.
                int dir = -1;
                if (GameCanvas.keyMask == 2) {
                    if ((fullSlotMask >> slotIndex & 1) == 0) {
                        cursorState = 2;
                        dir = 0;
                    }
                } else if (GameCanvas.keyMask == 8) {
                    if ((fullSlotMask >> slotIndex & 1) == 0) {
                        cursorState = 2;
                        dir = 1;
                    }
                } else if (GameCanvas.keyMask == 4) {
                    if ((fullSlotMask >> slotIndex & 1) == 0) {
                        cursorState = 2;
                        dir = 2;
                    }
                } else if (GameCanvas.keyMask == 64) {
                    cursorState = 1;
                    dir = 2;
                } else if (GameCanvas.keyMask == 16) {
                    cursorState = 1;
                    dir = 0;
                }
                // The shot uses this slot's grid column (slotIndex * 2) in the chosen row, negated
                // so it travels upward: 16 times the table vector in the tutorial, 20 times in
                // play.
                if (cursorState == 2) {
                    if (GameScreen.tutorialStep != 0) {
                        cursorSprite.velX = (((int[][]) gridTable.data)[dir][slotIndex << 1] >> 16) * -16;
                        cursorSprite.velY = (((int[][]) gridTable.data)[dir][slotIndex << 1] & 0xffff) * -16;
                    } else {
                        cursorSprite.velX = (((int[][]) gridTable.data)[dir][slotIndex << 1] >> 16) * -20;
                        cursorSprite.velY = (((int[][]) gridTable.data)[dir][slotIndex << 1] & 0xffff) * -20;
                    }
                    cursorSprite.setSequence(3, true, true);
                }
                if (cursorState == 1) {
                    if (dir == 2) {
                        ++slotIndex;
                        // 163840 is 10 << 14, a slide of 10 pixels per frame.
                        cursorSprite.velX = 163840;
                    } else {
                        --slotIndex;
                        cursorSprite.velX = -163840;
                    }
                    cursorSprite.velY = 0;
                    cursorSprite.setSequence(3, true, true);
                }
                break;
            case 1:
                cursorSprite.posX += cursorSprite.velX;
                int slotX = ((slotIndex << 1) + 1) * columnGap << 14;
                // Sliding right from slot 3 gives slotIndex 4, whose target 9 * columnGap lies
                // past the area, so the cursor runs off the right edge and wraps to slot 0 at x 0.
                if (cursorSprite.posX > areaWidth << 14) {
                    slotIndex = 0;
                    cursorSprite.posX = 0;
                } else if (cursorSprite.posX >= columnGap && slotIndex >= 0) {
                    if (cursorSprite.velX > 0 && cursorSprite.posX >= slotX) {
                        // A full slot is passed over by moving the target one slot further in the
                        // same direction.
                        if ((fullSlotMask >> slotIndex & 1) == 0) {
                            cursorState = 0;
                        } else {
                            ++slotIndex;
                        }
                    } else if (cursorSprite.velX < 0 && cursorSprite.posX <= slotX) {
                        if ((fullSlotMask >> slotIndex & 1) == 0) {
                            cursorState = 0;
                        } else {
                            --slotIndex;
                        }
                    }
                } else {
                    // Sliding left from slot 0 gives slotIndex -1, which lands here: the cursor
                    // wraps to slot 3 at the right edge and keeps sliding left toward it.
                    slotIndex = 3;
                    cursorSprite.posX = areaWidth << 14;
                }
                // On arrival the cursor snaps exactly to the slot's x and stops; in the tutorial,
                // each completed move advances the script.
                if (cursorState == 0) {
                    cursorSprite.velX = 0;
                    cursorSprite.velY = 0;
                    cursorSprite.posX = slotX;
                    cursorSprite.setSequence(1, true, true);
                    if (GameScreen.tutorialStep != 0) {
                        advanceTutorial();
                    }
                }
                break;
            case 2:
                cursorSprite.posX += cursorSprite.velX;
                cursorSprite.posY += cursorSprite.velY;
                // A rising shot bounces back down below y 61 (999424 is 61 << 14).
                if (cursorSprite.velY < 0 && cursorSprite.posY < 999424) {
                    cursorSprite.velY = -cursorSprite.velY;
                    cursorSprite.velX = -cursorSprite.velX;
                } else if (cursorSprite.velY > 0 && cursorSprite.posY >= areaHeight - 17 << 14) {
                    cursorState = 0;
                }
                if (cursorState == 0) {
                    cursorSprite.velX = 0;
                    cursorSprite.velY = 0;
                    cursorSprite.posX = ((slotIndex << 1) + 1) * columnGap << 14;
                    cursorSprite.posY = areaHeight - 17 << 14;
                    // A returned bonus is matched to the trap that issued it, the match is
                    // cleared, and that trap is restored.
                    if (cursorSprite.children[0] != null && variant != 2) {
                        for (int t = 0; t < trapSprites.length; t++) {
                            if (bonusSprites[t] == cursorSprite.children[0]) {
                                bonusSprites[t] = null;
                                if (variant == 0 && trapSprites[t].currentSeq == 0) {
                                    trapSprites[t].setSequence(1, false, false);
                                    break;
                                }
                                if ((variant == 1 || variant == 3) && trapSprites[t].currentSeq == 4) {
                                    // Worked example: a trap that was at sequence 2 issued child
                                    // sequence 7, and 7 - 5 puts the trap back at 2.
                                    trapSprites[t].setSequence(0 + (cursorSprite.children[0].currentSeq - 5), false, false);
                                    break;
                                }
                            }
                        }
                        cursorSprite.removeChild(0);
                    }
                    cursorSprite.setSequence(1, true, true);
                    if (GameScreen.tutorialStep != 0) {
                        advanceTutorial();
                    }
                }
        }
        cursorSprite.advance();
        // Clearing keyMask after use means each press is acted on in one frame only.
        GameCanvas.keyMask = 0;
        for (int i = 0; i < slotSprites.length; i++) {
            slotSprites[i].advance();
        }
        for (int i = 0; i < trapSprites.length; i++) {
            trapSprites[i].advance();
        }
        if (!hitEffect.finished) {
            hitEffect.advance();
        }
        // Outside the tutorial, three bonuses carried off or all four slots full (mask 15) set
        // result 1, checked before the timer.
        if (GameScreen.tutorialStep == 0 && (remainingCount <= 0 || fullSlotMask == 15)) {
            GameScreen.instance.miniGameResult = 1;
        } else {
            // Result 2 needs the time to have run out, no lanes in play and the hit effect done.
            if (timeLeft <= 0 && activeCount <= 0 && hitEffect.finished) {
                GameScreen.instance.miniGameResult = 2;
            }
        }
    }

    /**
     * Returns both cache entries and releases every sprite, nulling fields as it goes. The null
     * checks let it run after setup stopped part way.
     */
    public final void releaseResources() {
        if (guardKey19 != SplashCanvas.keyTable[19]) {
            return;
        }
        GameScreen.showHint(null, (short) -1, (byte) 0, (byte) 0, false);
        if (backdrop != null) {
            backdrop = ImageCache.releaseEntry(backdrop.index);
        }
        if (gridTable != null) {
            gridTable = ImageCache.releaseEntry(gridTable.index);
        }
        if (laneSprites != null) {
            for (int i = 0; i < 7; i++) {
                if (laneSprites[i] != null) {
                    laneSprites[i].release();
                    laneSprites[i] = null;
                }
            }
            laneSprites = null;
        }
        if (trapSprites != null) {
            for (int i = 0; i < 3; i++) {
                if (trapSprites[i] != null) {
                    trapSprites[i].release();
                    trapSprites[i] = null;
                }
            }
            trapSprites = null;
        }
        if (slotSprites != null) {
            for (int i = 0; i < 4; i++) {
                if (slotSprites[i] != null) {
                    slotSprites[i].release();
                    slotSprites[i] = null;
                }
            }
            slotSprites = null;
        }
        if (hitEffect != null) {
            hitEffect.release();
            hitEffect = null;
        }
        if (cursorSprite != null) {
            cursorSprite.release();
            cursorSprite = null;
        }
    }

    /**
     * Called when the cursor returns to idle during the tutorial; steps 34-37 reveal hints and
     * prompt for the next key, and steps 38-43 stage lanes to shoot.
     */
    private void advanceTutorial() {
        if (guardKey18 != SplashCanvas.keyTable[18]) {
            return;
        }
        switch (GameScreen.tutorialStep) {
            case 34:
                hintMask |= 2;
                GameScreen.showHint(GameScreen.readString(5574), (short) 8, (byte) 2, (byte) 35, false);
                break;
            case 35:
                hintMask |= 4;
                GameScreen.showHint(GameScreen.readString(5603), (short) 4, (byte) 2, (byte) 36, false);
                break;
            case 36:
                GameScreen.showHint(GameScreen.readString(5634), (short) 16, (byte) 2, (byte) 37, false);
                break;
            case 37:
                GameScreen.showHint(GameScreen.readString(5677), (short) 64, (byte) 2, (byte) 38, false);
                break;
            case 38:
                GameScreen.showHint(GameScreen.selectString(variant, 5701, 5718, 5735, 5718), (short) -1, (byte) 0, (byte) 39, false);
                // Step 38 sets three lanes visible at the launch columns at y 72, 104 and 136,
                // that is (idx + 1) * 32 + 40, and counts them as active.
                for (int idx = 0; idx < 3; idx++) {
                    laneSprites[idx].setSequence(7, true, true);
                    lanePos[idx] = laneSprites[idx].posX = (idx + 1) * cellWidth << 14;
                    laneSprites[idx].posY = laneSprites[idx].attrD = (idx + 1 << 5) + 40 << 14;
                    laneSprites[idx].visible = true;
                }
                activeCount = 3;
                break;
            case 39:
                // Step 39 moves on once all three are gone; in the tutorial a shot that hits a
                // lane removes it.
                if (activeCount <= 0) {
                    GameScreen.showHint(GameScreen.readString(5752), (short) 64, (byte) 2, (byte) 40, true);
                }
                break;
            case 43:
                if (activeCount <= 0) {
                    GameScreen.tutorialStep = 44;
                    GameCanvas.keyMask = 0;
                }
        }
    }

    /**
     * Sets hintsSeen to savedFlags, or to 0, then sets bit 64 in savedFlags and reports whether
     * the two now differ. With skipSeenHints true and savedFlags already 64, both are 64 and it
     * returns false; with false it returns true, since savedFlags is now nonzero.
     */
    public static boolean applyFlag(boolean skipSeenHints) {
        if (guardKey18 != SplashCanvas.keyTable[18]) {
            return false;
        }
        if (skipSeenHints) {
            GameScreen.hintsSeen = GameScreen.savedFlags;
        } else {
            GameScreen.hintsSeen = 0;
        }
        GameScreen.savedFlags |= 64;
        return GameScreen.hintsSeen != GameScreen.savedFlags;
    }
}
