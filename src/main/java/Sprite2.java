import javax.microedition.lcdui.Image;

public final class Sprite2 {
    public short id;

    public byte bytesPerPixel = 4;

    boolean paletteMode;

    public short[] palette;

    protected byte[] frameFlags;

    public static int baseX;
    public static int baseY;

    public byte[] partCounts;

    public byte flags;

    public byte[] partFlags;

    public short[] partBounds;

    protected byte[][] partData;

    public byte[][] frameData;

    protected short[] cells;

    protected boolean wideIndex = false;

    public static boolean mirrorDefault;

    protected boolean shared;

    private static int cellIndex;
    private static int pixelFlags;
    private static int cellImageX;
    private static int cellImageY;
    private static int cellWidth;
    private static int cellHeight;

    private static byte[] currentFrame;

    private static int frameStart;
    private static int drawY;

    private static int cellOrientation;

    private static boolean flipX;
    private static boolean flipY;
    private static boolean rotated;

    private static Image currentImage;
    protected short[] bounds;
    public short width;
    public short height;
    public Slot2[] images;
    public int[] imageIds;
    private Slot2 cacheHandle;
    private boolean external;

    {
        this.bounds = new short[8];
    }

    public final void advance() {
        if (!this.shared) {
            for (int i = 0; i < this.images.length; ++i) {
                ++this.images[i].refCount;
            }
            if (this.cacheHandle != null)
                ++this.cacheHandle.refCount;
        }
    }

    protected final void releaseParts() {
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

    public Sprite2(DataBuffer buf, short id) {
        int mark = 0;

        this.id = id;
        this.shared = mirrorDefault;
        this.external = buf.readBoolean();

        if (this.external) {
            byte count = buf.readByte();
            this.imageIds = new int[count];
            this.images = new Slot2[count];
            for (int idx = 0; idx < count; ++idx)
                this.imageIds[idx] = buf.readShort();
        } else {
            DataBuffer buf1 = buf;
            int savedPosition = buf.position;
            int entryCount = buf1.readUnsignedShort();
            buf1.position = savedPosition;
            this.images = new Slot2[(byte) entryCount];
            Object placeholder = null;
            mark = buf.position;

            DataBuffer buf2 = buf;
            int entries = buf.readUnsignedShort();
            buf2.seek((buf2.position - buf2.base) + (entries << 2));
            buf2.position = buf2.readInt();
        }

        this.bounds[0] = buf.readShort();
        this.bounds[1] = buf.readShort();
        this.bounds[2] = buf.readShort();
        this.bounds[3] = buf.readShort();
        this.width = (short) (this.bounds[2] - this.bounds[0]);
        this.height = (short) (this.bounds[3] - this.bounds[1]);
        this.bounds[4] = (short) (-this.bounds[0] - this.width);
        this.bounds[5] = (short) (-this.bounds[1] - this.height);
        this.bounds[6] = (short) (-this.bounds[2] + this.width);
        this.bounds[7] = (short) (-this.bounds[3] + this.height);
        this.flags = buf.readByte();

        int cellCount;
        if ((cellCount = buf.readUnsignedShort()) > 254) {
            this.wideIndex = true;
            ++this.bytesPerPixel;
        }

        int cellLen = cellCount * 5;
        this.cells = new short[cellLen];
        for (int j = 0; j < cellLen; ++j)
            this.cells[j] = (short) (buf.readByte() & 255);

        byte mode = buf.readByte();
        int hasFlags = 0;

        int paletteLen;
        if (mode == 0 || mode == 2) {
            hasFlags = 1;
            paletteLen = buf.readByte();
        } else {
            paletteLen = 1;
        }

        this.paletteMode = true;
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
        for (int f = 0; f < frameCount; ++f) {
            if (hasFlags != 0)
                this.frameFlags[f] = buf.readByte();

            byte dataCount = buf.readByte();
            this.frameData[f] = new byte[dataCount * this.bytesPerPixel];
            buf.readFully(this.frameData[f], dataCount * this.bytesPerPixel);
        }

        int partCount = buf.readUnsignedShort();
        this.partCounts = new byte[partCount];
        this.partData = new byte[partCount][];
        this.partFlags = new byte[partCount];
        this.partBounds = new short[partCount << 2];

        for (int p = 0; p < partCount; ++p) {
            byte pc = buf.readByte();
            this.partCounts[p] = pc;
            this.partData[p] = new byte[pc << 1];
            buf.readFully(this.partData[p], pc << 1);
            this.partFlags[p] = buf.readByte();
            int boundBase = p << 2;
            for (int q = 0; q < 4; ++q)
                this.partBounds[boundBase + q] = buf.readShort();
        }

        if (this.external) {
            if (!this.shared) {
                this.cacheHandle = ImageCache.cacheIntArray(this.imageIds);
                for (int p = 0; p < this.images.length; ++p)
                    this.images[p] = ImageCache.pollPooled();
            }
        } else {
            buf.seek(mark);
            for (int p = 0; p < this.images.length; ++p) {
                DataBuffer partBuf = new DataBuffer(buf, p);
                this.images[p] = ImageCache.loadImageStream(partBuf);
            }
        }
    }

    public final void paintFrame(int x, int y, boolean mirrorX,
                                  boolean mirrorY, int frameIndex,
                                  Sprite3[] sprites) {
        currentFrame = this.frameData[frameIndex];

        int spriteIndex = 0;

        for (int p = 0; p < currentFrame.length; p += this.bytesPerPixel) {
            pixelFlags = currentFrame[p] & 255;

            flipX = mirrorX ^ (pixelFlags & 1) != 0;
            flipY = mirrorY ^ (pixelFlags & 2) != 0;

            rotated = (pixelFlags & 4) != 0;

            frameStart = x + baseX;
            drawY = y + baseY;

            if (mirrorX)
                frameStart -= currentFrame[p + 1];
            else
                frameStart += currentFrame[p + 1];

            if (mirrorY)
                drawY -= currentFrame[p + 2];
            else
                drawY += currentFrame[p + 2];

            if (currentFrame[p + 3] == -1) {
                if (sprites != null && spriteIndex < sprites.length
                        && sprites[spriteIndex] != null) {
                    frameStart -= baseX;
                    drawY -= baseY;
                    sprites[spriteIndex].paintAt(frameStart, drawY, flipX, flipY);
                    currentFrame = this.frameData[frameIndex];
                }

                ++spriteIndex;
                continue;
            }

            if (this.wideIndex)
                cellIndex = (currentFrame[p + 3] << 8
                        | currentFrame[p + 3 + 1] & 255) * 5;
            else
                cellIndex = (currentFrame[p + 3] & 255) * 5;

            cellWidth = this.cells[cellIndex + 3];
            cellHeight = this.cells[cellIndex + 4];

            int orientation;

            if (!rotated) {
                frameStart -= flipX ? cellWidth : 0;
                drawY -= flipY ? cellHeight : 0;

                if (drawY > GameCanvas.screenHeight || drawY + cellHeight < 0
                        || frameStart > GameCanvas.screenWidth
                        || frameStart + cellWidth < 0) {
                    continue;
                }

                orientation = !flipX && !flipY ? 0
                        : (flipX && !flipY ? 2 : (!flipX && flipY ? 1 : 3));
                cellOrientation = orientation;
            } else {
                frameStart -= !flipX ? cellHeight : 0;
                drawY -= flipY ? cellWidth : 0;

                if (drawY >= GameCanvas.screenHeight
                        || drawY + cellWidth < 0
                        || frameStart >= GameCanvas.screenWidth
                        || frameStart + cellHeight < 0) {
                    continue;
                }

                if (flipY) {
                    cellOrientation = flipX ? 6 : 7;
                } else {
                    orientation = flipX ? 4 : 5;
                    cellOrientation = orientation;
                }
            }

            if ((currentImage = (Image) this.images[this.cells[cellIndex]].data) == null)
                return;

            cellImageX = this.cells[cellIndex + 1];
            cellImageY = this.cells[cellIndex + 2];

            if (cellOrientation == 0) {
                if (drawY + cellHeight > GameCanvas.screenHeight) {
                    GraphicsUtil.drawImageRegion(currentImage, cellImageX,
                            cellImageY, cellWidth, GameCanvas.screenHeight - drawY,
                            cellOrientation, frameStart, drawY);
                } else if (drawY < 0) {
                    GraphicsUtil.drawImageRegion(currentImage, cellImageX,
                            cellImageY - drawY, cellWidth, cellHeight + drawY,
                            cellOrientation, frameStart, 0);
                } else {
                    GraphicsUtil.drawImageRegion(currentImage, cellImageX,
                            cellImageY, cellWidth, cellHeight,
                            cellOrientation, frameStart, drawY);
                }
            } else {
                GraphicsUtil.drawImageRegion(currentImage, cellImageX, cellImageY,
                        cellWidth, cellHeight, cellOrientation, frameStart, drawY);
            }
        }
    }
}
