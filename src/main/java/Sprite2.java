/*
 * Loads a sprite from a DataBuffer and paints its frames as lists of cell placements. Each frame
 * entry holds flags, an x offset, a y offset and a cell index; each cell names a source image, a
 * position in it and a size. Painting works out each entry's mirror and rotation, skips cells
 * wholly off screen, and passes the rest to GraphicsUtil.drawImageRegion as orientation 0–7. An
 * entry whose index byte is −1 paints the next child Sprite3 instead. Image slots are either
 * loaded from the buffer or taken from ImageCache, and are kept alive through refCount and
 * released through ImageCache.
 */
import javax.microedition.lcdui.Image;

public final class Sprite2 {
    public short id;

    /**
     * Bytes per frame entry: 4, or 5 when cell indices take two bytes.
     */
    public byte entrySize = 4;

    /**
     * Set false by the constructor when the mode byte is 2 or 3.
     */
    boolean paletteMode;

    public short[] palette;

    protected byte[] frameFlags;

    /**
     * Added to every cell position drawn by any sprite. It is removed again before a child is
     * painted.
     */
    public static int baseX;
    public static int baseY;

    public byte[] sequenceLengths;

    public byte flags;

    public byte[] sequenceFlags;

    /**
     * Four shorts per sequence, stored at sequence index × 4.
     */
    public short[] sequenceBounds;

    protected byte[][] sequenceData;

    public byte[][] frameData;

    /**
     * Five unsigned values per cell: image index, source x, source y, width and height.
     */
    protected short[] cells;

    /**
     * Set when the cell count exceeds 254. Entry indices then take two bytes, with the high byte
     * first.
     */
    protected boolean wideIndex = false;

    public static boolean sharedDefault;

    /**
     * Copied from sharedDefault at construction. It decides how images are obtained, retained and
     * released.
     */
    protected boolean shared;

    /**
     * Scratch state shared by all instances during paintFrame. A nested paint can change it, which
     * is why currentFrame is reloaded after each child.
     */
    private static int cellIndex;
    private static int entryFlags;
    private static int cellImageX;
    private static int cellImageY;
    private static int cellWidth;
    private static int cellHeight;

    private static byte[] currentFrame;

    private static int drawX;
    private static int drawY;

    private static int cellOrientation;

    private static boolean flipX;
    private static boolean flipY;
    private static boolean rotated;

    private static Image currentImage;
    /**
     * Slots 0–3 hold the box as read; slots 4–7 hold the same box negated on both axes.
     */
    protected short[] bounds;
    public short width;
    public short height;
    public Slot2[] images;
    public int[] imageIds;
    /**
     * ImageCache entry for imageIds, created only for external sprites that are not shared.
     */
    private Slot2 cacheHandle;
    private boolean external;

    {
        this.bounds = new short[8];
    }

    /**
     * Adds one reference to each image slot and to the id cache entry, but only for sprites that
     * are not shared.
     */
    public final void retainImages() {
        if (!this.shared) {
            for (int i = 0; i < this.images.length; ++i) {
                ++this.images[i].refCount;
            }
            if (this.cacheHandle != null)
                ++this.cacheHandle.refCount;
        }
    }

    /**
     * Shared sprites release each image slot in reverse order and null it out. Other sprites
     * release only the id cache entry.
     */
    protected final void releaseImages() {
        if (this.shared) {
            for (int i = this.images.length - 1; i >= 0; --i) {
                if (this.images[i] != null) {
                    ImageCache.releaseEntry(this.images[i].index);
                    this.images[i] = null;
                }
            }
        } else if (this.cacheHandle != null) {
            ImageCache.releaseEntry(this.cacheHandle.index);
        }
    }

    /**
     * Reads, in order: the external flag and image ids (or an image table), four bounds shorts,
     * flags, cells, mode and palette, frames, and sequences. It then obtains the images. Field
     * order here must match the data written into the buffer.
     */
    public Sprite2(DataBuffer buf, short id) {
        int mark = 0;

        this.id = id;
        this.shared = sharedDefault;
        this.external = buf.readBoolean();

        if (this.external) {
            byte count = buf.readByte();
            this.imageIds = new int[count];
            this.images = new Slot2[count];
            for (int idx = 0; idx < count; ++idx)
                this.imageIds[idx] = buf.readShort();
        } else {
            // Peeks at the entry count without consuming it. The image array is sized from the low
            // byte of that count.
            int savedPosition = buf.position;
            int entryCount = buf.readUnsignedShort();
            buf.position = savedPosition;
            this.images = new Slot2[(byte) entryCount];
            mark = buf.position;

            // Skips four bytes per table entry, then reads an int and jumps to that position to
            // continue with the sprite data.
            int entries = buf.readUnsignedShort();
            buf.seek((buf.position - buf.base) + (entries << 2));
            buf.position = buf.readInt();
        }

        // The width is bounds[2] − bounds[0] and the height is bounds[3] − bounds[1].
        this.bounds[0] = buf.readShort();
        this.bounds[1] = buf.readShort();
        this.bounds[2] = buf.readShort();
        this.bounds[3] = buf.readShort();
        this.width = (short) (this.bounds[2] - this.bounds[0]);
        this.height = (short) (this.bounds[3] - this.bounds[1]);
        // For bounds (−8, −16, 8, 0), the width and height are both 16, and slots 4–7 become (−8,
        // 0, 8, 16).
        this.bounds[4] = (short) (-this.bounds[0] - this.width);
        this.bounds[5] = (short) (-this.bounds[1] - this.height);
        this.bounds[6] = (short) (-this.bounds[2] + this.width);
        this.bounds[7] = (short) (-this.bounds[3] + this.height);
        this.flags = buf.readByte();

        int cellCount;
        // A count of 255 or more switches to two-byte indices and grows entrySize to 5.
        if ((cellCount = buf.readUnsignedShort()) > 254) {
            this.wideIndex = true;
            ++this.entrySize;
        }

        // Each cell is stored as five unsigned bytes, so no cell value exceeds 255.
        int cellLen = cellCount * 5;
        this.cells = new short[cellLen];
        for (int j = 0; j < cellLen; ++j)
            this.cells[j] = (short) (buf.readByte() & 255);

        byte mode = buf.readByte();
        int hasFlags = 0;

        int paletteLen;
        // Modes 0 and 2 carry a palette length byte and a flags byte before each frame. Other
        // modes use a length of 1.
        if (mode == 0 || mode == 2) {
            hasFlags = 1;
            paletteLen = buf.readByte();
        } else {
            paletteLen = 1;
        }

        this.paletteMode = true;
        // Modes 2 and 3 read four shorts per palette step. Mode 2 with a length byte of 3 reads 12
        // shorts.
        if (mode == 3 || mode == 2) {
            paletteLen <<= 2;
            this.paletteMode = false;
        }

        this.palette = new short[paletteLen];
        for (int p = 0; p < paletteLen; ++p)
            this.palette[p] = buf.readShort();

        int frameCount = buf.readUnsignedShort();
        this.frameFlags = new byte[frameCount];
        this.frameData = new byte[frameCount][];
        // Each frame stores its entry count, followed by count × entrySize bytes of entries.
        for (int f = 0; f < frameCount; ++f) {
            if (hasFlags != 0)
                this.frameFlags[f] = buf.readByte();

            byte dataCount = buf.readByte();
            this.frameData[f] = new byte[dataCount * this.entrySize];
            buf.readFully(this.frameData[f], dataCount * this.entrySize);
        }

        int sequenceCount = buf.readUnsignedShort();
        this.sequenceLengths = new byte[sequenceCount];
        this.sequenceData = new byte[sequenceCount][];
        this.sequenceFlags = new byte[sequenceCount];
        this.sequenceBounds = new short[sequenceCount << 2];

        // Each sequence stores its length, two bytes per step, a flags byte and four bound shorts.
        for (int p = 0; p < sequenceCount; ++p) {
            byte sequenceLength = buf.readByte();
            this.sequenceLengths[p] = sequenceLength;
            this.sequenceData[p] = new byte[sequenceLength << 1];
            buf.readFully(this.sequenceData[p], sequenceLength << 1);
            this.sequenceFlags[p] = buf.readByte();
            int boundBase = p << 2;
            for (int q = 0; q < 4; ++q)
                this.sequenceBounds[boundBase + q] = buf.readShort();
        }

        // External sprites that are shared leave every image slot null here.
        if (this.external) {
            if (!this.shared) {
                this.cacheHandle = ImageCache.cacheIntArray(this.imageIds);
                for (int p = 0; p < this.images.length; ++p)
                    this.images[p] = ImageCache.pollPooled();
            }
        } else {
            // Returns to the image table position saved earlier and loads one image per table
            // part.
            buf.seek(mark);
            for (int p = 0; p < this.images.length; ++p) {
                DataBuffer partBuf = new DataBuffer(buf, p);
                this.images[p] = ImageCache.loadImageStream(partBuf);
            }
        }
    }

    /**
     * Paints every entry of frame frameIndex with (x, y) as its origin. mirrorX and mirrorY mirror
     * both the offsets and each cell's flip. children supply the parts for entries whose index
     * byte is −1, taken in order of appearance.
     */
    public final void paintFrame(int x, int y, boolean mirrorX,
                                  boolean mirrorY, int frameIndex,
                                  Sprite3[] children) {
        currentFrame = this.frameData[frameIndex];

        int childIndex = 0;

        // Bit 1 of an entry's flags flips it in x, bit 2 flips it in y, and bit 4 rotates it. The
        // frame-level mirror flags toggle the per-entry flips.
        for (int p = 0; p < currentFrame.length; p += this.entrySize) {
            entryFlags = currentFrame[p] & 255;

            flipX = mirrorX ^ (entryFlags & 1) != 0;
            flipY = mirrorY ^ (entryFlags & 2) != 0;

            rotated = (entryFlags & 4) != 0;

            drawX = x + baseX;
            drawY = y + baseY;

            // Offsets are signed bytes, and they are subtracted when the whole frame is mirrored.
            if (mirrorX)
                drawX -= currentFrame[p + 1];
            else
                drawX += currentFrame[p + 1];

            if (mirrorY)
                drawY -= currentFrame[p + 2];
            else
                drawY += currentFrame[p + 2];

            // A missing child still advances childIndex, so later children keep their positions in
            // the frame.
            if (currentFrame[p + 3] == -1) {
                if (children != null && childIndex < children.length
                        && children[childIndex] != null) {
                    drawX -= baseX;
                    drawY -= baseY;
                    children[childIndex].paintAt(drawX, drawY, flipX, flipY);
                    // Reloads the static frame in case the child's paint replaced it.
                    currentFrame = this.frameData[frameIndex];
                }

                ++childIndex;
                continue;
            }

            // The index is multiplied by 5 to reach the cell's first value in cells.
            if (this.wideIndex)
                cellIndex = (currentFrame[p + 3] << 8
                        | currentFrame[p + 3 + 1] & 255) * 5;
            else
                cellIndex = (currentFrame[p + 3] & 255) * 5;

            cellWidth = this.cells[cellIndex + 3];
            cellHeight = this.cells[cellIndex + 4];

            // An unrotated cell flipped in x is drawn from its right edge, so its width is
            // subtracted. A cell that lies wholly beyond any screen edge is skipped.
            if (!rotated) {
                drawX -= flipX ? cellWidth : 0;
                drawY -= flipY ? cellHeight : 0;

                if (drawY > GameCanvas.screenHeight || drawY + cellHeight < 0
                        || drawX > GameCanvas.screenWidth
                        || drawX + cellWidth < 0) {
                    continue;
                }

                // No flip gives 0, x flip gives 2, y flip gives 1, and both give 3.
                cellOrientation = !flipX && !flipY ? 0
                        : (flipX && !flipY ? 2 : (!flipX && flipY ? 1 : 3));
            } else {
                // A rotated cell occupies cellHeight columns by cellWidth rows, so the shifts use
                // the swapped sizes.
                drawX -= !flipX ? cellHeight : 0;
                drawY -= flipY ? cellWidth : 0;

                if (drawY >= GameCanvas.screenHeight
                        || drawY + cellWidth < 0
                        || drawX >= GameCanvas.screenWidth
                        || drawX + cellHeight < 0) {
                    continue;
                }

                // Flips in both axes give 6, y only gives 7, x only gives 4, and neither gives 5.
                if (flipY) {
                    cellOrientation = flipX ? 6 : 7;
                } else {
                    cellOrientation = flipX ? 4 : 5;
                }
            }

            // A cell whose image slot holds no Image ends painting of the whole frame.
            if ((currentImage = (Image) this.images[this.cells[cellIndex]].data) == null)
                return;

            cellImageX = this.cells[cellIndex + 1];
            cellImageY = this.cells[cellIndex + 2];

            // Only unrotated, unflipped cells are trimmed to the screen's height. With drawY −5,
            // cellHeight 20 and source y 32, the draw uses source y 37 and height 15 at screen y
            // 0.
            if (cellOrientation == 0) {
                if (drawY + cellHeight > GameCanvas.screenHeight) {
                    GraphicsUtil.drawImageRegion(currentImage, cellImageX,
                            cellImageY, cellWidth, GameCanvas.screenHeight - drawY,
                            cellOrientation, drawX, drawY);
                } else if (drawY < 0) {
                    GraphicsUtil.drawImageRegion(currentImage, cellImageX,
                            cellImageY - drawY, cellWidth, cellHeight + drawY,
                            cellOrientation, drawX, 0);
                } else {
                    GraphicsUtil.drawImageRegion(currentImage, cellImageX,
                            cellImageY, cellWidth, cellHeight,
                            cellOrientation, drawX, drawY);
                }
            } else {
                GraphicsUtil.drawImageRegion(currentImage, cellImageX, cellImageY,
                        cellWidth, cellHeight, cellOrientation, drawX, drawY);
            }
        }
    }
}
