/*
 * Runs a branching dialogue script loaded from a ".dia" data entry. Items are decoded as Step
 * objects at byte offsets and executed, and their follow-up choices sit on a stack of Vector
 * layers whose top layer fills the menu. Up to 18 speaker portraits are tracked in slotStates,
 * with shownSlots packing the two visible non-start speakers into one short. The static instance
 * points at the most recently constructed Diagram, and update calls enter on first use to build
 * the stage positions and run reset; computeSlot indexes placeX, so it needs enter to have run
 * first. Flags live in a per-run local buffer and a static shared buffer.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Diagram model: step-based script runner.
public final class Diagram
{
	// Shared flag buffer (scope 1)
	public static byte[] sharedFlags;
	// Per-diagram flag buffer (scope 0)
	private byte[] localFlags;
	public static ScrollText textBox;
	public static ScrollText icons;
	public static ScrollText menu;
	public byte startSlot;
	short[] itemIds;
	int count;
	public byte[] order;
	public String title;
	public String subtitle;
	public boolean visible;
	public boolean enabled;
	public int[] fullBarStepIds;
	// Current active instance (one at a time)
	public static Diagram instance;
	private Slot2 dataEntry; // loaded .dia data
	/**
	 * Static, so the first enter computes the four stage x positions from the screen width and
	 * later diagrams reuse them.
	 */
	private static short[] placeX = null;
	public static int floorY = -1;
	/**
	 * Per slot: index 0 and 1 hold paint x and y, 2 the animation sequence, 3 the remaining talk
	 * time, 4 the place index into placeX.
	 */
	public int[][] slotStates;
	public byte currentSlot;
	/**
	 * High byte is the first shown slot and low byte the second; a 0xff half reads as -1 when cast
	 * to byte and means empty, so -1 means none shown.
	 */
	public short shownSlots = -1;
	/**
	 * Read from the data header; buildItem takes the first entry above an item id as that item's
	 * tier.
	 */
	private short[] tierLimits;
	/**
	 * Byte offset where item records begin; item ids are byte offsets from here.
	 */
	private int itemsStart;
	private static boolean active;
	/**
	 * Stack of Vector layers of pending Step choices; only the top layer is read or changed.
	 */
	private Stack stacks;
	private boolean ready = false;
	public Step current;
	/**
	 * When set, the next call to next shuffles the top layer once and clears this flag.
	 */
	boolean reshuffle;
	public boolean finished;
	public Slot2 extra;
	public Sprite3[] portraits;
	public int[] counters;
	private boolean dimmed;

	public static void loadSharedData()
	{
		sharedFlags = GameState.createBuffer();
	}

	public Diagram(String diaName)
	{
		finished = false;
		dimmed = false;
		visible = false;
		enabled = false;
		counters = new int[3];
		instance = this;
		dataEntry = ImageCache.loadByType(diaName + ".dia", 0x7d);
		initTables();
		portraits = new Sprite3[18];
		slotStates = new int[18][5];
		for(int i = 0; i < order.length; i++)
		{
			byte slot;
			slotStates[slot = order[i]][2] = 0;
			slotStates[slot][3] = 0;
			slotStates[slot][4] = 1;
		}
		ready = false;
	}
	/**
	 * A place above -1 moves the slot and recomputes its position. Example: shownSlots -1,
	 * select(3, 2) gives 0x03FF; then select(5, 0), with first slot 3 at a different place and the
	 * second half empty, gives 0x0305.
	 */
	public final void select(byte slot, byte place)
	{
		if(slot != startSlot)
		{
			if(place > -1)
			{
				slotStates[slot][4] = place;
				computeSlot(slot);
			}
			// A speaker at place 1 takes the stage alone, so both other shown slots lose their
			// portraits.
			if(slotStates[slot][4] == 1)
			{
				byte firstSlot;
				if((firstSlot = (byte)(shownSlots >> 8)) != -1 && firstSlot != slot)
					release(firstSlot);
				byte secondSlot;
				if((secondSlot = (byte)shownSlots) != -1 && secondSlot != slot)
					release(secondSlot);
				shownSlots = (short)((slot << 8) | 0xff);
			} else
			{
				byte firstSlot = (byte)(shownSlots >> 8);
				byte secondSlot = (byte)shownSlots;
				if(firstSlot == -1)
				{
					shownSlots = (short)((slot << 8) | 0xff);
				} else if(slotStates[firstSlot][4] == 1)
				{
					if(firstSlot != slot)
					{
						release(firstSlot);
						shownSlots = (short)((slot << 8) | 0xff);
					}
				} else if(slotStates[firstSlot][4] == slotStates[slot][4])
				{
					if(firstSlot != slot)
					{
						release(firstSlot);
						shownSlots = (short)((slot << 8) | (secondSlot & 0xff));
					}
				} else if(secondSlot == -1)
					shownSlots = (short)((shownSlots & 0xff00) | (slot & 0xff));
				else if(slot != secondSlot)
				{
					release(secondSlot);
					shownSlots = (short)((firstSlot << 8) | (slot & 0xff));
				}
			}
		}
		currentSlot = slot;
		// Lazily builds the portrait from the sprite id remembered for this slot.
		if(portraits[currentSlot] == null)
			createPortrait(currentSlot, GameScreen.portraitSpriteIds[currentSlot]);
	}
	public final void release(byte slot)
	{
		// Casting the low byte back sign-extends it, so an empty second half (-1) makes the whole
		// value -1 again.
		if(slot == (byte)(shownSlots >> 8))
			shownSlots = (short)(0xffffff00 | (byte)shownSlots);
		else if(slot == (byte)shownSlots)
			shownSlots = (short)((shownSlots & 0xff00) | 0xff);
		if(portraits[slot] != null)
		{
			portraits[slot].release();
			portraits[slot] = null;
		}
	}
	public final void createPortrait(short slot, short spriteId)
	{
		if(portraits == null)
			return;
		// Any old sprite in the slot is released before it is replaced, so each slot holds at most
		// one.
		if(portraits[slot] != null)
		{
			portraits[slot].release();
			portraits[slot] = null;
		}
		GameScreen.portraitSpriteIds[slot] = spriteId;
		portraits[slot] = new Sprite3(spriteId);
		// A zero talk timer lets update restart the stored sequence on the next frame.
		slotStates[slot][3] = 0;
		portraits[slot].setSequenceEx(slotStates[slot][2], false, false, false);
		portraits[slot].advance();
		portraits[slot].animated = true;
		// Slots 1 and 11 get no child sprite; GameScreen instead learns which of the two holds the
		// bar portrait and redraws it.
		if(slot != 11 && slot != 1)
		{
			portraits[slot].setChild(0, new Sprite3(spriteId));
		} else
		{
			GameScreen.instance.barPortraitInSlot11 = slot == 11;
			GameScreen.instance.refreshBarPortrait();
		}
		GameScreen.instance.updatePortrait(slot);
		computeSlot(slot);
	}
	// Init
	private void initTables()
	{
		tierLimits = new short[20];
		for(int i1 = 0; i1 < 20; i1++)
			tierLimits[i1] = ((DataBuffer)dataEntry.data).readShort();
		itemsStart = ((DataBuffer)dataEntry.data).tell();
		buildItem((short)0);
	}

	public final void enter()
	{
		ready = true;
		stacks = new Stack();
		reshuffle = false;
		if(placeX == null)
		{
			placeX = new short[4];
			placeX[0] = (short)(GameCanvas.screenWidth * 19 / 50);
			placeX[1] = (short)(GameCanvas.screenWidth * 30 / 50);
			placeX[2] = (short)(GameCanvas.screenWidth * 24 / 50);
			placeX[3] = (short)(GameCanvas.screenWidth * 34 / 50);
		}
		reset();
		// Places are set after reset: the start speaker stands at place 0 and every other slot at
		// place 1.
		for(byte b1 = 0; b1 < portraits.length; b1++)
			if(b1 == startSlot)
				slotStates[b1][4] = 0;
			else
				slotStates[b1][4] = 1;
	}
	private void reset()
	{
		active = true;
		stacks.removeAllElements();
		stacks.push(new Vector());
		current = null;
		// A fresh buffer each run, so scope 0 flags never carry over between runs.
		localFlags = GameState.createBuffer();
		for(int i1 = 0; i1 < portraits.length; i1++)
			if(portraits[i1] != null)
				portraits[i1].setSequenceEx(0, false, false, false);
		currentSlot = startSlot;
		Step.resetSlots();
		short[] ids;
		// Every entry item is executed and immediately chained to its follow-up through
		// chooseNext.
		for(int i = 0; i < (ids = itemIds).length; i++)
		{
			Step item;
			(item = buildItem(ids[i])).execute();
			chooseNext(item);
		}
		SoundPlayer.stop();
	}
	// Update
	public final void update(int keyCode)
	{
		if(!ready)
			enter();
		Step.tickSlots();
		for(byte slot = 0; slot < portraits.length; slot++)
			if(portraits[slot] != null)
			{
				if(active)
				{
					// The talk timer counts down by elapsed frame time; once it runs out, the
					// stored sequence is set again each frame.
					if(slotStates[slot][3] > 0)
						slotStates[slot][3] -= GameState.frameElapsed;
					else
						portraits[slot].setSequenceEx(slotStates[slot][2], false, true, false);
					portraits[slot].advance();
				}
			}
		long startTime = System.currentTimeMillis();
		current.onInput(keyCode);
		int elapsed = (int)(System.currentTimeMillis() - startTime);
		// The sum is the time input handling finished. If that is over 500 ms past
		// GameState.frameTime, frameTime moves forward by the time spent, at most 3000 ms.
		if(startTime + (long)elapsed - GameState.frameTime > 500L)
			GameState.frameTime += elapsed < 3000 ? (long)elapsed : 3000L;
		dimmed = false;
		if(current != null)
			switch(current.type)
			{
			case 1:
				dimmed = Step.bubbleText;
				break;
			case 2:
				// Menu entries whose current text starts with '+' dim the background.
				dimmed = menu.getCurrentChars()[0] == '+';
				return;
			}
	}
	// Paint
	public final void paint(Graphics g)
	{
		if(!ready)
			return;
		Step.active = Step.forward;
		// Slots 0 and 2 are drawn under the dim layer, and slots 1, 4 and 3 above it.
		Step.drawSlot(g, 0);
		Step.drawSlot(g, 2);
		if(dimmed)
			GameScreen.drawFade(5, 0, GameCanvas.screenHeight);
		Step.drawSlot(g, 1);
		Step.drawSlot(g, 4);
		Step.drawSlot(g, 3);
	}
	public int fadeTime = -1;
	public byte fadeMode = -1;
	public boolean fading = false;
	public boolean fadeDone = true;
	public byte fadeLevel = -1;

	final void paintFade(Graphics g)
	{
		// fadeTime keeps accumulating, so each call steps the level by fadeTime/128; at fadeTime
		// 256 the level moves 2.
		fadeTime += GameCanvas.elapsedTotal;
		if(!fadeDone)
			switch(fadeMode)
			{
			case 1:
				if(fadeLevel == -1)
					fadeLevel = 15;
				if(fadeLevel <= 0)
				{
					fadeLevel = 0;
					fadeDone = true;
					fading = false;
				} else
				{
					fadeLevel -= (byte)(fadeTime >> 7);
					if(fadeLevel < 0)
						fadeLevel = 0;
				}
				break;
			case 2:
				if(fadeLevel == -1)
					fadeLevel = 0;
				if(fadeLevel >= 15)
				{
					fadeLevel = 15;
					fadeDone = true;
				} else
				{
					fadeLevel += (byte)(fadeTime >> 7);
					if(fadeLevel > 15)
						fadeLevel = 15;
				}
				break;
			case 3:
				if(fadeLevel == -1)
					fadeLevel = 31;
				if(fadeLevel <= 16)
				{
					fadeLevel = 16;
					fadeDone = true;
					fading = false;
				} else
				{
					fadeLevel -= (byte)(fadeTime >> 7);
					if(fadeLevel < 16)
						fadeLevel = 16;
				}
				break;
			case 4:
				if(fadeLevel == -1)
					fadeLevel = 16;
				if(fadeLevel >= 31)
				{
					fadeLevel = 31;
					fadeDone = true;
				} else
				{
					fadeLevel += (byte)(fadeTime >> 7);
					if(fadeLevel > 31)
						fadeLevel = 31;
				}
				break;
			}
		if(fadeLevel >= 0)
			GameScreen.drawFade(fadeLevel, 0, GameCanvas.screenHeight);
		// Restores a full-screen clip after drawing.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		return;
	}
	// Builder
	private Step buildItem(short id)
	{
		int tier;
		((DataBuffer)dataEntry.data).seek(itemsStart + id);
		// Example: with tierLimits starting {100, 250}, id 120 gets tier 1; an id above every
		// limit gets tier 20.
		for(tier = 0; tier < 20; tier++)
			if(id < tierLimits[tier])
				break;
		return new Step(tier, (DataBuffer)dataEntry.data, id);
	}
	public final void chooseNext(Step item)
	{
		Step result = null;
		short id = -1;
		if(item.args != null)
			if(item.type == 14)
			{
				// pick random options until one is ready
				int idx = MathUtil.randomRange(0, item.args.length - 1);
				result = instance.buildItem(item.args[idx]);
				while((id = result.getIdIfReady()) == -1)
				{
					idx = MathUtil.randomRange(0, item.args.length - 1);
					result = instance.buildItem(item.args[idx]);
				}
			} else
			{
				// Without random choice, the first option in argument order that reports ready
				// wins.
				int i1 = 0;
				while(i1 < item.args.length && id == -1)
				{
					result = instance.buildItem(item.args[i1]);
					id = result.getIdIfReady();
					if(id == -1)
					{
						result = null;
						i1++;
					}
				}
			}
		// No ready option, or no options at all, falls back to the choice menu built by next.
		if(result == null)
			current = next(null);
		else
		{
			current = result;
			current.execute();
		}
	}
	// Dispose
	public static void dispose()
	{
		releaseResources();
		if(instance != null)
		{
			instance.portraits = null;
			// Releasing the cache entry by index, then nulling it, keeps a second dispose from
			// releasing it again.
			if(instance.dataEntry != null)
			{
				ImageCache.releaseEntry(instance.dataEntry.index);
				instance.dataEntry = null;
			}
			instance = null;
		}
		Step.slots = null;
	}

	public static void releaseResources()
	{
		if(instance != null)
			for(int i1 = instance.portraits.length - 1; i1 >= 0; i1--)
				if(instance.portraits[i1] != null)
				{
					instance.portraits[i1].release();
					instance.portraits[i1] = null;
				}
		if(instance != null && instance.extra != null)
			instance.extra = ImageCache.releaseEntry(instance.extra.index);
		if(Step.overlay != null)
		{
			Step.overlay.release();
			Step.overlay = null;
		}
		if(Step.currentImage != null)
			Step.currentImage = ImageCache.releaseEntry(Step.currentImage.index);
	}
	public final void refreshCache()
	{
		if(instance != null)
		{
			// The HUD sprite is rebuilt only when the loaded one is missing or its definition id
			// does not match the HUD tier; tier 0 wraps the bottom panel as a child.
			if(GameScreen.instance.hudTier == 0 && (GameScreen.instance.hudDisplay == null || GameScreen.instance.hudDisplay.def.id != 3086))
			{
				if(GameScreen.instance.hudDisplay != null)
				{
					GameScreen.instance.hudDisplay.release();
					GameScreen.instance.hudDisplay = null;
				}
				GameScreen.instance.bottomPanel = new Sprite3((short)3087);
				GameScreen.instance.bottomPanel.setSequence(10, false, false);
				GameScreen.instance.bottomPanel.advance();
				GameScreen.instance.hudDisplay = new Sprite3((short)3086);
				GameScreen.instance.hudDisplay.setChild(0, GameScreen.instance.bottomPanel);
				GameScreen.instance.hudDisplay.setSequence(0, false, false);
				GameScreen.instance.hudDisplay.advance();
			} else if(GameScreen.instance.hudTier == 1 && (GameScreen.instance.hudDisplay == null || GameScreen.instance.hudDisplay.def.id != 3088))
			{
				if(GameScreen.instance.bottomPanel != null)
				{
					GameScreen.instance.bottomPanel.release();
					GameScreen.instance.bottomPanel = null;
				}
				if(GameScreen.instance.hudDisplay != null)
				{
					GameScreen.instance.hudDisplay.release();
					GameScreen.instance.hudDisplay = null;
				}
				GameScreen.instance.hudDisplay = new Sprite3((short)3088);
				GameScreen.instance.hudDisplay.setSequence(0, false, false);
				GameScreen.instance.hudDisplay.advance();
			} else if(GameScreen.instance.hudTier == 2 && (GameScreen.instance.hudDisplay == null || GameScreen.instance.hudDisplay.def.id != 3085))
			{
				if(GameScreen.instance.bottomPanel != null)
				{
					GameScreen.instance.bottomPanel.release();
					GameScreen.instance.bottomPanel = null;
				}
				if(GameScreen.instance.hudDisplay != null)
				{
					GameScreen.instance.hudDisplay.release();
					GameScreen.instance.hudDisplay = null;
				}
				GameScreen.instance.hudDisplay = new Sprite3((short)3085);
				GameScreen.instance.hudDisplay.setSequence(0, false, false);
				GameScreen.instance.hudDisplay.advance();
			}
			// Rebuilds the start speaker and both shown speakers, so any sprites released earlier
			// come back.
			instance.createPortrait(startSlot, GameScreen.portraitSpriteIds[startSlot]);
			byte firstSlot;
			if((firstSlot = (byte)(shownSlots >> 8)) != -1)
				instance.createPortrait(firstSlot, GameScreen.portraitSpriteIds[firstSlot]);
			byte secondSlot;
			if((secondSlot = (byte)shownSlots) != -1)
				instance.createPortrait(secondSlot, GameScreen.portraitSpriteIds[secondSlot]);
			Slot slot;
			(slot = Step.getSlots()[0]).timeLeft = 0;
			if(slot.baseImageId != -1)
				Step.currentImage = ImageCache.loadByType(GameScreen.imageNames[slot.baseImageId], 0x1);
		}
	}
	final void unlinkItem(Step entry)
	{
		short[] items = entry.unlinkIds;
		Vector layer;
		(layer = (Vector)stacks.peek()).removeElement(entry);
		if(items != null)
			for(int i1 = 0; i1 < items.length; i1++)
			{
				short id = items[i1];
				Vector scanLayer;
				int count;
				int idx;
				Step found;
			// Finds the first top-layer step with the given id; if none matches, found stays null
			// and the removal changes nothing.
			searchL3:
				for(idx = 0,
					found = null,
					count = (scanLayer = (Vector)stacks.peek()).size();
					idx < count;
					idx++)
				{
					Step candidate;
					if((candidate = (Step)scanLayer.elementAt(idx)).id == id)
					{
						found = candidate;
						break searchL3;
					}
				}
				layer.removeElement(found);
			}
	}
	final Step next(Step step)
	{
		// A missing stack gets a fresh base layer, so peek below never fails on an empty stack.
		if(stacks.size() == 0)
			stacks.push(new Vector());
		if(step != null)
			pushChildren(step);
		Vector layer;
		// Empty layers are popped; when every layer is empty the script is over, finished is set
		// and null is returned.
		while((layer = (Vector)stacks.peek()).size() == 0)
		{
			stacks.pop();
			if(stacks.size() == 0)
			{
				finished = true;
				return null;
			}
		}
		if(reshuffle)
		{
			reshuffle = false;
			shuffleTop();
		}
		Vector choices;
		int choiceCount;
		// Each choice label is copied from its step's text, and menu entries follow layer order.
		String[] labels = new String[choiceCount = (choices = (Vector)stacks.peek()).size()];
		Step[] items = new Step[choiceCount];
		for(int i = 0; i < choiceCount; i++)
			labels[i] = new String((items[i] = (Step)choices.elementAt(i)).text);
		menu.setItems(labels, items);
		Step item = (Step)choices.firstElement();
		// Choices belong to the start speaker, so focus moves back to it before its talk animation
		// is set from the first choice.
		if(currentSlot != startSlot)
			select(startSlot, (byte)-1);
		setSlotState(startSlot, item.choiceSeq, item.text.length());
		return item;
	}
	private void pushChildren(Step entry)
	{
		Vector layer = (Vector)stacks.peek();
		short[] subItems;
		short i = 0;
		layer.addElement(entry);
		if((subItems = entry.options) != null)
		{
			while(i < subItems.length)
				layer.addElement(buildItem(subItems[i++]));
		}
	}
	private void shuffleTop()
	{
		Vector source = (Vector)stacks.peek();
		Vector shuffled = new Vector();
		int i = 0;
		while(i < source.size())
		{
			// Inserting each element at a random position from 0 to the current size yields a
			// shuffled copy of the top layer.
			int pos = MathUtil.abs(MathUtil.randomInt() % (shuffled.size() + 1));
			shuffled.insertElementAt(source.elementAt(i++), pos);
		}
		stacks.pop();
		stacks.push(shuffled);
	}
	final void pushLevel()
	{
		stacks.push(new Vector());
	}
	final void popLevel()
	{
		stacks.pop();
	}
	final void clearTop()
	{
		((Vector)stacks.peek()).removeAllElements();
	}
	/**
	 * A slot of -1 means no speaker and is ignored.
	 */
	final void setSlotState(byte slot, byte sequence, int textLength)
	{
		if(slot == -1)
			return;
		if(textLength <= 0)
		{
			slotStates[slot][3] = 0;
			if(portraits[slot] != null)
				portraits[slot].setSequenceEx(sequence, false, true, false);
		} else
		{
			if(portraits[slot] != null)
				portraits[slot].setSequenceEx(sequence, true, true, false);
			// The talk time is 6 frame delays per character; 20 characters with a frame delay of
			// 50 give 6000.
			slotStates[slot][3] = 6 * textLength * GameCanvas.frameDelay;
		}
		slotStates[slot][2] = sequence;
		if(portraits[slot] != null)
			portraits[slot].advance();
	}
	private void computeSlot(short slot)
	{
		if(portraits[slot] == null)
			return;
		int height = portraits[slot].getRelY();
		// x comes from the slot's place, so placeX must exist and the place must be 0 to 3.
		int x = placeX[slotStates[slot][4]];
		if(height < 0)
			height = -height;
		short tag = GameScreen.cellTypes[slot];
		// The absolute sprite offset is added to floorY minus the slot's cell type.
		int y = floorY - tag + height;
		slotStates[slot][0] = x;
		// y is kept once set, so later moves change only x.
		if(slotStates[slot][1] == 0)
			slotStates[slot][1] = y;
	}
	// Slot paint
	final void paintSlot(byte slot, int dx)
	{
		// Painting builds a missing portrait on demand before drawing it shifted by dx.
		if(portraits[slot] == null)
			createPortrait(slot, GameScreen.portraitSpriteIds[slot]);
		portraits[slot].paintAt((slotStates[slot][0]) + dx, slotStates[slot][1], false, false);
	}
	final void showBubble(ScrollText text, int dx)
	{
		// The bubble is anchored at the current speaker, and the last argument tells whether that
		// speaker is the start speaker.
		text.showBubble((slotStates[currentSlot][0]) + dx, slotStates[currentSlot][1], currentSlot == startSlot);
	}
	final void showPointer(ScrollText text, int dx, int halfH)
	{
		byte slot = currentSlot;
		// The pointer is shaded when the speaker's place index is at or below the start speaker's.
		boolean shaded = slotStates[slot][4] <= slotStates[startSlot][4];
		text.showPointer(true, (slotStates[slot][0]) + dx, slotStates[slot][1], shaded);
	}
	// Scope flags
	public final void setFlag(short scope, byte index)
	{
		byte[] buffer;
		// Scopes other than 0 and 1 have no buffer, so setting or clearing them does nothing.
		if((buffer = bufferFor(scope)) != null)
			GameState.setBit(buffer, index, true);
	}
	public final void clearFlag(short scope, byte index)
	{
		byte[] buffer;
		if((buffer = bufferFor(scope)) != null)
			GameState.setBit(buffer, index, false);
	}
	public final boolean hasFlag(short scope, byte index)
	{
		return GameState.getBit(bufferFor(scope), index);
	}
	/**
	 * Scope 0 selects the per-run buffer and scope 1 the static shared buffer; any other scope
	 * yields null.
	 */
	private byte[] bufferFor(short scope)
	{
		byte[] buffer = null;
		if(scope == 0)
			buffer = localFlags;
		else if(scope == 1)
			buffer = sharedFlags;
		return buffer;
	}
}
