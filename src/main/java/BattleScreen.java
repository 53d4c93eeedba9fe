import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Timed stage screen: the player's unit walks between slots, carries and
// combines items, and delivers them against the queued orders at slot 9.
public final class BattleScreen {
  // ---- walk paths between slots: [from slot][to slot] -> (x, y) steps ----
  private static final int[][][][] transitionTable =
      new int[][][][] {
        null,
        new int[][][] {
          null,
          null,
          {{8, 6}},
          {{8, 6}, {9, 7}},
          {{6, 6}, {5, 7}, {4, 8}},
          {{8, 6}, {9, 7}, {8, 8}, {7, 9}, {6, 10}},
          {{8, 6}, {9, 7}, {8, 8}, {9, 9}, {10, 10}, {9, 11}, {8, 12}},
          {{6, 6}, {5, 7}, {4, 8}, {3, 9}, {4, 10}, {3, 11}, {2, 12}, {1, 13}},
          {{8, 6},
           {9, 7},
           {8, 8},
           {9, 9},
           {10, 10},
           {9, 11},
           {8, 12},
           {7, 13},
           {6, 14},
           {5, 15},
           {4, 16}},
          {{8, 6},
           {9, 7},
           {8, 8},
           {7, 9},
           {6, 10},
           {5, 11},
           {6, 12},
           {7, 13},
           {8, 14},
           {9, 15},
           {10, 16},
           {11, 17},
           {10, 18}}
        },
        new int[][][] {
          null,
          {{7, 5}},
          null,
          {{9, 7}},
          {{7, 7}, {6, 6}, {5, 7}, {4, 8}},
          {{9, 7}, {8, 8}, {7, 9}, {6, 10}},
          {{9, 7}, {8, 8}, {9, 9}, {10, 10}, {9, 11}, {8, 12}},
          {{7, 7}, {8, 8}, {7, 9}, {6, 10}, {5, 11}, {4, 12}, {3, 11}, {2, 12}, {1, 13}},
          {{9, 7},
           {8, 8},
           {9, 9},
           {10, 10},
           {9, 11},
           {8, 12},
           {7, 13},
           {6, 14},
           {5, 15},
           {4, 16}},
          {{9, 7},
           {8, 8},
           {7, 9},
           {6, 10},
           {5, 11},
           {6, 12},
           {7, 13},
           {8, 14},
           {9, 15},
           {10, 16},
           {11, 17},
           {10, 18}}
        },
        new int[][][] {
          null,
          {{8, 6}, {7, 5}},
          {{8, 6}},
          null,
          {{8, 6}, {7, 5}, {6, 6}, {5, 7}, {4, 8}},
          {{8, 8}, {7, 9}, {6, 10}},
          {{8, 8}, {9, 9}, {10, 10}, {9, 11}, {8, 12}},
          {{8, 8}, {7, 9}, {6, 10}, {5, 11}, {4, 12}, {3, 11}, {2, 12}, {1, 13}},
          {{8, 8}, {9, 9}, {10, 10}, {9, 11}, {8, 12}, {7, 13}, {6, 14}, {5, 15}, {4, 16}},
          {{8, 8},
           {7, 9},
           {6, 10},
           {5, 11},
           {6, 12},
           {7, 13},
           {8, 14},
           {9, 15},
           {10, 16},
           {11, 17},
           {10, 18}}
        },
        new int[][][] {
          null,
          {{5, 7}, {6, 6}, {7, 5}},
          {{5, 7}, {6, 6}, {7, 7}, {8, 6}},
          {{5, 7}, {6, 6}, {7, 7}, {8, 8}, {9, 7}},
          null,
          {{3, 9}, {4, 10}, {5, 11}, {6, 10}},
          {{3, 9}, {4, 10}, {5, 11}, {6, 12}, {7, 13}, {8, 12}},
          {{3, 9}, {4, 10}, {3, 11}, {2, 12}, {1, 13}},
          {{3, 9}, {4, 10}, {5, 11}, {6, 12}, {7, 13}, {6, 14}, {5, 15}, {4, 16}},
          {{3, 9},
           {4, 10},
           {5, 11},
           {6, 12},
           {7, 13},
           {8, 14},
           {9, 15},
           {10, 16},
           {11, 17},
           {10, 18}}
        },
        new int[][][] {
          null,
          {{7, 9}, {8, 8}, {9, 7}, {8, 6}, {7, 5}},
          {{7, 9}, {8, 8}, {9, 7}, {8, 6}},
          {{7, 9}, {8, 8}, {9, 7}},
          {{5, 11}, {4, 10}, {3, 9}, {4, 8}},
          null,
          {{5, 11}, {6, 12}, {7, 13}, {8, 12}},
          {{5, 11}, {4, 12}, {3, 11}, {2, 12}, {1, 13}},
          {{5, 11}, {6, 12}, {7, 13}, {6, 14}, {5, 15}, {4, 16}},
          {{5, 11}, {6, 12}, {7, 13}, {8, 14}, {9, 15}, {10, 16}, {11, 17}, {10, 18}}
        },
        new int[][][] {
          null,
          {{9, 11}, {10, 10}, {9, 9}, {8, 8}, {9, 7}, {8, 6}, {7, 5}},
          {{9, 11}, {10, 10}, {9, 9}, {8, 8}, {9, 7}, {8, 6}},
          {{9, 11}, {10, 10}, {9, 9}, {8, 8}, {9, 7}},
          {{7, 13}, {6, 12}, {5, 11}, {4, 12}, {3, 11}, {2, 10}, {3, 9}, {4, 8}},
          {{7, 13}, {6, 12}, {5, 11}, {6, 10}},
          null,
          {{7, 13}, {6, 12}, {5, 11}, {4, 12}, {3, 11}, {2, 12}, {1, 13}},
          {{7, 13}, {6, 14}, {5, 15}, {4, 16}},
          {{7, 13}, {8, 14}, {9, 15}, {10, 16}, {11, 17}, {10, 18}}
        },
        new int[][][] {
          null,
          {{2, 12}, {3, 11}, {4, 10}, {3, 9}, {4, 8}, {5, 7}, {6, 6}, {7, 5}},
          {{2, 12}, {3, 11}, {4, 10}, {5, 11}, {6, 10}, {7, 9}, {8, 8}, {9, 7}, {8, 6}},
          {{2, 12}, {3, 11}, {4, 12}, {5, 11}, {6, 10}, {7, 9}, {8, 8}, {9, 7}},
          {{2, 12}, {3, 11}, {4, 10}, {3, 9}, {4, 8}},
          {{2, 12}, {3, 11}, {4, 12}, {5, 11}, {6, 10}},
          {{2, 12}, {3, 11}, {4, 12}, {5, 13}, {6, 14}, {7, 13}, {8, 12}},
          null,
          {{2, 12}, {3, 11}, {4, 12}, {5, 13}, {6, 14}, {5, 15}, {4, 16}},
          {{2, 12}, {3, 11}, {4, 12}, {5, 13}, {6, 14}, {7, 15}, {8, 16}, {9, 17}, {10, 18}}
        },
        new int[][][] {
          null,
          {{5, 15},
           {6, 14},
           {7, 13},
           {8, 12},
           {9, 11},
           {10, 10},
           {9, 9},
           {8, 8},
           {9, 7},
           {8, 6},
           {7, 5}},
          {{5, 15},
           {6, 14},
           {7, 13},
           {8, 12},
           {9, 11},
           {10, 10},
           {9, 9},
           {8, 8},
           {9, 7},
           {8, 6}},
          {{5, 15},
           {6, 14},
           {7, 13},
           {8, 12},
           {9, 11},
           {10, 10},
           {9, 9},
           {8, 8},
           {9, 7}},
          {{5, 15},
           {6, 14},
           {7, 13},
           {8, 12},
           {9, 11},
           {10, 10},
           {9, 9},
           {8, 8},
           {7, 7},
           {6, 6},
           {5, 7},
           {4, 8}},
          {{5, 15},
           {6, 14},
           {7, 13},
           {8, 12},
           {9, 11},
           {10, 10},
           {9, 9},
           {8, 8},
           {7, 9},
           {6, 10}},
          {{5, 15}, {6, 14}, {7, 13}, {8, 12}},
          {{3, 15},
           {4, 14},
           {5, 13},
           {4, 12},
           {5, 11},
           {4, 10},
           {3, 9},
           {2, 10},
           {1, 11},
           {2, 12},
           {1, 13}},
          null,
          {{5, 15}, {6, 14}, {7, 15}, {8, 16}, {9, 17}, {10, 18}}
        },
        new int[][][] {
          null,
          {{11, 17},
           {10, 16},
           {9, 15},
           {8, 14},
           {7, 13},
           {8, 12},
           {9, 11},
           {10, 10},
           {9, 9},
           {8, 8},
           {9, 7},
           {8, 6},
           {7, 5}},
          {{11, 17},
           {10, 16},
           {9, 15},
           {8, 14},
           {7, 13},
           {8, 12},
           {9, 11},
           {10, 10},
           {9, 9},
           {8, 8},
           {9, 7},
           {8, 6}},
          {{11, 17},
           {10, 16},
           {9, 15},
           {8, 14},
           {7, 13},
           {8, 12},
           {9, 11},
           {10, 10},
           {9, 9},
           {8, 8},
           {9, 7}},
          {{11, 17},
           {10, 16},
           {9, 15},
           {8, 14},
           {7, 13},
           {6, 12},
           {5, 11},
           {4, 10},
           {3, 9},
           {4, 8}},
          {{11, 17},
           {10, 16},
           {9, 15},
           {8, 14},
           {7, 13},
           {6, 12},
           {5, 11},
           {6, 10}},
          {{11, 17}, {10, 16}, {9, 15}, {8, 14}, {7, 13}, {8, 12}},
          {{9, 19},
           {8, 18},
           {7, 17},
           {8, 16},
           {7, 15},
           {6, 14},
           {5, 13},
           {4, 12},
           {3, 11},
           {2, 12},
           {1, 13}},
          {{9, 19}, {8, 18}, {7, 17}, {8, 16}, {7, 15}, {6, 14}, {5, 15}, {4, 16}},
          null
        }
      };
  private MapView map;
  private byte side;
  private byte flags;
  private int timeLeft;
  private int maxWaves;
  private int spawned;
  private int activeCount;
  private int idleTimer;
  private int unlockMask;
  private char[] statusText;
  private byte selected;
  private Slot2[] images;
  private static int panelY;
  private byte slotCount;
  private Sprite3[] slotSprites;
  private char[] titleChars;
  private Sprite3 arrow;
  private int cooldown;
  private int lane;
  private Sprite3[] menuItems;
  private char[] line1Chars;
  private char[] line2Chars;
  private Sprite3 icon1;
  private char[] line3Chars;
  private Sprite3 icon2;
  private char[] line4Chars;
  private char[] digitBuf;
  private int panelLeft;
  private int panelTop;
  private int textX;
  private int queueLength;
  private short[] inputQueue;
  private Sprite3[] units;
  private Sprite[] unitCards;
  private static final int[] fillColors = {
    15126774, 11779064, 16553890, 14400212, 9882111, 16753030
  };
  private static final int[] borderColors = {
    6904421, 6904421, 6904421, 6904501, 8028603, 13838592
  };
  private static final int[] slotMasks = {
    0x20000, 0x20000, 0x2, 0x0, 0x14, 0x40000, 0x18, 0xa000, 0x5000, 0x0
  };
  private int selectedSlot;
  private static int panelX;
  private byte targetSlot;
  private int stateTimer;
  private int panelHeight;
  // Per lane, the item bit chosen by each of the four direction keys.
  private static final int[] moveTable = {
    0x800, 0x100, 0x200, 0x400,
    0x200, 0x800, 0x400, 0x100,
    0x100, 0x400, 0x200, 0x800,
    0x400, 0x100, 0x800, 0x200,
    0x200, 0x800, 0x100, 0x400,
    0x100, 0x800, 0x200, 0x400,
    0x400, 0x800, 0x200, 0x100,
    0x800, 0x100, 0x400, 0x200,
    0x200, 0x400, 0x100, 0x800,
    0x100, 0x200, 0x400, 0x800
  };
  private int[] unitFlags;
  private Sprite selectedUnit;
  private int heldFlags;
  private int state;
  private Sprite3[] unitHighlights;
  private byte dragState;
  private Sprite3 overlay = null;
  private int[] slotTypes;
  private int panelWidth;
  public static int stateGuardA = 7519;
  public static int stateGuardB = 57275;
  public static int stateGuardC = 2139;
  public static int stateGuardD = 46332;

  public void loadStep() {
    if (stateGuardC != SplashCanvas.keyTable[16]) return;
    if (overlay == null) overlay = new Sprite3((short) 3092);
    switch (GameScreen.loadStep % 8) {
      case 0:
        {
          ImageCache.resetPacks();
          panelX = (GameCanvas.screenWidth - 166) / 2;
          panelY =
              GameCanvas.screenHeight >= 204
                  ? ((GameCanvas.screenHeight + 160) / 2 + 2)
                  : (GameCanvas.screenHeight - 21);
          int k = (GameScreen.minStage << 2) + 18;
          ((DataBuffer) GameScreen.logoSprite.data).seek(k);
          timeLeft = (255 & ((DataBuffer) GameScreen.logoSprite.data).readByte()) * 1000;
          side = ((DataBuffer) GameScreen.logoSprite.data).readByte();
          maxWaves = ((DataBuffer) GameScreen.logoSprite.data).readByte();
          flags = ((DataBuffer) GameScreen.logoSprite.data).readByte();
        }
        GameScreen.loadStep++;
        return;
      case 1:
        {
          map = new MapView();
          while (map.load(side) != -1) {}
          MapView.mapRight =
              (short) (map.getWidth() + ((GameCanvas.screenWidth - map.getWidth()) >> 1));
          MapView.mapBottom =
              (short) (map.getHeight() + ((GameCanvas.screenHeight - map.getHeight()) >> 1));
          units = new Sprite3[10];
          unitCards = new Sprite[10];
          unitFlags = new int[10];
          for (int i = 0; i < map.spriteCount; i++) {
            Sprite li;
            if ((li = map.sprites[i]) != null) {
              if (li.kind == 0) {
                selectedUnit = li;
              } else if (li.kind == 2) {
                int i2 = li.linkData.values[0];
                unitCards[i2] = li;
                units[i2] = map.findSprite(li.linkData.values[1]);
              } else if ((flags & 8) != 0 && (li.kind == 19 || li.kind == 31)) {
                li.spriteData.tag ^= 8;
                units[0] = li;
              } else if ((flags & 8) != 0 && li.kind == 17) {
                li.spriteData.tag ^= 8;
              } else if ((flags & 4) != 0 && (li.kind == 23 || li.kind == 29)) {
                li.spriteData.tag ^= 8;
                units[2].setChild(1, new Sprite3((short) 3102));
                units[2].playChild(1, 0, false);
                unitFlags[2] = 2;
              } else if ((flags & 2) != 0 && li.kind == 12) {
                li.setSequence(8, false, false);
              } else if ((flags & 2) != 0 && li.kind == 28) {
                li.setSequence(12, false, false);
              }
            }
          }
        }
        GameScreen.loadStep++;
        return;
      case 2:
        {
          map.addSprite(unitCards[5]);
          heldFlags = 0;
          images = new Slot2[3];
          Slot2 ll = null;
          for (int idx = 0; idx < 3; idx++) {
            images[idx] = ImageCache.findEntry((short) (idx + (side == 0 ? 4 : 7)));
            if (images[idx] == null) {
              if (ll == null) {
                ll = ImageCache.loadEntry((short) 2097, 5);
              }
              if (side == 0) {
                GraphicsUtil.setPaletteColor(ll, 1, fillColors[idx]);
                GraphicsUtil.setPaletteColor(ll, 2, borderColors[idx]);
              } else {
                GraphicsUtil.setPaletteColor(ll, 1, fillColors[idx + 3]);
                GraphicsUtil.setPaletteColor(ll, 2, borderColors[idx + 3]);
              }
              GraphicsUtil.applyChecksum(ll, 0);
              Image image = Image.createImage((byte[]) ll.data, 0, ((byte[]) ll.data).length);
              images[idx] = ImageCache.putOffsetEntry(image, (short) (idx + (side == 0 ? 4 : 7)));
            } else {
              ImageCache.putOffsetEntry((Object) null, (short) (idx + (side == 0 ? 4 : 7)));
            }
          }
          if (ll != null) {
            ImageCache.releaseEntry(ll.index);
          }
        }
        GameScreen.loadStep++;
        return;
      case 3:
        {
          dragState = 0;
          targetSlot = -1;
          stateTimer = 0;
          slotCount = 0;
          slotSprites = new Sprite3[4];
          slotTypes = new int[4];
          titleChars =
              ScrollText.insertNumber(
                      GameScreen.selectString(side, 3696, 3710, 0, 0), maxWaves)
                  .toCharArray();
          activeCount = 0;
          idleTimer = 0;
          spawned = 0;
          String str =
              GameScreen.selectString(
                  side,
                  3726,
                  3742,
                  0,
                  0);
          String str2;
          if (GameScreen.difficulty3 == 0) {
            str2 = ScrollText.insertNumber(str, spawned);
            str2 = ScrollText.insertNumber(str2, maxWaves);
          } else {
            str2 = ScrollText.insertNumber(str, 0);
            str2 = ScrollText.insertNumber(str2, 0);
          }
          statusText = str2.toCharArray();
          inputQueue = new short[5];
          queueLength = 0;
          arrow = new Sprite3((short) 3091);
          digitBuf = new char[1];
        }
        GameScreen.loadStep++;
        return;
      case 4:
        {
          menuItems = new Sprite3[7];
          if (side == 0) {
            units[9] = new Sprite3((short) 3094);
            units[9].setSequence(0, false, false);
            units[9].posX = ((panelX + 124) - Sprite2.baseX) + 22;
            units[9].posY = (panelY - Sprite2.baseY) + 20;
            unlockMask = ((flags & 4) != 0 ? 114 : 0);
            menuItems[0] = new Sprite3((short) 3097);
            menuItems[0].setSequence(1, false, false);
            menuItems[1] = new Sprite3((short) 3097);
            menuItems[1].setSequence(2, false, false);
            menuItems[2] = new Sprite3((short) 3097);
            menuItems[2].setSequence(0, false, false);
            menuItems[3] = new Sprite3((short) 3097);
            menuItems[3].setSequence(3, false, false);
            menuItems[4] = new Sprite3((short) 3097);
            menuItems[4].setSequence(5, false, false);
            menuItems[5] = new Sprite3((short) 3097);
            menuItems[5].setSequence(4, false, false);
            menuItems[6] = new Sprite3((short) 3097);
            menuItems[6].setSequence(6, false, false);
          } else {
            units[9] = new Sprite3((short) 3098);
            units[9].setSequence(0, false, false);
            units[9].posX = ((panelX + 124) - Sprite2.baseX) + 22;
            units[9].posY = (panelY - Sprite2.baseY) + 10;
            unlockMask = ((flags & 4) != 0 ? 210 : 0);
            menuItems[0] = new Sprite3((short) 3100);
            menuItems[0].setSequence(14, false, false);
            menuItems[1] = new Sprite3((short) 3100);
            menuItems[1].setSequence(13, false, false);
            menuItems[2] = new Sprite3((short) 3100);
            menuItems[2].setSequence(12, false, false);
            menuItems[3] = new Sprite3((short) 3100);
            menuItems[3].setSequence(11, false, false);
            menuItems[4] = buildUnit(131104);
            menuItems[5] = buildUnit(131136);
            menuItems[6] = buildUnit(131200);
          }
        }
        GameScreen.loadStep++;
        return;
      case 5:
        {
          for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].posX = 26 - Sprite2.baseX;
            menuItems[i].posY = 20 - Sprite2.baseY;
            if (side == 1 && i >= 0 && i <= 3) {
              menuItems[i].posY += 20;
            }
          }
        }
        GameScreen.loadStep++;
        return;
      case 6:
        {
          unitHighlights = new Sprite3[10];
          for (int i = 0; i < unitFlags.length; i++) {
            if (unitHighlights[i] == null && 0 != i) {
              unitHighlights[i] = new Sprite3((short) 3093);
              unitHighlights[i].setSequence(i - 1, true, false);
              if (units[i] != null) units[i].animated = true;
            }
          }
        }
        refreshSlots();
        selectedSlot = 9;
        GameScreen.loadStep++;
        return;
    }
  }

  public void paint(Graphics graphics) {
    if (BattleScreen.stateGuardA != SplashCanvas.keyTable[14]) return;
    GraphicsUtil.primaryStyle = null;
    GraphicsUtil.shadowStyle = null;
    GraphicsUtil.shadowEnabled = false;
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    map.paint(graphics);
    units[9].paint(false);
    int index = (selected + (side == 0 ? 0 : 3));
    graphics.setColor(fillColors[index]);
    graphics.fillRect(panelX, panelY, 124, ((Image) images[selected].data).getHeight() - 1);
    graphics.setColor(borderColors[index]);
    graphics.drawRect(panelX, panelY, 124, ((Image) images[selected].data).getHeight() - 1);
    GraphicsUtil.drawHandleRegion(
        images[selected],
        0,
        0,
        4,
        ((Image) images[selected].data).getHeight(),
        0,
        panelX - 3,
        panelY);
    GraphicsUtil.drawHandleRegion(
        images[selected],
        ((Image) images[selected].data).getWidth() - 8,
        0,
        8,
        ((Image) images[selected].data).getHeight(),
        0,
        panelX + 124,
        panelY);
    if (dragState == 4) {
      if (GameState.frameTime % 400L < 200L) {
        GraphicsUtil.primaryStyle = ScrollText.getFont(0);
        int x = panelX + ((124 - GraphicsUtil.measureText(titleChars, 0, titleChars.length)) / 2);
        GraphicsUtil.drawText(titleChars, 0, titleChars.length, x, panelY + 2);
      }
    } else {
      for (int idx = 0; idx < slotCount; idx++) {
        if (dragState == 2 && idx >= targetSlot) {
          slotSprites[idx].paintAt(
              (((idx * 30 + panelX) + 40) - Sprite2.baseX) - ((30 * stateTimer) / 600),
              (panelY - Sprite2.baseY) + 11,
              false,
              false);
        } else if (targetSlot != idx || dragState != 1 || GameState.frameTime % 400L < 200L) {
          slotSprites[idx].paintAt(
              (idx * 30 + panelX) + 10 - Sprite2.baseX,
              (panelY - Sprite2.baseY) + 11,
              false,
              false);
        }
      }
    }
    GraphicsUtil.primaryStyle = ScrollText.getFont(1);
    GraphicsUtil.drawText(statusText, 0, statusText.length, 8, 2);
    GameScreen.drawTimer(timeLeft, 1);
    switch (state) {
      case 0:
      case 1:
      case 2:
        break;
      case 3:
        {
          graphics.setColor(15126774);
          graphics.fillRect(panelLeft, panelTop, panelWidth, panelHeight);
          int y = panelTop + 2;
          graphics.setColor(9319576);
          GraphicsUtil.primaryStyle = ScrollText.getFont(1);
          graphics.fillRect(panelLeft, panelTop, panelWidth, GraphicsUtil.primaryStyle.lineHeight + 4);
          GraphicsUtil.drawText(line1Chars, 0, line1Chars.length, textX, y);
          int rowY = y + GraphicsUtil.primaryStyle.lineHeight;
          GraphicsUtil.primaryStyle = ScrollText.getFont(0);
          digitBuf[0] = '1';
          GraphicsUtil.drawText(
              digitBuf, 0, 1, (panelLeft + 4), rowY + (40 - GraphicsUtil.primaryStyle.lineHeight) / 2);
          icon1.paintAt(panelLeft + icon1.posX, rowY + icon1.posY, false, false);
          GraphicsUtil.drawText(
              line2Chars, 0, line2Chars.length, (panelLeft + 44),
              rowY + (40 - GraphicsUtil.primaryStyle.lineHeight) / 2);
          rowY += 40;
          digitBuf[0] = '2';
          GraphicsUtil.drawText(
              digitBuf, 0, 1, (panelLeft + 4), rowY + (40 - GraphicsUtil.primaryStyle.lineHeight) / 2);
          icon2.paintAt(panelLeft + icon2.posX, rowY + icon2.posY, false, false);
          GraphicsUtil.drawText(
              line3Chars, 0, line3Chars.length, (panelLeft + 44),
              rowY + (40 - GraphicsUtil.primaryStyle.lineHeight) / 2);
          rowY += 40;
          digitBuf[0] = '3';
          GraphicsUtil.drawText(
              digitBuf, 0, 1, (panelLeft + 4), rowY + (40 - GraphicsUtil.primaryStyle.lineHeight) / 2);
          GraphicsUtil.drawText(
              line4Chars, 0, line4Chars.length, (panelLeft + 44),
              rowY + (40 - GraphicsUtil.primaryStyle.lineHeight) / 2);
          graphics.setColor(0);
          graphics.drawRect(panelLeft, panelTop, panelWidth, panelHeight);
          break;
        }
      case 4:
        {
          arrow.paintAt(
              (GameCanvas.screenWidth - Sprite2.baseX) / 2,
              (GameCanvas.screenHeight - Sprite2.baseY) / 2,
              false,
              false);
          break;
        }
      case 5:
        {
          arrow.paintAt(
              (GameCanvas.screenWidth - Sprite2.baseX) / 2,
              (GameCanvas.screenHeight - Sprite2.baseY) / 2,
              false,
              false);
          break;
        }
      default:
        break;
    }
  }

  public void tick() {
    if (BattleScreen.stateGuardA != SplashCanvas.keyTable[14]) return;
    boolean skipStates = false;
    if (GameScreen.difficulty3 == 0) {
      timeLeft -= GameState.frameElapsed;
    } else {
      skipStates = true;
      BattleScreen battle = this;
      switch (GameScreen.difficulty3) {
        case 1:
          {
            if ((GameScreen.leftBound & 2) != 0) {
              if (battle.side == 1) {
                GameScreen.difficulty3 = 3;
                GameCanvas.keyMask = 0;
              } else {
                GameScreen.difficulty3 = 4;
                GameCanvas.keyMask = 0;
              }
            } else {
              battle.slotSprites[0] = battle.buildUnit(557600);
              battle.slotTypes[0] = 557600;
              battle.slotCount = 1;
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 3860, 3900, 0, 0),
                  (short) 64,
                  (byte) 1,
                  (byte) 81,
                  true);
            }
            break;
          }
        case 3:
          {
            if (battle.side == 1 && (GameScreen.leftBound & 4) == 0) {
              battle.slotSprites[0] = battle.buildUnit(557600);
              battle.slotTypes[0] = 557600;
              battle.slotCount = 1;
              GameScreen.startLevel(
                  GameScreen.readString(
                      4901),
                  (short) 64,
                  (byte) 0,
                  (byte) 20,
                  true);
            } else {
              GameScreen.difficulty3 = 4;
              GameCanvas.keyMask = 0;
            }
            break;
          }
        case 4:
          {
            if ((battle.flags & 4) != 0 && (GameScreen.leftBound & 8) == 0) {
              battle.spawnSlotItem(4);
              GameScreen.startLevel(
                  GameScreen.readString(
                      5236),
                  (short) 64,
                  (byte) 1,
                  (byte) 83,
                  true);
            } else {
              GameScreen.difficulty3 = 5;
              GameCanvas.keyMask = 0;
            }
            break;
          }
        case 5:
          {
            if ((battle.flags & 8) != 0 && (GameScreen.leftBound & 16) == 0) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 5043, 5083, 0, 0),
                  (short) 64,
                  (byte) 1,
                  (byte) 84,
                  true);
            } else {
              GameScreen.difficulty3 = 6;
              GameCanvas.keyMask = 0;
            }
            break;
          }
        case 6:
          {
            if ((battle.flags & 2) != 0 && (GameScreen.leftBound & 32) == 0) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 5126, 5185, 0, 0),
                  (short) 64,
                  (byte) 1,
                  (byte) 85,
                  true);
            } else {
              GameScreen.startLevel(null, (short) -1, (byte) 0, (byte) 0, true);
            }
            break;
          }
        case 7:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 3936, 3965, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 86,
                  true);
            }
            break;
          }
        case 8:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 3993, 4040, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 87,
                  true);
            }
            break;
          }
        case 9:
          {
            if (GameCanvas.keyMask == 4) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 4085, 4119, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 88,
                  true);
            } else if ((battle.heldFlags & 65540) != 0) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 4147, 4179, 0, 0),
                  (short) 64,
                  (byte) 1,
                  (byte) 110,
                  true);
            }
            break;
          }
        case 10:
          {
            if ((battle.heldFlags & 131072) != 0) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 4211, 4242, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 89,
                  true);
            }
            break;
          }
        case 11:
          {
            if ((GameCanvas.keyMask & 26) != 0) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 4272, 4292, 0, 0),
                  (short) 4,
                  (byte) 0,
                  (byte) 11,
                  false);
            } else if ((battle.heldFlags & 262144) != 0) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 4310, 4351, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 90,
                  true);
            }
            break;
          }
        case 12:
          {
            if (GameCanvas.keyMask == 16) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 4384, 4424, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 91,
                  true);
            }
            break;
          }
        case 13:
          {
            if (GameCanvas.keyMask == 8) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 4447, 4479, 0, 0),
                  (short) 128,
                  (byte) 0,
                  (byte) 13,
                  false);
            } else if ((battle.heldFlags & 524288) != 0) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 4505, 4532, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 92,
                  true);
            }
            break;
          }
        case 15:
          {
            if ((battle.heldFlags & 4) != 0) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 4673, 4706, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 94,
                  true);
            } else if ((battle.heldFlags & 8) != 0) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 4673, 4706, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 94,
                  true);
            }
            break;
          }
        case 16:
          {
            if ((battle.heldFlags & 16) != 0) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 4743, 4776, 0, 0),
                  (short) 64,
                  (byte) 1,
                  (byte) 95,
                  true);
            }
            break;
          }
        case 18:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.difficulty3 = 5;
              GameCanvas.keyMask = 0;
            }
            break;
          }
        case 19:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel(null, (short) -1, (byte) 0, (byte) 0, false);
            }
            break;
          }
        case 20:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel(
                  GameScreen.readString(
                      4937),
                  (short) 64,
                  (byte) 0,
                  (byte) 21,
                  true);
            }
            break;
          }
        case 21:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel(
                  GameScreen.readString(
                      4994),
                  (short) 64,
                  (byte) 0,
                  (byte) 100,
                  true);
            }
            break;
          }
        case 22:
          {
            if ((battle.heldFlags & 65540) != 0) {
              GameScreen.bgOffset = 128;
            } else if ((battle.heldFlags & 131072) != 0) {
              GameScreen.bgOffset = 64;
            } else if ((battle.heldFlags & 262144) != 0) {
              GameScreen.bgOffset = 512;
            } else if ((battle.heldFlags & 524288) != 0) {
              GameScreen.bgOffset = 1024;
            }
            break;
          }
        case 23:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.difficulty3 = 4;
              GameCanvas.keyMask = 0;
            }
            break;
          }
        case 24:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.difficulty3 = 6;
              GameCanvas.keyMask = 0;
            }
            break;
          }
        case 25:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 4847, 4874, 0, 0),
                  (short) 64,
                  (byte) 1,
                  (byte) 19,
                  true);
            }
            break;
          }
        case 26:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel(
                  GameScreen.readString(
                      5280),
                  (short) 64,
                  (byte) 1,
                  (byte) 105,
                  true);
            }
            break;
          }
        case 27:
          {
            if ((battle.heldFlags & 2) != 0) {
              GameScreen.startLevel(
                  GameScreen.readString(
                      5297),
                  (short) 64,
                  (byte) 1,
                  (byte) 106,
                  true);
            }
            break;
          }
        case 29:
          {
            if ((battle.heldFlags & 2) == 0) {
              GameScreen.startLevel(
                  GameScreen.readString(
                      5375),
                  (short) 64,
                  (byte) 1,
                  (byte) 30,
                  true);
            }
            break;
          }
        case 30:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.difficulty3 = 5;
              GameCanvas.keyMask = 0;
            }
            break;
          }
        case 81:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel("", (short) 64, (byte) 1, (byte) 7, false);
              {
                GameScreen.cursorCoords[0] = 20;
                GameScreen.bestScores[0] = -24;
                GameScreen.cursorCoords[1] = ((GameCanvas.screenWidth - 20));
                GameScreen.bestScores[1] = -24;
              }
              GameScreen.setLevelIndex((byte) 1);
            }
            break;
          }
        case 83:
          {
            if (GameCanvas.keyMask == 64) {
              if ((battle.flags & 4) != 0 && (GameScreen.leftBound & 8) == 0) {
                battle.spawnSlotItem(4);
                GameScreen.startLevel("", (short) 64, (byte) 1, (byte) 26, false);
                battle.map.saveState();
                GameScreen.cursorCoords[0] = battle.units[4].posX + Sprite2.baseX;
                GameScreen.bestScores[0] = (battle.units[4].posY + Sprite2.baseY) - 35;
                battle.map.restoreState();
                GameScreen.setLevelIndex((byte) 1);
              } else {
                GameScreen.difficulty3 = 5;
                GameCanvas.keyMask = 0;
              }
            }
            break;
          }
        case 84:
          {
            if (GameCanvas.keyMask == 64) {
              if ((battle.flags & 8) != 0 && (GameScreen.leftBound & 16) == 0) {
                GameScreen.startLevel("", (short) 64, (byte) 1, (byte) 24, true);
                battle.map.saveState();
                GameScreen.cursorCoords[0] = battle.units[0].posX + Sprite2.baseX;
                GameScreen.bestScores[0] = (battle.units[0].posY + Sprite2.baseY) - 35;
                battle.map.restoreState();
              } else {
                GameScreen.difficulty3 = 6;
                GameCanvas.keyMask = 0;
              }
            }
            break;
          }
        case 85:
          {
            if (GameCanvas.keyMask == 64) {
              if ((battle.flags & 2) != 0 && (GameScreen.leftBound & 32) == 0) {
                GameScreen.startLevel("", (short) 64, (byte) 1, (byte) 25, true);
                battle.map.saveState();
                GameScreen.cursorCoords[0] = battle.units[5].posX + Sprite2.baseX;
                GameScreen.bestScores[0] = (battle.units[5].posY + Sprite2.baseY) - 35;
                battle.map.restoreState();
              } else {
                GameScreen.startLevel(null, (short) -1, (byte) 0, (byte) 0, false);
              }
            }
            break;
          }
        case 86:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel("", (short) 64, (byte) 0, (byte) 8, false);
              if (battle.side == 0) {
                GameScreen.cursorCoords[0] = panelX + 12;
                GameScreen.bestScores[0] = panelY;
              } else {
                GameScreen.cursorCoords[0] = panelX + 8;
                GameScreen.bestScores[0] = panelY - 10;
              }
              GameScreen.setLevelIndex((byte) 1);
            }
            break;
          }
        case 87:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel("", (short) 6, (byte) 0, (byte) 9, false);
              battle.map.saveState();
              GameScreen.cursorCoords[0] = battle.units[4].posX + Sprite2.baseX;
              GameScreen.bestScores[0] = (battle.units[4].posY + Sprite2.baseY) - 35;
              GameScreen.cursorCoords[1] = battle.units[6].posX + Sprite2.baseX;
              GameScreen.bestScores[1] = (battle.units[6].posY + Sprite2.baseY) - 35;
              battle.map.restoreState();
            }
            break;
          }
        case 88:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel("", (short) 2, (byte) 0, (byte) 9, false);
              battle.map.saveState();
              GameScreen.cursorCoords[0] = battle.units[4].posX + Sprite2.baseX;
              GameScreen.bestScores[0] = (battle.units[4].posY + Sprite2.baseY) - 35;
              battle.map.restoreState();
            } else if ((battle.heldFlags & 65540) != 0) {
              GameScreen.startLevel(
                  GameScreen.selectString(
                      battle.side, 4147, 4179, 0, 0),
                  (short) 64,
                  (byte) 1,
                  (byte) 110,
                  true);
            }
            break;
          }
        case 89:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel("", (short) 64, (byte) 0, (byte) 11, false);
              battle.map.saveState();
              GameScreen.cursorCoords[0] = battle.units[5].posX + Sprite2.baseX;
              GameScreen.bestScores[0] = (battle.units[5].posY + Sprite2.baseY) - 35;
              battle.map.restoreState();
            }
            break;
          }
        case 90:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel("", (short) 528, (byte) 0, (byte) 12, false);
              battle.map.saveState();
              GameScreen.cursorCoords[0] = battle.units[7].posX + Sprite2.baseX;
              GameScreen.bestScores[0] = (battle.units[7].posY + Sprite2.baseY) - 35;
              GameScreen.cursorCoords[1] = battle.units[8].posX + Sprite2.baseX;
              GameScreen.bestScores[1] = (battle.units[8].posY + Sprite2.baseY) - 35;
              battle.map.restoreState();
            }
            break;
          }
        case 91:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel("", (short) 512, (byte) 0, (byte) 13, false);
              battle.map.saveState();
              GameScreen.cursorCoords[0] = battle.units[7].posX + Sprite2.baseX;
              GameScreen.bestScores[0] = (battle.units[7].posY + Sprite2.baseY) - 35;
              battle.map.restoreState();
            }
            break;
          }
        case 92:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel("", (short) 1024, (byte) 0, (byte) 14, false);
              battle.map.saveState();
              GameScreen.cursorCoords[0] = battle.units[9].posX - 2;
              GameScreen.bestScores[0] =
                  ((battle.units[9].posY + battle.units[9].getRelY()) - 10);
              battle.map.restoreState();
            }
            break;
          }
        case 94:
          {
            if (GameCanvas.keyMask == 64) {
              if ((battle.heldFlags & 4) != 0) {
                GameScreen.startLevel("", (short) 4, (byte) 0, (byte) 16, false);
                battle.map.saveState();
                GameScreen.cursorCoords[0] = battle.units[6].posX + Sprite2.baseX;
                GameScreen.bestScores[0] = (battle.units[6].posY + Sprite2.baseY) - 35;
                battle.map.restoreState();
              } else if ((battle.heldFlags & 8) != 0) {
                GameScreen.startLevel("", (short) 2, (byte) 0, (byte) 16, false);
                battle.map.saveState();
                GameScreen.cursorCoords[0] = battle.units[4].posX + Sprite2.baseX;
                GameScreen.bestScores[0] = (battle.units[4].posY + Sprite2.baseY) - 35;
                battle.map.restoreState();
              }
            }
            break;
          }
        case 95:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel("", (short) 256, (byte) 1, (byte) 17, false);
              battle.map.saveState();
              GameScreen.cursorCoords[0] = battle.units[3].posX + Sprite2.baseX;
              GameScreen.bestScores[0] = (battle.units[3].posY + Sprite2.baseY) - 35;
              battle.map.restoreState();
            }
            break;
          }
        case 100:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel("", (short) 2, (byte) 0, (byte) 22, false);
              GameScreen.cursorCoords[0] = panelX + 10;
              GameScreen.bestScores[0] = panelY - 10;
            }
            break;
          }
        case 105:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel("", (short) 8, (byte) 1, (byte) 27, false);
              battle.map.saveState();
              GameScreen.cursorCoords[0] = battle.units[2].posX + Sprite2.baseX;
              GameScreen.bestScores[0] = (battle.units[2].posY + Sprite2.baseY) - 45;
              battle.map.restoreState();
            }
            break;
          }
        case 106:
          {
            if (GameCanvas.keyMask == 64) {
              if ((battle.heldFlags & 2) != 0) {
                GameScreen.startLevel("", (short) 2, (byte) 1, (byte) 28, true);
                battle.map.saveState();
                GameScreen.cursorCoords[0] = battle.units[4].posX + Sprite2.baseX;
                GameScreen.bestScores[0] = (battle.units[4].posY + Sprite2.baseY) - 35;
                battle.map.restoreState();
                GameScreen.setLevelIndex((byte) 0);
              }
            }
            break;
          }
        case 110:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel("", (short) 128, (byte) 0, (byte) 10, false);
              battle.map.saveState();
              GameScreen.cursorCoords[0] = battle.units[1].posX + Sprite2.baseX;
              GameScreen.bestScores[0] = (battle.units[1].posY + Sprite2.baseY) - 20;
              battle.map.restoreState();
            }
            break;
          }
        case 111:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.startLevel("", (short) 6, (byte) 0, (byte) 15, false);
              battle.map.saveState();
              GameScreen.cursorCoords[0] = battle.units[4].posX + Sprite2.baseX;
              GameScreen.bestScores[0] = (battle.units[4].posY + Sprite2.baseY) - 35;
              GameScreen.cursorCoords[1] = battle.units[6].posX + Sprite2.baseX;
              GameScreen.bestScores[1] = (battle.units[6].posY + Sprite2.baseY) - 35;
              battle.map.restoreState();
            }
            break;
          }
        default:
          break;
      }
    }
    map.update();
    units[9].advance();
    switch (state) {
      case 0:
        {
          recordInput();
          {
            GameCanvas.keyMask = 0;
            if (queueLength > 0) {
              GameCanvas.keyMask = inputQueue[0];
              for (int idx = 1; idx < queueLength; idx++) {
                inputQueue[idx - 1] = inputQueue[idx];
              }
              queueLength--;
            }
            {
              int kind = -1;
              if (GameCanvas.keyMask == 128) {
                kind = 1;
              } else if (GameCanvas.keyMask == 8 && (flags & 4) != 0) {
                kind = 2;
              } else if (GameCanvas.keyMask == 256) {
                kind = 3;
              } else if (GameCanvas.keyMask == 2) {
                kind = 4;
              } else if (GameCanvas.keyMask == 64) {
                kind = 5;
              } else if (GameCanvas.keyMask == 4) {
                kind = 6;
              } else if (GameCanvas.keyMask == 512) {
                kind = 7;
              } else if (GameCanvas.keyMask == 16) {
                kind = 8;
              } else if (GameCanvas.keyMask == 1024) {
                kind = 9;
              }
              if (kind != -1) {
                selectedUnit.setPath(transitionTable[selectedSlot][kind]);
                selectedSlot = kind;
                state = 1;
              }
            }
            GameCanvas.keyMask = 0;
          }
          break;
        }
      case 1:
        {
          recordInput();
          if (selectedUnit.machine.mode == 0) {
            state = 0;
            selectedUnit.mirrored = units[selectedSlot].posX > selectedUnit.posX;
            selectedUnit.facingRight = units[selectedSlot].posY < selectedUnit.posY;
            selectedUnit.advance();
            resolveInput();
            refreshSlots();
          } else if (selectedUnit.machine.mode == 2) {
            selectedUnit.mirrored = units[selectedSlot].posX > selectedUnit.posX;
            selectedUnit.facingRight = units[selectedSlot].posY < selectedUnit.posY;
            selectedUnit.advance();
          }
          break;
        }
      case 2:
        {
          recordInput();
          if (((Sprite3) units[selectedSlot]).finished) {
            state = 0;
            resolveInput();
            refreshSlots();
          } else if (queueLength > 0) {
            state = 0;
          }
          break;
        }
      case 3:
        {
          if (GameCanvas.keyMask == 128) {
            if (selectedSlot == 7) {
              placeItem((unitFlags[selectedSlot] & -983041) | 557056);
            } else if (selectedSlot == 8) {
              placeItem((unitFlags[selectedSlot] & -983041) | 528384);
            } else {
              selectedSlot = 0;
              returnItem();
              state = 0;
              selectedSlot = 1;
            }
          } else if (GameCanvas.keyMask == 8) {
            if (selectedSlot == 7) {
              placeItem((unitFlags[selectedSlot] & -983041) | 532480);
            } else if (selectedSlot == 8) {
              placeItem((unitFlags[selectedSlot] & -983041) | 540672);
            } else {
              returnItem();
              state = 0;
            }
          } else if (GameCanvas.keyMask == 256) {
            if (selectedSlot == 7 || selectedSlot == 8) {
              returnItem();
            }
            state = 0;
          }
          if (state != 3) {
            refreshSlots();
          }
          GameCanvas.keyMask = 0;
          break;
        }
      case 4:
        {
          {
            int kind = -1;
            if (GameCanvas.keyMask == 8) {
              kind = moveTable[lane << 2];
            } else if (GameCanvas.keyMask == 2) {
              kind = moveTable[1 + (lane << 2)];
            } else if (GameCanvas.keyMask == 4) {
              kind = moveTable[2 + (lane << 2)];
            } else if (GameCanvas.keyMask == 16) {
              kind = moveTable[3 + (lane << 2)];
            }
            if (kind != -1) {
              placeItem((unitFlags[selectedSlot] & -983041) | (kind | 262144));
              refreshSlots();
            }
            GameCanvas.keyMask = 0;
          }
          break;
        }
      case 5:
        {
          cooldown += GameState.frameElapsed;
          if (cooldown > 750) {
            if (side == 0) {
              int pick = MathUtil.randomRange(7, 11);
              arrow.setSequence(pick, false, false);
              lane = (pick - 7 + 5);
            } else {
              int pick = MathUtil.randomRange(1, 5);
              arrow.setSequence(pick, false, false);
              lane = (pick - 1);
            }
            state = 4;
          }
          arrow.advance();
          GameCanvas.keyMask = 0;
          break;
        }
      case 6:
        {
          recordInput();
          if (units[selectedSlot].children[0].currentSeq == 1) {
            units[selectedSlot].playChild(0, 2, false);
          } else if (((Sprite3) units[selectedSlot].children[0]).finished) {
            units[selectedSlot].removeChild(0);
            unitFlags[selectedSlot] ^= 1;
            activeCount--;
            refreshSlots();
            if (GameScreen.difficulty3 == 28) {
              GameScreen.startLevel(GameScreen.readString(5320), (short) 8, (byte) 1, (byte) 29, false);
              map.saveState();
              GameScreen.cursorCoords[0] = units[2].posX + Sprite2.baseX;
              GameScreen.bestScores[0] = (units[2].posY + Sprite2.baseY) - 45;
              map.restoreState();
            }
            state = 0;
          }
          break;
        }
      default:
        break;
    }
    if (dragState != 0) {
      stateTimer += GameState.frameElapsed;
      if (dragState == 1 && stateTimer > 600) {
        spawned++;
        statusText = null;
        if (spawned >= maxWaves && skipStates == false) {
          GameScreen.instance.actionTimer = 2;
        }
        slotSprites[targetSlot].release();
        slotCount--;
        for (int slot = targetSlot; slot < slotCount; slot++) {
          slotSprites[slot] = slotSprites[slot + 1];
          slotTypes[slot] = slotTypes[slot + 1];
        }
        slotSprites[slotCount] = null;
        dragState = 2;
        selected = 0;
        units[9].setSequence(0, false, false);
      } else if ((dragState == 2 && stateTimer > 600)
          || (dragState == 4 && stateTimer > 600)
          || (dragState == 3 && stateTimer > 600)) {
        dragState = 0;
        selected = 0;
        units[9].setSequence(0, false, false);
      }
    }
    if (skipStates == false && slotCount < 4 && slotCount + spawned < maxWaves) {
      slotTypes[slotCount] = 524288;
      int kind = (flags & 1) != 0 ? MathUtil.randomRange(0, 4) : MathUtil.randomRange(0, 3);
      slotTypes[slotCount] |= kind >> 1 == 0 ? 32 : kind >> 1 == 1 ? 64 : 128;
      int pick = MathUtil.randomRange(0, 3);
      slotTypes[slotCount] |= pick == 0 ? 256 : pick == 1 ? 2048 : pick == 2 ? 512 : 1024;
      int shape = MathUtil.randomRange(0, 3);
      slotTypes[slotCount] |=
          shape == 0 ? 32768 : shape == 1 ? 8192 : shape == 2 ? 4096 : 16384;
      slotSprites[slotCount] = buildUnit(slotTypes[slotCount]);
      slotCount++;
    }
    if (statusText == null) {
      String str =
          GameScreen.selectString(
              side,
              3726,
              3742,
              0,
              0);
      String str2;
      if (GameScreen.difficulty3 == 0) {
        str2 = ScrollText.insertNumber(str, spawned);
        str2 = ScrollText.insertNumber(str2, maxWaves);
      } else {
        str2 = ScrollText.insertNumber(str, 0);
        str2 = ScrollText.insertNumber(str2, 0);
      }
      statusText = str2.toCharArray();
    }
    if (skipStates == false && (flags & 4) != 0) {
      idleTimer += GameState.frameElapsed;
      if (idleTimer > 5000) {
        spawnSlotItem(-1);
        idleTimer = 0;
      }
    }
    if (timeLeft <= 0 && dragState == 0) {
      GameScreen.instance.actionTimer = 1;
    }
  }

  public void release() {
    if (BattleScreen.stateGuardB != SplashCanvas.keyTable[15]) return;
    if (overlay != null) {
      overlay.release();
      overlay = null;
    }
    GameScreen.startLevel(null, (short) -1, (byte) 0, (byte) 0, false);
    if (images != null) {
      for (int idx = 0; idx < images.length; idx++) {
        images[idx] = ImageCache.releaseEntry(images[idx].index);
      }
      images = null;
    }
    if (unitHighlights != null) {
      for (int idx = 0; idx < unitHighlights.length; idx++) {
        if (units[idx] != null && units[idx].children[2] == null && unitHighlights[idx] != null) {
          unitHighlights[idx].release();
          unitHighlights[idx] = null;
        }
      }
      unitHighlights = null;
    }
    if (units[9] != null) {
      units[9].release();
      units[9] = null;
    }
    if (menuItems != null) {
      for (int i = 0; i < menuItems.length; i++) {
        if (menuItems[i] != null) {
          menuItems[i].release();
          menuItems[i] = null;
        }
      }
      menuItems = null;
    }
    if (arrow != null) {
      arrow.release();
      arrow = null;
    }
    if (slotSprites != null) {
      for (int idx = 0; idx < slotSprites.length; idx++) {
        if (slotSprites[idx] != null) {
          slotSprites[idx].release();
          slotSprites[idx] = null;
        }
      }
      slotSprites = null;
    }
    map.release();
  }

  /** Shows the highlight on each slot that the unit can use next. */
  private void refreshSlots() {
    if (BattleScreen.stateGuardB != SplashCanvas.keyTable[15]) return;
    if ((heldFlags & 2) != 0) {
      for (int idx = 1; idx < unitFlags.length; idx++) {
        if (units[idx] != null) {
          units[idx].children[2] = ((2 == idx || (unitFlags[idx] & 1) != 0) ? unitHighlights[idx] : null);
        }
      }
    } else if (heldFlags == 0) {
      for (int idx = 1; idx < unitFlags.length; idx++) {
        boolean b = true;
        if (units[idx] == null) continue;
        b = activeCount > 0 && 2 == idx
            || 2 != idx && unitFlags[idx] != 0 && (unitFlags[idx] & 1) == 0
            || 4 == idx && unitFlags[idx] == 0
            || 6 == idx && unitFlags[idx] == 0
            || (flags & 8) != 0 && idx == 1 && unitFlags[0] != 0;
        units[idx].children[2] = b ? unitHighlights[idx] : null;
      }
    } else {
      units[1].children[2] =
          ((unitFlags[1] != 0 && unitFlags[0] != 0 || (heldFlags & 196608) == 0)
                      ? null
                      : unitHighlights[1])
                  == null
              ? null
              : unitHighlights[1];
      if (GameScreen.difficulty3 == 0 || GameScreen.difficulty3 == 16) {
        units[3].children[2] = unitHighlights[3];
      }
      units[4].children[2] =
          ((unitFlags[4] == 0 && (heldFlags & 65536) != 0) ? unitHighlights[4] : null)
                  == null
              ? null
              : unitHighlights[4];
      units[5].children[2] =
          ((unitFlags[5] == 0 && (heldFlags & 393216) != 0) ? unitHighlights[5] : null)
                  == null
              ? null
              : unitHighlights[5];
      units[6].children[2] =
          ((unitFlags[6] == 0 && (heldFlags & 65536) != 0) ? unitHighlights[6] : null)
                  == null
              ? null
              : unitHighlights[6];
      units[7].children[2] =
          ((unitFlags[7] == 0 && (heldFlags & 303104) != 0) ? unitHighlights[7] : null)
                  == null
              ? null
              : unitHighlights[7];
      units[8].children[2] =
          ((unitFlags[8] == 0 && (heldFlags & 282624) != 0) ? unitHighlights[8] : null)
                  == null
              ? null
              : unitHighlights[8];
      units[9].children[2] =
          (((heldFlags & 524288) != 0 && (heldFlags & 1048576) == 0)
              ? unitHighlights[9]
              : null);
    }
  }

  /** Blocks the given slot, or a random one when negative, if it is empty and unlocked. */
  private void spawnSlotItem(int slot) {
    if (BattleScreen.stateGuardC != SplashCanvas.keyTable[16]) return;
    if (slot < 0) slot = MathUtil.randomRange(0, 9);
    if (unitFlags[slot] != 0 || (unlockMask >> slot & 1) == 0) return;
    Sprite3 unit;
    (unit = new Sprite3((short) 3092)).setSequence(1, true, false);
    units[slot].setChild(0, unit);
    unitFlags[slot] ^= 1;
    activeCount++;
  }

  /** Queues the pressed key, skipping repeats, up to five keys. */
  private void recordInput() {
    if (BattleScreen.stateGuardD != SplashCanvas.keyTable[17]) return;
    if (GameCanvas.keyMask != 0
        && queueLength < 5
        && (queueLength == 0 || inputQueue[queueLength - 1] != GameCanvas.keyMask)) {
      inputQueue[queueLength++] = GameCanvas.keyMask;
    }
    GameCanvas.keyMask = 0;
  }

  /** Builds the sprite for a packed item type, one child sprite per part it has. */
  private Sprite3 buildUnit(int type) {
    if (BattleScreen.stateGuardD != SplashCanvas.keyTable[17]) return null;
    int flip = (side == 0 ? 1 : 0);
    Sprite3 unit;
    (unit = new Sprite3(flip != 0 ? (short) 2112 : (short) 3099)).setSequence(0, false, false);
    if ((type & 983040) != 0) {
      int primary;
      if ((type & 4) != 0) {
        primary = (flip != 0 ? 10 : 8);
      } else if ((type & 8) != 0) {
        primary = 9;
      } else if ((type & 16) != 0) {
        primary = (flip != 0 ? 11 : 10);
      } else if ((type & 32) != 0) {
        primary = (flip != 0 ? 1 : 6);
      } else if ((type & 64) != 0) {
        primary = (flip != 0 ? 0 : 5);
      } else {
        primary = (flip != 0 ? 2 : 7);
      }
      if (flip != 0) {
        if (unit.children[0] == null) unit.setChild(0, new Sprite3((short) 3095));
        unit.playChild(0, primary, false);
      } else {
        unit.setChild(2, new Sprite3((short) 3100));
        unit.playChild(2, primary, false);
      }
      if ((type & 786432) != 0) {
        int secondary;
        if ((type & 256) != 0) {
          secondary = flip != 0 ? 3 : 0;
        } else if ((type & 1024) != 0) {
          secondary = flip != 0 ? 4 : 1;
        } else if ((type & 512) != 0) {
          secondary = flip != 0 ? 5 : 2;
        } else {
          secondary = flip != 0 ? 6 : 3;
        }
        if (flip != 0) {
          unit.setChild(1, new Sprite3((short) 3095));
          unit.playChild(1, secondary, false);
        } else {
          unit.setChild(1, new Sprite3((short) 3100));
          unit.playChild(1, secondary, false);
        }
        if ((type & 524288) != 0) {
          int tertiary;
          if ((type & 4096) != 0) {
            tertiary = (flip != 0 ? 7 : 12);
          } else if ((type & 8192) != 0) {
            tertiary = (flip != 0 ? 18 + (secondary - 3) : 13);
          } else if ((type & 16384) != 0) {
            tertiary = (flip != 0 ? 14 + (secondary - 3) : 11);
          } else {
            tertiary = (flip != 0 ? 8 : 14);
          }
          if (flip != 0) {
            unit.setChild(2, new Sprite3((short) 3095));
            unit.playChild(2, tertiary, false);
          } else {
            unit.setChild(0, new Sprite3((short) 3100));
            unit.playChild(0, tertiary, false);
          }
        }
      } else if (flip == 0) {
        unit.setChild(1, new Sprite3((short) 3100));
        unit.playChild(1, 4, false);
      }
    }
    return unit;
  }

  /** Picks up the item lying in the selected slot. */
  private void returnItem() {
    if (BattleScreen.stateGuardA != SplashCanvas.keyTable[14]) return;
    selectedUnit.setChild(0, units[selectedSlot].children[1]);
    heldFlags = unitFlags[selectedSlot];
    units[selectedSlot].children[1] = null;
    unitFlags[selectedSlot] = 0;
    if (selectedSlot != 2) {
      units[selectedSlot].setSequence(units[selectedSlot].currentSeq & -2, false, false);
    }
    selectedUnit.setSequence(4, true, false);
    GameCanvas.keyMask = 0;
  }

  /** Puts the held item into the selected slot, or discards it when {@code remove} is set. */
  private void swapItem(boolean remove) {
    if (BattleScreen.stateGuardA != SplashCanvas.keyTable[14]) return;
    if (!remove) {
      units[selectedSlot].setChild(1, selectedUnit.children[0]);
      unitFlags[selectedSlot] = heldFlags;
    }
    if (remove) {
      selectedUnit.removeChild(0);
    } else {
      selectedUnit.children[0] = null;
    }
    heldFlags = 0;
    selectedUnit.setSequence(0, true, false);
    GameCanvas.keyMask = 0;
  }

  /** Discards the held item and places a new item of the given type in the selected slot. */
  private void placeItem(int type) {
    if (BattleScreen.stateGuardB != SplashCanvas.keyTable[15]) return;
    swapItem(true);
    units[selectedSlot].setSequence(units[selectedSlot].currentSeq | 1, false, false);
    units[selectedSlot].setChild(1, buildUnit(type));
    unitFlags[selectedSlot] = type;
    state = 2;
    GameCanvas.keyMask = 0;
  }

  private void showDialog(
      int line1Id, int icon1Index, int line2Id, int icon2Index, int line3Id) {
    if (BattleScreen.stateGuardB != SplashCanvas.keyTable[15]) return;
    line1Chars =
        GameScreen.readString(
                line1Id)
            .toCharArray();
    icon1 = menuItems[icon1Index];
    line2Chars =
        GameScreen.readString(
                line2Id)
            .toCharArray();
    icon2 = menuItems[icon2Index];
    line3Chars =
        GameScreen.readString(
                line3Id)
            .toCharArray();
    line4Chars =
        GameScreen.readString(
                3854)
            .toCharArray();
    GraphicsUtil.primaryStyle = ScrollText.getFont(1);
    panelHeight = GraphicsUtil.getFontHeight() + 120;
    int w1 = GraphicsUtil.measureText(line1Chars, 0, line1Chars.length);
    GraphicsUtil.primaryStyle = ScrollText.getFont(0);
    int w2 = (GraphicsUtil.measureText(line2Chars, 0, line2Chars.length) + 44 + 4);
    int w3 = (w2 > w1 ? w2 : w1);
    panelWidth = w3;
    w2 = (GraphicsUtil.measureText(line3Chars, 0, line3Chars.length) + 44 + 4);
    panelWidth = (w2 > panelWidth ? w2 : panelWidth);
    w2 = (GraphicsUtil.measureText(line4Chars, 0, line4Chars.length) + 44 + 4);
    panelWidth = (w2 > panelWidth ? w2 : panelWidth);
    panelLeft = (GameCanvas.screenWidth - panelWidth) / 2;
    panelTop = (GameCanvas.screenHeight - panelHeight) / 2;
    textX = (panelLeft + (panelWidth - w1) / 2);
    state = 3;
    GameCanvas.keyMask = 0;
  }

  /**
   * Acts on the slot the unit has just reached, using the held item:
   * pick up, drop, combine, or deliver an order at slot 9.
   */
  private void resolveInput() {
    byte targetIdx;
    if (BattleScreen.stateGuardA != SplashCanvas.keyTable[14]) return;
    if ((unitFlags[selectedSlot] & 1) != 0) {
      // A blocked slot is cleared only while holding item 2.
      if (heldFlags == 2) {
        state = 6;
        GameCanvas.keyMask = 0;
      } else {
        queueLength = 0;
      }
    } else if ((flags & 8) != 0
        && selectedSlot == 1
        && heldFlags == 0
        && unitFlags[0] != 0
        && ((Sprite3) units[0]).finished) {
      if (unitFlags[selectedSlot] != 0 && ((Sprite3) units[selectedSlot]).finished) {
        int textId1;
        int slot1;
        if ((unitFlags[0] & 32) != 0) {
          textId1 = (side == 0 ? 3812 : 3836);
          slot1 = 4;
        } else if ((unitFlags[0] & 64) != 0) {
          textId1 = (side == 0 ? 3822 : 3842);
          slot1 = 5;
        } else {
          textId1 = (side == 0 ? 3828 : 3848);
          slot1 = 6;
        }
        int textId2;
        int slot2;
        if ((unitFlags[1] & 32) != 0) {
          textId2 = (side == 0 ? 3812 : 3836);
          slot2 = 4;
        } else if ((unitFlags[1] & 64) != 0) {
          textId2 = (side == 0 ? 3822 : 3842);
          slot2 = 5;
        } else {
          textId2 = (side == 0 ? 3828 : 3848);
          slot2 = 6;
        }
        showDialog(3690, slot1, textId1, slot2, textId2);
      } else {
        selectedSlot = 0;
        returnItem();
        selectedSlot = 1;
      }
    } else if ((flags & 8) != 0
        && selectedSlot == 1
        && unitFlags[selectedSlot] != 0
        && heldFlags != 0
        && unitFlags[0] == 0) {
      if ((heldFlags & slotMasks[0]) != 0) {
        selectedSlot = 0;
        swapItem(false);
        selectedSlot = 1;
      } else if ((heldFlags & 65536) != 0) {
        selectedSlot = 0;
        if (heldFlags == 65540) {
          placeItem(131104);
        } else if (heldFlags == 65544) {
          placeItem(131136);
        } else {
          placeItem(131200);
        }
        selectedSlot = 1;
      } else {
        queueLength = 0;
      }
    } else if (unitFlags[selectedSlot] != 0) {
      if (((Sprite3) units[selectedSlot]).finished && heldFlags == 0) {
        returnItem();
      } else {
        queueLength = 0;
        if (heldFlags == 0) {
          state = 2;
        }
      }
    } else if ((heldFlags & slotMasks[selectedSlot]) != 0) {
      swapItem(false);
    } else if (selectedSlot == 1) {
      if ((heldFlags & 65536) != 0) {
        if (heldFlags == 65540) {
          placeItem(131104);
        } else if (heldFlags == 65544) {
          placeItem(131136);
        } else {
          placeItem(131200);
        }
      } else {
        queueLength = 0;
      }
    } else if (selectedSlot == 3) {
      if ((heldFlags & 983040) != 0) {
        swapItem(true);
        units[selectedSlot].setSequence(1, false, true);
        if (GameScreen.difficulty3 == 17) {
          GameScreen.difficulty3 = 4;
          GameCanvas.keyMask = 0;
        }
      }
    } else if (selectedSlot == 4) {
      if (heldFlags == 0) {
        placeItem(65540);
      } else if (heldFlags == 65544) {
        placeItem(65552);
      } else {
        queueLength = 0;
      }
    } else if (selectedSlot == 5) {
      if ((heldFlags & 131072) != 0) {
        swapItem(false);
        lane = (side == 0 ? 5 : 0);
        arrow.setSequence(side == 0 ? 7 : 1, false, false);
        state = 4;
        if (GameScreen.difficulty3 == 11) {
          GameScreen.bgOffset = 30;
        } else if (GameScreen.difficulty3 == 22) {
          GameScreen.bgOffset = 4;
        } else if ((flags & 2) != 0) {
          cooldown = 0;
          arrow.setSequence(side == 0 ? 6 : 0, true, false);
          state = 5;
        }
        GameCanvas.keyMask = 0;
      } else {
        queueLength = 0;
      }
    } else if (selectedSlot == 6) {
      if (heldFlags == 0) {
        placeItem(65544);
      } else if (heldFlags == 65540) {
        placeItem(65552);
      } else {
        queueLength = 0;
      }
    } else if (selectedSlot == 7) {
      if ((heldFlags & 262144) != 0) {
        swapItem(false);
        showDialog(3684, 0, (side == 0 ? 3758 : 3786), 1, (side == 0 ? 3764 : 3790));
        if (GameScreen.difficulty3 == 12 || GameScreen.difficulty3 == 13) {
          GameScreen.bgOffset = 136;
          GameScreen.difficulty3 = 13;
        } else if (GameScreen.difficulty3 == 22) {
          GameScreen.bgOffset = 128;
        }
      } else {
        queueLength = 0;
      }
    } else if (selectedSlot == 8) {
      if ((heldFlags & 262144) != 0) {
        swapItem(false);
        showDialog(3684, 2, (side == 0 ? 3772 : 3804), 3, (side == 0 ? 3780 : 3796));
      } else {
        queueLength = 0;
      }
    } else if (selectedSlot == 9) {
      // Deliver the held item against the queued orders.
      if ((heldFlags & 524288) != 0) {
        targetSlot = -1;
        if ((heldFlags & 1048576) == 0) {
          targetIdx = 0;
          while (targetIdx < slotCount) {
            if (slotTypes[targetIdx] == heldFlags) {
              targetSlot = targetIdx;
              dragState = 1;
              stateTimer = 0;
              selected = 1;
              units[9].setSequence(2, false, false);
              swapItem(true);
              if (GameScreen.difficulty3 == 14) {
                GameScreen.startLevel(
                    GameScreen.selectString(
                        side, 4565, 4620, 0, 0),
                    (short) 64,
                    (byte) 0,
                    (byte) 111,
                    true);
              } else if (GameScreen.difficulty3 == 22) {
                GameScreen.startLevel(
                    GameScreen.readString(
                        5018),
                    (short) 64,
                    (byte) 0,
                    (byte) 23,
                    true);
              }
              break;
            }
            targetIdx++;
          }
        }
        if (targetSlot == -1) {
          dragState = 3;
          stateTimer = 0;
          selected = 2;
          units[9].setSequence((side == 0 ? 1 : 3), false, false);
          heldFlags |= 1048576;
          queueLength = 0;
        }
        GameCanvas.keyMask = 0;
      }
    } else {
      queueLength = 0;
    }
  }

  /** @return true if the stored flags differ from the updated options. */
  public boolean applyFlags(boolean flag) {
    boolean b = false;
    if (BattleScreen.stateGuardC != SplashCanvas.keyTable[16]) return b;
    if (flag) {
      GameScreen.leftBound = GameScreen.options;
    } else {
      GameScreen.leftBound = 0;
    }
    GameScreen.options |= 2;
    if ((flags & 4) != 0) {
      GameScreen.options |= 8;
    }
    if (side == 1) {
      GameScreen.options |= 4;
    }
    if ((flags & 2) != 0) {
      GameScreen.options |= 32;
    }
    if ((flags & 8) != 0) {
      GameScreen.options |= 16;
    }
    if (GameScreen.leftBound != GameScreen.options) {
      b = true;
    }
    return b;
  }
}
