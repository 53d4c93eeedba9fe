// An animated map sprite that can follow a path of tiles.
public final class Sprite extends Sprite3
{
	public byte kind;

	public short sizeIndex;
	public int animIndex;
	public int linkIndex;
	public int groupIndex;
	public int eventIndex;

	public Frame spriteData;
	public Frame motionData;

	// The tile in which this sprite currently is.
	public int tileX, tileY;
	// Fixed point position of the sprite.
	public int posX2, posY2;
	// The fixed point y coordinate used to find the sprite's tile.
	public int groundY;

	// While this is true, the sprite moves towards its reset position.
	boolean moving;
	private int resetX, resetY;

	// When set, the animation is reset on the next update.
	boolean resetRequested;

	// True while the sprite is placed in the renderer.
	public boolean updated;
	// When set, the sprite is removed and re-added to the renderer on each update.
	boolean dirty = true;
	// Set when the sprite was moved back to its reset position during this update.
	boolean pendingReset;

	public boolean mirrored2;

	byte loopMode;

	public int frame;
	private byte trackCount;
	private ByteRecord[] tracks;

	boolean active = false;
	private boolean visible2 = true;

	public Controller machine = new Controller(this);

	private byte moveFlags;

	private int[][] path;
	// Index of the next point in the path.
	private int trackStep;

	static Sprite read(DataBuffer buffer)
	{
		final byte TYPE = buffer.readByte();
		return new Sprite(buffer, TYPE);
	}

	private Sprite(DataBuffer stream, byte id)
	{
		super(mapRenderer.defs[id]);
		this.frame = -1;
		this.animIndex = -1;
		this.linkIndex = -1;
		this.groupIndex = -1;
		this.eventIndex = -1;
		this.kind = id;
		this.useMirror = (mapRenderer.flags[this.kind] & 1) != 0;
		this.allowAlt = (mapRenderer.flags[this.kind] & 2) != 0;
		this.mirrored2 = (mapRenderer.flags[this.kind] & 8) != 0;

		this.sizeIndex = stream.readShort();
		//Read position.
		this.setPosition(stream.readShort() << 8, stream.readShort() << 8);

		this.loopMode = stream.readByte();

		Frame data = new Frame();
		data.decodeOp(stream, (byte)0x04);
		this.spriteData = data;

		// Load sprite movement data, only kind 2 has it.
		Frame values = new Frame();
		if (kind == 2)
		{
			values.values = new int[2];
			values.decodeOp(stream, (byte)0);
			values.decodeOp(stream, (byte)5);
		}
		this.motionData = values;

		// Read the tracks.
		this.trackCount = stream.readByte();
		this.tracks = new ByteRecord[this.trackCount];
		for (int i = 0; i < this.trackCount; i++)
		{
			this.tracks[i] = new ByteRecord(stream);
		}
		// Skip an unused byte.
		stream.readByte();

		if ((this.spriteData.tag & 2) != 0)
		{
			this.mirrored = true;
		}
		else
		{
			this.mirrored = false;
		}
		this.machine.mode = 0;
	}

	public final void setAnimation(int pattern, boolean forceReset)
	{
		if ((mapRenderer.flags[kind] & 2) != 0)
		{
			if ((pattern & 1) != 0)
			{
				facingRight = false;
			}
			else
			{
				facingRight = true;
			}
		}
		removeFromRenderer();
		setSequence(pattern, forceReset, true);
		addToRenderer();
	}

	// Selects a track and starts its animation if it has one.
	public final void getFrameIndex(int index)
	{
		this.frame = index;
		ByteRecord track = this.tracks[this.frame];
		if (track.kind != -1)
		{
			setAnimation(track.kind, true);
		}
	}

	// The map renderer shared by all sprites.
	private static MapView mapRenderer;
	static void setRenderer(MapView self)
	{
		mapRenderer = self;
	}

	final void resetFrame()
	{
		if (!this.visible2)
		{
			return;
		}
		setSequence(0, true, false);
	}

	// Sets the sprite's position and remembers it as the reset position.
	private void setPosition(int xPos, int yPos)
	{
		this.posX2 = xPos;
		this.groundY = yPos;
		this.posY2 = this.groundY;
		// Raised sprites find their tile 7 pixels higher.
		if (this.mirrored2)
		{
			this.groundY -= (7 << 8);
		}
		this.resetX = xPos;
		this.resetY = yPos;
		this.moving = false;
		this.attrA = this.attrB = 0;

		updateTile();
	}

	private void resetPosition()
	{
		pendingReset = true;
		// Reset the animation on this update.
		resetRequested = true;
		setPosition(this.resetX, this.resetY);
	}

	// Moves the sprite, runs its controller and advances its animation.
	public final void releaseSlots()
	{
		if (!this.active)
		{
			return;
		}

		// Remove the sprite from the renderer before moving it.
		if (dirty)
		{
			removeFromRenderer();
		}

		// Turn off.
		this.updated = false;

		this.pendingReset = false;

		this.attrB = (this.attrB + this.attrD);
		this.posX2 = (this.posX2 + this.attrA);
		this.posY2 = posY2 + this.attrB + this.attrC;
		this.groundY = (this.groundY + this.attrC);

		// Stop once the target position is passed.
		if (this.moving)
		{
			if ((this.moveFlags & (1 << 1)) != 0)
			{
				// Moving right.
				if (this.posX2 >= this.resetX)
				{
					resetPosition();
				}
			}
			else if ((this.moveFlags & (1 << 0)) != 0)
			{
				// Moving left.
				if (this.posX2 <= this.resetX)
				{
					resetPosition();
				}
			}
			else if ((this.moveFlags & (1 << 2)) != 0)
			{
				// Moving up.
				if (this.posY2 <= this.resetY)
				{
					resetPosition();
				}
			}
			else if ((this.moveFlags & (1 << 3)) != 0)
			{
				// Moving down.
				if (this.posY2 >= this.resetY)
				{
					resetPosition();
				}
			}
		}

		// Update states.
		Controller machine = this.machine;
		switch (machine.mode)
		{
			// Pathing controller.
			case 1:
				Sprite target = machine.target;
				if (!target.moving)
				{
					// Still on route?
					if (target.trackStep < target.path.length)
					{
						int[] p = target.path[target.trackStep];
						boolean Xdiff = target.tileX < p[0];
						boolean Ydiff = target.tileY > p[1];
						// Store the flags for moving.
						byte flags = (byte)((Xdiff ? (1 << 1) : (1 << 0)) | (Ydiff ? (1 << 2) : (1 << 3)));
						Controller route = target.machine;
						route.target.moveFlags = flags;
						// Face the right direction (for reversible sprites).
						route.target.mirrored = (flags & (1 << 1)) != 0;
						// Face the right direction (for non reversible sprites).
						route.target.facingRight = (flags & (1 << 2)) != 0;
						if (route.target.currentSeq < 6 && route.target.currentSeq > 5){
							route.target.setSequenceEx(2, true, false, true);
						}else{
							route.target.setSequenceEx(6, true, false, true);
						}
						Sprite target2 = route.target;
						boolean mirrored = target2.mirrored;
						boolean facingRight = target2.facingRight;
						int offset = MapView.encodeCell(target2.tileX, target2.tileY, mirrored, facingRight);
						int posX = offset >> 16;
						int posY = offset & 0xFFFF;
						// Place the sprite on the next cell if it has a frame.
						if (target2.getCurrentFrame() != -1)
						{
							mapRenderer.placeSprite(posX, posY, target2.sizeIndex, target2.mirrored2);
						}
						// The world position of the next cell is the new target.
						int coords = mapRenderer.toWorld(offset >> 16, offset & 0xFFFF);
						target2.resetX = (coords >> 16 << 8);
						target2.resetY = ((coords & 0xFFFF) << 8);
						// Now move.
						target2.attrA = mirrored ? (2 << 8) : -(2 << 8);
						target2.attrB = facingRight ? -(1 << 8) : (1 << 8);
						route.target.moving = true;
						route.target.resetRequested = false;
						target.trackStep++;
					}
					else
					{
						// Travel is complete.
						target.machine.mode = target.machine.flag;
						target.path = null;
					}
				}
				break;

			case 2:
				if (machine.target.currentSeq < 6 && machine.target.currentSeq > 5){
					machine.target.setSequenceEx(0, true, false, true);
				}else{
					machine.target.setSequenceEx(4, true, false, true);
				}
				machine.target.resetPosition();
				machine.target.resetRequested = false;
				machine.mode = 0;
				break;
		}

		if (this.resetRequested)
		{
			resetFrame();
			this.resetRequested = false;
		}

		if (dirty)
		{
			updateTile();
		}
		// Get the next sprite's frame.
		advance();
		// Activate.
		this.updated = true;
		// Put the sprite back into the renderer.
		if (dirty)
		{
			addToRenderer();
		}
	}

	public final void setOffset(int windowX, int windowY)
	{
		this.posX = (this.posX2 >> 8) - windowX;
		this.posY = (this.posY2 >> 8) - windowY;
		paint((this.spriteData.tag & 4) != 0);
	}

	private void updateTile()
	{
		// Find the tile that the sprite is in.
		int offset = mapRenderer.toPacked(this.posX2 >> 8, this.groundY >> 8);
		this.tileX = (offset >> 16);
		this.tileY = (offset & 0xFFFF);
	}

	private void removeFromRenderer()
	{
		if (!this.updated)
			return;
		if (this.currentSeq != -1)
		{
			boolean isFront = (this.spriteData.tag & 4) != 0;
			boolean fixDynamic = useMirror ? this.mirrored : false;
			mapRenderer.drawSprite(this.tileX, this.tileY, getCurrentFrame(), this.sizeIndex, false, this.mirrored2, fixDynamic, isFront);
		}
	}

	private void addToRenderer()
	{
		if (!this.updated)
			return;
		boolean fixDynamic = useMirror ? this.mirrored : false;
		boolean isFront = (this.spriteData.tag & 4) != 0;
		mapRenderer.drawSprite(this.tileX, this.tileY, getCurrentFrame(), this.sizeIndex, true, this.mirrored2, fixDynamic, isFront);
	}

	protected final void setPath(int[][] coords)
	{
		this.path = coords;
		if (this.path == null)
			return;
		this.machine.flag = this.machine.mode;
		this.machine.mode = 1;
		this.trackStep = 0;
	}
}
