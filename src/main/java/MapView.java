import javax.microedition.lcdui.Graphics;

// The serving game's map: a ground layer of 16x8 cells and the map sprites that stand and walk on it.
//
// The map of side s is the stream entry (type 125) 3089 + s:
//   s8   kind count K
//   K x  s16 definition id (type 4, -1 for none), s8 flags of the kind:
//        1 mirrored by direction, 2 front/back sequence pairs, 4 shown and run only once added
//        by addSprite, 8 raised (its cell is the one 7 pixels above its position)
//        the ground: TileMap.load's block
//   s16  sprite count
//   then the sprites, each read by Sprite.read; its position is in world pixels, its track 0
//        is started when it is loaded.
// Cells are packed as (x << 16) | y; a cell is 16 pixels wide and 8 high.
public final class MapView
{
	// Screen position of the map's right and bottom edges.
	public static short mapRight, mapBottom;

	// Per sprite kind: the definition and the flags.
	public Sprite2[] defs;
	public byte[] flags;
	private Slot2[] handles;

	public Sprite[] sprites;
	public int spriteCount;

	// The sprites that are run and painted.
	private Sprite[] list;
	private int listCount;

	private TileMap ground;

	private Slot2 source;
	private int loaded = -1;

	private int savedX, savedY;

	// Loads one part of the map on each call; returns -1 when the map is loaded.
	public int load(byte side)
	{
		// loaded is -1 until the header is read, then counts the sprites read so far.
		if (this.loaded == -1)
		{
			// The entry is held until the last sprite has been read, then released below.
			this.source = ImageCache.loadEntry((short)(3089 + side), 125);
			DataBuffer stream = (DataBuffer)this.source.data;
			// The header is read from the start, wherever the stream was left.
			stream.seek(0);
			int count = stream.readByte();
			this.defs = new Sprite2[count];
			this.flags = new byte[count];
			this.handles = new Slot2[count];
			for (int i = 0; i < count; i++)
			{
				short id = stream.readShort();
				this.flags[i] = stream.readByte();
				// A kind with id -1 keeps a null definition and handle; release() skips it.
				if (id != -1)
				{
					this.handles[i] = ImageCache.loadEntry(id, 4);
					this.defs[i] = (Sprite2)this.handles[i].data;
				}
			}
			this.ground = TileMap.load(stream);
			this.spriteCount = stream.readShort();
			this.sprites = new Sprite[this.spriteCount];
			// The list has room for every sprite, and active keeps a sprite from being added
			// twice, so addSprite never overflows it.
			this.list = new Sprite[this.spriteCount];
			Sprite.setRenderer(this);
			this.loaded = 0;
			return 0;
		}
		if (this.loaded < this.spriteCount)
		{
			Sprite s = Sprite.read((DataBuffer)this.source.data);
			this.sprites[this.loaded++] = s;
			s.startTrack(0);
			// Kinds with flag 4 stay out of the run list until addSprite is called for them.
			if ((this.flags[s.kind] & 4) == 0)
			{
				addSprite(s);
			}
			return this.loaded;
		}
		// On later calls source is null, and the call only returns -1.
		if (this.source != null)
		{
			ImageCache.releaseEntry(this.source.index);
			this.source = null;
		}
		return -1;
	}

	public int getWidth()
	{
		// 16 pixels per cell column: 10 columns give 160 pixels.
		return this.ground.mapWidth << 4;
	}

	public int getHeight()
	{
		// 8 pixels per cell row: 10 rows give 80 pixels.
		return this.ground.mapHeight << 3;
	}

	// The sprite with the given index in the map data.
	public Sprite findSprite(int id)
	{
		if (id < 0 || id >= this.spriteCount)
		{
			return null;
		}
		return this.sprites[id];
	}

	// Runs and paints the sprite from now on.
	public void addSprite(Sprite s)
	{
		if (!s.active)
		{
			s.active = true;
			this.list[this.listCount++] = s;
		}
	}

	public void update()
	{
		for (int i = 0; i < this.listCount; i++)
		{
			this.list[i].update();
		}
	}

	public void paint(Graphics g)
	{
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		// The clip is saved first and restored after the ground, so the sprites get the caller's
		// clip.
		this.ground.paint(g, mapRight - getWidth(), mapBottom - getHeight(), mapRight, mapBottom, 0, 0);
		g.setClip(clipX, clipY, clipW, clipH);
		// Back to front: by cell row, then column.
		for (int i = 1; i < this.listCount; i++)
		{
			Sprite s = this.list[i];
			int j = i;
			// The sort is stable: sprites in the same cell keep their order.
			while (j > 0 && (s.tileY < this.list[j - 1].tileY || s.tileY == this.list[j - 1].tileY && s.tileX < this.list[j - 1].tileX))
			{
				this.list[j] = this.list[j - 1];
				j--;
			}
			this.list[j] = s;
		}
		// Sprite positions are relative to the map's top-left corner; baseX/baseY point there
		// while painting and are put back after.
		saveState();
		for (int i = 0; i < this.listCount; i++)
		{
			// Tag bit 8 hides a sprite.
			if ((this.list[i].spriteData.tag & 8) == 0)
			{
				this.list[i].paintOnMap(0, 0);
			}
		}
		restoreState();
	}

	// Makes the sprites' posX/posY + Sprite2.baseX/baseY screen positions, as when painting.
	public void saveState()
	{
		this.savedX = Sprite2.baseX;
		this.savedY = Sprite2.baseY;
		Sprite2.baseX = mapRight - getWidth();
		Sprite2.baseY = mapBottom - getHeight();
	}

	public void restoreState()
	{
		Sprite2.baseX = this.savedX;
		Sprite2.baseY = this.savedY;
	}

	// The cell next to (x, y) diagonally.
	public static int diagonalCell(int x, int y, boolean right, boolean up)
	{
		// x is in the high half and y is masked to 16 bits, so up from row 0 gives 0xFFFF.
		// Example: (3, 5), right and up, gives (4 << 16) | 4.
		return ((x + (right ? 1 : -1)) << 16) | ((y + (up ? -1 : 1)) & 0xFFFF);
	}

	// The world pixel where a sprite stands in a cell: centre of its bottom row.
	public int toWorld(int x, int y)
	{
		// Example: cell (2, 3) gives x 40, y 31.
		return (((x << 4) + 8) << 16) | ((y << 3) + 7);
	}

	// The cell holding a world pixel.
	public int toCell(int x, int y)
	{
		// Example: pixel (40, 31) gives cell (2, 3).
		return ((x >> 4) << 16) | ((y >> 3) & 0xFFFF);
	}

	// Cell bookkeeping for partial redraws; the whole map is painted each frame, so none is kept.
	public void placeSprite(int x, int y, short size, boolean raised)
	{
	}

	public void drawSprite(int x, int y, int frame, short size, boolean add, boolean raised, boolean flipX, boolean flipY)
	{
	}

	public void release()
	{
		// Sprites are released before the definitions they were made from.
		for (int i = 0; i < this.spriteCount; i++)
		{
			if (this.sprites[i] != null)
			{
				this.sprites[i].release();
			}
		}
		this.ground.release();
		for (int i = 0; i < this.handles.length; i++)
		{
			if (this.handles[i] != null)
			{
				// The last user of the definition frees its images.
				if (this.handles[i].refCount <= 1)
				{
					this.defs[i].releaseImages();
				}
				ImageCache.releaseEntry(this.handles[i].index);
			}
		}
	}
}
