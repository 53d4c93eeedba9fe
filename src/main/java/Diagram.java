import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Diagram model: step-based script runner.
public final class Diagram
{
	// Shared flag buffer (scope 1)
	public static byte[] tempBuffer;
	// Per-diagram flag buffer (scope 0)
	private byte[] backBuffer;
	public static ScrollText sprites;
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
	public int[] weights;
	// Current active instance (one at a time)
	public static Diagram instance;
	private Slot2 dataEntry; // loaded .dia data
	private static short[] scales = null;
	public static int timeBase = -1;
	public int[][] slotStates;
	public byte currentSlot;
	public short pending = -1;
	private short[] delays;
	private int seed;
	private static boolean active;
	private Stack stacks;
	private boolean ready = false;
	public Step current;
	boolean reshuffle;
	public boolean finished;
	public Slot2 extra;
	public Sprite3[] pages;
	public int[] offsets;
	private boolean flashing;

	public static void loadSharedData()
	{
		tempBuffer = GameState.createBuffer();
	}

	public Diagram(String diaName)
	{
		finished = false;
		flashing = false;
		visible = false;
		enabled = false;
		offsets = new int[3];
		instance = this;
		dataEntry = ImageCache.loadByType(diaName + ".dia", 0x7d);
		initTables();
		pages = new Sprite3[18];
		slotStates = new int[18][5];
		for(int i2 = 0; i2 < order.length; i2++)
		{
			byte b1;
			slotStates[b1 = order[i2]][2] = 0;
			slotStates[b1][3] = 0;
			slotStates[b1][4] = 1;
		}
		ready = false;
	}
	public final void select(byte slot, byte gain)
	{
		if(slot != startSlot)
		{
			if(gain > -1)
			{
				slotStates[slot][4] = gain;
				computeSlot((short)slot);
			}
			if(slotStates[slot][4] == 1)
			{
				byte b2;
				if((b2 = (byte)(pending >> 8)) != -1 && b2 != slot)
					release(b2);
				byte b3;
				if((b3 = (byte)pending) != -1 && b3 != slot)
					release(b3);
				pending = (short)((slot << 8) | 0xff);
			} else
			{
				byte b2 = (byte)(pending >> 8);
				byte b3 = (byte)pending;
				if(b2 == -1)
				{
					pending = (short)((slot << 8) | 0xff);
				} else if(slotStates[b2][4] == 1)
				{
					if(b2 != slot)
					{
						release(b2);
						pending = (short)((slot << 8) | 0xff);
					}
				} else if(slotStates[b2][4] == slotStates[slot][4])
				{
					if(b2 != slot)
					{
						release(b2);
						pending = (short)((slot << 8) | (b3 & 0xff));
					}
				} else if(b3 == -1)
					pending = (short)((pending & 0xff00) | (slot & 0xff));
				else if(slot != b3)
				{
					release(b3);
					pending = (short)((b2 << 8) | (slot & 0xff));
				}
			}
		}
		currentSlot = slot;
		if(pages[currentSlot] == null)
			createPage((short)currentSlot, GameScreen.frameIndexes[currentSlot]);
	}
	public final void release(byte b1)
	{
		if(b1 == (byte)(pending >> 8))
			pending = (short)(0xffffff00 | (byte)pending);
		else if(b1 == (byte)pending)
			pending = (short)((pending & 0xff00) | 0xff);
		if(pages[b1] != null)
		{
			pages[b1].release();
			pages[b1] = null;
		}
	}
	public final void createPage(short id, short frame)
	{
		if(pages == null)
			return;
		if(pages[id] != null)
		{
			pages[id].release();
			pages[id] = null;
		}
		GameScreen.frameIndexes[id] = frame;
		pages[id] = new Sprite3(frame);
		slotStates[id][3] = 0;
		pages[id].setSequenceEx(slotStates[id][2], false, false, false);
		pages[id].advance();
		pages[id].animated = true;
		if(id != 11 && id != 1)
		{
			pages[id].setChild(0, new Sprite3(frame));
		} else
		{
			GameScreen.instance.flagA = id == 11;
			GameScreen.instance.refreshSelection();
		}
		GameScreen.instance.updateCell(id);
		computeSlot(id);
	}
	// Init
	private void initTables()
	{
		delays = new short[20];
		for(int i1 = 0; i1 < 20; i1++)
			delays[i1] = ((DataBuffer)dataEntry.data).readShort();
		seed = ((DataBuffer)dataEntry.data).tell();
		buildItem((short)0);
	}

	public final void enter()
	{
		ready = true;
		stacks = new Stack();
		reshuffle = false;
		if(scales == null)
		{
			scales = new short[4];
			scales[0] = (short)(GameCanvas.screenWidth * 19 / 50);
			scales[1] = (short)(GameCanvas.screenWidth * 30 / 50);
			scales[2] = (short)(GameCanvas.screenWidth * 24 / 50);
			scales[3] = (short)(GameCanvas.screenWidth * 34 / 50);
		}
		reset();
		for(byte b1 = 0; b1 < pages.length; b1++)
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
		backBuffer = GameState.createBuffer();
		for(int i1 = 0; i1 < pages.length; i1++)
			if(pages[i1] != null)
				pages[i1].setSequenceEx(0, false, false, false);
		currentSlot = startSlot;
		Step.resetSlots();
		short[] ids;
		for(int i3 = 0; i3 < (ids = itemIds).length; i3++)
		{
			Step item;
			(item = buildItem(ids[i3])).execute();
			chooseNext(item);
		}
		SoundPlayer.stop();
	}
	// Update
	public final void update(int elapsed)
	{
		if(!ready)
			enter();
		Step.tickSlots();
		for(byte b1 = 0; b1 < pages.length; b1++)
			if(pages[b1] != null)
			{
				byte slot = b1;
				Diagram dia = this;
				if(active)
				{
					if(dia.slotStates[slot][3] > 0)
						dia.slotStates[slot][3] -= GameState.frameElapsed;
					else
						dia.pages[slot].setSequenceEx(dia.slotStates[slot][2], false, true, false);
					dia.pages[slot].advance();
				}
			}
		long startTime = System.currentTimeMillis();
		current.onInput(elapsed);
		int elapsed2 = (int)(System.currentTimeMillis() - startTime);
		if(startTime + (long)elapsed2 - GameState.frameTime > 500L)
			GameState.frameTime += elapsed2 < 3000 ? (long)elapsed2 : 3000L;
		flashing = false;
		if(current != null)
			switch(current.type)
			{
			case 1:
				flashing = Step.inputPending;
				break;
			case 2:
				flashing = menu.getCurrentChars()[0] == '+';
				return;
			}
	}
	// Paint
	public final void paint(Graphics g)
	{
		if(!ready)
			return;
		Step.active = Step.forward;
		Step.drawSlot(g, 0);
		Step.drawSlot(g, 2);
		if(flashing)
			GameScreen.drawBackground(5, 0, GameCanvas.screenHeight);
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
			GameScreen.drawBackground(fadeLevel, 0, GameCanvas.screenHeight);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		return;
	}
	// Builder
	private Step buildItem(short id)
	{
		int tier;
		((DataBuffer)dataEntry.data).seek(seed + id);
		for(tier = 0; tier < 20; tier++)
			if(id < delays[tier])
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
			instance.pages = null;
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
			for(int i1 = instance.pages.length - 1; i1 >= 0; i1--)
				if(instance.pages[i1] != null)
				{
					instance.pages[i1].release();
					instance.pages[i1] = null;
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
			if(GameScreen.instance.levelTier == 0 && (GameScreen.instance.hudDisplay == null || GameScreen.instance.hudDisplay.def.id != 3086))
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
			} else if(GameScreen.instance.levelTier == 1 && (GameScreen.instance.hudDisplay == null || GameScreen.instance.hudDisplay.def.id != 3088))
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
			} else if(GameScreen.instance.levelTier == 2 && (GameScreen.instance.hudDisplay == null || GameScreen.instance.hudDisplay.def.id != 3085))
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
			instance.createPage((short)startSlot, GameScreen.frameIndexes[startSlot]);
			byte b3;
			if((b3 = (byte)(pending >> 8)) != -1)
				instance.createPage((short)b3, GameScreen.frameIndexes[b3]);
			byte b1;
			if((b1 = (byte)pending) != -1)
				instance.createPage((short)b1, GameScreen.frameIndexes[b1]);
			Slot slot;
			(slot = Step.getSlots()[0]).timeLeft = 0;
			if(slot.baseImageId != -1)
				Step.currentImage = ImageCache.loadByType(GameScreen.imageNames[slot.baseImageId], 0x1);
		}
	}
	final void unlinkItem(Step entry)
	{
		short[] items = entry.altOptions;
		Vector layer2;
		(layer2 = (Vector)stacks.peek()).removeElement(entry);
		if(items != null)
			for(int i1 = 0; i1 < items.length; i1++)
			{
				short id = items[i1];
				Vector layer3;
				int count;
				int idx;
				Step found;
			searchL3:
				for(idx = 0,
					found = null,
					count = (layer3 = (Vector)stacks.peek()).size();
					idx < count;
					idx++)
				{
					Step candidate;
					if((candidate = (Step)layer3.elementAt(idx)).id == id)
					{
						found = candidate;
						break searchL3;
					}
				}
				Step n = found;
				layer2.removeElement(n);
			}
	}
	final Step next(Step step)
	{
		if(stacks.size() == 0)
			stacks.push(new Vector());
		if(step != null)
			pushChildren(step);
		Vector layer;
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
		Vector line;
		int colSize;
		String[] symbols = new String[colSize = (line = (Vector)stacks.peek()).size()];
		Step[] items = new Step[colSize];
		int i1 = 0;
		for(int i4 = colSize; i1 < i4; i1++)
			symbols[i1] = new String((items[i1] = (Step)line.elementAt(i1)).text);
		menu.setItems(symbols, items);
		Step item = (Step)line.firstElement();
		if(currentSlot != startSlot)
			select(startSlot, (byte)-1);
		setSlotState(startSlot, item.variant, item.text.length());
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
		Vector layer;
		(layer = (Vector)stacks.peek()).removeAllElements();
	}
	final void setSlotState(byte index, byte state, int delay)
	{
		if(index == -1)
			return;
		if(delay <= 0)
		{
			slotStates[index][3] = 0;
			if(pages[index] != null)
				pages[index].setSequenceEx(state, false, true, false);
		} else
		{
			if(pages[index] != null)
				pages[index].setSequenceEx(state, true, true, false);
			slotStates[index][3] = 6 * delay * GameCanvas.frameDelay;
		}
		slotStates[index][2] = state;
		if(pages[index] != null)
			pages[index].advance();
	}
	private void computeSlot(short index)
	{
		if(pages[index] == null)
			return;
		int i1 = 0;
		int i2 = pages[index].getRelY();
		int i3 = scales[slotStates[index][4]];
		if(i2 < 0)
			i2 = -i2;
		short tag = GameScreen.cellTypes[index];
		i1 = timeBase - tag + i2;
		slotStates[index][0] = i3;
		if(slotStates[index][1] == 0)
			slotStates[index][1] = i1;
	}
	// Slot paint
	final void playSlot(byte slot, int dx)
	{
		if(pages[slot] == null)
			createPage((short)slot, GameScreen.frameIndexes[slot]);
		pages[slot].paintAt((slotStates[slot][0]) + dx, slotStates[slot][1], false, false);
	}
	final void applyTo(ScrollText text, int dx)
	{
		text.showBubble((slotStates[currentSlot][0]) + dx, slotStates[currentSlot][1], currentSlot == startSlot);
	}
	final void applyToSlot(ScrollText text, int dx, int halfH)
	{
		byte slot = currentSlot;
		int halfH1 = 0;
		boolean shaded = slotStates[slot][4] <= slotStates[startSlot][4];
		text.showPointer(true, (slotStates[slot][0]) + dx, slotStates[slot][1], shaded);
	}
	// Scope flags
	public final void playFx(short id, byte index)
	{
		byte[] buffer;
		if((buffer = bufferFor(id)) != null)
			GameState.setBit(buffer, index, true);
	}
	public final void setFlag(short id, byte index)
	{
		byte[] buffer;
		if((buffer = bufferFor(id)) != null)
			GameState.setBit(buffer, index, false);
	}
	public final boolean hasFlag(short id, byte index)
	{
		return GameState.getBit(bufferFor(id), index);
	}
	private byte[] bufferFor(short scope)
	{
		byte[] buffer = null;
		if(scope == 0)
			buffer = backBuffer;
		else if(scope == 1)
			buffer = tempBuffer;
		return buffer;
	}
}
