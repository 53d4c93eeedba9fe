/*
 * Runs one timed delivery stage. loadStep builds it over several calls, then tick advances it each
 * frame, paint draws it and release frees it. Key presses are queued, turned into a target slot
 * 1–9 and walked to along transitionTable. On arrival useSlot combines the held item's bitmask
 * with the slot's bitmask in slotItems into a pick-up, put-down, discard, conversion, dialog or
 * delivery. Items gain stage bits 0x10000, 0x20000, 0x40000 and 0x80000 as they pass slots 4/6, 1,
 * 5 and 7/8, and an item equal to one of up to four queued orders counts toward deliveryGoal.
 */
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
  /**
   * Stage map built in loadStep step 1. It supplies the player, the slot card sprites and the slot
   * unit sprites, is updated every tick and is painted first in paint.
   */
  private MapView map;
  /**
   * Read from the rule table and used as 0 or 1. It chooses the string variant, the colour offset
   * (0 or 3), the image cache keys (4–6 or 7–9), the sprite sets, the blockable slots and the
   * arrow lanes.
   */
  private byte side;
  /**
   * Stage option bits from the rule table. Bit 1 widens the random order kinds, bit 2 makes slot 5
   * spin the arrow to a random lane, bit 4 enables slot 2 and random blocking, and bit 8 enables
   * the hidden slot 0 that works with slot 1.
   */
  private byte flags;
  /**
   * Remaining time in GameState.frameElapsed units, set to the rule byte times 1000. It is counted
   * down only outside the tutorial, and the stage fails once it reaches zero while no delivery
   * result is showing.
   */
  private int timeLeft;
  private int deliveryGoal;
  /**
   * Successful deliveries so far; the stage succeeds when it reaches deliveryGoal outside the
   * tutorial.
   */
  private int deliveredCount;
  /**
   * Number of slots now carrying the blocked bit 1. While it is positive, empty hands make
   * refreshSlots highlight slot 2.
   */
  private int blockedCount;
  /**
   * Accumulates frame time while random blocking is on. Each time it passes 5000 one random block
   * attempt is made and it restarts at 0.
   */
  private int blockTimer;
  /**
   * Bitmask of slots blockSlot may block. It is 114 (slots 1, 4, 5, 6) on side 0 or 210 (slots 1,
   * 4, 6, 7) on side 1 when flags bit 4 is set, else 0, so no slot can be blocked.
   */
  private int blockableSlots;
  /**
   * The delivered/goal line drawn at the top left. It is set to null after a delivery so that tick
   * rebuilds it with the new count on the same frame.
   */
  private char[] statusText;
  /**
   * 0 for the normal order panel, 1 while a matched delivery is shown, 2 after a rejected item. It
   * indexes images directly and indexes fillColors/borderColors with side*3 added.
   */
  private byte panelStyle;
  /**
   * Three recoloured panel end-cap images, one per panelStyle. They are created or looked up in
   * loadStep step 2 and handed back to ImageCache in release.
   */
  private Slot2[] images;
  /**
   * Top of the order panel, computed in loadStep step 0 and shared statically like panelX.
   */
  private static int panelY;
  /**
   * Count of live orders at the front of orderSprites and orderTypes, at most 4. Removal shifts
   * later entries down so live orders stay packed from index 0.
   */
  private byte orderCount;
  private Sprite3[] orderSprites;
  /**
   * Stage title with deliveryGoal inserted. It blinks in place of the orders while deliveryState
   * is 4.
   */
  private char[] titleChars;
  /**
   * Direction-choice sprite drawn at screen centre in states 4 and 5. Its sequence number equals
   * the random pick that chose the lane, so the graphic matches the lane.
   */
  private Sprite3 arrow;
  /**
   * Time spent spinning in state 5; once it exceeds 750 a random lane is fixed.
   */
  private int cooldown;
  /**
   * Row of moveTable in use: 0–4 on side 1 and 5–9 on side 0. Each row holds four entries, one per
   * direction key.
   */
  private int lane;
  /**
   * Seven dialog icons. Indices 0–3 serve the slot 7 and slot 8 dialogs, and indices 4–6 show the
   * three slot-1 products (bits 32, 64 and other) in the slot 0/1 dialog.
   */
  private Sprite3[] dialogIcons;
  private char[] dialogTitleChars;
  private char[] option1Chars;
  /**
   * Points into dialogIcons and is not released separately; the same holds for option2Icon.
   */
  private Sprite3 option1Icon;
  private char[] option2Chars;
  private Sprite3 option2Icon;
  private char[] option3Chars;
  /**
   * One-character buffer reused to draw the row numbers 1, 2 and 3 in the dialog.
   */
  private char[] digitBuf;
  /**
   * Dialog box geometry, computed in showDialog and read by paint in state 3.
   */
  private int dialogLeft;
  private int dialogTop;
  private int dialogTitleX;
  /**
   * Number of pending entries in inputQueue, 0–5.
   */
  private int queueLength;
  /**
   * Key masks filled by recordInput and consumed one per idle tick in state 0. useSlot sets
   * queueLength to 0 whenever it refuses an action, so moves queued behind a refused one are
   * dropped.
   */
  private short[] inputQueue;
  /**
   * Slot sprites indexed 0–9. Slots 1–8 come from map cards, slot 0 from a sprite kept when flags
   * bit 8 is set, and slot 9 is created in loadStep step 4 and released here.
   */
  private Sprite3[] units;
  /**
   * Card sprites from the map, indexed by the slot number stored in each card's link data.
   */
  private Sprite[] unitCards;
  /**
   * Panel fill colours: indices 0–2 are side 0 and 3–5 are side 1, each in panelStyle order. The
   * same values recolour palette entry 1 of the cached panel images.
   */
  private static final int[] fillColors = {
    15126774, 11779064, 16553890, 14400212, 9882111, 16753030
  };
  /**
   * Panel outline colours, laid out like fillColors; they also set palette entry 2 of the panel
   * images.
   */
  private static final int[] borderColors = {
    6904421, 6904421, 6904421, 6904501, 8028603, 13838592
  };
  /**
   * Per slot, the held-item bits that useSlot may simply put down there. Slot 4's 0x14 accepts its
   * own product 0x10004 and the combined 0x10010, and slot 7's 0xa000 accepts its two finishes
   * 0x8000 and 0x2000. Slots 3 and 9 have 0, so nothing is put down there plainly.
   */
  private static final int[] slotMasks = {
    0x20000, 0x20000, 0x2, 0x0, 0x14, 0x40000, 0x18, 0xa000, 0x5000, 0x0
  };
  /**
   * Slot the player stands at or walks to; it indexes transitionTable, units and slotItems and
   * starts at 9. useSlot and the dialog set it to 0 for a moment to act on the hidden slot, then
   * restore it to 1.
   */
  private int selectedSlot;
  /**
   * Left edge of the order panel; orders are drawn 30 pixels apart starting 10 pixels in.
   */
  private static int panelX;
  /**
   * Index of the order matched by the last delivery, or -1 when the last attempt matched nothing.
   */
  private byte matchedOrder;
  /**
   * Time since the current delivery result began. tick compares it with 600 and paint uses it to
   * slide the orders.
   */
  private int deliveryTimer;
  private int dialogHeight;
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
  /**
   * Item bitmask per slot, with 0 meaning empty and bit 1 meaning blocked. The remaining bits
   * describe the item lying there, in the same layout as heldItem and orderTypes.
   */
  private int[] slotItems;
  /**
   * Map sprite of kind 0. It carries the held item's sprite as children[0] and follows paths from
   * transitionTable.
   */
  private Sprite player;
  /**
   * Bitmask of the carried item, or 0 for empty hands. Bit 0x100000 is added after a rejected
   * delivery, so slot 9 refuses the item again without searching the orders.
   */
  private int heldItem;
  /**
   * Interaction state: 0 idle, 1 walking, 2 waiting for a slot animation, 3 dialog open, 4 waiting
   * for a direction key, 5 arrow spinning, 6 clearing a block.
   */
  private int state;
  /**
   * Highlight sprites for slots 1–9. refreshSlots attaches them to or detaches them from
   * units[i].children[2].
   */
  private Sprite3[] unitHighlights;
  /**
   * 0 means no result. 1 is a matched order blinking, 2 is orders sliding after a removal and 3 is
   * a rejected item; paint also handles 4 by blinking the title. Each non-zero state is ended by
   * tick after deliveryTimer passes 600.
   */
  private byte deliveryState;
  private Sprite3 overlay = null;
  /**
   * Item bitmask each order needs; a delivery matches only when heldItem equals it exactly.
   */
  private int[] orderTypes;
  private int dialogWidth;
  /**
   * The four stateGuard values are compared with SplashCanvas.keyTable entries 14–17 at the top of
   * every method, and any method returns at once on a mismatch.
   */
  public static int stateGuardA = 7519;
  public static int stateGuardB = 57275;
  public static int stateGuardC = 2139;
  public static int stateGuardD = 46332;

  public void loadStep() {
    // Each call runs the one step selected by GameScreen.loadStep % 8, then increments loadStep.
    // Later steps read what earlier ones set (step 2 uses side and unitCards, step 6 uses
    // slotItems and units), so the steps must run in order. A remainder of 7 matches no case and
    // leaves loadStep unchanged.
    if (stateGuardC != SplashCanvas.keyTable[16]) return;
    // Created only once, so repeated calls do not leak a new overlay each time.
    if (overlay == null) overlay = new Sprite3((short) 3092);
    switch (GameScreen.loadStep % 8) {
      case 0:
        {
          ImageCache.resetPacks();
          // Centres a 166-pixel-wide panel area; a 240-pixel-wide screen gives panelX 37.
          panelX = (GameCanvas.screenWidth - 166) / 2;
          // Tall screens put the panel just below a centred 160-pixel block, and short ones 21
          // pixels from the bottom. A height of 208 gives (208+160)/2+2 = 186; a height of 180
          // gives 159.
          panelY =
              GameCanvas.screenHeight >= 204
                  ? ((GameCanvas.screenHeight + 160) / 2 + 2)
                  : (GameCanvas.screenHeight - 21);
          ((DataBuffer) GameScreen.ruleTable.data).seek((GameScreen.miniGameStage << 2) + 18);
          // Masked to 0–255 before scaling, so a stored byte of 90 gives 90000 even if it reads as
          // negative.
          timeLeft = (255 & ((DataBuffer) GameScreen.ruleTable.data).readByte()) * 1000;
          side = ((DataBuffer) GameScreen.ruleTable.data).readByte();
          deliveryGoal = ((DataBuffer) GameScreen.ruleTable.data).readByte();
          flags = ((DataBuffer) GameScreen.ruleTable.data).readByte();
        }
        GameScreen.loadStep++;
        return;
      case 1:
        {
          map = new MapView();
          // load is called until it returns -1, so the whole map is loaded within this single
          // step.
          while (map.load(side) != -1) {}
          // Right and bottom edges of the map centred on screen. A 200-wide map on a 240-wide
          // screen gives 200 + 20 = 220.
          MapView.mapRight =
              (short) (map.getWidth() + ((GameCanvas.screenWidth - map.getWidth()) >> 1));
          MapView.mapBottom =
              (short) (map.getHeight() + ((GameCanvas.screenHeight - map.getHeight()) >> 1));
          units = new Sprite3[10];
          unitCards = new Sprite[10];
          slotItems = new int[10];
          // Sorts map sprites into roles. The last kind-0 sprite becomes the player, and each
          // kind-2 card names its slot and that slot's unit sprite. The flag-gated kinds have tag
          // bit 8 toggled or a sequence set.
          for (int i = 0; i < map.spriteCount; i++) {
            Sprite sprite;
            if ((sprite = map.sprites[i]) != null) {
              if (sprite.kind == 0) {
                player = sprite;
              } else if (sprite.kind == 2) {
                // values[0] is the slot index 0–9 and values[1] is the map id of the unit sprite
                // that findSprite returns.
                int slot = sprite.linkData.values[0];
                unitCards[slot] = sprite;
                units[slot] = map.findSprite(sprite.linkData.values[1]);
              } else if ((flags & 8) != 0 && (sprite.kind == 19 || sprite.kind == 31)) {
                sprite.spriteData.tag ^= 8;
                // With flags bit 8 set, a kind 19 or 31 sprite becomes the hidden slot 0 used by
                // useSlot together with slot 1.
                units[0] = sprite;
              } else if ((flags & 8) != 0 && sprite.kind == 17) {
                sprite.spriteData.tag ^= 8;
              } else if ((flags & 4) != 0 && (sprite.kind == 23 || sprite.kind == 29)) {
                sprite.spriteData.tag ^= 8;
                // Gives slot 2 its starting item 2 and its sprite. This reads units[2], so the
                // slot-2 card must come earlier in map.sprites than this sprite.
                units[2].setChild(1, new Sprite3((short) 3102));
                units[2].playChild(1, 0, false);
                slotItems[2] = 2;
              } else if ((flags & 2) != 0 && sprite.kind == 12) {
                sprite.setSequence(8, false, false);
              } else if ((flags & 2) != 0 && sprite.kind == 28) {
                sprite.setSequence(12, false, false);
              }
            }
          }
        }
        GameScreen.loadStep++;
        return;
      case 2:
        {
          map.addSprite(unitCards[5]);
          heldItem = 0;
          images = new Slot2[3];
          Slot2 template = null;
          for (int idx = 0; idx < 3; idx++) {
            // Cache keys are 4–6 on side 0 and 7–9 on side 1, so the two sides' recoloured images
            // never share an entry.
            images[idx] = ImageCache.findEntry((short) (idx + (side == 0 ? 4 : 7)));
            if (images[idx] == null) {
              // The template is loaded at most once per call and is recoloured again for each
              // missing image. Palette entries 1 and 2 are set and applyChecksum runs before the
              // bytes are decoded into an Image.
              if (template == null) {
                template = ImageCache.loadEntry((short) 2097, 5);
              }
              if (side == 0) {
                GraphicsUtil.setPaletteColor(template, 1, fillColors[idx]);
                GraphicsUtil.setPaletteColor(template, 2, borderColors[idx]);
              } else {
                GraphicsUtil.setPaletteColor(template, 1, fillColors[idx + 3]);
                GraphicsUtil.setPaletteColor(template, 2, borderColors[idx + 3]);
              }
              GraphicsUtil.applyChecksum(template, 0);
              Image image = Image.createImage((byte[]) template.data, 0, ((byte[]) template.data).length);
              images[idx] = ImageCache.putOffsetEntry(image, (short) (idx + (side == 0 ? 4 : 7)));
            } else {
              ImageCache.putOffsetEntry(null, (short) (idx + (side == 0 ? 4 : 7)));
            }
          }
          // Releasing the template only after the loop lets all three missing images reuse one
          // load.
          if (template != null) {
            ImageCache.releaseEntry(template.index);
          }
        }
        GameScreen.loadStep++;
        return;
      case 3:
        {
          deliveryState = 0;
          // Resets the delivery and order state, so a rebuilt stage starts with no orders and no
          // pending result.
          matchedOrder = -1;
          deliveryTimer = 0;
          orderCount = 0;
          orderSprites = new Sprite3[4];
          orderTypes = new int[4];
          // The stage title with deliveryGoal inserted into the side's pattern string.
          titleChars =
              ScrollText.insertNumber(
                      GameScreen.selectString(side, 3696, 3710, 0, 0), deliveryGoal)
                  .toCharArray();
          blockedCount = 0;
          blockTimer = 0;
          deliveredCount = 0;
          String pattern =
              GameScreen.selectString(
                  side,
                  3726,
                  3742,
                  0,
                  0);
          String status;
          if (GameScreen.tutorialStep == 0) {
            // The pattern gets deliveredCount and then deliveryGoal inserted in turn; during the
            // tutorial both are shown as 0.
            status = ScrollText.insertNumber(pattern, deliveredCount);
            status = ScrollText.insertNumber(status, deliveryGoal);
          } else {
            status = ScrollText.insertNumber(pattern, 0);
            status = ScrollText.insertNumber(status, 0);
          }
          statusText = status.toCharArray();
          // Five entries, matching the limit that recordInput enforces.
          inputQueue = new short[5];
          queueLength = 0;
          arrow = new Sprite3((short) 3091);
          digitBuf = new char[1];
        }
        GameScreen.loadStep++;
        return;
      case 4:
        {
          dialogIcons = new Sprite3[7];
          if (side == 0) {
            units[9] = new Sprite3((short) 3094);
            units[9].setSequence(0, false, false);
            // Places slot 9's sprite 146 pixels right of panelX, 20 pixels below panelY on side 0
            // and 10 on side 1. Sprite2.baseX and baseY are subtracted because sprite positions
            // are kept relative to them.
            units[9].posX = ((panelX + 124) - Sprite2.baseX) + 22;
            units[9].posY = (panelY - Sprite2.baseY) + 20;
            blockableSlots = ((flags & 4) != 0 ? 114 : 0);
            dialogIcons[0] = new Sprite3((short) 3097);
            dialogIcons[0].setSequence(1, false, false);
            dialogIcons[1] = new Sprite3((short) 3097);
            dialogIcons[1].setSequence(2, false, false);
            dialogIcons[2] = new Sprite3((short) 3097);
            dialogIcons[2].setSequence(0, false, false);
            dialogIcons[3] = new Sprite3((short) 3097);
            dialogIcons[3].setSequence(3, false, false);
            dialogIcons[4] = new Sprite3((short) 3097);
            dialogIcons[4].setSequence(5, false, false);
            dialogIcons[5] = new Sprite3((short) 3097);
            dialogIcons[5].setSequence(4, false, false);
            dialogIcons[6] = new Sprite3((short) 3097);
            dialogIcons[6].setSequence(6, false, false);
          } else {
            units[9] = new Sprite3((short) 3098);
            units[9].setSequence(0, false, false);
            units[9].posX = ((panelX + 124) - Sprite2.baseX) + 22;
            units[9].posY = (panelY - Sprite2.baseY) + 10;
            blockableSlots = ((flags & 4) != 0 ? 210 : 0);
            dialogIcons[0] = new Sprite3((short) 3100);
            dialogIcons[0].setSequence(14, false, false);
            dialogIcons[1] = new Sprite3((short) 3100);
            dialogIcons[1].setSequence(13, false, false);
            dialogIcons[2] = new Sprite3((short) 3100);
            dialogIcons[2].setSequence(12, false, false);
            dialogIcons[3] = new Sprite3((short) 3100);
            dialogIcons[3].setSequence(11, false, false);
            // On side 1, icons 4–6 are real item sprites for the three slot-1 products 0x20020,
            // 0x20040 and 0x20080.
            dialogIcons[4] = buildItemSprite(131104);
            dialogIcons[5] = buildItemSprite(131136);
            dialogIcons[6] = buildItemSprite(131200);
          }
        }
        GameScreen.loadStep++;
        return;
      case 5:
        {
          for (int i = 0; i < dialogIcons.length; i++) {
            // Positions are relative to a dialog row, because paint adds dialogLeft and the row's
            // y. Side 1 icons 0–3 sit 20 pixels lower.
            dialogIcons[i].posX = 26 - Sprite2.baseX;
            dialogIcons[i].posY = 20 - Sprite2.baseY;
            if (side == 1 && i >= 0 && i <= 3) {
              dialogIcons[i].posY += 20;
            }
          }
        }
        GameScreen.loadStep++;
        return;
      case 6:
        {
          unitHighlights = new Sprite3[10];
          for (int i = 0; i < slotItems.length; i++) {
            // Slot 0 gets no highlight. Slot i uses highlight sequence i-1, so slot 1 shows
            // sequence 0.
            if (unitHighlights[i] == null && 0 != i) {
              unitHighlights[i] = new Sprite3((short) 3093);
              unitHighlights[i].setSequence(i - 1, true, false);
              if (units[i] != null) units[i].animated = true;
            }
          }
        }
        // Highlights are shown before play starts, and selectedSlot 9 means the first walk reads
        // row 9 of transitionTable.
        refreshSlots();
        selectedSlot = 9;
        GameScreen.loadStep++;
        return;
    }
  }

  public void paint(Graphics graphics) {
    if (BattleScreen.stateGuardA != SplashCanvas.keyTable[14]) return;
    // Clears text styles left by other screens before this frame is drawn.
    GraphicsUtil.primaryStyle = null;
    GraphicsUtil.shadowStyle = null;
    GraphicsUtil.shadowEnabled = false;
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    map.paint(graphics);
    units[9].paint(false);
    // Colour row for the current panel; side 1 with panelStyle 2 uses index 5.
    int index = (panelStyle + (side == 0 ? 0 : 3));
    graphics.setColor(fillColors[index]);
    // The panel body is a 124-pixel filled and outlined rectangle one pixel shorter than the cap
    // image. Caps from the image are drawn over its ends: the left 4 columns at panelX-3 and the
    // right 8 at panelX+124.
    graphics.fillRect(panelX, panelY, 124, ((Image) images[panelStyle].data).getHeight() - 1);
    graphics.setColor(borderColors[index]);
    graphics.drawRect(panelX, panelY, 124, ((Image) images[panelStyle].data).getHeight() - 1);
    GraphicsUtil.drawHandleRegion(
        images[panelStyle],
        0,
        0,
        4,
        ((Image) images[panelStyle].data).getHeight(),
        0,
        panelX - 3,
        panelY);
    GraphicsUtil.drawHandleRegion(
        images[panelStyle],
        ((Image) images[panelStyle].data).getWidth() - 8,
        0,
        8,
        ((Image) images[panelStyle].data).getHeight(),
        0,
        panelX + 124,
        panelY);
    if (deliveryState == 4) {
      // Visible only in the first half of every 400 frameTime units, which makes the title blink.
      if (GameState.frameTime % 400L < 200L) {
        GraphicsUtil.primaryStyle = ScrollText.getFont(0);
        int x = panelX + ((124 - GraphicsUtil.measureText(titleChars, 0, titleChars.length)) / 2);
        GraphicsUtil.drawText(titleChars, 0, titleChars.length, x, panelY + 2);
      }
    } else {
      for (int idx = 0; idx < orderCount; idx++) {
        // Orders from matchedOrder on have already shifted down one index, so each is drawn from
        // its old place (30 further right) back toward its new one. Its x is old x minus
        // 30*deliveryTimer/600, so at timer 300 the offset is +15 and at 600 it reaches the normal
        // position.
        if (deliveryState == 2 && idx >= matchedOrder) {
          orderSprites[idx].paintAt(
              (((idx * 30 + panelX) + 40) - Sprite2.baseX) - ((30 * deliveryTimer) / 600),
              (panelY - Sprite2.baseY) + 11,
              false,
              false);
        } else if (matchedOrder != idx || deliveryState != 1 || GameState.frameTime % 400L < 200L) {
          orderSprites[idx].paintAt(
              (idx * 30 + panelX) + 10 - Sprite2.baseX,
              (panelY - Sprite2.baseY) + 11,
              false,
              false);
        }
      }
    }
    // Status line and timer are drawn in every state, after the map and panel.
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
          // Dialog box: a filled body, a title bar lineHeight+4 high, then three 40-pixel rows
          // numbered 1 to 3, closed by a black outline.
          graphics.setColor(15126774);
          graphics.fillRect(dialogLeft, dialogTop, dialogWidth, dialogHeight);
          int y = dialogTop + 2;
          graphics.setColor(9319576);
          GraphicsUtil.primaryStyle = ScrollText.getFont(1);
          graphics.fillRect(dialogLeft, dialogTop, dialogWidth, GraphicsUtil.primaryStyle.lineHeight + 4);
          GraphicsUtil.drawText(dialogTitleChars, 0, dialogTitleChars.length, dialogTitleX, y);
          int rowY = y + GraphicsUtil.primaryStyle.lineHeight;
          GraphicsUtil.primaryStyle = ScrollText.getFont(0);
          digitBuf[0] = '1';
          // Row layout: the digit at dialogLeft+4, then the icon at its own offset, then the text
          // at dialogLeft+44. Text is centred vertically in the row, so a 12-pixel line height
          // gives rowY+14.
          GraphicsUtil.drawText(
              digitBuf, 0, 1, (dialogLeft + 4), rowY + (40 - GraphicsUtil.primaryStyle.lineHeight) / 2);
          option1Icon.paintAt(dialogLeft + option1Icon.posX, rowY + option1Icon.posY, false, false);
          GraphicsUtil.drawText(
              option1Chars, 0, option1Chars.length, (dialogLeft + 44),
              rowY + (40 - GraphicsUtil.primaryStyle.lineHeight) / 2);
          rowY += 40;
          digitBuf[0] = '2';
          GraphicsUtil.drawText(
              digitBuf, 0, 1, (dialogLeft + 4), rowY + (40 - GraphicsUtil.primaryStyle.lineHeight) / 2);
          option2Icon.paintAt(dialogLeft + option2Icon.posX, rowY + option2Icon.posY, false, false);
          GraphicsUtil.drawText(
              option2Chars, 0, option2Chars.length, (dialogLeft + 44),
              rowY + (40 - GraphicsUtil.primaryStyle.lineHeight) / 2);
          rowY += 40;
          // The third row has text only and no icon.
          digitBuf[0] = '3';
          GraphicsUtil.drawText(
              digitBuf, 0, 1, (dialogLeft + 4), rowY + (40 - GraphicsUtil.primaryStyle.lineHeight) / 2);
          GraphicsUtil.drawText(
              option3Chars, 0, option3Chars.length, (dialogLeft + 44),
              rowY + (40 - GraphicsUtil.primaryStyle.lineHeight) / 2);
          graphics.setColor(0);
          graphics.drawRect(dialogLeft, dialogTop, dialogWidth, dialogHeight);
          break;
        }
      case 4:
        {
          // The arrow is drawn at screen centre both while spinning (state 5) and while waiting
          // for a direction (state 4).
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
    // A non-zero tutorialStep stops the countdown, order generation, random blocking and the
    // success result; it only shows hints.
    boolean inTutorial = false;
    if (GameScreen.tutorialStep == 0) {
      timeLeft -= GameState.frameElapsed;
    } else {
      inTutorial = true;
      // Each case waits for a condition, usually keyMask 64 or a held-item bit, then calls
      // GameScreen.showHint. Its fourth argument is the label of another case here (1 passes 81,
      // 81 passes 7, 7 passes 86, 86 passes 8), so the hints form a chain.
      switch (GameScreen.tutorialStep) {
        case 1:
          {
            // Bit 2 of hintsSeen, set through applyFlags, skips the basic introduction and goes
            // straight to the side-1 or blocking hints.
            if ((GameScreen.hintsSeen & 2) != 0) {
              if (side == 1) {
                GameScreen.tutorialStep = 3;
                GameCanvas.keyMask = 0;
              } else {
                GameScreen.tutorialStep = 4;
                GameCanvas.keyMask = 0;
              }
            } else {
              // One demo order 557600 (0x80000|0x8000|0x200|0x20), built with the same layout as
              // random orders. No random orders are added during the tutorial.
              orderSprites[0] = buildItemSprite(557600);
              orderTypes[0] = 557600;
              orderCount = 1;
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 3860, 3900, 0, 0),
                  (short) 64,
                  (byte) 1,
                  (byte) 81,
                  true);
            }
            break;
          }
        case 3:
          {
            if (side == 1 && (GameScreen.hintsSeen & 4) == 0) {
              orderSprites[0] = buildItemSprite(557600);
              orderTypes[0] = 557600;
              orderCount = 1;
              GameScreen.showHint(
                  GameScreen.readString(
                      4901),
                  (short) 64,
                  (byte) 0,
                  (byte) 20,
                  true);
            } else {
              GameScreen.tutorialStep = 4;
              GameCanvas.keyMask = 0;
            }
            break;
          }
        case 4:
          {
            if ((flags & 4) != 0 && (GameScreen.hintsSeen & 8) == 0) {
              // Blocks slot 4 to demonstrate blocking; blockSlot does nothing if slot 4 is
              // occupied or not blockable.
              blockSlot(4);
              GameScreen.showHint(
                  GameScreen.readString(
                      5236),
                  (short) 64,
                  (byte) 1,
                  (byte) 83,
                  true);
            } else {
              GameScreen.tutorialStep = 5;
              GameCanvas.keyMask = 0;
            }
            break;
          }
        case 5:
          {
            if ((flags & 8) != 0 && (GameScreen.hintsSeen & 16) == 0) {
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 5043, 5083, 0, 0),
                  (short) 64,
                  (byte) 1,
                  (byte) 84,
                  true);
            } else {
              GameScreen.tutorialStep = 6;
              GameCanvas.keyMask = 0;
            }
            break;
          }
        case 6:
          {
            if ((flags & 2) != 0 && (GameScreen.hintsSeen & 32) == 0) {
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 5126, 5185, 0, 0),
                  (short) 64,
                  (byte) 1,
                  (byte) 85,
                  true);
            } else {
              GameScreen.showHint(null, (short) -1, (byte) 0, (byte) 0, true);
            }
            break;
          }
        case 7:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 3936, 3965, 0, 0),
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
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 3993, 4040, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 87,
                  true);
            }
            break;
          }
        case 9:
          {
            // Step 9 reacts either to key 4 or to holding an item with bit 0x10000 or 4 (65540 is
            // 0x10004).
            if (GameCanvas.keyMask == 4) {
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 4085, 4119, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 88,
                  true);
            } else if ((heldItem & 65540) != 0) {
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 4147, 4179, 0, 0),
                  (short) 64,
                  (byte) 1,
                  (byte) 110,
                  true);
            }
            break;
          }
        case 10:
          {
            if ((heldItem & 131072) != 0) {
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 4211, 4242, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 89,
                  true);
            }
            break;
          }
        case 11:
          {
            // 26 is keys 2, 8 and 16 together, so any of those three keys triggers this hint.
            if ((GameCanvas.keyMask & 26) != 0) {
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 4272, 4292, 0, 0),
                  (short) 4,
                  (byte) 0,
                  (byte) 11,
                  false);
            } else if ((heldItem & 262144) != 0) {
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 4310, 4351, 0, 0),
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
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 4384, 4424, 0, 0),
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
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 4447, 4479, 0, 0),
                  (short) 128,
                  (byte) 0,
                  (byte) 13,
                  false);
            } else if ((heldItem & 524288) != 0) {
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 4505, 4532, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 92,
                  true);
            }
            break;
          }
        case 15:
          {
            if ((heldItem & 4) != 0) {
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 4673, 4706, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 94,
                  true);
            } else if ((heldItem & 8) != 0) {
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 4673, 4706, 0, 0),
                  (short) 64,
                  (byte) 0,
                  (byte) 94,
                  true);
            }
            break;
          }
        case 16:
          {
            if ((heldItem & 16) != 0) {
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 4743, 4776, 0, 0),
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
              GameScreen.tutorialStep = 5;
              GameCanvas.keyMask = 0;
            }
            break;
          }
        case 19:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint(null, (short) -1, (byte) 0, (byte) 0, false);
            }
            break;
          }
        case 20:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint(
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
              GameScreen.showHint(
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
            if ((heldItem & 65540) != 0) {
              // Selects the key of the next slot the held item needs, using the same key-to-slot
              // map as state 0. 0x10004 bits give 128 (slot 1), 0x20000 gives 64 (slot 5), 0x40000
              // gives 512 (slot 7) and 0x80000 gives 1024 (slot 9).
              GameScreen.hintDismissKeys = 128;
            } else if ((heldItem & 131072) != 0) {
              GameScreen.hintDismissKeys = 64;
            } else if ((heldItem & 262144) != 0) {
              GameScreen.hintDismissKeys = 512;
            } else if ((heldItem & 524288) != 0) {
              GameScreen.hintDismissKeys = 1024;
            }
            break;
          }
        case 23:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.tutorialStep = 4;
              GameCanvas.keyMask = 0;
            }
            break;
          }
        case 24:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.tutorialStep = 6;
              GameCanvas.keyMask = 0;
            }
            break;
          }
        case 25:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 4847, 4874, 0, 0),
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
              GameScreen.showHint(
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
            if ((heldItem & 2) != 0) {
              GameScreen.showHint(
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
            if ((heldItem & 2) == 0) {
              GameScreen.showHint(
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
              GameScreen.tutorialStep = 5;
              GameCanvas.keyMask = 0;
            }
            break;
          }
        case 81:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint("", (short) 64, (byte) 1, (byte) 7, false);
              {
                // The two pointers go to the top corners, 20 pixels in from each side.
                GameScreen.hintPointerX[0] = 20;
                GameScreen.hintPointerY[0] = -24;
                GameScreen.hintPointerX[1] = ((GameCanvas.screenWidth - 20));
                GameScreen.hintPointerY[1] = -24;
              }
              GameScreen.setCenterSoftKeyIcon((byte) 1);
            }
            break;
          }
        case 83:
          {
            if (GameCanvas.keyMask == 64) {
              // The conditions are checked again at confirmation time, so the blocking demo is
              // skipped if that hint has been seen.
              if ((flags & 4) != 0 && (GameScreen.hintsSeen & 8) == 0) {
                blockSlot(4);
                GameScreen.showHint("", (short) 64, (byte) 1, (byte) 26, false);
                map.saveState();
                // Hint pointers are screen points 35 pixels above a unit, found by adding
                // Sprite2.baseX/baseY back to its relative position. Each such read sits between
                // map.saveState and map.restoreState.
                GameScreen.hintPointerX[0] = units[4].posX + Sprite2.baseX;
                GameScreen.hintPointerY[0] = (units[4].posY + Sprite2.baseY) - 35;
                map.restoreState();
                GameScreen.setCenterSoftKeyIcon((byte) 1);
              } else {
                GameScreen.tutorialStep = 5;
                GameCanvas.keyMask = 0;
              }
            }
            break;
          }
        case 84:
          {
            if (GameCanvas.keyMask == 64) {
              if ((flags & 8) != 0 && (GameScreen.hintsSeen & 16) == 0) {
                GameScreen.showHint("", (short) 64, (byte) 1, (byte) 24, true);
                map.saveState();
                GameScreen.hintPointerX[0] = units[0].posX + Sprite2.baseX;
                GameScreen.hintPointerY[0] = (units[0].posY + Sprite2.baseY) - 35;
                map.restoreState();
              } else {
                GameScreen.tutorialStep = 6;
                GameCanvas.keyMask = 0;
              }
            }
            break;
          }
        case 85:
          {
            if (GameCanvas.keyMask == 64) {
              if ((flags & 2) != 0 && (GameScreen.hintsSeen & 32) == 0) {
                GameScreen.showHint("", (short) 64, (byte) 1, (byte) 25, true);
                map.saveState();
                GameScreen.hintPointerX[0] = units[5].posX + Sprite2.baseX;
                GameScreen.hintPointerY[0] = (units[5].posY + Sprite2.baseY) - 35;
                map.restoreState();
              } else {
                GameScreen.showHint(null, (short) -1, (byte) 0, (byte) 0, false);
              }
            }
            break;
          }
        case 86:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint("", (short) 64, (byte) 0, (byte) 8, false);
              if (side == 0) {
                GameScreen.hintPointerX[0] = panelX + 12;
                GameScreen.hintPointerY[0] = panelY;
              } else {
                GameScreen.hintPointerX[0] = panelX + 8;
                GameScreen.hintPointerY[0] = panelY - 10;
              }
              GameScreen.setCenterSoftKeyIcon((byte) 1);
            }
            break;
          }
        case 87:
          {
            if (GameCanvas.keyMask == 64) {
              // The mask 6 is keys 2 and 4, the keys for slots 4 and 6, and the two pointers mark
              // those same units. Other pointer cases pair mask and units the same way, for
              // example 528 = 512|16 for slots 7 and 8.
              GameScreen.showHint("", (short) 6, (byte) 0, (byte) 9, false);
              map.saveState();
              GameScreen.hintPointerX[0] = units[4].posX + Sprite2.baseX;
              GameScreen.hintPointerY[0] = (units[4].posY + Sprite2.baseY) - 35;
              GameScreen.hintPointerX[1] = units[6].posX + Sprite2.baseX;
              GameScreen.hintPointerY[1] = (units[6].posY + Sprite2.baseY) - 35;
              map.restoreState();
            }
            break;
          }
        case 88:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint("", (short) 2, (byte) 0, (byte) 9, false);
              map.saveState();
              GameScreen.hintPointerX[0] = units[4].posX + Sprite2.baseX;
              GameScreen.hintPointerY[0] = (units[4].posY + Sprite2.baseY) - 35;
              map.restoreState();
            } else if ((heldItem & 65540) != 0) {
              GameScreen.showHint(
                  GameScreen.selectString(
                      side, 4147, 4179, 0, 0),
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
              GameScreen.showHint("", (short) 64, (byte) 0, (byte) 11, false);
              map.saveState();
              GameScreen.hintPointerX[0] = units[5].posX + Sprite2.baseX;
              GameScreen.hintPointerY[0] = (units[5].posY + Sprite2.baseY) - 35;
              map.restoreState();
            }
            break;
          }
        case 90:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint("", (short) 528, (byte) 0, (byte) 12, false);
              map.saveState();
              GameScreen.hintPointerX[0] = units[7].posX + Sprite2.baseX;
              GameScreen.hintPointerY[0] = (units[7].posY + Sprite2.baseY) - 35;
              GameScreen.hintPointerX[1] = units[8].posX + Sprite2.baseX;
              GameScreen.hintPointerY[1] = (units[8].posY + Sprite2.baseY) - 35;
              map.restoreState();
            }
            break;
          }
        case 91:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint("", (short) 512, (byte) 0, (byte) 13, false);
              map.saveState();
              GameScreen.hintPointerX[0] = units[7].posX + Sprite2.baseX;
              GameScreen.hintPointerY[0] = (units[7].posY + Sprite2.baseY) - 35;
              map.restoreState();
            }
            break;
          }
        case 92:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint("", (short) 1024, (byte) 0, (byte) 14, false);
              map.saveState();
              // Slot 9 is not a map sprite, so its pointer uses posX-2 and getRelY without adding
              // baseX/baseY.
              GameScreen.hintPointerX[0] = units[9].posX - 2;
              GameScreen.hintPointerY[0] =
                  ((units[9].posY + units[9].getRelY()) - 10);
              map.restoreState();
            }
            break;
          }
        case 94:
          {
            if (GameCanvas.keyMask == 64) {
              // Points at the slot that completes the combination. An item with bit 4 (from slot
              // 4) goes to slot 6, key 4; an item with bit 8 (from slot 6) goes to slot 4, key 2.
              if ((heldItem & 4) != 0) {
                GameScreen.showHint("", (short) 4, (byte) 0, (byte) 16, false);
                map.saveState();
                GameScreen.hintPointerX[0] = units[6].posX + Sprite2.baseX;
                GameScreen.hintPointerY[0] = (units[6].posY + Sprite2.baseY) - 35;
                map.restoreState();
              } else if ((heldItem & 8) != 0) {
                GameScreen.showHint("", (short) 2, (byte) 0, (byte) 16, false);
                map.saveState();
                GameScreen.hintPointerX[0] = units[4].posX + Sprite2.baseX;
                GameScreen.hintPointerY[0] = (units[4].posY + Sprite2.baseY) - 35;
                map.restoreState();
              }
            }
            break;
          }
        case 95:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint("", (short) 256, (byte) 1, (byte) 17, false);
              map.saveState();
              GameScreen.hintPointerX[0] = units[3].posX + Sprite2.baseX;
              GameScreen.hintPointerY[0] = (units[3].posY + Sprite2.baseY) - 35;
              map.restoreState();
            }
            break;
          }
        case 100:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint("", (short) 2, (byte) 0, (byte) 22, false);
              GameScreen.hintPointerX[0] = panelX + 10;
              GameScreen.hintPointerY[0] = panelY - 10;
            }
            break;
          }
        case 105:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint("", (short) 8, (byte) 1, (byte) 27, false);
              map.saveState();
              GameScreen.hintPointerX[0] = units[2].posX + Sprite2.baseX;
              // Slot 2's pointer sits 45 pixels above its unit, higher than the 35 used for the
              // other slots.
              GameScreen.hintPointerY[0] = (units[2].posY + Sprite2.baseY) - 45;
              map.restoreState();
            }
            break;
          }
        case 106:
          {
            if (GameCanvas.keyMask == 64) {
              if ((heldItem & 2) != 0) {
                GameScreen.showHint("", (short) 2, (byte) 1, (byte) 28, true);
                map.saveState();
                GameScreen.hintPointerX[0] = units[4].posX + Sprite2.baseX;
                GameScreen.hintPointerY[0] = (units[4].posY + Sprite2.baseY) - 35;
                map.restoreState();
                GameScreen.setCenterSoftKeyIcon((byte) 0);
              }
            }
            break;
          }
        case 110:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint("", (short) 128, (byte) 0, (byte) 10, false);
              map.saveState();
              GameScreen.hintPointerX[0] = units[1].posX + Sprite2.baseX;
              GameScreen.hintPointerY[0] = (units[1].posY + Sprite2.baseY) - 20;
              map.restoreState();
            }
            break;
          }
        case 111:
          {
            if (GameCanvas.keyMask == 64) {
              GameScreen.showHint("", (short) 6, (byte) 0, (byte) 15, false);
              map.saveState();
              GameScreen.hintPointerX[0] = units[4].posX + Sprite2.baseX;
              GameScreen.hintPointerY[0] = (units[4].posY + Sprite2.baseY) - 35;
              GameScreen.hintPointerX[1] = units[6].posX + Sprite2.baseX;
              GameScreen.hintPointerY[1] = (units[6].posY + Sprite2.baseY) - 35;
              map.restoreState();
            }
            break;
          }
        default:
          break;
      }
    }
    // The map and slot 9's animation advance every tick, whatever the state.
    map.update();
    units[9].advance();
    switch (state) {
      case 0:
        {
          // Keys pressed in states 0, 1, 2 and 6 are queued first, so moves pressed while walking
          // or waiting are kept for later.
          recordInput();
          {
            GameCanvas.keyMask = 0;
            if (queueLength > 0) {
              // Takes the oldest queued key and shifts the rest down one place; for example [2,
              // 64, 16] becomes [64, 16] with keyMask 2.
              GameCanvas.keyMask = inputQueue[0];
              for (int idx = 1; idx < queueLength; idx++) {
                inputQueue[idx - 1] = inputQueue[idx];
              }
              queueLength--;
            }
            {
              // Maps move keys to target slots. Key 8 reaches slot 2 only when flags bit 4 is set,
              // and slot 0 has no key.
              int nextSlot = -1;
              if (GameCanvas.keyMask == 128) {
                nextSlot = 1;
              } else if (GameCanvas.keyMask == 8 && (flags & 4) != 0) {
                nextSlot = 2;
              } else if (GameCanvas.keyMask == 256) {
                nextSlot = 3;
              } else if (GameCanvas.keyMask == 2) {
                nextSlot = 4;
              } else if (GameCanvas.keyMask == 64) {
                nextSlot = 5;
              } else if (GameCanvas.keyMask == 4) {
                nextSlot = 6;
              } else if (GameCanvas.keyMask == 512) {
                nextSlot = 7;
              } else if (GameCanvas.keyMask == 16) {
                nextSlot = 8;
              } else if (GameCanvas.keyMask == 1024) {
                nextSlot = 9;
              }
              if (nextSlot != -1) {
                // Paths come from transitionTable[from][to]. Every path into a slot ends on the
                // same cell, for example every path to slot 5 ends at (6, 10) and every path to
                // slot 9 at (10, 18). The diagonal is null, so pressing the current slot's key
                // passes null to setPath.
                player.setPath(transitionTable[selectedSlot][nextSlot]);
                selectedSlot = nextSlot;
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
          // Mode 0 means the walk has ended. The player is turned toward the unit from their
          // relative positions, then useSlot acts and the highlights are refreshed.
          if (player.machine.mode == 0) {
            state = 0;
            player.mirrored = units[selectedSlot].posX > player.posX;
            player.facingRight = units[selectedSlot].posY < player.posY;
            player.advance();
            useSlot();
            refreshSlots();
          } else if (player.machine.mode == 2) {
            player.mirrored = units[selectedSlot].posX > player.posX;
            player.facingRight = units[selectedSlot].posY < player.posY;
            player.advance();
          }
          break;
        }
      case 2:
        {
          recordInput();
          // When the slot's animation finishes, useSlot runs again; with empty hands it picks up
          // the new item. A queued key ends the wait early, leaving the item in the slot for
          // later.
          if (units[selectedSlot].finished) {
            state = 0;
            useSlot();
            refreshSlots();
          } else if (queueLength > 0) {
            state = 0;
          }
          break;
        }
      case 3:
        {
          // Keys 128, 8 and 256 choose dialog rows 1, 2 and 3.
          if (GameCanvas.keyMask == 128) {
            if (selectedSlot == 7) {
              // Replaces the stage bits (the mask is ~0xF0000) with a finish bit and 0x80000. A
              // slot-7 item 0x40820 becomes 0x88820 with option 1 or 0x82820 with option 2.
              placeItem((slotItems[selectedSlot] & -983041) | 557056);
            } else if (selectedSlot == 8) {
              placeItem((slotItems[selectedSlot] & -983041) | 528384);
            } else {
              // In the slot 0/1 dialog, option 1 takes slot 0's item by selecting slot 0 for the
              // pick-up, then stands at slot 1 again.
              selectedSlot = 0;
              pickUpItem();
              state = 0;
              selectedSlot = 1;
            }
          } else if (GameCanvas.keyMask == 8) {
            if (selectedSlot == 7) {
              placeItem((slotItems[selectedSlot] & -983041) | 532480);
            } else if (selectedSlot == 8) {
              placeItem((slotItems[selectedSlot] & -983041) | 540672);
            } else {
              pickUpItem();
              state = 0;
            }
          } else if (GameCanvas.keyMask == 256) {
            // Option 3 at slots 7 and 8 takes back the item put down there; in the slot 0/1 dialog
            // it only closes.
            if (selectedSlot == 7 || selectedSlot == 8) {
              pickUpItem();
            }
            state = 0;
          }
          // Highlights are left alone while the dialog stays open.
          if (state != 3) {
            refreshSlots();
          }
          GameCanvas.keyMask = 0;
          break;
        }
      case 4:
        {
          {
            int itemBit = -1;
            if (GameCanvas.keyMask == 8) {
              // Columns 0–3 of the lane's row answer keys 8, 2, 4 and 16. For lane 5, key 2 reads
              // moveTable[21] = 0x800, so slot 5's item 0x20020 becomes 0x40820 (0x20 kept, 0x800
              // and 0x40000 added).
              itemBit = moveTable[lane << 2];
            } else if (GameCanvas.keyMask == 2) {
              itemBit = moveTable[1 + (lane << 2)];
            } else if (GameCanvas.keyMask == 4) {
              itemBit = moveTable[2 + (lane << 2)];
            } else if (GameCanvas.keyMask == 16) {
              itemBit = moveTable[3 + (lane << 2)];
            }
            if (itemBit != -1) {
              placeItem((slotItems[selectedSlot] & -983041) | (itemBit | 262144));
              refreshSlots();
            }
            GameCanvas.keyMask = 0;
          }
          break;
        }
      case 5:
        {
          // Once cooldown passes 750 the arrow stops on a random pick, which becomes the lane:
          // pick-2 on side 0 and pick-1 on side 1. Sequences from 7 map to lanes from 5, and
          // sequences from 1 to lanes from 0.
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
          // Clearing a block plays the blocker's sequence 2 after its looping sequence 1. When
          // that ends the blocker is removed, bit 1 of the slot is cleared and blockedCount drops.
          if (units[selectedSlot].children[0].currentSeq == 1) {
            units[selectedSlot].playChild(0, 2, false);
          } else if (units[selectedSlot].children[0].finished) {
            units[selectedSlot].removeChild(0);
            slotItems[selectedSlot] ^= 1;
            blockedCount--;
            refreshSlots();
            if (GameScreen.tutorialStep == 28) {
              GameScreen.showHint(GameScreen.readString(5320), (short) 8, (byte) 1, (byte) 29, false);
              map.saveState();
              GameScreen.hintPointerX[0] = units[2].posX + Sprite2.baseX;
              GameScreen.hintPointerY[0] = (units[2].posY + Sprite2.baseY) - 45;
              map.restoreState();
            }
            state = 0;
          }
          break;
        }
      default:
        break;
    }
    // The timer runs only while a result is showing, and each state moves on once it passes 600.
    if (deliveryState != 0) {
      deliveryTimer += GameState.frameElapsed;
      if (deliveryState == 1 && deliveryTimer > 600) {
        deliveredCount++;
        statusText = null;
        // Success is set only outside the tutorial, as soon as the count reaches the goal.
        if (deliveredCount >= deliveryGoal && inTutorial == false) {
          GameScreen.instance.miniGameResult = 2;
        }
        // Removes the delivered order and shifts later orders down one index so live orders stay
        // at the front; the freed last entry is set to null.
        orderSprites[matchedOrder].release();
        orderCount--;
        for (int order = matchedOrder; order < orderCount; order++) {
          orderSprites[order] = orderSprites[order + 1];
          orderTypes[order] = orderTypes[order + 1];
        }
        orderSprites[orderCount] = null;
        deliveryState = 2;
        panelStyle = 0;
        units[9].setSequence(0, false, false);
      } else if ((deliveryState == 2 && deliveryTimer > 600)
          || (deliveryState == 4 && deliveryTimer > 600)
          || (deliveryState == 3 && deliveryTimer > 600)) {
        // Results 2, 3 and 4 end the same way: the panel returns to style 0 and slot 9 to sequence
        // 0.
        deliveryState = 0;
        panelStyle = 0;
        units[9].setSequence(0, false, false);
      }
    }
    // Adds at most one order per tick while fewer than 4 are shown and shown plus delivered stays
    // under the goal. A goal of 5 with 3 delivered allows at most 2 orders on the panel.
    if (inTutorial == false && orderCount < 4 && orderCount + deliveredCount < deliveryGoal) {
      orderTypes[orderCount] = 524288;
      int kind = (flags & 1) != 0 ? MathUtil.randomRange(0, 4) : MathUtil.randomRange(0, 3);
      // Kind values 0 and 1 give bit 32, 2 and 3 give 64, and anything larger gives 128. The wider
      // range is drawn only when flags bit 1 is set.
      orderTypes[orderCount] |= kind >> 1 == 0 ? 32 : kind >> 1 == 1 ? 64 : 128;
      int pick = MathUtil.randomRange(0, 3);
      orderTypes[orderCount] |= pick == 0 ? 256 : pick == 1 ? 2048 : pick == 2 ? 512 : 1024;
      int shape = MathUtil.randomRange(0, 3);
      // For example kind 0, pick 2 and shape 0 build 524288|32|512|32768 = 557600, the same order
      // the tutorial shows.
      orderTypes[orderCount] |=
          shape == 0 ? 32768 : shape == 1 ? 8192 : shape == 2 ? 4096 : 16384;
      orderSprites[orderCount] = buildItemSprite(orderTypes[orderCount]);
      orderCount++;
    }
    // Rebuilt here whenever a delivery cleared it, using the same pattern and the same tutorial
    // zeros as loadStep step 3.
    if (statusText == null) {
      String pattern =
          GameScreen.selectString(
              side,
              3726,
              3742,
              0,
              0);
      String status;
      if (GameScreen.tutorialStep == 0) {
        status = ScrollText.insertNumber(pattern, deliveredCount);
        status = ScrollText.insertNumber(status, deliveryGoal);
      } else {
        status = ScrollText.insertNumber(pattern, 0);
        status = ScrollText.insertNumber(status, 0);
      }
      statusText = status.toCharArray();
    }
    if (inTutorial == false && (flags & 4) != 0) {
      // Every 5000 units one random block is attempted. It often changes nothing, because
      // blockSlot ignores occupied or non-blockable slots.
      blockTimer += GameState.frameElapsed;
      if (blockTimer > 5000) {
        blockSlot(-1);
        blockTimer = 0;
      }
    }
    // Checked after delivery processing. A delivery that finishes this tick leaves deliveryState
    // at 2, so the failure waits until that result has ended.
    if (timeLeft <= 0 && deliveryState == 0) {
      GameScreen.instance.miniGameResult = 1;
    }
  }

  public void release() {
    if (BattleScreen.stateGuardB != SplashCanvas.keyTable[15]) return;
    if (overlay != null) {
      overlay.release();
      overlay = null;
    }
    // Clears any hint still showing before this stage's sprites go away.
    GameScreen.showHint(null, (short) -1, (byte) 0, (byte) 0, false);
    if (images != null) {
      for (int idx = 0; idx < images.length; idx++) {
        // Each entry is replaced by what ImageCache.releaseEntry returns, and the array is dropped
        // afterwards.
        images[idx] = ImageCache.releaseEntry(images[idx].index);
      }
      images = null;
    }
    if (unitHighlights != null) {
      for (int idx = 0; idx < unitHighlights.length; idx++) {
        // A highlight still attached as a unit's children[2] is skipped here and stays with that
        // unit.
        if (units[idx] != null && units[idx].children[2] == null && unitHighlights[idx] != null) {
          unitHighlights[idx].release();
          unitHighlights[idx] = null;
        }
      }
      unitHighlights = null;
    }
    // Slot 9's sprite was created in loadStep rather than taken from the map, so it is released
    // here by itself.
    if (units[9] != null) {
      units[9].release();
      units[9] = null;
    }
    if (dialogIcons != null) {
      for (int i = 0; i < dialogIcons.length; i++) {
        if (dialogIcons[i] != null) {
          dialogIcons[i].release();
          dialogIcons[i] = null;
        }
      }
      dialogIcons = null;
    }
    if (arrow != null) {
      arrow.release();
      arrow = null;
    }
    if (orderSprites != null) {
      for (int idx = 0; idx < orderSprites.length; idx++) {
        if (orderSprites[idx] != null) {
          orderSprites[idx].release();
          orderSprites[idx] = null;
        }
      }
      orderSprites = null;
    }
    // The map goes last; the player and slots 0–8 came from it and are not released one by one.
    map.release();
  }

  /** Shows the highlight on each slot that the unit can use next. */
  private void refreshSlots() {
    if (BattleScreen.stateGuardB != SplashCanvas.keyTable[15]) return;
    // Holding item 2 lights slot 2, where it can be put back, and every blocked slot, where it can
    // clear the block.
    if ((heldItem & 2) != 0) {
      for (int idx = 1; idx < slotItems.length; idx++) {
        if (units[idx] != null) {
          units[idx].children[2] = ((2 == idx || (slotItems[idx] & 1) != 0) ? unitHighlights[idx] : null);
        }
      }
    } else if (heldItem == 0) {
      // With empty hands a slot is lit if it has an unblocked item to take, if it is the empty
      // source slot 4 or 6, if it is slot 1 while slot 0 holds an item (flags bit 8), or if it is
      // slot 2 while any slot is blocked.
      for (int idx = 1; idx < slotItems.length; idx++) {
        if (units[idx] == null) continue;
        boolean highlight = blockedCount > 0 && 2 == idx
            || 2 != idx && slotItems[idx] != 0 && (slotItems[idx] & 1) == 0
            || 4 == idx && slotItems[idx] == 0
            || 6 == idx && slotItems[idx] == 0
            || (flags & 8) != 0 && idx == 1 && slotItems[0] != 0;
        units[idx].children[2] = highlight ? unitHighlights[idx] : null;
      }
    } else {
      // Carrying an item lights the slots it can be used at. Slot 1 takes 0x10000 or 0x20000 items
      // unless slots 0 and 1 are both full, slots 4 and 6 take 0x10000 items when empty, and slot
      // 5 takes 0x20000 or 0x40000 items (393216).
      units[1].children[2] =
          (slotItems[1] != 0 && slotItems[0] != 0 || (heldItem & 196608) == 0)
              ? null
              : unitHighlights[1];
      if (GameScreen.tutorialStep == 0 || GameScreen.tutorialStep == 16) {
        units[3].children[2] = unitHighlights[3];
      }
      units[4].children[2] =
          (slotItems[4] == 0 && (heldItem & 65536) != 0) ? unitHighlights[4] : null;
      units[5].children[2] =
          (slotItems[5] == 0 && (heldItem & 393216) != 0) ? unitHighlights[5] : null;
      units[6].children[2] =
          (slotItems[6] == 0 && (heldItem & 65536) != 0) ? unitHighlights[6] : null;
      // 303104 is 0x40000|0x8000|0x2000, so slot 7 lights for a stage-3 item or for its own two
      // finishes. Slot 8's 282624 is 0x40000|0x4000|0x1000.
      units[7].children[2] =
          (slotItems[7] == 0 && (heldItem & 303104) != 0) ? unitHighlights[7] : null;
      units[8].children[2] =
          (slotItems[8] == 0 && (heldItem & 282624) != 0) ? unitHighlights[8] : null;
      // Slot 9 lights for a finished item (0x80000) unless it has already been rejected
      // (0x100000).
      units[9].children[2] =
          (((heldItem & 524288) != 0 && (heldItem & 1048576) == 0)
              ? unitHighlights[9]
              : null);
    }
  }

  /** Blocks the given slot, or a random one when negative, if it is empty and may be blocked. */
  private void blockSlot(int slot) {
    if (BattleScreen.stateGuardC != SplashCanvas.keyTable[16]) return;
    // A negative argument draws a random slot index. An occupied slot or one whose bit is clear in
    // blockableSlots is left alone.
    if (slot < 0) slot = MathUtil.randomRange(0, 9);
    if (slotItems[slot] != 0 || (blockableSlots >> slot & 1) == 0) return;
    Sprite3 blocker;
    (blocker = new Sprite3((short) 3092)).setSequence(1, true, false);
    units[slot].setChild(0, blocker);
    // The slot was 0, so this leaves exactly the blocked bit 1 in it.
    slotItems[slot] ^= 1;
    blockedCount++;
  }

  /** Queues the pressed key, skipping repeats, up to five keys. */
  private void recordInput() {
    if (BattleScreen.stateGuardD != SplashCanvas.keyTable[17]) return;
    // Appends only a key different from the last queued one while fewer than five are queued. With
    // [2, 64] queued, a further 64 is skipped and a 2 is added.
    if (GameCanvas.keyMask != 0
        && queueLength < 5
        && (queueLength == 0 || inputQueue[queueLength - 1] != GameCanvas.keyMask)) {
      inputQueue[queueLength++] = GameCanvas.keyMask;
    }
    // Clearing the key after every call means each press is queued once, not once per frame.
    GameCanvas.keyMask = 0;
  }

  /** Builds the sprite for a packed item type, one child sprite per part it has. */
  private Sprite3 buildItemSprite(int type) {
    if (BattleScreen.stateGuardD != SplashCanvas.keyTable[17]) return null;
    // Side 0 uses base sprite 2112 with parts from 3095 in children 0, 1 and 2 (primary,
    // direction, finish). Side 1 uses 3099 with parts from 3100 in the reverse order 2, 1, 0.
    int flip = (side == 0 ? 1 : 0);
    Sprite3 sprite;
    (sprite = new Sprite3(flip != 0 ? (short) 2112 : (short) 3099)).setSequence(0, false, false);
    // Parts are added only for items with a stage bit (0xF0000); any other value, such as 2, gives
    // the bare base sprite.
    if ((type & 983040) != 0) {
      int primary;
      // The primary part follows the ingredient bit, tested in the order 4, 8, 16, 32, 64, with
      // anything else using the last frame.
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
        if (sprite.children[0] == null) sprite.setChild(0, new Sprite3((short) 3095));
        sprite.playChild(0, primary, false);
      } else {
        sprite.setChild(2, new Sprite3((short) 3100));
        sprite.playChild(2, primary, false);
      }
      // Stage 0x40000 or 0x80000 items (786432 is 0xC0000) add a direction part from bit 256, 1024
      // or 512, with anything else taking the fourth frame.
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
          sprite.setChild(1, new Sprite3((short) 3095));
          sprite.playChild(1, secondary, false);
        } else {
          sprite.setChild(1, new Sprite3((short) 3100));
          sprite.playChild(1, secondary, false);
        }
        // Finished items add a finish part from bit 4096, 8192 or 16384, else the fourth frame. On
        // side 0 the 8192 and 16384 frames shift with the direction: direction frame 5 with 8192
        // gives 18+2 = 20. Order 557600 on side 0 uses frames 1, 5 and 8.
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
            sprite.setChild(2, new Sprite3((short) 3095));
            sprite.playChild(2, tertiary, false);
          } else {
            sprite.setChild(0, new Sprite3((short) 3100));
            sprite.playChild(0, tertiary, false);
          }
        }
      } else if (flip == 0) {
        // Side 1 items of stage 0x10000 or 0x20000 get a fixed part, frame 4 in child 1, instead
        // of a direction.
        sprite.setChild(1, new Sprite3((short) 3100));
        sprite.playChild(1, 4, false);
      }
    }
    return sprite;
  }

  /** Picks up the item lying in the selected slot. */
  private void pickUpItem() {
    if (BattleScreen.stateGuardA != SplashCanvas.keyTable[14]) return;
    // The item sprite moves from the slot's child 1 to the player's child 0 without being copied,
    // and the slot becomes empty.
    player.setChild(0, units[selectedSlot].children[1]);
    heldItem = slotItems[selectedSlot];
    units[selectedSlot].children[1] = null;
    slotItems[selectedSlot] = 0;
    // Clears the low sequence bit that placeItem set; slot 2 keeps its sequence.
    if (selectedSlot != 2) {
      units[selectedSlot].setSequence(units[selectedSlot].currentSeq & -2, false, false);
    }
    player.setSequence(4, true, false);
    GameCanvas.keyMask = 0;
  }

  /** Puts the held item into the selected slot, or discards it when {@code remove} is set. */
  private void dropItem(boolean remove) {
    if (BattleScreen.stateGuardA != SplashCanvas.keyTable[14]) return;
    // When kept, the sprite and bits move to the selected slot. player.children[0] is only
    // cleared, not removed, because the slot now holds that same sprite.
    if (!remove) {
      units[selectedSlot].setChild(1, player.children[0]);
      slotItems[selectedSlot] = heldItem;
    }
    if (remove) {
      player.removeChild(0);
    } else {
      player.children[0] = null;
    }
    // In both cases the player ends empty-handed and back on sequence 0.
    heldItem = 0;
    player.setSequence(0, true, false);
    GameCanvas.keyMask = 0;
  }

  /** Discards the held item and places a new item of the given type in the selected slot. */
  private void placeItem(int type) {
    if (BattleScreen.stateGuardB != SplashCanvas.keyTable[15]) return;
    // The held item is discarded first, so placing an item both uses up what was carried and
    // produces the new type.
    dropItem(true);
    // Sets the low sequence bit for the slot's working animation; pickUpItem clears it again.
    units[selectedSlot].setSequence(units[selectedSlot].currentSeq | 1, false, false);
    units[selectedSlot].setChild(1, buildItemSprite(type));
    slotItems[selectedSlot] = type;
    // State 2 waits for the slot animation, after which useSlot picks the new item up.
    state = 2;
    GameCanvas.keyMask = 0;
  }

  private void showDialog(
      int titleId, int option1IconIndex, int option1TextId, int option2IconIndex, int option2TextId) {
    if (BattleScreen.stateGuardB != SplashCanvas.keyTable[15]) return;
    dialogTitleChars =
        GameScreen.readString(
                titleId)
            .toCharArray();
    option1Icon = dialogIcons[option1IconIndex];
    option1Chars =
        GameScreen.readString(
                option1TextId)
            .toCharArray();
    option2Icon = dialogIcons[option2IconIndex];
    option2Chars =
        GameScreen.readString(
                option2TextId)
            .toCharArray();
    option3Chars =
        GameScreen.readString(
                3854)
            .toCharArray();
    GraphicsUtil.primaryStyle = ScrollText.getFont(1);
    // The height is one title line plus 120 pixels for the three 40-pixel option rows that paint
    // draws.
    dialogHeight = GraphicsUtil.getFontHeight() + 120;
    int titleWidth = GraphicsUtil.measureText(dialogTitleChars, 0, dialogTitleChars.length);
    GraphicsUtil.primaryStyle = ScrollText.getFont(0);
    int rowWidth = (GraphicsUtil.measureText(option1Chars, 0, option1Chars.length) + 44 + 4);
    // The width is the widest of the title and the three rows, each row being its text plus 48
    // pixels for the number and icon. A 60-pixel option and an 80-pixel title give 108.
    dialogWidth = (rowWidth > titleWidth ? rowWidth : titleWidth);
    rowWidth = (GraphicsUtil.measureText(option2Chars, 0, option2Chars.length) + 44 + 4);
    dialogWidth = (rowWidth > dialogWidth ? rowWidth : dialogWidth);
    rowWidth = (GraphicsUtil.measureText(option3Chars, 0, option3Chars.length) + 44 + 4);
    dialogWidth = (rowWidth > dialogWidth ? rowWidth : dialogWidth);
    // Centres the box. A 108-wide box on a 240-wide screen has dialogLeft 66, and an 80-pixel
    // title then starts at x 80.
    dialogLeft = (GameCanvas.screenWidth - dialogWidth) / 2;
    dialogTop = (GameCanvas.screenHeight - dialogHeight) / 2;
    dialogTitleX = (dialogLeft + (dialogWidth - titleWidth) / 2);
    // State 3 makes tick read dialog keys instead of moves until a choice is made.
    state = 3;
    GameCanvas.keyMask = 0;
  }

  /**
   * Acts on the slot the unit has just reached, using the held item:
   * pick up, drop, combine, or deliver an order at slot 9.
   */
  private void useSlot() {
    byte targetIdx;
    if (BattleScreen.stateGuardA != SplashCanvas.keyTable[14]) return;
    // A blocked slot takes no other action. Only heldItem exactly 2 starts the clearing in state
    // 6, and any other item drops the queued moves.
    if ((slotItems[selectedSlot] & 1) != 0) {
      // A blocked slot is cleared only while holding item 2.
      if (heldItem == 2) {
        state = 6;
        GameCanvas.keyMask = 0;
      } else {
        queueLength = 0;
      }
    } else if ((flags & 8) != 0
        && selectedSlot == 1
        && heldItem == 0
        && slotItems[0] != 0
        && units[0].finished) {
      // When slot 1 also holds a finished item, a dialog asks which one to take. Option 1
      // describes slot 0's item and option 2 slot 1's, each by bit 32, 64 or other.
      if (slotItems[selectedSlot] != 0 && units[selectedSlot].finished) {
        int option1TextId;
        int option1IconIndex;
        if ((slotItems[0] & 32) != 0) {
          option1TextId = (side == 0 ? 3812 : 3836);
          option1IconIndex = 4;
        } else if ((slotItems[0] & 64) != 0) {
          option1TextId = (side == 0 ? 3822 : 3842);
          option1IconIndex = 5;
        } else {
          option1TextId = (side == 0 ? 3828 : 3848);
          option1IconIndex = 6;
        }
        int option2TextId;
        int option2IconIndex;
        if ((slotItems[1] & 32) != 0) {
          option2TextId = (side == 0 ? 3812 : 3836);
          option2IconIndex = 4;
        } else if ((slotItems[1] & 64) != 0) {
          option2TextId = (side == 0 ? 3822 : 3842);
          option2IconIndex = 5;
        } else {
          option2TextId = (side == 0 ? 3828 : 3848);
          option2IconIndex = 6;
        }
        showDialog(3690, option1IconIndex, option1TextId, option2IconIndex, option2TextId);
      } else {
        // Otherwise slot 0's item is taken directly, with selectedSlot set to 0 only for the
        // pick-up.
        selectedSlot = 0;
        pickUpItem();
        selectedSlot = 1;
      }
    } else if ((flags & 8) != 0
        && selectedSlot == 1
        && slotItems[selectedSlot] != 0
        && heldItem != 0
        && slotItems[0] == 0) {
      // With slot 1 full and slot 0 empty, a carried 0x20000 item is put into slot 0. A 0x10000
      // item is converted into slot 0, just as slot 1 itself would convert it.
      if ((heldItem & slotMasks[0]) != 0) {
        selectedSlot = 0;
        dropItem(false);
        selectedSlot = 1;
      } else if ((heldItem & 65536) != 0) {
        selectedSlot = 0;
        if (heldItem == 65540) {
          placeItem(131104);
        } else if (heldItem == 65544) {
          placeItem(131136);
        } else {
          placeItem(131200);
        }
        selectedSlot = 1;
      } else {
        queueLength = 0;
      }
    } else if (slotItems[selectedSlot] != 0) {
      // An occupied slot is taken only with empty hands once its animation has finished. With
      // empty hands and the animation still running, state 2 waits for it.
      if (units[selectedSlot].finished && heldItem == 0) {
        pickUpItem();
      } else {
        queueLength = 0;
        if (heldItem == 0) {
          state = 2;
        }
      }
    } else if ((heldItem & slotMasks[selectedSlot]) != 0) {
      dropItem(false);
    } else if (selectedSlot == 1) {
      // Slot 1 converts stage 0x10000 items: 0x10004 becomes 0x20020, 0x10008 becomes 0x20040, and
      // any other (the combined 0x10010) becomes 0x20080.
      if ((heldItem & 65536) != 0) {
        if (heldItem == 65540) {
          placeItem(131104);
        } else if (heldItem == 65544) {
          placeItem(131136);
        } else {
          placeItem(131200);
        }
      } else {
        queueLength = 0;
      }
    } else if (selectedSlot == 3) {
      // Slot 3 discards any staged item; an item without stage bits, such as item 2, is kept.
      if ((heldItem & 983040) != 0) {
        dropItem(true);
        units[selectedSlot].setSequence(1, false, true);
        if (GameScreen.tutorialStep == 17) {
          GameScreen.tutorialStep = 4;
          GameCanvas.keyMask = 0;
        }
      }
    } else if (selectedSlot == 4) {
      // Empty hands take a fresh 0x10004 from slot 4. Bringing slot 6's 0x10008 combines the two
      // into 0x10010; slot 6 mirrors this below.
      if (heldItem == 0) {
        placeItem(65540);
      } else if (heldItem == 65544) {
        placeItem(65552);
      } else {
        queueLength = 0;
      }
    } else if (selectedSlot == 5) {
      if ((heldItem & 131072) != 0) {
        dropItem(false);
        // Leaves the 0x20000 item in slot 5 and waits for a direction key on the side's default
        // lane, 5 on side 0 or 0 on side 1.
        lane = (side == 0 ? 5 : 0);
        arrow.setSequence(side == 0 ? 7 : 1, false, false);
        state = 4;
        if (GameScreen.tutorialStep == 11) {
          // 30 is keys 2, 4, 8 and 16 together, the four direction keys read in state 4.
          GameScreen.hintDismissKeys = 30;
        } else if (GameScreen.tutorialStep == 22) {
          GameScreen.hintDismissKeys = 4;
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
      if (heldItem == 0) {
        placeItem(65544);
      } else if (heldItem == 65540) {
        placeItem(65552);
      } else {
        queueLength = 0;
      }
    } else if (selectedSlot == 7) {
      if ((heldItem & 262144) != 0) {
        dropItem(false);
        // Slot 7's dialog uses icons 0 and 1 and slot 8's uses icons 2 and 3. Option 3 in either
        // takes the item back.
        showDialog(3684, 0, (side == 0 ? 3758 : 3786), 1, (side == 0 ? 3764 : 3790));
        if (GameScreen.tutorialStep == 12 || GameScreen.tutorialStep == 13) {
          GameScreen.hintDismissKeys = 136;
          GameScreen.tutorialStep = 13;
        } else if (GameScreen.tutorialStep == 22) {
          GameScreen.hintDismissKeys = 128;
        }
      } else {
        queueLength = 0;
      }
    } else if (selectedSlot == 8) {
      if ((heldItem & 262144) != 0) {
        dropItem(false);
        showDialog(3684, 2, (side == 0 ? 3772 : 3804), 3, (side == 0 ? 3780 : 3796));
      } else {
        queueLength = 0;
      }
    } else if (selectedSlot == 9) {
      // Deliver the held item against the queued orders.
      if ((heldItem & 524288) != 0) {
        matchedOrder = -1;
        // An item already marked rejected (0x100000) skips the search and goes straight to the
        // rejection below.
        if ((heldItem & 1048576) == 0) {
          targetIdx = 0;
          while (targetIdx < orderCount) {
            if (orderTypes[targetIdx] == heldItem) {
              matchedOrder = targetIdx;
              deliveryState = 1;
              deliveryTimer = 0;
              panelStyle = 1;
              units[9].setSequence(2, false, false);
              dropItem(true);
              if (GameScreen.tutorialStep == 14) {
                GameScreen.showHint(
                    GameScreen.selectString(
                        side, 4565, 4620, 0, 0),
                    (short) 64,
                    (byte) 0,
                    (byte) 111,
                    true);
              } else if (GameScreen.tutorialStep == 22) {
                GameScreen.showHint(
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
        // On rejection the item stays in hand, is marked 0x100000 and the queued moves are
        // dropped. Slot 9 switches to the side's reject sequence and the panel to style 2.
        if (matchedOrder == -1) {
          deliveryState = 3;
          deliveryTimer = 0;
          panelStyle = 2;
          units[9].setSequence((side == 0 ? 1 : 3), false, false);
          heldItem |= 1048576;
          queueLength = 0;
        }
        GameCanvas.keyMask = 0;
      }
    } else {
      queueLength = 0;
    }
  }

  /** @return true if hintsSeen differs from the updated savedFlags. */
  public boolean applyFlags(boolean skipSeenHints) {
    boolean changed = false;
    if (BattleScreen.stateGuardC != SplashCanvas.keyTable[16]) return changed;
    // hintsSeen is either copied from savedFlags, so seen hints are skipped, or cleared so that
    // all of them show.
    if (skipSeenHints) {
      GameScreen.hintsSeen = GameScreen.savedFlags;
    } else {
      GameScreen.hintsSeen = 0;
    }
    // These bits match the tutorial's hintsSeen checks: 2 for the basics (step 1), 4 for side 1
    // (step 3), 8 for blocking (step 4), 16 for slot 0 (step 5) and 32 for spinning (step 6).
    GameScreen.savedFlags |= 2;
    if ((flags & 4) != 0) {
      GameScreen.savedFlags |= 8;
    }
    if (side == 1) {
      GameScreen.savedFlags |= 4;
    }
    if ((flags & 2) != 0) {
      GameScreen.savedFlags |= 32;
    }
    if ((flags & 8) != 0) {
      GameScreen.savedFlags |= 16;
    }
    // True when this stage contributes a hint bit that hintsSeen lacks, or when hintsSeen was
    // cleared.
    if (GameScreen.hintsSeen != GameScreen.savedFlags) {
      changed = true;
    }
    return changed;
  }
}
