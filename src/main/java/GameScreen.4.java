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
        if (integrityToken != SplashCanvas.keyTable[6]) {
            return;
        }

        if (previousState != currentState2) {
            previousState = currentState2;
        }

        if (!GameCanvas.suspended) {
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
                    Diagram.instance.playFx((short) 0, (byte) 117);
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
                        Diagram.tempBuffer = GameState.createBuffer();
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

                            for (int index = 0; index < Diagram.tempBuffer.length; index++) {
                                Diagram.tempBuffer[index] = screen.dataBuffer.readByte();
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

                            if (confirmMenu.height < (Diagram.sprites.height + 8)) {
                                confirmMenu.setVerticalBounds(0,
                                        (Diagram.sprites.height + 8));
                            }
                            break;
                        }

                        if (board.enabled && GameCanvas.keyCode != 8) {
                            GameCanvas.keyCode = 0;
                        }

                        board.update(GameCanvas.keyCode);
                        if (board != null && board.current != null) {
                            if (board.current.type != 2) {
                                ScrollText label = Diagram.sprites;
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

                        updateView();
                        updateHud();

                        if (bottomPanel != null) {
                            bottomPanel.advance();
                        }

                        if (!board.enabled && hudDisplay != null) {
                            hudDisplay.advance();
                        }
                        break;
                    }

                    updateView();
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

                    } else if (activeDialog.handleKey(GameCanvas.keyCode)) {
                        if (activeDialog.getSelectedItem().equals(readString(3098))) {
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
                    updateView();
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
                        updateView();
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
                        updateView();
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
                                board.offsets[side] += Step.pendingMode;
                                difficulty = (byte) -board.offsets[side];
                                if (difficulty < 0) {
                                    difficulty = 0;
                                    board.offsets[side] = 0;
                                    dragging = true;
                                    Diagram.instance.playFx((short) 0, (byte) 117);
                                    cursorPos = cellWidth * difficulty << 16;
                                } else if (difficulty > maxCounter) {
                                    difficulty = maxCounter;
                                    board.offsets[side] = -maxCounter;
                                    cursorPos = cellWidth * difficulty << 16;
                                }
                            }
                            closeMode(maxStage);
                            hudDisplay = null;
                            bottomPanel = null;
                            animFrame = 0;
                            flipped = false;
                            isLocked = false;
                            updateView();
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
                    board.offsets[side] += Step.pendingMode;
                    difficulty = (byte) -board.offsets[side];
                    if (difficulty < 0) {
                        difficulty = 0;
                        board.offsets[side] = 0;
                        dragging = true;
                        Diagram.instance.playFx((short) 0, (byte) 117);
                        cursorPos = cellWidth * difficulty << 16;
                    } else if (difficulty > maxCounter) {
                        difficulty = maxCounter;
                        board.offsets[side] = -maxCounter;
                        cursorPos = cellWidth * difficulty << 16;
                    }
                }
                closeMode(maxStage);
                hudDisplay = null;
                bottomPanel = null;
                animFrame = 0;
                flipped = false;
                isLocked = false;
                updateView();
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
}
