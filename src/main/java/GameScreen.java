import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class GameScreen {
	public static GameScreen instance;
	private boolean dirty = false;
	private int scrollSpeed;
	private int baseTickRate;
	private static Slot2 dialogSprite;
	public static int frameCount;
	private static byte dirMode;
	private static byte pendingFlagB;
	private static Slot2 backdropLayer;
	private static Slot2 cachedOverlay;
	private static byte effectMode;
	private static Slot2 border;
	public static int scrollOffset = 4;
	public static short[] frameIndexes = new short[]{
		0xC04, 0xC09, 0x83D, 0xC02, 0xC05, 0xC07, 0xC03, 0xC08, 0xC06, 0xC06,
		0xC05, 0xC09, 0xC02, 0xC07, 0xC03, 0xC08, 0xC04};
	private static short[] frameTable = new short[]{
		13, -1, 13, 13, 13, 13, 13, 13, 13, 14,
		14, -1, 13, 14, 13, 14, 14};
	public static short[] cellTypes = new short[]{
		133, 139, 137, 136, 152, 135, 136, 140, 141, 141,
		152, 139, 136, 135, 136, 140, 133};
	private byte selectedIndex = -1;
	public static final String[] imageNames = new String[]{
		null, "1.png", "2.png", "2.png", "4.png", "5.png", "6.png", "7.png",
		"8.png", "9.png", "10.png", null, "12.png", "13.png", null, "15.png", "16.png"};
	public boolean flagA = false;
	private boolean flagB = false;
	public static byte maxCounter = 5;
	public Sprite3 hudDisplay;
	public Sprite3 bottomPanel;
	public byte levelTier = 0;
	private byte lastKey = 0;
	private byte currentState = 0;
	public byte difficulty = 0;
	public byte gameMode = 1;
	public boolean autoAdvance = false;
	public boolean dismissable;
	public boolean dirtyFlag = false;
	private boolean dragging = false;
	private Slot2 arrowSprite;
	private Slot2 barSprite;
	private Slot2 cursorSprite;
	public Slot2 backgroundSet;
	private int animFrame = 0;
	private boolean flipped = false;
	private boolean isLocked = false;
	private int barHeight;
	public int cursorPos = 0;
	private int baseY = -1;
	public int barX = 0;
	private int barY = 0;
	public int autoAdvance2;
	private int iconY;
	public int barLeft;
	public int cellWidth = -1;
	private static int[] colorTable = new int[]{
		0xfdcb01, 0xfdad00, 0xfe7702, 0xff4f03, 0xfd3301, 0xff0101};
	private int backgroundColor2 = 0xedc738;
	private int countdown;
	private int blinkTimer;
	private boolean blinking = false;
	public static Slot2 logoSprite;
	private Slot2 backdrop = null;
	private int[] frameIndexes2 = null;
	private byte[] frameDelays = null;
	private Sprite3[] actors = null;
	private int timeLimit = 3000;
	private int[][][] layoutTable = null;
	private int combo = 0;
	public Slot2 bgSprite;
	private byte comboState = 0;
	private boolean musicPlaying = false;
	private boolean isLooping = false;
	private int cachedMenuY = 0;
	private static int[] itemIds = new int[]{0x838, 0x83a, 0x83c, 0xC01};
	private static String[] menuItems = new String[]{
		"GAMEOVER", "LEVEL_BEGIN", "LEVEL_END", "TITLE"};

	static {
		byte[] bs = {11, 52, 53};
	}

	private byte currentState2;
	private byte subState = 0;
	private boolean gameOver = false;
	private ScrollText effectA;
	private ScrollText optionsMenu;
	private ScrollText activeDialog;
	private ScrollText hintDialog;
	private ScrollText confirmMenu;
	public static byte difficulty2 = 0;
	public static int screenHeight = 80;
	public static byte leftBound = 0;
	public static byte difficulty3;
	public static short bgOffset = 0;
	private static String levelName;
	private static byte levelGroup;
	private static boolean debugMode = false;
	private byte previousState2;
	public static int[] cursorCoords = new int[]{-1, -1};
	public static int[] bestScores = new int[]{-1, -1};
	private BattleScreen effectLayer = null;
	private BattleScreen menuB = null;
	public static byte maxStage;
	public static byte minStage;
	private static char[] textBuffer;
	public byte actionTimer = 0;
	private GameLevel itemPanel = null;
	private GameLevel bottomGauge = null;
	private boolean finished;
	private boolean assetsReady;
	private boolean forceRetreat = false;
	private boolean keyLocked = false;
	private int titleHeight;
	private int activeButton = -1;
	private Slot2 pendingImageA;
	private static Slot2 overlayA;
	private static Slot2 gameOverImage;
	private Slot2 hudImage;
	private Slot2 confirmLayer;
	private static Slot2 cachedBackground;
	private boolean needsRedraw = true;
	private boolean inTransition = false;
	private int elapsedTime;
	private int elapsedFrames;
	public static byte loadStep = 0;
	private static boolean isStartPending = false;
	private static boolean isMenuOpen = true;
	private static boolean isSaving = false;
	private static boolean inputLocked = false;
	private static boolean isGcPending = false;
	private static byte pendingState = -1;
	private static byte nextKey = -1;
	private static boolean isNewGame = false;
	private static boolean skipUpdate = false;
	private static boolean invert = false;
	private static boolean useAltLabel = false;
	private static boolean inFade = false;
	private static boolean exitRequested = false;
	public int score = 0;
	private static Diagram board;
	private static int backgroundColor = 0;
	private int cachedX = -1;
	private int bottomId = -1;
	private int cachedW = -1;
	private int cachedH = -1;
	private int cursorSlot5 = -1;
	private int cursorSlot6 = -1;
	private int cursorSlot7 = -1;
	private int cursorSlot8 = -1;
	private int cursorSlot9 = -1;
	private int cursorSlot10 = -1;
	private Slot2 cursorOn;
	private Slot2 buttonImage;
	private boolean flagC;
	private Slot2 cursorImage;
	private Slot2 dialogD;
	private boolean canMove = true;
	private byte moveDir = 0;
	private short[][] cellRows = null;
	private String backLabel;
	private String footerText;
	private byte activeMenu;
	private boolean hasExtraOption = false;
	private boolean introPending = true;
	private boolean pendingRetry = false;
	private static int previousState = 0;
	private boolean active = true;
	private DataBuffer dataBuffer;
	public static byte options = 0;
	private byte animSpeed = 1;
	public byte[][] paletteData = null;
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
		instance = this;
		this.showScreen((byte) 0);
	}

	private void advanceLoading() {
		if(keyTableE != SplashCanvas.keyTable[4]) return;
		Sprite2.sharedDefault = true;
		switch(loadStep) {
		case 0:
			if(cachedOverlay == null) {
				cachedOverlay = ImageCache.loadEntry((short)0x82A, 1);
				backdropLayer = ImageCache.loadEntry((short)0x82B, 1);
				border = ImageCache.loadEntry((short)0x82C, 1);
				int fHeight = ((Image)cachedOverlay.data).getHeight() / 2;
				int eHeight = ((Image)backdropLayer.data).getHeight() / 5;
				if(fHeight > eHeight) frameCount = fHeight - 1;
				else frameCount = eHeight - 1;
			}

			if(dialogSprite == null) dialogSprite = ImageCache.loadByType("s.dia", 125);
			this.assetsReady = true;
			SoundPlayer.pause();
			SoundPlayer.loadSounds(itemIds);
			logoSprite = ImageCache.loadEntry((short)0x82D, 125);
			textBuffer = new char[4];
			if(board == null || board.portraits == null) {
				Diagram.loadSharedData();
				++loadStep;
			}
			break;
		case 1:
			ScrollText.loadResources();
			++loadStep;
			break;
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
		default:
			loadStep = -1;
			isMenuOpen = false;
			this.resetState();
		}
	}

	private void showMainMenu() {
		if(keyTableB != SplashCanvas.keyTable[1]) return;
		inFade = true;
		exitRequested = false;
		loadStep = 0;
		if(this.effectA == null) {
			this.needsRedraw = true;
			this.effectA = ScrollText.createLabelBox(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte)2, (byte)2, 1, true, 1);
			if(useAltLabel) this.effectA.setContent(readString(6781));
			else this.effectA.setContent(readString(3105));
		}

		GameCanvas.instance.repaint();
	}

	private void resetState() {
		if(keyTableC != SplashCanvas.keyTable[2]) return;
		if(!inTransition) {
			if(gameOverImage != null) {
				ImageCache.releaseEntry(gameOverImage.index);
				gameOverImage = null;
			}

			if(overlayA != null) {
				ImageCache.releaseEntry(overlayA.index);
				overlayA = null;
			}
		}

		loadStep = -1;
		exitRequested = true;
		this.effectA = null;
	}

	private void refreshHelpText() {
		if(keyTableD != SplashCanvas.keyTable[3]) return;
		this.backLabel = SoundPlayer.active ? readString(3122) : readString(3134);
	}

	private void refreshHintText() {
		if(keyTableD != SplashCanvas.keyTable[3]) return;
		this.footerText = (options & 1) != 0 ? readString(3146) : readString(3164);
	}

	public final boolean isSpecialKey() {
		if(cellGuard != SplashCanvas.keyTable[7]) return false;
		return currentState2 == 11 || currentState2 == 26;
	}

	public final void showScreen(byte b) {
		// integrity guard: does nothing unless the key table matches
		if (backgroundGuard != SplashCanvas.keyTable[5])
			return;
		dirty = true;
		int k = 0;
		if (pendingFlagB != 0 || dirMode != 0 || effectMode != 0)
			instance.needsRedraw = true;
		pendingFlagB = 0;
		dirMode = 0;
		effectMode = 0;
		GameCanvas.frameDelay = 30;
		elapsedTime = -1;
		needsRedraw = true;
		inTransition = false;
		optionsMenu = null;
		confirmMenu = null;
		hintDialog = null;
		if (!gameOver)
			effectA = null;
		activeDialog = null;
		String[] mItems = null;
		String s2 = null;
		String s3 = null;
		String s4 = "";
		Object obj = null;
		currentState2 = b;
		GameCanvas.throttled = false;
		switch (b) {
		case -1: 
			inTransition = true;
			if (animSpeed > 1) {
				setMode((byte) 2);
				setLayout((byte) 2);
				setLevelIndex((byte) 2);
				activeDialog = createButton(readString(3454), false, GameCanvas.screenHeight >> 1, (byte) 2);
				activeDialog.selectNoOnInterrupt = true;
				return;
			}
			break;
		
		case 0: 
			showScreen((byte) 113);
			return;
		
		case 1:
			finished = false;
			pendingImageA = ImageCache.loadEntry((short) 2065, 1);
			return;
		
		case 2: {
			inTransition = true;
			finished = false;
			Slot2 slot = ImageCache.loadEntry((short) 2061, 1);
			titleHeight = ((Image) slot.data).getHeight();
			ImageCache.releaseEntry(slot.index);
			return;
		}
		
		case 3:
			inTransition = true;
			setLevelIndex((byte) 1);
			return;
		
		case 4: {
			inTransition = true;
			difficulty2 = 0;
			if (board != null)
				dispose();
			setLevelIndex((byte) 2);
			setLayout((byte) 2);
			SoundPlayer.play((short) 3073, true);
			resetState();
			refreshHelpText();
			char chars[] = readString(3122).toCharArray();
			int w1 = ScrollText.getFont(0).measureText(chars, 0, chars.length);
			chars = readString(3134).toCharArray();
			String s7 = w1 > ScrollText.getFont(0).measureText(chars, 0, chars.length) ? readString(3122) : readString(3134);
			mItems = new String[] {
					readString(6538), readString(3258), readString(3326), s7, readString(3246),
					readString(3252), readString(3240)
			};
			if (animSpeed <= 1)
				mItems[0] = null;
			if ((options & 1) == 0)
				mItems[2] = null;
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight * 3 >> 2, "", 0, mItems, false);
			activeDialog.renameItem(s7, backLabel);
			return;
		}
		
		case 5:
			inTransition = true;
			setLevelIndex((byte) 2);
			setLayout((byte) 2);
			if (!assetsReady)
				setMode((byte) 2);
			activeDialog = createButton(readString(3191), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		case 6: 
			inTransition = true;
			setMode((byte) 2);
			setLayout((byte) 1);
			setLevelIndex((byte) 0);
			confirmMenu = ScrollText.createBox(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true, true, readString(2590), readString(3246), (byte) 0, (byte) 0, true, true);
			confirmMenu.selectNoOnInterrupt = true;
			return;
		
		case 7:
			inTransition = true;
			setMode((byte) 2);
			setLayout((byte) 1);
			setLevelIndex((byte) 0);
			confirmMenu = ScrollText.createBox(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true, true, readString(40), readString(3252), (byte) 0, (byte) 2, true, true);
			confirmMenu.selectNoOnInterrupt = true;
			return;
		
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
			setMode((byte) 2);
			setLayout((byte) 2);
			setLevelIndex((byte) 2);
			activeDialog = createButton(readString(3202), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		case 9:
			inTransition = true;
			setLevelIndex((byte) 2);
			activeDialog = createButton(readString(3470), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		case 10: {
			setMode((byte) 3);
			setLayout((byte) 1);
			int sL = 0;
			int sS = 0;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 9; i++) {
				String LSTR = getLabel(paletteData[i][0]);
				sb.append('*');
				sb.append(new StringBuffer().append(ScrollText.insertNumber(readString(6724), i + 1)).append("\n").toString());
				sb.append('-');
				sb.append(new StringBuffer().append(ScrollText.insertText(readString(6738), LSTR)).append("\n").toString());
				sb.append('-');
				sb.append(new StringBuffer().append(ScrollText.insertNumber(readString(6750), paletteData[i][1])).append("\n").toString());
				sb.append("\n");
				sL += paletteData[i][0];
				sS += paletteData[i][1];
			}

			String sLAN = getLabel(sL /= 9);
			paletteData[paletteData.length - 1][0] = (byte) sL;
			paletteData[paletteData.length - 1][1] = (byte) sS;
			sb.append('*');
			sb.append(new StringBuffer().append(readString(6718)).append("\n").toString());
			sb.append('-');
			sb.append(new StringBuffer().append(ScrollText.insertText(readString(6738), sLAN)).append("\n").toString());
			sb.append('-');
			sb.append(new StringBuffer().append(ScrollText.insertNumber(readString(6750), sS)).append("\n").toString());
			confirmMenu = ScrollText.createRatingList(0, 1, sb.toString(), readString(6712));
			confirmMenu.selectNoOnInterrupt = true;
			return;
		}
			
		case 11:
			setLevelIndex((byte) 1);
			setMode((byte) 1);
			setLayout((byte) 1);
			return;
		
		case 12: {
			inTransition = true;
			resetState();
			char chars1[] = readString(3122).toCharArray();
			int w2 = ScrollText.getFont(0).measureText(chars1, 0, chars1.length);
			chars1 = readString(3134).toCharArray();
			String s8 = w2 > ScrollText.getFont(0).measureText(chars1, 0, chars1.length) ? readString(3122) : readString(3134);
			setMode((byte) 2);
			setLayout((byte) 2);
			setLevelIndex((byte) 2);
			mItems = new String[] {
					readString(3280), readString(6544), s8, readString(3299),
					readString(3240)
			};
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 2, (byte) 0, GameCanvas.screenHeight >> 1, GameCanvas.screenHeight, "", 0, mItems, false);
			activeDialog.renameItem(s8, backLabel);
			return;
		}
		
		case 13:
			inTransition = true;
		case 20:
			setMode((byte) 2);
			setLayout((byte) 2);
			setLevelIndex((byte) 2);
			activeDialog = createButton(readString(3228), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		case 118: 
			confirmMenu = ScrollText.createBox(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true, true, "", "", (byte) 0, (byte) 2, true, true);
		case 119:
			if (currentState2 == 119) {
				canMove = true;
				cachedX = -1;
				bottomId = -1;
				cachedW = -1;
				cachedH = -1;
				cursorSlot5 = -1;
				cursorSlot6 = -1;
				cursorSlot7 = -1;
				cursorSlot8 = -1;
				cursorSlot9 = -1;
				cursorSlot10 = -1;
				previousState2 = currentState2;
				flagC = cellRows[moveDir][0] == 1;
				confirmMenu = ScrollText.createLabel(0, -1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 0, (byte) 0, readString(cellRows[moveDir][1]), false, 0);
				optionsMenu = ScrollText.createLabel(0, -1, 0, 0, GameCanvas.screenWidth - (((Image) buttonImage.data).getWidth() << 2), GameCanvas.screenHeight, (byte) 0, (byte) 0, readString(cellRows[moveDir][2]), false, 0);
			}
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
			setMode((byte) 2);
			setLayout((byte) 2);
			setLevelIndex((byte) 2);
			activeDialog = createButton(readString(3214), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		case 16: {
			subState = 0;
			SoundPlayer.play((short) 2106, false);
			inTransition = true;
			String t1 = board.title;
			String t2 = board.subtitle;
			mItems = new String[] {
					readString(6532), readString(3299), readString(3240)
			};
			setMode((byte) 0);
			setLayout((byte) 2);
			setLevelIndex((byte) 2);
			int k4;
			if ((k4 = activeButton + titleHeight + 5) < 0)
				k4 = 0;
			if (t1 != null)
				optionsMenu = ScrollText.createLabel(1, 0, 0, k4, GameCanvas.screenWidth, GameCanvas.screenHeight - k4, (byte) 0, (byte) 2, t1, true, 2);
			if (t2 != null) {
				int k5 = optionsMenu != null ? optionsMenu.bottom : 0;
				confirmMenu = ScrollText.createLabel(1, 0, 0, k5 + GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight - k5, (byte) 2, (byte) 2, t2, true, 2);
			}
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight / 2, s4, 0, mItems, false);
			if (confirmMenu != null && confirmMenu.bottom + 10 > activeDialog.top && !isLooping) {
				setMode((byte) 0);
				setLayout((byte) 1);
				setLevelIndex((byte) 1);
				introPending = false;
			}
			isLooping = false;
			return;
		}
		
		case 19:
		case 24: {
			if (!pendingRetry) {
				if (!inFade) {
					gameOver = true;
					showMainMenu();
				}
				if (currentState2 == 24) {
					hasExtraOption = false;
					if (!flagB) {
						paletteData[selectedIndex - 1][1]++;
						flagB = true;
					}
					difficulty = 5;
					gameMode = 1;
				} else {
					hasExtraOption = true;
					if (selectedIndex - 1 == 7 && board != null) {
						difficulty = (byte) (board.counters[2] >> 2);
						gameMode = 1;
					} else if (selectedIndex - 1 == 8 && board != null) {
						difficulty = (byte) board.counters[2];
						gameMode = 1;
					}
					paletteData[selectedIndex - 1][0] = (byte) (difficulty / gameMode);
				}
				paletteData[selectedIndex - 1][2] = levelTier;
				if (board != null)
					dispose();
			}
			if (hasExtraOption)
				mItems = new String[] {
						readString(6538), readString(6544), readString(3299), readString(3240)
				};
			else
				mItems = new String[] {
						readString(6544), readString(3299), readString(3240)
				};
			setMode((byte) 0);
			setLayout((byte) 1);
			setLevelIndex((byte) 1);
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight, "", 0, mItems, false);
			introPending = true;
			if (pendingRetry) {
				pendingRetry = false;
				return;
			}
			introPending = false;
			System.gc();
			isGcPending = false;
			// results screen is built over several calls, one step each
			switch (loadStep) {
			case 0:
				loadStep++;
				return;
			
			case 1:
				loadStep++;
				return;
			
			case 2: {
				Slot2 slotA = ImageCache.loadEntry((short) 2073, 1);
				backdrop = ImageCache.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
				Graphics g1 = ((Image) backdrop.data).getGraphics();
				Graphics g2 = GraphicsUtil.setGraphics(g1);
				int n1 = 0;
				int n2 = 0;
				g1.setColor(10971816);
				g1.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g1.setColor(15254516);
				g1.fillRect(0, 0, GameCanvas.screenWidth, 27);
				g1.setColor(14462442);
				g1.fillRect(0, 27, GameCanvas.screenWidth, 7);
				g1.setColor(12554956);
				g1.fillRect(0, 34, GameCanvas.screenWidth, 3);
				GraphicsUtil.drawHandleRegion(slotA, 0, 26, 7, 39, 0, 0, 0);
				GraphicsUtil.drawHandleRegion(slotA, 0, 26, 7, 39, 2, GameCanvas.screenWidth - 7, 0);
				g1.setColor(8404860);
				g1.drawRect(6, 37, GameCanvas.screenWidth - 12 - 1, GameCanvas.screenHeight - 37);
				g1.setColor(7157354);
				g1.drawRect(7, 38, GameCanvas.screenWidth - 14 - 1, GameCanvas.screenHeight - 38);
				g1.setClip(8, 39, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 39);
				for (int n3 = 39; n3 < GameCanvas.screenHeight; n3 += 16) {
					for (int n4 = 8; n4 < GameCanvas.screenWidth - 8; n4 += 16)
						GraphicsUtil.drawHandleRegion(slotA, 0, 65, 16, 16, 0, n4, n3);
				}
				g1.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g1.setColor(0);
				g1.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
				g1.setColor(8404860);
				g1.drawRect(1, 1, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3);
				g1.setColor(0);
				g1.drawRect(2, 2, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5);
				GraphicsUtil.drawHandleRegion(slotA, 35, 28, 9, 32, 0, (GameCanvas.screenWidth >> 1) - 9, 2);
				GraphicsUtil.drawHandleRegion(slotA, 36, 60, 8, 21, 0, GameCanvas.screenWidth >> 1, 13);
				GraphicsUtil.drawHandleRegion(slotA, 40, 0, 4, 11, 0, GameCanvas.screenWidth >> 1, 2);
				GraphicsUtil.drawHandleRegion(slotA, 40, 11, 4, 9, 0, (GameCanvas.screenWidth >> 1) + 4, 4);
				GraphicsUtil.drawHandleRegion(slotA, 25, 0, 15, 28, 0, (GameCanvas.screenWidth >> 1) - 9 - 3 - 15, 6);
				GraphicsUtil.drawHandleRegion(slotA, 25, 0, 15, 28, 0, (GameCanvas.screenWidth >> 1) + 8 + 3, 6);
				GraphicsUtil.drawHandleRegion(slotA, 0, 0, 25, 23, 0, (GameCanvas.screenWidth >> 1) - 25, 42);
				GraphicsUtil.drawHandleRegion(slotA, 0, 0, 25, 23, 2, GameCanvas.screenWidth >> 1, 42);
				GraphicsUtil.drawHandleRegion(slotA, 16, 48, 2, 6, 0, (GameCanvas.screenWidth >> 1) - 25 + 1, 65);
				GraphicsUtil.drawHandleRegion(slotA, 16, 48, 2, 6, 2, (GameCanvas.screenWidth >> 1) - 1, 65);
				GraphicsUtil.drawHandleRegion(slotA, 16, 48, 2, 6, 0, (GameCanvas.screenWidth >> 1) + 25 - 2 - 1, 65);
				GraphicsUtil.drawHandleRegion(slotA, 17, 54, 18, 27, 0, (GameCanvas.screenWidth >> 1) - 25 - 18 - 2, 42);
				GraphicsUtil.drawHandleRegion(slotA, 17, 54, 18, 27, 2, (GameCanvas.screenWidth >> 1) + 25 + 2, 42);
				int w5 = GameCanvas.screenWidth >> 2;
				int h1 = GameCanvas.screenHeight - 14 - 27 - 3 - 39 - 8 - frameCount;
				int n5 = GameCanvas.screenWidth - w5 >> 1;
				// framed panel: the row advances only when the right edge is drawn
				int k9 = 0;
				while (k9 <= h1) {
					int n6 = 0;
					while (n6 <= w5) {
						if (n6 == 0) {
							if (k9 == 0) {
								GraphicsUtil.drawHandleRegion(slotA, 16, 28, 19, 20, 0, n6 + n5, k9 + 83);
								n6 += 19;
							} else if (k9 >= h1 - 20) {
								k9 = h1 - 20;
								GraphicsUtil.drawHandleRegion(slotA, 16, 28, 19, 20, 1, n6 + n5, k9 + 83);
								n6 += 19;
							} else {
								GraphicsUtil.drawHandleRegion(slotA, 16, 31, 19, 16, 0, n6 + n5, k9 + 83);
								n6 += 19;
							}
						} else if (n6 >= w5 - 19)
							if (k9 == 0) {
								GraphicsUtil.drawHandleRegion(slotA, 16, 28, 19, 20, 2, w5 + n5 - 19, k9 + 83);
								n6 += w5;
								k9 += 20;
							} else if (k9 >= h1 - 20) {
								GraphicsUtil.drawHandleRegion(slotA, 16, 28, 19, 20, 3, w5 + n5 - 19, k9 + 83);
								n6 += w5 + 1;
								k9 += h1;
							} else {
								GraphicsUtil.drawHandleRegion(slotA, 16, 31, 19, 16, 2, w5 + n5 - 19, k9 + 83);
								n6 += w5;
								k9 += 16;
							}
						else if (k9 == 0) {
							GraphicsUtil.drawHandleRegion(slotA, 19, 28, 16, 20, 0, n6 + n5, k9 + 83);
							n6 += 16;
						} else if (k9 >= h1 - 20) {
							GraphicsUtil.drawHandleRegion(slotA, 19, 28, 16, 20, 3, n6 + n5, k9 + 83);
							n6 += 16;
						} else {
							GraphicsUtil.drawHandleRegion(slotA, 19, 31, 16, 16, 0, n6 + n5, k9 + 83);
							n6 += 16;
						}
					}
				}
				for (int pillarY = 75; pillarY + 36 + 6 < GameCanvas.screenHeight; pillarY += 42) {
					GraphicsUtil.drawHandleRegion(slotA, 7, 29, 9, 36, 0, 15, pillarY);
					GraphicsUtil.drawHandleRegion(slotA, 7, 29, 9, 36, 2, GameCanvas.screenWidth - 15 - 9, pillarY);
				}
				ImageCache.releaseEntry(slotA.index);
				GraphicsUtil.setGraphics(g2);
				loadStep++;
				return;
			}
			
			case 3:
				if (currentState2 == 24)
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
				frameDelays = new byte[11];
				frameIndexes2 = new int[11];
				combo = 0;
				switch (difficulty / gameMode) {
				case 0:
					layoutTable = new int[][][] {{{0, 8, GameCanvas.screenWidth >> 1 << 16,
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
					layoutTable = new int[][][] {{{0, 8, GameCanvas.screenWidth >> 1 << 16,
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
					layoutTable = new int[][][] {{{0, 8, GameCanvas.screenWidth >> 1 << 16,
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
					layoutTable = new int[][][] {{{0, 8, GameCanvas.screenWidth >> 1 << 16,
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
					layoutTable = new int[][][] {{{0, 8, GameCanvas.screenWidth >> 1 << 16,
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
					layoutTable = new int[][][] {{{0, 8, GameCanvas.screenWidth >> 1 << 16,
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
			
			case 4: 
				loadStep = -1;
				gameOver = false;
				resetState();
				inFade = false;
				break;
			
			default:
				break;
			}
			return;
		}
		
		case 23: 
			setMode((byte) 2);
			setLayout((byte) 2);
			setLevelIndex((byte) 2);
			if (active) {
				activeDialog = createButton(readString(3180), true, GameCanvas.screenHeight >> 1, (byte) 2);
				activeDialog.selectNoOnInterrupt = false;
				return;
			}
			break;
		
		case 25: 
			setLevelIndex((byte) 1);
			setMode((byte) 3);
			setLayout((byte) 1);
			hudImage = ImageCache.loadEntry((short) 2072, 1);
			confirmMenu = ScrollText.createBox(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true, true, "", "", (byte) 0, (byte) 2, true, true);
			if (confirmMenu.isAtBottom())
				setLevelIndex((byte) 1);
			else
				setLevelIndex((byte) 0);
			confirmMenu.compactCorner = true;
			return;
		
		case 26: {
			setLevelIndex((byte) 1);
			setMode((byte) 3);
			setLayout((byte) 1);
			canMove = true;
			cachedX = -1;
			bottomId = -1;
			cachedW = -1;
			cachedH = -1;
			cursorSlot5 = -1;
			cursorSlot6 = -1;
			cursorSlot7 = -1;
			cursorSlot8 = -1;
			cursorSlot9 = -1;
			cursorSlot10 = -1;
			dialogD = ImageCache.loadEntry((short) 2084, 1);
			cursorOn = ImageCache.loadEntry((short) 2081, 1);
			buttonImage = ImageCache.loadEntry((short) 2082, 1);
			cursorImage = ImageCache.loadEntry((short) 2083, 1);
			int[] tileData = new int[1];
			((Image) cursorImage.data).getRGB(tileData, 0, 1, 0, 0, 1, 1);
			backgroundColor = tileData[0] & 0xffffff;
			cellRows = (new short[][] {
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
			if (previousState2 != 119)
				moveDir = 0;
			previousState2 = currentState2;
			flagC = cellRows[moveDir][0] == 1;
			confirmMenu = ScrollText.createLabel(0, -1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 0, (byte) 0, readString(cellRows[moveDir][1]), false, 0);
			optionsMenu = ScrollText.createLabel(0, -1, 0, 0, GameCanvas.screenWidth - (((Image) buttonImage.data).getWidth() << 2), GameCanvas.screenHeight, (byte) 0, (byte) 0, readString(cellRows[moveDir][2]), false, 0);
			return;
		}
		
		case 30: 
			inTransition = true;
			setLevelIndex((byte) 2);
			setMode((byte) 2);
			setLayout((byte) 2);
			SoundPlayer.stop();
			mItems = new String[5];
			if ((options & 1) != 0) {
				mItems[0] = readString(3532);
				mItems[1] = readString(3543);
			}
			mItems[3] = readString(3299);
			mItems[4] = readString(3240);
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight, readString(3326), 0, mItems, false);
			return;
		
		case 32: {
			setLevelIndex((byte) 2);
			setMode((byte) 2);
			setLayout((byte) 2);
			int n8 = 0;
			int n9 = 0;
			int n10 = 0;
			int n11 = 0;
			byte b2 = 0;
			if (maxStage == 0) {
				if (effectLayer != null) {
					effectLayer.release();
					effectLayer = null;
				}
				if (difficulty2 == 0)
					minStage = 4;
				s2 = readString(3543);
				((DataBuffer) logoSprite.data).seek(18 + (minStage << 2) + 1);
				switch (((DataBuffer) logoSprite.data).readByte()) {
				case 0: 
					n8 = 14797809;
					n9 = 13345508;
					n10 = 11695052;
					n11 = 13345508;
					b2 = 1;
					break;
				
				case 1: 
					n8 = 15910883;
					n9 = 14133448;
					n10 = 13010090;
					n11 = 14133448;
					b2 = 2;
					break;
				
				default:
					break;
				}
			}
			if (maxStage == 2) {
				if (itemPanel != null) {
					itemPanel.releaseResources();
					itemPanel = null;
				}
				if (difficulty2 == 0)
					minStage = 4;
				s2 = readString(3532);
				((DataBuffer) logoSprite.data).seek(251 + (minStage << 3) + 1);
				switch (((DataBuffer) logoSprite.data).readByte()) {
				case 0: 
					n8 = 7921103;
					n9 = 4235923;
					n10 = 2320735;
					n11 = 7921103;
					b2 = 7;
					break;
				
				case 1:
				case 3:
					n8 = 12303068;
					n9 = 10724285;
					n10 = 9407154;
					n11 = 12303068;
					b2 = 8;
					break;
				
				case 2: 
					n8 = 12445695;
					n9 = 7579850;
					n10 = 2182504;
					n11 = 12445695;
					b2 = 9;
					break;
				
				default:
					break;
				}
			}
			if (difficulty2 == 0)
				mItems = new String[] {
						readString(3266), readString(3246), readString(3326),
						readString(3299), readString(3240)
				};
			else if (difficulty2 == 1 || difficulty2 == 2) {
				setMode((byte) 3);
				setLayout((byte) 2);
				mItems = new String[] {
						readString(3266), readString(3274), readString(3246), readString(3299),
						readString(3240)
				};
			}
			confirmMenu = ScrollText.createBox(0, 3, 0, 10, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, s2, "", (byte) 0, (byte) 2, false, false);
			confirmMenu.clearFrameColor();
			confirmMenu.setFillColor(n8);
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight, "", 0, mItems, true);
			activeDialog.clearFrameColor();
			activeDialog.setFillColor(n9);
			activeDialog.setSelectionColor(n10);
			activeDialog.setIconType(b2);
			if (activeDialog.height + confirmMenu.height > GameCanvas.screenHeight)
				confirmMenu = null;
			if (confirmLayer == null) {
				Slot2 slot3;
				tintImage(slot3 = ImageCache.loadEntry((short) 2095, 5), n11);
				GraphicsUtil.applyChecksum(slot3, 0);
				confirmLayer = GraphicsUtil.copyImage(slot3);
				ImageCache.releaseEntry(slot3.index);
				return;
			}
			break;
		}
		
		case 35: 
		case 39:
			setLevelIndex((byte) 2);
			setMode((byte) 2);
			setLayout((byte) 2);
			activeDialog = createButton(readString(3556), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		case 36:
		case 40: 
			setLevelIndex((byte) 2);
			setMode((byte) 2);
			setLayout((byte) 2);
			activeDialog = createButton(readString(6768), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		case 37: {
			resetState();
			char c15[] = readString(3122).toCharArray();
			int w3 = ScrollText.getFont(0).measureText(c15, 0, c15.length);
			c15 = readString(3134).toCharArray();
			String s9 = w3 > ScrollText.getFont(0).measureText(c15, 0, c15.length) ? readString(3122) : readString(3134);
			setMode((byte) 2);
			setLayout((byte) 2);
			setLevelIndex((byte) 2);
			if (difficulty2 == 0)
				mItems = new String[] {
						readString(3280), readString(6544), readString(3246), s9,
						readString(3326), readString(3299), readString(3240)
				};
			else if (difficulty2 == 1 || difficulty2 == 2)
				mItems = new String[] {
						readString(3280), readString(3274), readString(3246), s9,
						readString(3299), readString(3240)
				};
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 2, (byte) 0, GameCanvas.screenHeight >> 1, GameCanvas.screenHeight, readString(3293), 0, mItems, false);
			activeDialog.renameItem(s9, backLabel);
			return;
		}
		
		case 38: 
		case 58:
			setLevelIndex((byte) 2);
			setMode((byte) 2);
			setLayout((byte) 2);
			activeDialog = createButton(readString(3571), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		case 41:
		case 44:
		case 51:
			showMainMenu();
			previousState2 = currentState2;
			currentState2 = 51;
			if (currentState2 == 51)
				actionTimer = 0;
			SoundPlayer.stop();
			GameCanvas.keyMask = 0;
			activeMenu = b;
			invert = true;
			isSaving = false;
			return;
		
		case 42:
		case 45:
		case 47:
			if (currentState2 == 47) {
				setMode((byte) 3);
				setLayout((byte) 1);
			} else {
				setMode((byte) 2);
				setLayout((byte) 1);
			}
			GameCanvas.frameDelay = 40;
			debugMode = true;
			return;
		
		case 43:
		case 46:
		case 48:
			setLevelIndex((byte) 2);
			setMode((byte) 2);
			setLayout((byte) 2);
			activeDialog = createButton(readString(3583), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		case 52:
			if (maxStage == 0) {
				s2 = "";
				s3 = ScrollText.insertNumber(readString(3664), minStage - 4 + 1);
			}
			if (maxStage == 2) {
				s2 = ScrollText.insertNumber(readString(3664), (minStage - 4) / 3 + 1);
				((DataBuffer) logoSprite.data).seek(251 + (minStage << 3) + 4);
				s3 = ScrollText.insertNumber(readString(3674), ((DataBuffer) logoSprite.data).readByte());
			}
			confirmMenu = ScrollText.createBox(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, s3, s2, (byte) 2, (byte) 2, true, true);
			setLevelIndex((byte) 1);
			setMode((byte) 1);
			setLayout((byte) 1);
			return;
		
		case 53:
			if (difficulty3 == 0) {
				setMode((byte) 1);
				setLayout((byte) 1);
			} else {
				setMode((byte) 3);
				setLayout((byte) 1);
			}
			GameCanvas.frameDelay = 40;
			debugMode = true;
			return;
		
		case 54: {
			StringBuffer buffer = new StringBuffer();
			if (difficulty2 == 2)
				buffer.append(readString(3618));
			else if (difficulty2 == 1)
				buffer.append(readString(3594));
			else
				buffer = new StringBuffer(readString(3511));
			if (actionTimer > 2) {
				confirmMenu = ScrollText.createBox(0, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, cachedMenuY, GameCanvas.screenHeight, true, false, true, buffer.toString(), s4, (byte) 2, (byte) 2, true, true);
			} else {
				confirmMenu = ScrollText.createBox(0, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, buffer.toString(), s4, (byte) 2, (byte) 2, true, true);
				cachedMenuY = confirmMenu.width;
			}
			setLevelIndex((byte) 1);
			setMode((byte) 0);
			setLayout((byte) 1);
			return;
		}
		
		case 55: {
			StringBuffer buffer;
			if (difficulty2 == 2)
				buffer = new StringBuffer(readString(3645));
			else
				buffer = new StringBuffer(readString(3307));
			confirmMenu = ScrollText.createBox(0, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, buffer.toString(), "", (byte) 2, (byte) 2, true, true);
			setLevelIndex((byte) 1);
			setMode((byte) 0);
			setLayout((byte) 1);
			return;
		}
		
		case 56: {
			setMode((byte) 2);
			setLayout((byte) 2);
			setLevelIndex((byte) 2);
			String prompt = "";
			String[] entries;
			if (actionTimer == 1) {
				if (difficulty2 == 0) {
					prompt = readString(3307);
					entries = new String[] {readString(6544), readString(3299), readString(3240)};
				} else if (difficulty2 == 1) {
					entries = new String[] {readString(3286), readString(3299), readString(3240)};
				} else {
					entries = new String[] {readString(3444), readString(3299), readString(3240)};
				}
			} else if (difficulty2 == 0) {
				prompt = readString(3511);
				entries = new String[] {readString(6538), readString(6544), readString(3299), readString(3240)};
			} else if (difficulty2 == 1) {
				entries = new String[] {readString(3286), readString(3299), readString(3240)};
			} else {
				entries = new String[] {readString(3444), readString(3299), readString(3240)};
			}
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight, prompt, 0, entries, false);
			return;
		}
		
		case 61:
			saveState();
			return;
		
		case 70: {
			setLevelIndex((byte) 2);
			setMode((byte) 2);
			String t3 = readString(3146).length() > readString(3164).length() ? readString(3146) : readString(3164);
			refreshHintText();
			mItems = new String[] {
					readString(3402), readString(3410), readString(3420), "----", t3, readString(3438),
					readString(3428), "----", readString(3384), readString(3350), readString(3366), readString(6762)
			};
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight, readString(3336), 0, mItems, false);
			activeDialog.renameItem(t3, footerText);
			return;
		}
		
		case 71:
			setLevelIndex((byte) 2);
			setMode((byte) 2);
			mItems = new String[9];
			for (int i = 8; i >= 0; i--)
				mItems[i] = new StringBuffer().append("bz_level").append(i + 1).toString();
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight, readString(3402), 0, mItems, false);
			return;
		
		case 72:
			setLevelIndex((byte) 1);
			instance.selectedIndex = 1;
			instance.animSpeed = 1;
			paletteData = new byte[10][3];
			options = 0;
			Diagram.sharedFlags = GameState.createBuffer();
			if (active)
				instance.saveState();
			confirmMenu = ScrollText.createBox(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, "Done", readString(3428), (byte) 2, (byte) 2, true, true);
			return;
			
		case 73: {
			setLevelIndex((byte) 1);
			setMode((byte) 2);
			String info = new StringBuffer().append(GameCanvas.screenWidth).append("x").append(GameCanvas.screenHeight).append("\n").append((int) Runtime.getRuntime().totalMemory()).toString();
			String[] types = Manager.getSupportedContentTypes(null);
			for (int k1 = 0; k1 < types.length; k1++)
				info = new StringBuffer().append(info).append("\n").append(types[k1]).toString();
			confirmMenu = ScrollText.createLabel(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 2, (byte) 2, info, true, 1);
			return;
		}
		
		case 74: {
			setLevelIndex((byte) 2);
			setMode((byte) 2);
			SoundPlayer.stop();
			SoundPlayer.resume();
			String[] mnu = menuItems;
			activeDialog = ScrollText.createMenu(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight, readString(3384), 0, mnu, false);
			return;
		}
			
		case 75:
			confirmMenu = ScrollText.createLabel(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 2, (byte) 2, new StringBuffer().append("*3-1-3-3-7 to escape*\n\n").append(GameCanvas.lastKey).toString(), true, 1);
			return;
		
		case 77:
			setLevelIndex((byte) 1);
			if (active)
				instance.saveState();
			confirmMenu = ScrollText.createBox(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, "Done", readString(3438), (byte) 2, (byte) 2, true, true);
			break;
		
		case 78:
			finished = false;
			pendingImageA = ImageCache.loadEntry((short) 2068, 1);
			return;
		
		case 79:
			setLevelIndex((byte) 2);
			setMode((byte) 2);
			setLayout((byte) 2);
			activeDialog = createButton(readString(3214), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.selectNoOnInterrupt = true;
			return;
		
		case 113:
			finished = false;
			pendingImageA = ImageCache.loadEntry((short) 2066, 1);
			return;
		
		case 114:
			finished = false;
			pendingImageA = ImageCache.loadEntry((short) 2067, 1);
			return;
		
		case 116: {
			String message = null;
			if (selectedIndex == 9 && (options & 1) == 0) {
				options |= 1;
				s2 = readString(6200);
				message = ScrollText.insertNumber(readString(6208), selectedIndex);
				setMode((byte) 0);
				setLayout((byte) 1);
			}
			if (message != null) {
				confirmMenu = ScrollText.createBox(0, 2, 0, (GameCanvas.screenHeight >> 1) - 4, GameCanvas.screenWidth, GameCanvas.screenHeight - frameCount, true, false, false, message, s2, (byte) 2, (byte) 2, true, true);
				confirmMenu.top = GameCanvas.screenHeight - confirmMenu.height - frameCount >> 1;
				setLevelIndex((byte) 1);
				introPending = false;
				return;
			}
			showScreen((byte) 23);
			return;
		}
		
		default:
			break;
		
		}
	}

   public final void paint(Graphics gfx) {
      if (backgroundGuard != SplashCanvas.keyTable[5]) {
         return;
      }
      if (!GameCanvas.active) {
         return;
      }
      if (inFade) {
         if (this.needsRedraw) {
            this.paintSplash(gfx);
         }

         if (this.effectA != null) {
            this.effectA.paint(gfx);
         }

         this.needsRedraw = false;
         return;
      }
      switch (this.currentState2) {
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
            if (this.currentState2 != 10 && this.needsRedraw) {
               this.paintSplash(gfx);
            }

            if (this.activeDialog != null) {
               this.activeDialog.paint(gfx);
            }

            if (this.confirmMenu != null) {
               this.confirmMenu.paint(gfx);
            }
            break;
         case 1: {
            if (this.elapsedTime == -1) {
               this.elapsedTime = 0;
            }

            // fade level drops from 15 to 0 as time passes
            this.elapsedFrames = 15 - (this.elapsedTime >> 6);
            if (this.elapsedFrames > 15) {
               this.elapsedFrames = 15;
            }

            if (this.elapsedFrames <= 0) {
               this.elapsedFrames = 0;
               this.finished = true;
            }

            gfx.setColor(0);
            gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int imageY = GameCanvas.screenHeight - ((Image) this.pendingImageA.data).getHeight() >> 1;
            GraphicsUtil.drawHandle(this.pendingImageA, GameCanvas.screenWidth - ((Image) this.pendingImageA.data).getWidth() >> 1, imageY);
            if (this.elapsedFrames > 0) {
               this.drawBackground(this.elapsedFrames, imageY, imageY + ((Image) this.pendingImageA.data).getHeight());
            }
            break;
         }
         case 2:
            if (this.elapsedTime == -1) {
               this.elapsedTime = 0;
            }

            this.elapsedFrames = 15 - (this.elapsedTime >> 7);
            if (this.elapsedFrames > 15) {
               this.elapsedFrames = 15;
            }

            if (this.elapsedFrames <= 0) {
               this.elapsedFrames = 0;
               this.finished = true;
            }

            gfx.setColor(0);
            gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.optionsMenu = ScrollText.createLabel(1, -1, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 2, (byte) 2, readString(3050), false, 1);
            this.optionsMenu.paint(gfx);
            if (this.elapsedFrames > 0) {
               this.drawBackground(this.elapsedFrames, this.optionsMenu.top, this.optionsMenu.bottom);
            }
            break;
         case 11:
            if (board != null) {
               this.flagB = false;
               board.paint(gfx);
               if (!board.enabled) {
                  if (this.bgSprite != null) {
                     GraphicsUtil.drawHandle(this.bgSprite, GameCanvas.screenWidth - ((Image) this.bgSprite.data).getWidth() >> 1, GameCanvas.screenHeight - GameCanvas.screenHeight / 3 + (((Image) this.bgSprite.data).getHeight() >> 1));
                  }

                  gfx.setColor(0);
                  gfx.fillRect(this.barLeft, this.barY + (this.barHeight >> 2), maxCounter * this.cellWidth, this.barHeight >> 1);

                  for (int mark = 0; mark <= this.difficulty; ++mark) {
                     if (!this.autoAdvance || this.autoAdvance && (mark == 0 || mark == maxCounter)) {
                        GraphicsUtil.drawHandle(this.barSprite, this.barX + -1 * (this.cellWidth * mark) - (this.barHeight >> 1), this.barY);
                     }
                  }

                  gfx.setColor(7675977);
                  gfx.fillRect(this.barLeft, this.barY + (this.barHeight >> 2) + 1, maxCounter * this.cellWidth, (this.barHeight >> 1) - 2);

                  for (int mark = this.difficulty; mark <= maxCounter; ++mark) {
                     if (!this.autoAdvance || this.autoAdvance && (mark == 0 || mark == maxCounter)) {
                        gfx.drawImage((Image) this.arrowSprite.data, this.barX + -1 * (this.cellWidth * mark) - (this.barHeight >> 1), this.barY, 20);
                     }
                  }

                  if (this.difficulty >= 0) {
                     gfx.setColor(14155776);
                     gfx.fillRect(this.barLeft, this.barY + (this.barHeight >> 2) + 1, this.barX + -1 * (this.cursorPos >> 16) - this.barLeft, (this.barHeight >> 1) - 2);
                  }

                  GraphicsUtil.drawHandle(this.blinking ? this.cursorSprite : this.backgroundSet, this.autoAdvance2, this.iconY);
                  this.hudDisplay.paintAt(this.barX + -1 * (this.cursorPos >> 16), this.baseY, !this.flipped, false);
               }
            }

            if (this.confirmMenu != null) {
               this.confirmMenu.paint(gfx);
            }
            break;
         case 16:
            if (this.introPending) {
               setMode((byte) 0);
               setLayout((byte) 2);
               setLevelIndex((byte) 2);
            }

            if (this.needsRedraw) {
               this.paintSplash(gfx);
            }

            if (this.confirmMenu != null) {
               this.confirmMenu.paint(gfx);
            }

            if (this.optionsMenu != null) {
               this.optionsMenu.paint(gfx);
            }

            if (this.activeDialog != null && this.introPending) {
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
            if (this.backdrop == null) {
               break;
            }

            GraphicsUtil.drawHandle(this.backdrop, 0, 0);

            for (int i = 0; i < this.actors.length; ++i) {
               if (this.actors[i] != null) {
                  this.actors[i].paintAt(this.actors[i].posX >> 16, this.actors[i].posY >> 16, this.actors[i].mirrored, false);
               }
            }

            if (this.currentState2 == 23 && (this.subState & ~0xf) == 16) {
               break;
            }

            if (this.confirmMenu != null && !this.introPending) {
               this.confirmMenu.paint(gfx);
            }

            if (this.hintDialog != null && !this.introPending) {
               this.hintDialog.paint(gfx);
            }

            if (this.activeDialog != null && this.introPending) {
               setLayout((byte) 2);
               this.activeDialog.paint(gfx);
            }
            break;
         case 25:
         case 118:
            this.confirmMenu.paint(gfx);
            GraphicsUtil.drawHandle(this.hudImage, GameCanvas.screenWidth - ((Image) this.hudImage.data).getWidth() >> 1, GameCanvas.screenHeight - ((Image) this.hudImage.data).getHeight() >> 1);
            if (this.activeDialog != null) {
               this.activeDialog.paint(gfx);
            }
            break;
         case 26:
         case 119: {
            if (this.confirmMenu != null && !this.confirmMenu.isAtBottom()) {
               setLevelIndex((byte) 3);
            } else {
               setLevelIndex((byte) 1);
            }

            if (this.canMove) {
               int imageW = ((Image) this.dialogD.data).getWidth();
               int imageH = ((Image) this.dialogD.data).getHeight();
               int barWidth = imageW;
               int barHeight = imageH;
               gfx.setColor(16119284);
               gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               gfx.setColor(backgroundColor);
               gfx.fillRect(0, 0, GameCanvas.screenWidth, ((Image) this.cursorImage.data).getHeight());
               GraphicsUtil.drawHandle(this.cursorImage, GameCanvas.screenWidth - ((Image) this.cursorImage.data).getWidth(), 0);
               int stripY = 0 + (((Image) this.cursorImage.data).getHeight() << 1);
               int stripX = GameCanvas.screenWidth - ((Image) this.dialogD.data).getWidth() >> 1;
               GraphicsUtil.drawHandle(this.dialogD, stripX, stripY);
               stripY += ((Image) this.dialogD.data).getHeight() + 2;

               // striped bar below the dialog image
               gfx.setColor(12105650);
               gfx.fillRect(stripX, stripY, barWidth, barHeight);
               ++stripX;
               ++stripY;
               barHeight -= 2;
               barWidth -= 5;
               gfx.setColor(16777215);
               gfx.fillRect(stripX, stripY, imageW >> 2, barHeight);
               barWidth -= imageW >> 2;
               stripX += (imageW >> 2) + 1;
               gfx.setColor(14407889);
               gfx.fillRect(stripX, stripY, imageW >> 3, barHeight);
               barWidth -= imageW >> 3;
               stripX += (imageW >> 3) + 1;
               gfx.setColor(16777215);
               gfx.fillRect(stripX, stripY, imageW >> 1, barHeight);
               barWidth -= imageW >> 1;
               stripX += (imageW >> 1) + 1;
               gfx.setColor(14407889);
               gfx.fillRect(stripX, stripY, barWidth, barHeight);

               // framed text box
               int boxX = GameCanvas.screenWidth - ((Image) this.dialogD.data).getWidth() >> 1;
               int boxY = stripY + (barHeight + 1 + 2);
               int boxW = ((Image) this.dialogD.data).getWidth();
               int boxH = GameCanvas.screenHeight - boxY - frameCount - 2;
               gfx.setColor(7500402);
               gfx.fillRect(boxX, boxY, boxW, boxH);
               boxX += 2;
               boxY += 2;
               boxH -= 4;
               boxW -= 4;
               gfx.setColor(16777215);
               gfx.fillRect(boxX, boxY, boxW, boxH);
               gfx.setColor(3618615);
               if (this.cursorSlot9 == -1) {
                  this.cursorSlot9 = boxX + (((Image) this.cursorOn.data).getWidth() >> 1) - 2;
                  this.cursorSlot10 = boxY + boxH - (((Image) this.cursorOn.data).getHeight() > this.optionsMenu.height ? ((Image) this.cursorOn.data).getHeight() : this.optionsMenu.height) - 4 - 2;
               }

               gfx.fillRect(this.cursorSlot9, this.cursorSlot10, ((Image) this.cursorOn.data).getWidth() + 4, ((Image) this.cursorOn.data).getHeight() + 4);
               GraphicsUtil.drawHandle(this.flagC ? this.cursorOn : this.buttonImage, this.cursorSlot9 + 2, this.cursorSlot10 + 2);
               int textX = boxX + ((((Image) this.cursorOn.data).getWidth() >> 1) - 2);
               // lay out the menus once, on the first full draw
               if (this.cachedX == -1) {
                  this.cachedX = textX;
                  this.bottomId = boxY + 4;
                  this.cachedW = GameCanvas.screenWidth - (textX << 1);
                  this.cachedH = this.cursorSlot10 - this.bottomId - 4;
                  if (this.confirmMenu != null) {
                     this.confirmMenu.setHorizontalBounds(this.cachedX, this.cachedW);
                     this.confirmMenu.setVerticalBounds(this.bottomId, this.cachedH);
                     this.confirmMenu.relayout();
                  }

                  this.cursorSlot5 = this.cursorSlot9 + ((Image) this.cursorOn.data).getWidth() + 4 + 2;
                  this.cursorSlot7 = this.cachedW - ((Image) this.cursorOn.data).getWidth() - 4 - 2;
                  this.cursorSlot6 = this.cursorSlot10;
                  this.cursorSlot8 = this.optionsMenu.height;
                  if (this.optionsMenu != null) {
                     this.optionsMenu.setHorizontalBounds(this.cursorSlot5, this.cursorSlot7);
                     this.optionsMenu.setVerticalBounds(this.cursorSlot6, this.cursorSlot8);
                     this.optionsMenu.relayout();
                  }
               }
            } else {
               gfx.setColor(16777215);
               gfx.fillRect(this.confirmMenu.left, this.confirmMenu.top, this.confirmMenu.width, this.confirmMenu.height);
               gfx.fillRect(this.optionsMenu.left, this.optionsMenu.top, this.optionsMenu.width, this.optionsMenu.height);
               gfx.setColor(3618615);
               gfx.fillRect(this.cursorSlot9, this.cursorSlot10, ((Image) this.cursorOn.data).getWidth() + 4, ((Image) this.cursorOn.data).getHeight() + 4);
               GraphicsUtil.drawHandle(this.flagC ? this.cursorOn : this.buttonImage, this.cursorSlot9 + 2, this.cursorSlot10 + 2);
            }

            if (this.confirmMenu != null) {
               this.confirmMenu.paint(gfx);
            }

            if (this.optionsMenu != null) {
               this.optionsMenu.paint(gfx);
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
            if (this.needsRedraw) {
               // tile the screen with 22x22 cells from the pattern strip
               for (int y = 0; y < GameCanvas.screenHeight; y += 22) {
                  for (int x = 0; x < GameCanvas.screenWidth; x += 22) {
                     GraphicsUtil.drawHandleRegion(this.confirmLayer, (x + y) % 88 == 66 ? 22 : (x + y) % 88, 0, 22, 22, 0, x, y);
                  }
               }
            }

            if (this.activeDialog != null) {
               this.activeDialog.paint(gfx);
            }

            if (this.confirmMenu != null) {
               this.confirmMenu.paint(gfx);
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
            if (this.currentState2 == 53 || this.needsRedraw) {
               if (maxStage == 2) {
                  this.itemPanel.render(gfx);
               }

               if (maxStage == 0) {
                  this.effectLayer.paint(gfx);
               }
            }

            if (this.confirmMenu != null) {
               this.confirmMenu.paint(gfx);
            }

            if (this.hintDialog != null) {
               this.hintDialog.drawText(gfx);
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
            if (maxStage == 2) {
               this.bottomGauge.render(gfx);
            }

            if (maxStage == 0) {
               this.menuB.paint(gfx);
            }

            if (this.confirmMenu != null) {
               for (int i = 0; i < cursorCoords.length && cursorCoords[i] >= 0; ++i) {
                  ScrollText.drawBullet(cursorCoords[i], bestScores[i] >= 0 ? bestScores[i] : -bestScores[i], bestScores[i] >= 0 ? (byte) 1 : (byte) 0, GameState.frameTime % 400L < 200L ? (byte) 1 : (byte) 0);
               }

               if (this.activeDialog == null && this.confirmMenu.textChars.length != 0) {
                  this.confirmMenu.paint(gfx);
               }
            }

            if (this.activeDialog != null) {
               this.activeDialog.paint(gfx);
            }
            break;
         case 78: {
            if (this.elapsedTime == -1) {
               this.elapsedTime = 0;
            }

            this.elapsedFrames = 15 - (this.elapsedTime >> 6);
            if (this.elapsedFrames > 15) {
               this.elapsedFrames = 15;
            }

            if (this.elapsedFrames <= 0) {
               this.elapsedFrames = 0;
               this.finished = true;
            }

            gfx.setColor(16777215);
            gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int imageY = GameCanvas.screenHeight - ((Image) this.pendingImageA.data).getHeight() >> 1;
            GraphicsUtil.drawHandle(this.pendingImageA, GameCanvas.screenWidth - ((Image) this.pendingImageA.data).getWidth() >> 1, imageY);
            if (this.elapsedFrames > 0) {
               this.drawBackground(this.elapsedFrames, 0, GameCanvas.screenHeight);
            }
            break;
         }
         case 113: {
            if (this.elapsedTime == -1) {
               this.elapsedTime = 0;
            }

            this.elapsedFrames = 0;
            this.finished = true;
            gfx.setColor(16777215);
            gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int imageY = GameCanvas.screenHeight - ((Image) this.pendingImageA.data).getHeight() >> 1;
            GraphicsUtil.drawHandle(this.pendingImageA, GameCanvas.screenWidth - ((Image) this.pendingImageA.data).getWidth() >> 1, imageY);
            if (this.elapsedFrames > 0) {
               this.drawBackground(this.elapsedFrames, 0, GameCanvas.screenHeight);
            }
            break;
         }
         case 114: {
            if (this.elapsedTime == -1) {
               this.elapsedTime = 0;
            }

            this.elapsedFrames = 0;
            this.finished = true;
            gfx.setColor(16777215);
            gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int imageY = GameCanvas.screenHeight - ((Image) this.pendingImageA.data).getHeight() >> 1;
            GraphicsUtil.drawHandle(this.pendingImageA, GameCanvas.screenWidth - ((Image) this.pendingImageA.data).getWidth() >> 1, imageY);
            if (this.elapsedFrames > 0) {
               this.drawBackground(this.elapsedFrames, 0, GameCanvas.screenHeight);
            }
            break;
         }
         default:
            break;
      }

      if (pendingFlagB == 3) {
         ScrollText.drawBullet(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (ScrollText.bulletSize >> 1), (byte) 1, (byte) 0);
      } else {
         drawTiles(border, pendingFlagB, (byte) 2, 1);
      }

      drawTiles(backdropLayer, dirMode, (byte) 5, 8);
      drawTiles(cachedOverlay, effectMode, (byte) 4, 4);
      this.needsRedraw = false;
      GameCanvas.throttled = true;
   }

    public final void handleInput() {
        // Sai se o valor de verificação não confere com a tabela.
        if (integrityToken != SplashCanvas.keyTable[6]) {
            return;
        }

        if (previousState != currentState2) {
            previousState = currentState2;
        }

        if (!GameCanvas.active) {
            return;
        }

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

        if (inFade) {
            GameCanvas.throttled = false;

            if (effectA == null) {
                needsRedraw = true;
                effectA = ScrollText.createLabelBox(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                        GameCanvas.screenHeight, (byte) (2), (byte) (2), 1, true, 1);
                if (useAltLabel) {
                    effectA.setContent(readString(0x1A7D));
                } else {
                    effectA.setContent(readString(0xC21));
                }
            }

            if (loadStep != -1) {
                if (currentState2 == 19 || currentState2 == 24) {
                    showScreen(currentState2);
                    return;
                }

                if (isStartPending) {
                    updateLevel(pendingState);
                    return;
                }

                if (isMenuOpen) {
                    advanceLoading();
                } else if (isSaving) {
                    saveState();
                    return;
                }
            }

            if (loadStep == -1 && pendingState != -1) {
                if (isNewGame) {
                    isNewGame = false;
                    dragging = true;
                    Diagram.instance.setFlag((short) 0, (byte) 117);
                }

                GameCanvas.keyCode = 0;
                showScreen(nextKey);
                introPending = isGcPending;
                pendingState = -1;
            }

            if (exitRequested) {
                inFade = false;
            } else if (maxStage != 0 && maxStage != 2) {
                return;
            }
        }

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
            if (comboState == 0) {
                ++comboState;
            } else if (comboState == 2) {
                ++comboState;
            } else if (comboState == 3) {
                ++comboState;
            } else {
                comboState = 0;
            }
        } else if (GameCanvas.keyMask == 0x80) {
            if (comboState == 1) {
                ++comboState;
            } else {
                comboState = 0;
            }
        } else if (GameCanvas.keyMask == 0x200) {
            if (comboState == 4) {
                musicPlaying = true;
            }
            comboState = 0;
        } else if (GameCanvas.keyMask != 0) {
            comboState = 0;
        }

        switch (currentState2) {
            case -1: {
                isNewGame = false;
                dragging = false;

                if (!inputLocked) {
                    boolean start = false;
                    boolean resume = false;

                    if (GameCanvas.keyCode == 97) {
                        showScreen((byte) 4);
                        activeDialog.selectItem(readString(3258));

                    } else if (GameCanvas.keyCode == -7) {
                        showScreen((byte) 4);
                        activeDialog.selectItem(readString(3258));

                    } else if (activeDialog != null && activeDialog.handleKey(GameCanvas.keyCode)) {
                        if (activeDialog.getSelectedItem().equals(readString(3098))) {
                            resume = true;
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

                        paletteData = new byte[10][3];
                        Diagram.sharedFlags = GameState.createBuffer();
                        instance.selectedIndex = 1;
                        instance.animSpeed = 1;

                        if (resume) {
                            inputLocked = true;
                            if (active) {
                                saveState();
                            }
                            break;
                        }

                        isStartPending = true;
                        pendingState = selectedIndex;
                        nextKey = 16;
                        isGcPending = false;

                        showMainMenu();

                        updateLevel(instance.selectedIndex);
                    }
                    break;
                }

                inputLocked = false;
                isStartPending = true;
                pendingState = selectedIndex;
                nextKey = 16;
                isGcPending = false;
                showMainMenu();
                instance.updateLevel(instance.selectedIndex);
                break;
            }
            case 1: {
                if (elapsedTime != -1) {
                    elapsedTime += GameState.frameElapsed;
                }

                if (finished) {
                    if (loadStep != -1) {
                        advanceLoading();
                    }

                    if (elapsedTime >= 4500L) {
                        ImageCache.releaseEntry(pendingImageA.index);
                        pendingImageA = null;

                        showScreen((byte) (2));
                    }
                }
                break;
            }
            case 2: {
                if (elapsedTime != -1) {
                    elapsedTime += GameState.frameElapsed;
                }

                if (finished) {
                    if (loadStep != -1) {
                        advanceLoading();
                    }

                    if (elapsedTime >= 4500L) {
                        if (loadStep != -1) {
                            inFade = true;
                            exitRequested = false;
                            break;
                        }

                        GameScreen screen = instance;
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

                            screen.animSpeed = screen.dataBuffer.readByte();

                            screen.paletteData = new byte[10][3];
                            for (int row = 0; row < screen.paletteData.length; row++) {
                                screen.paletteData[row][0] = screen.dataBuffer.readByte();
                                screen.paletteData[row][1] = screen.dataBuffer.readByte();
                                screen.paletteData[row][2] = screen.dataBuffer.readByte();
                            }
                            options = screen.dataBuffer.readByte();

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
                if (musicPlaying) {
                    SoundPlayer.stop();

                    showScreen((byte) 70);
                    break;
                }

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

                    if (item.equals(readString(6538))) {
                        SoundPlayer.stop();

                        instance.selectedIndex = animSpeed;
                        isStartPending = true;
                        pendingState = selectedIndex;
                        nextKey = 16;
                        isGcPending = false;

                        showMainMenu();

                        instance.updateLevel(instance.selectedIndex);
                        break;
                    }

                    if (item.equals(readString(3258))) {
                        showScreen((byte) (-1));
                        break;
                    }

                    if (item.equals(this.backLabel)) {
                        String oldLabel = this.backLabel;
                        if (SoundPlayer.active) {
                            SoundPlayer.pause();
                        } else {
                            SoundPlayer.resume();
                        }
                        refreshHelpText(); // Atualiza o nome da música.
                        activeDialog.renameItem(oldLabel, this.backLabel);
                        break;
                    }

                    if (item.equals(readString(3326))) {
                        showScreen((byte) 30);
                    }
                }
                break;

            case 5:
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
                confirmMenu.handleKey(GameCanvas.keyCode);
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7 || GameCanvas.keyCode == -6) {
                    String dialogText = null;

                    if (currentState2 != 10) {
                        dialogText = currentState2 == 7 ? readString(3252)
                                : readString(3246);
                    } else {
                        confirmMenu.releaseSprites();
                    }

                    showScreen((byte) 4);

                    if (dialogText != null) {
                        activeDialog.selectItem(dialogText);
                    }
                }
                break;
            }

            case 8:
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
                if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        active = false;
                        showScreen((byte) (5));
                    } else {
                        instance.reset();
                    }
                }
                break;

            case 11: {
                setLevelIndex((byte) (1));

                if (confirmMenu != null
                        && (GameCanvas.keyCode == 97 || confirmMenu.handleKey(GameCanvas.keyCode))) {

                    confirmMenu = null;

                    if (board.visible) {
                        showScreen((byte) 19);
                    } else {
                        showScreen((byte) 24);
                    }
                    break;
                }

                if (musicPlaying) {
                    board.finished = true;
                    board.visible = true;
                    break;
                }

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
                    if (confirmMenu == null) {
                        if (board.finished) {
                            StringBuffer text = new StringBuffer();

                            if (board.visible) {
                                text.append(ScrollText.insertNumber(readString(6554), selectedIndex));
                                text.append("\n");
                                text.append(readString(6579));
                            } else {
                                text.append(readString(3307));
                            }

                            confirmMenu = ScrollText.createBox(0,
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

                            if (confirmMenu.height < (Diagram.textBox.height + 8)) {
                                confirmMenu.setVerticalBounds(0,
                                        (Diagram.textBox.height + 8));
                            }
                            break;
                        }

                        if (board.enabled && GameCanvas.keyCode != 8) {
                            GameCanvas.keyCode = 0;
                        }

                        board.update(GameCanvas.keyCode);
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

                        refreshSelection();
                        updateHud();

                        if (bottomPanel != null) {
                            bottomPanel.advance();
                        }

                        if (!board.enabled && hudDisplay != null) {
                            hudDisplay.advance();
                        }
                        break;
                    }

                    refreshSelection();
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
                if (GameCanvas.keyCode == 97) {
                    dispose();

                    instance.showScreen((byte) 4);
                    break;
                } else if (GameCanvas.keyCode == -7) {

                    if (gameOverImage != null) {
                        ImageCache.releaseEntry(gameOverImage.index);
                        gameOverImage = null;
                    }

                    if (overlayA != null) {
                        ImageCache.releaseEntry(overlayA.index);
                        overlayA = null;
                    }

                    instance.showScreen((byte) 11);
                    break;
                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    Object item = activeDialog.getSelectedItem();

                    if (item.equals(readString(6544))) {
                        instance.showScreen((byte) 13);
                        break;
                    }

                    if (item.equals(this.backLabel)) {
                        String oldLabel = this.backLabel;
                        if (SoundPlayer.active) {
                            SoundPlayer.pause();
                        } else {
                            SoundPlayer.resume();
                        }
                        refreshHelpText(); // Atualiza o nome da música.

                        activeDialog.renameItem(oldLabel, this.backLabel);

                    } else if (item.equals(readString(3299))) {
                        instance.showScreen((byte) 14);

                    } else if (item.equals(readString(3240))) {
                        instance.showScreen((byte) 15);
                    } else {
                        if (gameOverImage != null) {
                            ImageCache.releaseEntry(gameOverImage.index);
                            gameOverImage = null;
                        }

                        if (overlayA != null) {
                            ImageCache.releaseEntry(overlayA.index);
                            overlayA = null;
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
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        dispose();

                        isStartPending = true;
                        pendingState = selectedIndex;
                        nextKey = 16;

                        showMainMenu();

                        updateLevel(instance.selectedIndex);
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
                if (GameCanvas.keyCode == 97) {
                    dispose();
                    instance.showScreen((byte) 4);
                    break;
                }

                if (!introPending && GameCanvas.keyCode == -6) {
                    instance.showScreen((byte) (17));
                    break;
                }

                if (introPending && activeDialog.handleKey(GameCanvas.keyCode)) {
                    final Object item = activeDialog.getSelectedItem();

                    if (item.equals(readString(6532))) {
                        if (gameOverImage != null) {
                            ImageCache.releaseEntry(gameOverImage.index);
                            gameOverImage = null;
                        }

                        if (overlayA != null) {
                            ImageCache.releaseEntry(overlayA.index);
                            overlayA = null;
                        }

                        if (selectedIndex != 1) {
                            showScreen((byte) 11);
                            break;
                        }

                        dragging = false;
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

                if (confirmMenu.handleKey(GameCanvas.keyCode)) {
                    introPending = true;
                    setLevelIndex((byte) 2);
                    setMode((byte) 2);
                    setLayout((byte) 2);
                }
                break;
            case 17:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) (16));
                    activeDialog.selectItem(readString(3299));
                    introPending = true;

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        dispose();

                        instance.showScreen((byte) 4);
                    } else {
                        isLooping = true;

                        showScreen((byte) (16));

                        activeDialog.selectItem(readString(3299));
                        introPending = true;
                    }
                }

                break;

            case 18:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) (16));
                    activeDialog.selectItem(readString(3240));
                    introPending = true;

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {

                        reset();

                    } else {
                        isLooping = true;

                        showScreen((byte) (16));

                        activeDialog.selectItem(readString(3240));
                        introPending = true;
                    }
                }

                break;
            case 24:
                subState |= 0x10;

            case 19: {
                boolean skipToMenu = false;

                if (!introPending) {
                    // Executa um passo do roteiro animado dos atores.
                    if (layoutTable != null && combo < layoutTable.length) {
                        boolean stepDone = true;

                        for (int entry = layoutTable[combo].length - 1; entry >= 0; --entry) {
                            if ((layoutTable[combo][entry][4] & 0x1) == 0) {
                                stepDone = false;
                                switch (layoutTable[combo][entry][0]) {
                                    case 0: {
                                        if (frameIndexes2[layoutTable[combo][entry][1]] == 0) {
                                            frameDelays[layoutTable[combo][entry][1]] = (byte) (layoutTable[combo][entry][4] >> 1 & 0x7FFF);
                                            int fromX = actors[layoutTable[combo][entry][1]].posX >> 16;
                                            int fromY = actors[layoutTable[combo][entry][1]].posY >> 16;
                                            int toX = layoutTable[combo][entry][2] >> 16;
                                            int toY = layoutTable[combo][entry][3] >> 16;
                                            frameIndexes2[layoutTable[combo][entry][1]] = computeVector(fromX, fromY, toX, toY);

                                            if (frameIndexes2[layoutTable[combo][entry][1]] == 0) {
                                                layoutTable[combo][entry][4]++;
                                            }
                                            break;
                                        }

                                        int fixedX = (frameIndexes2[layoutTable[combo][entry][1]] >> 16) << 2;
                                        int fixedY = ((short) frameIndexes2[layoutTable[combo][entry][1]]) << 2;

                                        actors[layoutTable[combo][entry][1]].posX += fixedX * frameDelays[layoutTable[combo][entry][1]];
                                        actors[layoutTable[combo][entry][1]].posY += fixedY * frameDelays[layoutTable[combo][entry][1]];

                                        int posX = actors[layoutTable[combo][entry][1]].posX >> 16;
                                        int posY = actors[layoutTable[combo][entry][1]].posY >> 16;

                                        int targetX = layoutTable[combo][entry][2] >> 16;
                                        int targetY = layoutTable[combo][entry][3] >> 16;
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
                                            layoutTable[combo][entry][4]++;

                                            frameIndexes2[layoutTable[combo][entry][1]] = 0;

                                            if ((layoutTable[combo][entry][4] >> 16 & 1) != 0) {
                                                layoutTable[combo][layoutTable[combo][entry][4] >> 17][4]--;
                                            }
                                        }

                                        break;
                                    }
                                    case 1:
                                        actors[layoutTable[combo][entry][1]].setSequence(layoutTable[combo][entry][2], layoutTable[combo][entry][3] > 0, true);
                                        layoutTable[combo][entry][4]++;
                                        break;
                                    case 2:
                                        actors[layoutTable[combo][entry][1]].mirrored = layoutTable[combo][entry][2] > 0;
                                        actors[layoutTable[combo][entry][1]].facingRight = layoutTable[combo][entry][3] > 0;
                                        layoutTable[combo][entry][4]++;
                                        break;
                                    case 3:
                                        actors[layoutTable[combo][entry][1]].release();
                                        actors[layoutTable[combo][entry][1]] = null;
                                        layoutTable[combo][entry][4]++;
                                        break;
                                    case 4:
                                        actors[layoutTable[combo][entry][1]].animated = true;
                                        actors[layoutTable[combo][entry][1]].setChild(
                                                layoutTable[combo][entry][2],
                                                new Sprite3((short) (layoutTable[combo][entry][3])));
                                        actors[layoutTable[combo][entry][1]].playChild(layoutTable[combo][entry][2], layoutTable[combo][entry][4] >> 1, true);
                                        layoutTable[combo][entry][4] = 1;
                                        break;
                                    case 5:
                                        actors[layoutTable[combo][entry][1]].removeChild(layoutTable[combo][entry][2]);
                                        layoutTable[combo][entry][4] = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        if (stepDone) {
                            ++combo;

                            if (combo >= layoutTable.length) {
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

                if (introPending) {
                    skipToMenu = false;
                    setLevelIndex((byte) 2);
                    setMode((byte) 0);
                    setLayout((byte) 2);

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
                        layoutTable = null;
                        frameDelays = null;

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
                            if (instance.selectedIndex + 1 <= 9) {
                                showScreen((byte) (23));
                            } else {
                                showScreen((byte) (116));
                            }
                        }
                    }

                } else if (!introPending && confirmMenu != null
                        && (GameCanvas.keyCode == 97
                                || GameCanvas.keyMask == 64
                                || GameCanvas.keyCode == -6)) {

                    if (GameCanvas.keyCode == -6) {
                        skipToMenu = true;
                    }

                    setLevelIndex((byte) 2);

                    introPending = true;

                } else if (!introPending && confirmMenu == null
                        && (GameCanvas.keyCode == 97
                                || GameCanvas.keyMask == 64
                                || combo >= layoutTable.length && timeLimit <= 0
                                || GameCanvas.keyCode == -6)) {

                    if (GameCanvas.keyCode == -6) {
                        skipToMenu = true;
                    }
                    // Conclui de uma vez os passos restantes do roteiro.
                    if (combo < layoutTable.length) {
                        while (combo < layoutTable.length) {
                            boolean stepDone = true;

                            for (int entry = layoutTable[combo].length - 1; entry >= 0; --entry) {
                                if ((layoutTable[combo][entry][4] & 0x1) == 0) {
                                    stepDone = false;
                                    switch (layoutTable[combo][entry][0]) {
                                        case 0: {
                                            int targetX = layoutTable[combo][entry][2];
                                            int targetY = layoutTable[combo][entry][3];

                                            actors[layoutTable[combo][entry][1]].posX = targetX;
                                            actors[layoutTable[combo][entry][1]].posY = targetY;

                                            layoutTable[combo][entry][4]++;

                                            frameIndexes2[layoutTable[combo][entry][1]] = 0;

                                            if ((layoutTable[combo][entry][4] >> 16 & 1) != 0) {
                                                layoutTable[combo][layoutTable[combo][entry][4] >> 17][4]--;
                                            }

                                            break;
                                        }
                                        case 1:
                                            actors[layoutTable[combo][entry][1]].setSequence(layoutTable[combo][entry][2], layoutTable[combo][entry][3] > 0, true);
                                            layoutTable[combo][entry][4]++;
                                            break;
                                        case 2:
                                            actors[layoutTable[combo][entry][1]].mirrored = layoutTable[combo][entry][2] > 0;
                                            actors[layoutTable[combo][entry][1]].facingRight = layoutTable[combo][entry][3] > 0;
                                            layoutTable[combo][entry][4]++;
                                            break;
                                        case 3:
                                            actors[layoutTable[combo][entry][1]].release();
                                            actors[layoutTable[combo][entry][1]] = null;
                                            layoutTable[combo][entry][4]++;
                                            break;
                                        case 4:
                                            actors[layoutTable[combo][entry][1]].animated = true;
                                            actors[layoutTable[combo][entry][1]].setChild(
                                                    layoutTable[combo][entry][2],
                                                    new Sprite3((short) (layoutTable[combo][entry][3])));

                                            actors[layoutTable[combo][entry][1]].playChild(layoutTable[combo][entry][2], layoutTable[combo][entry][4] >> 1, true);
                                            layoutTable[combo][entry][4] = 1;
                                            break;
                                        case 5:
                                            actors[layoutTable[combo][entry][1]].removeChild(layoutTable[combo][entry][2]);
                                            layoutTable[combo][entry][4] = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            if (stepDone) {
                                combo++;
                            }
                        }
                    }

                    timeLimit = 3000;

                    final int margin = 30 * GameCanvas.screenWidth / 176;

                    confirmMenu = ScrollText.createBox(
                            0,
                            2,
                            margin,
                            margin >> 2,
                            GameCanvas.screenWidth - (margin << 1),
                            GameCanvas.screenHeight,
                            true,
                            false,
                            true,
                            ScrollText.insertText(ScrollText.insertNumber(readString(6597), selectedIndex),
                                    hasExtraOption ? readString(6615) : readString(6621)),
                            "",
                            (byte) 0,
                            (byte) 2,
                            false,
                            false
                            );

                    String gradeText = null;
                    switch (difficulty) {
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

                    hintDialog = ScrollText.createBox(
                            0,
                            2,
                            margin,
                            (margin >> 3) + confirmMenu.bottom,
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
                    setMode((byte) 0);
                    setLayout((byte) 2);
                    setLevelIndex((byte) 2);
                    introPending = true;
                    showScreen((byte) 21);
                }

                if (GameCanvas.keyCode != 8 && GameCanvas.keyCode != 0 && hintDialog != null) {
                    hintDialog.handleKey(GameCanvas.keyCode);
                }
                break;
            }
            case 20:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    pendingRetry = true;

                    if (hasExtraOption) {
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
                        layoutTable = null;
                        frameDelays = null;

                        isStartPending = true;
                        pendingState = selectedIndex;
                        nextKey = 16;

                        showMainMenu();

                        updateLevel(instance.selectedIndex);
                    } else {
                        pendingRetry = true;

                        if (hasExtraOption) {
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

                    pendingRetry = true;

                    if (hasExtraOption) {
                        showScreen((byte) (19));
                    } else {
                        showScreen((byte) (24));
                    }

                    activeDialog.selectItem(readString(3299));
                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        subState |= 2;

                        if (hasExtraOption) {
                            showScreen((byte) (23));
                        } else {
                            releaseStatusScreen();
                            showScreen((byte) 4);
                        }
                    } else {
                        pendingRetry = true;

                        if (hasExtraOption) {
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

                    pendingRetry = true;

                    if (hasExtraOption) {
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
                        pendingRetry = true;

                        if (hasExtraOption) {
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

                if (!skipUpdate) {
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
                        layoutTable = null;
                        frameDelays = null;

                        showScreen((byte) 4);

                    } else if (activeDialog == null || activeDialog.handleKey(GameCanvas.keyCode)) {
                        if (activeDialog != null && activeDialog.getSelectedItem().equals(readString(3098))) {
                            SoundPlayer.stop();

                            if (instance.selectedIndex + 1 <= 9) {
                                instance.animSpeed = (byte) (instance.selectedIndex + 1);
                            } else {
                                if (selectedIndex == 9 && ((options & 0x1) == 0)) {
                                    options |= 0x1;
                                }

                                instance.animSpeed = 1;
                            }

                            releaseStatusScreen();

                            active = true;
                            isSaving = false;

                            saveState();
                        } else {
                            releaseStatusScreen();

                            skipUpdate = true;
                        }
                    }
                    break;
                }

                switch (subState & 0xF) {
                    case 0:
                        if (instance.selectedIndex + 1 <= 9) {
                            instance.selectedIndex++;

                            // Lê o modo e a fase do próximo nível.
                            ((DataBuffer) logoSprite.data).seek((selectedIndex - 1) << 1);
                            if ((maxStage = ((DataBuffer) logoSprite.data).readByte()) == 3 || maxStage == 4) {
                                maxStage = -1;
                            }

                            boolean startMode;
                            if (maxStage != -1) {
                                difficulty2 = 1;
                                ((DataBuffer) logoSprite.data).seek(((selectedIndex - 1) << 1) + 1);
                                minStage = ((DataBuffer) logoSprite.data).readByte();
                                startMode = true;
                            } else {
                                startMode = false;
                            }

                            if (startMode) {
                                showScreen((byte) (32));
                                break;
                            }

                            isStartPending = true;
                            pendingState = selectedIndex;
                            nextKey = 16;

                            showMainMenu();

                            instance.updateLevel(instance.selectedIndex);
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
                skipUpdate = false;
                break;

            case 25: {
                if (GameCanvas.keyCode == -6) {
                    showScreen((byte) (118));
                    break;
                }

                if (GameCanvas.keyCode == 97) {
                    ImageCache.releaseEntry(hudImage.index);
                    hudImage = null;

                    showScreen((byte) 16);
                    introPending = true;
                    break;
                }

                if (GameCanvas.keyCode != -7 && !confirmMenu.handleKey(GameCanvas.keyCode)) {
                    if (confirmMenu.isAtBottom()) {
                        setLevelIndex((byte) (1));
                        break;
                    }
                    setLevelIndex((byte) (0));
                    break;
                }

                ImageCache.releaseEntry(hudImage.index);
                hudImage = null;
                showScreen((byte) (26));
                break;
            }
            case 26: {
                boolean finished = false;
                if (GameCanvas.keyCode == 97) {
                    dispose();
                    dialogD = ImageCache.releaseEntry(dialogD.index);
                    cursorOn = ImageCache.releaseEntry(cursorOn.index);
                    buttonImage = ImageCache.releaseEntry(buttonImage.index);
                    cursorImage = ImageCache.releaseEntry(cursorImage.index);

                    isStartPending = true;
                    pendingState = selectedIndex;
                    nextKey = 16;
                    isGcPending = true;

                    showMainMenu();

                    updateLevel(instance.selectedIndex);
                } else if (confirmMenu.handleKey(GameCanvas.keyCode)) {
                    moveDir++;
                    finished = moveDir >= cellRows.length;
                    if (!finished) {
                        flagC = cellRows[moveDir][0] == 1;
                        confirmMenu.setText(readString(cellRows[moveDir][1]));
                        optionsMenu.setText(readString(cellRows[moveDir][2]));
                    }
                }

                if (GameCanvas.keyCode == -6) {
                    showScreen((byte) (119));
                }

                if (!finished && GameCanvas.keyCode != -7) {
                    break;
                }

                cellRows = null;

                ImageCache.releaseEntry(dialogD.index);
                dialogD = null;
                ImageCache.releaseEntry(cursorOn.index);
                cursorOn = null;
                ImageCache.releaseEntry(buttonImage.index);
                buttonImage = null;
                ImageCache.releaseEntry(cursorImage.index);
                cursorImage = null;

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
                        maxStage = 2;
                        showScreen((byte) (32));
                    } else if (item.equals(readString(3543))) {
                        maxStage = 0;
                        showScreen((byte) (32));
                    }

                    if (gameOverImage != null) {
                        ImageCache.releaseEntry(gameOverImage.index);
                        gameOverImage = null;
                    }
                    if (overlayA != null) {
                        ImageCache.releaseEntry(overlayA.index);
                        overlayA = null;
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
                            confirmLayer = ImageCache.releaseEntry(confirmLayer.index);
                            showScreen((byte) 51);
                            break;
                        }
                        if (item.equals(readString(3246))) {
                            confirmLayer = ImageCache.releaseEntry(confirmLayer.index);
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

                if (difficulty2 == 0) {
                    closeMode(maxStage);
                    showScreen((byte) 30);
                    switch (maxStage) {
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
                    if (difficulty2 == 1) {
                        closeMode(maxStage);
                        needsRedraw = true;
                        isStartPending = true;
                        pendingState = selectedIndex;
                        nextKey = 16;
                        showMainMenu();
                        instance.updateLevel(instance.selectedIndex);
                        break;
                    }

                    closeMode(maxStage);
                    hudDisplay = null;
                    bottomPanel = null;
                    refreshSelection();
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
                        confirmLayer = ImageCache.releaseEntry(confirmLayer.index);
                        if (difficulty2 == 1) {
                            closeMode(maxStage);
                            isStartPending = true;
                            pendingState = selectedIndex;
                            nextKey = 16;
                            showMainMenu();
                            instance.updateLevel(instance.selectedIndex);
                            break;
                        }

                        closeMode(maxStage);
                        hudDisplay = null;
                        bottomPanel = null;
                        refreshSelection();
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
                        closeMode(maxStage);
                        showScreen((byte) 30);
                        switch (maxStage) {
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
                    if (difficulty2 == 0) {
                        showScreen((byte) 32);
                    } else if (difficulty2 == 1 || difficulty2 == 2) {
                        showScreen((byte) 4);
                    }
                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    Object item = activeDialog.getSelectedItem();

                    if (item.equals(readString(3280))) {
                        debugMode = true;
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
                    } else if (item.equals(this.backLabel)) {
                        String oldLabel = this.backLabel;
                        if (SoundPlayer.active) {
                            SoundPlayer.pause();
                        } else {
                            SoundPlayer.resume();
                        }
                        refreshHelpText(); // Atualiza o nome da música.
                        activeDialog.renameItem(oldLabel, this.backLabel);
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
                        closeMode(maxStage);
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
                        if (difficulty2 == 1) {
                            closeMode(maxStage);
                            isStartPending = true;
                            pendingState = selectedIndex;
                            nextKey = 16;
                            showMainMenu();
                            updateLevel(selectedIndex);
                            break;
                        }

                        closeMode(maxStage);
                        hudDisplay = null;
                        bottomPanel = null;
                        refreshSelection();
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
                        closeMode(maxStage);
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
                if (GameCanvas.keyCode != 97 && !musicPlaying) {
                    if (GameCanvas.keyCode == -6) {
                        if (currentState2 == 45) {
                            showScreen((byte) 117);
                        } else {
                            difficulty3 = 0;
                            showScreen((byte) 49);
                        }
                    } else if (GameCanvas.keyCode == -7) {
                        if (currentState2 == 47) {
                            showScreen((byte) 48);
                        } else if (currentState2 == 42) {
                            showScreen((byte) 43);
                        } else if (currentState2 == 45) {
                            showScreen((byte) 46);
                        }
                    }
                } else {
                    difficulty3 = 0;
                }

                if (difficulty3 == 0) {
                    if (bottomGauge != null) {
                        bottomGauge.releaseResources();
                        bottomGauge = null;
                    }
                    if (menuB != null) {
                        menuB.release();
                        menuB = null;
                    }

                    if (currentState2 == 45) {
                        showScreen((byte) 32);
                        activeDialog.selectItem(readString(3246));
                        break;
                    }

                    if (currentState2 != 42 && GameCanvas.keyCode != 97) {
                        if (currentState2 == 47 && difficulty2 == 0) {
                            showScreen((byte) 52);
                            break;
                        }
                        if (currentState2 == 47) {
                            showScreen((byte) 53);
                        }
                        break;
                    }

                    showScreen((byte) 37);
                    activeDialog.selectItem(readString(3246));
                    break;
                }

                if (levelName != null && debugMode) {
                    int hintY = levelGroup == 1 ? GameCanvas.screenHeight - (GraphicsUtil.getFontHeight() >> 1)
                            : levelGroup == 0 ? GraphicsUtil.getFontHeight() >> 1 : GameCanvas.screenHeight >> 1;
                    confirmMenu = ScrollText.createDialog(0, 2, GameCanvas.screenWidth >> 1, hintY,
                            GameCanvas.screenWidth - 32, GameCanvas.screenHeight, levelName, "", levelGroup);
                    debugMode = false;
                }

                if (difficulty3 != 0 && bgOffset != -1) {
                    if ((bgOffset & GameCanvas.keyMask) != 0) {
                        instance.confirmMenu = null;
                        levelName = null;
                        cursorCoords[0] = -1;
                        cursorCoords[1] = -1;
                        bgOffset = 0;
                    } else {
                        if (GameCanvas.keyCode != 8 && GameCanvas.keyCode != 97 && confirmMenu != null
                                && GameCanvas.keyMask != 0) {
                            confirmMenu.handleKey(GameCanvas.keyCode);
                        }
                        GameCanvas.keyMask = 0;
                    }
                }

                if (maxStage == 2) {
                    bottomGauge.updateFrame();
                }
                if (maxStage == 0) {
                    menuB.tick();
                }
                break;
            case 43:
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7) {
                    if (activeDialog.handleKey(GameCanvas.keyCode)) {
                        if (activeDialog.getSelectedItem().equals(readString(3098))) {
                            difficulty3 = 0;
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
                            difficulty3 = 0;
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
                            difficulty3 = 0;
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
                        closeMode(maxStage);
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
                    if (maxStage == 0) {
                        if (activeMenu == 51 && loadStep < 8) {
                            if (loadStep == 0) {
                                difficulty3 = 0;
                            }
                            if (effectLayer != null && loadStep >= 7) {
                                loadStep++;
                                if (effectLayer.applyFlags(true)) {
                                    difficulty3 = 1;
                                }
                                break;
                            }
                            if (loadStep == 0) {
                                effectLayer = new BattleScreen();
                            }
                            effectLayer.loadStep();
                            break;
                        }
                        if ((loadStep == 0 || loadStep == 8) && loadStep < 8) {
                            difficulty3 = 1;
                        }
                        if (difficulty3 != 0) {
                            if (menuB == null || loadStep % 8 < 7) {
                                if (loadStep % 8 == 0) {
                                    menuB = new BattleScreen();
                                }
                                menuB.loadStep();
                                break;
                            }
                            if (activeMenu != 51) {
                                menuB.applyFlags(false);
                            }
                        }
                    }
                    if (maxStage == 2) {
                        if (activeMenu == 51 && loadStep < 12 && invert) {
                            difficulty3 = 0;
                            if (loadStep == 0) {
                                difficulty3 = 0;
                            }
                            if (itemPanel != null && loadStep >= 8) {
                                if (loadStep < 11) {
                                    itemPanel.runInitStep();
                                    break;
                                }
                                if (GameLevel.applyFlag(true)) {
                                    difficulty3 = 31;
                                }
                                loadStep++;
                                break;
                            }
                            if (loadStep == 0) {
                                itemPanel = new GameLevel();
                            }
                            itemPanel.runSetupStep();
                            break;
                        }
                        if (loadStep == 0 || loadStep == 12) {
                            loadStep = 0;
                            invert = false;
                            if (activeMenu == 41 || activeMenu == 44) {
                                difficulty3 = 31;
                            }
                        }
                        if (difficulty3 != 0) {
                            if (bottomGauge == null || loadStep < 8) {
                                if (loadStep == 0) {
                                    bottomGauge = new GameLevel();
                                }
                                bottomGauge.runSetupStep();
                                break;
                            }
                            if (loadStep < 11) {
                                bottomGauge.runInitStep();
                                break;
                            }
                            if (activeMenu != 51) {
                                GameLevel.applyFlag(false);
                            }
                        }
                    }
                    activeDialog = null;
                    currentState2 = previousState2;
                    resetState();
                    break;
                }
                if (difficulty3 != 0) {
                    showScreen((byte) 47);
                    break;
                }
                if (difficulty2 != 0) {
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
                    if (confirmMenu.handleKey(GameCanvas.keyCode)) {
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
                if (musicPlaying) {
                    actionTimer = 2;
                } else {
                    if (maxStage == 2) {
                        itemPanel.updateFrame();
                    }
                    if (maxStage == 0) {
                        effectLayer.tick();
                    }
                }
                if (actionTimer == 1) {
                    showScreen((byte) 55);
                    break;
                }
                if (actionTimer == 2) {
                    showScreen((byte) 54);
                }
                break;
            case 54:
                if (GameCanvas.keyCode == -6) {
                    showScreen((byte) 59);
                    break;
                }
                if (!confirmMenu.handleKey(GameCanvas.keyCode) && GameCanvas.keyCode != 97) {
                    break;
                }
                if (difficulty2 == 0) {
                    showScreen((byte) 61);
                    break;
                }
                showScreen((byte) 56);
                break;
            case 55:
                if (!confirmMenu.handleKey(GameCanvas.keyCode) && GameCanvas.keyCode != -7 && GameCanvas.keyCode != 97) {
                    break;
                }
                showScreen((byte) 61);
                break;
            case 56: {
                boolean failed = actionTimer != 1;
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7) {
                    if (activeDialog.handleKey(GameCanvas.keyCode)) {
                        Object item = activeDialog.getSelectedItem();

                        if (item.equals(readString(6538))) {
                            minStage++;
                            if (maxStage == 2) {
                                if (minStage < 16) {
                                    ((DataBuffer) logoSprite.data).seek(251 + (minStage << 3) + 4);
                                    if (((DataBuffer) logoSprite.data).readByte() <= 1) {
                                        closeMode(maxStage);
                                    }
                                    showScreen((byte) 51);
                                } else {
                                    closeMode(maxStage);
                                    showScreen((byte) 30);
                                }
                            }
                            if (maxStage == 0) {
                                if (minStage < 15) {
                                    closeMode(maxStage);
                                    showScreen((byte) 51);
                                    break;
                                }
                                closeMode(maxStage);
                                showScreen((byte) 30);
                            }
                            break;
                        }
                        if (item.equals(readString(6544))) {
                            showScreen((byte) 58);
                            break;
                        }
                        if (item.equals(readString(3286))) {
                            closeMode(maxStage);
                            isStartPending = true;
                            pendingState = selectedIndex;
                            nextKey = 16;
                            isNewGame = failed;
                            showMainMenu();
                            instance.updateLevel(instance.selectedIndex);
                            break;
                        }
                        if (item.equals(readString(3444))) {
                            if (failed) {
                                int side = levelTier != 0 ? 1 : 0;
                                board.counters[side] += Step.miniGameBonus;
                                difficulty = (byte) -board.counters[side];
                                if (difficulty < 0) {
                                    difficulty = 0;
                                    board.counters[side] = 0;
                                    dragging = true;
                                    Diagram.instance.setFlag((short) 0, (byte) 117);
                                    cursorPos = cellWidth * difficulty << 16;
                                } else if (difficulty > maxCounter) {
                                    difficulty = maxCounter;
                                    board.counters[side] = -maxCounter;
                                    cursorPos = cellWidth * difficulty << 16;
                                }
                            }
                            closeMode(maxStage);
                            hudDisplay = null;
                            bottomPanel = null;
                            animFrame = 0;
                            flipped = false;
                            isLocked = false;
                            refreshSelection();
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
                if (difficulty2 == 0) {
                    closeMode(maxStage);
                    showScreen((byte) 30);
                    break;
                }
                if (difficulty2 == 1) {
                    closeMode(maxStage);
                    isStartPending = true;
                    pendingState = selectedIndex;
                    showMainMenu();
                    isStartPending = true;
                    pendingState = selectedIndex;
                    nextKey = 16;
                    isNewGame = failed;
                    showMainMenu();
                    updateLevel(instance.selectedIndex);
                    break;
                }
                if (failed) {
                    int side = levelTier != 0 ? 1 : 0;
                    board.counters[side] += Step.miniGameBonus;
                    difficulty = (byte) -board.counters[side];
                    if (difficulty < 0) {
                        difficulty = 0;
                        board.counters[side] = 0;
                        dragging = true;
                        Diagram.instance.setFlag((short) 0, (byte) 117);
                        cursorPos = cellWidth * difficulty << 16;
                    } else if (difficulty > maxCounter) {
                        difficulty = maxCounter;
                        board.counters[side] = -maxCounter;
                        cursorPos = cellWidth * difficulty << 16;
                    }
                }
                closeMode(maxStage);
                hudDisplay = null;
                bottomPanel = null;
                animFrame = 0;
                flipped = false;
                isLocked = false;
                refreshSelection();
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
                        if (maxStage == 2) {
                            ((DataBuffer) logoSprite.data).seek(251 + (minStage << 3) + 4);
                            byte repeatCount;
                            if ((repeatCount = ((DataBuffer) logoSprite.data).readByte()) > 1) {
                                minStage -= repeatCount - 1;
                            }
                        }
                        closeMode(maxStage);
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
                        closeMode(maxStage);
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
                        if (item.equals(this.footerText)) {
                            String oldLabel = this.footerText;
                            options ^= 1;
                            refreshHintText();
                            activeDialog.renameItem(oldLabel, this.footerText);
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
                    instance.selectedIndex = (byte) (activeDialog.currentLine + 1);
                    isStartPending = true;
                    pendingState = selectedIndex;
                    nextKey = 16;
                    showMainMenu();
                    updateLevel(instance.selectedIndex);
                }
                break;
            case 72:
                if (confirmMenu != null && confirmMenu.handleKey(GameCanvas.keyCode)) {
                    showScreen((byte) 70);
                    activeDialog.selectItem(readString(3428));
                }
                break;
            case 77:
                if (confirmMenu != null && confirmMenu.handleKey(GameCanvas.keyCode)) {
                    showScreen((byte) 70);
                    activeDialog.selectItem(readString(3438));
                }
                break;
            case 73:
                if (GameCanvas.keyCode != -7 && !confirmMenu.handleKey(GameCanvas.keyCode)) {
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
                    SoundPlayer.play((short) itemIds[activeDialog.currentLine], false);
                }
                break;
            case 75:
                if (musicPlaying) {
                    showScreen((byte) 70);
                    activeDialog.selectItem(readString(3366));
                    break;
                }
                if (GameCanvas.lastKey != 0) {
                    needsRedraw = true;
                    confirmMenu = ScrollText.createLabel(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                            GameCanvas.screenHeight, (byte) 2, (byte) 2,
                            new StringBuffer().append("*3-1-3-3-7 to escape*\n\n").append(GameCanvas.lastKey).toString(),
                            true, 1);
                }
                break;
            case 78:
                if (elapsedTime != -1) {
                    elapsedTime += GameState.frameElapsed;
                }
                if (finished) {
                    if (loadStep != -1) {
                        advanceLoading();
                    }
                    if (elapsedTime >= 4500L) {
                        ImageCache.releaseEntry(pendingImageA.index);
                        pendingImageA = null;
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
                if (finished && elapsedTime >= 1000L) {
                    ImageCache.releaseEntry(pendingImageA.index);
                    pendingImageA = null;
                    showScreen((byte) 114);
                }
                break;
            case 114:
                if (elapsedTime != -1) {
                    elapsedTime += GameState.frameElapsed;
                }
                if (finished && elapsedTime >= 3000) {
                    ImageCache.releaseEntry(pendingImageA.index);
                    pendingImageA = null;
                    showScreen((byte) 78);
                }
                break;
            case 115:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 54);

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        closeMode(maxStage);
                        instance.showScreen((byte) 4);
                    } else {
                        showScreen((byte) 54);
                    }
                }
                break;
            case 116:
                inTransition = true;
                active = true;
                if (GameCanvas.keyCode == 97) {
                    introPending = true;
                    showScreen((byte) 23);
                    break;
                }
                if (GameCanvas.keyCode == -6) {
                    introPending = true;
                    previousState2 = 116;
                    if (selectedIndex == 9 && (options & 1) != 0) {
                        options ^= 1;
                    }
                    showScreen((byte) 21);
                    break;
                }
                if (confirmMenu.handleKey(GameCanvas.keyCode)) {
                    introPending = true;
                    showScreen((byte) 23);
                }
                break;
            case 117:
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7) {
                    if (activeDialog.handleKey(GameCanvas.keyCode)) {
                        if (activeDialog.getSelectedItem().equals(readString(3098))) {
                            difficulty3 = 0;
                            instance.showScreen((byte) 4);
                        } else {
                            showScreen((byte) 45);
                        }
                    }
                } else {
                    showScreen((byte) 45);
                }
                if (difficulty3 == 0) {
                    if (bottomGauge != null) {
                        bottomGauge.releaseResources();
                        bottomGauge = null;
                    }
                    if (menuB != null) {
                        menuB.release();
                        menuB = null;
                    }
                }
                break;
            case 118:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 25);

                } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                    if (activeDialog.getSelectedItem().equals(readString(3098))) {
                        ImageCache.releaseEntry(hudImage.index);
                        hudImage = null;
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
                        cellRows = null;
                        ImageCache.releaseEntry(dialogD.index);
                        dialogD = null;
                        ImageCache.releaseEntry(cursorOn.index);
                        cursorOn = null;
                        ImageCache.releaseEntry(buttonImage.index);
                        buttonImage = null;
                        ImageCache.releaseEntry(cursorImage.index);
                        cursorImage = null;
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
        musicPlaying = false;

        if (currentState2 != 53) {
            GameCanvas.keyMask = 0;
        }
    }

	// Rebuilds the marker sprites of page 1 or 11 for the current state; other pages replay their frame
	public final void updateCell(int index) {
		if (cellGuard == SplashCanvas.keyTable[7]) {
			if (board != null && board.portraits != null && board.portraits[index] != null) {
				if (index == 1) {
					this.flagA = false;
					switch (this.currentState) {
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
					this.flagA = true;
					switch (this.currentState) {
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

	public final void refreshSelection() {
		if (integrityToken == SplashCanvas.keyTable[6]) {
			int activeIndex = this.flagA ? 11 : 1;
			int otherIndex = this.flagA ? 1 : 11;
			if (board != null && board.portraits != null && board.portraits[activeIndex] != null) {
				boolean released = false;
				this.lastKey = this.currentState;
				this.currentState = (byte) (this.levelTier == 0 ? -board.counters[0] / this.gameMode : -board.counters[0]);
				if (board.portraits[otherIndex] != null) {
					board.portraits[otherIndex].release();
					board.portraits[otherIndex] = null;
					released = true;
				}

				if (released || this.currentState != this.lastKey) {
					switch (this.currentState) {
						case 0:
							if (board.portraits[activeIndex] == null) {
								cellTypes[activeIndex] = 139;
								board.slotStates[activeIndex][1] = 0;
								frameIndexes[1] = 3081;
								frameIndexes[11] = 3081;
							} else if (board.portraits[activeIndex].def.id != 3081) {
								cellTypes[activeIndex] = 139;
								board.slotStates[activeIndex][1] = 0;
								board.createPortrait((short) activeIndex, (short) 3081);
								frameIndexes[1] = 3081;
								frameIndexes[11] = 3081;
							}
							break;
						case 5:
							if (board.portraits[activeIndex] == null) {
								cellTypes[activeIndex] = 165;
								board.slotStates[activeIndex][1] = 0;
								frameIndexes[1] = 2110;
								frameIndexes[11] = 2110;
							} else if (board.portraits[activeIndex].def.id != 2110) {
								cellTypes[activeIndex] = 165;
								board.slotStates[activeIndex][1] = 0;
								board.createPortrait((short) activeIndex, (short) 2110);
								frameIndexes[1] = 2110;
								frameIndexes[11] = 2110;
							}
							break;
						default:
							if (board.portraits[activeIndex] == null) {
								cellTypes[activeIndex] = 139;
								board.slotStates[activeIndex][1] = 0;
								frameIndexes[1] = 3082;
								frameIndexes[11] = 3082;
							} else if (board.portraits[activeIndex].def.id != 3082) {
								cellTypes[activeIndex] = 139;
								board.slotStates[activeIndex][1] = 0;
								board.createPortrait((short) activeIndex, (short) 3082);
								frameIndexes[1] = 3082;
								frameIndexes[11] = 3082;
							}
							break;
					}

					this.updateCell(activeIndex);
					board.portraits[activeIndex].advance();
				}

			}
		}
	}

	private void closeMode(byte kind) {
		if (backgroundGuard == SplashCanvas.keyTable[5]) {
			this.actionTimer = 0;
			if (kind == 2 && this.itemPanel != null) {
				this.itemPanel.releaseResources();
				this.itemPanel = null;
			}

			if (kind == 0 && this.effectLayer != null) {
				this.effectLayer.release();
				this.effectLayer = null;
			}

		}
	}

	public static void startLevel(String name, short offset, byte group, byte difficulty, boolean alternate) {
		if (keyTableE == SplashCanvas.keyTable[4]) {
			levelName = name;
			bgOffset = offset;
			levelGroup = group;
			debugMode = true;
			instance.confirmMenu = null;
			difficulty3 = difficulty;
			cursorCoords[0] = -1;
			cursorCoords[1] = -1;
			if (instance.currentState2 != 49) {
				setLevelIndex(alternate ? (byte) 1 : (byte) 0);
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

	public static void drawBackground(int band, int top, int bottom) {
		if (backgroundGuard == SplashCanvas.keyTable[5]) {
			if (cachedBackground == null) {
				cachedBackground = ImageCache.findEntry((short) 21);
				if (cachedBackground == null) {
					int[] pixels = new int[128 * 32];

					for (int row = 0; row < 64; row += 4) {
						for (int column = 0; column < 128; ++column) {
							pixels[column + (row << 5)] = 8 + (row << 2) << 24;
							pixels[column + 2048 + (row << 5)] = 8 + (row << 2) << 24 | 0xffffff;
						}
					}

					Image image = Image.createRGBImage(pixels, 32, 127, true);
					cachedBackground = ImageCache.putOffsetEntry(image, (short) 21);
				} else {
					ImageCache.putOffsetEntry((Object) null, (short) 21);
				}
			}

			int width = ((Image) cachedBackground.data).getWidth();

			for (; top < bottom; top += 4) {
				for (int x = 0; x < GameCanvas.screenWidth; x += width) {
					GraphicsUtil.drawHandleRegion(cachedBackground, 0, band << 2, width, 4, 0, x, top);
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
		DataBuffer strings = (DataBuffer) dialogSprite.data;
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
	private void setMode(byte mode) {
		if (dirMode != mode) {
			dirMode = mode;
			needsRedraw = true;
		}
	}

	// Left soft key icon (0 = none)
	private void setLayout(byte layout) {
		if (effectMode != layout) {
			effectMode = layout;
			needsRedraw = true;
		}
	}

	// Centre soft key icon (0 = none, 3 = the blinking "more" bullet)
	public static void setLevelIndex(byte index) {
		if (pendingFlagB != index) {
			pendingFlagB = index;
			instance.needsRedraw = true;
		}
	}

	public static byte getLevelIndex() {
		return pendingFlagB;
	}

	// Yes/No menu under the prompt; Yes is preselected only when yesSelected
	private ScrollText createButton(String prompt, boolean yesSelected, int y, byte align) {
		return ScrollText.createMenu(0, 1, -1, -1, align, (byte) 0, y, GameCanvas.screenHeight, prompt, yesSelected ? 0 : 1, new String[] {readString(3098), readString(3101)}, false);
	}

	// Writes the bzsave record in the loading window: the first call opens the window, the next one writes
	public final void saveState() {
		if (!active) {
			return;
		}
		if (!isSaving) {
			isSaving = true;
			useAltLabel = true;
			showMainMenu();
			return;
		}
		dataBuffer.seek(0);
		dataBuffer.writeByte(animSpeed);
		for (int row = 0; row < paletteData.length; row++) {
			dataBuffer.writeByte(paletteData[row][0]);
			dataBuffer.writeByte(paletteData[row][1]);
			dataBuffer.writeByte(paletteData[row][2]);
		}
		dataBuffer.writeByte(options);
		dataBuffer.writeBytes(Diagram.sharedFlags, Diagram.sharedFlags.length);
		dataBuffer.writeChecksum();
		dataBuffer.saveToStore("bzsave");
		isSaving = false;
		useAltLabel = false;
		resetState();
		if (currentState2 == 23) {
			skipUpdate = true;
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
			ImageCache.releaseEntry(cursorSprite.index);
			cursorSprite = null;
			ImageCache.releaseEntry(backgroundSet.index);
			backgroundSet = null;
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
		layoutTable = null;
		frameDelays = null;
	}

	// Grade name, 0 (best) to 5
	private String getLabel(int grade) {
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
	private void paintSplash(Graphics gfx) {
		if (gameOverImage == null) {
			gameOverImage = ImageCache.loadEntry((short) 2062, 1);
		}
		if (overlayA == null) {
			overlayA = ImageCache.loadEntry((short) 2061, 1);
		}
		int[] color = new int[1];
		((Image) gameOverImage.data).getRGB(color, 0, 1, 0, 0, 1, 1);
		gfx.setColor(color[0] & 0xffffff);
		gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GraphicsUtil.drawHandle(gameOverImage, GameCanvas.screenWidth - ((Image) gameOverImage.data).getWidth() >> 1, GameCanvas.screenHeight - ((Image) gameOverImage.data).getHeight() >> 1);
		GraphicsUtil.drawHandle(overlayA, GameCanvas.screenWidth - ((Image) overlayA.data).getWidth() >> 1, 0);
	}

	// Soft key icon: frame (1..frames) of the vertical strip, at the bottom left (4), right (8) or centre (1)
	private static void drawTiles(Slot2 strip, byte frame, byte frames, int anchor) {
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
	private void updateLevel(byte level) {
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
				Diagram.textBox = new ScrollText((byte) 0, 0, -1, (byte) 1, 2, GameCanvas.screenHeight - frameCount - 2, GameCanvas.screenWidth - 4, ScrollText.measureHeight(lineHeight, 3, 5, 5, 0));
				Diagram.textBox.setHorizontalPadding(5, 5);
				Diagram.textBox.setVerticalPadding(5, 5);
				Diagram.textBox.setSolidFrame();
				Diagram.menu = new ScrollText((byte) 1, 0, -1, (byte) 1, 2, GameCanvas.screenHeight - frameCount - 2, GameCanvas.screenWidth - 4, ScrollText.measureHeight(lineHeight, 4, 5, 5, 0));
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
			maxCounter = 5;
			gameMode = 1;
			levelTier = 0;
			difficulty = 0;
			autoAdvance = false;
			dismissable = false;
			dirtyFlag = false;
			dragging = false;
			blinking = false;
			animFrame = 0;
			barSprite = ImageCache.loadEntry((short) 2074, 1);
			arrowSprite = ImageCache.loadEntry((short) 2075, 1);
			cursorSprite = ImageCache.loadEntry((short) 2076, 1);
			backgroundSet = ImageCache.loadEntry((short) 2077, 1);
			barHeight = ((Image) barSprite.data).getHeight();
			barY = 4;
			barLeft = ((Image) backgroundSet.data).getWidth();
			cellWidth = (GameCanvas.screenWidth - (barLeft << 1)) / maxCounter;
			barX = barLeft + cellWidth * maxCounter;
			autoAdvance2 = barX + (-1 * (cellWidth * maxCounter) - (((Image) backgroundSet.data).getWidth() >> 1));
			iconY = barY + (barHeight - ((Image) backgroundSet.data).getHeight() >> 1);
			baseY = barY + (barHeight >> 1);
			cursorPos = cellWidth * difficulty << 16;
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
			isStartPending = false;
			resetState();
		}
	}

	// Per tick in play: the score bar follows the level's counter; the end icon blinks after a bonus
	private void updateHud() {
		int value = -board.counters[levelTier != 0 ? 1 : 0];
		if (value < 0) {
			value = 0;
		} else if (value > maxCounter) {
			value = maxCounter;
		}
		difficulty = (byte) value;
		int target = cellWidth * difficulty << 16;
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
		if (dragging) {
			animFrame += GameState.frameElapsed;
			blinking = (animFrame & 256) != 0;
			if (animFrame >= 2048) {
				dragging = false;
				blinking = false;
				animFrame = 0;
			}
		}
	}
}
