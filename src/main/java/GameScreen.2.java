import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class GameScreen {

	public static GameScreen instance;
	private boolean dirty = false;
	
	public static int frameCount;
	
	private static byte dirMode;
	private static byte pendingFlagB;
	private static Slot2 cachedOverlay;

	private static byte effectMode;
	public static int scrollOffset;
	public static short[] frameIndexes;
	private static short[] frameTable;
	public static short[] cellTypes;
	private byte selectedIndex = -1;
	public static final String[] imageNames;
	public boolean flagA = false;
	private boolean flagB = false;
	public static byte maxCounter;
	public byte levelTier = 0;
	public byte difficulty = 0;
	public byte gameMode = 1;
	public boolean dismissable;
	public Slot2 background;
	private int animFrame = 0;
	public int autoAdvance2;
	public static Slot2 logoSprite;
	private Slot2 backdrop = null;
	private int[] frameIndexes2 = null;
	private byte[] frameDelays = null;
	private Sprite3[] actors = null;
	private int[][][] layoutTable = null;
	private int combo = 0;
	private boolean isLooping = false;
	private int cachedMenuY = 0;
	private static String[] menuItems;
	private byte currentState2;
	private byte subState = 0;
	private boolean gameOver = false;
	private ScrollText effectA;
	private ScrollText optionsMenu;
	private ScrollText activeDialog;
	private ScrollText hintDialog;
	private ScrollText confirmMenu;
	public static byte difficulty2;
	public static byte difficulty3;
	private static boolean debugMode;
	private byte previousState2;
	public static int[] bestScores;
	private BattleScreen effectLayer = null;
	public static byte maxStage;
	public static byte minStage;
	public byte actionTimer = 0;
	private GameLevel itemPanel = null;
	private boolean finished;
	private boolean assetsReady;
	private int titleHeight;
	private int activeButton = -1;
	private Slot2 pendingImageA;
	private Slot2 hudImage;
	private Slot2 confirmLayer;
	private boolean needsRedraw = true;
	private boolean inTransition = false;
	private int elapsedTime;
	public static byte loadStep;
	private static boolean isSaving;
	private static boolean isGcPending;
	private static boolean invert;
	private static boolean inFade;
	private static Diagram board;
	private static int backgroundColor;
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
	private boolean cursorState;
	private Slot2 cursorImage;
	private Slot2 dialogD;
	private boolean canMove = true;
	private byte moveDir = 0;
	private short[][] collisionMap = null;
	private String backLabel;
	private String footerText;
	private byte activeMenu;
	private boolean hasExtraOption = false;
	private boolean introPending = true;
	private boolean pendingRetry = false;
	private boolean active = true;
	public static byte options;
	private byte animSpeed = 1;
	public byte[][] levelRecords = null;
	public static int backgroundGuard = 3029;

	
	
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
				activeDialog.pendingSelect = true;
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
			char chars[] = readString(3122).toCharArray();
			int w1 = ScrollText.getPalette(0).measureText(chars, 0, chars.length);
			chars = readString(3134).toCharArray();
			String s7 = w1 > ScrollText.getPalette(0).measureText(chars, 0, chars.length) ? readString(3122) : readString(3134);
			mItems = new String[] {
					readString(6538), readString(3258), readString(3326), s7, readString(3246),
					readString(3252), readString(3240)
			};
			if (animSpeed <= 1)
				mItems[0] = null;
			if ((options & 1) == 0)
				mItems[2] = null;
			activeDialog = ScrollText.createListBox(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight * 3 >> 2, "", 0, mItems, false);
			activeDialog.replaceItem(s7, backLabel);
			return;
		}
		
		case 5:
			inTransition = true;
			setLevelIndex((byte) 2);
			setLayout((byte) 2);
			if (!assetsReady)
				setMode((byte) 2);
			activeDialog = createButton(readString(3191), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.pendingSelect = true;
			return;
		
		case 6: 
			inTransition = true;
			setMode((byte) 2);
			setLayout((byte) 1);
			setLevelIndex((byte) 0);
			confirmMenu = ScrollText.createPanel(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true, true, readString(2590), readString(3246), (byte) 0, (byte) 0, true, true);
			confirmMenu.pendingSelect = true;
			return;
		
		case 7:
			inTransition = true;
			setMode((byte) 2);
			setLayout((byte) 1);
			setLevelIndex((byte) 0);
			confirmMenu = ScrollText.createPanel(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true, true, readString(40), readString(3252), (byte) 0, (byte) 2, true, true);
			confirmMenu.pendingSelect = true;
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
			activeDialog.pendingSelect = true;
			return;
		
		case 9:
			inTransition = true;
			setLevelIndex((byte) 2);
			activeDialog = createButton(readString(3470), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.pendingSelect = true;
			return;
		
		case 10: {
			setMode((byte) 3);
			setLayout((byte) 1);
			int sL = 0;
			int sS = 0;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 9; i++) {
				String LSTR = getLabel(levelRecords[i][0]);
				sb.append('*');
				sb.append(new StringBuffer().append(ScrollText.formatLine(readString(6724), i + 1)).append("\n").toString());
				sb.append('-');
				sb.append(new StringBuffer().append(ScrollText.replaceTilde(readString(6738), LSTR)).append("\n").toString());
				sb.append('-');
				sb.append(new StringBuffer().append(ScrollText.formatLine(readString(6750), levelRecords[i][1])).append("\n").toString());
				sb.append("\n");
				sL += levelRecords[i][0];
				sS += levelRecords[i][1];
			}

			String sLAN = getLabel(sL /= 9);
			levelRecords[levelRecords.length - 1][0] = (byte) sL;
			levelRecords[levelRecords.length - 1][1] = (byte) sS;
			sb.append('*');
			sb.append(new StringBuffer().append(readString(6718)).append("\n").toString());
			sb.append('-');
			sb.append(new StringBuffer().append(ScrollText.replaceTilde(readString(6738), sLAN)).append("\n").toString());
			sb.append('-');
			sb.append(new StringBuffer().append(ScrollText.formatLine(readString(6750), sS)).append("\n").toString());
			confirmMenu = ScrollText.createMessageBox(0, 1, sb.toString(), readString(6712));
			confirmMenu.pendingSelect = true;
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
			int w2 = ScrollText.getPalette(0).measureText(chars1, 0, chars1.length);
			chars1 = readString(3134).toCharArray();
			String s8 = w2 > ScrollText.getPalette(0).measureText(chars1, 0, chars1.length) ? readString(3122) : readString(3134);
			setMode((byte) 2);
			setLayout((byte) 2);
			setLevelIndex((byte) 2);
			mItems = new String[] {
					readString(3280), readString(6544), s8, readString(3299),
					readString(3240)
			};
			activeDialog = ScrollText.createListBox(0, 1, -1, -1, (byte) 2, (byte) 0, GameCanvas.screenHeight >> 1, GameCanvas.screenHeight, "", 0, mItems, false);
			activeDialog.replaceItem(s8, backLabel);
			return;
		}
		
		case 13:
			inTransition = true;
		case 20:
			setMode((byte) 2);
			setLayout((byte) 2);
			setLevelIndex((byte) 2);
			activeDialog = createButton(readString(3228), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.pendingSelect = true;
			return;
		
		case 118: 
			confirmMenu = ScrollText.createPanel(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true, true, "", "", (byte) 0, (byte) 2, true, true);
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
				cursorState = collisionMap[moveDir][0] == 1;
				confirmMenu = ScrollText.createFramed(0, -1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 0, (byte) 0, readString(collisionMap[moveDir][1]), false, 0);
				optionsMenu = ScrollText.createFramed(0, -1, 0, 0, GameCanvas.screenWidth - (((Image) buttonImage.data).getWidth() << 2), GameCanvas.screenHeight, (byte) 0, (byte) 0, readString(collisionMap[moveDir][2]), false, 0);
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
			activeDialog.pendingSelect = true;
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
				optionsMenu = ScrollText.createFramed(1, 0, 0, k4, GameCanvas.screenWidth, GameCanvas.screenHeight - k4, (byte) 0, (byte) 2, t1, true, 2);
			if (t2 != null) {
				int k5 = optionsMenu != null ? optionsMenu.bottom : 0;
				confirmMenu = ScrollText.createFramed(1, 0, 0, k5 + GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight - k5, (byte) 2, (byte) 2, t2, true, 2);
			}
			activeDialog = ScrollText.createListBox(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight / 2, s4, 0, mItems, false);
			if (confirmMenu.bottom + 10 > activeDialog.top && !isLooping) {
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
						levelRecords[selectedIndex - 1][1]++;
						flagB = true;
					}
					difficulty = 5;
					gameMode = 1;
				} else {
					hasExtraOption = true;
					if (selectedIndex - 1 == 7 && board != null) {
						difficulty = (byte) (board.offsets[2] >> 2);
						gameMode = 1;
					} else if (selectedIndex - 1 == 8 && board != null) {
						difficulty = (byte) board.offsets[2];
						gameMode = 1;
					}
					levelRecords[selectedIndex - 1][0] = (byte) (difficulty / gameMode);
				}
				levelRecords[selectedIndex - 1][2] = levelTier;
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
			activeDialog = ScrollText.createListBox(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight, "", 0, mItems, false);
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
				backdrop = ImageCache.loadRaw(GameCanvas.screenWidth, GameCanvas.screenHeight);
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
				int h1 = GameCanvas.screenHeight - 14 - 27 - 3 - 39 - 8 - getHalfHeight();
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
				finishLoading();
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
				activeDialog.pendingSelect = false;
				return;
			}
			break;
		
		case 25: 
			setLevelIndex((byte) 1);
			setMode((byte) 3);
			setLayout((byte) 1);
			hudImage = ImageCache.loadEntry((short) 2072, 1);
			confirmMenu = ScrollText.createPanel(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true, true, "", "", (byte) 0, (byte) 2, true, true);
			if (confirmMenu.isAtEnd())
				setLevelIndex((byte) 1);
			else
				setLevelIndex((byte) 0);
			confirmMenu.compact = true;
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
			collisionMap = (new short[][] {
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
			cursorState = collisionMap[moveDir][0] == 1;
			confirmMenu = ScrollText.createFramed(0, -1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 0, (byte) 0, readString(collisionMap[moveDir][1]), false, 0);
			optionsMenu = ScrollText.createFramed(0, -1, 0, 0, GameCanvas.screenWidth - (((Image) buttonImage.data).getWidth() << 2), GameCanvas.screenHeight, (byte) 0, (byte) 0, readString(collisionMap[moveDir][2]), false, 0);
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
			activeDialog = ScrollText.createListBox(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight, readString(3326), 0, mItems, false);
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
				((DataReader) logoSprite.data).seek(18 + (minStage << 2) + 1);
				switch (((DataReader) logoSprite.data).readByte()) {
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
				((DataReader) logoSprite.data).seek(251 + (minStage << 3) + 1);
				switch (((DataReader) logoSprite.data).readByte()) {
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
			confirmMenu = ScrollText.createPanel(0, 3, 0, 10, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, s2, "", (byte) 0, (byte) 2, false, false);
			confirmMenu.resetStyle();
			confirmMenu.setColor(n8);
			activeDialog = ScrollText.createListBox(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight, "", 0, mItems, true);
			activeDialog.resetStyle();
			activeDialog.setColor(n9);
			activeDialog.setHighlight(n10);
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
			activeDialog.pendingSelect = true;
			return;
		
		case 36:
		case 40: 
			setLevelIndex((byte) 2);
			setMode((byte) 2);
			setLayout((byte) 2);
			activeDialog = createButton(readString(6768), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.pendingSelect = true;
			return;
		
		case 37: {
			resetState();
			char c15[] = readString(3122).toCharArray();
			int w3 = ScrollText.getPalette(0).measureText(c15, 0, c15.length);
			c15 = readString(3134).toCharArray();
			String s9 = w3 > ScrollText.getPalette(0).measureText(c15, 0, c15.length) ? readString(3122) : readString(3134);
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
			activeDialog = ScrollText.createListBox(0, 1, -1, -1, (byte) 2, (byte) 0, GameCanvas.screenHeight >> 1, GameCanvas.screenHeight, readString(3293), 0, mItems, false);
			activeDialog.replaceItem(s9, backLabel);
			return;
		}
		
		case 38: 
		case 58:
			setLevelIndex((byte) 2);
			setMode((byte) 2);
			setLayout((byte) 2);
			activeDialog = createButton(readString(3571), false, GameCanvas.screenHeight >> 1, (byte) 2);
			activeDialog.pendingSelect = true;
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
			GameCanvas.keyState = 0;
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
			activeDialog.pendingSelect = true;
			return;
		
		case 52:
			if (maxStage == 0) {
				s2 = "";
				s3 = ScrollText.formatLine(readString(3664), minStage - 4 + 1);
			}
			if (maxStage == 2) {
				s2 = ScrollText.formatLine(readString(3664), (minStage - 4) / 3 + 1);
				((DataReader) logoSprite.data).seek(251 + (minStage << 3) + 4);
				s3 = ScrollText.formatLine(readString(3674), ((DataReader) logoSprite.data).readByte());
			}
			confirmMenu = ScrollText.createPanel(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, s3, s2, (byte) 2, (byte) 2, true, true);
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
				confirmMenu = ScrollText.createPanel(0, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, cachedMenuY, GameCanvas.screenHeight, true, false, true, buffer.toString(), s4, (byte) 2, (byte) 2, true, true);
			} else {
				confirmMenu = ScrollText.createPanel(0, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, buffer.toString(), s4, (byte) 2, (byte) 2, true, true);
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
			confirmMenu = ScrollText.createPanel(0, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, buffer.toString(), "", (byte) 2, (byte) 2, true, true);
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
			activeDialog = ScrollText.createListBox(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight, prompt, 0, entries, false);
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
			activeDialog = ScrollText.createListBox(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight, readString(3336), 0, mItems, false);
			activeDialog.replaceItem(t3, footerText);
			return;
		}
		
		case 71:
			setLevelIndex((byte) 2);
			setMode((byte) 2);
			mItems = new String[9];
			for (int i = 8; i >= 0; i--)
				mItems[i] = new StringBuffer().append("bz_level").append(i + 1).toString();
			activeDialog = ScrollText.createListBox(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight, readString(3402), 0, mItems, false);
			return;
		
		case 72:
			setLevelIndex((byte) 1);
			instance.selectedIndex = 1;
			instance.animSpeed = 1;
			levelRecords = new byte[10][3];
			options = 0;
			Diagram.tempBuffer = GameState.createBuffer();
			if (active)
				instance.saveState();
			confirmMenu = ScrollText.createPanel(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, "Done", readString(3428), (byte) 2, (byte) 2, true, true);
			return;
			
		case 73: {
			setLevelIndex((byte) 1);
			setMode((byte) 2);
			String info = new StringBuffer().append(GameCanvas.screenWidth).append("x").append(GameCanvas.screenHeight).append("\n").append((int) Runtime.getRuntime().totalMemory()).toString();
			String[] types = Manager.getSupportedContentTypes(null);
			for (int k1 = 0; k1 < types.length; k1++)
				info = new StringBuffer().append(info).append("\n").append(types[k1]).toString();
			confirmMenu = ScrollText.createFramed(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 2, (byte) 2, info, true, 1);
			return;
		}
		
		case 74: {
			setLevelIndex((byte) 2);
			setMode((byte) 2);
			SoundPlayer.stop();
			SoundPlayer.resume();
			String[] mnu = menuItems;
			activeDialog = ScrollText.createListBox(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - frameCount, GameCanvas.screenHeight, readString(3384), 0, mnu, false);
			return;
		}
			
		case 75:
			confirmMenu = ScrollText.createFramed(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 2, (byte) 2, new StringBuffer().append("*3-1-3-3-7 to escape*\n\n").append(GameCanvas.lastKey).toString(), true, 1);
			return;
		
		case 77:
			setLevelIndex((byte) 1);
			if (active)
				instance.saveState();
			confirmMenu = ScrollText.createPanel(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, "Done", readString(3438), (byte) 2, (byte) 2, true, true);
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
			activeDialog.pendingSelect = true;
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
				message = ScrollText.formatLine(readString(6208), selectedIndex);
				setMode((byte) 0);
				setLayout((byte) 1);
			}
			if (message != null) {
				confirmMenu = ScrollText.createPanel(0, 2, 0, (GameCanvas.screenHeight >> 1) - 4, GameCanvas.screenWidth, GameCanvas.screenHeight - getHalfHeight(), true, false, false, message, s2, (byte) 2, (byte) 2, true, true);
				confirmMenu.top = GameCanvas.screenHeight - confirmMenu.height - getHalfHeight() >> 1;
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

}
