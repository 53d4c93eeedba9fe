import javax.microedition.lcdui.Image;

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
		Sprite2.mirrorDefault = true;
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
			if(board == null || board.pages == null) {
				Diagram.loadSharedData();
				++loadStep;
			}
			break;
		case 1:
			ScrollText.initResources();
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
			this.effectA = ScrollText.createWindow(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte)2, (byte)2, 1, true, 1);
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
}
