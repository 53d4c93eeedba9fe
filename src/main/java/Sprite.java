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
	public Frame linkData;

	// The tile in which this sprite currently is.
	public int tileX, tileY;
	// Fixed point position of the sprite.
	public int worldX, worldY;
	// The fixed point y coordinate used to find the sprite's tile.
	public int groundY;

	// While this is true, the sprite moves towards its target position.
	boolean moving;
	private int targetX, targetY;

	// When set, the animation is reset on the next update.
	boolean resetRequested;

	// True while the sprite is placed in the renderer.
	public boolean updated;
	// When set, the sprite is removed and re-added to the renderer on each update.
	boolean dirty = true;
	// Set when the sprite was moved back to its target position during this update.
	boolean pendingReset;

	public boolean raised;

	byte loopMode;

	public int trackIndex;
	private byte trackCount;
	private ByteRecord[] tracks;

	boolean active = false;
	private boolean visible2 = true;

	public Controller machine = new Controller(this);

	private byte moveFlags;

	private int[][] path;
	// Index of the next point in the path.
	private int pathStep;

	static Sprite read(DataBuffer buffer)
	{
		// The first byte picks the definition and flags by kind; the constructor reads the rest.
		final byte kind = buffer.readByte();
		return new Sprite(buffer, kind);
	}

	private Sprite(DataBuffer stream, byte id)
	{
		super(mapRenderer.defs[id]);
		this.trackIndex = -1;
		this.animIndex = -1;
		this.linkIndex = -1;
		this.groupIndex = -1;
		this.eventIndex = -1;
		this.kind = id;
		// Flag mask 1 enables mirroring, mask 2 facing by sequence parity, and mask 8 a raised
		// tile lookup.
		this.useMirror = (mapRenderer.flags[this.kind] & 1) != 0;
		this.allowAlt = (mapRenderer.flags[this.kind] & 2) != 0;
		this.raised = (mapRenderer.flags[this.kind] & 8) != 0;

		// Stream order: size, x, y, loop mode, frame, link (kind 2 only), tracks, then one spare
		// byte.
		this.sizeIndex = stream.readShort();
		//Read position.
		this.setPosition(stream.readShort() << 8, stream.readShort() << 8);

		this.loopMode = stream.readByte();

		Frame data = new Frame();
		data.decodeOp(stream, (byte)0x04);
		this.spriteData = data;

		// Load the link data (its slot and linked sprite), only kind 2 has it.
		Frame link = new Frame();
		if (kind == 2)
		{
			link.values = new int[2];
			link.decodeOp(stream, (byte)0);
			link.decodeOp(stream, (byte)5);
		}
		this.linkData = link;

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

	public final void setAnimation(int seq, boolean loop)
	{
		if ((mapRenderer.flags[kind] & 2) != 0)
		{
			// Odd sequences face left, even ones right.
			if ((seq & 1) != 0)
			{
				facingRight = false;
			}
			else
			{
				facingRight = true;
			}
		}
		// Removal must use the old frame before setSequence changes it.
		removeFromRenderer();
		setSequence(seq, loop, true);
		addToRenderer();
	}

	// Selects a track and starts its animation if it has one.
	public final void startTrack(int index)
	{
		this.trackIndex = index;
		ByteRecord track = this.tracks[this.trackIndex];
		if (track.sequence != -1)
		{
			setAnimation(track.sequence, true);
		}
	}

	// The map renderer shared by all sprites.
	private static MapView mapRenderer;
	static void setRenderer(MapView renderer)
	{
		mapRenderer = renderer;
	}

	final void resetFrame()
	{
		if (!this.visible2)
		{
			return;
		}
		setSequence(0, true, false);
	}

	// Sets the sprite's position and makes it the target position.
	private void setPosition(int xPos, int yPos)
	{
		this.worldX = xPos;
		this.groundY = yPos;
		this.worldY = this.groundY;
		// Raised sprites find their tile 7 pixels higher.
		if (this.raised)
		{
			// 7 << 8 is 1792 in fixed point.
			this.groundY -= (7 << 8);
		}
		this.targetX = xPos;
		this.targetY = yPos;
		this.moving = false;
		this.velX = this.velY = 0;

		updateTile();
	}

	private void snapToTarget()
	{
		pendingReset = true;
		// Reset the animation on this update.
		resetRequested = true;
		setPosition(this.targetX, this.targetY);
	}

	// Moves the sprite, runs its controller and advances its animation.
	public final void update()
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

		this.velY = (this.velY + this.attrD);
		this.worldX = (this.worldX + this.velX);
		this.worldY = worldY + this.velY + this.attrC;
		// groundY moves with the attrC shift, so the tile lookup stays in step with worldY.
		this.groundY = (this.groundY + this.attrC);

		// Stop once the target position is passed.
		if (this.moving)
		{
			// Only the first direction set is tested, in the order right, left, up, down. Path
			// moves always set a horizontal bit, so only x ends them.
			if ((this.moveFlags & (1 << 1)) != 0)
			{
				// Moving right.
				if (this.worldX >= this.targetX)
				{
					snapToTarget();
				}
			}
			else if ((this.moveFlags & (1 << 0)) != 0)
			{
				// Moving left.
				if (this.worldX <= this.targetX)
				{
					snapToTarget();
				}
			}
			else if ((this.moveFlags & (1 << 2)) != 0)
			{
				// Moving up.
				if (this.worldY <= this.targetY)
				{
					snapToTarget();
				}
			}
			else if ((this.moveFlags & (1 << 3)) != 0)
			{
				// Moving down.
				if (this.worldY >= this.targetY)
				{
					snapToTarget();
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
				// A new step starts only once the previous move has snapped to its target.
				if (!target.moving)
				{
					// Still on route?
					if (target.pathStep < target.path.length)
					{
						int[] p = target.path[target.pathStep];
						boolean goRight = target.tileX < p[0];
						boolean goUp = target.tileY > p[1];
						// Store the flags for moving.
						byte flags = (byte)((goRight ? (1 << 1) : (1 << 0)) | (goUp ? (1 << 2) : (1 << 3)));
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
						// Cells pack x in the high 16 bits and y in the low 16 bits.
						int nextCell = MapView.diagonalCell(target2.tileX, target2.tileY, mirrored, facingRight);
						int cellX = nextCell >> 16;
						int cellY = nextCell & 0xFFFF;
						// Place the sprite on the next cell if it has a frame.
						if (target2.getCurrentFrame() != -1)
						{
							mapRenderer.placeSprite(cellX, cellY, target2.sizeIndex, target2.raised);
						}
						// The world position of the next cell is the new target.
						int worldPos = mapRenderer.toWorld(nextCell >> 16, nextCell & 0xFFFF);
						target2.targetX = (worldPos >> 16 << 8);
						// toWorld packs pixels the same way, and << 8 makes them fixed point;
						// 0x00400020 gives 16384 and 8192.
						target2.targetY = ((worldPos & 0xFFFF) << 8);
						// Now move.
						target2.velX = mirrored ? (2 << 8) : -(2 << 8);
						target2.velY = facingRight ? -(1 << 8) : (1 << 8);
						route.target.moving = true;
						// Clears the reset that snapToTarget set earlier in this update, so
						// sequence 0 does not replace the walk sequence just set.
						route.target.resetRequested = false;
						target.pathStep++;
					}
					else
					{
						// Travel is complete.
						target.machine.mode = target.machine.returnMode;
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
				machine.target.snapToTarget();
				// Keeps the sequence just set from being reset by snapToTarget's request.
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
			// The tile changes only after the old drawing was removed and before it is added back.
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

	public final void paintOnMap(int windowX, int windowY)
	{
		// >> 8 drops the fraction bits, and the result is relative to the window.
		this.posX = (this.worldX >> 8) - windowX;
		this.posY = (this.worldY >> 8) - windowY;
		paint((this.spriteData.tag & 4) != 0);
	}

	private void updateTile()
	{
		// Find the tile that the sprite is in.
		int cell = mapRenderer.toCell(this.worldX >> 8, this.groundY >> 8);
		this.tileX = (cell >> 16);
		this.tileY = (cell & 0xFFFF);
	}

	private void removeFromRenderer()
	{
		// Nothing is drawn or erased before the first update ends, nor during an update while
		// updated is false.
		if (!this.updated)
			return;
		// With no sequence there is nothing to erase.
		if (this.currentSeq != -1)
		{
			boolean flipY = (this.spriteData.tag & 4) != 0;
			boolean flipX = useMirror ? this.mirrored : false;
			mapRenderer.drawSprite(this.tileX, this.tileY, getCurrentFrame(), this.sizeIndex, false, this.raised, flipX, flipY);
		}
	}

	private void addToRenderer()
	{
		if (!this.updated)
			return;
		boolean flipX = useMirror ? this.mirrored : false;
		boolean flipY = (this.spriteData.tag & 4) != 0;
		mapRenderer.drawSprite(this.tileX, this.tileY, getCurrentFrame(), this.sizeIndex, true, this.raised, flipX, flipY);
	}

	protected final void setPath(int[][] path)
	{
		this.path = path;
		if (this.path == null)
			return;
		// Calling this again while a path runs saves mode 1 as the return mode.
		this.machine.returnMode = this.machine.mode;
		this.machine.mode = 1;
		this.pathStep = 0;
	}
}
