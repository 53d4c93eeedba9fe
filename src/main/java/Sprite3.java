// An animated sprite: one instance of a Sprite2 definition (resource type 4).
//
// The definition's sequences are the ones that setSequence selects. In the resource, after
// the frames, come u16 sequence count and per sequence:
//   s8 n, then n entries of two bytes: u8 frame index into frameData (0xFF = show nothing),
//                                      u8 how long the entry is shown, in logic ticks (0 counts as 1)
//   s8 flags (not used), s16 minX, minY, maxX, maxY: the box of the sequence around the pivot.
// Sprite2 keeps them in sequenceLengths, sequenceData, sequenceFlags and sequenceBounds.
public class Sprite3
{
	// The definition and, when this sprite loaded it, its cache entry.
	public Sprite2 def;
	private Slot2 handle;

	// Position; the lowest 'shift' bits are the fraction.
	public int posX, posY;
	public int shift;

	// Motion values, used by the owner (never applied here).
	public int velX, velY, attrC, attrD;

	// The sequence being played, -1 for none.
	public int currentSeq = -1;
	private int step;
	private int ticks;
	private boolean loop;
	// Set when a sequence that does not loop has shown its last entry.
	public boolean finished;

	public boolean visible = true;
	// When set, advance() also advances the children.
	public boolean animated;
	// Drawn mirrored horizontally by paint(), if useMirror is set.
	public boolean mirrored;
	// For sprites with front/back sequence pairs (allowAlt): even sequence when set, odd when not.
	public boolean facingRight;
	public boolean useMirror = true;
	public boolean allowAlt;

	// Sprites drawn at the anchor cells of the frames, k-th anchor = children[k].
	public Sprite3[] children = new Sprite3[16];

	public Sprite3(short id)
	{
		// Only this constructor holds a cache entry, and release() gives it back; a sprite made
		// from a Sprite2 holds none.
		this.handle = ImageCache.loadEntry(id, 4);
		setDef((Sprite2)this.handle.data);
	}

	public Sprite3(Sprite2 def)
	{
		setDef(def);
	}

	private void setDef(Sprite2 def)
	{
		this.def = def;
		// A shared definition loads no images itself: load the ones it names.
		if (def.imageIds != null)
		{
			for (int i = 0; i < def.images.length; i++)
			{
				// Only missing images are loaded, so a definition shared by several sprites loads
				// each image once.
				if (def.images[i] == null)
				{
					def.images[i] = ImageCache.loadImageById(def.imageIds[i], 126);
				}
			}
		}
	}

	// Starts a sequence. With keepIfSame, a sequence already playing only gets the new loop mode.
	public void setSequenceEx(int seq, boolean loop, boolean keepIfSame, boolean applyFacing)
	{
		// The loop mode is set even when the playing sequence is kept.
		this.loop = loop;
		if (keepIfSame && seq == this.currentSeq)
		{
			return;
		}
		this.currentSeq = seq;
		this.step = 0;
		// ticks starts at the first entry's duration, which is at least 1.
		this.ticks = getDuration();
		this.finished = false;
		if (applyFacing)
		{
			applyFacing();
		}
	}

	public void setSequence(int seq, boolean loop, boolean restart)
	{
		setSequenceEx(seq, loop, !restart, false);
	}

	// Plays one tick of the sequence, and of the children when animated.
	public void advance()
	{
		// Facing is applied on every tick, so a change of facingRight switches to the other
		// sequence of the pair without restarting it; step and ticks carry over.
		applyFacing();
		// A sequence that does not loop stays on its last entry once finished; ticks stops
		// counting.
		if (this.currentSeq != -1 && (this.loop || !this.finished) && --this.ticks <= 0)
		{
			// Example: 3 entries of duration 2 show for 2 ticks each, then the last one stays or
			// play goes back to entry 0.
			if (this.step + 1 < getLength())
			{
				this.step++;
				this.ticks = getDuration();
			}
			else if (this.loop)
			{
				this.step = 0;
				this.ticks = getDuration();
				this.finished = false;
			}
			else
			{
				this.finished = true;
			}
		}
		if (this.animated)
		{
			for (int i = 0; i < this.children.length; i++)
			{
				if (this.children[i] != null)
				{
					this.children[i].advance();
				}
			}
		}
	}

	// Front/back pairs follow facingRight.
	private void applyFacing()
	{
		if (this.allowAlt && this.currentSeq != -1)
		{
			// Example: sequence 5 becomes 4 when facing right, and stays 5 otherwise.
			this.currentSeq = (this.currentSeq & -2) | (this.facingRight ? 0 : 1);
		}
	}

	private int getLength()
	{
		if (this.currentSeq < 0 || this.currentSeq >= this.def.sequenceLengths.length)
		{
			return 0;
		}
		// Masked, so lengths of 128 to 255 stay positive.
		return this.def.sequenceLengths[this.currentSeq] & 0xFF;
	}

	private int getDuration()
	{
		// A missing or empty sequence lasts one tick, so ticks never starts at 0 or below.
		if (this.step >= getLength())
		{
			return 1;
		}
		// Each entry is two bytes, frame then duration: step 3 reads bytes 6 and 7.
		int d = this.def.sequenceData[this.currentSeq][(this.step << 1) + 1] & 0xFF;
		return d == 0 ? 1 : d;
	}

	// The definition's frame shown now, -1 for none.
	public int getCurrentFrame()
	{
		if (this.step >= getLength())
		{
			return -1;
		}
		int f = this.def.sequenceData[this.currentSeq][this.step << 1] & 0xFF;
		return f == 0xFF ? -1 : f;
	}

	public void paint(boolean flipY)
	{
		// Fixed point to pixels: with shift 8, posX 2560 is pixel 10.
		paintAt(this.posX >> this.shift, this.posY >> this.shift, this.useMirror && this.mirrored, flipY);
	}

	public void paintAt(int x, int y, boolean flipX, boolean flipY)
	{
		int f = getCurrentFrame();
		if (this.visible && f != -1)
		{
			this.def.paintFrame(x, y, flipX, flipY, f, this.children);
		}
	}

	public void setChild(int i, Sprite3 child)
	{
		this.children[i] = child;
	}

	public void removeChild(int i)
	{
		if (this.children[i] != null)
		{
			// Removing a child also releases it.
			this.children[i].release();
			this.children[i] = null;
		}
	}

	public void playChild(int i, int seq, boolean loop)
	{
		if (this.children[i] != null)
		{
			this.children[i].setSequence(seq, loop, true);
		}
	}

	// Releases the children and the definition; a second call does nothing.
	public void release()
	{
		for (int i = 0; i < this.children.length; i++)
		{
			removeChild(i);
		}
		if (this.handle != null)
		{
			// The last user of the definition frees its images.
			if (this.handle.refCount <= 1)
			{
				this.def.releaseImages();
			}
			ImageCache.releaseEntry(this.handle.index);
			this.handle = null;
		}
	}

	// Edge k of the current sequence's box, in pixels from the pivot:
	// 0 left, 1 top, 2 right, 3 bottom; the box of the whole definition when no sequence plays.
	private int edge(int k)
	{
		short[] box = this.def.sequenceBounds;
		// Four shorts per sequence: left, top, right, bottom.
		int base = this.currentSeq << 2;
		if (this.currentSeq < 0 || this.currentSeq >= this.def.sequenceLengths.length)
		{
			box = this.def.bounds;
			base = 0;
		}
		// Mirrored, left and right swap and change sign: a box from -4 to 10 becomes -10 to 4.
		if (this.useMirror && this.mirrored && (k & 1) == 0)
		{
			return -box[base + 2 - k];
		}
		return box[base + k];
	}

	public boolean overlaps(Sprite3 other)
	{
		// A sprite with no sequence never overlaps.
		if (this.currentSeq == -1 || other.currentSeq == -1)
		{
			return false;
		}
		int x = this.posX >> this.shift, y = this.posY >> this.shift;
		int ox = other.posX >> other.shift, oy = other.posY >> other.shift;
		// The comparisons are strict, so boxes that only touch do not overlap.
		return x + edge(0) < ox + other.edge(2) && ox + other.edge(0) < x + edge(2)
			&& y + edge(1) < oy + other.edge(3) && oy + other.edge(1) < y + edge(3);
	}

	// The top of the box, in pixels from the pivot.
	public int getRelY()
	{
		return edge(1);
	}

	// The edges of the box in 16.16 fixed point.
	public int getLeft()
	{
		// Example: an edge of 3 becomes 3 << 16 = 196608.
		return edge(0) << 16;
	}

	public int getTop()
	{
		return edge(1) << 16;
	}

	public int getRight()
	{
		return edge(2) << 16;
	}

	public int getEdge(int k)
	{
		return edge(k) << 16;
	}
}
