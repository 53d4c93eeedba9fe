/*
 * Draws a tiled background through an off-screen buffer that holds a wrapping window of tiles,
 * slightly larger than the view. When the camera moves by a whole buffer width or height or more,
 * the window is repainted in full. Otherwise scroll moves the recorded origin one pixel at a time,
 * repainting a few newly exposed tiles per step. The buffer is then drawn four times at offsets
 * taken modulo its size, so its wrapped contents fill the view. The map itself wraps in both
 * directions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private short imageId;

    private Slot2 imageHandle;

    /**
     * Base-2 log of how many tiles fit across the tile sheet. It splits a tile index into a row
     * and a column.
     */
    private int widthShift;

    /**
     * Tiles are (1 << tileShiftX) pixels wide and (1 << tileShiftY) pixels high.
     */
    private int tileShiftX;
    private int tileShiftY;

    /**
     * Mutable image holding visibleCols × visibleRows tiles. A tile at map cell (c, r) sits in
     * buffer cell (c mod visibleCols, r mod visibleRows).
     */
    private Slot2 buffer;

    private Graphics bufferGraphics;

    private int visibleCols;
    private int visibleRows;

    /**
     * Cleared when the camera has moved too far for incremental scrolling, which forces a full
     * repaint.
     */
    private boolean cacheValid;

    private byte[] tileData;

    public int mapWidth;
    public int mapHeight;

    /**
     * Pixel position the buffer's contents currently stand for. scroll moves it by one pixel at a
     * time.
     */
    private int cacheOriginX;
    private int cacheOriginY;

    /**
     * Centring margins, used when the buffer is narrower or shorter than the view.
     */
    public int offsetX;
    public int offsetY;

    public int originX;
    public int originY;

    /**
     * Together these give the tile size that load uses: 16 pixels wide and 8 pixels high.
     */
    private static int defaultShiftX = 4;
    private static int defaultShiftY = 3;

    /**
     * Any exception during setup is caught, which leaves the remaining fields at their defaults.
     */
    private TileMap(short imageId, int originX, int originY, int shiftX, int shiftY,
                    byte[] tileData, int mapWidth, int viewWidth, int viewHeight) {
        try {
            this.imageId = imageId;
            this.imageHandle = ImageCache.loadEntry(this.imageId, 1);
            this.originY = originY;
            this.originX = originX;
            this.tileShiftX = shiftX;
            this.tileShiftY = shiftY;

            // A sheet 128 pixels wide with 16-pixel tiles holds 8 columns, so widthShift becomes
            // 3.
            int w = ((Image)this.imageHandle.data).getWidth() >> shiftX;
            this.widthShift = 0;
            while (w > 1) {
                ++this.widthShift;
                w >>= 1;
            }

            this.tileData = tileData;
            this.mapWidth = mapWidth;
            this.mapHeight = tileData.length / mapWidth;
            // Rounds the view up to whole tiles and adds two more. A 240-pixel view with 16-pixel
            // tiles gives (240 + 47) >> 4 = 17 columns, then limited to the map width.
            this.visibleCols = (viewWidth + (3 << shiftX) - 1) >> shiftX;
            this.visibleRows = (viewHeight + (3 << shiftY) - 1) >> shiftY;

            if (this.visibleCols > this.mapWidth)
                this.visibleCols = this.mapWidth;
            if (this.visibleRows > this.mapHeight)
                this.visibleRows = this.mapHeight;

            int pixelW = this.visibleCols << this.tileShiftX;
            int pixelH = this.visibleRows << this.tileShiftY;

            this.buffer = ImageCache.createImage(pixelW, pixelH);
            this.bufferGraphics = ((Image)this.buffer.data).getGraphics();

            // A buffer of 17 × 16 = 272 pixels inside a 300-pixel view gives offsetX 14.
            if (pixelW < viewWidth)
                this.offsetX = (viewWidth - pixelW) >> 1;

            if (pixelH < viewHeight)
                this.offsetY = (viewHeight - pixelH) >> 1;
        } catch (Exception e1) {
        }
    }

    /**
     * Reads the image id, map width, map height and origin, then width × height tile bytes.
     * Returns null on any exception.
     */
    public static TileMap load(DataBuffer buf) {
        try {
            short imageId = buf.readShort();
            short mapWidth = buf.readShort();
            short mapHeight = buf.readShort();
            short originX = buf.readShort();
            short originY = buf.readShort();

            byte[] tiles = new byte[mapWidth * mapHeight];
            buf.readFully(tiles, tiles.length);

            return new TileMap(imageId, originX, originY,
                    defaultShiftX, defaultShiftY, tiles, mapWidth,
                    GameCanvas.screenWidth, GameCanvas.screenHeight);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Releases only the tile sheet; the buffer is kept.
     */
    public final void releaseImage() {
        if (this.imageHandle != null) {
            ImageCache.releaseEntry(this.imageHandle.index);
            this.imageHandle = null;
        }
    }

    public final void clearData() {
        this.tileData = null;
    }

    /**
     * Releases both the tile sheet and the buffer. Calling it a second time does nothing, because
     * each handle is nulled.
     */
    public final void release() {
        if (this.imageHandle != null) {
            ImageCache.releaseEntry(this.imageHandle.index);
            this.imageHandle = null;
        }

        if (this.buffer != null) {
            ImageCache.releaseEntry(this.buffer.index);
            this.buffer = null;
        }
    }

    /**
     * Draws the view at (x, y), clipped to clipW × clipH from the top-left. camX and camY give the
     * camera position in map pixels.
     */
    public final void paint(Graphics graphics, int x, int y, int clipW, int clipH,
                            int camX, int camY) {
        if (clipH < 0)
            clipH = 0;

        int viewPixelW = this.visibleCols << this.tileShiftX;
        int viewPixelH = this.visibleRows << this.tileShiftY;

        graphics.setClip(0, 0, clipW, clipH);

        // When the view or screen is wider than the buffer, the centring offset replaces x.
        if (clipW > viewPixelW || GameCanvas.screenWidth > viewPixelW)
            x = this.offsetX;

        if (clipH > viewPixelH || GameCanvas.screenHeight > viewPixelH)
            y = this.offsetY;

        // A camera move of at least one buffer width or height forces a full repaint.
        int dx = camX - this.cacheOriginX;
        int dy = camY - this.cacheOriginY;
        if (dx < 0)
            dx = -dx;
        if (dy < 0)
            dy = -dy;

        if (dx >= viewPixelW || dy >= viewPixelH)
            this.cacheValid = false;

        int startTx;
        int startTy;

        // The repaint starts one tile before the camera's tile, so the buffer holds a one-tile
        // margin on the leading side.
        if (!this.cacheValid) {
            startTx = camX >> this.tileShiftX;
            startTy = camY >> this.tileShiftY;
            this.cacheOriginX = startTx << this.tileShiftX;
            this.cacheOriginY = startTy << this.tileShiftY;

            startTx -= 1;
            startTy -= 1;

            for (int line = 0; line < this.visibleRows; ++line)
                for (int col = 0; col < this.visibleCols; ++col)
                    paintTile(col + startTx, line + startTy);

            this.cacheValid = true;
        }

        // Each scroll call moves the origin by one pixel, so a move of N pixels costs N calls.
        while (camX < this.cacheOriginX)
            scroll(-1, 0);
        while (camX > this.cacheOriginX)
            scroll(1, 0);
        while (camY < this.cacheOriginY)
            scroll(0, -1);
        while (camY > this.cacheOriginY)
            scroll(0, 1);

        // The camera position within the wrapped buffer. With viewPixelW 272 and camX 300, modX is
        // 28, so the copies are drawn at x − 28 and x + 244.
        int modX;
        if ((modX = camX % viewPixelW) < 0)
            modX += viewPixelW;

        int modY;
        if ((modY = camY % viewPixelH) < 0)
            modY += viewPixelH;

        int drawX = x - modX;
        int drawY = y - modY;

        // Four copies cover the case where the visible area spans the buffer's wrap point on both
        // axes.
        GraphicsUtil.drawHandle(this.buffer, drawX, drawY);
        GraphicsUtil.drawHandle(this.buffer, drawX + viewPixelW, drawY);
        GraphicsUtil.drawHandle(this.buffer, drawX, drawY + viewPixelH);
        GraphicsUtil.drawHandle(this.buffer, drawX + viewPixelW, drawY + viewPixelH);
    }

    /**
     * Paints map cell (col, row) into its buffer cell. Negative or oversized values wrap on both
     * the buffer and the map.
     */
    private void paintTile(int col, int row) {
        int localX;
        if ((localX = col % this.visibleCols) < 0)
            localX += this.visibleCols;
        int localY;
        if ((localY = row % this.visibleRows) < 0)
            localY += this.visibleRows;

        int px = localX << this.tileShiftX;
        int py = localY << this.tileShiftY;

        int tx;
        if ((tx = col % this.mapWidth) < 0)
            tx += this.mapWidth;
        int ty;
        if ((ty = row % this.mapHeight) < 0)
            ty += this.mapHeight;

        byte tile;
        // The high bit of the tile byte selects transform 2 instead of 0 in drawRegion, and the
        // low seven bits give the sheet index.
        int flipBits = ((tile = this.tileData[ty * this.mapWidth + tx]) & 128) != 0 ? 2 : 0;

        int index;
        // With widthShift 3, index 19 gives sheet row 2 and column 3. With 16×8 tiles the source
        // is at (48, 16).
        int sheetRow = (index = tile & 127) >> this.widthShift;
        int sheetCol = index - (sheetRow << this.widthShift);

        this.bufferGraphics.drawRegion((Image)this.imageHandle.data,
                sheetCol << this.tileShiftX, sheetRow << this.tileShiftY,
                1 << this.tileShiftX, 1 << this.tileShiftY,
                flipBits, px, py, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Moves the origin one pixel along a single axis and repaints part of the strip that enters.
     * dx takes priority over dy. Negative moves happen before the tile work and positive moves
     * after it.
     */
    private void scroll(int dx, int dy) {
        if (dx < 0) {
            --this.cacheOriginX;
        } else if (dy < 0) {
            --this.cacheOriginY;
        }

        int cellX = this.cacheOriginX >> this.tileShiftX;
        int cellY = this.cacheOriginY >> this.tileShiftY;
        int fracX = this.cacheOriginX - (cellX << this.tileShiftX);
        int fracY = this.cacheOriginY - (cellY << this.tileShiftY);

        int leftCol;
        int rightCol = (leftCol = cellX - 1) + this.visibleCols;
        int topRow;
        int bottomRow = (topRow = cellY - 1) + this.visibleRows;
        // Spreads the repainting of a strip across the pixel steps of one tile. With 17 columns
        // and 8-pixel tiles, fracY 0 repaints columns cellX to cellX + 1, and fracY 7 repaints
        // cellX + 14 to cellX + 15.
        int colStart = cellX + ((this.visibleCols - 1) * fracY >> this.tileShiftY);
        int colEnd = cellX + ((this.visibleCols - 1) * (fracY + 1) >> this.tileShiftY);
        int rowStart = cellY + ((this.visibleRows - 1) * fracX >> this.tileShiftX);
        int rowEnd = cellY + ((this.visibleRows - 1) * (fracX + 1) >> this.tileShiftX);

        if (dx != 0) {
            // On the last pixel step of a tile, corner tiles outside the spread range are also
            // painted.
            int edge = fracX + 1 >> this.tileShiftX != 0 ? 1 : 0;
            if (dx > 0) {
                for (int line = rowStart; line < rowEnd; ++line)
                    paintTile(rightCol, line);

                if (edge != 0) {
                    paintTile(rightCol, topRow);
                    if (colStart > cellX)
                        paintTile(colStart, bottomRow);
                }
            } else {
                for (int line = rowStart; line < rowEnd; ++line)
                    paintTile(leftCol, line);

                if (edge != 0) {
                    paintTile(colStart, topRow);
                    if (colStart > cellX)
                        paintTile(cellX, bottomRow);
                }
            }
        } else {
            int edge = fracY + 1 >> this.tileShiftY != 0 ? 1 : 0;
            if (dy > 0) {
                for (int line = colStart; line < colEnd; ++line)
                    paintTile(line, bottomRow);

                if (edge != 0) {
                    paintTile(leftCol, bottomRow);
                    if (rowStart > cellY)
                        paintTile(rightCol, rowStart);
                }
            } else {
                for (int line = colStart; line < colEnd; ++line)
                    paintTile(line, topRow);

                if (edge != 0) {
                    paintTile(leftCol, rowStart);
                    if (rowStart > cellY)
                        paintTile(rightCol, cellY);
                }
            }
        }

        // Positive moves are applied after painting, so the tiles are chosen from the origin
        // before the step.
        if (dx > 0)
            ++this.cacheOriginX;
        else if (dy > 0)
            ++this.cacheOriginY;
    }
}
