/*
 * Runs the game's screens as a numbered state machine. showScreen(state) builds a screen's
 * widgets, soft-key icons and images. handleInput runs once per tick to advance timers, menu
 * choices and loading. paint draws whatever the current screenState holds. Much of the shared
 * state is static (loadStep, the loading flags, board, savedFlags), so a load begun in one call is
 * carried on by later handleInput ticks while loadingWindowOpen is set: startup, story levels
 * through loadLevelStep, saves, the results scene and mini-games all step through the same
 * counter. Most entry points return at once unless a guard field equals its SplashCanvas.keyTable
 * entry, and progress is kept in the "bzsave" record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class GameScreen {
	/**
	 * Set by the constructor; the static helpers setCenterSoftKeyIcon and showHint write through
	 * it, so they need a screen to have been constructed first.
	 */
	public static GameScreen instance;
	/**
	 * Raised by every showScreen call and lowered by handleInput after its hidden-canvas check. If
	 * the canvas reports hidden and no screen change happened since the previous tick, handleInput
	 * feeds Integer.MAX_VALUE in as the key code, which the play states treat as a pause key.
	 */
	private boolean dirty = false;
	/**
	 * Multiplier in 16.16 fixed point, where 65536 means 1.0, rebuilt by handleInput each tick;
	 * updateHud multiplies the bar cursor step by it.
	 */
	private int scrollSpeed;
	/**
	 * Expected frames per second in 16.16, 65536000 / frameDelay, computed only while it is still
	 * zero or below, so it keeps its first value. A frameDelay of 30 gives 2184533, about 33.3
	 * frames per second.
	 */
	private int baseTickRate;
	/**
	 * Handle of the s.dia string table loaded in step 0 of advanceLoading; readString dereferences
	 * it, so no text can be fetched before that step has run.
	 */
	private static Slot2 stringTable;
	/**
	 * Height reserved at the bottom for the soft key icons: one less than the taller of a
	 * left-strip frame (strip height / 2) and a right-strip frame (strip height / 5). Menus and
	 * boxes are placed above it.
	 */
	public static int softKeyBarHeight;
	/**
	 * Frame numbers of the three soft key icons, 0 meaning none; showScreen clears all three, and
	 * the setters flag a redraw only when a value really changes.
	 */
	private static byte rightSoftKeyIcon;
	private static byte centerSoftKeyIcon;
	/**
	 * Vertical icon strips for the three soft keys, loaded once by advanceLoading and cut into
	 * equal frames by drawSoftKeyIcon.
	 */
	private static Slot2 rightSoftKeyStrip;
	private static Slot2 leftSoftKeyStrip;
	private static byte leftSoftKeyIcon;
	private static Slot2 centerSoftKeyStrip;
	public static int minCaptionLines = 4;
	/**
	 * Sprite id per portrait slot (17 slots); refreshBarPortrait rewrites slots 1 and 11 together
	 * with the id it gave the bar portrait.
	 */
	public static short[] portraitSpriteIds = new short[]{
		0xC04, 0xC09, 0x83D, 0xC02, 0xC05, 0xC07, 0xC03, 0xC08, 0xC06, 0xC06,
		0xC05, 0xC09, 0xC02, 0xC07, 0xC03, 0xC08, 0xC04};
	/**
	 * Sequence that updatePortrait replays on child 0 for slots other than 1 and 11; those two
	 * slots have their own rebuild and hold -1 here.
	 */
	private static short[] frameTable = new short[]{
		13, -1, 13, 13, 13, 13, 13, 13, 13, 14,
		14, -1, 13, 14, 13, 14, 14};
	/**
	 * Cell type per portrait slot; refreshBarPortrait overwrites the active bar slot with 139 or
	 * 165 depending on the bar portrait level.
	 */
	public static short[] cellTypes = new short[]{
		133, 139, 137, 136, 152, 135, 136, 140, 141, 141,
		152, 139, 136, 135, 136, 140, 133};
	/**
	 * Story level in play, counted from 1; levelStats rows are addressed as currentLevel - 1. It
	 * stays -1 until a game is started or resumed.
	 */
	private byte currentLevel = -1;
	public static final String[] imageNames = new String[]{
		null, "1.png", "2.png", "2.png", "4.png", "5.png", "6.png", "7.png",
		"8.png", "9.png", "10.png", null, "12.png", "13.png", null, "15.png", "16.png"};
	/**
	 * Which of portrait slots 1 and 11 carries the bar portrait; updatePortrait sets it and
	 * refreshBarPortrait uses it to release the other slot.
	 */
	public boolean barPortraitInSlot11 = false;
	/**
	 * Keeps a lost level from adding more than one loss while showScreen(24) is called again for
	 * each results build step; paint clears it on every in-level frame.
	 */
	private boolean lossCounted = false;
	/**
	 * Number of cells in the score bar; loadLevelStep sets it back to 5 for every level, and
	 * updateHud clamps barLevel to it.
	 */
	public static byte barMax = 5;
	/**
	 * HUD sprite drawn at the bar cursor; it holds bottomPanel as child 0, and both advance once
	 * per in-level tick.
	 */
	public Sprite3 hudDisplay;
	public Sprite3 bottomPanel;
	/**
	 * Chooses the counter that drives the bar: counters[0] when 0, counters[1] otherwise. The
	 * value is saved in the third column of the level's stats row.
	 */
	public byte hudTier = 0;
	/**
	 * Previous and current bar portrait level; refreshBarPortrait rebuilds the portrait only when
	 * they differ or when the other slot has just been freed.
	 */
	private byte lastBarPortraitLevel = 0;
	private byte barPortraitLevel = 0;
	/**
	 * Filled bar cells, 0 to barMax, taken from the negated board counter. At the end of a level
	 * it becomes the grade (divided by barScale) and selects the results animation.
	 */
	public byte barLevel = 0;
	/**
	 * Divisor applied to barLevel for the stored grade and to the counter for the bar portrait
	 * level; reset to 1 for each level and at the results.
	 */
	public byte barScale = 1;
	/**
	 * When set, paint draws bar marks only at positions 0 and barMax.
	 */
	public boolean endMarksOnly = false;
	public boolean ignoreFullBar;
	public boolean fullBarHandled = false;
	/**
	 * Starts the end icon blink; updateHud runs the blink for 2048 ms and then clears this flag.
	 */
	private boolean blinkActive = false;
	private Slot2 arrowSprite;
	private Slot2 barSprite;
	private Slot2 endIconBlink;
	public Slot2 endIcon;
	/**
	 * Milliseconds into the current blink; bit 8 of this count chooses which end icon is shown.
	 */
	private int blinkTime = 0;
	private boolean flipped = false;
	private boolean isLocked = false;
	/**
	 * Score bar geometry, set in step 3 of loadLevelStep. Marks are placed right to left from
	 * barX, one cellWidth apart, so mark 0 lies near barX and mark barMax near barLeft.
	 */
	private int barHeight;
	/**
	 * Distance of the bar cursor to the left of barX, in 16.16 pixels. updateHud moves it toward
	 * cellWidth * barLevel one step at a time, and paint draws the HUD sprite at barX minus its
	 * integer part.
	 */
	public int cursorPos = 0;
	/**
	 * Vertical middle of the bar, where the HUD sprite is drawn; -1 until a level has loaded.
	 */
	private int baseY = -1;
	public int barX = 0;
	private int barY = 0;
	public int iconX;
	private int iconY;
	public int barLeft;
	public int cellWidth = -1;
	private static int[] colorTable = new int[]{
		0xfdcb01, 0xfdad00, 0xfe7702, 0xff4f03, 0xfd3301, 0xff0101};
	private int backgroundColor2 = 0xedc738;
	private int countdown;
	private int blinkTimer;
	private boolean blinking = false;
	/**
	 * Byte table read at fixed offsets: at (level - 1) * 2 the mini-game kind a level opens with,
	 * and in the next byte its stage; at 18 + stage * 4 + 1 the colour set of mini-game 0; at 251
	 * + stage * 8 + 1 and + 4 the colour set and the repeat count of mini-game 2.
	 */
	public static Slot2 ruleTable;
	/**
	 * Screen-sized image of the results scene, drawn once in results build step 2; paint draws
	 * nothing for the results states while it is null.
	 */
	private Slot2 backdrop = null;
	/**
	 * Packed unit direction per actor from computeVector, x in the high half and y in the low
	 * half; 0 means the actor has no move in progress.
	 */
	private int[] actorVectors = null;
	/**
	 * Speed multiplier per actor for its current move, taken from bits 1 to 15 of the script entry
	 * flags.
	 */
	private byte[] actorSpeeds = null;
	/**
	 * The 11 sprites of the results scene, all built from sprite 3084. Script entries address them
	 * by index and may release one, which leaves a null that paint and the tick loops skip.
	 */
	private Sprite3[] actors = null;
	/**
	 * Milliseconds left before the results text appears on its own. It counts down while no text
	 * is shown and is set back to 3000 when the script ends, so the text follows three seconds
	 * after the animation.
	 */
	private int timeLimit = 3000;
	/**
	 * Results animation: a list of steps, each a list of five-int entries {opcode, actor, a, b,
	 * flags}. Bit 0 of flags marks an entry done, and a step advances once every entry is done.
	 */
	private int[][][] resultsScript = null;
	/**
	 * Index of the step of resultsScript now running.
	 */
	private int scriptStep = 0;
	public Slot2 bgSprite;
	/**
	 * Progress through the cheat key sequence checked in handleInput; cheatEntered is raised when
	 * the sequence completes and lasts one tick.
	 */
	private byte cheatStep = 0;
	private boolean cheatEntered = false;
	/**
	 * Set when the player cancels a confirm shown over the level intro, so that showScreen(16)
	 * keeps the menu visible instead of hiding it behind long subtitle text.
	 */
	private boolean returningToIntro = false;
	/**
	 * Width of an earlier mini-game result box, reused when miniGameResult is above 2 so the later
	 * box keeps the same width.
	 */
	private int cachedBoxWidth = 0;
	/**
	 * Parallel arrays for the sound test screen: the menu lists soundNames, and choosing line n
	 * plays soundIds[n]. advanceLoading preloads soundIds.
	 */
	private static int[] soundIds = new int[]{0x838, 0x83a, 0x83c, 0xC01};
	private static String[] soundNames = new String[]{
		"GAMEOVER", "LEVEL_BEGIN", "LEVEL_END", "TITLE"};

	static {
		byte[] bs = {11, 52, 53};
	}

	/**
	 * Number of the current screen; showScreen sets it and builds the widgets, and handleInput and
	 * paint both switch on it.
	 */
	private byte screenState;
	/**
	 * Flags carried into the save prompt (state 23): bit 0 means quit, bit 1 means go to the main
	 * menu, and neither means go to the next level. Bit 4 is raised on each tick of the loss
	 * results (24) and stops paint from drawing the text boxes over state 23.
	 */
	private byte subState = 0;
	/**
	 * True while the results scene is being built over several showScreen calls; showScreen then
	 * leaves loadingBox alone so the loading label stays up.
	 */
	private boolean buildingResults = false;
	/**
	 * Label of the loading window; openLoadingWindow or handleInput recreate it when it is
	 * missing.
	 */
	private ScrollText loadingBox;
	private ScrollText labelBox;
	/**
	 * Menu or yes/no dialog of the current screen; handleInput forwards keys to it and reads
	 * getSelectedItem when handleKey reports a choice.
	 */
	private ScrollText activeDialog;
	private ScrollText gradeBox;
	private ScrollText textBox;
	/**
	 * How the mini-game was entered: 0 from the mini-game list (state 30), 1 when the next story
	 * level opens with a mini-game (set in state 23). The value picks menu items and decides where
	 * leaving the mini-game leads.
	 */
	public static byte miniGameEntry = 0;
	public static int screenHeight = 80;
	public static byte hintsSeen = 0;
	/**
	 * Nonzero while a mini-game demo is running; showHint sets it to the next step, and 0 ends the
	 * demo in states 42, 45 and 47.
	 */
	public static byte tutorialStep;
	/**
	 * Key mask bits that dismiss the current hint; -1 means no key dismisses it.
	 */
	public static short hintDismissKeys = 0;
	/**
	 * Hint text waiting for the demo states to build its box. hintAlign 0 places the box near the
	 * top, 1 near the bottom, and any other value at mid-screen.
	 */
	private static String hintText;
	private static byte hintAlign;
	/**
	 * Asks the demo and play states to build the hint box on their next tick.
	 */
	private static boolean hintPending = false;
	/**
	 * Screen to come back to after an intermediate one: state 51 restores it when loading ends,
	 * and the tutorial keeps its page when it holds 119.
	 */
	private byte previousScreenState;
	/**
	 * Up to two blinking pointer bullets drawn over the demo. The list stops at the first negative
	 * x, and a negative y draws the bullet in the other direction at the absolute y.
	 */
	public static int[] hintPointerX = new int[]{-1, -1};
	public static int[] hintPointerY = new int[]{-1, -1};
	/**
	 * Objects for mini-game kind 0: the game being played and the demo.
	 */
	private BattleScreen servingGame = null;
	private BattleScreen servingDemo = null;
	/**
	 * Mini-game kind: 0 uses BattleScreen objects and 2 uses GameLevel objects; state 23 stores -1
	 * when the level table holds 3 or 4.
	 */
	public static byte miniGame;
	/**
	 * Stage of the current mini-game; it addresses ruleTable and is numbered in the stage intro.
	 * Entering from the list starts it at 4.
	 */
	public static byte miniGameStage;
	/**
	 * Four characters in the form M:SS, filled by drawTimer and allocated in advanceLoading.
	 */
	private static char[] textBuffer;
	/**
	 * Outcome reported by the running mini-game: 1 leads to state 55 and 2 to state 54;
	 * releaseMiniGame and state 51 set it back to 0.
	 */
	public byte miniGameResult = 0;
	private GameLevel challengeGame = null;
	private GameLevel challengeDemo = null;
	/**
	 * Set by paint once a splash fade has reached level 0; the splash states wait for it before
	 * counting their hold time.
	 */
	private boolean fadeDone;
	/**
	 * Raised at the end of step 0 of advanceLoading and cleared when state 5 is left; while it is
	 * false, state 5 also shows the right soft key icon.
	 */
	private boolean assetsReady;
	private boolean forceRetreat = false;
	private boolean keyLocked = false;
	/**
	 * Height of the title image, measured in state 2 and used to place the level title below it in
	 * state 16.
	 */
	private int titleHeight;
	private int activeButton = -1;
	private Slot2 logoImage;
	private static Slot2 titleImage;
	private static Slot2 menuBackdrop;
	private Slot2 tutorialIntroImage;
	private Slot2 menuPattern;
	/**
	 * Shared fade strip, registered as ImageCache entry 21 and built by drawFade on first use.
	 */
	private static Slot2 fadeImage;
	/**
	 * Set when the whole screen must be painted again. Several paint branches draw their backdrop
	 * only while it is set, and paint clears it at the end.
	 */
	private boolean needsRedraw = true;
	/**
	 * Set by screens that go on using the menu backdrop; while it is set, closeLoadingWindow keeps
	 * menuBackdrop and titleImage loaded.
	 */
	private boolean inTransition = false;
	/**
	 * Milliseconds since the splash first painted; -1 until paint sets it to 0, so the hold time
	 * starts with the first visible frame.
	 */
	private int elapsedTime;
	private int fadeLevel;
	/**
	 * Step counter shared by every multi-tick load: startup, level load, save, results build and
	 * mini-game load. openLoadingWindow resets it to 0, and -1 means idle.
	 */
	public static byte loadStep = 0;
	/**
	 * Which loader handleInput drives while the loading window is open: a level load, the one-time
	 * startup load, or a save.
	 */
	private static boolean levelLoading = false;
	private static boolean startupLoading = true;
	private static boolean isSaving = false;
	/**
	 * Set when a new game must be saved before level 1 loads; state -1 waits for the save and
	 * starts the level on a later tick.
	 */
	private static boolean startAfterSave = false;
	/**
	 * Value menuShown takes once the pending level has loaded.
	 */
	private static boolean menuShownAfterLoad = false;
	/**
	 * Level whose load is running, and the screen to show when it ends. handleInput switches to
	 * stateAfterLoad as soon as loadStep is back at -1, then sets pendingLevel to -1.
	 */
	private static byte pendingLevel = -1;
	private static byte stateAfterLoad = -1;
	/**
	 * Result of the mini-game that came before a level reload; after the load it starts the bar
	 * blink and calls Diagram.instance.setFlag.
	 */
	private static boolean miniGameWon = false;
	/**
	 * Set once the save prompt of state 23 has been answered or the save written; state 23 then
	 * runs its follow-up and clears it.
	 */
	private static boolean savePromptDone = false;
	/**
	 * True during the first pass of a mini-game 2 load, while the played game rather than the demo
	 * is being built.
	 */
	private static boolean loadingPlayedGame = false;
	/**
	 * Selects the alternative loading label, used while saving.
	 */
	private static boolean useAltLabel = false;
	/**
	 * While loadingWindowOpen is set, handleInput drives the loaders and paint shows only the
	 * label. closeLoadingWindow sets loadingDone so the next tick clears loadingWindowOpen.
	 */
	private static boolean loadingWindowOpen = false;
	private static boolean loadingDone = false;
	public int score = 0;
	/**
	 * Story level now loaded; null outside a level, and dispose clears it.
	 */
	private static Diagram board;
	/**
	 * Colour of the tutorial header's top-left pixel, used to extend the header band across the
	 * screen.
	 */
	private static int headerColor = 0;
	/**
	 * Tutorial layout caches; -1 makes the next full redraw lay out the body text, the caption and
	 * the button again.
	 */
	private int cachedX = -1;
	private int cachedY = -1;
	private int cachedW = -1;
	private int cachedH = -1;
	private int captionX = -1;
	private int captionY = -1;
	private int captionW = -1;
	private int captionH = -1;
	private int buttonX = -1;
	private int buttonY = -1;
	/**
	 * Tutorial images (button states, header and picture), loaded in state 26 and released when
	 * the tutorial ends or is skipped.
	 */
	private Slot2 buttonOnImage;
	private Slot2 buttonOffImage;
	private boolean buttonOn;
	private Slot2 tutorialHeader;
	private Slot2 tutorialPicture;
	/**
	 * Selects the full tutorial layout path in paint rather than the quick repaint of the text
	 * areas.
	 */
	private boolean fullRedraw = true;
	/**
	 * Tutorial page index and page table; each row is {button lit flag, body text id, caption text
	 * id}.
	 */
	private byte tutorialPage = 0;
	private short[][] tutorialPages = null;
	private String soundLabel;
	private String unlockLabel;
	/**
	 * State that asked for a mini-game load (41, 44 or 51): 51 loads the played game and a demo if
	 * one is needed, while 41 and 44 load the demo alone.
	 */
	private byte loadRequestState;
	/**
	 * True when the results being shown follow a won level.
	 */
	private boolean levelWon = false;
	/**
	 * Whether the screen's menu is visible; the level intro and the results hide it until their
	 * text has been dismissed.
	 */
	private boolean menuShown = true;
	/**
	 * Makes showScreen(19 or 24) rebuild only the results menu, skipping the stats and the scene
	 * build, when coming back from one of its confirm dialogs.
	 */
	private boolean returningToResults = false;
	private static int previousState = 0;
	/**
	 * Cleared when the player chooses to go on without a save record (state 9); saveState does
	 * nothing while it is false.
	 */
	private boolean saveEnabled = true;
	/**
	 * Contents of the bzsave record, read in state 2 and rewritten by saveState.
	 */
	private DataBuffer dataBuffer;
	/**
	 * Saved option bits; bit 0 enables the mini-game entries of the menus and is set when level 9
	 * is completed.
	 */
	public static byte savedFlags = 0;
	/**
	 * Level to resume from; above 1 it keeps the continue item in the main menu and makes a new
	 * game ask for confirmation.
	 */
	private byte savedLevel = 1;
	/**
	 * Stats per level, 10 rows of {grade, losses, hudTier}. Rows 0 to 8 are the levels, and state
	 * 10 writes the average grade and the total losses into the last row.
	 */
	public byte[][] levelStats = null;
	private Slot2 cursorImage2;
	private String sceneName;
	// Integrity guards, each checked against the matching SplashCanvas.keyTable entry
	public static int keyTableA = 0xdfbb;
	public static int keyTableB = 0xfd1a;
	public static int keyTableC = 0x3ab3;
	public static int keyTableD = 0xbc1c;
	public static int keyTableE = 0x510;
	public static int backgroundGuard = 0xbd5;
	public static int integrityToken = 0x3ec2;
	public static int cellGuard = 0x33be;

	public GameScreen() {
		// Registers itself as the shared instance before the first showScreen, because showScreen
		// writes instance.needsRedraw. State 0 forwards to 113, the first of the splash screens
		// 113, 114, 78, 1 and 2, which advance startup loading as they go.
		instance = this;
		this.showScreen((byte) 0);
	}

	/**
	 * Runs one step of the startup load per call, from a splash screen or from handleInput while
	 * the loading window is open. Step 0 loads the soft key strips (once), the strings, the sounds
	 * and the rule table; step 1 loads text resources; steps 2 to 8 only count. The call after
	 * step 8 ends startup loading and closes the window, so a full run takes ten calls.
	 */
	private void advanceLoading() {
		if(keyTableE != SplashCanvas.keyTable[4]) return;
		Sprite2.sharedDefault = true;
		switch(loadStep) {
		case 0:
			if(leftSoftKeyStrip == null) {
				leftSoftKeyStrip = ImageCache.loadEntry((short)0x82A, 1);
				rightSoftKeyStrip = ImageCache.loadEntry((short)0x82B, 1);
				centerSoftKeyStrip = ImageCache.loadEntry((short)0x82C, 1);
				// Frame heights of the two strips. For example, a 40-pixel left strip and a
				// 90-pixel right strip give frames of 20 and 18, so the bar is 19 pixels high.
				int fHeight = ((Image)leftSoftKeyStrip.data).getHeight() / 2;
				int eHeight = ((Image)rightSoftKeyStrip.data).getHeight() / 5;
				if(fHeight > eHeight) softKeyBarHeight = fHeight - 1;
				else softKeyBarHeight = eHeight - 1;
			}

			// Loaded once; readString can be used from here on.
			if(stringTable == null) stringTable = ImageCache.loadByType("s.dia", 125);
			this.assetsReady = true;
			// Sound is paused while the sound ids load; the answer given in state 5 resumes or
			// stops it.
			SoundPlayer.pause();
			SoundPlayer.loadSounds(soundIds);
			ruleTable = ImageCache.loadEntry((short)0x82D, 125);
			textBuffer = new char[4];
			// Step 0 advances only after Diagram.loadSharedData has run for a missing board or
			// portrait set; when both are present the step repeats on the next call.
			if(board == null || board.portraits == null) {
				Diagram.loadSharedData();
				++loadStep;
			}
			break;
		case 1:
			ScrollText.loadResources();
			++loadStep;
			break;
		// Steps 2 to 8 only advance the counter, which spreads the startup load over several
		// ticks.
		case 2:
			++loadStep;
			break;
		case 3:
			++loadStep;
			break;
		case 4:
			++loadStep;
			break;
		case 5:
			++loadStep;
			break;
		case 6:
			++loadStep;
			break;
		case 7:
			++loadStep;
			break;
		case 8:
			++loadStep;
			break;
		// After step 8: marks startup as done and closes the window, which sets loadingDone so
		// handleInput clears loadingWindowOpen on its next tick.
		default:
			loadStep = -1;
			startupLoading = false;
			this.closeLoadingWindow();
		}
	}

	/**
	 * Opens the loading window and restarts loadStep at 0, so the loader that runs next begins at
	 * its first step; callers set their loader flag around this call, and handleInput picks it up
	 * on the following tick. The label box is created only if it is missing.
	 */
	private void openLoadingWindow() {
		if(keyTableB != SplashCanvas.keyTable[1]) return;
		loadingWindowOpen = true;
		loadingDone = false;
		loadStep = 0;
		if(this.loadingBox == null) {
			this.needsRedraw = true;
			// Label centred at half the screen height; useAltLabel picks the text shown while
			// saving.
			this.loadingBox = ScrollText.createLabelBox(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte)2, (byte)2, 1, true, 1);
			if(useAltLabel) this.loadingBox.setContent(readString(6781));
			else this.loadingBox.setContent(readString(3105));
		}

		// Asks for a repaint so the window shows before the first load step runs.
		GameCanvas.instance.repaint();
	}

	/**
	 * Ends a load: loadStep becomes -1, and loadingDone tells handleInput to clear
	 * loadingWindowOpen on its next tick. Unless the current screen set inTransition, the menu
	 * backdrop and title are released to free memory before play.
	 */
	private void closeLoadingWindow() {
		if(keyTableC != SplashCanvas.keyTable[2]) return;
		if(!inTransition) {
			if(menuBackdrop != null) {
				ImageCache.releaseEntry(menuBackdrop.index);
				menuBackdrop = null;
			}

			if(titleImage != null) {
				ImageCache.releaseEntry(titleImage.index);
				titleImage = null;
			}
		}

		loadStep = -1;
		loadingDone = true;
		this.loadingBox = null;
	}

	/**
	 * Chooses the sound menu label from whether SoundPlayer is active; menus are laid out for the
	 * wider of the two labels and renamed to this one.
	 */
	private void refreshSoundLabel() {
		if(keyTableD != SplashCanvas.keyTable[3]) return;
		this.soundLabel = SoundPlayer.active ? readString(3122) : readString(3134);
	}

	/**
	 * Chooses the debug menu's unlock label from bit 0 of savedFlags.
	 */
	private void refreshUnlockLabel() {
		if(keyTableD != SplashCanvas.keyTable[3]) return;
		this.unlockLabel = (savedFlags & 1) != 0 ? readString(3146) : readString(3164);
	}

	/**
	 * True in states 11 (level play) and 26 (tutorial pages), and false in every other state.
	 */
	public final boolean isInLevelOrTutorial() {
		if(cellGuard != SplashCanvas.keyTable[7]) return false;
		return screenState == 11 || screenState == 26;
	}

	/**
	 * Switches to a numbered screen. It resets the soft keys, frame delay, timers and widget
	 * references, stores the state, and then builds what that state needs. Several cases share
	 * code by falling through, and some (19, 24, 41, 44, 51) begin a multi-tick load that
	 * handleInput keeps going.
	 */
	public final void showScreen(byte state) {
		// integrity guard: does nothing unless the key table matches
		if (backgroundGuard != SplashCanvas.keyTable[5])
			return;
		// Marks a screen change for the hidden-canvas check in handleInput.
		dirty = true;
		// If any icon was showing, a full redraw is needed to erase it.
		if (centerSoftKeyIcon != 0 || rightSoftKeyIcon != 0 || leftSoftKeyIcon != 0)
			instance.needsRedraw = true;
		centerSoftKeyIcon = 0;
		rightSoftKeyIcon = 0;
		leftSoftKeyIcon = 0;
		// Default frame delay; the demo and play states raise it to 40.
		GameCanvas.frameDelay = 30;
		// Restarts the splash timers; paint sets this to 0 on the first frame.
		elapsedTime = -1;
		needsRedraw = true;
		inTransition = false;
		labelBox = null;
		textBox = null;
		gradeBox = null;
		// The results build calls showScreen once per step and must keep its loading label.
		if (!buildingResults)
			loadingBox = null;
		activeDialog = null;
		String[] mItems = null;
		String heading = null;
		String boxText = null;
		String emptyTitle = "";
		// Stored before the switch, so fall-through cases that test screenState see the new state.
		screenState = state;
		GameCanvas.throttled = false;
		switch (state) {
		// New game: asks for confirmation only when saved progress goes past level 1. With no
		// dialog, handleInput starts level 1 at once.
		case -1: 
			inTransition = true;
			if (savedLevel > 1) {
				setRightSoftKeyIcon((byte) 2);
				setLeftSoftKeyIcon((byte) 2);
				setCenterSoftKeyIcon((byte) 2);
				activeDialog = createYesNoMenu(readString(3454), false, GameCanvas.screenHeight >> 1, (byte) 2);
				activeDialog.selectNoOnInterrupt = true;
				return;
			}
			break;
		
		// State 0 only redirects to the first splash.
		case 0: 
			showScreen((byte) 113);
			return;
		
		// Logo splash: paint fades the logo in, and handleInput holds it for 4.5 s.
		case 1:
			fadeDone = false;
			logoImage = ImageCache.loadEntry((short) 2065, 1);
			return;
		
		// Title splash: measures the title image height for the level intro, then releases the
		// image again.
		case 2: {
			inTransition = true;
			fadeDone = false;
			Slot2 slot = ImageCache.loadEntry((short) 2061, 1);
			titleHeight = ((Image) slot.data).getHeight();
			ImageCache.releaseEntry(slot.index);
			return;
		}
		
		// Waits for key -6 or key mask 0x40, then the main menu.
		case 3:
			inTransition = true;
			setCenterSoftKeyIcon((byte) 1);
			return;
		
		// Main menu: tears down any loaded level, starts the looped tune and builds the item list.
		// inTransition keeps the backdrop through closeLoadingWindow.
		case 4: {
			inTransition = true;
			miniGameEntry = 0;
			if (board != null)
				dispose();
			setCenterSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			SoundPlayer.play((short) 3073, true);
			closeLoadingWindow();
			refreshSoundLabel();
			// The menu is laid out with the wider of the two sound labels so that toggling the
			// label later cannot overflow it; renameItem then shows the current one.
			char labelChars[] = readString(3122).toCharArray();
			int soundOnWidth = ScrollText.getFont(0).measureText(labelChars, 0, labelChars.length);
			labelChars = readString(3134).toCharArray();
			String widerSoundLabel = soundOnWidth > ScrollText.getFont(0).measureText(labelChars, 0, labelChars.length) ? readString(3122) : readString(3134);
			mItems = new String[] {
					readString(6538), readString(3258), readString(3326), widerSoundLabel, readString(3246),
					readString(3252), readString(3240)
			};
			// The continue item is set to null without saved progress past level 1, and the
			// mini-game list item is set to null until bit 0 of savedFlags is set.
			if (savedLevel <= 1)
				mItems[0] = null;
			if ((savedFlags & 1) == 0)
				mItems[2] = null;
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - softKeyBarHeight, GameCanvas.screenHeight * 3 >> 2, "", 0, mItems, false);
			activeDialog.renameItem(widerSoundLabel, soundLabel);
			return;
		}
		
		// Yes/no question after startup: Yes resumes sound, No stops and pauses it, and both lead
		// to state 3.
		case 5:
			inTransition = true;
			setCenterSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			if (!assetsReady)
				setRightSoftKeyIcon((byte) 2);
			activeDialog = createYesNoMenu(readString(3191), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		// Scrolling text screens; handleInput goes back to the main menu with the matching item
		// selected.
		case 6: 
			inTransition = true;
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 1);
			setCenterSoftKeyIcon((byte) 0);
			textBox = ScrollText.createBox(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true, true, readString(2590), readString(3246), (byte) 0, (byte) 0, true, true);
			textBox.selectNoOnInterrupt = true;
			return;
		
		case 7:
			inTransition = true;
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 1);
			setCenterSoftKeyIcon((byte) 0);
			textBox = ScrollText.createBox(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true, true, readString(40), readString(3252), (byte) 0, (byte) 2, true, true);
			textBox.selectNoOnInterrupt = true;
			return;
		
		// Quit confirmations: once confirmed in handleInput, each of these states leads to
		// reset(), either directly or through the save prompt. Only 8, 15, 18, 22 and 31 set
		// inTransition.
		case 8:
		case 15:
		case 18:
			inTransition = true;
		case 22:
		case 31:
			inTransition = true;
		case 34:
		case 50:
		case 60:
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			setCenterSoftKeyIcon((byte) 2);
			activeDialog = createYesNoMenu(readString(3202), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		// Shown when no save record could be created: the first answer goes on with saving turned
		// off, and the other quits.
		case 9:
			inTransition = true;
			setCenterSoftKeyIcon((byte) 2);
			activeDialog = createYesNoMenu(readString(3470), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		// Ratings summary: a block per level with its grade and losses, followed by the average
		// grade and the total losses, which are also stored in the last levelStats row.
		case 10: {
			setRightSoftKeyIcon((byte) 3);
			setLeftSoftKeyIcon((byte) 1);
			int gradeSum = 0;
			int lossSum = 0;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 9; i++) {
				String gradeLabel = getGradeLabel(levelStats[i][0]);
				sb.append('*');
				sb.append(new StringBuffer().append(ScrollText.insertNumber(readString(6724), i + 1)).append("\n").toString());
				sb.append('-');
				sb.append(new StringBuffer().append(ScrollText.insertText(readString(6738), gradeLabel)).append("\n").toString());
				sb.append('-');
				sb.append(new StringBuffer().append(ScrollText.insertNumber(readString(6750), levelStats[i][1])).append("\n").toString());
				sb.append("\n");
				gradeSum += levelStats[i][0];
				lossSum += levelStats[i][1];
			}

			// Integer average of the nine grades; for example, grades summing to 13 give 1.
			String averageGradeLabel = getGradeLabel(gradeSum /= 9);
			levelStats[levelStats.length - 1][0] = (byte) gradeSum;
			levelStats[levelStats.length - 1][1] = (byte) lossSum;
			sb.append('*');
			sb.append(new StringBuffer().append(readString(6718)).append("\n").toString());
			sb.append('-');
			sb.append(new StringBuffer().append(ScrollText.insertText(readString(6738), averageGradeLabel)).append("\n").toString());
			sb.append('-');
			sb.append(new StringBuffer().append(ScrollText.insertNumber(readString(6750), lossSum)).append("\n").toString());
			textBox = ScrollText.createRatingList(0, 1, sb.toString(), readString(6712));
			textBox.selectNoOnInterrupt = true;
			return;
		}
			
		// Level play, with all three soft key icons on.
		case 11:
			setCenterSoftKeyIcon((byte) 1);
			setRightSoftKeyIcon((byte) 1);
			setLeftSoftKeyIcon((byte) 1);
			return;
		
		// In-level pause menu over the running board.
		case 12: {
			inTransition = true;
			closeLoadingWindow();
			char labelChars[] = readString(3122).toCharArray();
			int soundOnWidth = ScrollText.getFont(0).measureText(labelChars, 0, labelChars.length);
			labelChars = readString(3134).toCharArray();
			String widerSoundLabel = soundOnWidth > ScrollText.getFont(0).measureText(labelChars, 0, labelChars.length) ? readString(3122) : readString(3134);
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			setCenterSoftKeyIcon((byte) 2);
			mItems = new String[] {
					readString(3280), readString(6544), widerSoundLabel, readString(3299),
					readString(3240)
			};
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 2, (byte) 0, GameCanvas.screenHeight >> 1, GameCanvas.screenHeight, "", 0, mItems, false);
			activeDialog.renameItem(widerSoundLabel, soundLabel);
			return;
		}
		
		// Confirm restarting the level, from play (13) or from the results (20).
		case 13:
			inTransition = true;
		case 20:
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			setCenterSoftKeyIcon((byte) 2);
			activeDialog = createYesNoMenu(readString(3228), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		// Tutorial intro quit confirm: builds an empty box, then falls through to the shared
		// confirm.
		case 118: 
			textBox = ScrollText.createBox(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true, true, "", "", (byte) 0, (byte) 2, true, true);
		// Tutorial page quit confirm: rebuilds the current page's text and caption so paint can
		// show the page behind the dialog, and previousScreenState 119 tells state 26 to keep the
		// page.
		case 119:
			if (screenState == 119) {
				fullRedraw = true;
				cachedX = -1;
				cachedY = -1;
				cachedW = -1;
				cachedH = -1;
				captionX = -1;
				captionY = -1;
				captionW = -1;
				captionH = -1;
				buttonX = -1;
				buttonY = -1;
				previousScreenState = screenState;
				buttonOn = tutorialPages[tutorialPage][0] == 1;
				textBox = ScrollText.createLabel(0, -1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 0, (byte) 0, readString(tutorialPages[tutorialPage][1]), false, 0);
				labelBox = ScrollText.createLabel(0, -1, 0, 0, GameCanvas.screenWidth - (((Image) buttonOffImage.data).getWidth() << 2), GameCanvas.screenHeight, (byte) 0, (byte) 0, readString(tutorialPages[tutorialPage][2]), false, 0);
			}
		// Confirm going back to the main menu; in handleInput, Yes in each of these states ends at
		// state 4.
		case 14: 
		case 17: 
			inTransition = true;
		case 21: 
		case 33: 
		case 49: 
		case 59:
		case 115: 
		case 117: 
			inTransition = true;
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			setCenterSoftKeyIcon((byte) 2);
			activeDialog = createYesNoMenu(readString(3214), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		// Level intro: title and subtitle come from the board, with a menu to start, go to the
		// main menu or quit.
		case 16: {
			subState = 0;
			SoundPlayer.play((short) 2106, false);
			inTransition = true;
			String title = board.title;
			String subtitle = board.subtitle;
			mItems = new String[] {
					readString(6532), readString(3299), readString(3240)
			};
			setRightSoftKeyIcon((byte) 0);
			setLeftSoftKeyIcon((byte) 2);
			setCenterSoftKeyIcon((byte) 2);
			// Title top is activeButton (-1) + titleHeight + 5, so a 40-pixel title image puts it
			// at 44.
			int titleY;
			if ((titleY = activeButton + titleHeight + 5) < 0)
				titleY = 0;
			if (title != null)
				labelBox = ScrollText.createLabel(1, 0, 0, titleY, GameCanvas.screenWidth, GameCanvas.screenHeight - titleY, (byte) 0, (byte) 2, title, true, 2);
			// Subtitle centred in the space below the title: the y passed is (titleBottom +
			// screenHeight) / 2, because + binds before >>.
			if (subtitle != null) {
				int titleBottom = labelBox != null ? labelBox.bottom : 0;
				textBox = ScrollText.createLabel(1, 0, 0, titleBottom + GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight - titleBottom, (byte) 2, (byte) 2, subtitle, true, 2);
			}
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - softKeyBarHeight, GameCanvas.screenHeight / 2, emptyTitle, 0, mItems, false);
			// When the subtitle comes within 10 pixels of the menu, the menu is hidden until the
			// text is dismissed, except on return from a cancelled confirm.
			if (textBox != null && textBox.bottom + 10 > activeDialog.top && !returningToIntro) {
				setRightSoftKeyIcon((byte) 0);
				setLeftSoftKeyIcon((byte) 1);
				setCenterSoftKeyIcon((byte) 1);
				menuShown = false;
			}
			returningToIntro = false;
			return;
		}
		
		// Results screens: 19 after a win and 24 after a loss. The first call records the stats
		// and opens the loading window, and each later call from handleInput runs one loadStep of
		// the scene build. With returningToResults set, only the menu is rebuilt.
		case 19:
		case 24: {
			if (!returningToResults) {
				// Only the first call opens the window, since openLoadingWindow would restart
				// loadStep.
				if (!loadingWindowOpen) {
					buildingResults = true;
					openLoadingWindow();
				}
				if (screenState == 24) {
					levelWon = false;
					// Repeated calls during the build would otherwise each add a loss.
					if (!lossCounted) {
						levelStats[currentLevel - 1][1]++;
						lossCounted = true;
					}
					barLevel = 5;
					barScale = 1;
				} else {
					// Levels 8 and 9 take their grade from counters[2] (divided by 4 on level 8)
					// instead of the bar; a counter of 13 on level 8 gives 3.
					levelWon = true;
					if (currentLevel - 1 == 7 && board != null) {
						barLevel = (byte) (board.counters[2] >> 2);
						barScale = 1;
					} else if (currentLevel - 1 == 8 && board != null) {
						barLevel = (byte) board.counters[2];
						barScale = 1;
					}
					// Grade stored on a win: barLevel / barScale.
					levelStats[currentLevel - 1][0] = (byte) (barLevel / barScale);
				}
				levelStats[currentLevel - 1][2] = hudTier;
				// Tears the level down once; board is null on the later build calls.
				if (board != null)
					dispose();
			}
			// The next-level item appears only after a win.
			if (levelWon)
				mItems = new String[] {
						readString(6538), readString(6544), readString(3299), readString(3240)
				};
			else
				mItems = new String[] {
						readString(6544), readString(3299), readString(3240)
				};
			setRightSoftKeyIcon((byte) 0);
			setLeftSoftKeyIcon((byte) 1);
			setCenterSoftKeyIcon((byte) 1);
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - softKeyBarHeight, GameCanvas.screenHeight, "", 0, mItems, false);
			menuShown = true;
			if (returningToResults) {
				returningToResults = false;
				return;
			}
			// The menu stays hidden until the scene is skipped or its text is dismissed.
			menuShown = false;
			System.gc();
			menuShownAfterLoad = false;
			// results screen is built over several calls, one step each
			switch (loadStep) {
			// Steps 0 and 1 only count, which gives the window frames to show.
			case 0:
				loadStep++;
				return;
			
			case 1:
				loadStep++;
				return;
			
			case 2: {
				// Step 2: draws the scene into an off-screen image of screen size, placing sheet
				// regions around the centre line. Drawing is redirected through
				// GraphicsUtil.setGraphics and restored at the end.
				Slot2 sheet = ImageCache.loadEntry((short) 2073, 1);
				backdrop = ImageCache.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
				Graphics g = ((Image) backdrop.data).getGraphics();
				Graphics previousGraphics = GraphicsUtil.setGraphics(g);
				g.setColor(10971816);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(15254516);
				g.fillRect(0, 0, GameCanvas.screenWidth, 27);
				g.setColor(14462442);
				g.fillRect(0, 27, GameCanvas.screenWidth, 7);
				g.setColor(12554956);
				g.fillRect(0, 34, GameCanvas.screenWidth, 3);
				GraphicsUtil.drawHandleRegion(sheet, 0, 26, 7, 39, 0, 0, 0);
				GraphicsUtil.drawHandleRegion(sheet, 0, 26, 7, 39, 2, GameCanvas.screenWidth - 7, 0);
				g.setColor(8404860);
				g.drawRect(6, 37, GameCanvas.screenWidth - 12 - 1, GameCanvas.screenHeight - 37);
				g.setColor(7157354);
				g.drawRect(7, 38, GameCanvas.screenWidth - 14 - 1, GameCanvas.screenHeight - 38);
				// Tiles 16x16 cells from sheet region (0, 65) inside the inner frame; the clip
				// trims the last row and column.
				g.setClip(8, 39, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 39);
				for (int tileY = 39; tileY < GameCanvas.screenHeight; tileY += 16) {
					for (int tileX = 8; tileX < GameCanvas.screenWidth - 8; tileX += 16)
						GraphicsUtil.drawHandleRegion(sheet, 0, 65, 16, 16, 0, tileX, tileY);
				}
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor(0);
				g.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
				g.setColor(8404860);
				g.drawRect(1, 1, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3);
				g.setColor(0);
				g.drawRect(2, 2, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5);
				GraphicsUtil.drawHandleRegion(sheet, 35, 28, 9, 32, 0, (GameCanvas.screenWidth >> 1) - 9, 2);
				GraphicsUtil.drawHandleRegion(sheet, 36, 60, 8, 21, 0, GameCanvas.screenWidth >> 1, 13);
				GraphicsUtil.drawHandleRegion(sheet, 40, 0, 4, 11, 0, GameCanvas.screenWidth >> 1, 2);
				GraphicsUtil.drawHandleRegion(sheet, 40, 11, 4, 9, 0, (GameCanvas.screenWidth >> 1) + 4, 4);
				GraphicsUtil.drawHandleRegion(sheet, 25, 0, 15, 28, 0, (GameCanvas.screenWidth >> 1) - 9 - 3 - 15, 6);
				GraphicsUtil.drawHandleRegion(sheet, 25, 0, 15, 28, 0, (GameCanvas.screenWidth >> 1) + 8 + 3, 6);
				GraphicsUtil.drawHandleRegion(sheet, 0, 0, 25, 23, 0, (GameCanvas.screenWidth >> 1) - 25, 42);
				GraphicsUtil.drawHandleRegion(sheet, 0, 0, 25, 23, 2, GameCanvas.screenWidth >> 1, 42);
				GraphicsUtil.drawHandleRegion(sheet, 16, 48, 2, 6, 0, (GameCanvas.screenWidth >> 1) - 25 + 1, 65);
				GraphicsUtil.drawHandleRegion(sheet, 16, 48, 2, 6, 2, (GameCanvas.screenWidth >> 1) - 1, 65);
				GraphicsUtil.drawHandleRegion(sheet, 16, 48, 2, 6, 0, (GameCanvas.screenWidth >> 1) + 25 - 2 - 1, 65);
				GraphicsUtil.drawHandleRegion(sheet, 17, 54, 18, 27, 0, (GameCanvas.screenWidth >> 1) - 25 - 18 - 2, 42);
				GraphicsUtil.drawHandleRegion(sheet, 17, 54, 18, 27, 2, (GameCanvas.screenWidth >> 1) + 25 + 2, 42);
				// Central framed panel a quarter of the screen wide, starting at y 83. With screen
				// height 220 and a 19-pixel soft key bar, its height is 220 - 91 - 19 = 110.
				int panelWidth = GameCanvas.screenWidth >> 2;
				int panelHeight = GameCanvas.screenHeight - 14 - 27 - 3 - 39 - 8 - softKeyBarHeight;
				int panelX = GameCanvas.screenWidth - panelWidth >> 1;
				// framed panel: the row advances only when the right edge is drawn
				int offsetY = 0;
				// The left piece is 19 wide and the middle pieces 16, and the right piece sits at
				// a fixed x. Rows are 20 high at the top and 16 below. A row starting within 20 of
				// the bottom is pulled up to panelHeight - 20 and drawn with bottom pieces, and
				// adding panelHeight then ends the loop. With panelHeight 70, rows start at 0, 20,
				// 36 and 52, and the last is drawn at 50.
				while (offsetY <= panelHeight) {
					int offsetX = 0;
					while (offsetX <= panelWidth) {
						if (offsetX == 0) {
							if (offsetY == 0) {
								GraphicsUtil.drawHandleRegion(sheet, 16, 28, 19, 20, 0, offsetX + panelX, offsetY + 83);
								offsetX += 19;
							} else if (offsetY >= panelHeight - 20) {
								offsetY = panelHeight - 20;
								GraphicsUtil.drawHandleRegion(sheet, 16, 28, 19, 20, 1, offsetX + panelX, offsetY + 83);
								offsetX += 19;
							} else {
								GraphicsUtil.drawHandleRegion(sheet, 16, 31, 19, 16, 0, offsetX + panelX, offsetY + 83);
								offsetX += 19;
							}
						} else if (offsetX >= panelWidth - 19)
							if (offsetY == 0) {
								GraphicsUtil.drawHandleRegion(sheet, 16, 28, 19, 20, 2, panelWidth + panelX - 19, offsetY + 83);
								offsetX += panelWidth;
								offsetY += 20;
							} else if (offsetY >= panelHeight - 20) {
								GraphicsUtil.drawHandleRegion(sheet, 16, 28, 19, 20, 3, panelWidth + panelX - 19, offsetY + 83);
								// Jumps past both bounds so both loops end.
								offsetX += panelWidth + 1;
								offsetY += panelHeight;
							} else {
								GraphicsUtil.drawHandleRegion(sheet, 16, 31, 19, 16, 2, panelWidth + panelX - 19, offsetY + 83);
								offsetX += panelWidth;
								offsetY += 16;
							}
						else if (offsetY == 0) {
							GraphicsUtil.drawHandleRegion(sheet, 19, 28, 16, 20, 0, offsetX + panelX, offsetY + 83);
							offsetX += 16;
						} else if (offsetY >= panelHeight - 20) {
							GraphicsUtil.drawHandleRegion(sheet, 19, 28, 16, 20, 3, offsetX + panelX, offsetY + 83);
							offsetX += 16;
						} else {
							GraphicsUtil.drawHandleRegion(sheet, 19, 31, 16, 16, 0, offsetX + panelX, offsetY + 83);
							offsetX += 16;
						}
					}
				}
				// Side pillars every 42 pixels from y 75, while each fits above the bottom; at
				// height 220 they fall at 75, 117 and 159.
				for (int pillarY = 75; pillarY + 36 + 6 < GameCanvas.screenHeight; pillarY += 42) {
					GraphicsUtil.drawHandleRegion(sheet, 7, 29, 9, 36, 0, 15, pillarY);
					GraphicsUtil.drawHandleRegion(sheet, 7, 29, 9, 36, 2, GameCanvas.screenWidth - 15 - 9, pillarY);
				}
				ImageCache.releaseEntry(sheet.index);
				GraphicsUtil.setGraphics(previousGraphics);
				loadStep++;
				return;
			}
			
			// Step 3: plays the outcome sound, places the cast and picks the script by grade.
			case 3:
				if (screenState == 24)
					SoundPlayer.play((short) 2104, false);
				else
					SoundPlayer.play((short) 2108, false);
				actors = new Sprite3[11];
				actors[0] = new Sprite3((short) 3084);
				actors[1] = new Sprite3((short) 3084);
				actors[2] = new Sprite3((short) 3084);
				actors[3] = new Sprite3((short) 3084);
				actors[4] = new Sprite3((short) 3084);
				actors[5] = new Sprite3((short) 3084);
				actors[6] = new Sprite3((short) 3084);
				actors[7] = new Sprite3((short) 3084);
				actors[10] = new Sprite3((short) 3084);
				actors[9] = new Sprite3((short) 3084);
				actors[8] = new Sprite3((short) 3084);
				// positions are 16.16 fixed point, scaled from a 176x220 layout
				actors[0].setSequence(6, false, true);
				actors[0].posX = (GameCanvas.screenWidth >> 1) << 16;
				// Example: at height 220, actor 0 sits at y 100; at width 240, actor 1 sits at x
				// 46 * 240 / 176 = 62.7. The long arithmetic stops products such as 180 * 320 <<
				// 16 from overflowing an int.
				actors[0].posY = (int) (((long) (100 * GameCanvas.screenHeight) << 16) / 220L);
				actors[1].setSequence(3, false, true);
				actors[1].posX = (int) (((long) (46 * GameCanvas.screenWidth) << 16) / 176L);
				actors[1].posY = (int) (((long) (123 * GameCanvas.screenHeight) << 16) / 220L);
				actors[2].setSequence(1, false, true);
				actors[2].posX = (int) (((long) (126 * GameCanvas.screenWidth) << 16) / 176L);
				actors[2].posY = (int) (((long) (126 * GameCanvas.screenHeight) << 16) / 220L);
				actors[3].setSequence(15, false, true);
				actors[3].posX = (GameCanvas.screenWidth >> 1) - 16 << 16;
				actors[3].posY = GameCanvas.screenHeight << 16;
				actors[4].setSequence(0, false, true);
				actors[4].posX = (int) (((long) (138 * GameCanvas.screenWidth) << 16) / 176L);
				actors[4].posY = (int) (((long) (136 * GameCanvas.screenHeight) << 16) / 220L);
				actors[5].setSequence(5, false, true);
				actors[5].posX = (int) (((long) (53 * GameCanvas.screenWidth) << 16) / 176L);
				actors[5].posY = (int) (((long) (146 * GameCanvas.screenHeight) << 16) / 220L);
				actors[6].setSequence(2, false, true);
				actors[6].posX = (int) (((long) (45 * GameCanvas.screenWidth) << 16) / 176L);
				actors[6].posY = (int) (((long) (159 * GameCanvas.screenHeight) << 16) / 220L);
				actors[7].setSequence(4, false, true);
				actors[7].posX = (int) (((long) (127 * GameCanvas.screenWidth) << 16) / 176L);
				actors[7].posY = (int) (((long) (158 * GameCanvas.screenHeight) << 16) / 220L);
				actors[9].setSequence(7, false, true);
				actors[9].mirrored = true;
				actors[9].posX = (int) (((long) (100 * GameCanvas.screenWidth) << 16) / 176L);
				actors[9].posY = (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L);
				actors[8].setSequence(8, false, true);
				actors[8].mirrored = true;
				actors[8].posX = (GameCanvas.screenWidth >> 1) << 16;
				actors[8].posY = GameCanvas.screenHeight << 16;
				actors[10].setSequence(16, false, true);
				actors[10].mirrored = true;
				actors[10].posX = (int) (((long) (116 * GameCanvas.screenWidth) << 16) / 176L);
				actors[10].posY = (int) (((long) (180 * GameCanvas.screenHeight) << 16) / 220L);
				// Fresh motion state for every actor; the script starts at step 0.
				actorSpeeds = new byte[11];
				actorVectors = new int[11];
				scriptStep = 0;
				// Grades 0 to 5 each pick a script, and higher grades have more steps. Opcodes: 0
				// moves the actor to the 16.16 point (a, b) at the speed in flags bits 1 to 15; 1
				// sets sequence a, looping when b > 0; 2 sets mirrored from a and facingRight from
				// b; 3 releases the actor; 4 attaches a new sprite b as child a and plays sequence
				// flags >> 1; 5 removes child a. Flags of 1 make an entry start out done.
				switch (barLevel / barScale) {
				case 0:
					// Grade 0: actors 8 and 3 walk to the centre line at speed 1, then further
					// left, then actor 3 alone. A last step attaches children to actors 8 and 9,
					// playing sequences 18 and 17.
					resultsScript = new int[][][] {{{0, 8, GameCanvas.screenWidth >> 1 << 16,
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16, (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{0, 8, (int) (((long) (80 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (int) (((long) (68 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{0, 3, (int) (((long) (60 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (126 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{4, 8, 1, 3084, 36}, {4, 9, 1, 3084, 34}}};
					break;
				
				case 1:
					// Grade 1 adds sequence changes: {1, 8, 9, 0, 0} switches actor 8 to sequence
					// 9 without looping, and {4, 9, 0, 3084, 38} attaches a child to actor 9 that
					// plays sequence 19.
					resultsScript = new int[][][] {{{0, 8, GameCanvas.screenWidth >> 1 << 16,
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16, (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{1, 8, 9, 0, 0}, {4, 9, 0, 3084, 38},
							{0, 8, (int) (((long) (80 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (int) (((long) (68 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{0, 3, (int) (((long) (60 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (126 * GameCanvas.screenHeight) << 16) / 220L), 2}}};
					break;
				
				case 2:
					// Grade 2 continues with actors 9 and 0 moving at speed 2, and a last step
					// that switches actor 9 to sequence 7.
					resultsScript = new int[][][] {{{0, 8, GameCanvas.screenWidth >> 1 << 16,
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16, (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{1, 8, 9, 0, 0}, {4, 9, 0, 3084, 38},
							{0, 8, (int) (((long) (80 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (int) (((long) (68 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{1, 8, 10, 0, 0}, {4, 9, 0, 3084, 40},
							{0, 3, (int) (((long) (60 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (126 * GameCanvas.screenHeight) << 16) / 220L), 4}},
							{{0, 9, (int) (((long) (116 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (110 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 0, (int) (((long) (100 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (96 * GameCanvas.screenHeight) << 16) / 220L), 4}}, {{1, 9, 7, 0, 0}}};
					break;
				
				case 3:
					// Chained entries first appear here. Flags 458760 give speed 4 with bit 16 set
					// and bits 17 up equal to 3, so when actor 9's move ends, entry 3 of the same
					// step, {1, 9, 7, 0, 1}, which started out done, is decremented back to
					// pending and switches actor 9 to sequence 7 on the next tick.
					resultsScript = new int[][][] {{{0, 8, GameCanvas.screenWidth >> 1 << 16,
							(int) (((long) (143 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16, (int) (((long) (143 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{1, 8, 9, 0, 0},
							{0, 8, GameCanvas.screenWidth >> 1 << 16, (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16, (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{1, 8, 10, 0, 0}, {4, 9, 0, 3084, 38},
							{0, 8, (int) (((long) (80 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (int) (((long) (68 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{1, 8, 11, 0, 0}, {4, 9, 0, 3084, 40},
							{0, 3, (int) (((long) (60 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (126 * GameCanvas.screenHeight) << 16) / 220L), 4}},
							{{0, 9, (int) (((long) (116 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (110 * GameCanvas.screenHeight) << 16) / 220L), 458760},
							{0, 0, (int) (((long) (100 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (96 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 3, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (160 * GameCanvas.screenHeight) << 16) / 220L), 4}, {1, 9, 7, 0, 1}},
							{{4, 2, 0, 3084, 40}, {4, 3, 0, 3084, 40}, {4, 0, 0, 3084, 40},
							{4, 4, 0, 3084, 40}, {4, 7, 0, 3084, 40}, {4, 6, 0, 3084, 40},
							{4, 5, 0, 3084, 40}, {4, 1, 0, 3084, 40}},
							{{0, 1, (int) (((long) (46 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (133 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 2, (int) (((long) (126 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (136 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 4, (int) (((long) (138 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (146 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 5, (int) (((long) (53 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (156 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 6, (int) (((long) (45 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (169 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 7, (int) (((long) (127 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (168 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 10, (int) (((long) (116 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (190 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 9, (int) (((long) (116 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (120 * GameCanvas.screenHeight) << 16) / 220L), 8},
							{0, 3, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (170 * GameCanvas.screenHeight) << 16) / 220L), 4}},
							{{5, 2, 0, 0, 0}, {5, 3, 0, 0, 0}, {5, 0, 0, 0, 0}, {5, 4, 0, 0, 0},
							{5, 7, 0, 0, 0}, {5, 6, 0, 0, 0}, {5, 5, 0, 0, 0}, {5, 1, 0, 0, 0}}};
					break;
				
				case 4:
					// Grade 4 adds flags 458756 (speed 2, chained to entry 3): when actor 10
					// reaches its point, {1, 10, 14, 0, 1} is re-armed and changes its sequence.
					resultsScript = new int[][][] {{{0, 8, GameCanvas.screenWidth >> 1 << 16,
							(int) (((long) (194 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16, (int) (((long) (194 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{1, 8, 9, 0, 0}, {1, 10, 14, 0, 0},
							{0, 8, GameCanvas.screenWidth >> 1 << 16, (int) (((long) (169 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16, (int) (((long) (169 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{1, 8, 10, 0, 0},
							{0, 8, GameCanvas.screenWidth >> 1 << 16, (int) (((long) (143 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16, (int) (((long) (143 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{0, 8, GameCanvas.screenWidth >> 1 << 16, (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16, (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{1, 8, 11, 0, 0}, {4, 9, 0, 3084, 38},
							{0, 8, (int) (((long) (80 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (int) (((long) (68 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{1, 8, 12, 0, 0}, {4, 9, 0, 3084, 40},
							{0, 3, (int) (((long) (60 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (126 * GameCanvas.screenHeight) << 16) / 220L), 4}},
							{{0, 9, (int) (((long) (116 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (110 * GameCanvas.screenHeight) << 16) / 220L), 458760},
							{0, 0, (int) (((long) (100 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (96 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 3, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (160 * GameCanvas.screenHeight) << 16) / 220L), 4}, {1, 9, 7, 0, 1}},
							{{4, 2, 0, 3084, 40}, {4, 3, 0, 3084, 40}, {4, 0, 0, 3084, 40},
							{4, 4, 0, 3084, 40}, {4, 7, 0, 3084, 40}, {4, 6, 0, 3084, 40},
							{4, 5, 0, 3084, 40}, {4, 1, 0, 3084, 40}},
							{{0, 2, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (115 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 0, (int) (((long) (160 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (55 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 10, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (200 * GameCanvas.screenHeight) << 16) / 220L), 458756}, {1, 10, 14, 0, 1},
							{0, 4, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (136 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 7, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (158 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 6, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (175 * GameCanvas.screenHeight) << 16) / 220L), 6},
							{0, 5, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (100 * GameCanvas.screenHeight) << 16) / 220L), 6},
							{0, 1, (int) (((long) (37 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (148 * GameCanvas.screenHeight) << 16) / 220L), 6}},
							{{5, 2, 0, 0, 0}, {5, 3, 0, 0, 0}, {5, 0, 0, 0, 0}, {5, 4, 0, 0, 0},
							{5, 7, 0, 0, 0}, {5, 6, 0, 0, 0}, {5, 5, 0, 0, 0}, {5, 1, 0, 0, 0}}};
					break;
				
				case 5:
					// Grade 5 ends with actors 8 and 9 leaving below the screen at y = height +
					// 30. Flags 458754 (speed 1, chained to entry 3) and 327686 (speed 3, chained
					// to entry 2) re-arm the release entries for actors 8 and 9, so each actor is
					// released on arrival.
					resultsScript = new int[][][] {{{0, 8, GameCanvas.screenWidth >> 1 << 16,
							(int) (((long) (194 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16, (int) (((long) (194 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{1, 8, 9, 0, 0}, {1, 10, 14, 0, 0},
							{0, 8, GameCanvas.screenWidth >> 1 << 16, (int) (((long) (169 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16, (int) (((long) (169 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{1, 8, 10, 0, 0},
							{0, 8, GameCanvas.screenWidth >> 1 << 16, (int) (((long) (143 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16, (int) (((long) (143 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{1, 8, 11, 0, 0},
							{0, 8, GameCanvas.screenWidth >> 1 << 16, (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16, (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{4, 9, 0, 3084, 38},
							{0, 8, (int) (((long) (80 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
							{0, 3, (int) (((long) (68 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
							{{1, 8, 12, 0, 0}, {4, 9, 0, 3084, 40},
							{0, 3, (int) (((long) (60 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (126 * GameCanvas.screenHeight) << 16) / 220L), 4}},
							{{0, 9, (int) (((long) (116 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (110 * GameCanvas.screenHeight) << 16) / 220L), 458760},
							{0, 0, (int) (((long) (100 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (96 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 3, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (160 * GameCanvas.screenHeight) << 16) / 220L), 4}, {1, 9, 7, 0, 1}},
							{{4, 2, 0, 3084, 40}, {4, 3, 0, 3084, 40}, {4, 0, 0, 3084, 40},
							{4, 4, 0, 3084, 40}, {4, 7, 0, 3084, 40}, {4, 6, 0, 3084, 40},
							{4, 5, 0, 3084, 40}, {4, 1, 0, 3084, 40}},
							{{1, 8, 13, 0, 0},
							{0, 2, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (115 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 0, (int) (((long) (160 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (55 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 10, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (200 * GameCanvas.screenHeight) << 16) / 220L), 589828}, {1, 10, 14, 0, 1},
							{0, 4, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (136 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 7, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (158 * GameCanvas.screenHeight) << 16) / 220L), 4},
							{0, 6, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (175 * GameCanvas.screenHeight) << 16) / 220L), 6},
							{0, 5, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (100 * GameCanvas.screenHeight) << 16) / 220L), 6},
							{0, 1, (int) (((long) (37 * GameCanvas.screenWidth) << 16) / 176L),
							(int) (((long) (148 * GameCanvas.screenHeight) << 16) / 220L), 6}},
							{{0, 8, GameCanvas.screenWidth >> 1 << 16, GameCanvas.screenHeight + 30 << 16, 458754},
							{0, 9, GameCanvas.screenWidth >> 1 << 16, GameCanvas.screenHeight + 30 << 16, 327686}, {3, 9, 0, 0, 1},
							{3, 8, 0, 0, 1}}};
					break;
				
				default:
					break;
				}
				loadStep++;
				return;
			
			// Step 4: the scene is ready; closing the window lets the script run from the next
			// tick.
			case 4: 
				loadStep = -1;
				buildingResults = false;
				closeLoadingWindow();
				loadingWindowOpen = false;
				break;
			
			default:
				break;
			}
			return;
		}
		
		// Save prompt after the results, with Yes preselected; with saving off no dialog is built
		// and handleInput moves on without asking.
		case 23: 
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			setCenterSoftKeyIcon((byte) 2);
			if (saveEnabled) {
				activeDialog = createYesNoMenu(readString(3180), true, GameCanvas.screenHeight >> 1, (byte) 2);
				activeDialog.selectNoOnInterrupt = false;
				return;
			}
			break;
		
		// Tutorial intro text with its picture.
		case 25: 
			setCenterSoftKeyIcon((byte) 1);
			setRightSoftKeyIcon((byte) 3);
			setLeftSoftKeyIcon((byte) 1);
			tutorialIntroImage = ImageCache.loadEntry((short) 2072, 1);
			textBox = ScrollText.createBox(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true, true, "", "", (byte) 0, (byte) 2, true, true);
			if (textBox.isAtBottom())
				setCenterSoftKeyIcon((byte) 1);
			else
				setCenterSoftKeyIcon((byte) 0);
			textBox.compactCorner = true;
			return;
		
		// Tutorial pages: loads four images, resets the layout caches and shows the current page.
		case 26: {
			setCenterSoftKeyIcon((byte) 1);
			setRightSoftKeyIcon((byte) 3);
			setLeftSoftKeyIcon((byte) 1);
			fullRedraw = true;
			cachedX = -1;
			cachedY = -1;
			cachedW = -1;
			cachedH = -1;
			captionX = -1;
			captionY = -1;
			captionW = -1;
			captionH = -1;
			buttonX = -1;
			buttonY = -1;
			tutorialPicture = ImageCache.loadEntry((short) 2084, 1);
			buttonOnImage = ImageCache.loadEntry((short) 2081, 1);
			buttonOffImage = ImageCache.loadEntry((short) 2082, 1);
			tutorialHeader = ImageCache.loadEntry((short) 2083, 1);
			// Samples the header's top-left pixel so that paint can fill the band beside the image
			// in the same colour.
			int[] tileData = new int[1];
			((Image) tutorialHeader.data).getRGB(tileData, 0, 1, 0, 0, 1, 1);
			headerColor = tileData[0] & 0xffffff;
			tutorialPages = (new short[][] {
					{
						1, 6288, 6359
					},
					{
						0, 6366, 6409
					},
					{
						1, 6419, 6456
					},
					{
						0, 6463, 6478
					},
					{
						1, 6488, 6525
					}
			});
			// Returning from the quit confirm (119) keeps the page; any other entry starts again
			// at page 0.
			if (previousScreenState != 119)
				tutorialPage = 0;
			previousScreenState = screenState;
			buttonOn = tutorialPages[tutorialPage][0] == 1;
			textBox = ScrollText.createLabel(0, -1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 0, (byte) 0, readString(tutorialPages[tutorialPage][1]), false, 0);
			// The caption is four button widths narrower; paint later sets the final bounds of
			// both boxes.
			labelBox = ScrollText.createLabel(0, -1, 0, 0, GameCanvas.screenWidth - (((Image) buttonOffImage.data).getWidth() << 2), GameCanvas.screenHeight, (byte) 0, (byte) 0, readString(tutorialPages[tutorialPage][2]), false, 0);
			return;
		}
		
		// Mini-game list: both game entries exist only when bit 0 of savedFlags is set, and slot 2
		// stays null.
		case 30: 
			inTransition = true;
			setCenterSoftKeyIcon((byte) 2);
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			SoundPlayer.stop();
			mItems = new String[5];
			if ((savedFlags & 1) != 0) {
				mItems[0] = readString(3532);
				mItems[1] = readString(3543);
			}
			mItems[3] = readString(3299);
			mItems[4] = readString(3240);
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - softKeyBarHeight, GameCanvas.screenHeight, readString(3326), 0, mItems, false);
			return;
		
		// Mini-game menu before play: releases the last played game, reads the stage's colour set
		// from ruleTable, and builds a heading box and a menu in those colours over a tinted
		// pattern.
		case 32: {
			setCenterSoftKeyIcon((byte) 2);
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			int boxColor = 0;
			int menuColor = 0;
			int selectionColor = 0;
			int patternTint = 0;
			byte iconType = 0;
			if (miniGame == 0) {
				if (servingGame != null) {
					servingGame.release();
					servingGame = null;
				}
				// From the list (entry 0), a mini-game always starts at stage 4.
				if (miniGameEntry == 0)
					miniGameStage = 4;
				heading = readString(3543);
				((DataBuffer) ruleTable.data).seek(18 + (miniGameStage << 2) + 1);
				// Example: stage 4 reads the byte at offset 18 + 16 + 1 = 35.
				switch (((DataBuffer) ruleTable.data).readByte()) {
				case 0: 
					boxColor = 14797809;
					menuColor = 13345508;
					selectionColor = 11695052;
					patternTint = 13345508;
					iconType = 1;
					break;
				
				case 1: 
					boxColor = 15910883;
					menuColor = 14133448;
					selectionColor = 13010090;
					patternTint = 14133448;
					iconType = 2;
					break;
				
				default:
					break;
				}
			}
			if (miniGame == 2) {
				if (challengeGame != null) {
					challengeGame.releaseResources();
					challengeGame = null;
				}
				if (miniGameEntry == 0)
					miniGameStage = 4;
				heading = readString(3532);
				((DataBuffer) ruleTable.data).seek(251 + (miniGameStage << 3) + 1);
				// Example: stage 4 reads the byte at offset 251 + 32 + 1 = 284; values 1 and 3
				// share a colour set.
				switch (((DataBuffer) ruleTable.data).readByte()) {
				case 0: 
					boxColor = 7921103;
					menuColor = 4235923;
					selectionColor = 2320735;
					patternTint = 7921103;
					iconType = 7;
					break;
				
				case 1:
				case 3:
					boxColor = 12303068;
					menuColor = 10724285;
					selectionColor = 9407154;
					patternTint = 12303068;
					iconType = 8;
					break;
				
				case 2: 
					boxColor = 12445695;
					menuColor = 7579850;
					selectionColor = 2182504;
					patternTint = 12445695;
					iconType = 9;
					break;
				
				default:
					break;
				}
			}
			// From the list, the items lead to play (51), the demo (44), back to the list (36),
			// the main menu (33) and quit (34). From a story level, leaving back to the level (35)
			// replaces the list item.
			if (miniGameEntry == 0)
				mItems = new String[] {
						readString(3266), readString(3246), readString(3326),
						readString(3299), readString(3240)
				};
			else if (miniGameEntry == 1 || miniGameEntry == 2) {
				setRightSoftKeyIcon((byte) 3);
				setLeftSoftKeyIcon((byte) 2);
				mItems = new String[] {
						readString(3266), readString(3274), readString(3246), readString(3299),
						readString(3240)
				};
			}
			textBox = ScrollText.createBox(0, 3, 0, 10, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, heading, "", (byte) 0, (byte) 2, false, false);
			textBox.clearFrameColor();
			textBox.setFillColor(boxColor);
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - softKeyBarHeight, GameCanvas.screenHeight, "", 0, mItems, true);
			activeDialog.clearFrameColor();
			activeDialog.setFillColor(menuColor);
			activeDialog.setSelectionColor(selectionColor);
			activeDialog.setIconType(iconType);
			// If the menu and the heading do not both fit, the heading is dropped.
			if (activeDialog.height + textBox.height > GameCanvas.screenHeight)
				textBox = null;
			// The pattern is built once: tinted in its raw bytes, checksummed, converted to an
			// image, and the raw entry freed. It stays until play or the demo is started from this
			// menu.
			if (menuPattern == null) {
				Slot2 pattern;
				tintImage(pattern = ImageCache.loadEntry((short) 2095, 5), patternTint);
				GraphicsUtil.applyChecksum(pattern, 0);
				menuPattern = GraphicsUtil.copyImage(pattern);
				ImageCache.releaseEntry(pattern.index);
				return;
			}
			break;
		}
		
		// Confirm leaving the mini-game for the story level.
		case 35: 
		case 39:
			setCenterSoftKeyIcon((byte) 2);
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			activeDialog = createYesNoMenu(readString(3556), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		// Confirm going back to the mini-game list.
		case 36:
		case 40: 
			setCenterSoftKeyIcon((byte) 2);
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			activeDialog = createYesNoMenu(readString(6768), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		// Mini-game pause menu; the item list depends on how the mini-game was entered.
		case 37: {
			closeLoadingWindow();
			char labelChars[] = readString(3122).toCharArray();
			int soundOnWidth = ScrollText.getFont(0).measureText(labelChars, 0, labelChars.length);
			labelChars = readString(3134).toCharArray();
			String widerSoundLabel = soundOnWidth > ScrollText.getFont(0).measureText(labelChars, 0, labelChars.length) ? readString(3122) : readString(3134);
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			setCenterSoftKeyIcon((byte) 2);
			if (miniGameEntry == 0)
				mItems = new String[] {
						readString(3280), readString(6544), readString(3246), widerSoundLabel,
						readString(3326), readString(3299), readString(3240)
				};
			else if (miniGameEntry == 1 || miniGameEntry == 2)
				mItems = new String[] {
						readString(3280), readString(3274), readString(3246), widerSoundLabel,
						readString(3299), readString(3240)
				};
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 2, (byte) 0, GameCanvas.screenHeight >> 1, GameCanvas.screenHeight, readString(3293), 0, mItems, false);
			activeDialog.renameItem(widerSoundLabel, soundLabel);
			return;
		}
		
		// Confirm restarting the mini-game stage.
		case 38: 
		case 58:
			setCenterSoftKeyIcon((byte) 2);
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			activeDialog = createYesNoMenu(readString(3571), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		// Mini-game load request. The requested state has just been stored in screenState.
		case 41:
		case 44:
		case 51:
			openLoadingWindow();
			// The requested state is copied into previousScreenState before screenState becomes
			// 51. State 51 restores that value when loading ends, so 41 and 44 come back as
			// themselves and go on to their demos, while 51 goes on to play.
			previousScreenState = screenState;
			screenState = 51;
			if (screenState == 51)
				miniGameResult = 0;
			SoundPlayer.stop();
			GameCanvas.keyMask = 0;
			// Remembers which state asked, which decides what state 51 loads.
			loadRequestState = state;
			loadingPlayedGame = true;
			isSaving = false;
			return;
		
		// Demo screens: frameDelay 40, and the hint box is built on the next tick.
		case 42:
		case 45:
		case 47:
			if (screenState == 47) {
				setRightSoftKeyIcon((byte) 3);
				setLeftSoftKeyIcon((byte) 1);
			} else {
				setRightSoftKeyIcon((byte) 2);
				setLeftSoftKeyIcon((byte) 1);
			}
			GameCanvas.frameDelay = 40;
			hintPending = true;
			return;
		
		// Confirm skipping the demo.
		case 43:
		case 46:
		case 48:
			setCenterSoftKeyIcon((byte) 2);
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			activeDialog = createYesNoMenu(readString(3583), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		// Stage intro. Mini-game 0 numbers its stages from 1 at stage 4. Mini-game 2 groups three
		// stages under each number, so stage 10 shows 3, and it also shows the repeat count from
		// ruleTable.
		case 52:
			if (miniGame == 0) {
				heading = "";
				boxText = ScrollText.insertNumber(readString(3664), miniGameStage - 4 + 1);
			}
			if (miniGame == 2) {
				heading = ScrollText.insertNumber(readString(3664), (miniGameStage - 4) / 3 + 1);
				((DataBuffer) ruleTable.data).seek(251 + (miniGameStage << 3) + 4);
				boxText = ScrollText.insertNumber(readString(3674), ((DataBuffer) ruleTable.data).readByte());
			}
			textBox = ScrollText.createBox(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, boxText, heading, (byte) 2, (byte) 2, true, true);
			setCenterSoftKeyIcon((byte) 1);
			setRightSoftKeyIcon((byte) 1);
			setLeftSoftKeyIcon((byte) 1);
			return;
		
		// Play: frameDelay 40; the right icon differs while a tutorial step is active.
		case 53:
			if (tutorialStep == 0) {
				setRightSoftKeyIcon((byte) 1);
				setLeftSoftKeyIcon((byte) 1);
			} else {
				setRightSoftKeyIcon((byte) 3);
				setLeftSoftKeyIcon((byte) 1);
			}
			GameCanvas.frameDelay = 40;
			hintPending = true;
			return;
		
		// Win result text.
		case 54: {
			StringBuffer buffer = new StringBuffer();
			if (miniGameEntry == 2)
				buffer.append(readString(3618));
			else if (miniGameEntry == 1)
				buffer.append(readString(3594));
			else
				buffer = new StringBuffer(readString(3511));
			// A result above 2 reuses the stored width; otherwise the new box's width is stored.
			if (miniGameResult > 2) {
				textBox = ScrollText.createBox(0, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, cachedBoxWidth, GameCanvas.screenHeight, true, false, true, buffer.toString(), emptyTitle, (byte) 2, (byte) 2, true, true);
			} else {
				textBox = ScrollText.createBox(0, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, buffer.toString(), emptyTitle, (byte) 2, (byte) 2, true, true);
				cachedBoxWidth = textBox.width;
			}
			setCenterSoftKeyIcon((byte) 1);
			setRightSoftKeyIcon((byte) 0);
			setLeftSoftKeyIcon((byte) 1);
			return;
		}
		
		// Loss result text.
		case 55: {
			StringBuffer buffer;
			if (miniGameEntry == 2)
				buffer = new StringBuffer(readString(3645));
			else
				buffer = new StringBuffer(readString(3307));
			textBox = ScrollText.createBox(0, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, buffer.toString(), "", (byte) 2, (byte) 2, true, true);
			setCenterSoftKeyIcon((byte) 1);
			setRightSoftKeyIcon((byte) 0);
			setLeftSoftKeyIcon((byte) 1);
			return;
		}
		
		// After-result menu: the items depend on the outcome and on miniGameEntry, and only a win
		// from the list offers the next stage.
		case 56: {
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			setCenterSoftKeyIcon((byte) 2);
			String prompt = "";
			String[] entries;
			if (miniGameResult == 1) {
				if (miniGameEntry == 0) {
					prompt = readString(3307);
					entries = new String[] {readString(6544), readString(3299), readString(3240)};
				} else if (miniGameEntry == 1) {
					entries = new String[] {readString(3286), readString(3299), readString(3240)};
				} else {
					entries = new String[] {readString(3444), readString(3299), readString(3240)};
				}
			} else if (miniGameEntry == 0) {
				prompt = readString(3511);
				entries = new String[] {readString(6538), readString(6544), readString(3299), readString(3240)};
			} else if (miniGameEntry == 1) {
				entries = new String[] {readString(3286), readString(3299), readString(3240)};
			} else {
				entries = new String[] {readString(3444), readString(3299), readString(3240)};
			}
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - softKeyBarHeight, GameCanvas.screenHeight, prompt, 0, entries, false);
			return;
		}
		
		// Saves progress; state 61 in handleInput then moves to 56 once the window has closed.
		case 61:
			saveState();
			return;
		
		// Debug menu, reached by the cheat sequence on the main menu; the "----" lines separate
		// groups of items.
		case 70: {
			setCenterSoftKeyIcon((byte) 2);
			setRightSoftKeyIcon((byte) 2);
			// Sized with the longer unlock label, as the sound item is with the wider sound label.
			String longerUnlockLabel = readString(3146).length() > readString(3164).length() ? readString(3146) : readString(3164);
			refreshUnlockLabel();
			mItems = new String[] {
					readString(3402), readString(3410), readString(3420), "----", longerUnlockLabel, readString(3438),
					readString(3428), "----", readString(3384), readString(3350), readString(3366), readString(6762)
			};
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - softKeyBarHeight, GameCanvas.screenHeight, readString(3336), 0, mItems, false);
			activeDialog.renameItem(longerUnlockLabel, unlockLabel);
			return;
		}
		
		// Level picker listing bz_level1 to bz_level9.
		case 71:
			setCenterSoftKeyIcon((byte) 2);
			setRightSoftKeyIcon((byte) 2);
			mItems = new String[9];
			for (int i = 8; i >= 0; i--)
				mItems[i] = new StringBuffer().append("bz_level").append(i + 1).toString();
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - softKeyBarHeight, GameCanvas.screenHeight, readString(3402), 0, mItems, false);
			return;
		
		// Clears all progress and saves the empty record.
		case 72:
			setCenterSoftKeyIcon((byte) 1);
			instance.currentLevel = 1;
			instance.savedLevel = 1;
			levelStats = new byte[10][3];
			savedFlags = 0;
			Diagram.sharedFlags = GameState.createBuffer();
			if (saveEnabled)
				instance.saveState();
			textBox = ScrollText.createBox(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, "Done", readString(3428), (byte) 2, (byte) 2, true, true);
			return;
			
		// Device info: screen size, total memory, and the media content types the platform
		// reports.
		case 73: {
			setCenterSoftKeyIcon((byte) 1);
			setRightSoftKeyIcon((byte) 2);
			String info = new StringBuffer().append(GameCanvas.screenWidth).append("x").append(GameCanvas.screenHeight).append("\n").append((int) Runtime.getRuntime().totalMemory()).toString();
			String[] types = Manager.getSupportedContentTypes(null);
			for (int k1 = 0; k1 < types.length; k1++)
				info = new StringBuffer().append(info).append("\n").append(types[k1]).toString();
			textBox = ScrollText.createLabel(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 2, (byte) 2, info, true, 1);
			return;
		}
		
		// Sound test: stops any tune and resumes output so that the chosen sound can play.
		case 74: {
			setCenterSoftKeyIcon((byte) 2);
			setRightSoftKeyIcon((byte) 2);
			SoundPlayer.stop();
			SoundPlayer.resume();
			String[] mnu = soundNames;
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - softKeyBarHeight, GameCanvas.screenHeight, readString(3384), 0, mnu, false);
			return;
		}
			
		// Key code viewer; handleInput refreshes it when a key arrives and leaves it on the cheat
		// sequence.
		case 75:
			textBox = ScrollText.createLabel(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 2, (byte) 2, new StringBuffer().append("*3-1-3-3-7 to escape*\n\n").append(GameCanvas.lastKey).toString(), true, 1);
			return;
		
		// Saves now; handleInput returns to the debug menu when the box is dismissed.
		case 77:
			setCenterSoftKeyIcon((byte) 1);
			if (saveEnabled)
				instance.saveState();
			textBox = ScrollText.createBox(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, "Done", readString(3438), (byte) 2, (byte) 2, true, true);
			break;
		
		// Splash logos: 78 fades in on white, while 113 and 114 show at once.
		case 78:
			fadeDone = false;
			logoImage = ImageCache.loadEntry((short) 2068, 1);
			return;
		
		case 79:
			setCenterSoftKeyIcon((byte) 2);
			setRightSoftKeyIcon((byte) 2);
			setLeftSoftKeyIcon((byte) 2);
			activeDialog = createYesNoMenu(readString(3214), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		case 113:
			fadeDone = false;
			logoImage = ImageCache.loadEntry((short) 2066, 1);
			return;
		
		case 114:
			fadeDone = false;
			logoImage = ImageCache.loadEntry((short) 2067, 1);
			return;
		
		// End-of-game message, shown the first time level 9 is completed; building it sets bit 0
		// of savedFlags. Otherwise the save prompt follows directly.
		case 116: {
			String message = null;
			if (currentLevel == 9 && (savedFlags & 1) == 0) {
				savedFlags |= 1;
				heading = readString(6200);
				message = ScrollText.insertNumber(readString(6208), currentLevel);
				setRightSoftKeyIcon((byte) 0);
				setLeftSoftKeyIcon((byte) 1);
			}
			if (message != null) {
				textBox = ScrollText.createBox(0, 2, 0, (GameCanvas.screenHeight >> 1) - 4, GameCanvas.screenWidth, GameCanvas.screenHeight - softKeyBarHeight, true, false, false, message, heading, (byte) 2, (byte) 2, true, true);
				// Centres the box vertically in the space above the soft key bar.
				textBox.top = GameCanvas.screenHeight - textBox.height - softKeyBarHeight >> 1;
				setCenterSoftKeyIcon((byte) 1);
				menuShown = false;
				return;
			}
			showScreen((byte) 23);
			return;
		}
		
		default:
			break;
		
		}
	}

   /**
    * Draws the current screen, then the soft key icons on top. Backdrops are repainted only while
    * needsRedraw is set, and widgets paint themselves over them. The method ends by clearing
    * needsRedraw and setting GameCanvas.throttled.
    */
   public final void paint(Graphics gfx) {
      if (backgroundGuard != SplashCanvas.keyTable[5]) {
         return;
      }
      if (!GameCanvas.active) {
         return;
      }
      // While a load is running, only the backdrop and the loading label are drawn.
      if (loadingWindowOpen) {
         if (this.needsRedraw) {
            this.paintMenuBackdrop(gfx);
         }

         if (this.loadingBox != null) {
            this.loadingBox.paint(gfx);
         }

         this.needsRedraw = false;
         return;
      }
      switch (this.screenState) {
         case -1:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 12:
         case 13:
         case 14:
         case 15:
         case 17:
         case 18:
         case 30:
         case 31:
         case 70:
         case 71:
         case 72:
         case 73:
         case 74:
         case 75:
         case 77:
         case 79:
            // State 10 skips the menu backdrop.
            if (this.screenState != 10 && this.needsRedraw) {
               this.paintMenuBackdrop(gfx);
            }

            if (this.activeDialog != null) {
               this.activeDialog.paint(gfx);
            }

            if (this.textBox != null) {
               this.textBox.paint(gfx);
            }
            break;
         // Logo fade: fadeLevel drops by one every 64 ms, from 15 at the first paint to 0 after
         // 960 ms (320 ms gives 10). Reaching 0 sets fadeDone, which lets handleInput start
         // counting the hold.
         case 1: {
            if (this.elapsedTime == -1) {
               this.elapsedTime = 0;
            }

            // fade level drops from 15 to 0 as time passes
            this.fadeLevel = 15 - (this.elapsedTime >> 6);
            if (this.fadeLevel > 15) {
               this.fadeLevel = 15;
            }

            if (this.fadeLevel <= 0) {
               this.fadeLevel = 0;
               this.fadeDone = true;
            }

            gfx.setColor(0);
            gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Centres the logo; the fade covers only the logo's rows.
            int imageY = GameCanvas.screenHeight - ((Image) this.logoImage.data).getHeight() >> 1;
            GraphicsUtil.drawHandle(this.logoImage, GameCanvas.screenWidth - ((Image) this.logoImage.data).getWidth() >> 1, imageY);
            if (this.fadeLevel > 0) {
               this.drawFade(this.fadeLevel, imageY, imageY + ((Image) this.logoImage.data).getHeight());
            }
            break;
         }
         // Title text fade at half that speed: one level per 128 ms, done after 1920 ms. The label
         // is rebuilt on each frame, and the fade covers its rows.
         case 2:
            if (this.elapsedTime == -1) {
               this.elapsedTime = 0;
            }

            this.fadeLevel = 15 - (this.elapsedTime >> 7);
            if (this.fadeLevel > 15) {
               this.fadeLevel = 15;
            }

            if (this.fadeLevel <= 0) {
               this.fadeLevel = 0;
               this.fadeDone = true;
            }

            gfx.setColor(0);
            gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.labelBox = ScrollText.createLabel(1, -1, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 2, (byte) 2, readString(3050), false, 1);
            this.labelBox.paint(gfx);
            if (this.fadeLevel > 0) {
               this.drawFade(this.fadeLevel, this.labelBox.top, this.labelBox.bottom);
            }
            break;
         // Level play: the board, plus the score bar and HUD while the board is not enabled.
         case 11:
            if (board != null) {
               // Cleared here so the next loss can be counted.
               this.lossCounted = false;
               board.paint(gfx);
               if (!board.enabled) {
                  if (this.bgSprite != null) {
                     // Centred horizontally, with its top half its own height below the two-thirds
                     // line of the screen.
                     GraphicsUtil.drawHandle(this.bgSprite, GameCanvas.screenWidth - ((Image) this.bgSprite.data).getWidth() >> 1, GameCanvas.screenHeight - GameCanvas.screenHeight / 3 + (((Image) this.bgSprite.data).getHeight() >> 1));
                  }

                  gfx.setColor(0);
                  // Black track behind the bar, half the bar's height, centred on it.
                  gfx.fillRect(this.barLeft, this.barY + (this.barHeight >> 2), barMax * this.cellWidth, this.barHeight >> 1);

                  // Marks 0 to barLevel use the bar sprite, placed right to left from barX. With
                  // barX 156, cellWidth 28 and barHeight 16, mark 2 is drawn at 156 - 56 - 8 = 92.
                  for (int mark = 0; mark <= this.barLevel; ++mark) {
                     if (!this.endMarksOnly || this.endMarksOnly && (mark == 0 || mark == barMax)) {
                        GraphicsUtil.drawHandle(this.barSprite, this.barX + -1 * (this.cellWidth * mark) - (this.barHeight >> 1), this.barY);
                     }
                  }

                  // Inner track, inset by one pixel.
                  gfx.setColor(7675977);
                  gfx.fillRect(this.barLeft, this.barY + (this.barHeight >> 2) + 1, barMax * this.cellWidth, (this.barHeight >> 1) - 2);

                  // Marks from barLevel to barMax use the arrow image.
                  for (int mark = this.barLevel; mark <= barMax; ++mark) {
                     if (!this.endMarksOnly || this.endMarksOnly && (mark == 0 || mark == barMax)) {
                        gfx.drawImage((Image) this.arrowSprite.data, this.barX + -1 * (this.cellWidth * mark) - (this.barHeight >> 1), this.barY, Graphics.TOP | Graphics.LEFT);
                     }
                  }

                  // Fill from barLeft to the cursor, of width barX - cursor - barLeft. With the
                  // numbers above, barLeft 16 and the cursor 56 pixels left of barX, the fill is
                  // 156 - 56 - 16 = 84 pixels wide.
                  if (this.barLevel >= 0) {
                     gfx.setColor(14155776);
                     gfx.fillRect(this.barLeft, this.barY + (this.barHeight >> 2) + 1, this.barX + -1 * (this.cursorPos >> 16) - this.barLeft, (this.barHeight >> 1) - 2);
                  }

                  // The end icon switches to its blink image while updateHud's blink is on, and
                  // the HUD sprite follows the cursor.
                  GraphicsUtil.drawHandle(this.blinking ? this.endIconBlink : this.endIcon, this.iconX, this.iconY);
                  this.hudDisplay.paintAt(this.barX + -1 * (this.cursorPos >> 16), this.baseY, !this.flipped, false);
               }
            }

            if (this.textBox != null) {
               this.textBox.paint(gfx);
            }
            break;
         // Level intro: the icons are set again on each frame while the menu shows.
         case 16:
            if (this.menuShown) {
               setRightSoftKeyIcon((byte) 0);
               setLeftSoftKeyIcon((byte) 2);
               setCenterSoftKeyIcon((byte) 2);
            }

            if (this.needsRedraw) {
               this.paintMenuBackdrop(gfx);
            }

            if (this.textBox != null) {
               this.textBox.paint(gfx);
            }

            if (this.labelBox != null) {
               this.labelBox.paint(gfx);
            }

            if (this.activeDialog != null && this.menuShown) {
               this.activeDialog.paint(gfx);
            }
            break;
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 116:
            // Nothing is drawn until results build step 2 has made the backdrop.
            if (this.backdrop == null) {
               break;
            }

            GraphicsUtil.drawHandle(this.backdrop, 0, 0);

            for (int i = 0; i < this.actors.length; ++i) {
               if (this.actors[i] != null) {
                  this.actors[i].paintAt(this.actors[i].posX >> 16, this.actors[i].posY >> 16, this.actors[i].mirrored, false);
               }
            }

            // Over the save prompt after a loss (bit 4 of subState), the text boxes are not drawn.
            if (this.screenState == 23 && (this.subState & ~0xf) == 16) {
               break;
            }

            // The text boxes show while the menu is hidden, and the menu replaces them.
            if (this.textBox != null && !this.menuShown) {
               this.textBox.paint(gfx);
            }

            if (this.gradeBox != null && !this.menuShown) {
               this.gradeBox.paint(gfx);
            }

            if (this.activeDialog != null && this.menuShown) {
               setLeftSoftKeyIcon((byte) 2);
               this.activeDialog.paint(gfx);
            }
            break;
         // Tutorial intro: the text, the centred picture and any quit dialog.
         case 25:
         case 118:
            this.textBox.paint(gfx);
            GraphicsUtil.drawHandle(this.tutorialIntroImage, GameCanvas.screenWidth - ((Image) this.tutorialIntroImage.data).getWidth() >> 1, GameCanvas.screenHeight - ((Image) this.tutorialIntroImage.data).getHeight() >> 1);
            if (this.activeDialog != null) {
               this.activeDialog.paint(gfx);
            }
            break;
         case 26:
         case 119: {
            // Shows the scroll bullet while the page text has more below.
            if (this.textBox != null && !this.textBox.isAtBottom()) {
               setCenterSoftKeyIcon((byte) 3);
            } else {
               setCenterSoftKeyIcon((byte) 1);
            }

            // Full layout: background, header band, centred picture, a striped bar the size of the
            // picture below it, and a framed white box reaching down to the soft key bar.
            if (this.fullRedraw) {
               int imageW = ((Image) this.tutorialPicture.data).getWidth();
               int imageH = ((Image) this.tutorialPicture.data).getHeight();
               int stripWidth = imageW;
               int stripHeight = imageH;
               gfx.setColor(16119284);
               gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               gfx.setColor(headerColor);
               gfx.fillRect(0, 0, GameCanvas.screenWidth, ((Image) this.tutorialHeader.data).getHeight());
               GraphicsUtil.drawHandle(this.tutorialHeader, GameCanvas.screenWidth - ((Image) this.tutorialHeader.data).getWidth(), 0);
               int stripY = ((Image) this.tutorialHeader.data).getHeight() << 1;
               int stripX = GameCanvas.screenWidth - ((Image) this.tutorialPicture.data).getWidth() >> 1;
               GraphicsUtil.drawHandle(this.tutorialPicture, stripX, stripY);
               stripY += ((Image) this.tutorialPicture.data).getHeight() + 2;

               // striped bar below the dialog image
               gfx.setColor(12105650);
               gfx.fillRect(stripX, stripY, stripWidth, stripHeight);
               // Inside a one-pixel border, the stripe holds segments w/4, w/8, w/2 and the rest,
               // with one-pixel gaps between them; a 160-wide picture gives 40, 20, 80 and 15.
               ++stripX;
               ++stripY;
               stripHeight -= 2;
               stripWidth -= 5;
               gfx.setColor(16777215);
               gfx.fillRect(stripX, stripY, imageW >> 2, stripHeight);
               stripWidth -= imageW >> 2;
               stripX += (imageW >> 2) + 1;
               gfx.setColor(14407889);
               gfx.fillRect(stripX, stripY, imageW >> 3, stripHeight);
               stripWidth -= imageW >> 3;
               stripX += (imageW >> 3) + 1;
               gfx.setColor(16777215);
               gfx.fillRect(stripX, stripY, imageW >> 1, stripHeight);
               stripWidth -= imageW >> 1;
               stripX += (imageW >> 1) + 1;
               gfx.setColor(14407889);
               gfx.fillRect(stripX, stripY, stripWidth, stripHeight);

               // framed text box
               int boxX = GameCanvas.screenWidth - ((Image) this.tutorialPicture.data).getWidth() >> 1;
               // The box starts two pixels below the stripe and ends two pixels above the soft key
               // bar; its 2-pixel border is the outer fill showing around the white inner
               // rectangle.
               int boxY = stripY + (stripHeight + 1 + 2);
               int boxW = ((Image) this.tutorialPicture.data).getWidth();
               int boxH = GameCanvas.screenHeight - boxY - softKeyBarHeight - 2;
               gfx.setColor(7500402);
               gfx.fillRect(boxX, boxY, boxW, boxH);
               boxX += 2;
               boxY += 2;
               boxH -= 4;
               boxW -= 4;
               gfx.setColor(16777215);
               gfx.fillRect(boxX, boxY, boxW, boxH);
               gfx.setColor(3618615);
               // The button is placed once: inset from the box's left edge, and raised from the
               // bottom by the taller of the button and the caption plus 6 pixels.
               if (this.buttonX == -1) {
                  this.buttonX = boxX + (((Image) this.buttonOnImage.data).getWidth() >> 1) - 2;
                  this.buttonY = boxY + boxH - (((Image) this.buttonOnImage.data).getHeight() > this.labelBox.height ? ((Image) this.buttonOnImage.data).getHeight() : this.labelBox.height) - 4 - 2;
               }

               gfx.fillRect(this.buttonX, this.buttonY, ((Image) this.buttonOnImage.data).getWidth() + 4, ((Image) this.buttonOnImage.data).getHeight() + 4);
               GraphicsUtil.drawHandle(this.buttonOn ? this.buttonOnImage : this.buttonOffImage, this.buttonX + 2, this.buttonY + 2);
               int textX = boxX + ((((Image) this.buttonOnImage.data).getWidth() >> 1) - 2);
               // lay out the menus once, on the first full draw
               if (this.cachedX == -1) {
                  this.cachedX = textX;
                  this.cachedY = boxY + 4;
                  // The body text runs symmetrically from textX to screenWidth - textX and stops
                  // four pixels above the button; the caption fills the space to the right of the
                  // button.
                  this.cachedW = GameCanvas.screenWidth - (textX << 1);
                  this.cachedH = this.buttonY - this.cachedY - 4;
                  if (this.textBox != null) {
                     this.textBox.setHorizontalBounds(this.cachedX, this.cachedW);
                     this.textBox.setVerticalBounds(this.cachedY, this.cachedH);
                     this.textBox.relayout();
                  }

                  this.captionX = this.buttonX + ((Image) this.buttonOnImage.data).getWidth() + 4 + 2;
                  this.captionW = this.cachedW - ((Image) this.buttonOnImage.data).getWidth() - 4 - 2;
                  this.captionY = this.buttonY;
                  this.captionH = this.labelBox.height;
                  if (this.labelBox != null) {
                     this.labelBox.setHorizontalBounds(this.captionX, this.captionW);
                     this.labelBox.setVerticalBounds(this.captionY, this.captionH);
                     this.labelBox.relayout();
                  }
               }
            } else {
               // Quick repaint: clears only the text and caption rectangles and redraws the
               // button, leaving the rest of the page as it was drawn.
               gfx.setColor(16777215);
               gfx.fillRect(this.textBox.left, this.textBox.top, this.textBox.width, this.textBox.height);
               gfx.fillRect(this.labelBox.left, this.labelBox.top, this.labelBox.width, this.labelBox.height);
               gfx.setColor(3618615);
               gfx.fillRect(this.buttonX, this.buttonY, ((Image) this.buttonOnImage.data).getWidth() + 4, ((Image) this.buttonOnImage.data).getHeight() + 4);
               GraphicsUtil.drawHandle(this.buttonOn ? this.buttonOnImage : this.buttonOffImage, this.buttonX + 2, this.buttonY + 2);
            }

            if (this.textBox != null) {
               this.textBox.paint(gfx);
            }

            if (this.labelBox != null) {
               this.labelBox.paint(gfx);
            }

            if (this.activeDialog != null) {
               this.activeDialog.paint(gfx);
            }
            break;
         }
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
            // Pattern backdrop, drawn only when needsRedraw is set.
            if (this.needsRedraw) {
               // tile the screen with 22x22 cells from the pattern strip
               for (int y = 0; y < GameCanvas.screenHeight; y += 22) {
                  for (int x = 0; x < GameCanvas.screenWidth; x += 22) {
                     // Source column (x + y) % 88, with 66 mapped to 22, so successive diagonals
                     // read columns 0, 22, 44, 22, 0; a cell at x + y = 66 takes column 22.
                     GraphicsUtil.drawHandleRegion(this.menuPattern, (x + y) % 88 == 66 ? 22 : (x + y) % 88, 0, 22, 22, 0, x, y);
                  }
               }
            }

            if (this.activeDialog != null) {
               this.activeDialog.paint(gfx);
            }

            if (this.textBox != null) {
               this.textBox.paint(gfx);
            }
            break;
         case 37:
         case 38:
         case 39:
         case 40:
         case 49:
         case 50:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 58:
         case 59:
         case 60:
         case 115:
            // Under a menu, the frozen game is drawn only on a full redraw; during play (53) it is
            // drawn on every frame.
            if (this.screenState == 53 || this.needsRedraw) {
               if (miniGame == 2) {
                  this.challengeGame.render(gfx);
               }

               if (miniGame == 0) {
                  this.servingGame.paint(gfx);
               }
            }

            if (this.textBox != null) {
               this.textBox.paint(gfx);
            }

            if (this.gradeBox != null) {
               this.gradeBox.drawText(gfx);
            }

            if (this.activeDialog != null) {
               this.activeDialog.paint(gfx);
            }
            break;
         case 42:
         case 43:
         case 45:
         case 46:
         case 47:
         case 48:
         case 117:
            // Demo screens draw the demo on every frame.
            if (miniGame == 2) {
               this.challengeDemo.render(gfx);
            }

            if (miniGame == 0) {
               this.servingDemo.paint(gfx);
            }

            if (this.textBox != null) {
               // Pointer bullets blink every 200 ms; the list stops at the first negative x.
               for (int i = 0; i < hintPointerX.length && hintPointerX[i] >= 0; ++i) {
                  ScrollText.drawBullet(hintPointerX[i], hintPointerY[i] >= 0 ? hintPointerY[i] : -hintPointerY[i], hintPointerY[i] >= 0 ? (byte) 1 : (byte) 0, GameState.frameTime % 400L < 200L ? (byte) 1 : (byte) 0);
               }

               // The hint text is hidden while a dialog is up or when it is empty.
               if (this.activeDialog == null && this.textBox.textChars.length != 0) {
                  this.textBox.paint(gfx);
               }
            }

            if (this.activeDialog != null) {
               this.activeDialog.paint(gfx);
            }
            break;
         // White splash with a full-screen fade at 64 ms per level.
         case 78: {
            if (this.elapsedTime == -1) {
               this.elapsedTime = 0;
            }

            this.fadeLevel = 15 - (this.elapsedTime >> 6);
            if (this.fadeLevel > 15) {
               this.fadeLevel = 15;
            }

            if (this.fadeLevel <= 0) {
               this.fadeLevel = 0;
               this.fadeDone = true;
            }

            gfx.setColor(16777215);
            gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int imageY = GameCanvas.screenHeight - ((Image) this.logoImage.data).getHeight() >> 1;
            GraphicsUtil.drawHandle(this.logoImage, GameCanvas.screenWidth - ((Image) this.logoImage.data).getWidth() >> 1, imageY);
            if (this.fadeLevel > 0) {
               this.drawFade(this.fadeLevel, 0, GameCanvas.screenHeight);
            }
            break;
         }
         // Shown without a fade: fadeDone is set on the first frame.
         case 113: {
            if (this.elapsedTime == -1) {
               this.elapsedTime = 0;
            }

            this.fadeLevel = 0;
            this.fadeDone = true;
            gfx.setColor(16777215);
            gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int imageY = GameCanvas.screenHeight - ((Image) this.logoImage.data).getHeight() >> 1;
            GraphicsUtil.drawHandle(this.logoImage, GameCanvas.screenWidth - ((Image) this.logoImage.data).getWidth() >> 1, imageY);
            if (this.fadeLevel > 0) {
               this.drawFade(this.fadeLevel, 0, GameCanvas.screenHeight);
            }
            break;
         }
         case 114: {
            if (this.elapsedTime == -1) {
               this.elapsedTime = 0;
            }

            this.fadeLevel = 0;
            this.fadeDone = true;
            gfx.setColor(16777215);
            gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int imageY = GameCanvas.screenHeight - ((Image) this.logoImage.data).getHeight() >> 1;
            GraphicsUtil.drawHandle(this.logoImage, GameCanvas.screenWidth - ((Image) this.logoImage.data).getWidth() >> 1, imageY);
            if (this.fadeLevel > 0) {
               this.drawFade(this.fadeLevel, 0, GameCanvas.screenHeight);
            }
            break;
         }
         default:
            break;
      }

      // Centre key: icon 3 draws the bullet at the bottom centre instead of a strip frame.
      if (centerSoftKeyIcon == 3) {
         ScrollText.drawBullet(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (ScrollText.bulletSize >> 1), (byte) 1, (byte) 0);
      } else {
         drawSoftKeyIcon(centerSoftKeyStrip, centerSoftKeyIcon, (byte) 2, 1);
      }

      // The right strip has 5 frames, the left 4 and the centre 2; anchors 8, 4 and 1 put them at
      // the right, left and centre.
      drawSoftKeyIcon(rightSoftKeyStrip, rightSoftKeyIcon, (byte) 5, 8);
      drawSoftKeyIcon(leftSoftKeyStrip, leftSoftKeyIcon, (byte) 4, 4);
      this.needsRedraw = false;
      GameCanvas.throttled = true;
   }

    /**
     * Per-tick logic. After the guards and a resync for a hidden canvas, it drives any open
     * loading window, measures frame speed, tracks the cheat sequence, and then runs the handler
     * for screenState. At the end it consumes the GameCanvas key state so that each key acts once.
     */
    public final void handleInput() {
        // Sai se o valor de verificação não confere com a tabela.
        if (integrityToken != SplashCanvas.keyTable[6]) {
            return;
        }

        if (previousState != screenState) {
            previousState = screenState;
        }

        if (!GameCanvas.active) {
            return;
        }

        // After a stall or while hidden, the screen is repainted in full. When hidden with no
        // screen change since the last tick, Integer.MAX_VALUE is fed in as the key, which sends
        // states 11, 52 and 53 to their pause screens.
        if (GameCanvas.lagging || GameCanvas.hidden) {
            if (GameCanvas.hidden && !dirty) {
                GameCanvas.keyCode = Integer.MAX_VALUE;
            }

            GameCanvas.lagging = false;
            GameCanvas.hidden = false;
            GameCanvas.throttled = false;

            needsRedraw = true;
        }

        dirty = false;

        // While the loading window is open, one loader step runs per tick. Results, level and save
        // steps return straight away, so no state handler runs in the same tick.
        if (loadingWindowOpen) {
            GameCanvas.throttled = false;

            // showScreen may have dropped the label; rebuild it.
            if (loadingBox == null) {
                needsRedraw = true;
                loadingBox = ScrollText.createLabelBox(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                        GameCanvas.screenHeight, (byte) (2), (byte) (2), 1, true, 1);
                if (useAltLabel) {
                    loadingBox.setContent(readString(0x1A7D));
                } else {
                    loadingBox.setContent(readString(0xC21));
                }
            }

            if (loadStep != -1) {
                // Results build: showScreen runs the next build step.
                if (screenState == 19 || screenState == 24) {
                    showScreen(screenState);
                    return;
                }

                if (levelLoading) {
                    loadLevelStep(pendingLevel);
                    return;
                }

                // The startup load goes on into the code below, while a save returns.
                if (startupLoading) {
                    advanceLoading();
                } else if (isSaving) {
                    saveState();
                    return;
                }
            }

            // A finished level load switches to stateAfterLoad; a mini-game win carried over
            // starts the bar blink first.
            if (loadStep == -1 && pendingLevel != -1) {
                if (miniGameWon) {
                    miniGameWon = false;
                    blinkActive = true;
                    Diagram.instance.setFlag((short) 0, (byte) 117);
                }

                GameCanvas.keyCode = 0;
                showScreen(stateAfterLoad);
                menuShown = menuShownAfterLoad;
                pendingLevel = -1;
            }

            // The window closes on the tick after loadingDone. Otherwise only mini-game kinds 0
            // and 2 reach the state switch, where state 51 runs their loading steps.
            if (loadingDone) {
                loadingWindowOpen = false;
            } else if (miniGame != 0 && miniGame != 2) {
                return;
            }
        }

        // scrollSpeed is the measured frame rate divided by baseTickRate, in 16.16. It applies
        // only when the last frame took at least a second and the rate beats baseTickRate;
        // otherwise it is 1.0. A rate twice baseTickRate gives 131072.
        if (GameCanvas.frameDelay > 0) {
            if (baseTickRate <= 0) {
                baseTickRate = 65536000 / GameCanvas.frameDelay;
            }

            scrollSpeed = 65536;

            if (GameState.frameElapsed > 0 && GameState.frameElapsed >= 1000) {
                int frameRate = 65536000 / GameState.frameElapsed;

                if (frameRate > baseTickRate) {
                    scrollSpeed = (int) (((long) frameRate << 32) / baseTickRate >> 16);
                }
            }
        }

        // Sequência de teclas que ativa o modo de trapaça.
        if (GameCanvas.keyMask == 0x100) {
            // Accepted order of key masks: 0x100, 0x80, 0x100, 0x100, then 0x200, which raises
            // cheatEntered. Any other key resets the count, and a 0x100 at step 1 restarts from 0.
            if (cheatStep == 0) {
                ++cheatStep;
            } else if (cheatStep == 2) {
                ++cheatStep;
            } else if (cheatStep == 3) {
                ++cheatStep;
            } else {
                cheatStep = 0;
            }
        } else if (GameCanvas.keyMask == 0x80) {
            if (cheatStep == 1) {
                ++cheatStep;
            } else {
                cheatStep = 0;
            }
        } else if (GameCanvas.keyMask == 0x200) {
            if (cheatStep == 4) {
                cheatEntered = true;
            }
            cheatStep = 0;
        } else if (GameCanvas.keyMask != 0) {
            cheatStep = 0;
        }

        switch (screenState) {
            // New game answer. Key 97 or -7, or the second dialog answer, returns to the main menu
            // with the new-game item selected. The first answer, or having no dialog at all,
            // resets progress to level 1.
            case -1: {
                miniGameWon = false;
                blinkActive = false;

                if (!startAfterSave) {
                    boolean start = false;
                    boolean saveFirst = false;

                    if (GameCanvas.keyCode == 97) {
                        showScreen((byte) 4);
                        activeDialog.selectItem(readString(3258));

                    } else if (GameCanvas.keyCode == -7) {
                        showScreen((byte) 4);
                        activeDialog.selectItem(readString(3258));

                    } else if (activeDialog != null && activeDialog.handleKey(GameCanvas.keyCode)) {
                        if (activeDialog.getSelectedItem().equals(readString(3098))) {
                            saveFirst = true;
                            start = true;

                        } else {
                            showScreen((byte) 4);
                            activeDialog.selectItem(readString(3258));
                        }

                    } else if (activeDialog == null) {
                        start = true;
                    }

                    if (start) {
                        SoundPlayer.stop();

                        levelStats = new byte[10][3];
                        Diagram.sharedFlags = GameState.createBuffer();
                        instance.currentLevel = 1;
                        instance.savedLevel = 1;

                        // With the dialog answered, the empty progress is saved first; the level
                        // load begins in the startAfterSave branch once the save window has
                        // closed.
                        if (saveFirst) {
                            startAfterSave = true;
                            if (saveEnabled) {
                                saveState();
                            }
                            break;
                        }

                        levelLoading = true;
                        pendingLevel = currentLevel;
                        stateAfterLoad = 16;
                        menuShownAfterLoad = false;

                        openLoadingWindow();

                        loadLevelStep(instance.currentLevel);
                    }
                    break;
                }

                // Second pass after the save: loads level 1 into its intro (16) with the menu
                // hidden.
                startAfterSave = false;
                levelLoading = true;
                pendingLevel = currentLevel;
                stateAfterLoad = 16;
                menuShownAfterLoad = false;
                openLoadingWindow();
                instance.loadLevelStep(instance.currentLevel);
                break;
            }
            // Splash hold: once faded in, startup loading advances once per tick, and after 4.5 s
            // the title splash follows.
            case 1: {
                if (elapsedTime != -1) {
                    elapsedTime += GameState.frameElapsed;
                }

                if (fadeDone) {
                    if (loadStep != -1) {
                        advanceLoading();
                    }

                    if (elapsedTime >= 4500L) {
                        ImageCache.releaseEntry(logoImage.index);
                        logoImage = null;

                        showScreen((byte) (2));
                    }
                }
                break;
            }
            case 2: {
                if (elapsedTime != -1) {
                    elapsedTime += GameState.frameElapsed;
                }

                if (fadeDone) {
                    if (loadStep != -1) {
                        advanceLoading();
                    }

                    // After 4.5 s, if startup loading is still running, the window flags are set
                    // again without restarting loadStep and this is retried after the window
                    // closes; then the save record is read or created.
                    if (elapsedTime >= 4500L) {
                        if (loadStep != -1) {
                            loadingWindowOpen = true;
                            loadingDone = false;
                            break;
                        }

                        GameScreen screen = instance;
                        // Record layout: level to resume, 10 rows of three stat bytes, savedFlags,
                        // then Diagram.sharedFlags. A missing record is created empty with a
                        // checksum, and if it cannot be stored, state 9 follows.
                        screen.dataBuffer = DataBuffer.loadFromStore("bzsave", 49, (byte) 76);

                        boolean loaded = true;
                        if (screen.dataBuffer == null) {
                            screen.dataBuffer = new DataBuffer();
                            screen.dataBuffer.writeChecksum();
                            if (!screen.dataBuffer.saveToStore("bzsave")) {
                                loaded = false;
                            }
                        }
                        if (loaded) {
                            screen.dataBuffer.seek(0);

                            screen.savedLevel = screen.dataBuffer.readByte();

                            screen.levelStats = new byte[10][3];
                            for (int row = 0; row < screen.levelStats.length; row++) {
                                screen.levelStats[row][0] = screen.dataBuffer.readByte();
                                screen.levelStats[row][1] = screen.dataBuffer.readByte();
                                screen.levelStats[row][2] = screen.dataBuffer.readByte();
                            }
                            savedFlags = screen.dataBuffer.readByte();

                            for (int index = 0; index < Diagram.sharedFlags.length; index++) {
                                Diagram.sharedFlags[index] = screen.dataBuffer.readByte();
                            }

                            showScreen((byte) 5);
                        } else {
                            showScreen((byte) 9);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Key -6 or key mask 0x40 leaves for the main menu.
                if (GameCanvas.keyCode == -6) {
                    forceRetreat = true;

                    showScreen((byte) 4);
                }

                if (GameCanvas.keyMask == 0x40) {
                    forceRetreat = true;

                    showScreen((byte) 4);
                }

                break;
            }
            case 4:
                // The cheat sequence on the main menu opens the debug menu.
                if (cheatEntered) {
                    SoundPlayer.stop();

                    showScreen((byte) 70);
                    break;
                }

                // Key 97 asks to quit.
                if (GameCanvas.keyCode == 97) {
                    showScreen((byte) 8);
                    break;
                }

                if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    final Object item = activeDialog.getSelectedItem();

                    if (item.equals(readString(3240))) {
                        showScreen((byte) 8);
                        break;
                    }

                    if (item.equals(readString(3246))) {
                        showScreen((byte) (6));
                        break;
                    }

                    if (item.equals(readString(3252))) {
                        showScreen((byte) (7));
                        break;
                    }

                    // Continue: loads the saved level into its intro with the menu hidden.
                    if (item.equals(readString(6538))) {
                        SoundPlayer.stop();

                        instance.currentLevel = savedLevel;
                        levelLoading = true;
                        pendingLevel = currentLevel;
                        stateAfterLoad = 16;
                        menuShownAfterLoad = false;

                        openLoadingWindow();

                        instance.loadLevelStep(instance.currentLevel);
                        break;
                    }

                    if (item.equals(readString(3258))) {
                        showScreen((byte) (-1));
                        break;
                    }

                    // Sound toggle: flips playback and renames the item in place.
                    if (item.equals(this.soundLabel)) {
                        String oldLabel = this.soundLabel;
                        if (SoundPlayer.active) {
                            SoundPlayer.pause();
                        } else {
                            SoundPlayer.resume();
                        }
                        refreshSoundLabel(); // Atualiza o nome da música.
                        activeDialog.renameItem(oldLabel, this.soundLabel);
                        break;
                    }

                    if (item.equals(readString(3326))) {
                        showScreen((byte) 30);
                    }
                }
                break;

            case 5:
                // Both answers go to state 3; only the first keeps sound running.
                if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    final Object item = activeDialog.getSelectedItem();
                    if (item.equals(readString(3098))) {
                        SoundPlayer.resume();
                        assetsReady = false;

                        showScreen((byte) 3);
                    } else {
                        SoundPlayer.stop();
                        SoundPlayer.pause();

                        assetsReady = false;
                        showScreen((byte) 3);
                    }
                }
                break;

            case 6:
            case 7:
            case 10: {
                // The box scrolls with the keys. 97, -7 and -6 return to the main menu with the
                // item that opened this screen selected, and the ratings list frees its sprites.
                textBox.handleKey(GameCanvas.keyCode);
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7 || GameCanvas.keyCode == -6) {
                    String dialogText = null;

                    if (screenState != 10) {
                        dialogText = screenState == 7 ? readString(3252)
                                : readString(3246);
                    } else {
                        textBox.releaseSprites();
                    }

                    showScreen((byte) 4);

                    if (dialogText != null) {
                        activeDialog.selectItem(dialogText);
                    }
                }
                break;
            }

            case 8:
                // Confirm quit: the first answer quits, and the other answer or 97/-7 returns to
                // the main menu on the quit item.
                if (activeDialog != null) {
                    if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                        showScreen((byte) 4);
                        activeDialog.selectItem(readString(3240));
                        break;
                    }
                    if (activeDialog.handleKey(GameCanvas.keyCode)) {
                        if (activeDialog.getSelectedItem().equals(readString(3098))) {
                            reset();
                            break;
                        } else {
                            showScreen((byte) 4);
                            activeDialog.selectItem(readString(3240));
                            break;
                        }
                    }
                }

                break;
            case 9:
                // The first answer goes on without saving, and the other quits.
                if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        saveEnabled = false;
                        showScreen((byte) (5));
                    } else {
                        instance.reset();
                    }
                }
                break;

            // Level play tick.
            case 11: {
                setCenterSoftKeyIcon((byte) (1));

                // End message dismissed: results 19 when the board reports visible (the won text),
                // 24 otherwise.
                if (textBox != null
                        && (GameCanvas.keyCode == 97 || textBox.handleKey(GameCanvas.keyCode))) {

                    textBox = null;

                    if (board.visible) {
                        showScreen((byte) 19);
                    } else {
                        showScreen((byte) 24);
                    }
                    break;
                }

                // Cheat: marks the level finished and won.
                if (cheatEntered) {
                    board.finished = true;
                    board.visible = true;
                    break;
                }

                // -6 asks to return to the main menu; -7, 97 or the hidden-canvas key open the
                // pause menu.
                if (GameCanvas.keyCode == -6) {
                    instance.showScreen((byte) 14);
                    break;
                }

                if (GameCanvas.keyCode == -7 || GameCanvas.keyCode == Integer.MAX_VALUE
                        || GameCanvas.keyCode == 97) {
                    instance.showScreen((byte) 12);
                    break;
                }

                if (board != null) {
                    if (textBox == null) {
                        // When the level finishes, a message box is built once: the level number
                        // and a second text if won, another text if lost. It is made at least as
                        // tall as the dialogue box plus 8.
                        if (board.finished) {
                            StringBuffer text = new StringBuffer();

                            if (board.visible) {
                                text.append(ScrollText.insertNumber(readString(6554), currentLevel));
                                text.append("\n");
                                text.append(readString(6579));
                            } else {
                                text.append(readString(3307));
                            }

                            textBox = ScrollText.createBox(0,
                                    4,
                                    0,
                                    0,
                                    GameCanvas.screenWidth,
                                    GameCanvas.screenHeight,
                                    true,
                                    false,
                                    true, text.toString(),
                                    "",
                                    (byte) 0,
                                    (byte) 2,
                                    true,
                                    true
                                    );

                            if (textBox.height < (Diagram.textBox.height + 8)) {
                                textBox.setVerticalBounds(0,
                                        (Diagram.textBox.height + 8));
                            }
                            break;
                        }

                        // While the board is enabled, only FIRE reaches it.
                        if (board.enabled && GameCanvas.keyCode != GameCanvas.FIRE) {
                            GameCanvas.keyCode = 0;
                        }

                        board.update(GameCanvas.keyCode);
                        // Colours the dialogue box by the speaker slot: one colour for slot -1 or
                        // text target 17, one for slots 0 and 16, one for slots whose state column
                        // 4 is 3, and a default for the rest.
                        if (board != null && board.current != null) {
                            if (board.current.type != 2) {
                                ScrollText label = Diagram.textBox;
                                int color;

                                if (board.currentSlot == -1 || Step.textTarget == 17) {
                                    color = 16748951;
                                } else if (board.currentSlot == 0 || board.currentSlot == 16) {
                                    color = 13819903;
                                } else if (board.slotStates[board.currentSlot][4] == 3) {
                                    color = 16764053;
                                } else {
                                    color = 16772274;
                                }
                                label.setFillColor(color);
                            }
                        }

                        // On each tick, the bar portrait, HUD cursor and HUD animation follow the
                        // board's counters.
                        refreshBarPortrait();
                        updateHud();

                        if (bottomPanel != null) {
                            bottomPanel.advance();
                        }

                        if (!board.enabled && hudDisplay != null) {
                            hudDisplay.advance();
                        }
                        break;
                    }

                    // With the end message up, the board keeps updating without input.
                    refreshBarPortrait();
                    board.update(0);
                    updateHud();

                    if (bottomPanel != null) {
                        bottomPanel.advance();
                    }

                    if (!board.enabled && hudDisplay != null) {
                        hudDisplay.advance();
                    }
                }
                break;
            }

            case 12:
                // Pause menu: 97 drops the level and goes to the main menu, and -7 resumes after
                // freeing the menu backdrop.
                if (GameCanvas.keyCode == 97) {
                    dispose();

                    instance.showScreen((byte) 4);
                    break;
                } else if (GameCanvas.keyCode == -7) {

                    if (menuBackdrop != null) {
                        ImageCache.releaseEntry(menuBackdrop.index);
                        menuBackdrop = null;
                    }

                    if (titleImage != null) {
                        ImageCache.releaseEntry(titleImage.index);
                        titleImage = null;
                    }

                    instance.showScreen((byte) 11);
                    break;
                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    Object item = activeDialog.getSelectedItem();

                    if (item.equals(readString(6544))) {
                        instance.showScreen((byte) 13);
                        break;
                    }

                    if (item.equals(this.soundLabel)) {
                        String oldLabel = this.soundLabel;
                        if (SoundPlayer.active) {
                            SoundPlayer.pause();
                        } else {
                            SoundPlayer.resume();
                        }
                        refreshSoundLabel(); // Atualiza o nome da música.

                        activeDialog.renameItem(oldLabel, this.soundLabel);

                    } else if (item.equals(readString(3299))) {
                        instance.showScreen((byte) 14);

                    } else if (item.equals(readString(3240))) {
                        instance.showScreen((byte) 15);
                    } else {
                        // Any other item, including the resume entry, returns to play.
                        if (menuBackdrop != null) {
                            ImageCache.releaseEntry(menuBackdrop.index);
                            menuBackdrop = null;
                        }

                        if (titleImage != null) {
                            ImageCache.releaseEntry(titleImage.index);
                            titleImage = null;
                        }

                        instance.showScreen((byte) 11);
                        break;
                    }
                }
                break;

            case 13:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) (12));

                    activeDialog.selectItem(readString(6544));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    // Restart: drops the level and reloads it into the intro.
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        dispose();

                        levelLoading = true;
                        pendingLevel = currentLevel;
                        stateAfterLoad = 16;

                        openLoadingWindow();

                        loadLevelStep(instance.currentLevel);
                    } else {
                        showScreen((byte) (12));

                        activeDialog.selectItem(readString(6544));
                    }
                }

                break;
            case 14:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) (12));

                    activeDialog.selectItem(readString(3299));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        showScreen((byte) 4);
                    } else {
                        showScreen((byte) (12));

                        activeDialog.selectItem(readString(3299));
                    }
                }

                break;
            case 15:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) (12));
                    activeDialog.selectItem(readString(3240));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        dispose();
                        reset();

                    } else {
                        showScreen((byte) (12));
                        activeDialog.selectItem(readString(3240));
                    }
                }

                break;
            case 16:
                // Level intro: 97 drops the level for the main menu, and -6 with the menu hidden
                // asks to go to the main menu.
                if (GameCanvas.keyCode == 97) {
                    dispose();
                    instance.showScreen((byte) 4);
                    break;
                }

                if (!menuShown && GameCanvas.keyCode == -6) {
                    instance.showScreen((byte) (17));
                    break;
                }

                if (menuShown && activeDialog.handleKey(GameCanvas.keyCode)) {
                    final Object item = activeDialog.getSelectedItem();

                    // Start: level 1 goes through the tutorial intro first, while other levels go
                    // straight to play.
                    if (item.equals(readString(6532))) {
                        if (menuBackdrop != null) {
                            ImageCache.releaseEntry(menuBackdrop.index);
                            menuBackdrop = null;
                        }

                        if (titleImage != null) {
                            ImageCache.releaseEntry(titleImage.index);
                            titleImage = null;
                        }

                        if (currentLevel != 1) {
                            showScreen((byte) 11);
                            break;
                        }

                        blinkActive = false;
                        showScreen((byte) 25);
                        break;
                    }

                    if (item.equals(readString(3299))) {
                        instance.showScreen((byte) (17));
                        break;
                    }

                    if (item.equals(readString(3240))) {
                        showScreen((byte) (18));
                    }
                    break;
                }

                // With the menu hidden, the key goes to the subtitle box, and dismissing it shows
                // the menu.
                if (textBox.handleKey(GameCanvas.keyCode)) {
                    menuShown = true;
                    setCenterSoftKeyIcon((byte) 2);
                    setRightSoftKeyIcon((byte) 2);
                    setLeftSoftKeyIcon((byte) 2);
                }
                break;
            case 17:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) (16));
                    activeDialog.selectItem(readString(3299));
                    menuShown = true;

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        dispose();

                        instance.showScreen((byte) 4);
                    } else {
                        // No: the rebuilt intro keeps its menu visible.
                        returningToIntro = true;

                        showScreen((byte) (16));

                        activeDialog.selectItem(readString(3299));
                        menuShown = true;
                    }
                }

                break;

            case 18:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) (16));
                    activeDialog.selectItem(readString(3240));
                    menuShown = true;

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {

                        reset();

                    } else {
                        returningToIntro = true;

                        showScreen((byte) (16));

                        activeDialog.selectItem(readString(3240));
                        menuShown = true;
                    }
                }

                break;
            // Loss results: raises bit 4 of subState on each tick, then shares the win handler.
            case 24:
                subState |= 0x10;

            case 19: {
                boolean skipToMenu = false;

                // While the menu is hidden, runs one step of the results script and advances every
                // actor's animation.
                if (!menuShown) {
                    // Executa um passo do roteiro animado dos atores.
                    if (resultsScript != null && scriptStep < resultsScript.length) {
                        // A step counts as done only if all its entries were done at the start of
                        // this tick, so the next step begins one tick after the last entry
                        // finishes.
                        boolean stepDone = true;

                        for (int entry = resultsScript[scriptStep].length - 1; entry >= 0; --entry) {
                            // Entries are visited from last to first.
                            if ((resultsScript[scriptStep][entry][4] & 0x1) == 0) {
                                stepDone = false;
                                switch (resultsScript[scriptStep][entry][0]) {
                                    case 0: {
                                        if (actorVectors[resultsScript[scriptStep][entry][1]] == 0) {
                                            actorSpeeds[resultsScript[scriptStep][entry][1]] = (byte) (resultsScript[scriptStep][entry][4] >> 1 & 0x7FFF);
                                            int fromX = actors[resultsScript[scriptStep][entry][1]].posX >> 16;
                                            int fromY = actors[resultsScript[scriptStep][entry][1]].posY >> 16;
                                            int toX = resultsScript[scriptStep][entry][2] >> 16;
                                            int toY = resultsScript[scriptStep][entry][3] >> 16;
                                            actorVectors[resultsScript[scriptStep][entry][1]] = computeVector(fromX, fromY, toX, toY);

                                            if (actorVectors[resultsScript[scriptStep][entry][1]] == 0) {
                                                resultsScript[scriptStep][entry][4]++;
                                            }
                                            break;
                                        }

                                        int fixedX = (actorVectors[resultsScript[scriptStep][entry][1]] >> 16) << 2;
                                        int fixedY = ((short) actorVectors[resultsScript[scriptStep][entry][1]]) << 2;

                                        actors[resultsScript[scriptStep][entry][1]].posX += fixedX * actorSpeeds[resultsScript[scriptStep][entry][1]];
                                        actors[resultsScript[scriptStep][entry][1]].posY += fixedY * actorSpeeds[resultsScript[scriptStep][entry][1]];

                                        int posX = actors[resultsScript[scriptStep][entry][1]].posX >> 16;
                                        int posY = actors[resultsScript[scriptStep][entry][1]].posY >> 16;

                                        int targetX = resultsScript[scriptStep][entry][2] >> 16;
                                        int targetY = resultsScript[scriptStep][entry][3] >> 16;
                                        boolean reachedX = false;
                                        boolean reachedY = false;

                                        if ((fixedX >= 0) && (posX >= (targetX - 1))) {
                                            reachedX = true;
                                        } else if ((fixedX < 0) && (posX <= (targetX + 1))) {
                                            reachedX = true;
                                        }

                                        if ((fixedY >= 0) && (posY >= (targetY - 1))) {
                                            reachedY = true;
                                        } else if ((fixedY < 0) && (posY <= (targetY + 1))) {
                                            reachedY = true;
                                        }
                                        if (reachedX && reachedY) {
                                            resultsScript[scriptStep][entry][4]++;

                                            actorVectors[resultsScript[scriptStep][entry][1]] = 0;

                                            if ((resultsScript[scriptStep][entry][4] >> 16 & 1) != 0) {
                                                resultsScript[scriptStep][resultsScript[scriptStep][entry][4] >> 17][4]--;
                                            }
                                        }

                                        break;
                                    }
                                    case 1:
                                        actors[resultsScript[scriptStep][entry][1]].setSequence(resultsScript[scriptStep][entry][2], resultsScript[scriptStep][entry][3] > 0, true);
                                        resultsScript[scriptStep][entry][4]++;
                                        break;
                                    case 2:
                                        actors[resultsScript[scriptStep][entry][1]].mirrored = resultsScript[scriptStep][entry][2] > 0;
                                        actors[resultsScript[scriptStep][entry][1]].facingRight = resultsScript[scriptStep][entry][3] > 0;
                                        resultsScript[scriptStep][entry][4]++;
                                        break;
                                    case 3:
                                        actors[resultsScript[scriptStep][entry][1]].release();
                                        actors[resultsScript[scriptStep][entry][1]] = null;
                                        resultsScript[scriptStep][entry][4]++;
                                        break;
                                    case 4:
                                        actors[resultsScript[scriptStep][entry][1]].animated = true;
                                        actors[resultsScript[scriptStep][entry][1]].setChild(
                                                resultsScript[scriptStep][entry][2],
                                                new Sprite3((short) (resultsScript[scriptStep][entry][3])));
                                        actors[resultsScript[scriptStep][entry][1]].playChild(resultsScript[scriptStep][entry][2], resultsScript[scriptStep][entry][4] >> 1, true);
                                        resultsScript[scriptStep][entry][4] = 1;
                                        break;
                                    case 5:
                                        actors[resultsScript[scriptStep][entry][1]].removeChild(resultsScript[scriptStep][entry][2]);
                                        resultsScript[scriptStep][entry][4] = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        if (stepDone) {
                            ++scriptStep;

                            if (scriptStep >= resultsScript.length) {
                                timeLimit = 3000;
                            }
                        }
                    }

                    for (int index = 0; index < actors.length; ++index) {
                        if (actors[index] != null) {
                            actors[index].advance();
                        }
                    }
                }

                if (menuShown) {
                    skipToMenu = false;
                    setCenterSoftKeyIcon((byte) 2);
                    setRightSoftKeyIcon((byte) 0);
                    setLeftSoftKeyIcon((byte) 2);

                    if (GameCanvas.keyCode == 97) {
                        SoundPlayer.stop();

                        ImageCache.releaseEntry(backdrop.index);
                        backdrop = null;

                        for (int index = actors.length - 1; index >= 0; --index) {
                            if (actors[index] != null) {
                                actors[index].release();
                                actors[index] = null;
                            }
                        }
                        actors = null;
                        resultsScript = null;
                        actorSpeeds = null;

                        showScreen((byte) 4);

                    } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                        final Object item = activeDialog.getSelectedItem();

                        if (item.equals(readString(3240))) {
                            showScreen((byte) (22));
                        } else if (item.equals(readString(3299))) {
                            showScreen((byte) (21));
                        } else if (item.equals(readString(6544))) {
                            showScreen((byte) (20));
                        } else if (item.equals(readString(6538))) {
                            if (instance.currentLevel + 1 <= 9) {
                                showScreen((byte) (23));
                            } else {
                                showScreen((byte) (116));
                            }
                        }
                    }

                } else if (!menuShown && textBox != null
                        && (GameCanvas.keyCode == 97
                                || GameCanvas.keyMask == 64
                                || GameCanvas.keyCode == -6)) {

                    if (GameCanvas.keyCode == -6) {
                        skipToMenu = true;
                    }

                    setCenterSoftKeyIcon((byte) 2);

                    menuShown = true;

                } else if (!menuShown && textBox == null
                        && (GameCanvas.keyCode == 97
                                || GameCanvas.keyMask == 64
                                || scriptStep >= resultsScript.length && timeLimit <= 0
                                || GameCanvas.keyCode == -6)) {

                    if (GameCanvas.keyCode == -6) {
                        skipToMenu = true;
                    }
                    // Conclui de uma vez os passos restantes do roteiro.
                    if (scriptStep < resultsScript.length) {
                        while (scriptStep < resultsScript.length) {
                            boolean stepDone = true;

                            for (int entry = resultsScript[scriptStep].length - 1; entry >= 0; --entry) {
                                if ((resultsScript[scriptStep][entry][4] & 0x1) == 0) {
                                    stepDone = false;
                                    switch (resultsScript[scriptStep][entry][0]) {
                                        case 0: {
                                            int targetX = resultsScript[scriptStep][entry][2];
                                            int targetY = resultsScript[scriptStep][entry][3];

                                            actors[resultsScript[scriptStep][entry][1]].posX = targetX;
                                            actors[resultsScript[scriptStep][entry][1]].posY = targetY;

                                            resultsScript[scriptStep][entry][4]++;

                                            actorVectors[resultsScript[scriptStep][entry][1]] = 0;

                                            if ((resultsScript[scriptStep][entry][4] >> 16 & 1) != 0) {
                                                resultsScript[scriptStep][resultsScript[scriptStep][entry][4] >> 17][4]--;
                                            }

                                            break;
                                        }
                                        case 1:
                                            actors[resultsScript[scriptStep][entry][1]].setSequence(resultsScript[scriptStep][entry][2], resultsScript[scriptStep][entry][3] > 0, true);
                                            resultsScript[scriptStep][entry][4]++;
                                            break;
                                        case 2:
                                            actors[resultsScript[scriptStep][entry][1]].mirrored = resultsScript[scriptStep][entry][2] > 0;
                                            actors[resultsScript[scriptStep][entry][1]].facingRight = resultsScript[scriptStep][entry][3] > 0;
                                            resultsScript[scriptStep][entry][4]++;
                                            break;
                                        case 3:
                                            actors[resultsScript[scriptStep][entry][1]].release();
                                            actors[resultsScript[scriptStep][entry][1]] = null;
                                            resultsScript[scriptStep][entry][4]++;
                                            break;
                                        case 4:
                                            actors[resultsScript[scriptStep][entry][1]].animated = true;
                                            actors[resultsScript[scriptStep][entry][1]].setChild(
                                                    resultsScript[scriptStep][entry][2],
                                                    new Sprite3((short) (resultsScript[scriptStep][entry][3])));

                                            actors[resultsScript[scriptStep][entry][1]].playChild(resultsScript[scriptStep][entry][2], resultsScript[scriptStep][entry][4] >> 1, true);
                                            resultsScript[scriptStep][entry][4] = 1;
                                            break;
                                        case 5:
                                            actors[resultsScript[scriptStep][entry][1]].removeChild(resultsScript[scriptStep][entry][2]);
                                            resultsScript[scriptStep][entry][4] = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            if (stepDone) {
                                scriptStep++;
                            }
                        }
                    }

                    timeLimit = 3000;

                    final int margin = 30 * GameCanvas.screenWidth / 176;

                    textBox = ScrollText.createBox(
                            0,
                            2,
                            margin,
                            margin >> 2,
                            GameCanvas.screenWidth - (margin << 1),
                            GameCanvas.screenHeight,
                            true,
                            false,
                            true,
                            ScrollText.insertText(ScrollText.insertNumber(readString(6597), currentLevel),
                                    levelWon ? readString(6615) : readString(6621)),
                            "",
                            (byte) 0,
                            (byte) 2,
                            false,
                            false
                            );

                    String gradeText = null;
                    switch (barLevel) {
                        case 0:
                            gradeText = readString(6700);
                            break;
                        case 1:
                            gradeText = readString(6690);
                            break;
                        case 2:
                            gradeText = readString(6678);
                            break;
                        case 3:
                            gradeText = readString(6666);
                            break;
                        case 4:
                            gradeText = readString(6654);
                            break;
                        case 5:
                            gradeText = readString(6641);
                            break;
                        default:
                            break;
                    }

                    gradeBox = ScrollText.createBox(
                            0,
                            2,
                            margin,
                            (margin >> 3) + textBox.bottom,
                            GameCanvas.screenWidth - (margin << 1),
                            GameCanvas.screenHeight,
                            true,
                            false,
                            true,
                            ScrollText.insertText(readString(6627), gradeText),
                            "",
                            (byte) 0,
                            (byte) 2,
                            false,
                            false
                            );

                } else {
                    timeLimit -= GameState.frameElapsed;
                }

                if (skipToMenu) {
                    setRightSoftKeyIcon((byte) 0);
                    setLeftSoftKeyIcon((byte) 2);
                    setCenterSoftKeyIcon((byte) 2);
                    menuShown = true;
                    showScreen((byte) 21);
                }

                if (GameCanvas.keyCode != GameCanvas.FIRE && GameCanvas.keyCode != 0 && gradeBox != null) {
                    gradeBox.handleKey(GameCanvas.keyCode);
                }
                break;
            }
            case 20:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    returningToResults = true;

                    if (levelWon) {
                        showScreen((byte) (19));
                    } else {
                        showScreen((byte) (24));
                    }

                    activeDialog.selectItem(readString(6544));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        SoundPlayer.stop();

                        // Libera a imagem do fundo da cena de status...
                        ImageCache.releaseEntry(backdrop.index);
                        backdrop = null;

                        // Encerra e libera objetos visíveis na cena...
                        for (int index = actors.length - 1; index >= 0; --index) {
                            if (actors[index] != null) {
                                actors[index].release();
                                actors[index] = null;
                            }
                        }
                        actors = null;
                        resultsScript = null;
                        actorSpeeds = null;

                        levelLoading = true;
                        pendingLevel = currentLevel;
                        stateAfterLoad = 16;

                        openLoadingWindow();

                        loadLevelStep(instance.currentLevel);
                    } else {
                        returningToResults = true;

                        if (levelWon) {
                            showScreen((byte) (19));
                        } else {
                            showScreen((byte) (24));
                        }

                        activeDialog.selectItem(readString(6544));
                    }
                }
                break;
            case 21:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {

                    returningToResults = true;

                    if (levelWon) {
                        showScreen((byte) (19));
                    } else {
                        showScreen((byte) (24));
                    }

                    activeDialog.selectItem(readString(3299));
                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        subState |= 2;

                        if (levelWon) {
                            showScreen((byte) (23));
                        } else {
                            releaseStatusScreen();
                            showScreen((byte) 4);
                        }
                    } else {
                        returningToResults = true;

                        if (levelWon) {
                            showScreen((byte) (19));
                        } else {
                            showScreen((byte) (24));
                        }

                        activeDialog.selectItem(readString(3299));
                    }
                }
                break;
            case 22:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {

                    returningToResults = true;

                    if (levelWon) {
                        showScreen((byte) (19));
                    } else {
                        showScreen((byte) (24));
                    }

                    activeDialog.selectItem(readString(3240));
                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        subState |= 1;

                        showScreen((byte) (23));
                    } else {
                        returningToResults = true;

                        if (levelWon) {
                            showScreen((byte) (19));
                        } else {
                            showScreen((byte) (24));
                        }

                        activeDialog.selectItem(readString(3240));
                    }
                }
                break;
            case 23:
                inTransition = true;

                if (!savePromptDone) {
                    if (GameCanvas.keyCode == 97) {
                        // Libera a imagem do fundo da cena de status...
                        ImageCache.releaseEntry(backdrop.index);
                        backdrop = null;

                        // Encerra e libera objetos visíveis na cena...
                        for (int index = actors.length - 1; index >= 0; --index) {
                            if (actors[index] != null) {
                                actors[index].release();
                                actors[index] = null;
                            }
                        }
                        actors = null;
                        resultsScript = null;
                        actorSpeeds = null;

                        showScreen((byte) 4);

                    } else if (activeDialog == null || activeDialog.handleKey(GameCanvas.keyCode)) {
                        if (activeDialog != null && activeDialog.getSelectedItem().equals(readString(3098))) {
                            SoundPlayer.stop();

                            if (instance.currentLevel + 1 <= 9) {
                                instance.savedLevel = (byte) (instance.currentLevel + 1);
                            } else {
                                if (currentLevel == 9 && ((savedFlags & 0x1) == 0)) {
                                    savedFlags |= 0x1;
                                }

                                instance.savedLevel = 1;
                            }

                            releaseStatusScreen();

                            saveEnabled = true;
                            isSaving = false;

                            saveState();
                        } else {
                            releaseStatusScreen();

                            savePromptDone = true;
                        }
                    }
                    break;
                }

                switch (subState & 0xF) {
                    case 0:
                        if (instance.currentLevel + 1 <= 9) {
                            instance.currentLevel++;

                            // Lê o modo e a fase do próximo nível.
                            ((DataBuffer) ruleTable.data).seek((currentLevel - 1) << 1);
                            if ((miniGame = ((DataBuffer) ruleTable.data).readByte()) == 3 || miniGame == 4) {
                                miniGame = -1;
                            }

                            boolean miniGameFirst;
                            if (miniGame != -1) {
                                miniGameEntry = 1;
                                ((DataBuffer) ruleTable.data).seek(((currentLevel - 1) << 1) + 1);
                                miniGameStage = ((DataBuffer) ruleTable.data).readByte();
                                miniGameFirst = true;
                            } else {
                                miniGameFirst = false;
                            }

                            if (miniGameFirst) {
                                showScreen((byte) (32));
                                break;
                            }

                            levelLoading = true;
                            pendingLevel = currentLevel;
                            stateAfterLoad = 16;

                            openLoadingWindow();

                            instance.loadLevelStep(instance.currentLevel);
                            break;
                        }

                        instance.showScreen((byte) (10));
                        break;

                    case 1:
                        SoundPlayer.stop();
                        reset();
                        break;

                    case 2:
                        SoundPlayer.stop();
                        instance.showScreen((byte) 4);
                        break;

                    default:
                        break;
                }

                subState = 0;
                savePromptDone = false;
                break;

            case 25: {
                if (GameCanvas.keyCode == -6) {
                    showScreen((byte) (118));
                    break;
                }

                if (GameCanvas.keyCode == 97) {
                    ImageCache.releaseEntry(tutorialIntroImage.index);
                    tutorialIntroImage = null;

                    showScreen((byte) 16);
                    menuShown = true;
                    break;
                }

                if (GameCanvas.keyCode != -7 && !textBox.handleKey(GameCanvas.keyCode)) {
                    if (textBox.isAtBottom()) {
                        setCenterSoftKeyIcon((byte) (1));
                        break;
                    }
                    setCenterSoftKeyIcon((byte) (0));
                    break;
                }

                ImageCache.releaseEntry(tutorialIntroImage.index);
                tutorialIntroImage = null;
                showScreen((byte) (26));
                break;
            }
            case 26: {
                boolean finished = false;
                if (GameCanvas.keyCode == 97) {
                    dispose();
                    tutorialPicture = ImageCache.releaseEntry(tutorialPicture.index);
                    buttonOnImage = ImageCache.releaseEntry(buttonOnImage.index);
                    buttonOffImage = ImageCache.releaseEntry(buttonOffImage.index);
                    tutorialHeader = ImageCache.releaseEntry(tutorialHeader.index);

                    levelLoading = true;
                    pendingLevel = currentLevel;
                    stateAfterLoad = 16;
                    menuShownAfterLoad = true;

                    openLoadingWindow();

                    loadLevelStep(instance.currentLevel);
                } else if (textBox.handleKey(GameCanvas.keyCode)) {
                    tutorialPage++;
                    finished = tutorialPage >= tutorialPages.length;
                    if (!finished) {
                        buttonOn = tutorialPages[tutorialPage][0] == 1;
                        textBox.setText(readString(tutorialPages[tutorialPage][1]));
                        labelBox.setText(readString(tutorialPages[tutorialPage][2]));
                    }
                }

                if (GameCanvas.keyCode == -6) {
                    showScreen((byte) (119));
                }

                if (!finished && GameCanvas.keyCode != -7) {
                    break;
                }

                tutorialPages = null;

                ImageCache.releaseEntry(tutorialPicture.index);
                tutorialPicture = null;
                ImageCache.releaseEntry(buttonOnImage.index);
                buttonOnImage = null;
                ImageCache.releaseEntry(buttonOffImage.index);
                buttonOffImage = null;
                ImageCache.releaseEntry(tutorialHeader.index);
                tutorialHeader = null;

                if (board == null) {
                    showScreen((byte) 4);
                } else {
                    showScreen((byte) 11);
                }
                break;
            }
            case 30: {
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    instance.showScreen((byte) 4);
                    activeDialog.selectItem(readString(3326));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    Object item = activeDialog.getSelectedItem();

                    if (item.equals(readString(3240))) {
                        showScreen((byte) (31));
                        break;
                    }

                    if (item.equals(readString(3299))) {
                        instance.showScreen((byte) (79));
                        activeDialog.selectItem(readString(3326));
                        break;
                    }

                    if (item.equals(readString(3532))) {
                        miniGame = 2;
                        showScreen((byte) (32));
                    } else if (item.equals(readString(3543))) {
                        miniGame = 0;
                        showScreen((byte) (32));
                    }

                    if (menuBackdrop != null) {
                        ImageCache.releaseEntry(menuBackdrop.index);
                        menuBackdrop = null;
                    }
                    if (titleImage != null) {
                        ImageCache.releaseEntry(titleImage.index);
                        titleImage = null;
                    }
                }

                break;
            }

            case 31:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {

                    showScreen((byte) (30));
                    activeDialog.selectItem(readString(3240));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        reset();
                    } else {
                        showScreen((byte) (30));

                        activeDialog.selectItem(readString(3240));
                    }
                }

                break;
            case 32:
                if (GameCanvas.keyCode != -7 && GameCanvas.keyCode != 97) {
                    if (activeDialog.handleKey(GameCanvas.keyCode)) {
                        if (activeDialog.iconWidget != null) {
                            activeDialog.iconWidget.release();
                            activeDialog.iconWidget = null;
                        }

                        Object item = activeDialog.getSelectedItem();

                        if (item.equals(readString(3266))) {
                            menuPattern = ImageCache.releaseEntry(menuPattern.index);
                            showScreen((byte) 51);
                            break;
                        }
                        if (item.equals(readString(3246))) {
                            menuPattern = ImageCache.releaseEntry(menuPattern.index);
                            showScreen((byte) 44);
                            break;
                        }
                        if (item.equals(readString(3274))) {
                            showScreen((byte) 35);
                            break;
                        }
                        if (item.equals(readString(3326))) {
                            showScreen((byte) 36);
                            break;
                        }
                        if (item.equals(readString(3299))) {
                            showScreen((byte) 33);
                            break;
                        }
                        if (item.equals(readString(3240))) {
                            showScreen((byte) 34);
                        }
                    }
                    break;
                }

                if (activeDialog.iconWidget != null) {
                    activeDialog.iconWidget.release();
                    activeDialog.iconWidget = null;
                }

                if (miniGameEntry == 0) {
                    releaseMiniGame(miniGame);
                    showScreen((byte) 30);
                    switch (miniGame) {
                        case 0:
                            activeDialog.selectItem(readString(3543));
                            break;
                        case 2:
                            activeDialog.selectItem(readString(3532));
                            break;
                        default:
                            break;
                    }
                    break;
                }

                if (GameCanvas.keyCode == 97) {
                    if (miniGameEntry == 1) {
                        releaseMiniGame(miniGame);
                        needsRedraw = true;
                        levelLoading = true;
                        pendingLevel = currentLevel;
                        stateAfterLoad = 16;
                        openLoadingWindow();
                        instance.loadLevelStep(instance.currentLevel);
                        break;
                    }

                    releaseMiniGame(miniGame);
                    hudDisplay = null;
                    bottomPanel = null;
                    refreshBarPortrait();
                    board.refreshCache();
                    showScreen((byte) 11);
                    break;
                }

                showScreen((byte) 35);
                break;
            case 33:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 32);
                    activeDialog.selectItem(readString(3299));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        instance.showScreen((byte) 4);
                        activeDialog.selectItem(readString(3326));
                    } else {
                        showScreen((byte) 32);
                        activeDialog.selectItem(readString(3299));
                    }
                }
                break;
            case 34:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 32);
                    activeDialog.selectItem(readString(3240));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        reset();
                    } else {
                        showScreen((byte) 32);
                        activeDialog.selectItem(readString(3240));
                    }
                }
                break;
            case 35:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 32);
                    activeDialog.selectItem(readString(3274));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        menuPattern = ImageCache.releaseEntry(menuPattern.index);
                        if (miniGameEntry == 1) {
                            releaseMiniGame(miniGame);
                            levelLoading = true;
                            pendingLevel = currentLevel;
                            stateAfterLoad = 16;
                            openLoadingWindow();
                            instance.loadLevelStep(instance.currentLevel);
                            break;
                        }

                        releaseMiniGame(miniGame);
                        hudDisplay = null;
                        bottomPanel = null;
                        refreshBarPortrait();
                        board.refreshCache();
                        showScreen((byte) 11);
                        board.update(0);
                    } else {
                        showScreen((byte) 32);
                        activeDialog.selectItem(readString(3274));
                    }
                }
                break;
            case 36:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 32);
                    activeDialog.selectItem(readString(3326));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        releaseMiniGame(miniGame);
                        showScreen((byte) 30);
                        switch (miniGame) {
                            case 0:
                                activeDialog.selectItem(readString(3543));
                                break;
                            case 2:
                                activeDialog.selectItem(readString(3532));
                                break;
                            default:
                                break;
                        }
                    } else {
                        showScreen((byte) 32);
                        activeDialog.selectItem(readString(3326));
                    }
                }
                break;
            case 37:
                if (GameCanvas.keyCode == -7) {
                    showScreen((byte) 53);
                } else if (GameCanvas.keyCode == 97) {
                    if (miniGameEntry == 0) {
                        showScreen((byte) 32);
                    } else if (miniGameEntry == 1 || miniGameEntry == 2) {
                        showScreen((byte) 4);
                    }
                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    Object item = activeDialog.getSelectedItem();

                    if (item.equals(readString(3280))) {
                        hintPending = true;
                        showScreen((byte) 53);
                    } else if (item.equals(readString(3274))) {
                        showScreen((byte) 39);
                    } else if (item.equals(readString(3326))) {
                        showScreen((byte) 40);
                    } else if (item.equals(readString(6544))) {
                        showScreen((byte) 38);
                    } else if (item.equals(readString(3246))) {
                        showScreen((byte) 41);
                    } else if (item.equals(readString(3299))) {
                        showScreen((byte) 49);
                    } else if (item.equals(readString(3240))) {
                        showScreen((byte) 50);
                    } else if (item.equals(this.soundLabel)) {
                        String oldLabel = this.soundLabel;
                        if (SoundPlayer.active) {
                            SoundPlayer.pause();
                        } else {
                            SoundPlayer.resume();
                        }
                        refreshSoundLabel(); // Atualiza o nome da música.
                        activeDialog.renameItem(oldLabel, this.soundLabel);
                    }
                }
                GameCanvas.keyMask = 0;
                break;
            case 38:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 37);
                    activeDialog.selectItem(readString(6544));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        releaseMiniGame(miniGame);
                        showScreen((byte) 51);
                    } else {
                        showScreen((byte) 37);
                        activeDialog.selectItem(readString(6544));
                    }
                }
                break;
            case 39:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 37);
                    activeDialog.selectItem(readString(3274));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        if (miniGameEntry == 1) {
                            releaseMiniGame(miniGame);
                            levelLoading = true;
                            pendingLevel = currentLevel;
                            stateAfterLoad = 16;
                            openLoadingWindow();
                            loadLevelStep(currentLevel);
                            break;
                        }

                        releaseMiniGame(miniGame);
                        hudDisplay = null;
                        bottomPanel = null;
                        refreshBarPortrait();
                        board.refreshCache();
                        showScreen((byte) 11);
                    } else {
                        showScreen((byte) 37);
                        activeDialog.selectItem(readString(3274));
                    }
                }
                break;
            case 40:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 37);
                    activeDialog.selectItem(readString(3326));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        releaseMiniGame(miniGame);
                        showScreen((byte) 30);
                    } else {
                        showScreen((byte) 37);
                        activeDialog.selectItem(readString(3326));
                    }
                }
                break;
            case 41:
                showScreen((byte) 42);
                break;
            case 42:
            case 45:
            case 47:
                if (GameCanvas.keyCode != 97 && !cheatEntered) {
                    if (GameCanvas.keyCode == -6) {
                        if (screenState == 45) {
                            showScreen((byte) 117);
                        } else {
                            tutorialStep = 0;
                            showScreen((byte) 49);
                        }
                    } else if (GameCanvas.keyCode == -7) {
                        if (screenState == 47) {
                            showScreen((byte) 48);
                        } else if (screenState == 42) {
                            showScreen((byte) 43);
                        } else if (screenState == 45) {
                            showScreen((byte) 46);
                        }
                    }
                } else {
                    tutorialStep = 0;
                }

                if (tutorialStep == 0) {
                    if (challengeDemo != null) {
                        challengeDemo.releaseResources();
                        challengeDemo = null;
                    }
                    if (servingDemo != null) {
                        servingDemo.release();
                        servingDemo = null;
                    }

                    if (screenState == 45) {
                        showScreen((byte) 32);
                        activeDialog.selectItem(readString(3246));
                        break;
                    }

                    if (screenState != 42 && GameCanvas.keyCode != 97) {
                        if (screenState == 47 && miniGameEntry == 0) {
                            showScreen((byte) 52);
                            break;
                        }
                        if (screenState == 47) {
                            showScreen((byte) 53);
                        }
                        break;
                    }

                    showScreen((byte) 37);
                    activeDialog.selectItem(readString(3246));
                    break;
                }

                if (hintText != null && hintPending) {
                    int hintY = hintAlign == 1 ? GameCanvas.screenHeight - (GraphicsUtil.getFontHeight() >> 1)
                            : hintAlign == 0 ? GraphicsUtil.getFontHeight() >> 1 : GameCanvas.screenHeight >> 1;
                    textBox = ScrollText.createDialog(0, 2, GameCanvas.screenWidth >> 1, hintY,
                            GameCanvas.screenWidth - 32, GameCanvas.screenHeight, hintText, "", hintAlign);
                    hintPending = false;
                }

                if (tutorialStep != 0 && hintDismissKeys != -1) {
                    if ((hintDismissKeys & GameCanvas.keyMask) != 0) {
                        instance.textBox = null;
                        hintText = null;
                        hintPointerX[0] = -1;
                        hintPointerX[1] = -1;
                        hintDismissKeys = 0;
                    } else {
                        if (GameCanvas.keyCode != GameCanvas.FIRE && GameCanvas.keyCode != 97 && textBox != null
                                && GameCanvas.keyMask != 0) {
                            textBox.handleKey(GameCanvas.keyCode);
                        }
                        GameCanvas.keyMask = 0;
                    }
                }

                if (miniGame == 2) {
                    challengeDemo.updateFrame();
                }
                if (miniGame == 0) {
                    servingDemo.tick();
                }
                break;
            case 43:
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7) {
                    if (activeDialog.handleKey(GameCanvas.keyCode)) {
                        if (activeDialog.getSelectedItem().equals(readString(3098))) {
                            tutorialStep = 0;
                        }
                        showScreen((byte) 42);
                    }
                    break;
                }
                showScreen((byte) 42);
                break;
            case 44:
                showScreen((byte) 45);
                break;
            case 46:
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7) {
                    if (activeDialog.handleKey(GameCanvas.keyCode)) {
                        if (activeDialog.getSelectedItem().equals(readString(3098))) {
                            tutorialStep = 0;
                        }
                        showScreen((byte) 45);
                    }
                    break;
                }
                showScreen((byte) 45);
                break;
            case 48:
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7) {
                    if (activeDialog.handleKey(GameCanvas.keyCode)) {
                        if (activeDialog.getSelectedItem().equals(readString(3098))) {
                            tutorialStep = 0;
                        }
                        showScreen((byte) 47);
                    }
                    break;
                }
                showScreen((byte) 47);
                break;
            case 49:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 37);
                    activeDialog.selectItem(readString(3299));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        releaseMiniGame(miniGame);
                        showScreen((byte) 4);
                    } else {
                        showScreen((byte) 37);
                        activeDialog.selectItem(readString(3299));
                    }
                }
                break;
            case 50:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 37);
                    activeDialog.selectItem(readString(3240));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        reset();
                    } else {
                        showScreen((byte) 37);
                        activeDialog.selectItem(readString(3240));
                    }
                }
                break;
            case 51:
                // Carrega o modo de jogo em etapas, uma por quadro.
                if (loadStep != -1) {
                    if (miniGame == 0) {
                        if (loadRequestState == 51 && loadStep < 8) {
                            if (loadStep == 0) {
                                tutorialStep = 0;
                            }
                            if (servingGame != null && loadStep >= 7) {
                                loadStep++;
                                if (servingGame.applyFlags(true)) {
                                    tutorialStep = 1;
                                }
                                break;
                            }
                            if (loadStep == 0) {
                                servingGame = new BattleScreen();
                            }
                            servingGame.loadStep();
                            break;
                        }
                        if ((loadStep == 0 || loadStep == 8) && loadStep < 8) {
                            tutorialStep = 1;
                        }
                        if (tutorialStep != 0) {
                            if (servingDemo == null || loadStep % 8 < 7) {
                                if (loadStep % 8 == 0) {
                                    servingDemo = new BattleScreen();
                                }
                                servingDemo.loadStep();
                                break;
                            }
                            if (loadRequestState != 51) {
                                servingDemo.applyFlags(false);
                            }
                        }
                    }
                    if (miniGame == 2) {
                        if (loadRequestState == 51 && loadStep < 12 && loadingPlayedGame) {
                            tutorialStep = 0;
                            if (loadStep == 0) {
                                tutorialStep = 0;
                            }
                            if (challengeGame != null && loadStep >= 8) {
                                if (loadStep < 11) {
                                    challengeGame.runInitStep();
                                    break;
                                }
                                if (GameLevel.applyFlag(true)) {
                                    tutorialStep = 31;
                                }
                                loadStep++;
                                break;
                            }
                            if (loadStep == 0) {
                                challengeGame = new GameLevel();
                            }
                            challengeGame.runSetupStep();
                            break;
                        }
                        if (loadStep == 0 || loadStep == 12) {
                            loadStep = 0;
                            loadingPlayedGame = false;
                            if (loadRequestState == 41 || loadRequestState == 44) {
                                tutorialStep = 31;
                            }
                        }
                        if (tutorialStep != 0) {
                            if (challengeDemo == null || loadStep < 8) {
                                if (loadStep == 0) {
                                    challengeDemo = new GameLevel();
                                }
                                challengeDemo.runSetupStep();
                                break;
                            }
                            if (loadStep < 11) {
                                challengeDemo.runInitStep();
                                break;
                            }
                            if (loadRequestState != 51) {
                                GameLevel.applyFlag(false);
                            }
                        }
                    }
                    activeDialog = null;
                    screenState = previousScreenState;
                    closeLoadingWindow();
                    break;
                }
                if (tutorialStep != 0) {
                    showScreen((byte) 47);
                    break;
                }
                if (miniGameEntry != 0) {
                    showScreen((byte) 53);
                    break;
                }
                showScreen((byte) 52);
                break;
            case 52:
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7 && GameCanvas.keyCode != Integer.MAX_VALUE) {
                    if (GameCanvas.keyCode == -6) {
                        showScreen((byte) 49);
                        break;
                    }
                    if (textBox.handleKey(GameCanvas.keyCode)) {
                        GameCanvas.keyMask = 0;
                        showScreen((byte) 53);
                    }
                    break;
                }
                GameCanvas.keyMask = 0;
                showScreen((byte) 37);
                break;
            case 53:
                if (GameCanvas.keyCode == 97) {
                    showScreen((byte) 37);
                    break;
                }
                if (GameCanvas.keyCode == -6) {
                    showScreen((byte) 49);
                    break;
                }
                if (GameCanvas.keyCode == -7) {
                    showScreen((byte) 37);
                    break;
                }
                if (GameCanvas.keyCode == Integer.MAX_VALUE) {
                    showScreen((byte) 37);
                    break;
                }
                if (cheatEntered) {
                    miniGameResult = 2;
                } else {
                    if (miniGame == 2) {
                        challengeGame.updateFrame();
                    }
                    if (miniGame == 0) {
                        servingGame.tick();
                    }
                }
                if (miniGameResult == 1) {
                    showScreen((byte) 55);
                    break;
                }
                if (miniGameResult == 2) {
                    showScreen((byte) 54);
                }
                break;
            case 54:
                if (GameCanvas.keyCode == -6) {
                    showScreen((byte) 59);
                    break;
                }
                if (!textBox.handleKey(GameCanvas.keyCode) && GameCanvas.keyCode != 97) {
                    break;
                }
                if (miniGameEntry == 0) {
                    showScreen((byte) 61);
                    break;
                }
                showScreen((byte) 56);
                break;
            case 55:
                if (!textBox.handleKey(GameCanvas.keyCode) && GameCanvas.keyCode != -7 && GameCanvas.keyCode != 97) {
                    break;
                }
                showScreen((byte) 61);
                break;
            case 56: {
                boolean won = miniGameResult != 1;
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7) {
                    if (activeDialog.handleKey(GameCanvas.keyCode)) {
                        Object item = activeDialog.getSelectedItem();

                        if (item.equals(readString(6538))) {
                            miniGameStage++;
                            if (miniGame == 2) {
                                if (miniGameStage < 16) {
                                    ((DataBuffer) ruleTable.data).seek(251 + (miniGameStage << 3) + 4);
                                    if (((DataBuffer) ruleTable.data).readByte() <= 1) {
                                        releaseMiniGame(miniGame);
                                    }
                                    showScreen((byte) 51);
                                } else {
                                    releaseMiniGame(miniGame);
                                    showScreen((byte) 30);
                                }
                            }
                            if (miniGame == 0) {
                                if (miniGameStage < 15) {
                                    releaseMiniGame(miniGame);
                                    showScreen((byte) 51);
                                    break;
                                }
                                releaseMiniGame(miniGame);
                                showScreen((byte) 30);
                            }
                            break;
                        }
                        if (item.equals(readString(6544))) {
                            showScreen((byte) 58);
                            break;
                        }
                        if (item.equals(readString(3286))) {
                            releaseMiniGame(miniGame);
                            levelLoading = true;
                            pendingLevel = currentLevel;
                            stateAfterLoad = 16;
                            miniGameWon = won;
                            openLoadingWindow();
                            instance.loadLevelStep(instance.currentLevel);
                            break;
                        }
                        if (item.equals(readString(3444))) {
                            if (won) {
                                int side = hudTier != 0 ? 1 : 0;
                                board.counters[side] += Step.miniGameBonus;
                                barLevel = (byte) -board.counters[side];
                                if (barLevel < 0) {
                                    barLevel = 0;
                                    board.counters[side] = 0;
                                    blinkActive = true;
                                    Diagram.instance.setFlag((short) 0, (byte) 117);
                                    cursorPos = cellWidth * barLevel << 16;
                                } else if (barLevel > barMax) {
                                    barLevel = barMax;
                                    board.counters[side] = -barMax;
                                    cursorPos = cellWidth * barLevel << 16;
                                }
                            }
                            releaseMiniGame(miniGame);
                            hudDisplay = null;
                            bottomPanel = null;
                            blinkTime = 0;
                            flipped = false;
                            isLocked = false;
                            refreshBarPortrait();
                            board.refreshCache();
                            showScreen((byte) 11);
                            board.update(0);
                            break;
                        }
                        if (item.equals(readString(3299))) {
                            showScreen((byte) 59);
                            break;
                        }
                        if (item.equals(readString(3240))) {
                            showScreen((byte) 60);
                        }
                    }
                    break;
                }
                if (miniGameEntry == 0) {
                    releaseMiniGame(miniGame);
                    showScreen((byte) 30);
                    break;
                }
                if (miniGameEntry == 1) {
                    releaseMiniGame(miniGame);
                    levelLoading = true;
                    pendingLevel = currentLevel;
                    openLoadingWindow();
                    levelLoading = true;
                    pendingLevel = currentLevel;
                    stateAfterLoad = 16;
                    miniGameWon = won;
                    openLoadingWindow();
                    loadLevelStep(instance.currentLevel);
                    break;
                }
                if (won) {
                    int side = hudTier != 0 ? 1 : 0;
                    board.counters[side] += Step.miniGameBonus;
                    barLevel = (byte) -board.counters[side];
                    if (barLevel < 0) {
                        barLevel = 0;
                        board.counters[side] = 0;
                        blinkActive = true;
                        Diagram.instance.setFlag((short) 0, (byte) 117);
                        cursorPos = cellWidth * barLevel << 16;
                    } else if (barLevel > barMax) {
                        barLevel = barMax;
                        board.counters[side] = -barMax;
                        cursorPos = cellWidth * barLevel << 16;
                    }
                }
                releaseMiniGame(miniGame);
                hudDisplay = null;
                bottomPanel = null;
                blinkTime = 0;
                flipped = false;
                isLocked = false;
                refreshBarPortrait();
                board.refreshCache();
                board.update(0);
                showScreen((byte) 11);
                break;
            }
            case 58:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 56);
                    activeDialog.selectItem(readString(6544));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        if (miniGame == 2) {
                            ((DataBuffer) ruleTable.data).seek(251 + (miniGameStage << 3) + 4);
                            byte repeatCount;
                            if ((repeatCount = ((DataBuffer) ruleTable.data).readByte()) > 1) {
                                miniGameStage -= repeatCount - 1;
                            }
                        }
                        releaseMiniGame(miniGame);
                        showScreen((byte) 51);
                    } else {
                        showScreen((byte) 56);
                        activeDialog.selectItem(readString(6544));
                    }
                }
                break;
            case 59:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 56);
                    activeDialog.selectItem(readString(3299));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        releaseMiniGame(miniGame);
                        instance.showScreen((byte) 4);
                    } else {
                        showScreen((byte) 56);
                        activeDialog.selectItem(readString(3299));
                    }
                }
                break;
            case 60:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 56);
                    activeDialog.selectItem(readString(3240));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        reset();
                    } else {
                        showScreen((byte) 56);
                        activeDialog.selectItem(readString(3240));
                    }
                }
                break;
            case 61:
                showScreen((byte) 56);
                break;
            case 70:
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7) {
                    if (activeDialog.handleKey(GameCanvas.keyCode)) {
                        Object item = activeDialog.getSelectedItem();

                        if (item.equals(readString(3402))) {
                            showScreen((byte) 71);
                            break;
                        }
                        if (item.equals(readString(3410))) {
                            showScreen((byte) 26);
                            break;
                        }
                        if (item.equals(readString(3420))) {
                            showScreen((byte) 10);
                            break;
                        }
                        if (item.equals(readString(3428))) {
                            showScreen((byte) 72);
                            break;
                        }
                        if (item.equals(readString(3438))) {
                            showScreen((byte) 77);
                            break;
                        }
                        if (item.equals(readString(3384))) {
                            showScreen((byte) 74);
                            break;
                        }
                        if (item.equals(readString(3350))) {
                            showScreen((byte) 73);
                            break;
                        }
                        if (item.equals(readString(3366))) {
                            showScreen((byte) 75);
                            break;
                        }
                        if (item.equals(readString(6762))) {
                            showScreen((byte) 4);
                            break;
                        }
                        if (item.equals(this.unlockLabel)) {
                            String oldLabel = this.unlockLabel;
                            savedFlags ^= 1;
                            refreshUnlockLabel();
                            activeDialog.renameItem(oldLabel, this.unlockLabel);
                        }
                    }
                    break;
                }
                showScreen((byte) 4);
                break;
            case 71:
                if (GameCanvas.keyCode == -7) {
                    instance.showScreen((byte) 70);
                    break;
                }
                if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    instance.currentLevel = (byte) (activeDialog.currentLine + 1);
                    levelLoading = true;
                    pendingLevel = currentLevel;
                    stateAfterLoad = 16;
                    openLoadingWindow();
                    loadLevelStep(instance.currentLevel);
                }
                break;
            case 72:
                if (textBox != null && textBox.handleKey(GameCanvas.keyCode)) {
                    showScreen((byte) 70);
                    activeDialog.selectItem(readString(3428));
                }
                break;
            case 77:
                if (textBox != null && textBox.handleKey(GameCanvas.keyCode)) {
                    showScreen((byte) 70);
                    activeDialog.selectItem(readString(3438));
                }
                break;
            case 73:
                if (GameCanvas.keyCode != -7 && !textBox.handleKey(GameCanvas.keyCode)) {
                    break;
                }
                showScreen((byte) 70);
                activeDialog.selectItem(readString(3350));
                break;
            case 74:
                if (GameCanvas.keyCode == -7) {
                    showScreen((byte) 70);
                    activeDialog.selectItem(readString(3384));
                    System.out.println("chu icitte");
                    break;
                }
                if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    SoundPlayer.play((short) soundIds[activeDialog.currentLine], false);
                }
                break;
            case 75:
                if (cheatEntered) {
                    showScreen((byte) 70);
                    activeDialog.selectItem(readString(3366));
                    break;
                }
                if (GameCanvas.lastKey != 0) {
                    needsRedraw = true;
                    textBox = ScrollText.createLabel(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                            GameCanvas.screenHeight, (byte) 2, (byte) 2,
                            new StringBuffer().append("*3-1-3-3-7 to escape*\n\n").append(GameCanvas.lastKey).toString(),
                            true, 1);
                }
                break;
            case 78:
                if (elapsedTime != -1) {
                    elapsedTime += GameState.frameElapsed;
                }
                if (fadeDone) {
                    if (loadStep != -1) {
                        advanceLoading();
                    }
                    if (elapsedTime >= 4500L) {
                        ImageCache.releaseEntry(logoImage.index);
                        logoImage = null;
                        showScreen((byte) 1);
                    }
                }
                break;
            case 79:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 30);
                    activeDialog.selectItem(readString(3299));

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        instance.showScreen((byte) 4);
                        activeDialog.selectItem(readString(3326));
                    } else {
                        showScreen((byte) 30);
                        activeDialog.selectItem(readString(3299));
                    }
                }
                break;
            case 113:
                if (elapsedTime != -1) {
                    elapsedTime += GameState.frameElapsed;
                }
                if (fadeDone && elapsedTime >= 1000L) {
                    ImageCache.releaseEntry(logoImage.index);
                    logoImage = null;
                    showScreen((byte) 114);
                }
                break;
            case 114:
                if (elapsedTime != -1) {
                    elapsedTime += GameState.frameElapsed;
                }
                if (fadeDone && elapsedTime >= 3000) {
                    ImageCache.releaseEntry(logoImage.index);
                    logoImage = null;
                    showScreen((byte) 78);
                }
                break;
            case 115:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 54);

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        releaseMiniGame(miniGame);
                        instance.showScreen((byte) 4);
                    } else {
                        showScreen((byte) 54);
                    }
                }
                break;
            case 116:
                inTransition = true;
                saveEnabled = true;
                if (GameCanvas.keyCode == 97) {
                    menuShown = true;
                    showScreen((byte) 23);
                    break;
                }
                if (GameCanvas.keyCode == -6) {
                    menuShown = true;
                    previousScreenState = 116;
                    if (currentLevel == 9 && (savedFlags & 1) != 0) {
                        savedFlags ^= 1;
                    }
                    showScreen((byte) 21);
                    break;
                }
                if (textBox.handleKey(GameCanvas.keyCode)) {
                    menuShown = true;
                    showScreen((byte) 23);
                }
                break;
            case 117:
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7) {
                    if (activeDialog.handleKey(GameCanvas.keyCode)) {
                        if (activeDialog.getSelectedItem().equals(readString(3098))) {
                            tutorialStep = 0;
                            instance.showScreen((byte) 4);
                        } else {
                            showScreen((byte) 45);
                        }
                    }
                } else {
                    showScreen((byte) 45);
                }
                if (tutorialStep == 0) {
                    if (challengeDemo != null) {
                        challengeDemo.releaseResources();
                        challengeDemo = null;
                    }
                    if (servingDemo != null) {
                        servingDemo.release();
                        servingDemo = null;
                    }
                }
                break;
            case 118:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 25);

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        ImageCache.releaseEntry(tutorialIntroImage.index);
                        tutorialIntroImage = null;
                        showScreen((byte) 4);
                    } else {
                        showScreen((byte) 25);
                    }
                }
                break;
            case 119:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 26);

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        dispose();
                        tutorialPages = null;
                        ImageCache.releaseEntry(tutorialPicture.index);
                        tutorialPicture = null;
                        ImageCache.releaseEntry(buttonOnImage.index);
                        buttonOnImage = null;
                        ImageCache.releaseEntry(buttonOffImage.index);
                        buttonOffImage = null;
                        ImageCache.releaseEntry(tutorialHeader.index);
                        tutorialHeader = null;
                        showScreen((byte) 4);
                    } else {
                        showScreen((byte) 26);
                    }
                }
                break;
            default:
                break;
        }

        GameCanvas.keyCode = GameCanvas.lastKey = 0;
        cheatEntered = false;

        if (screenState != 53) {
            GameCanvas.keyMask = 0;
        }
    }

	// Rebuilds the marker sprites of portrait 1 or 11 for the bar portrait level; other portraits replay their frame
	public final void updatePortrait(int index) {
		if (cellGuard == SplashCanvas.keyTable[7]) {
			if (board != null && board.portraits != null && board.portraits[index] != null) {
				if (index == 1) {
					this.barPortraitInSlot11 = false;
					switch (this.barPortraitLevel) {
						case 0:
							if (board.portraits[index].children[0] == null) {
								board.portraits[index].removeChild(1);
								board.portraits[index].removeChild(3);
								board.portraits[index].setChild(0, new Sprite3((short) 3083));
								board.portraits[index].playChild(0, 1, false);
								board.portraits[index].setChild(2, new Sprite3((short) 3083));
								board.portraits[index].playChild(2, 11, false);
							}
							break;
						case 1:
							if (board.portraits[index].children[0] == null) {
								board.portraits[index].setChild(0, new Sprite3((short) 3083));
								board.portraits[index].playChild(0, 1, false);
							}

							board.portraits[index].removeChild(1);
							board.portraits[index].removeChild(2);
							board.portraits[index].removeChild(3);
							if (board.portraits[index].children[4] == null) {
								board.portraits[index].setChild(4, new Sprite3((short) 3083));
								board.portraits[index].playChild(4, 0, false);
							}

							board.portraits[index].removeChild(5);
							board.portraits[index].removeChild(6);
							board.portraits[index].removeChild(7);
							board.portraits[index].removeChild(8);
							board.portraits[index].removeChild(9);
							board.portraits[index].removeChild(10);
							if (board.portraits[index].children[11] == null) {
								board.portraits[index].setChild(11, new Sprite3((short) 3083));
								board.portraits[index].playChild(11, 11, false);
							}

							board.portraits[index].removeChild(12);
							break;
						case 2:
							if (board.portraits[index].children[0] == null) {
								board.portraits[index].setChild(0, new Sprite3((short) 3083));
								board.portraits[index].playChild(0, 1, false);
							}

							board.portraits[index].removeChild(1);
							board.portraits[index].removeChild(2);
							board.portraits[index].removeChild(3);
							board.portraits[index].removeChild(4);
							if (board.portraits[index].children[5] == null) {
								board.portraits[index].setChild(5, new Sprite3((short) 3083));
								board.portraits[index].playChild(5, 7, false);
							}

							board.portraits[index].removeChild(6);
							board.portraits[index].removeChild(7);
							board.portraits[index].removeChild(8);
							board.portraits[index].removeChild(9);
							board.portraits[index].removeChild(10);
							if (board.portraits[index].children[11] == null) {
								board.portraits[index].setChild(11, new Sprite3((short) 3083));
								board.portraits[index].playChild(11, 11, false);
							}

							board.portraits[index].removeChild(12);
							break;
						case 3:
							board.portraits[index].removeChild(0);
							board.portraits[index].removeChild(1);
							if (board.portraits[index].children[2] == null) {
								board.portraits[index].setChild(2, new Sprite3((short) 3083));
								board.portraits[index].playChild(2, 8, false);
							}

							board.portraits[index].removeChild(3);
							board.portraits[index].removeChild(4);
							if (board.portraits[index].children[5] == null) {
								board.portraits[index].setChild(5, new Sprite3((short) 3083));
								board.portraits[index].playChild(5, 7, false);
							}

							board.portraits[index].removeChild(6);
							board.portraits[index].removeChild(7);
							board.portraits[index].removeChild(8);
							if (board.portraits[index].children[9] == null) {
								board.portraits[index].setChild(9, new Sprite3((short) 3083));
								board.portraits[index].playChild(9, 9, false);
							}

							board.portraits[index].removeChild(10);
							if (board.portraits[index].children[11] == null) {
								board.portraits[index].setChild(11, new Sprite3((short) 3083));
								board.portraits[index].playChild(11, 11, false);
							}

							board.portraits[index].removeChild(12);
							break;
						case 4:
							board.portraits[index].removeChild(0);
							board.portraits[index].removeChild(1);
							if (board.portraits[index].children[2] == null) {
								board.portraits[index].setChild(2, new Sprite3((short) 3083));
								board.portraits[index].playChild(2, 8, false);
							}

							board.portraits[index].removeChild(3);
							board.portraits[index].removeChild(4);
							if (board.portraits[index].children[5] == null) {
								board.portraits[index].setChild(5, new Sprite3((short) 3083));
								board.portraits[index].playChild(5, 7, false);
							}

							if (board.portraits[index].children[6] == null) {
								board.portraits[index].setChild(6, new Sprite3((short) 3083));
								board.portraits[index].playChild(6, 6, false);
							}

							if (board.portraits[index].children[7] == null) {
								board.portraits[index].setChild(7, new Sprite3((short) 3083));
								board.portraits[index].playChild(7, 4, false);
							}

							board.portraits[index].removeChild(8);
							if (board.portraits[index].children[9] == null) {
								board.portraits[index].setChild(9, new Sprite3((short) 3083));
								board.portraits[index].playChild(9, 9, false);
							}

							board.portraits[index].removeChild(10);
							if (board.portraits[index].children[11] == null) {
								board.portraits[index].setChild(11, new Sprite3((short) 3083));
								board.portraits[index].playChild(11, 11, false);
							}

							if (board.portraits[index].children[12] == null) {
								board.portraits[index].setChild(12, new Sprite3((short) 3083));
								board.portraits[index].playChild(12, 5, false);
							}
							break;
						default:
							break;
					}

				} else if (index == 11) {
					this.barPortraitInSlot11 = true;
					switch (this.barPortraitLevel) {
						case 0:
							if (board.portraits[index].children[1] == null) {
								board.portraits[index].removeChild(0);
								board.portraits[index].removeChild(2);
								board.portraits[index].setChild(1, new Sprite3((short) 3083));
								board.portraits[index].playChild(1, 12, false);
								board.portraits[index].setChild(3, new Sprite3((short) 3083));
								board.portraits[index].playChild(3, 3, false);
							}
							break;
						case 1:
							board.portraits[index].removeChild(0);
							if (board.portraits[index].children[1] == null) {
								board.portraits[index].setChild(1, new Sprite3((short) 3083));
								board.portraits[index].playChild(1, 12, false);
							}

							board.portraits[index].removeChild(2);
							board.portraits[index].removeChild(3);
							if (board.portraits[index].children[4] == null) {
								board.portraits[index].setChild(4, new Sprite3((short) 3083));
								board.portraits[index].playChild(4, 0, false);
							}

							board.portraits[index].removeChild(5);
							board.portraits[index].removeChild(6);
							board.portraits[index].removeChild(7);
							board.portraits[index].removeChild(8);
							board.portraits[index].removeChild(9);
							if (board.portraits[index].children[10] == null) {
								board.portraits[index].setChild(10, new Sprite3((short) 3083));
								board.portraits[index].playChild(10, 3, false);
							}

							board.portraits[index].removeChild(11);
							board.portraits[index].removeChild(12);
							break;
						case 2:
							board.portraits[index].removeChild(0);
							if (board.portraits[index].children[1] == null) {
								board.portraits[index].setChild(1, new Sprite3((short) 3083));
								board.portraits[index].playChild(1, 12, false);
							}

							board.portraits[index].removeChild(2);
							board.portraits[index].removeChild(3);
							board.portraits[index].removeChild(4);
							if (board.portraits[index].children[5] == null) {
								board.portraits[index].setChild(5, new Sprite3((short) 3083));
								board.portraits[index].playChild(5, 7, false);
							}

							board.portraits[index].removeChild(6);
							board.portraits[index].removeChild(7);
							board.portraits[index].removeChild(8);
							board.portraits[index].setChild(9, null);
							if (board.portraits[index].children[10] == null) {
								board.portraits[index].setChild(10, new Sprite3((short) 3083));
								board.portraits[index].playChild(10, 3, false);
							}

							board.portraits[index].removeChild(11);
							board.portraits[index].removeChild(12);
							break;
						case 3:
							board.portraits[index].removeChild(0);
							board.portraits[index].removeChild(1);
							if (board.portraits[index].children[2] == null) {
								board.portraits[index].setChild(2, new Sprite3((short) 3083));
								board.portraits[index].playChild(2, 8, false);
							}

							if (board.portraits[index].children[3] == null) {
								board.portraits[index].setChild(3, new Sprite3((short) 3083));
								board.portraits[index].playChild(3, 10, false);
							}

							board.portraits[index].removeChild(4);
							if (board.portraits[index].children[5] == null) {
								board.portraits[index].setChild(5, new Sprite3((short) 3083));
								board.portraits[index].playChild(5, 7, false);
							}

							board.portraits[index].removeChild(6);
							board.portraits[index].removeChild(7);
							board.portraits[index].removeChild(8);
							if (board.portraits[index].children[9] == null) {
								board.portraits[index].setChild(9, new Sprite3((short) 3083));
								board.portraits[index].playChild(9, 9, false);
							}

							if (board.portraits[index].children[10] == null) {
								board.portraits[index].setChild(10, new Sprite3((short) 3083));
								board.portraits[index].playChild(10, 3, false);
							}

							board.portraits[index].removeChild(11);
							board.portraits[index].removeChild(12);
							break;
						case 4:
							board.portraits[index].removeChild(0);
							board.portraits[index].removeChild(1);
							if (board.portraits[index].children[2] == null) {
								board.portraits[index].setChild(2, new Sprite3((short) 3083));
								board.portraits[index].playChild(2, 8, false);
							}

							if (board.portraits[index].children[3] == null) {
								board.portraits[index].setChild(3, new Sprite3((short) 3083));
								board.portraits[index].playChild(3, 10, false);
							}

							board.portraits[index].removeChild(4);
							if (board.portraits[index].children[5] == null) {
								board.portraits[index].setChild(5, new Sprite3((short) 3083));
								board.portraits[index].playChild(5, 7, false);
							}

							if (board.portraits[index].children[6] == null) {
								board.portraits[index].setChild(6, new Sprite3((short) 3083));
								board.portraits[index].playChild(6, 6, false);
							}

							if (board.portraits[index].children[7] == null) {
								board.portraits[index].setChild(7, new Sprite3((short) 3083));
								board.portraits[index].playChild(7, 4, false);
							}

							if (board.portraits[index].children[8] == null) {
								board.portraits[index].setChild(8, new Sprite3((short) 3083));
								board.portraits[index].playChild(8, 5, false);
							}

							if (board.portraits[index].children[9] == null) {
								board.portraits[index].setChild(9, new Sprite3((short) 3083));
								board.portraits[index].playChild(9, 9, false);
							}

							if (board.portraits[index].children[10] == null) {
								board.portraits[index].setChild(10, new Sprite3((short) 3083));
								board.portraits[index].playChild(10, 3, false);
							}

							board.portraits[index].removeChild(11);
							board.portraits[index].removeChild(12);
							break;
						default:
							break;
					}

				} else {
					board.portraits[index].playChild(0, frameTable[index], false);
				}
			}
		}
	}

	public final void refreshBarPortrait() {
		if (integrityToken == SplashCanvas.keyTable[6]) {
			int activeIndex = this.barPortraitInSlot11 ? 11 : 1;
			int otherIndex = this.barPortraitInSlot11 ? 1 : 11;
			if (board != null && board.portraits != null && board.portraits[activeIndex] != null) {
				boolean released = false;
				this.lastBarPortraitLevel = this.barPortraitLevel;
				this.barPortraitLevel = (byte) (this.hudTier == 0 ? -board.counters[0] / this.barScale : -board.counters[0]);
				if (board.portraits[otherIndex] != null) {
					board.portraits[otherIndex].release();
					board.portraits[otherIndex] = null;
					released = true;
				}

				if (released || this.barPortraitLevel != this.lastBarPortraitLevel) {
					switch (this.barPortraitLevel) {
						case 0:
							if (board.portraits[activeIndex] == null) {
								cellTypes[activeIndex] = 139;
								board.slotStates[activeIndex][1] = 0;
								portraitSpriteIds[1] = 3081;
								portraitSpriteIds[11] = 3081;
							} else if (board.portraits[activeIndex].def.id != 3081) {
								cellTypes[activeIndex] = 139;
								board.slotStates[activeIndex][1] = 0;
								board.createPortrait((short) activeIndex, (short) 3081);
								portraitSpriteIds[1] = 3081;
								portraitSpriteIds[11] = 3081;
							}
							break;
						case 5:
							if (board.portraits[activeIndex] == null) {
								cellTypes[activeIndex] = 165;
								board.slotStates[activeIndex][1] = 0;
								portraitSpriteIds[1] = 2110;
								portraitSpriteIds[11] = 2110;
							} else if (board.portraits[activeIndex].def.id != 2110) {
								cellTypes[activeIndex] = 165;
								board.slotStates[activeIndex][1] = 0;
								board.createPortrait((short) activeIndex, (short) 2110);
								portraitSpriteIds[1] = 2110;
								portraitSpriteIds[11] = 2110;
							}
							break;
						default:
							if (board.portraits[activeIndex] == null) {
								cellTypes[activeIndex] = 139;
								board.slotStates[activeIndex][1] = 0;
								portraitSpriteIds[1] = 3082;
								portraitSpriteIds[11] = 3082;
							} else if (board.portraits[activeIndex].def.id != 3082) {
								cellTypes[activeIndex] = 139;
								board.slotStates[activeIndex][1] = 0;
								board.createPortrait((short) activeIndex, (short) 3082);
								portraitSpriteIds[1] = 3082;
								portraitSpriteIds[11] = 3082;
							}
							break;
					}

					this.updatePortrait(activeIndex);
					board.portraits[activeIndex].advance();
				}

			}
		}
	}

	private void releaseMiniGame(byte kind) {
		if (backgroundGuard == SplashCanvas.keyTable[5]) {
			this.miniGameResult = 0;
			if (kind == 2 && this.challengeGame != null) {
				this.challengeGame.releaseResources();
				this.challengeGame = null;
			}

			if (kind == 0 && this.servingGame != null) {
				this.servingGame.release();
				this.servingGame = null;
			}

		}
	}

	public static void showHint(String text, short dismissKeys, byte align, byte nextStep, boolean showCenterIcon) {
		if (keyTableE == SplashCanvas.keyTable[4]) {
			hintText = text;
			hintDismissKeys = dismissKeys;
			hintAlign = align;
			hintPending = true;
			instance.textBox = null;
			tutorialStep = nextStep;
			hintPointerX[0] = -1;
			hintPointerX[1] = -1;
			if (instance.screenState != 49) {
				setCenterSoftKeyIcon(showCenterIcon ? (byte) 1 : (byte) 0);
			}

			GameCanvas.keyMask = 0;
		}
	}

	public static final int computeVector(int x1, int y1, int x2, int y2) {
		if (keyTableE != SplashCanvas.keyTable[4]) {
			return 0;
		} else {
			int dx = x2 - x1 >> 1;
			int dy = y2 - y1 >> 1;
			int lengthSquared;
			int length = (lengthSquared = dx * dx + dy * dy << 16) + 65536 >> 1;

			// Newton iterations for the fixed-point square root
			for (int step = 0; step < 8; ++step) {
				length = length + (int) (((long) lengthSquared << 32) / length >> 16) >> 1;
			}

			return (MathUtil.fixedDiv(dx << 16, length) >> 2 & 0xffff) << 16
					| MathUtil.fixedDiv(dy << 16, length) >> 2 & 0xffff;
		}
	}

	public static void drawFade(int band, int top, int bottom) {
		if (backgroundGuard == SplashCanvas.keyTable[5]) {
			if (fadeImage == null) {
				fadeImage = ImageCache.findEntry((short) 21);
				if (fadeImage == null) {
					int[] pixels = new int[128 * 32];

					for (int row = 0; row < 64; row += 4) {
						for (int column = 0; column < 128; ++column) {
							pixels[column + (row << 5)] = 8 + (row << 2) << 24;
							pixels[column + 2048 + (row << 5)] = 8 + (row << 2) << 24 | 0xffffff;
						}
					}

					Image image = Image.createRGBImage(pixels, 32, 127, true);
					fadeImage = ImageCache.putOffsetEntry(image, (short) 21);
				} else {
					ImageCache.putOffsetEntry(null, (short) 21);
				}
			}

			int width = ((Image) fadeImage.data).getWidth();

			for (; top < bottom; top += 4) {
				for (int x = 0; x < GameCanvas.screenWidth; x += width) {
					GraphicsUtil.drawHandleRegion(fadeImage, 0, band << 2, width, 4, 0, x, top);
				}
			}

		}
	}

	public static void drawTimer(int millis, int alignment) {
		if (keyTableA == SplashCanvas.keyTable[0]) {
			if (millis >= 1000) {
				textBuffer[0] = (char) ('0' + millis / 60000);
				textBuffer[1] = ':';
				textBuffer[2] = (char) ('0' + millis / 10000 % 6);
				textBuffer[3] = (char) ('0' + millis / 1000 % 10);
			} else {
				textBuffer[1] = ':';
				textBuffer[3] = '0';
				textBuffer[2] = '0';
				textBuffer[0] = '0';
			}

			GraphicsUtil.primaryStyle = ScrollText.getFont(1);
			int x;
			if (alignment == 2) {
				x = GameCanvas.screenWidth
						- GraphicsUtil.measureText(textBuffer, 0, textBuffer.length) >> 1;
			} else {
				x = GameCanvas.screenWidth
						- GraphicsUtil.measureText(textBuffer, 0, textBuffer.length) - 8;
			}

			GraphicsUtil.drawText(textBuffer, 0, textBuffer.length, x, 2);
		}
	}

	// Recolours the palette bytes of the image data by their brightness
	private static void tintImage(Slot2 image, int color) {
		if (keyTableC == SplashCanvas.keyTable[2]) {
			byte[] bytes = (byte[]) image.data;
			int red = 255 & color >> 16;
			int green = 255 & color >> 8;
			int blue = 255 & color;
			int end = 41 + ((bytes[35] & 255) << 8) + (bytes[36] & 255);
			for (int pos = 41; pos < end;) {
				int brightness = ((bytes[pos] & 255) >> 2) + ((bytes[pos + 1] & 255) >> 1) + ((bytes[pos + 2] & 255) >> 2);
				int value;
				if ((value = red * brightness / 192) > 255) {
					value = 255;
				}
				bytes[pos++] = (byte) value;
				if ((value = green * brightness / 192) > 255) {
					value = 255;
				}
				bytes[pos++] = (byte) value;
				if ((value = blue * brightness / 192) > 255) {
					value = 255;
				}
				bytes[pos++] = (byte) value;
			}

		}
	}

	// The text at that byte offset of the string table s.dia
	public static String readString(int id) {
		DataBuffer strings = (DataBuffer) stringTable.data;
		strings.seek(id);
		return GameState.readWords(strings);
	}

	// The text of the index-th id
	public static String selectString(byte index, int first, int second, int third, int fourth) {
		switch (index) {
		case 0:
			return readString(first);
		case 1:
			return readString(second);
		case 2:
			return readString(third);
		default:
			return readString(fourth);
		}
	}

	// Right soft key icon (0 = none)
	private void setRightSoftKeyIcon(byte icon) {
		if (rightSoftKeyIcon != icon) {
			rightSoftKeyIcon = icon;
			needsRedraw = true;
		}
	}

	// Left soft key icon (0 = none)
	private void setLeftSoftKeyIcon(byte icon) {
		if (leftSoftKeyIcon != icon) {
			leftSoftKeyIcon = icon;
			needsRedraw = true;
		}
	}

	// Centre soft key icon (0 = none, 3 = the blinking "more" bullet)
	public static void setCenterSoftKeyIcon(byte icon) {
		if (centerSoftKeyIcon != icon) {
			centerSoftKeyIcon = icon;
			instance.needsRedraw = true;
		}
	}

	public static byte getCenterSoftKeyIcon() {
		return centerSoftKeyIcon;
	}

	// Yes/No menu under the prompt; Yes is preselected only when yesSelected
	private ScrollText createYesNoMenu(String prompt, boolean yesSelected, int y, byte align) {
		return ScrollText.createMenu(0, 1, -1, -1, align, (byte) 0, y, GameCanvas.screenHeight, prompt, yesSelected ? 0 : 1, new String[] {readString(3098), readString(3101)}, false);
	}

	// Writes the bzsave record in the loading window: the first call opens the window, the next one writes
	public final void saveState() {
		if (!saveEnabled) {
			return;
		}
		if (!isSaving) {
			isSaving = true;
			useAltLabel = true;
			openLoadingWindow();
			return;
		}
		dataBuffer.seek(0);
		dataBuffer.writeByte(savedLevel);
		for (int row = 0; row < levelStats.length; row++) {
			dataBuffer.writeByte(levelStats[row][0]);
			dataBuffer.writeByte(levelStats[row][1]);
			dataBuffer.writeByte(levelStats[row][2]);
		}
		dataBuffer.writeByte(savedFlags);
		dataBuffer.writeBytes(Diagram.sharedFlags, Diagram.sharedFlags.length);
		dataBuffer.writeChecksum();
		dataBuffer.saveToStore("bzsave");
		isSaving = false;
		useAltLabel = false;
		closeLoadingWindow();
		if (screenState == 23) {
			savePromptDone = true;
		}
	}

	// Tears down the story level
	private void dispose() {
		Diagram.dispose();
		board = null;
		disposeSprites();
		if (bgSprite != null) {
			ImageCache.releaseEntry(bgSprite.index);
			bgSprite = null;
		}
		if (barSprite != null) {
			ImageCache.releaseEntry(barSprite.index);
			barSprite = null;
			ImageCache.releaseEntry(arrowSprite.index);
			arrowSprite = null;
			ImageCache.releaseEntry(endIconBlink.index);
			endIconBlink = null;
			ImageCache.releaseEntry(endIcon.index);
			endIcon = null;
		}
	}

	// Releases the HUD sprites (a script step starts a mini-game)
	public final void disposeSprites() {
		if (bottomPanel != null) {
			bottomPanel.release();
			bottomPanel = null;
		}
		if (hudDisplay != null) {
			hudDisplay.release();
			hudDisplay = null;
		}
	}

	// Releases the results scene
	private void releaseStatusScreen() {
		ImageCache.releaseEntry(backdrop.index);
		backdrop = null;
		for (int index = actors.length - 1; index >= 0; --index) {
			if (actors[index] != null) {
				actors[index].release();
				actors[index] = null;
			}
		}
		actors = null;
		resultsScript = null;
		actorSpeeds = null;
	}

	// Grade name, 0 (best) to 5
	private String getGradeLabel(int grade) {
		switch (grade) {
		case 0:
			return readString(6700);
		case 1:
			return readString(6690);
		case 2:
			return readString(6678);
		case 3:
			return readString(6666);
		case 4:
			return readString(6654);
		case 5:
			return readString(6641);
		default:
			return null;
		}
	}

	// Quits: the game loop ends and calls GameState.exitApp
	public final void reset() {
		GameCanvas.running = false;
	}

	// Menu backdrop with the title on top
	private void paintMenuBackdrop(Graphics gfx) {
		if (menuBackdrop == null) {
			menuBackdrop = ImageCache.loadEntry((short) 2062, 1);
		}
		if (titleImage == null) {
			titleImage = ImageCache.loadEntry((short) 2061, 1);
		}
		int[] color = new int[1];
		((Image) menuBackdrop.data).getRGB(color, 0, 1, 0, 0, 1, 1);
		gfx.setColor(color[0] & 0xffffff);
		gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GraphicsUtil.drawHandle(menuBackdrop, GameCanvas.screenWidth - ((Image) menuBackdrop.data).getWidth() >> 1, GameCanvas.screenHeight - ((Image) menuBackdrop.data).getHeight() >> 1);
		GraphicsUtil.drawHandle(titleImage, GameCanvas.screenWidth - ((Image) titleImage.data).getWidth() >> 1, 0);
	}

	// Soft key icon: frame (1..frames) of the vertical strip, at the bottom left (4), right (8) or centre (1)
	private static void drawSoftKeyIcon(Slot2 strip, byte frame, byte frames, int anchor) {
		if (frame <= 0 || strip == null) {
			return;
		}
		int width = ((Image) strip.data).getWidth();
		int height = ((Image) strip.data).getHeight() / frames;
		int x = 0;
		if (anchor == 8) {
			x = GameCanvas.screenWidth - width;
		} else if (anchor == 1) {
			x = GameCanvas.screenWidth - width >> 1;
		}
		GraphicsUtil.drawHandleRegion(strip, 0, (frame - 1) * height, width, height, 0, x, GameCanvas.screenHeight - height);
	}

	// Loads story level N (bz_levelN.dia) in steps, one per tick, inside the loading window
	private void loadLevelStep(byte level) {
		switch (loadStep) {
		case 0:
			dispose();
			++loadStep;
			break;
		case 1:
			board = new Diagram(new StringBuffer().append("bz_level").append(level).toString());
			++loadStep;
			break;
		case 2:
			if (Diagram.textBox == null) {
				int lineHeight = ScrollText.getFont(0).lineHeight;
				Diagram.textBox = new ScrollText((byte) 0, 0, -1, (byte) 1, 2, GameCanvas.screenHeight - softKeyBarHeight - 2, GameCanvas.screenWidth - 4, ScrollText.measureHeight(lineHeight, 3, 5, 5, 0));
				Diagram.textBox.setHorizontalPadding(5, 5);
				Diagram.textBox.setVerticalPadding(5, 5);
				Diagram.textBox.setSolidFrame();
				Diagram.menu = new ScrollText((byte) 1, 0, -1, (byte) 1, 2, GameCanvas.screenHeight - softKeyBarHeight - 2, GameCanvas.screenWidth - 4, ScrollText.measureHeight(lineHeight, 4, 5, 5, 0));
				Diagram.menu.setHorizontalPadding(5, 5);
				Diagram.menu.setVerticalPadding(5, 5);
				Diagram.menu.setSolidFrame();
				Diagram.menu.setFillColor(16772274);
				Diagram.menu.setSelectionColor(16764053);
				Diagram.icons = new ScrollText((byte) 0, 0, -1, (byte) 0, 0, 0, GameCanvas.screenWidth, 0);
			}
			Diagram.floorY = GameCanvas.screenHeight;
			++loadStep;
			break;
		case 3:
			barMax = 5;
			barScale = 1;
			hudTier = 0;
			barLevel = 0;
			endMarksOnly = false;
			ignoreFullBar = false;
			fullBarHandled = false;
			blinkActive = false;
			blinking = false;
			blinkTime = 0;
			barSprite = ImageCache.loadEntry((short) 2074, 1);
			arrowSprite = ImageCache.loadEntry((short) 2075, 1);
			endIconBlink = ImageCache.loadEntry((short) 2076, 1);
			endIcon = ImageCache.loadEntry((short) 2077, 1);
			barHeight = ((Image) barSprite.data).getHeight();
			barY = 4;
			barLeft = ((Image) endIcon.data).getWidth();
			cellWidth = (GameCanvas.screenWidth - (barLeft << 1)) / barMax;
			barX = barLeft + cellWidth * barMax;
			iconX = barX + (-1 * (cellWidth * barMax) - (((Image) endIcon.data).getWidth() >> 1));
			iconY = barY + (barHeight - ((Image) endIcon.data).getHeight() >> 1);
			baseY = barY + (barHeight >> 1);
			cursorPos = cellWidth * barLevel << 16;
			bottomPanel = new Sprite3((short) 3087);
			bottomPanel.setSequence(10, false, false);
			bottomPanel.advance();
			hudDisplay = new Sprite3((short) 3086);
			hudDisplay.setChild(0, bottomPanel);
			hudDisplay.setSequence(0, false, false);
			hudDisplay.advance();
			++loadStep;
			break;
		default:
			levelLoading = false;
			closeLoadingWindow();
		}
	}

	// Per tick in play: the score bar follows the level's counter; the end icon blinks after a bonus
	private void updateHud() {
		int value = -board.counters[hudTier != 0 ? 1 : 0];
		if (value < 0) {
			value = 0;
		} else if (value > barMax) {
			value = barMax;
		}
		barLevel = (byte) value;
		int target = cellWidth * barLevel << 16;
		int step = (int) ((long) (cellWidth << 12) * scrollSpeed >> 16);
		if (cursorPos < target) {
			cursorPos += step;
			if (cursorPos > target) {
				cursorPos = target;
			}
		} else if (cursorPos > target) {
			cursorPos -= step;
			if (cursorPos < target) {
				cursorPos = target;
			}
		}
		if (blinkActive) {
			blinkTime += GameState.frameElapsed;
			blinking = (blinkTime & 256) != 0;
			if (blinkTime >= 2048) {
				blinkActive = false;
				blinking = false;
				blinkTime = 0;
			}
		}
	}
}
