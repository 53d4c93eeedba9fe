public final class GameScreen {
    /** Instância única da tela. */
    public static GameScreen INSTANCE;
    private boolean keysPressed = false;

    /**
     * Fator de velocidade em ponto fixo (16.16) e duração alvo do quadro.
     */
    private int RESET;
    private int RESET_;

    public static int frameCount;
    private static ImageEntry cachedImage;
    private static ImageEntry secondaryImage;
    private static byte loadPhase;
    public static int timeCounter;
    public static short[] spritesheet;
    private static short[] sequenceList;
    public static short[] frameTable;
    private byte currentLevelNum = -1;
    public static final String[] labels;
    public boolean active = false;
    private boolean dirty = false;
    public static byte maxGrade;
    public Sprite headerSprite;
    public Sprite bottomPanel;
    public byte playerSide = 0;
    public byte grade = 0;
    public byte animSpeed = 1;
    public boolean visible = false;
    private boolean flashTimer = false;
    private ImageEntry overlayImage;
    private int cellCtr = 0;
    private boolean attackPending = false;
    private boolean defensePending = false;
    public int gradeOffset = 0;
    public int gradeStep = -1;
    private static int[] seedCounts;
    public static ImageEntry levelData;
    private ImageEntry statusBackground = null;
    private int[] moveSteps = null;
    private byte[] moveSpeeds = null;
    private Sprite[] actors = null;
    private int resultDelay = 3000;
    private int[][][] script = null;
    private int scriptStep = 0;
    private byte animCtr = 0;
    private boolean cheatTriggered = false;
    private boolean dialogReturned = false;
    private int tickCount = 0;
    private static int[] trackIds;
    private byte currentState;
    private byte sequenceFlags = 0;
    private ScrollText dialogFg;
    private ScrollText captionPanel;
    private ScrollText messageDialog;
    private ScrollText infoPanel;
    private ScrollText gameMenu;
    public static byte entryMode;
    public static byte modeState;
    public static short dismissKeys;
    private static String hintText;
    private static byte hintAlign;
    private static boolean showHint;
    private byte returnState;
    public static int[] hintPos;
    public static int[] extraValues;
    private BonusGame activeBonusGame = null;
    private BonusGame bonusGame = null;
    public static byte gameMode;
    public static byte stageIndex;
    public byte outcome = 0;
    private ChallengeGame activeChallenge = null;
    private ChallengeGame challengeGame = null;
    private boolean introReady;
    private boolean resumePending;
    private boolean replay = false;
    private ImageEntry gameLogoSprite;
    private static ImageEntry suitList1;
    private static ImageEntry background;
    private ImageEntry headerTextSprite;
    private ImageEntry menuImage;
    private boolean needsRefresh = true;
    private boolean isStartPending = false;
    private int RESET__time_;
    private int introStart;
    public static byte loadStep;
    private static boolean editingMode;
    private static boolean loadingActive;
    private static boolean savePending;
    private static boolean continueChosen;
    private static boolean initialPanelState;
    private static byte pendingLevel;
    private static byte pendingScreen;
    private static boolean soundQueued;
    private static boolean advancePending;
    private static boolean challengeReload;
    private static boolean useAltMessage;
    private static boolean inTransition;
    private static boolean loadFinished;
    private static Diagram gradientBar;
    private ImageEntry selector;
    private ImageEntry wheelOverlay;
    private boolean pageFlag;
    private ImageEntry pendingImage;
    private ImageEntry userSelector;
    private byte tutorialPage = 0;
    private short[][] tutorialPages = null;
    private String musicLabel;
    private String optionLabel;
    private byte lastState;
    private boolean levelCleared = false;
    private boolean triggerAiMatch = true;
    private boolean menuReturned = false;

    /**
     * previousState guarda estado anterior a currentState
     */
    private static int previousState;
    private boolean autoSave = true;
    private DataBuffer buffer;
    public static byte options;
    private byte savedLevel = 1;
    public byte[][] scoreGrid = null;
    public static int checkValue = 16066;

    public final void handleInput() {
        // Sai se o valor de verificação não confere com a tabela.
        if (checkValue != SplashCanvas.keyTable[6]) {
            return;
        }

        if (previousState != currentState) {
            previousState = currentState;
        }

        if (!GameCanvas.suspended) {
            return;
        }

        if (GameCanvas.lagging || GameCanvas.hidden) {
            if (GameCanvas.hidden && !keysPressed) {
                GameCanvas.keyCode = Integer.MAX_VALUE;
            }

            GameCanvas.lagging = false;
            GameCanvas.hidden = false;
            GameCanvas.throttled = false;

            needsRefresh = true;
        }

        keysPressed = false;

        if (inTransition) {
            GameCanvas.throttled = false;

            if (dialogFg == null) {
                needsRefresh = true;
                dialogFg = ScrollText.createWindow(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                        GameCanvas.screenHeight, (byte) (2), (byte) (2), 1, true, 1);
                if (useAltMessage) {
                    dialogFg.setContent(readString(0x1A7D));
                } else {
                    dialogFg.setContent(readString(0xC21));
                }
            }

            if (loadStep != -1) {
                if (currentState == 19 || currentState == 24) {
                    showScreen(currentState);
                    return;
                }

                if (editingMode) {
                    updateLevel(pendingLevel);
                    return;
                }

                if (loadingActive) {
                    advanceLoading();
                } else if (savePending) {
                    saveState();
                    return;
                }
            }

            if (loadStep == -1 && pendingLevel != -1) {
                if (soundQueued) {
                    soundQueued = false;
                    flashTimer = true;
                    Diagram.INSTANCE.playFx((short) 0, (byte) 117);
                }

                GameCanvas.keyCode = 0;
                showScreen(pendingScreen);
                triggerAiMatch = initialPanelState;
                pendingLevel = -1;
            }

            if (loadFinished) {
                inTransition = false;
            } else if (gameMode != 0 && gameMode != 2) {
                return;
            }
        }

        if (GameCanvas.frameDelay > 0) {
            if (RESET_ <= 0) {
                RESET_ = 65536000 / GameCanvas.frameDelay;
            }

            RESET = 65536;

            if (GameState.frameElapsed > 0 && GameState.frameElapsed >= 1000) {
                int frameRate = 65536000 / GameState.frameElapsed;

                if (frameRate > RESET_) {
                    RESET = (int) (((long) frameRate << 32) / RESET_ >> 16);
                }
            }
        }

        // Sequência de teclas que ativa o modo de trapaça.
        if (GameCanvas.keyMask == 0x100) {
            if (animCtr == 0) {
                ++animCtr;
            } else if (animCtr == 2) {
                ++animCtr;
            } else if (animCtr == 3) {
                ++animCtr;
            } else {
                animCtr = 0;
            }
        } else if (GameCanvas.keyMask == 0x80) {
            if (animCtr == 1) {
                ++animCtr;
            } else {
                animCtr = 0;
            }
        } else if (GameCanvas.keyMask == 0x200) {
            if (animCtr == 4) {
                cheatTriggered = true;
            }
            animCtr = 0;
        } else if (GameCanvas.keyMask != 0) {
            animCtr = 0;
        }

        switch (currentState) {
            case -1: {
                soundQueued = false;
                flashTimer = false;

                if (!continueChosen) {
                    boolean start = false;
                    boolean resume = false;

                    if (GameCanvas.keyCode == 97) {
                        showScreen((byte) 4);
                        messageDialog.setItems(readString(3258));

                    } else if (GameCanvas.keyCode == -7) {
                        showScreen((byte) 4);
                        messageDialog.setItems(readString(3258));

                    } else if (messageDialog != null && messageDialog.handleKey(GameCanvas.keyCode)) {
                        if (messageDialog.getCurrentItem().equals(readString(3098))) {
                            resume = true;
                            start = true;

                        } else {
                            showScreen((byte) 4);
                            messageDialog.setItems(readString(3258));
                        }

                    } else if (messageDialog == null) {
                        start = true;
                    }

                    if (start) {
                        SoundPlayer.stop();

                        scoreGrid = new byte[10][3];
                        Diagram.initText = GameState.createBuffer();
                        INSTANCE.currentLevelNum = 1;
                        INSTANCE.savedLevel = 1;

                        if (resume) {
                            continueChosen = true;
                            if (autoSave) {
                                saveState();
                            }
                            break;
                        }

                        editingMode = true;
                        pendingLevel = currentLevelNum;
                        pendingScreen = 16;
                        initialPanelState = false;

                        showMainMenu();

                        updateLevel(INSTANCE.currentLevelNum);
                    }
                    break;
                }

                continueChosen = false;
                editingMode = true;
                pendingLevel = currentLevelNum;
                pendingScreen = 16;
                initialPanelState = false;
                showMainMenu();
                INSTANCE.updateLevel(INSTANCE.currentLevelNum);
                break;
            }
            case 1: {
                if (RESET__time_ != -1) {
                    RESET__time_ += GameState.frameElapsed;
                }

                if (introReady) {
                    if (loadStep != -1) {
                        advanceLoading();
                    }

                    if (RESET__time_ >= 4500L) {
                        ImageCache.releaseEntry(gameLogoSprite.index);
                        gameLogoSprite = null;

                        showScreen((byte) (2));
                    }
                }
                break;
            }
            case 2: {
                if (RESET__time_ != -1) {
                    RESET__time_ += GameState.frameElapsed;
                }

                if (introReady) {
                    if (loadStep != -1) {
                        advanceLoading();
                    }

                    if (RESET__time_ >= 4500L) {
                        if (loadStep != -1) {
                            inTransition = true;
                            loadFinished = false;
                            break;
                        }

                        GameScreen screen = INSTANCE;
                        screen.buffer = DataBuffer.loadFromStore("bzsave", 49, (byte) 76);

                        boolean loaded = true;
                        if (screen.buffer == null) {
                            screen.buffer = new DataBuffer();
                            screen.buffer.writeChecksum();
                            if (!screen.buffer.saveToStore("bzsave")) {
                                loaded = false;
                            }
                        }
                        if (loaded) {
                            screen.buffer.seek(0);

                            screen.savedLevel = screen.buffer.readByte();

                            screen.scoreGrid = new byte[10][3];
                            for (int row = 0; row < screen.scoreGrid.length; row++) {
                                screen.scoreGrid[row][0] = screen.buffer.readByte();
                                screen.scoreGrid[row][1] = screen.buffer.readByte();
                                screen.scoreGrid[row][2] = screen.buffer.readByte();
                            }
                            options = screen.buffer.readByte();

                            for (int index = 0; index < Diagram.initText.length; index++) {
                                Diagram.initText[index] = screen.buffer.readByte();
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
                    replay = true;

                    showScreen((byte) 4);
                }

                if (GameCanvas.keyMask == 0x40) {
                    replay = true;

                    showScreen((byte) 4);
                }

                break;
            }
            case 4:
                if (cheatTriggered) {
                    SoundPlayer.stop();

                    showScreen((byte) 70);
                    break;
                }

                if (GameCanvas.keyCode == 97) {
                    showScreen((byte) 8);
                    break;
                }

                if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    final Object item = messageDialog.getCurrentItem();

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

                        INSTANCE.currentLevelNum = savedLevel;
                        editingMode = true;
                        pendingLevel = currentLevelNum;
                        pendingScreen = 16;
                        initialPanelState = false;

                        showMainMenu();

                        INSTANCE.updateLevel(INSTANCE.currentLevelNum);
                        break;
                    }

                    if (item.equals(readString(3258))) {
                        showScreen((byte) (-1));
                        break;
                    }

                    if (item.equals(this.musicLabel)) {
                        String oldLabel = this.musicLabel;
                        if (SoundPlayer.active) {
                            SoundPlayer.pause();
                        } else {
                            SoundPlayer.resume();
                        }
                        initMusicNames(); // Atualiza o nome da música.
                        messageDialog.replaceItem(oldLabel, this.musicLabel);
                        break;
                    }

                    if (item.equals(readString(3326))) {
                        showScreen((byte) 30);
                    }
                }
                break;

            case 5:
                if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    final Object item = messageDialog.getCurrentItem();
                    if (item.equals(readString(3098))) {
                        SoundPlayer.resume();
                        resumePending = false;

                        showScreen((byte) 3);
                    } else {
                        SoundPlayer.stop();
                        SoundPlayer.pause();

                        resumePending = false;
                        showScreen((byte) 3);
                    }
                }
                break;

            case 6:
            case 7:
            case 10: {
                gameMenu.handleKey(GameCanvas.keyCode);
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7 || GameCanvas.keyCode == -6) {
                    String dialogText = null;

                    if (currentState != 10) {
                        dialogText = currentState == 7 ? readString(3252)
                                : readString(3246);
                    } else {
                        gameMenu.clearLines();
                    }

                    showScreen((byte) 4);

                    if (dialogText != null) {
                        messageDialog.setItems(dialogText);
                    }
                }
                break;
            }

            case 8:
                if (messageDialog != null) {
                    if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                        showScreen((byte) 4);
                        messageDialog.setItems(readString(3240));
                        break;
                    }
                    if (messageDialog.handleKey(GameCanvas.keyCode)) {
                        if (messageDialog.getCurrentItem().equals(readString(3098))) {
                            reset();
                            break;
                        } else {
                            showScreen((byte) 4);
                            messageDialog.setItems(readString(3240));
                            break;
                        }
                    }
                }

                break;
            case 9:
                if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        autoSave = false;
                        showScreen((byte) (5));
                    } else {
                        INSTANCE.reset();
                    }
                }
                break;

            case 11: {
                setLayout((byte) (1));

                if (gameMenu != null
                        && (GameCanvas.keyCode == 97 || gameMenu.handleKey(GameCanvas.keyCode))) {

                    gameMenu = null;

                    if (gradientBar.won) {
                        showScreen((byte) 19);
                    } else {
                        showScreen((byte) 24);
                    }
                    break;
                }

                if (cheatTriggered) {
                    gradientBar.finished = true;
                    gradientBar.won = true;
                    break;
                }

                if (GameCanvas.keyCode == -6) {
                    INSTANCE.showScreen((byte) 14);
                    break;
                }

                if (GameCanvas.keyCode == -7 || GameCanvas.keyCode == Integer.MAX_VALUE
                        || GameCanvas.keyCode == 97) {
                    INSTANCE.showScreen((byte) 12);
                    break;
                }

                if (gradientBar != null) {
                    if (gameMenu == null) {
                        if (gradientBar.finished) {
                            StringBuffer text = new StringBuffer();

                            if (gradientBar.won) {
                                text.append(ScrollText.formatLine(readString(6554), currentLevelNum));
                                text.append("\n");
                                text.append(readString(6579));
                            } else {
                                text.append(readString(3307));
                            }

                            gameMenu = ScrollText.createPanel(0,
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

                            if (gameMenu.height < (Diagram.messageDialogText.height + 8)) {
                                gameMenu.setOrigin(0,
                                        (Diagram.messageDialogText.height + 8));
                            }
                            break;
                        }

                        if (gradientBar.enabled && GameCanvas.keyCode != 8) {
                            GameCanvas.keyCode = 0;
                        }

                        gradientBar.update(GameCanvas.keyCode);
                        if (gradientBar != null && gradientBar.current != null) {
                            if (gradientBar.current.type != 2) {
                                ScrollText label = Diagram.messageDialogText;
                                int color;

                                if (gradientBar.currentSlot == -1 || SignalListener.textTarget == 17) {
                                    color = 16748951;
                                } else if (gradientBar.currentSlot == 0 || gradientBar.currentSlot == 16) {
                                    color = 13819903;
                                } else if (gradientBar.slotStates[gradientBar.currentSlot][4] == 3) {
                                    color = 16764053;
                                } else {
                                    color = 16772274;
                                }
                                label.setColor(color);
                            }
                        }

                        updateView();
                        updateHud();

                        if (bottomPanel != null) {
                            bottomPanel.advance();
                        }

                        if (!gradientBar.enabled && headerSprite != null) {
                            headerSprite.advance();
                        }
                        break;
                    }

                    updateView();
                    gradientBar.update(0);
                    updateHud();

                    if (bottomPanel != null) {
                        bottomPanel.advance();
                    }

                    if (!gradientBar.enabled && headerSprite != null) {
                        headerSprite.advance();
                    }
                }
                break;
            }

            case 12:
                if (GameCanvas.keyCode == 97) {
                    releaseResources();

                    INSTANCE.showScreen((byte) 4);
                    break;
                } else if (GameCanvas.keyCode == -7) {

                    if (background != null) {
                        ImageCache.releaseEntry(background.index);
                        background = null;
                    }

                    if (suitList1 != null) {
                        ImageCache.releaseEntry(suitList1.index);
                        suitList1 = null;
                    }

                    INSTANCE.showScreen((byte) 11);
                    break;
                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    Object item = messageDialog.getCurrentItem();

                    if (item.equals(readString(6544))) {
                        INSTANCE.showScreen((byte) 13);
                        break;
                    }

                    if (item.equals(this.musicLabel)) {
                        String oldLabel = this.musicLabel;
                        if (SoundPlayer.active) {
                            SoundPlayer.pause();
                        } else {
                            SoundPlayer.resume();
                        }
                        initMusicNames(); // Atualiza o nome da música.

                        messageDialog.replaceItem(oldLabel, this.musicLabel);

                    } else if (item.equals(readString(3299))) {
                        INSTANCE.showScreen((byte) 14);

                    } else if (item.equals(readString(3240))) {
                        INSTANCE.showScreen((byte) 15);
                    } else {
                        if (background != null) {
                            ImageCache.releaseEntry(background.index);
                            background = null;
                        }

                        if (suitList1 != null) {
                            ImageCache.releaseEntry(suitList1.index);
                            suitList1 = null;
                        }

                        INSTANCE.showScreen((byte) 11);
                        break;
                    }
                }
                break;

            case 13:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) (12));

                    messageDialog.setItems(readString(6544));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        releaseResources();

                        editingMode = true;
                        pendingLevel = currentLevelNum;
                        pendingScreen = 16;

                        showMainMenu();

                        updateLevel(INSTANCE.currentLevelNum);
                    } else {
                        showScreen((byte) (12));

                        messageDialog.setItems(readString(6544));
                    }
                }

                break;
            case 14:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) (12));

                    messageDialog.setItems(readString(3299));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        showScreen((byte) 4);
                    } else {
                        showScreen((byte) (12));

                        messageDialog.setItems(readString(3299));
                    }
                }

                break;
            case 15:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) (12));
                    messageDialog.setItems(readString(3240));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        releaseResources();
                        reset();

                    } else {
                        showScreen((byte) (12));
                        messageDialog.setItems(readString(3240));
                    }
                }

                break;
            case 16:
                if (GameCanvas.keyCode == 97) {
                    releaseResources();
                    INSTANCE.showScreen((byte) 4);
                    break;
                }

                if (!triggerAiMatch && GameCanvas.keyCode == -6) {
                    INSTANCE.showScreen((byte) (17));
                    break;
                }

                if (triggerAiMatch && messageDialog.handleKey(GameCanvas.keyCode)) {
                    final Object item = messageDialog.getCurrentItem();

                    if (item.equals(readString(6532))) {
                        if (background != null) {
                            ImageCache.releaseEntry(background.index);
                            background = null;
                        }

                        if (suitList1 != null) {
                            ImageCache.releaseEntry(suitList1.index);
                            suitList1 = null;
                        }

                        if (currentLevelNum != 1) {
                            showScreen((byte) 11);
                            break;
                        }

                        flashTimer = false;
                        showScreen((byte) 25);
                        break;
                    }

                    if (item.equals(readString(3299))) {
                        INSTANCE.showScreen((byte) (17));
                        break;
                    }

                    if (item.equals(readString(3240))) {
                        showScreen((byte) (18));
                    }
                    break;
                }

                if (gameMenu.handleKey(GameCanvas.keyCode)) {
                    triggerAiMatch = true;
                    setLayout((byte) 2);
                    setSubLayout((byte) 2);
                    setSelectedEntry((byte) 2);
                }
                break;
            case 17:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) (16));
                    messageDialog.setItems(readString(3299));
                    triggerAiMatch = true;

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        releaseResources();

                        INSTANCE.showScreen((byte) 4);
                    } else {
                        dialogReturned = true;

                        showScreen((byte) (16));

                        messageDialog.setItems(readString(3299));
                        triggerAiMatch = true;
                    }
                }

                break;

            case 18:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) (16));
                    messageDialog.setItems(readString(3240));
                    triggerAiMatch = true;

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {

                        reset();

                    } else {
                        dialogReturned = true;

                        showScreen((byte) (16));

                        messageDialog.setItems(readString(3240));
                        triggerAiMatch = true;
                    }
                }

                break;
            case 24:
                sequenceFlags |= 0x10;

            case 19: {
                boolean skipToMenu = false;

                if (!triggerAiMatch) {
                    // Executa um passo do roteiro animado dos atores.
                    if (script != null && scriptStep < script.length) {
                        boolean stepDone = true;

                        for (int entry = script[scriptStep].length - 1; entry >= 0; --entry) {
                            if ((script[scriptStep][entry][4] & 0x1) == 0) {
                                stepDone = false;
                                switch (script[scriptStep][entry][0]) {
                                    case 0: {
                                        if (moveSteps[script[scriptStep][entry][1]] == 0) {
                                            moveSpeeds[script[scriptStep][entry][1]] = (byte) (script[scriptStep][entry][4] >> 1 & 0x7FFF);
                                            int fromX = actors[script[scriptStep][entry][1]].x >> 16;
                                            int fromY = actors[script[scriptStep][entry][1]].y >> 16;
                                            int toX = script[scriptStep][entry][2] >> 16;
                                            int toY = script[scriptStep][entry][3] >> 16;
                                            moveSteps[script[scriptStep][entry][1]] = fixedDiv(fromX, fromY, toX, toY);

                                            if (moveSteps[script[scriptStep][entry][1]] == 0) {
                                                script[scriptStep][entry][4]++;
                                            }
                                            break;
                                        }

                                        int fixedX = (moveSteps[script[scriptStep][entry][1]] >> 16) << 2;
                                        int fixedY = ((short) moveSteps[script[scriptStep][entry][1]]) << 2;

                                        actors[script[scriptStep][entry][1]].x += fixedX * moveSpeeds[script[scriptStep][entry][1]];
                                        actors[script[scriptStep][entry][1]].y += fixedY * moveSpeeds[script[scriptStep][entry][1]];

                                        int posX = actors[script[scriptStep][entry][1]].x >> 16;
                                        int posY = actors[script[scriptStep][entry][1]].y >> 16;

                                        int targetX = script[scriptStep][entry][2] >> 16;
                                        int targetY = script[scriptStep][entry][3] >> 16;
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
                                            script[scriptStep][entry][4]++;

                                            moveSteps[script[scriptStep][entry][1]] = 0;

                                            if ((script[scriptStep][entry][4] >> 16 & 1) != 0) {
                                                script[scriptStep][script[scriptStep][entry][4] >> 17][4]--;
                                            }
                                        }

                                        break;
                                    }
                                    case 1:
                                        actors[script[scriptStep][entry][1]].setSequence(script[scriptStep][entry][2], script[scriptStep][entry][3] > 0, true);
                                        script[scriptStep][entry][4]++;
                                        break;
                                    case 2:
                                        actors[script[scriptStep][entry][1]].mirrored = script[scriptStep][entry][2] > 0;
                                        actors[script[scriptStep][entry][1]].facingRight = script[scriptStep][entry][3] > 0;
                                        script[scriptStep][entry][4]++;
                                        break;
                                    case 3:
                                        actors[script[scriptStep][entry][1]].release();
                                        actors[script[scriptStep][entry][1]] = null;
                                        script[scriptStep][entry][4]++;
                                        break;
                                    case 4:
                                        actors[script[scriptStep][entry][1]].animated = true;
                                        actors[script[scriptStep][entry][1]].setChild(
                                                script[scriptStep][entry][2],
                                                new Sprite((short) (script[scriptStep][entry][3])));
                                        actors[script[scriptStep][entry][1]].setSequenceFrame(script[scriptStep][entry][2], script[scriptStep][entry][4] >> 1, true);
                                        script[scriptStep][entry][4] = 1;
                                        break;
                                    case 5:
                                        actors[script[scriptStep][entry][1]].removeChild(script[scriptStep][entry][2]);
                                        script[scriptStep][entry][4] = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        if (stepDone) {
                            ++scriptStep;

                            if (scriptStep >= script.length) {
                                resultDelay = 3000;
                            }
                        }
                    }

                    for (int index = 0; index < actors.length; ++index) {
                        if (actors[index] != null) {
                            actors[index].advance();
                        }
                    }
                }

                if (triggerAiMatch) {
                    skipToMenu = false;
                    setLayout((byte) 2);
                    setSubLayout((byte) 0);
                    setSelectedEntry((byte) 2);

                    if (GameCanvas.keyCode == 97) {
                        SoundPlayer.stop();

                        ImageCache.releaseEntry(statusBackground.index);
                        statusBackground = null;

                        for (int index = actors.length - 1; index >= 0; --index) {
                            if (actors[index] != null) {
                                actors[index].release();
                                actors[index] = null;
                            }
                        }
                        actors = null;
                        script = null;
                        moveSpeeds = null;

                        showScreen((byte) 4);

                    } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                        final Object item = messageDialog.getCurrentItem();

                        if (item.equals(readString(3240))) {
                            showScreen((byte) (22));
                        } else if (item.equals(readString(3299))) {
                            showScreen((byte) (21));
                        } else if (item.equals(readString(6544))) {
                            showScreen((byte) (20));
                        } else if (item.equals(readString(6538))) {
                            if (INSTANCE.currentLevelNum + 1 <= 9) {
                                showScreen((byte) (23));
                            } else {
                                showScreen((byte) (116));
                            }
                        }
                    }

                } else if (!triggerAiMatch && gameMenu != null
                        && (GameCanvas.keyCode == 97
                                || GameCanvas.keyMask == 64
                                || GameCanvas.keyCode == -6)) {

                    if (GameCanvas.keyCode == -6) {
                        skipToMenu = true;
                    }

                    setLayout((byte) 2);

                    triggerAiMatch = true;

                } else if (!triggerAiMatch && gameMenu == null
                        && (GameCanvas.keyCode == 97
                                || GameCanvas.keyMask == 64
                                || scriptStep >= script.length && resultDelay <= 0
                                || GameCanvas.keyCode == -6)) {

                    if (GameCanvas.keyCode == -6) {
                        skipToMenu = true;
                    }
                    // Conclui de uma vez os passos restantes do roteiro.
                    if (scriptStep < script.length) {
                        while (scriptStep < script.length) {
                            boolean stepDone = true;

                            for (int entry = script[scriptStep].length - 1; entry >= 0; --entry) {
                                if ((script[scriptStep][entry][4] & 0x1) == 0) {
                                    stepDone = false;
                                    switch (script[scriptStep][entry][0]) {
                                        case 0: {
                                            int targetX = script[scriptStep][entry][2];
                                            int targetY = script[scriptStep][entry][3];

                                            actors[script[scriptStep][entry][1]].x = targetX;
                                            actors[script[scriptStep][entry][1]].y = targetY;

                                            script[scriptStep][entry][4]++;

                                            moveSteps[script[scriptStep][entry][1]] = 0;

                                            if ((script[scriptStep][entry][4] >> 16 & 1) != 0) {
                                                script[scriptStep][script[scriptStep][entry][4] >> 17][4]--;
                                            }

                                            break;
                                        }
                                        case 1:
                                            actors[script[scriptStep][entry][1]].setSequence(script[scriptStep][entry][2], script[scriptStep][entry][3] > 0, true);
                                            script[scriptStep][entry][4]++;
                                            break;
                                        case 2:
                                            actors[script[scriptStep][entry][1]].mirrored = script[scriptStep][entry][2] > 0;
                                            actors[script[scriptStep][entry][1]].facingRight = script[scriptStep][entry][3] > 0;
                                            script[scriptStep][entry][4]++;
                                            break;
                                        case 3:
                                            actors[script[scriptStep][entry][1]].release();
                                            actors[script[scriptStep][entry][1]] = null;
                                            script[scriptStep][entry][4]++;
                                            break;
                                        case 4:
                                            actors[script[scriptStep][entry][1]].animated = true;
                                            actors[script[scriptStep][entry][1]].setChild(
                                                    script[scriptStep][entry][2],
                                                    new Sprite((short) (script[scriptStep][entry][3])));

                                            actors[script[scriptStep][entry][1]].setSequenceFrame(script[scriptStep][entry][2], script[scriptStep][entry][4] >> 1, true);
                                            script[scriptStep][entry][4] = 1;
                                            break;
                                        case 5:
                                            actors[script[scriptStep][entry][1]].removeChild(script[scriptStep][entry][2]);
                                            script[scriptStep][entry][4] = 1;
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

                    resultDelay = 3000;

                    final int margin = 30 * GameCanvas.screenWidth / 176;

                    gameMenu = ScrollText.createPanel(
                            0,
                            2,
                            margin,
                            margin >> 2,
                            GameCanvas.screenWidth - (margin << 1),
                            GameCanvas.screenHeight,
                            true,
                            false,
                            true,
                            ScrollText.replaceTilde(ScrollText.formatLine(readString(6597), currentLevelNum),
                                    levelCleared ? readString(6615) : readString(6621)),
                            "",
                            (byte) 0,
                            (byte) 2,
                            false,
                            false
                            );

                    String gradeText = null;
                    switch (grade) {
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

                    infoPanel = ScrollText.createPanel(
                            0,
                            2,
                            margin,
                            (margin >> 3) + gameMenu.bottom,
                            GameCanvas.screenWidth - (margin << 1),
                            GameCanvas.screenHeight,
                            true,
                            false,
                            true,
                            ScrollText.replaceTilde(readString(6627), gradeText),
                            "",
                            (byte) 0,
                            (byte) 2,
                            false,
                            false
                            );

                } else {
                    resultDelay -= GameState.frameElapsed;
                }

                if (skipToMenu) {
                    setSubLayout((byte) 0);
                    setSelectedEntry((byte) 2);
                    setLayout((byte) 2);
                    triggerAiMatch = true;
                    showScreen((byte) 21);
                }

                if (GameCanvas.keyCode != 8 && GameCanvas.keyCode != 0 && infoPanel != null) {
                    infoPanel.handleKey(GameCanvas.keyCode);
                }
                break;
            }
            case 20:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    menuReturned = true;

                    if (levelCleared) {
                        showScreen((byte) (19));
                    } else {
                        showScreen((byte) (24));
                    }

                    messageDialog.setItems(readString(6544));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        SoundPlayer.stop();

                        // Libera a imagem do fundo da cena de status...
                        ImageCache.releaseEntry(statusBackground.index);
                        statusBackground = null;

                        // Encerra e libera objetos visíveis na cena...
                        for (int index = actors.length - 1; index >= 0; --index) {
                            if (actors[index] != null) {
                                actors[index].release();
                                actors[index] = null;
                            }
                        }
                        actors = null;
                        script = null;
                        moveSpeeds = null;

                        editingMode = true;
                        pendingLevel = currentLevelNum;
                        pendingScreen = 16;

                        showMainMenu();

                        updateLevel(INSTANCE.currentLevelNum);
                    } else {
                        menuReturned = true;

                        if (levelCleared) {
                            showScreen((byte) (19));
                        } else {
                            showScreen((byte) (24));
                        }

                        messageDialog.setItems(readString(6544));
                    }
                }
                break;
            case 21:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {

                    menuReturned = true;

                    if (levelCleared) {
                        showScreen((byte) (19));
                    } else {
                        showScreen((byte) (24));
                    }

                    messageDialog.setItems(readString(3299));
                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        sequenceFlags |= 2;

                        if (levelCleared) {
                            showScreen((byte) (23));
                        } else {
                            showScreen((byte) 4);
                        }
                    } else {
                        menuReturned = true;

                        if (levelCleared) {
                            showScreen((byte) (19));
                        } else {
                            showScreen((byte) (24));
                        }

                        messageDialog.setItems(readString(3299));
                    }
                }
                break;
            case 22:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {

                    menuReturned = true;

                    if (levelCleared) {
                        showScreen((byte) (19));
                    } else {
                        showScreen((byte) (24));
                    }

                    messageDialog.setItems(readString(3240));
                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        sequenceFlags |= 1;

                        showScreen((byte) (23));
                    } else {
                        menuReturned = true;

                        if (levelCleared) {
                            showScreen((byte) (19));
                        } else {
                            showScreen((byte) (24));
                        }

                        messageDialog.setItems(readString(3240));
                    }
                }
                break;
            case 23:
                isStartPending = true;

                if (!advancePending) {
                    if (GameCanvas.keyCode == 97) {
                        // Libera a imagem do fundo da cena de status...
                        ImageCache.releaseEntry(statusBackground.index);
                        statusBackground = null;

                        // Encerra e libera objetos visíveis na cena...
                        for (int index = actors.length - 1; index >= 0; --index) {
                            if (actors[index] != null) {
                                actors[index].release();
                                actors[index] = null;
                            }
                        }
                        actors = null;
                        script = null;
                        moveSpeeds = null;

                        showScreen((byte) 4);

                    } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                        if (messageDialog.getCurrentItem().equals(readString(3098))) {
                            SoundPlayer.stop();

                            if (INSTANCE.currentLevelNum + 1 <= 9) {
                                INSTANCE.savedLevel = (byte) (INSTANCE.currentLevelNum + 1);
                            } else {
                                if (currentLevelNum == 9 && ((options & 0x1) == 0)) {
                                    options |= 0x1;
                                }

                                INSTANCE.savedLevel = 1;
                            }

                            releaseStatusScreen();

                            autoSave = true;
                            savePending = false;

                            saveState();
                        } else {
                            releaseStatusScreen();

                            advancePending = true;
                        }
                    }
                    break;
                }

                switch (sequenceFlags & 0xF) {
                    case 0:
                        if (INSTANCE.currentLevelNum + 1 <= 9) {
                            INSTANCE.currentLevelNum++;

                            // Lê o modo e a fase do próximo nível.
                            ((DataBuffer) levelData.data).seek((currentLevelNum - 1) << 1);
                            if ((gameMode = ((DataBuffer) levelData.data).readByte()) == 3 || gameMode == 4) {
                                gameMode = -1;
                            }

                            boolean startMode;
                            if (gameMode != -1) {
                                entryMode = 1;
                                ((DataBuffer) levelData.data).seek(((currentLevelNum - 1) << 1) + 1);
                                stageIndex = ((DataBuffer) levelData.data).readByte();
                                startMode = true;
                            } else {
                                startMode = false;
                            }

                            if (startMode) {
                                showScreen((byte) (32));
                                break;
                            }

                            editingMode = true;
                            pendingLevel = currentLevelNum;
                            pendingScreen = 16;

                            showMainMenu();

                            INSTANCE.updateLevel(INSTANCE.currentLevelNum);
                            break;
                        }

                        INSTANCE.showScreen((byte) (10));
                        break;

                    case 1:
                        SoundPlayer.stop();
                        reset();
                        break;

                    case 2:
                        SoundPlayer.stop();
                        INSTANCE.showScreen((byte) 4);
                        break;

                    default:
                        break;
                }

                sequenceFlags = 0;
                advancePending = false;
                break;

            case 25: {
                if (GameCanvas.keyCode == -6) {
                    showScreen((byte) (118));
                    break;
                }

                if (GameCanvas.keyCode == 97) {
                    ImageCache.releaseEntry(headerTextSprite.index);
                    headerTextSprite = null;

                    showScreen((byte) 16);
                    triggerAiMatch = true;
                    break;
                }

                if (GameCanvas.keyCode != -7 && !gameMenu.handleKey(GameCanvas.keyCode)) {
                    if (gameMenu.isAtEnd()) {
                        setLayout((byte) (1));
                        break;
                    }
                    setLayout((byte) (0));
                    break;
                }

                ImageCache.releaseEntry(headerTextSprite.index);
                headerTextSprite = null;
                showScreen((byte) (26));
                break;
            }
            case 26: {
                boolean finished = false;
                if (GameCanvas.keyCode == 97) {
                    releaseResources();

                    editingMode = true;
                    pendingLevel = currentLevelNum;
                    pendingScreen = 16;
                    initialPanelState = true;

                    showMainMenu();

                    updateLevel(INSTANCE.currentLevelNum);
                } else if (gameMenu.handleKey(GameCanvas.keyCode)) {
                    tutorialPage++;
                    finished = tutorialPage >= tutorialPages.length;
                    if (!finished) {
                        pageFlag = tutorialPages[tutorialPage][0] == 1;
                        gameMenu.setText(readString(tutorialPages[tutorialPage][1]));
                        captionPanel.setText(readString(tutorialPages[tutorialPage][2]));
                    }
                }

                if (GameCanvas.keyCode == -6) {
                    showScreen((byte) (119));
                }

                if (!finished && GameCanvas.keyCode != -7) {
                    break;
                }

                tutorialPages = null;

                ImageCache.releaseEntry(userSelector.index);
                userSelector = null;
                ImageCache.releaseEntry(selector.index);
                selector = null;
                ImageCache.releaseEntry(wheelOverlay.index);
                wheelOverlay = null;
                ImageCache.releaseEntry(pendingImage.index);
                pendingImage = null;

                if (gradientBar == null) {
                    showScreen((byte) 4);
                } else {
                    showScreen((byte) 11);
                }
                break;
            }
            case 30: {
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    INSTANCE.showScreen((byte) 4);
                    messageDialog.setItems(readString(3326));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    Object item = messageDialog.getCurrentItem();

                    if (item.equals(readString(3240))) {
                        showScreen((byte) (31));
                        break;
                    }

                    if (item.equals(readString(3299))) {
                        INSTANCE.showScreen((byte) (79));
                        messageDialog.setItems(readString(3326));
                        break;
                    }

                    if (item.equals(readString(3532))) {
                        gameMode = 2;
                        showScreen((byte) (32));
                    } else if (item.equals(readString(3543))) {
                        gameMode = 0;
                        showScreen((byte) (32));
                    }

                    if (background != null) {
                        ImageCache.releaseEntry(background.index);
                        background = null;
                    }
                    if (suitList1 != null) {
                        ImageCache.releaseEntry(suitList1.index);
                        suitList1 = null;
                    }
                }

                break;
            }

            case 31:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {

                    showScreen((byte) (30));
                    messageDialog.setItems(readString(3240));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        reset();
                    } else {
                        showScreen((byte) (30));

                        messageDialog.setItems(readString(3240));
                    }
                }

                break;
            case 32:
                if (GameCanvas.keyCode != -7 && GameCanvas.keyCode != 97) {
                    if (messageDialog.handleKey(GameCanvas.keyCode)) {
                        if (messageDialog.icon != null) {
                            messageDialog.icon.release();
                            messageDialog.icon = null;
                        }

                        Object item = messageDialog.getCurrentItem();

                        if (item.equals(readString(3266))) {
                            menuImage = ImageCache.releaseEntry(menuImage.index);
                            showScreen((byte) 51);
                            break;
                        }
                        if (item.equals(readString(3246))) {
                            menuImage = ImageCache.releaseEntry(menuImage.index);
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

                if (messageDialog.icon != null) {
                    messageDialog.icon.release();
                    messageDialog.icon = null;
                }

                if (entryMode == 0) {
                    closeMode(gameMode);
                    showScreen((byte) 30);
                    switch (gameMode) {
                        case 0:
                            messageDialog.setItems(readString(3543));
                            break;
                        case 2:
                            messageDialog.setItems(readString(3532));
                            break;
                        default:
                            break;
                    }
                    break;
                }

                if (GameCanvas.keyCode == 97) {
                    if (entryMode == 1) {
                        closeMode(gameMode);
                        needsRefresh = true;
                        editingMode = true;
                        pendingLevel = currentLevelNum;
                        pendingScreen = 16;
                        showMainMenu();
                        INSTANCE.updateLevel(INSTANCE.currentLevelNum);
                        break;
                    }

                    closeMode(gameMode);
                    headerSprite = null;
                    bottomPanel = null;
                    updateView();
                    gradientBar.restart();
                    showScreen((byte) 11);
                    break;
                }

                showScreen((byte) 35);
                break;
            case 33:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 32);
                    messageDialog.setItems(readString(3299));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        INSTANCE.showScreen((byte) 4);
                        messageDialog.setItems(readString(3326));
                    } else {
                        showScreen((byte) 32);
                        messageDialog.setItems(readString(3299));
                    }
                }
                break;
            case 34:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 32);
                    messageDialog.setItems(readString(3240));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        reset();
                    } else {
                        showScreen((byte) 32);
                        messageDialog.setItems(readString(3240));
                    }
                }
                break;
            case 35:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 32);
                    messageDialog.setItems(readString(3274));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        if (entryMode == 1) {
                            closeMode(gameMode);
                            editingMode = true;
                            pendingLevel = currentLevelNum;
                            pendingScreen = 16;
                            showMainMenu();
                            INSTANCE.updateLevel(INSTANCE.currentLevelNum);
                            break;
                        }

                        closeMode(gameMode);
                        headerSprite = null;
                        bottomPanel = null;
                        updateView();
                        gradientBar.restart();
                        showScreen((byte) 11);
                        gradientBar.update(0);
                    } else {
                        showScreen((byte) 32);
                        messageDialog.setItems(readString(3274));
                    }
                }
                break;
            case 36:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 32);
                    messageDialog.setItems(readString(3326));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        closeMode(gameMode);
                        showScreen((byte) 30);
                        switch (gameMode) {
                            case 0:
                                messageDialog.setItems(readString(3543));
                                break;
                            case 2:
                                messageDialog.setItems(readString(3532));
                                break;
                            default:
                                break;
                        }
                    } else {
                        showScreen((byte) 32);
                        messageDialog.setItems(readString(3326));
                    }
                }
                break;
            case 37:
                if (GameCanvas.keyCode == -7) {
                    showScreen((byte) 53);
                } else if (GameCanvas.keyCode == 97) {
                    if (entryMode == 0) {
                        showScreen((byte) 32);
                    } else if (entryMode == 1 || entryMode == 2) {
                        showScreen((byte) 4);
                    }
                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    Object item = messageDialog.getCurrentItem();

                    if (item.equals(readString(3280))) {
                        showHint = true;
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
                    } else if (item.equals(this.musicLabel)) {
                        String oldLabel = this.musicLabel;
                        if (SoundPlayer.active) {
                            SoundPlayer.pause();
                        } else {
                            SoundPlayer.resume();
                        }
                        initMusicNames(); // Atualiza o nome da música.
                        messageDialog.replaceItem(oldLabel, this.musicLabel);
                    }
                }
                GameCanvas.keyMask = 0;
                break;
            case 38:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 37);
                    messageDialog.setItems(readString(6544));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        closeMode(gameMode);
                        showScreen((byte) 51);
                    } else {
                        showScreen((byte) 37);
                        messageDialog.setItems(readString(6544));
                    }
                }
                break;
            case 39:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 37);
                    messageDialog.setItems(readString(3274));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        if (entryMode == 1) {
                            closeMode(gameMode);
                            editingMode = true;
                            pendingLevel = currentLevelNum;
                            pendingScreen = 16;
                            showMainMenu();
                            updateLevel(currentLevelNum);
                            break;
                        }

                        closeMode(gameMode);
                        headerSprite = null;
                        bottomPanel = null;
                        updateView();
                        gradientBar.restart();
                        showScreen((byte) 11);
                    } else {
                        showScreen((byte) 37);
                        messageDialog.setItems(readString(3274));
                    }
                }
                break;
            case 40:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 37);
                    messageDialog.setItems(readString(3326));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        closeMode(gameMode);
                        showScreen((byte) 30);
                    } else {
                        showScreen((byte) 37);
                        messageDialog.setItems(readString(3326));
                    }
                }
                break;
            case 41:
                showScreen((byte) 42);
                break;
            case 42:
            case 45:
            case 47:
                if (GameCanvas.keyCode != 97 && !cheatTriggered) {
                    if (GameCanvas.keyCode == -6) {
                        if (currentState == 45) {
                            showScreen((byte) 117);
                        } else {
                            modeState = 0;
                            showScreen((byte) 49);
                        }
                    } else if (GameCanvas.keyCode == -7) {
                        if (currentState == 47) {
                            showScreen((byte) 48);
                        } else if (currentState == 42) {
                            showScreen((byte) 43);
                        } else if (currentState == 45) {
                            showScreen((byte) 46);
                        }
                    }
                } else {
                    modeState = 0;
                }

                if (modeState == 0) {
                    if (challengeGame != null) {
                        challengeGame.release();
                        challengeGame = null;
                    }
                    if (bonusGame != null) {
                        bonusGame.release();
                        bonusGame = null;
                    }

                    if (currentState == 45) {
                        showScreen((byte) 32);
                        messageDialog.setItems(readString(3246));
                        break;
                    }

                    if (currentState != 42 && GameCanvas.keyCode != 97) {
                        if (currentState == 47 && entryMode == 0) {
                            showScreen((byte) 52);
                            break;
                        }
                        if (currentState == 47) {
                            showScreen((byte) 53);
                        }
                        break;
                    }

                    showScreen((byte) 37);
                    messageDialog.setItems(readString(3246));
                    break;
                }

                if (hintText != null && showHint) {
                    int hintY = hintAlign == 1 ? GameCanvas.screenHeight - (TextFont.height >> 1)
                            : hintAlign == 0 ? TextFont.height >> 1 : GameCanvas.screenHeight >> 1;
                    gameMenu = ScrollText.createLabel(0, 2, GameCanvas.screenWidth >> 1, hintY,
                            GameCanvas.screenWidth - 32, GameCanvas.screenHeight, hintText, "", hintAlign);
                    showHint = false;
                }

                if (modeState != 0 && dismissKeys != -1) {
                    if ((dismissKeys & GameCanvas.keyMask) != 0) {
                        INSTANCE.gameMenu = null;
                        hintText = null;
                        hintPos[0] = -1;
                        hintPos[1] = -1;
                        dismissKeys = 0;
                    } else {
                        if (GameCanvas.keyCode != 8 && GameCanvas.keyCode != 97 && gameMenu != null
                                && GameCanvas.keyMask != 0) {
                            gameMenu.handleKey(GameCanvas.keyCode);
                        }
                        GameCanvas.keyMask = 0;
                    }
                }

                if (gameMode == 2) {
                    challengeGame.update();
                }
                if (gameMode == 0) {
                    bonusGame.update();
                }
                break;
            case 43:
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7) {
                    if (messageDialog.handleKey(GameCanvas.keyCode)) {
                        if (messageDialog.getCurrentItem().equals(readString(3098))) {
                            modeState = 0;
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
                    if (messageDialog.handleKey(GameCanvas.keyCode)) {
                        if (messageDialog.getCurrentItem().equals(readString(3098))) {
                            modeState = 0;
                        }
                        showScreen((byte) 45);
                    }
                    break;
                }
                showScreen((byte) 45);
                break;
            case 48:
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7) {
                    if (messageDialog.handleKey(GameCanvas.keyCode)) {
                        if (messageDialog.getCurrentItem().equals(readString(3098))) {
                            modeState = 0;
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
                    messageDialog.setItems(readString(3299));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        closeMode(gameMode);
                        showScreen((byte) 4);
                    } else {
                        showScreen((byte) 37);
                        messageDialog.setItems(readString(3299));
                    }
                }
                break;
            case 50:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 37);
                    messageDialog.setItems(readString(3240));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        reset();
                    } else {
                        showScreen((byte) 37);
                        messageDialog.setItems(readString(3240));
                    }
                }
                break;
            case 51:
                // Carrega o modo de jogo em etapas, uma por quadro.
                if (loadStep != -1) {
                    if (gameMode == 0) {
                        if (lastState == 51 && loadStep < 8) {
                            if (loadStep == 0) {
                                modeState = 0;
                            }
                            if (activeBonusGame != null && loadStep >= 7) {
                                loadStep++;
                                if (activeBonusGame.finishLoading(true)) {
                                    modeState = 1;
                                }
                                break;
                            }
                            if (loadStep == 0) {
                                activeBonusGame = new BonusGame();
                            }
                            activeBonusGame.loadStep();
                            break;
                        }
                        if ((loadStep == 0 || loadStep == 8) && loadStep < 8) {
                            modeState = 1;
                        }
                        if (modeState != 0) {
                            if (bonusGame == null || loadStep % 8 < 7) {
                                if (loadStep % 8 == 0) {
                                    bonusGame = new BonusGame();
                                }
                                bonusGame.loadStep();
                                break;
                            }
                            if (lastState != 51) {
                                bonusGame.finishLoading(false);
                            }
                        }
                    }
                    if (gameMode == 2) {
                        if (lastState == 51 && loadStep < 12 && challengeReload) {
                            modeState = 0;
                            if (loadStep == 0) {
                                modeState = 0;
                            }
                            if (activeChallenge != null && loadStep >= 8) {
                                if (loadStep < 11) {
                                    activeChallenge.prepareStep();
                                    break;
                                }
                                if (ChallengeGame.finishLoading(true)) {
                                    modeState = 31;
                                }
                                loadStep++;
                                break;
                            }
                            if (loadStep == 0) {
                                activeChallenge = new ChallengeGame();
                            }
                            activeChallenge.loadStep();
                            break;
                        }
                        if (loadStep == 0 || loadStep == 12) {
                            loadStep = 0;
                            challengeReload = false;
                            if (lastState == 41 || lastState == 44) {
                                modeState = 31;
                            }
                        }
                        if (modeState != 0) {
                            if (challengeGame == null || loadStep < 8) {
                                if (loadStep == 0) {
                                    challengeGame = new ChallengeGame();
                                }
                                challengeGame.loadStep();
                                break;
                            }
                            if (loadStep < 11) {
                                challengeGame.prepareStep();
                                break;
                            }
                            if (lastState != 51) {
                                ChallengeGame.finishLoading(false);
                            }
                        }
                    }
                    messageDialog = null;
                    currentState = returnState;
                    initScreen();
                    break;
                }
                if (modeState != 0) {
                    showScreen((byte) 47);
                    break;
                }
                if (entryMode != 0) {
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
                    if (gameMenu.handleKey(GameCanvas.keyCode)) {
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
                if (cheatTriggered) {
                    outcome = 2;
                } else {
                    if (gameMode == 2) {
                        activeChallenge.update();
                    }
                    if (gameMode == 0) {
                        activeBonusGame.update();
                    }
                }
                if (outcome == 1) {
                    showScreen((byte) 55);
                    break;
                }
                if (outcome == 2) {
                    showScreen((byte) 54);
                }
                break;
            case 54:
                if (GameCanvas.keyCode == -6) {
                    showScreen((byte) 59);
                    break;
                }
                if (!gameMenu.handleKey(GameCanvas.keyCode) && GameCanvas.keyCode != 97) {
                    break;
                }
                if (entryMode == 0) {
                    showScreen((byte) 61);
                    break;
                }
                showScreen((byte) 56);
                break;
            case 55:
                if (!gameMenu.handleKey(GameCanvas.keyCode) && GameCanvas.keyCode != -7 && GameCanvas.keyCode != 97) {
                    break;
                }
                showScreen((byte) 61);
                break;
            case 56: {
                boolean failed = outcome != 1;
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7) {
                    if (messageDialog.handleKey(GameCanvas.keyCode)) {
                        Object item = messageDialog.getCurrentItem();

                        if (item.equals(readString(6538))) {
                            stageIndex++;
                            if (gameMode == 2) {
                                if (stageIndex < 16) {
                                    ((DataBuffer) levelData.data).seek(251 + (stageIndex << 3) + 4);
                                    if (((DataBuffer) levelData.data).readByte() <= 1) {
                                        closeMode(gameMode);
                                    }
                                    showScreen((byte) 51);
                                } else {
                                    closeMode(gameMode);
                                    showScreen((byte) 30);
                                }
                            }
                            if (gameMode == 0) {
                                if (stageIndex < 15) {
                                    closeMode(gameMode);
                                    showScreen((byte) 51);
                                    break;
                                }
                                closeMode(gameMode);
                                showScreen((byte) 30);
                            }
                            break;
                        }
                        if (item.equals(readString(6544))) {
                            showScreen((byte) 58);
                            break;
                        }
                        if (item.equals(readString(3286))) {
                            closeMode(gameMode);
                            editingMode = true;
                            pendingLevel = currentLevelNum;
                            pendingScreen = 16;
                            soundQueued = failed;
                            showMainMenu();
                            INSTANCE.updateLevel(INSTANCE.currentLevelNum);
                            break;
                        }
                        if (item.equals(readString(3444))) {
                            if (failed) {
                                int side = playerSide != 0 ? 1 : 0;
                                gradientBar.scores[side] += SignalListener.bonus;
                                grade = (byte) -gradientBar.scores[side];
                                if (grade < 0) {
                                    grade = 0;
                                    gradientBar.scores[side] = 0;
                                    flashTimer = true;
                                    Diagram.INSTANCE.playFx((short) 0, (byte) 117);
                                    gradeOffset = gradeStep * grade << 16;
                                } else if (grade > maxGrade) {
                                    grade = maxGrade;
                                    gradientBar.scores[side] = -maxGrade;
                                    gradeOffset = gradeStep * grade << 16;
                                }
                            }
                            closeMode(gameMode);
                            headerSprite = null;
                            bottomPanel = null;
                            cellCtr = 0;
                            attackPending = false;
                            defensePending = false;
                            updateView();
                            gradientBar.restart();
                            showScreen((byte) 11);
                            gradientBar.update(0);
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
                if (entryMode == 0) {
                    closeMode(gameMode);
                    showScreen((byte) 30);
                    break;
                }
                if (entryMode == 1) {
                    closeMode(gameMode);
                    editingMode = true;
                    pendingLevel = currentLevelNum;
                    showMainMenu();
                    editingMode = true;
                    pendingLevel = currentLevelNum;
                    pendingScreen = 16;
                    soundQueued = failed;
                    showMainMenu();
                    updateLevel(INSTANCE.currentLevelNum);
                    break;
                }
                if (failed) {
                    int side = playerSide != 0 ? 1 : 0;
                    gradientBar.scores[side] += SignalListener.bonus;
                    grade = (byte) -gradientBar.scores[side];
                    if (grade < 0) {
                        grade = 0;
                        gradientBar.scores[side] = 0;
                        flashTimer = true;
                        Diagram.INSTANCE.playFx((short) 0, (byte) 117);
                        gradeOffset = gradeStep * grade << 16;
                    } else if (grade > maxGrade) {
                        grade = maxGrade;
                        gradientBar.scores[side] = -maxGrade;
                        gradeOffset = gradeStep * grade << 16;
                    }
                }
                closeMode(gameMode);
                headerSprite = null;
                bottomPanel = null;
                cellCtr = 0;
                attackPending = false;
                defensePending = false;
                updateView();
                gradientBar.restart();
                gradientBar.update(0);
                showScreen((byte) 11);
                break;
            }
            case 58:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 56);
                    messageDialog.setItems(readString(6544));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        if (gameMode == 2) {
                            ((DataBuffer) levelData.data).seek(251 + (stageIndex << 3) + 4);
                            byte repeatCount;
                            if ((repeatCount = ((DataBuffer) levelData.data).readByte()) > 1) {
                                stageIndex -= repeatCount - 1;
                            }
                        }
                        closeMode(gameMode);
                        showScreen((byte) 51);
                    } else {
                        showScreen((byte) 56);
                        messageDialog.setItems(readString(6544));
                    }
                }
                break;
            case 59:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 56);
                    messageDialog.setItems(readString(3299));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        closeMode(gameMode);
                        INSTANCE.showScreen((byte) 4);
                    } else {
                        showScreen((byte) 56);
                        messageDialog.setItems(readString(3299));
                    }
                }
                break;
            case 60:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 56);
                    messageDialog.setItems(readString(3240));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        reset();
                    } else {
                        showScreen((byte) 56);
                        messageDialog.setItems(readString(3240));
                    }
                }
                break;
            case 61:
                showScreen((byte) 56);
                break;
            case 70:
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7) {
                    if (messageDialog.handleKey(GameCanvas.keyCode)) {
                        Object item = messageDialog.getCurrentItem();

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
                        if (item.equals(this.optionLabel)) {
                            String oldLabel = this.optionLabel;
                            options ^= 1;
                            initOptionLabel();
                            messageDialog.replaceItem(oldLabel, this.optionLabel);
                        }
                    }
                    break;
                }
                showScreen((byte) 4);
                break;
            case 71:
                if (GameCanvas.keyCode == -7) {
                    INSTANCE.showScreen((byte) 70);
                    break;
                }
                if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    INSTANCE.currentLevelNum = (byte) (messageDialog.selectedIndex + 1);
                    editingMode = true;
                    pendingLevel = currentLevelNum;
                    pendingScreen = 16;
                    showMainMenu();
                    updateLevel(INSTANCE.currentLevelNum);
                }
                break;
            case 72:
                if (gameMenu != null && gameMenu.handleKey(GameCanvas.keyCode)) {
                    showScreen((byte) 70);
                    messageDialog.setItems(readString(3428));
                }
            case 77:
                if (gameMenu != null && gameMenu.handleKey(GameCanvas.keyCode)) {
                    showScreen((byte) 70);
                    messageDialog.setItems(readString(3438));
                }
                break;
            case 73:
                if (GameCanvas.keyCode != -7 && !gameMenu.handleKey(GameCanvas.keyCode)) {
                    break;
                }
                showScreen((byte) 70);
                messageDialog.setItems(readString(3350));
                break;
            case 74:
                if (GameCanvas.keyCode == -7) {
                    showScreen((byte) 70);
                    messageDialog.setItems(readString(3384));
                    System.out.println("chu icitte");
                    break;
                }
                if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    SoundPlayer.play((short) trackIds[messageDialog.selectedIndex], false);
                }
                break;
            case 75:
                if (cheatTriggered) {
                    showScreen((byte) 70);
                    messageDialog.setItems(readString(3366));
                    break;
                }
                if (GameCanvas.keyValue != 0) {
                    needsRefresh = true;
                    gameMenu = ScrollText.createTextWindow(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                            GameCanvas.screenHeight, (byte) 2, (byte) 2,
                            new StringBuffer().append("*3-1-3-3-7 to escape*\n\n").append(GameCanvas.keyValue).toString(),
                            true, 1);
                }
                break;
            case 78:
                if (RESET__time_ != -1) {
                    RESET__time_ += GameState.frameElapsed;
                }
                if (introReady) {
                    if (loadStep != -1) {
                        advanceLoading();
                    }
                    if (RESET__time_ >= 4500L) {
                        ImageCache.releaseEntry(gameLogoSprite.index);
                        gameLogoSprite = null;
                        showScreen((byte) 1);
                    }
                }
                break;
            case 79:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 30);
                    messageDialog.setItems(readString(3299));

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        INSTANCE.showScreen((byte) 4);
                        messageDialog.setItems(readString(3326));
                    } else {
                        showScreen((byte) 30);
                        messageDialog.setItems(readString(3299));
                    }
                }
                break;
            case 113:
                if (RESET__time_ != -1) {
                    RESET__time_ += GameState.frameElapsed;
                }
                if (introReady && RESET__time_ >= 1000L) {
                    ImageCache.releaseEntry(gameLogoSprite.index);
                    gameLogoSprite = null;
                    showScreen((byte) 114);
                }
                break;
            case 114:
                if (RESET__time_ != -1) {
                    RESET__time_ += GameState.frameElapsed;
                }
                if (introReady && RESET__time_ >= 3000) {
                    ImageCache.releaseEntry(gameLogoSprite.index);
                    gameLogoSprite = null;
                    showScreen((byte) 78);
                }
                break;
            case 115:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 54);

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        closeMode(gameMode);
                        INSTANCE.showScreen((byte) 4);
                    } else {
                        showScreen((byte) 54);
                    }
                }
                break;
            case 116:
                isStartPending = true;
                autoSave = true;
                if (GameCanvas.keyCode == 97) {
                    triggerAiMatch = true;
                    showScreen((byte) 23);
                    break;
                }
                if (GameCanvas.keyCode == -6) {
                    triggerAiMatch = true;
                    returnState = 116;
                    if (currentLevelNum == 9 && (options & 1) != 0) {
                        options ^= 1;
                    }
                    showScreen((byte) 21);
                    break;
                }
                if (gameMenu.handleKey(GameCanvas.keyCode)) {
                    triggerAiMatch = true;
                    showScreen((byte) 23);
                }
                break;
            case 117:
                if (GameCanvas.keyCode != 97 && GameCanvas.keyCode != -7) {
                    if (messageDialog.handleKey(GameCanvas.keyCode)) {
                        if (messageDialog.getCurrentItem().equals(readString(3098))) {
                            modeState = 0;
                            INSTANCE.showScreen((byte) 4);
                        } else {
                            showScreen((byte) 45);
                        }
                    }
                } else {
                    showScreen((byte) 45);
                }
                if (modeState == 0) {
                    if (challengeGame != null) {
                        challengeGame.release();
                        challengeGame = null;
                    }
                    if (bonusGame != null) {
                        bonusGame.release();
                        bonusGame = null;
                    }
                }
                break;
            case 118:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 25);

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        ImageCache.releaseEntry(headerTextSprite.index);
                        headerTextSprite = null;
                        showScreen((byte) 4);
                    } else {
                        showScreen((byte) 25);
                    }
                }
                break;
            case 119:
                if (GameCanvas.keyCode == 97 || GameCanvas.keyCode == -7) {
                    showScreen((byte) 26);

                } else if (messageDialog.handleKey(GameCanvas.keyCode)) {
                    if (messageDialog.getCurrentItem().equals(readString(3098))) {
                        releaseResources();
                        tutorialPages = null;
                        ImageCache.releaseEntry(userSelector.index);
                        userSelector = null;
                        ImageCache.releaseEntry(selector.index);
                        selector = null;
                        ImageCache.releaseEntry(wheelOverlay.index);
                        wheelOverlay = null;
                        ImageCache.releaseEntry(pendingImage.index);
                        pendingImage = null;
                        showScreen((byte) 4);
                    } else {
                        showScreen((byte) 26);
                    }
                }
                break;
            default:
                break;
        }

        GameCanvas.keyCode = GameCanvas.keyValue = 0;
        cheatTriggered = false;

        if (currentState != 53) {
            GameCanvas.keyMask = 0;
        }
    }
}
