import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class Step {
	public int type;
	public short id;
	public short args[];
	private static int timeScale, baseTick;
	private static byte slideSpeed = 5;
	private static byte slideLimit = 1;
	public static boolean forward = true;
	private static int scrollOffset = 0;
	public static boolean active = true;
	
	private short varIndex;
	private byte checkMode;
	private short compareValue;
	private boolean invert;
	private byte state;
	private byte slot;
	private short timer;
	private byte countdown;
	private boolean enabled;
	private byte action;
	private short counterIndex;
	private byte op;
	private short low;
	private short high;
	private byte index;
	private boolean visible;
	private short imageId;
	private short timeout;
	private short xPercent;
	private short yPercent;
	
	static Slot slots[];
	public static Slot2 currentImage = null;
	private static int bgColor = 0;
	public static Sprite3 overlay = null;
	
	private byte savedState;
	public byte variant;
	public String text;
	public short options[];
	public short altOptions[];
	private boolean framed;
	
	public static boolean inputPending;
	public static byte textTarget;
	private static byte textOffset;
	private static String textBuffer;
	
	private byte fromSlot;
	private byte toSlot;
	private byte mode;
	private short extra;
	private byte target;
	private boolean immediate;
	private byte param;
	private byte phase;
	private boolean reverse;
	private byte mode2;
	public static byte pendingMode;
	private static int blinkPeriod = GameCanvas.frameDelay << 3;
	
	private ScrollText menuView = null;
	private int blinkTimer = 0;
	private boolean blinkOn = false;
	private int posX = 0;
	private int posY = 0;
	private byte align = -1;
	private String label;

	Step(int type, DataBuffer d, short _eventId) {
		this.type = type;
		this.id = _eventId;
		int count;
		if ((count = d.readByte()) != 0) {
			args = new short[count];
			for (int i = 0; i < count; i++)
				args[i] = d.readShort();
		}
		switch (this.type) {
		case 9:
			enabled = d.readBoolean();
			break;
			
		case 8:
			state = d.readByte();
			slot = d.readByte();
			d.readByte();
			d.readByte();
			d.readByte();
			countdown = d.readByte();
			timer = d.readShort();
			break;
			
		case 6:
			varIndex = d.readShort();
			compareValue = d.readShort();
			checkMode = d.readByte();
			invert = d.readBoolean();
			break;
			
		case 5:
			counterIndex = d.readShort();
			op = d.readByte();
			low = d.readShort();
			high = d.readShort();
			break;
			
		case 3:
			action = d.readByte();
			break;
			
		case 4:
			fromSlot = d.readByte();
			toSlot = d.readByte();
			break;
			
		case 1:
			textTarget = d.readByte();
			textOffset = d.readByte();
			textBuffer = GameState.readWords(d);
			break;
			
		case 2:
			savedState = Diagram.instance.startSlot;
			variant = d.readByte();
			text = GameState.readWords(d);
			if ((count = d.readByte()) > 0) {
				options = new short[count];
				for (int i = 0; i < count; i++)
					options[i] = d.readShort();
			}
			if ((count = d.readByte()) > 0) {
				altOptions = new short[count];
				for (int i = 0; i < count; i++)
					altOptions[i] = d.readShort();
			}
			framed = d.readBoolean();
			break;
			
		case 13:
			phase = d.readByte();
			reverse = d.readBoolean();
			break;
			
		case 15:
			mode2 = d.readByte();
			pendingMode = d.readByte();
			break;
			
		case 11:
			if ((count = d.readByte()) > 0) {
				Diagram.instance.fullBarStepIds = new int[count];
				for (int i = 0; i < count; i++)
					Diagram.instance.fullBarStepIds[i] = d.readShort();
			}
			break;
			
		case 0:
			Diagram.instance.title = GameState.readWords(d);
			Diagram.instance.subtitle = GameState.readWords(d);
			GameState.readWords(d);
			Diagram.instance.startSlot = d.readByte();
			if ((count = d.readByte()) > 0) {
				Diagram.instance.itemIds = new short[count];
				for (int i = 0; i < count; i++)
					Diagram.instance.itemIds[i] = d.readShort();
			}
			Diagram.instance.count = d.readByte();
			Diagram.instance.order = new byte[Diagram.instance.count];
			if (Diagram.instance.count > 0)
				for (int i = 0; i < Diagram.instance.count; i++)
					Diagram.instance.order[i] = d.readByte();
			break;
			
		case 17:
			break;
			
		case 12:
			target = d.readByte();
			immediate = d.readBoolean();
			param = d.readByte();
			break;
			
		case 16:
			label = GameState.readWords(d);
			posX = d.readByte();
			posY = d.readByte();
			align = d.readByte();
			break;
			
		case 19:
			mode = d.readByte();
			d.readByte();
			extra = d.readShort();
			break;
			
		case 7:
			index = d.readByte();
			visible = d.readBoolean();
			imageId = d.readShort();
			timeout = d.readShort();
			xPercent = d.readShort();
			yPercent = d.readShort();
			break;
		}
	}

	final void execute() {
		Diagram ui = Diagram.instance;
		inputPending = false;
		switch (type) {
		case 3:
			switch (action) {
			case 0:
				ui.pushLevel();
				break;

			case 1:
				ui.popLevel();
				break;

			case 2:
				ui.clearTop();
				break;

			case 3:
				ui.reshuffle = true;
				break;
			}
			break;

		case 4:
			ui.setSlotState(fromSlot, toSlot, 0);
			break;

		case 7:
			Slot sl = getSlots()[index];
			sl.visible = visible;
			sl.timeLeft = timeout;
			sl.imageId = imageId;
			if (sl.timeLeft == 0)
				sl.baseImageId = sl.imageId;
			switch (index) {
			case 0:
				if (sl.imageId > 0 && sl.imageId < 17) {
					if (currentImage != null) {
						ImageCache.releaseEntry(currentImage.index);
						currentImage = null;
					}
					if (GameScreen.imageNames[sl.imageId] == null)
						break;
					if (sl.timeLeft != 0) {
						if (sl.timeLeft != -1)
							sl.timeLeft *= 1000;
						getSlots()[3].visible = false;
						getSlots()[1].visible = false;
						getSlots()[2].visible = false;
						getSlots()[4].visible = false;
						ui.enabled = true;

						getSlots()[4].hidden = false;
						getSlots()[3].hidden = false;
						getSlots()[1].hidden = false;
						getSlots()[2].hidden = false;
						sl.hidden = false;
					}
					currentImage = ImageCache.loadByType(
					GameScreen.imageNames[sl.imageId], 1);
					sl.x = (GameCanvas.screenWidth - ((Image) currentImage.data)
					.getWidth()) >> 1;
					if (timeout != 0)
						sl.y = (GameCanvas.screenHeight - ((Image) currentImage.data)
						.getHeight()) >> 1;
					else
						sl.y = GameCanvas.screenHeight
						- ((Image) currentImage.data).getHeight();
					int color[] = new int[1];
					((Image) currentImage.data).getRGB(color, 0, 1, 0, 0, 1, 1);
					bgColor = color[0] & 0xFFFFFF;
				}
				break;
			default:
				timeout = 0;
				sl.timeLeft = 0;
				if (sl.imageId > 17) {
					if (overlay != null) {
						overlay.release();
						overlay = null;
					}
					overlay = new Sprite3(((short) 2111));
					overlay.setSequenceEx(0, false, false, false);
					sl.x = xPercent == 0 ? 0 : xPercent
							* GameCanvas.screenWidth / 100;
					sl.y = yPercent == 0 ? 0 : yPercent
							* GameCanvas.screenHeight / 100;
				}
			}
			if (overlay == null)
				sl.imageId = -1;
			break;

		case 6:
			if (checkMode == 0) {
				if (invert)
					ui.setFlag(varIndex, (byte) compareValue);
				else
					ui.clearFlag(varIndex, (byte) compareValue);
				if (ui.hasFlag((short) 0, (byte) 116)
						&& GameScreen.instance.bgSprite == null)
					GameScreen.instance.bgSprite = ImageCache.loadEntry(
							((short) 2078), 1);
				else if (!ui.hasFlag((short) 0, (byte) 116)
						&& GameScreen.instance.bgSprite != null) {
					ImageCache.releaseEntry(GameScreen.instance.bgSprite.index);
					GameScreen.instance.bgSprite = null;
				}
				if (GameScreen.maxCounter != 15
						&& ui.hasFlag((short) 0, (byte) 127)) {
					GameScreen.maxCounter = 15;
					GameScreen.instance.autoAdvance = true;
					GameScreen.instance.gameMode = 3;
					GameScreen.instance.cellWidth = (GameCanvas.screenWidth - (GameScreen.instance.barLeft << 1))
							/ GameScreen.maxCounter;
					GameScreen.instance.barX = GameScreen.instance.barLeft
							+ GameScreen.instance.cellWidth
							* GameScreen.maxCounter;
					GameScreen.instance.autoAdvance2 = GameScreen.instance.barX
							+ (-1 * (GameScreen.instance.cellWidth * GameScreen.maxCounter) - (((Image) GameScreen.instance.backgroundSet
									.data).getWidth() >> 1));
					GameScreen.instance.cursorPos = GameScreen.instance.cellWidth
							* GameScreen.instance.difficulty << 16;
				} else if (GameScreen.maxCounter != 10
						&& ui.hasFlag((short) 0, (byte) 126)) {
					GameScreen.instance.autoAdvance = true;
					GameScreen.maxCounter = 10;
					GameScreen.instance.gameMode = 2;
					GameScreen.instance.cellWidth = (GameCanvas.screenWidth - (GameScreen.instance.barLeft << 1))
							/ GameScreen.maxCounter;
					GameScreen.instance.barX = GameScreen.instance.barLeft
							+ GameScreen.instance.cellWidth
							* GameScreen.maxCounter;
					GameScreen.instance.autoAdvance2 = GameScreen.instance.barX
							+ (-1 * (GameScreen.instance.cellWidth * GameScreen.maxCounter) - (((Image) GameScreen.instance.backgroundSet
									.data).getWidth() >> 1));
					GameScreen.instance.cursorPos = GameScreen.instance.cellWidth
							* GameScreen.instance.difficulty << 16;
				} else if (GameScreen.maxCounter != 5 && !ui.hasFlag((short) 0, (byte) 127) && !ui.hasFlag((short) 0, (byte) 126)) {
					GameScreen.instance.autoAdvance = false;
					if (GameScreen.instance.levelTier != 0)
						GameScreen.instance.autoAdvance = true;
					else
						GameScreen.instance.autoAdvance = false;
					GameScreen.maxCounter = 5;
					GameScreen.instance.gameMode = 1;
					GameScreen.instance.cellWidth = (GameCanvas.screenWidth - (GameScreen.instance.barLeft << 1))
							/ GameScreen.maxCounter;
					GameScreen.instance.cursorPos = GameScreen.instance.cellWidth
							* GameScreen.instance.difficulty << 16;
					GameScreen.instance.barX = GameScreen.instance.barLeft
							+ GameScreen.instance.cellWidth
							* GameScreen.maxCounter;
					GameScreen.instance.autoAdvance2 = GameScreen.instance.barX
							+ (-1
									* (GameScreen.instance.cellWidth * GameScreen.maxCounter) - (((Image) GameScreen.instance.backgroundSet
									.data).getWidth() >> 1));
				}
			}
			break;

		case 5:
			int chain;
			int v = ui.counters[counterIndex];
			switch (op) {
			case 0:
			case 3:
				ui.counters[counterIndex] = low;
				break;

			case 1:
				ui.counters[counterIndex] = v + low;
				break;
			}

			chain = GameScreen.instance.levelTier != 0 ? 1 : 0;

			if (!GameScreen.instance.dismissable
					&& -ui.counters[chain] >= GameScreen.maxCounter
					&& !GameScreen.instance.dirtyFlag) {
				if (ui.fullBarStepIds != null) {
					GameScreen.instance.dirtyFlag = true;
					ui.finished = false;
					int picked = MathUtil.randomRange(0,
							ui.fullBarStepIds.length - 1);
					args = null;
					args = new short[1];
					args[0] = (short) ui.fullBarStepIds[picked];
					ui.fullBarStepIds = null;
				} else {
					ui.finished = true;
					ui.visible = false;
				}
			}
			break;

		case 19:
			if (mode == 1) {
				args = null;
				args = new short[1];
				args[0] = extra;
			}
			break;

		case 1:
			if (textTarget != 17) {
				if (textTarget == 0 || textTarget == 16)
					textTarget = ui.startSlot;
				byte slot = textTarget;
				if (ui.currentSlot != slot)
					ui.select(slot, (byte) -1);
				ui.setSlotState(slot, textOffset, textBuffer.length());
			} else
				ui.currentSlot = -1;
			if (textBuffer.charAt(0) == '+') {
				textBuffer = textBuffer.trim();
				if (textBuffer.length() > 1)
					inputPending = true;
				textBuffer = textBuffer.substring(1);
				ui.setSlotState(textTarget, textOffset, 0);
			}
			Diagram.textBox.setContent(textBuffer);
			break;

		case 2:
			Diagram.menu.atEnd = false;
			if (framed)
				ui.pushLevel();
			ui.next(this);
			if (framed)
				ui.popLevel();
			return;

		case 8:
			if (state > 0) {
				ui.fadeTime = -1;
				ui.fading = true;
				ui.fadeDone = false;
				ui.fadeMode = state;
				if ((state == 1 && ui.fadeLevel == 15)
						|| (state == 3 && ui.fadeLevel == 31))
					break;
				ui.fadeLevel = -1;
				break;
			}
			if (countdown > 0) {
				if (timer <= 0)
					countdown = 0;
				else {
					slideLimit = (byte) (1 * (countdown + 1));
					slideSpeed = (byte) (countdown + 1);
					scrollOffset = 0;
				}
			}
			switch (slot) {
			case 0:
				if (timer > 0) {
					for (int i = slots.length - 1; i >= 0; i--) {
						slots[i].hidden = true;
						slots[i].timeLeft = (short) (timer * 1000);
					}
				}
				break;
				
			case 1:
				sl = getSlots()[0];
				if (countdown > 0) {
					sl.hidden = true;
					sl.timeLeft = (short) (timer * 1000);
				}
				break;
				
			case 2:
				if (countdown > 0) {
					slots[3].hidden = true;
					slots[3].timeLeft = (short) (timer * 1000);
				}
				break;
				
			case 3:
				if (countdown > 0) {
					slots[1].hidden = true;
					slots[1].timeLeft = (short) (timer * 1000);
				}
				break;
				
			case 4:
				if (countdown > 0) {
					slots[2].hidden = true;
					slots[2].timeLeft = (short) (timer * 1000);
				}
				break;
			}
			break;

		case 17:
			ui.unlinkItem((Step) Diagram.menu.getSelectedItem());
			break;

		case 9:
			ui.finished = true;
			if (enabled)
				ui.visible = true;
			else
				ui.visible = false;
			break;

		case 15:
			GameScreen.difficulty2 = 2;
			GameScreen.maxStage = mode2;
			GameScreen.minStage = -1;
			if (mode2 == 0)
				GameScreen.minStage = 3;
			if (mode2 == 2)
				GameScreen.minStage = 3;
			if (GameScreen.minStage != -1) {
				GameScreen.instance.disposeSprites();
				Diagram.releaseResources();
				GameScreen.instance.showScreen(((byte) 32));
			} else
				ui.chooseNext(this);
			break;

		case 12:
			if (target != 17) {
				if (immediate) {
					ui.release(target);
				} else
					ui.select(target, param);
			}
			break;

		case 13:
			GameScreen.instance.levelTier = phase;
			GameScreen.instance.dismissable = reverse;
			if (GameScreen.instance.levelTier == 0
					&& (GameScreen.instance.hudDisplay == null || GameScreen.instance.hudDisplay.def.id != ((short) 3086))) {
				if (GameScreen.instance.hudDisplay != null) {
					GameScreen.instance.hudDisplay.release();
					GameScreen.instance.hudDisplay = null;
				}
				GameScreen.instance.autoAdvance = false;
				GameScreen.instance.bottomPanel = new Sprite3(((short) 3087));
				GameScreen.instance.bottomPanel.setSequence(10, false, false);
				GameScreen.instance.bottomPanel.advance();
				GameScreen.instance.hudDisplay = new Sprite3(((short) 3086));
				GameScreen.instance.hudDisplay.setChild(0,
						GameScreen.instance.bottomPanel);
				GameScreen.instance.hudDisplay.setSequence(0, false, false);
				GameScreen.instance.hudDisplay.advance();
			} else if (GameScreen.instance.levelTier == 1
					&& (GameScreen.instance.hudDisplay == null || GameScreen.instance.hudDisplay.def.id != ((short) 3088))) {
				if (GameScreen.instance.bottomPanel != null) {
					GameScreen.instance.bottomPanel.release();
					GameScreen.instance.bottomPanel = null;
				}
				if (GameScreen.instance.hudDisplay != null) {
					GameScreen.instance.hudDisplay.release();
					GameScreen.instance.hudDisplay = null;
				}
				GameScreen.instance.autoAdvance = true;
				GameScreen.instance.hudDisplay = new Sprite3(((short) 3088));
				GameScreen.instance.hudDisplay.setSequence(0, false, false);
				GameScreen.instance.hudDisplay.advance();
			} else if (GameScreen.instance.levelTier == 2
					&& (GameScreen.instance.hudDisplay == null || GameScreen.instance.hudDisplay.def.id != ((short) 3085))) {
				if (GameScreen.instance.bottomPanel != null) {
					GameScreen.instance.bottomPanel.release();
					GameScreen.instance.bottomPanel = null;
				}
				if (GameScreen.instance.hudDisplay != null) {
					GameScreen.instance.hudDisplay.release();
					GameScreen.instance.hudDisplay = null;
				}
				GameScreen.instance.autoAdvance = true;
				GameScreen.instance.hudDisplay = new Sprite3(((short) 3085));
				GameScreen.instance.hudDisplay.setSequence(0, false, false);
				GameScreen.instance.hudDisplay.advance();
			}
			break;

		case 16:
			if (ui.extra == null)
				ui.extra = ImageCache.loadEntry(((short) 2071), 1);
			int padH = ((Image) ui.extra.data).getHeight() >> 1, py = 0;
			py = Diagram.textBox.top + 10;
			int availH = GameCanvas.screenHeight / 3;
			int availRows = ScrollText.linesFitting(ScrollText.getFont(0).lineHeight, availH, 5, padH, 0);

			if (availRows < GameScreen.scrollOffset) {
				availRows = GameScreen.scrollOffset;
			}
			int height = ScrollText.measureHeight(ScrollText.getFont(0).lineHeight, availRows, 5, padH, 0);
			if (height < availH) {
				availRows++;
			}
			height = ScrollText.measureHeight(ScrollText.getFont(0).lineHeight, availRows, 5, padH, 0);

			menuView = new ScrollText((byte) 0, 0, 1, (byte) 0, 2, py,
					GameCanvas.screenWidth - 4, height);
			menuView.setPadding(5, 5);
			menuView.setMargins(5, padH);
			menuView.setScrollStyle((byte) 1);
			menuView.setDecorated();
			menuView.setScrollbar(false);
			menuView.setFillColor(54745);
			menuView.clearFrameColor();
			menuView.drawBackground = false;
			menuView.bulletStyle = 1;
			menuView.borderWidth = 2;
			menuView.enableOutline();
			menuView.enabled = true;
			blinkTimer = blinkPeriod;
			if (align != -1) {
				posX = posX * GameCanvas.screenWidth / 100;
				posY = posY * GameCanvas.screenHeight / 100;
			}
			menuView.setContent(label);
			break;
		}
		if (type == 8) {
			if (!ui.fading)
				ui.chooseNext(this);
		} else if (type == 1 && textBuffer.length() == 0)
			ui.chooseNext(this);
		else if (type == 7) {
			if (timeout == 0)
				ui.chooseNext(this);
		} else if (type != 1 && type != 2 && type != 9 && type != 15 && type != 16)
			ui.chooseNext(this);
	}

	final void onInput(int f) {
		Diagram ui = Diagram.instance;
		Step currentItem;
		switch (type) {

		case 2:
			currentItem = (Step) Diagram.menu.getSelectedItem();
			boolean done = Diagram.menu.handleKey(f);
			Step newItem;
			if ((newItem = (Step) Diagram.menu.getSelectedItem()) != currentItem)
				ui.setSlotState(newItem.savedState, newItem.variant,
						text.length());
			if (done) {
				ui.setSlotState(newItem.savedState, newItem.variant, 0);
				ui.chooseNext(newItem);
			}
			break;

		case 8:
			if (!ui.fadeDone && f == 0)
				break;
			ui.chooseNext(this);
			break;

		case 16:
			blinkTimer -= GameState.frameElapsed;
			if (blinkTimer <= 0) {
				blinkOn = !blinkOn;
				blinkTimer = blinkPeriod;
			}
			if (menuView.handleKey(f)) {
				ui.chooseNext(this);
			}
			break;

		case 15:
			ui.chooseNext(this);
			break;

		case 1:
			if (Diagram.textBox.handleKey(f)) {
				ui.setSlotState(ui.currentSlot, textOffset, 0);
				inputPending = false;
				ui.chooseNext(this);
			}
			break;

		case 7:
			Slot sl = getSlots()[index];
			if ((sl.timeLeft == -1 && f != 0) || sl.timeLeft == 0 || f != 0) {
				sl.timeLeft = 0;

				getSlots()[3].visible = true;
				getSlots()[1].visible = true;
				getSlots()[2].visible = true;
				getSlots()[4].visible = true;

				ui.enabled = false;

				if (currentImage != null) {
					ImageCache.releaseEntry(currentImage.index);
					currentImage = null;
				}
				currentImage = ImageCache.loadByType(
						GameScreen.imageNames[sl.baseImageId], 1);
				sl.x = (GameCanvas.screenWidth - ((Image) currentImage.data)
						.getWidth()) >> 1;
				sl.y = GameCanvas.screenHeight
						- ((Image) currentImage.data).getHeight();
				int color[] = new int[1];
				((Image) currentImage.data).getRGB(color, 0, 1, 0, 0, 1, 1);
				bgColor = color[0] & 0xFFFFFF;
				ui.chooseNext(this);
			}
			break;
		}
	}

	final short getIdIfReady() {
		if(type == 6 && checkMode == 1 && Diagram.instance.hasFlag(varIndex, (byte) compareValue) != invert)
			return -1;
		if(type == 5 && op == 2 && (Diagram.instance.counters[counterIndex] < low || Diagram.instance.counters[counterIndex] > high))
			return -1;
		return id;
	}

	static Slot[] getSlots() {
		if (slots == null) {
			slots = new Slot[5];
			for (int i = 0; i < 5; i++)
				slots[i] = new Slot();
		}
		return slots;
	}

	static void resetSlots() {
		Slot[] slots = getSlots();
		for (int i = 0; i < slots.length; i++) {
			slots[i].visible = true;
			slots[i].baseImageId = 0;
			slots[i].imageId = -1;
			slots[i].timeLeft = 0;
			slots[i].x = 0;
			slots[i].y = 0;
		}
	}

	static void drawSlot(Graphics gfx, int s) {
		int offset = 0;
		Slot slot;
		Diagram ui = Diagram.instance;
		if (!(slot = getSlots()[s]).visible)
			return;
		if (slot.imageId != -1 && overlay != null)
			overlay.paintAt(slot.x, slot.y, false, false);

		switch (s) {
		
		case 0:
			if (currentImage != null) {
				if (slots[s].hidden)
					offset += scrollOffset;
				gfx.setColor(bgColor);
				gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				GraphicsUtil.drawHandle(currentImage,
						slot.x + offset, slot.y);
			}
			break;
		
		case 1:
			if (slots[s].hidden)
				offset += scrollOffset;
			ui.paintSlot(ui.startSlot, offset);
			break;
			
		case 2:
			if (slots[s].hidden)
				offset += scrollOffset;
			byte slotA = (byte) (ui.shownSlots >> 8);
			byte slotB = (byte) ui.shownSlots;
			if (slotA != -1 && slotA != ui.currentSlot)
				ui.paintSlot(slotA, offset);
			if (slotB != -1 && slotB != ui.currentSlot)
				ui.paintSlot(slotB, offset);
			if (ui.currentSlot != -1 && ui.currentSlot != ui.startSlot)
				ui.paintSlot(ui.currentSlot, offset);
			break;
			
		case 4:
			if(ui.fading) {
				ui.paintFade(gfx);
			}
			break;
		
		case 3:
			if (slots[s].hidden)
				offset += scrollOffset;
			boolean showExpr = false, showMenu = false;
			Diagram.icons.offsetX = offset;
			Diagram.icons.paint(gfx);
			if (ui.current != null) {
				if (textTarget == 17) {
					gfx.setColor(0);
					gfx.fillRect(0, Diagram.textBox.top - 4,
							GameCanvas.screenWidth, Diagram.textBox.height + 8);
				}
				Step currentItem = ui.current;
				switch (currentItem.type) {
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 17:
					break;
				case 2:
					showExpr = Diagram.menu.getCurrentChars()[0] == '+';
					showMenu = !showExpr;
					if (showExpr)
						ui.showBubble(Diagram.menu, offset);
					if (showMenu)
						ui.showPointer(Diagram.menu, offset, 0);
					Diagram.menu.offsetX = offset;
					Diagram.menu.paint(gfx);
					break;
				case 1:
					if (textTarget != 17) {
						showMenu = !inputPending;
						showExpr = inputPending;
					}
					if (showExpr)
						ui.showBubble(Diagram.textBox, offset);
					else if (showMenu)
						ui.showPointer(Diagram.textBox, offset, 0);
					else
						Diagram.textBox.showPointer(false, 0, 0, false);
					Diagram.textBox.offsetX = offset;
					Diagram.textBox.paint(gfx);
					break;
				case 16:
					GameScreen.drawBackground(5, 0, GameCanvas.screenHeight);
					currentItem.menuView.paint(gfx);
					if (ui.extra == null)
						ui.extra = ImageCache.loadEntry(((short) 2071), 1);
					GraphicsUtil
							.drawHandle(
									ui.extra,
									GameCanvas.screenWidth
											- ((Image) ui.extra.data).getWidth() >> 1,
									currentItem.menuView.bottom
											- (((Image) ui.extra.data)
													.getHeight() >> 1));
					if (currentItem.align != -1)
						ScrollText.drawBullet(currentItem.posX, currentItem.posY,
								currentItem.align,
								currentItem.blinkOn ? (byte) 0 : (byte) 1);
					break;
				default:
					break;
				}
			}
			break;
		}
	}

	static void tickSlots() {
		Slot[] slots = getSlots();
		for (int i = 0; i < slots.length; i++) {
			Slot w;
			short r;
			if ((r = (w = slots[i]).timeLeft) > 0
					&& ((r = (short) (r - GameState.frameElapsed)) < 0))
				r = 0;
			if (r == 0 && w.baseImageId != w.imageId) {
				w.hidden = false;
				if (i == 3) {
					Diagram.menu.offsetX = 0;
					Diagram.textBox.offsetX = 0;
				}
			}
			w.timeLeft = r;
		}
		if (baseTick <= 0)
			baseTick = 65536000 / GameCanvas.frameDelay;
		timeScale = 1 << 16;
		int tick;
		if (GameState.frameElapsed > 0 && GameState.frameElapsed >= 1000) {
			tick = 65536000 / GameState.frameElapsed;
			if (tick > baseTick)
				timeScale = (int) (((long) tick << 32) / ((long) baseTick) >> 16);
		}

		if (forward && active) {
			if ((scrollOffset += (slideSpeed * timeScale >> 16)) >= (slideLimit << 1)) {
				scrollOffset = slideLimit;
				forward = false;
			}
		} else if (!forward && !active) {
			if ((scrollOffset -= (slideSpeed * timeScale >> 16)) <= 0) {
				scrollOffset = 0;
				forward = true;
			}
		}
		if (overlay != null) {
			if (((Sprite3) overlay).finished) {
				overlay.release();
				overlay = null;
			} else
				overlay.advance();
		}
	}
}
