/*
 * Runs one scripted command, read from a DataBuffer, against the shared Diagram and GameScreen
 * state. The constructor reads a common args list and then a payload whose layout depends on type.
 * execute() applies the command and then either advances at once through chooseNext or leaves the
 * step waiting for onInput() to advance it. getIdIfReady() gates conditional steps. The static
 * slot methods manage five display layers: getSlots creates them, execute and onInput change them,
 * drawSlot paints them and tickSlots counts down their timers and moves the shared slide offset
 * each frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class Step {
	/**
	 * Chooses the payload layout the constructor reads and the branch taken in execute, onInput
	 * and getIdIfReady.
	 */
	public int type;
	public short id;
	/**
	 * Stays null when the leading count byte is zero; execute for types 5 and 19 can replace it
	 * with a one-element array holding a step id.
	 */
	public short args[];
	/**
	 * timeScale is a 16.16 fixed-point speed factor rebuilt by tickSlots each tick; baseTick is
	 * computed once, lazily, as 65536000 / frameDelay.
	 */
	private static int timeScale, baseTick;
	/**
	 * Slide motion shared by all hidden layers: slideOffset moves by slideSpeed per tick up to
	 * twice slideLimit; a type 8 step sets both to strength + 1.
	 */
	private static byte slideSpeed = 5;
	private static byte slideLimit = 1;
	/**
	 * The offset grows only while forward and active are both true and shrinks only while both are
	 * false; other combinations hold it still.
	 */
	public static boolean forward = true;
	private static int slideOffset = 0;
	public static boolean active = true;
	
	private short flagScope;
	private byte checkMode;
	private short flagBit;
	private boolean flagValue;
	private byte fadeMode;
	private byte slideTarget;
	private short slideSeconds;
	private byte slideStrength;
	private boolean won;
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
	
	/**
	 * Five layers, indexed 0 background image, 1 start slot, 2 other slots, 3 icons plus text or
	 * menu, 4 fade, as drawSlot paints them.
	 */
	static Slot slots[];
	/**
	 * Background image entry for slot 0; the previous entry is released through ImageCache before
	 * a new one is loaded.
	 */
	public static Slot2 currentImage = null;
	/**
	 * RGB of the background image's top-left pixel with alpha masked off, used to fill the screen
	 * behind the image.
	 */
	private static int bgColor = 0;
	/**
	 * Animated sprite shown for slot images above 17; tickSlots releases it once it reports
	 * finished.
	 */
	public static Sprite3 overlay = null;
	
	/**
	 * Copied from Diagram.instance.startSlot while reading, so the type 0 header step must be read
	 * before the choice steps for this to hold its value.
	 */
	private byte startSlot;
	public byte choiceSeq;
	public String text;
	public short options[];
	public short unlinkIds[];
	private boolean framed;
	
	/**
	 * Cleared at the start of every execute; set by a type 1 step whose text starts with '+' and
	 * has more after it.
	 */
	public static boolean bubbleText;
	/**
	 * These text fields are static, so every type 1 step read overwrites them and execute uses the
	 * values of the most recent read.
	 */
	public static byte textTarget;
	private static byte textSeq;
	private static String textBuffer;
	
	private byte poseSlot;
	private byte poseSeq;
	private byte mode;
	private short jumpId;
	private byte target;
	private boolean release;
	private byte position;
	private byte hudTier;
	private boolean ignoreFullBar;
	private byte miniGame;
	public static byte miniGameBonus;
	/**
	 * Eight frame delays, fixed when the class is initialised.
	 */
	private static int blinkPeriod = GameCanvas.frameDelay << 3;
	
	/**
	 * Built by a type 16 execute; blinkTimer and blinkOn drive the bullet blink in onInput and
	 * drawSlot.
	 */
	private ScrollText captionView = null;
	private int blinkTimer = 0;
	private boolean blinkOn = false;
	private int posX = 0;
	private int posY = 0;
	private byte bulletFrame = -1;
	private String label;

	/**
	 * Reads a count byte and that many shorts into args, then the type's payload. Types 0 and 11
	 * write into Diagram.instance instead of fields, type 15 also sets the static miniGameBonus,
	 * and types not listed read only args.
	 */
	Step(int type, DataBuffer d, short id) {
		this.type = type;
		this.id = id;
		int count;
		if ((count = d.readByte()) != 0) {
			args = new short[count];
			for (int i = 0; i < count; i++)
				args[i] = d.readShort();
		}
		switch (this.type) {
		case 9:
			won = d.readBoolean();
			break;
			
		case 8:
			fadeMode = d.readByte();
			slideTarget = d.readByte();
			// These three bytes carry nothing used here but must be consumed to keep the stream
			// aligned with later fields.
			d.readByte();
			d.readByte();
			d.readByte();
			slideStrength = d.readByte();
			slideSeconds = d.readShort();
			break;
			
		case 6:
			flagScope = d.readShort();
			flagBit = d.readShort();
			checkMode = d.readByte();
			flagValue = d.readBoolean();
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
			poseSlot = d.readByte();
			poseSeq = d.readByte();
			break;
			
		case 1:
			textTarget = d.readByte();
			textSeq = d.readByte();
			textBuffer = GameState.readWords(d);
			break;
			
		case 2:
			// Captured before the payload so each option remembers the start slot current at read
			// time.
			startSlot = Diagram.instance.startSlot;
			choiceSeq = d.readByte();
			text = GameState.readWords(d);
			if ((count = d.readByte()) > 0) {
				options = new short[count];
				for (int i = 0; i < count; i++)
					options[i] = d.readShort();
			}
			if ((count = d.readByte()) > 0) {
				unlinkIds = new short[count];
				for (int i = 0; i < count; i++)
					unlinkIds[i] = d.readShort();
			}
			framed = d.readBoolean();
			break;
			
		case 13:
			hudTier = d.readByte();
			ignoreFullBar = d.readBoolean();
			break;
			
		case 15:
			miniGame = d.readByte();
			miniGameBonus = d.readByte();
			break;
			
		case 11:
			if ((count = d.readByte()) > 0) {
				// Replaces any previous list; a count of zero leaves the old list in place.
				Diagram.instance.fullBarStepIds = new int[count];
				for (int i = 0; i < count; i++)
					Diagram.instance.fullBarStepIds[i] = d.readShort();
			}
			break;
			
		case 0:
			Diagram.instance.title = GameState.readWords(d);
			Diagram.instance.subtitle = GameState.readWords(d);
			// A third string is read and discarded to stay aligned.
			GameState.readWords(d);
			Diagram.instance.startSlot = d.readByte();
			if ((count = d.readByte()) > 0) {
				Diagram.instance.itemIds = new short[count];
				for (int i = 0; i < count; i++)
					Diagram.instance.itemIds[i] = d.readShort();
			}
			Diagram.instance.count = d.readByte();
			// Allocated even when the count is zero, so order is never null after a header step.
			Diagram.instance.order = new byte[Diagram.instance.count];
			if (Diagram.instance.count > 0)
				for (int i = 0; i < Diagram.instance.count; i++)
					Diagram.instance.order[i] = d.readByte();
			break;
			
		case 17:
			break;
			
		case 12:
			target = d.readByte();
			release = d.readBoolean();
			position = d.readByte();
			break;
			
		case 16:
			label = GameState.readWords(d);
			posX = d.readByte();
			posY = d.readByte();
			bulletFrame = d.readByte();
			break;
			
		case 19:
			mode = d.readByte();
			// Skipped byte, read only for alignment.
			d.readByte();
			jumpId = d.readShort();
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

	/**
	 * Applies the command, then the closing checks decide whether to advance. Types 1 (unless its
	 * text ended up empty), 2, 9, 15 and 16 never advance here; type 8 advances only when no fade
	 * started; type 7 only when its timeout is 0; every other type advances at once.
	 */
	final void execute() {
		Diagram ui = Diagram.instance;
		bubbleText = false;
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
				// Only raises the flag; the Diagram acts on it elsewhere.
				ui.reshuffle = true;
				break;
			}
			break;

		case 4:
			ui.setSlotState(poseSlot, poseSeq, 0);
			break;

		case 7:
			// index is used unchecked and must be 0 to 4.
			Slot slotEntry = getSlots()[index];
			slotEntry.visible = visible;
			slotEntry.timeLeft = timeout;
			slotEntry.imageId = imageId;
			// A permanent image (timeout 0) becomes the base image that onInput restores after a
			// timed one.
			if (slotEntry.timeLeft == 0)
				slotEntry.baseImageId = slotEntry.imageId;
			switch (index) {
			case 0:
				// Only ids 1 to 16 load a background; the old image is released first, so a
				// missing name leaves no background at all.
				if (slotEntry.imageId > 0 && slotEntry.imageId < 17) {
					if (currentImage != null) {
						ImageCache.releaseEntry(currentImage.index);
						currentImage = null;
					}
					if (GameScreen.imageNames[slotEntry.imageId] == null)
						break;
					if (slotEntry.timeLeft != 0) {
						// Data gives seconds, -1 means wait for a key and stays as is; for example
						// 3 becomes 3000 ms.
						if (slotEntry.timeLeft != -1)
							slotEntry.timeLeft *= 1000;
						// A timed image hides the other four layers and enables the Diagram;
						// hidden is cleared so nothing slides during it.
						getSlots()[3].visible = false;
						getSlots()[1].visible = false;
						getSlots()[2].visible = false;
						getSlots()[4].visible = false;
						ui.enabled = true;

						getSlots()[4].hidden = false;
						getSlots()[3].hidden = false;
						getSlots()[1].hidden = false;
						getSlots()[2].hidden = false;
						slotEntry.hidden = false;
					}
					currentImage = ImageCache.loadByType(
					GameScreen.imageNames[slotEntry.imageId], 1);
					slotEntry.x = (GameCanvas.screenWidth - ((Image) currentImage.data)
					.getWidth()) >> 1;
					// Timed images are centred vertically, permanent ones sit on the bottom edge;
					// with a 320-high screen and 200-high image y is 60 or 120.
					if (timeout != 0)
						slotEntry.y = (GameCanvas.screenHeight - ((Image) currentImage.data)
						.getHeight()) >> 1;
					else
						slotEntry.y = GameCanvas.screenHeight
						- ((Image) currentImage.data).getHeight();
					int color[] = new int[1];
					((Image) currentImage.data).getRGB(color, 0, 1, 0, 0, 1, 1);
					bgColor = color[0] & 0xFFFFFF;
				}
				break;
			// Non-background slots are forced to timeout 0, so the closing check advances
			// immediately.
			default:
				timeout = 0;
				slotEntry.timeLeft = 0;
				// Any id above 17 creates the same fixed sprite; position is a percentage of the
				// screen, so xPercent 50 on a 240-wide screen gives x 120.
				if (slotEntry.imageId > 17) {
					if (overlay != null) {
						overlay.release();
						overlay = null;
					}
					overlay = new Sprite3((short) 2111);
					overlay.setSequenceEx(0, false, false, false);
					slotEntry.x = xPercent == 0 ? 0 : xPercent
							* GameCanvas.screenWidth / 100;
					slotEntry.y = yPercent == 0 ? 0 : yPercent
							* GameCanvas.screenHeight / 100;
				}
			}
			// With no overlay the slot's imageId becomes -1, slot 0 included, so drawSlot skips
			// the overlay paint for it.
			if (overlay == null)
				slotEntry.imageId = -1;
			break;

		case 6:
			// Only checkMode 0 changes a flag here; checkMode 1 is a condition read by
			// getIdIfReady.
			if (checkMode == 0) {
				if (flagValue)
					ui.setFlag(flagScope, (byte) flagBit);
				else
					ui.clearFlag(flagScope, (byte) flagBit);
				// Flag 116 of scope 0 keeps bgSprite loaded while set and released while clear.
				if (ui.hasFlag((short) 0, (byte) 116)
						&& GameScreen.instance.bgSprite == null)
					GameScreen.instance.bgSprite = ImageCache.loadEntry(
							((short) 2078), 1);
				else if (!ui.hasFlag((short) 0, (byte) 116)
						&& GameScreen.instance.bgSprite != null) {
					ImageCache.releaseEntry(GameScreen.instance.bgSprite.index);
					GameScreen.instance.bgSprite = null;
				}
				// Bar capacity follows flags 127 (15 cells), 126 (10 cells) or neither (5 cells),
				// tested in that order; each barMax guard skips the rebuild when the size already
				// matches.
				if (GameScreen.barMax != 15
						&& ui.hasFlag((short) 0, (byte) 127)) {
					GameScreen.barMax = 15;
					GameScreen.instance.endMarksOnly = true;
					GameScreen.instance.barScale = 3;
					// cellWidth splits the width left between the two barLeft margins: 240 wide
					// with barLeft 10 gives 220 / 15 = 14, and barX = 10 + 14 * 15 = 220.
					GameScreen.instance.cellWidth = (GameCanvas.screenWidth - (GameScreen.instance.barLeft << 1))
							/ GameScreen.barMax;
					GameScreen.instance.barX = GameScreen.instance.barLeft
							+ GameScreen.instance.cellWidth
							* GameScreen.barMax;
					// Subtracting the full bar length brings iconX back to barLeft minus half the
					// end icon's width, e.g. 10 - 8 = 2 for a 16-wide icon.
					GameScreen.instance.iconX = GameScreen.instance.barX
							+ (-1 * (GameScreen.instance.cellWidth * GameScreen.barMax) - (((Image) GameScreen.instance.endIcon
									.data).getWidth() >> 1));
					// Multiplication binds before the shift, so this is cellWidth * barLevel in
					// 16.16 fixed point, e.g. 14 * 2 = 28 becomes 28 << 16.
					GameScreen.instance.cursorPos = GameScreen.instance.cellWidth
							* GameScreen.instance.barLevel << 16;
				} else if (GameScreen.barMax != 10
						&& ui.hasFlag((short) 0, (byte) 126)) {
					GameScreen.instance.endMarksOnly = true;
					GameScreen.barMax = 10;
					GameScreen.instance.barScale = 2;
					GameScreen.instance.cellWidth = (GameCanvas.screenWidth - (GameScreen.instance.barLeft << 1))
							/ GameScreen.barMax;
					GameScreen.instance.barX = GameScreen.instance.barLeft
							+ GameScreen.instance.cellWidth
							* GameScreen.barMax;
					GameScreen.instance.iconX = GameScreen.instance.barX
							+ (-1 * (GameScreen.instance.cellWidth * GameScreen.barMax) - (((Image) GameScreen.instance.endIcon
									.data).getWidth() >> 1));
					GameScreen.instance.cursorPos = GameScreen.instance.cellWidth
							* GameScreen.instance.barLevel << 16;
				} else if (GameScreen.barMax != 5 && !ui.hasFlag((short) 0, (byte) 127) && !ui.hasFlag((short) 0, (byte) 126)) {
					// Immediately overridden: tier 0 shows all marks, other tiers show end marks
					// only.
					GameScreen.instance.endMarksOnly = false;
					if (GameScreen.instance.hudTier != 0)
						GameScreen.instance.endMarksOnly = true;
					else
						GameScreen.instance.endMarksOnly = false;
					GameScreen.barMax = 5;
					GameScreen.instance.barScale = 1;
					GameScreen.instance.cellWidth = (GameCanvas.screenWidth - (GameScreen.instance.barLeft << 1))
							/ GameScreen.barMax;
					GameScreen.instance.cursorPos = GameScreen.instance.cellWidth
							* GameScreen.instance.barLevel << 16;
					GameScreen.instance.barX = GameScreen.instance.barLeft
							+ GameScreen.instance.cellWidth
							* GameScreen.barMax;
					GameScreen.instance.iconX = GameScreen.instance.barX
							+ (-1
									* (GameScreen.instance.cellWidth * GameScreen.barMax) - (((Image) GameScreen.instance.endIcon
									.data).getWidth() >> 1));
				}
			}
			break;

		case 5:
			// Ops 0 and 3 assign low, op 1 adds low; op 2 changes nothing and is tested only in
			// getIdIfReady.
			int barCounter;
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

			// The bar reads counter 1 for non-zero HUD tiers and counter 0 otherwise.
			barCounter = GameScreen.instance.hudTier != 0 ? 1 : 0;

			// The bar is full once the negated counter reaches barMax, e.g. counter -5 with barMax
			// 5; fullBarHandled makes this fire once.
			if (!GameScreen.instance.ignoreFullBar
					&& -ui.counters[barCounter] >= GameScreen.barMax
					&& !GameScreen.instance.fullBarHandled) {
				// With a list, a random listed step becomes this step's sole arg and the list is
				// cleared, so only one pick ever happens; without one the script ends with visible
				// false.
				if (ui.fullBarStepIds != null) {
					GameScreen.instance.fullBarHandled = true;
					ui.finished = false;
					int picked = MathUtil.randomRange(0,
							ui.fullBarStepIds.length - 1);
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
			// Other modes keep the args read from data.
			if (mode == 1) {
				args = new short[1];
				args[0] = jumpId;
			}
			break;

		case 1:
			// Target 17 means no speaker slot; 0 and 16 map to the start slot, rewriting the
			// shared textTarget.
			if (textTarget != 17) {
				if (textTarget == 0 || textTarget == 16)
					textTarget = ui.startSlot;
				byte slot = textTarget;
				if (ui.currentSlot != slot)
					ui.select(slot, (byte) -1);
				ui.setSlotState(slot, textSeq, textBuffer.length());
			} else
				ui.currentSlot = -1;
			// The text must be non-empty for charAt. A leading '+' marks bubble text: "+Hi"
			// becomes "Hi" with bubbleText true, while "+" becomes "" with bubbleText false, and
			// the empty text then advances at the end.
			if (textBuffer.charAt(0) == '+') {
				textBuffer = textBuffer.trim();
				if (textBuffer.length() > 1)
					bubbleText = true;
				textBuffer = textBuffer.substring(1);
				ui.setSlotState(textTarget, textSeq, 0);
			}
			Diagram.textBox.setContent(textBuffer);
			break;

		case 2:
			// framed choices run inside their own pushed level, popped straight after next; the
			// return skips the closing advance checks.
			Diagram.menu.atEnd = false;
			if (framed)
				ui.pushLevel();
			ui.next(this);
			if (framed)
				ui.popLevel();
			return;

		case 8:
			// A fade start ignores the slide settings; fadeLevel restarts at -1 unless it already
			// sits at 15 for mode 1 or 31 for mode 3.
			if (fadeMode > 0) {
				ui.fadeTime = -1;
				ui.fading = true;
				ui.fadeDone = false;
				ui.fadeMode = fadeMode;
				if ((fadeMode == 1 && ui.fadeLevel == 15)
						|| (fadeMode == 3 && ui.fadeLevel == 31))
					break;
				ui.fadeLevel = -1;
				break;
			}
			// Strength with no positive duration is zeroed, which disables the per-slot branches
			// below; strength 2 otherwise gives speed 3 and limit 3.
			if (slideStrength > 0) {
				if (slideSeconds <= 0)
					slideStrength = 0;
				else {
					slideLimit = (byte) (slideStrength + 1);
					slideSpeed = (byte) (slideStrength + 1);
					slideOffset = 0;
				}
			}
			// Target 0 hides every slot whenever seconds is positive; targets 1 to 4 map to slots
			// 0, 3, 1 and 2 and need a positive strength. Durations above 32 seconds wrap when
			// cast to short.
			switch (slideTarget) {
			case 0:
				if (slideSeconds > 0) {
					for (int i = slots.length - 1; i >= 0; i--) {
						slots[i].hidden = true;
						slots[i].timeLeft = (short) (slideSeconds * 1000);
					}
				}
				break;
				
			case 1:
				slotEntry = getSlots()[0];
				if (slideStrength > 0) {
					slotEntry.hidden = true;
					slotEntry.timeLeft = (short) (slideSeconds * 1000);
				}
				break;
				
			case 2:
				if (slideStrength > 0) {
					// These branches use the static array directly, so getSlots must already have
					// created it.
					slots[3].hidden = true;
					slots[3].timeLeft = (short) (slideSeconds * 1000);
				}
				break;
				
			case 3:
				if (slideStrength > 0) {
					slots[1].hidden = true;
					slots[1].timeLeft = (short) (slideSeconds * 1000);
				}
				break;
				
			case 4:
				if (slideStrength > 0) {
					slots[2].hidden = true;
					slots[2].timeLeft = (short) (slideSeconds * 1000);
				}
				break;
			}
			break;

		case 17:
			// Removes the step currently highlighted in the menu.
			ui.unlinkItem((Step) Diagram.menu.getSelectedItem());
			break;

		case 9:
			ui.finished = true;
			if (won)
				ui.visible = true;
			else
				ui.visible = false;
			break;

		case 15:
			// Mini-games 0 and 2 leave this screen for screen 32 after freeing sprites and
			// resources; any other value just advances.
			GameScreen.miniGameEntry = 2;
			GameScreen.miniGame = miniGame;
			GameScreen.miniGameStage = -1;
			if (miniGame == 0)
				GameScreen.miniGameStage = 3;
			if (miniGame == 2)
				GameScreen.miniGameStage = 3;
			if (GameScreen.miniGameStage != -1) {
				GameScreen.instance.disposeSprites();
				Diagram.releaseResources();
				GameScreen.instance.showScreen((byte) 32);
			} else
				ui.chooseNext(this);
			break;

		case 12:
			// Target 17 does nothing; otherwise the slot is released or selected at the given
			// position.
			if (target != 17) {
				if (release) {
					ui.release(target);
				} else
					ui.select(target, position);
			}
			break;

		case 13:
			GameScreen.instance.hudTier = hudTier;
			GameScreen.instance.ignoreFullBar = ignoreFullBar;
			// Each tier 0, 1 or 2 builds its HUD sprite only when the current one has a different
			// definition id; other tiers change nothing else.
			if (GameScreen.instance.hudTier == 0
					&& (GameScreen.instance.hudDisplay == null || GameScreen.instance.hudDisplay.def.id != 3086)) {
				if (GameScreen.instance.hudDisplay != null) {
					GameScreen.instance.hudDisplay.release();
					GameScreen.instance.hudDisplay = null;
				}
				GameScreen.instance.endMarksOnly = false;
				GameScreen.instance.bottomPanel = new Sprite3((short) 3087);
				GameScreen.instance.bottomPanel.setSequence(10, false, false);
				GameScreen.instance.bottomPanel.advance();
				GameScreen.instance.hudDisplay = new Sprite3((short) 3086);
				GameScreen.instance.hudDisplay.setChild(0,
						GameScreen.instance.bottomPanel);
				GameScreen.instance.hudDisplay.setSequence(0, false, false);
				GameScreen.instance.hudDisplay.advance();
			} else if (GameScreen.instance.hudTier == 1
					&& (GameScreen.instance.hudDisplay == null || GameScreen.instance.hudDisplay.def.id != 3088)) {
				if (GameScreen.instance.bottomPanel != null) {
					GameScreen.instance.bottomPanel.release();
					GameScreen.instance.bottomPanel = null;
				}
				if (GameScreen.instance.hudDisplay != null) {
					GameScreen.instance.hudDisplay.release();
					GameScreen.instance.hudDisplay = null;
				}
				GameScreen.instance.endMarksOnly = true;
				GameScreen.instance.hudDisplay = new Sprite3((short) 3088);
				GameScreen.instance.hudDisplay.setSequence(0, false, false);
				GameScreen.instance.hudDisplay.advance();
			} else if (GameScreen.instance.hudTier == 2
					&& (GameScreen.instance.hudDisplay == null || GameScreen.instance.hudDisplay.def.id != 3085)) {
				if (GameScreen.instance.bottomPanel != null) {
					GameScreen.instance.bottomPanel.release();
					GameScreen.instance.bottomPanel = null;
				}
				if (GameScreen.instance.hudDisplay != null) {
					GameScreen.instance.hudDisplay.release();
					GameScreen.instance.hudDisplay = null;
				}
				GameScreen.instance.endMarksOnly = true;
				GameScreen.instance.hudDisplay = new Sprite3((short) 3085);
				GameScreen.instance.hudDisplay.setSequence(0, false, false);
				GameScreen.instance.hudDisplay.advance();
			}
			break;

		case 16:
			if (ui.extra == null)
				ui.extra = ImageCache.loadEntry(((short) 2071), 1);
			// padH is half the height of the extra image, which is drawn straddling the caption's
			// bottom edge.
			int padH = ((Image) ui.extra.data).getHeight() >> 1, py = Diagram.textBox.top + 10;
			int availH = GameCanvas.screenHeight / 3;
			// Rows are those fitting a third of the screen, raised to the minimum, plus one more
			// when the measured height still falls short; the height is then measured again.
			int availRows = ScrollText.linesFitting(ScrollText.getFont(0).lineHeight, availH, 5, padH, 0);

			if (availRows < GameScreen.minCaptionLines) {
				availRows = GameScreen.minCaptionLines;
			}
			int height = ScrollText.measureHeight(ScrollText.getFont(0).lineHeight, availRows, 5, padH, 0);
			if (height < availH) {
				availRows++;
			}
			height = ScrollText.measureHeight(ScrollText.getFont(0).lineHeight, availRows, 5, padH, 0);

			captionView = new ScrollText((byte) 0, 0, 1, (byte) 0, 2, py,
					GameCanvas.screenWidth - 4, height);
			captionView.setHorizontalPadding(5, 5);
			captionView.setVerticalPadding(5, padH);
			captionView.setScrollStyle((byte) 1);
			captionView.setDecorated();
			captionView.setScrollbar(false);
			captionView.setFillColor(54745);
			captionView.clearFrameColor();
			captionView.highlightFullRow = false;
			captionView.bulletStyle = 1;
			captionView.borderWidth = 2;
			captionView.enableShadow();
			captionView.enabled = true;
			blinkTimer = blinkPeriod;
			// Bullet coordinates are percentages converted to pixels only when a bullet frame is
			// set.
			if (bulletFrame != -1) {
				posX = posX * GameCanvas.screenWidth / 100;
				posY = posY * GameCanvas.screenHeight / 100;
			}
			captionView.setContent(label);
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

	/**
	 * Takes input for steps still waiting after execute; a keyCode of 0 counts as no key for types
	 * 7 and 8.
	 */
	final void onInput(int keyCode) {
		Diagram ui = Diagram.instance;
		Step currentItem;
		switch (type) {

		case 2:
			currentItem = (Step) Diagram.menu.getSelectedItem();
			// A changed highlight updates the new option's slot with this menu's text length; on
			// confirm the slot is reset and the chosen option, not this step, is passed on.
			boolean done = Diagram.menu.handleKey(keyCode);
			Step newItem;
			if ((newItem = (Step) Diagram.menu.getSelectedItem()) != currentItem)
				ui.setSlotState(newItem.startSlot, newItem.choiceSeq,
						text.length());
			if (done) {
				ui.setSlotState(newItem.startSlot, newItem.choiceSeq, 0);
				ui.chooseNext(newItem);
			}
			break;

		case 8:
			// Waits while the fade runs, but any non-zero key skips it.
			if (!ui.fadeDone && keyCode == 0)
				break;
			ui.chooseNext(this);
			break;

		case 16:
			// The blink advances only as often as onInput is called, by frameElapsed each time.
			blinkTimer -= GameState.frameElapsed;
			if (blinkTimer <= 0) {
				blinkOn = !blinkOn;
				blinkTimer = blinkPeriod;
			}
			if (captionView.handleKey(keyCode)) {
				ui.chooseNext(this);
			}
			break;

		case 15:
			ui.chooseNext(this);
			break;

		case 1:
			if (Diagram.textBox.handleKey(keyCode)) {
				ui.setSlotState(ui.currentSlot, textSeq, 0);
				bubbleText = false;
				ui.chooseNext(this);
			}
			break;

		case 7:
			Slot slotEntry = getSlots()[index];
			// Proceeds when the timer is 0 or on any non-zero key, so a -1 timer waits for a key;
			// the other layers come back, the Diagram is disabled and the base image returns
			// bottom-aligned.
			if ((slotEntry.timeLeft == -1 && keyCode != 0) || slotEntry.timeLeft == 0 || keyCode != 0) {
				slotEntry.timeLeft = 0;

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
						GameScreen.imageNames[slotEntry.baseImageId], 1);
				slotEntry.x = (GameCanvas.screenWidth - ((Image) currentImage.data)
						.getWidth()) >> 1;
				slotEntry.y = GameCanvas.screenHeight
						- ((Image) currentImage.data).getHeight();
				int color[] = new int[1];
				((Image) currentImage.data).getRGB(color, 0, 1, 0, 0, 1, 1);
				bgColor = color[0] & 0xFFFFFF;
				ui.chooseNext(this);
			}
			break;
		}
	}

	/**
	 * Returns -1 when a condition fails, else id: type 6 with checkMode 1 needs the flag equal to
	 * flagValue, type 5 with op 2 needs the counter in low..high inclusive, so 6 fails for range 3
	 * to 5.
	 */
	final short getIdIfReady() {
		if(type == 6 && checkMode == 1 && Diagram.instance.hasFlag(flagScope, (byte) flagBit) != flagValue)
			return -1;
		if(type == 5 && op == 2 && (Diagram.instance.counters[counterIndex] < low || Diagram.instance.counters[counterIndex] > high))
			return -1;
		return id;
	}

	/**
	 * Creates the five layers on first use and returns the same array afterwards.
	 */
	static Slot[] getSlots() {
		if (slots == null) {
			slots = new Slot[5];
			for (int i = 0; i < 5; i++)
				slots[i] = new Slot();
		}
		return slots;
	}

	/**
	 * Restores every layer to visible with no image and no timer; hidden is left as it was.
	 */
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

	/**
	 * Paints one layer; the overlay, when present, goes under each visible layer whose imageId is
	 * not -1.
	 */
	static void drawSlot(Graphics gfx, int slotIndex) {
		int offset = 0;
		Slot slot;
		Diagram ui = Diagram.instance;
		if (!(slot = getSlots()[slotIndex]).visible)
			return;
		if (slot.imageId != -1 && overlay != null)
			overlay.paintAt(slot.x, slot.y, false, false);

		switch (slotIndex) {
		
		case 0:
			if (currentImage != null) {
				if (slots[slotIndex].hidden)
					offset += slideOffset;
				gfx.setColor(bgColor);
				gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				GraphicsUtil.drawHandle(currentImage,
						slot.x + offset, slot.y);
			}
			break;
		
		case 1:
			if (slots[slotIndex].hidden)
				offset += slideOffset;
			ui.paintSlot(ui.startSlot, offset);
			break;
			
		case 2:
			if (slots[slotIndex].hidden)
				offset += slideOffset;
			// shownSlots packs two slot indices, high byte then low byte, with 0xFF giving -1;
			// 0x03FF yields slot 3 and none. The current slot is painted last so it sits on top.
			byte firstPending = (byte) (ui.shownSlots >> 8);
			byte secondPending = (byte) ui.shownSlots;
			if (firstPending != -1 && firstPending != ui.currentSlot)
				ui.paintSlot(firstPending, offset);
			if (secondPending != -1 && secondPending != ui.currentSlot)
				ui.paintSlot(secondPending, offset);
			if (ui.currentSlot != -1 && ui.currentSlot != ui.startSlot)
				ui.paintSlot(ui.currentSlot, offset);
			break;
			
		case 4:
			if(ui.fading) {
				ui.paintFade(gfx);
			}
			break;
		
		case 3:
			if (slots[slotIndex].hidden)
				offset += slideOffset;
			boolean useBubble = false, usePointer = false;
			Diagram.icons.offsetX = offset;
			Diagram.icons.paint(gfx);
			if (ui.current != null) {
				// Target 17 puts the text on a black band extending 4 pixels above and below the
				// text box.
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
					useBubble = Diagram.menu.getCurrentChars()[0] == '+';
					usePointer = !useBubble;
					if (useBubble)
						ui.showBubble(Diagram.menu, offset);
					if (usePointer)
						ui.showPointer(Diagram.menu, offset, 0);
					Diagram.menu.offsetX = offset;
					Diagram.menu.paint(gfx);
					break;
				case 1:
					// With target 17 neither bubble nor pointer is used, so the pointer is
					// switched off.
					if (textTarget != 17) {
						usePointer = !bubbleText;
						useBubble = bubbleText;
					}
					if (useBubble)
						ui.showBubble(Diagram.textBox, offset);
					else if (usePointer)
						ui.showPointer(Diagram.textBox, offset, 0);
					else
						Diagram.textBox.showPointer(false, 0, 0, false);
					Diagram.textBox.offsetX = offset;
					Diagram.textBox.paint(gfx);
					break;
				case 16:
					GameScreen.drawFade(5, 0, GameCanvas.screenHeight);
					currentItem.captionView.paint(gfx);
					if (ui.extra == null)
						ui.extra = ImageCache.loadEntry(((short) 2071), 1);
					// Subtraction binds before the shift, so the extra image is centred
					// horizontally.
					GraphicsUtil
							.drawHandle(
									ui.extra,
									GameCanvas.screenWidth
											- ((Image) ui.extra.data).getWidth() >> 1,
									currentItem.captionView.bottom
											- (((Image) ui.extra.data)
													.getHeight() >> 1));
					if (currentItem.bulletFrame != -1)
						ScrollText.drawBullet(currentItem.posX, currentItem.posY,
								currentItem.bulletFrame,
								currentItem.blinkOn ? (byte) 0 : (byte) 1);
					break;
				default:
					break;
				}
			}
			break;
		}
	}

	/**
	 * Runs once per frame: counts down layer timers, updates timeScale, moves the slide offset and
	 * steps or frees the overlay.
	 */
	static void tickSlots() {
		Slot[] slots = getSlots();
		for (int i = 0; i < slots.length; i++) {
			Slot slotEntry;
			short remaining;
			// Only positive timers count down, clamped at 0, e.g. 3000 less a 40 ms frame gives
			// 2960; 0 and -1 stay unchanged.
			if ((remaining = (slotEntry = slots[i]).timeLeft) > 0
					&& ((remaining = (short) (remaining - GameState.frameElapsed)) < 0))
				remaining = 0;
			// A layer whose timer is at 0 and whose imageId differs from its base stops sliding;
			// layer 3 also resets the menu and text box offsets.
			if (remaining == 0 && slotEntry.baseImageId != slotEntry.imageId) {
				slotEntry.hidden = false;
				if (i == 3) {
					Diagram.menu.offsetX = 0;
					Diagram.textBox.offsetX = 0;
				}
			}
			slotEntry.timeLeft = remaining;
		}
		if (baseTick <= 0)
			baseTick = 65536000 / GameCanvas.frameDelay;
		timeScale = 1 << 16;
		int tick;
		// timeScale becomes tick / baseTick in 16.16; a tick twice baseTick gives 131072, that is
		// 2.0.
		if (GameState.frameElapsed > 0 && GameState.frameElapsed >= 1000) {
			tick = 65536000 / GameState.frameElapsed;
			if (tick > baseTick)
				timeScale = (int) (((long) tick << 32) / baseTick >> 16);
		}

		if (forward && active) {
			// Overshooting twice the limit snaps back to the limit and reverses: speed 3, limit 3
			// and scale 1.0 go 3, then 6, then snap to 3.
			if ((slideOffset += (slideSpeed * timeScale >> 16)) >= (slideLimit << 1)) {
				slideOffset = slideLimit;
				forward = false;
			}
		} else if (!forward && !active) {
			if ((slideOffset -= (slideSpeed * timeScale >> 16)) <= 0) {
				slideOffset = 0;
				forward = true;
			}
		}
		if (overlay != null) {
			if (overlay.finished) {
				overlay.release();
				overlay = null;
			} else
				overlay.advance();
		}
	}
}
