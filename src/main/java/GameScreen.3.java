import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
   public static GameScreen instance;
   public static int frameCount;
   private static byte dirMode;
   private static byte pendingFlagB;
   private static Slot2 backdropLayer;
   private static Slot2 border;
   private static byte effectMode;
   private static Slot2 cachedOverlay;
   public static int scrollOffset;
   public static short[] frameIndexes;
   private static short[] frameTable;
   public static short[] cellTypes;
   public static final String[] imageNames;
   private boolean boardPending = false;
   public static byte maxCounter;
   public Actor hudDisplay;
   public byte difficulty = 0;
   public byte speedLevel = 1;
   public boolean autoAdvance = false;
   private Slot2 arrowSprite;
   private Slot2 barSprite;
   private Slot2 cursorSprite;
   public Slot2 backgroundSet;
   private int stepCount = 0;
   private boolean flipped = false;
   private int barHeight;
   public int cursorPos = 0;
   private int baseY = -1;
   public int barX = 0;
   private int barY = 0;
   public int autoAdvance2;
   private int iconY;
   public int barLeft;
   public int cellWidth = -1;
   private boolean blinking = false;
   private Slot2 backdrop = null;
   private Actor[] actors = null;
   public Slot2 bgSprite;
   private byte currentState2;
   private byte subState = 0;
   private ScrollText effectA;
   private ScrollText optionsMenu;
   private ScrollText activeDialog;
   private ScrollText hintDialog;
   private ScrollText confirmMenu;
   public static int[] cursorCoords;
   public static int[] bestScores;
   private BattleScreen effectLayer = null;
   private BattleScreen menuB = null;
   public static byte maxStage;
   private GaugePanel itemPanel = null;
   private GaugePanel bottomGauge = null;
   private boolean finished;
   private Slot2 pendingImageA;
   private Slot2 hudImage;
   private Slot2 confirmLayer;
   private boolean needsRedraw = true;
   private int elapsedTime;
   private int elapsedFrames;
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
   private boolean layoutPending = true;
   private boolean introPending = true;
   public static int backgroundGuard = 3029;

   public final void paint(Graphics gfx) {
      if (backgroundGuard != SplashCanvas.keyTable[5]) {
         return;
      }
      if (!GameCanvas.suspended) {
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
            GraphicsUtil.drawImage2(this.pendingImageA, GameCanvas.screenWidth - ((Image) this.pendingImageA.data).getWidth() >> 1, imageY);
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
            this.optionsMenu = ScrollText.createFramed(1, -1, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 2, (byte) 2, readString(3050), false, 1);
            this.optionsMenu.paint(gfx);
            if (this.elapsedFrames > 0) {
               this.drawBackground(this.elapsedFrames, this.optionsMenu.top, this.optionsMenu.bottom);
            }
            break;
         case 11:
            if (board != null) {
               this.boardPending = false;
               board.paint(gfx);
               if (!board.enabled) {
                  if (this.bgSprite != null) {
                     GraphicsUtil.drawImage2(this.bgSprite, GameCanvas.screenWidth - ((Image) this.bgSprite.data).getWidth() >> 1, GameCanvas.screenHeight - GameCanvas.screenHeight / 3 + (((Image) this.bgSprite.data).getHeight() >> 1));
                  }

                  gfx.setColor(0);
                  gfx.fillRect(this.barLeft, this.barY + (this.barHeight >> 2), maxCounter * this.cellWidth, this.barHeight >> 1);

                  for (int mark = 0; mark <= this.difficulty; ++mark) {
                     if (!this.autoAdvance || this.autoAdvance && (mark == 0 || mark == maxCounter)) {
                        GraphicsUtil.drawImage2(this.barSprite, this.barX + -1 * (this.cellWidth * mark) - (this.barHeight >> 1), this.barY);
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

                  GraphicsUtil.drawImage2(this.blinking ? this.cursorSprite : this.backgroundSet, this.autoAdvance2, this.iconY);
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
            GraphicsUtil.drawImage2(this.backdrop, 0, 0);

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
            GraphicsUtil.drawImage2(this.hudImage, GameCanvas.screenWidth - ((Image) this.hudImage.data).getWidth() >> 1, GameCanvas.screenHeight - ((Image) this.hudImage.data).getHeight() >> 1);
            if (this.activeDialog != null) {
               this.activeDialog.paint(gfx);
            }
            break;
         case 26:
         case 119: {
            if (this.confirmMenu != null && !this.confirmMenu.isAtEnd()) {
               setLevelIndex((byte) 3);
            } else {
               setLevelIndex((byte) 1);
            }

            if (this.layoutPending) {
               int imageW = ((Image) this.dialogD.data).getWidth();
               int imageH = ((Image) this.dialogD.data).getHeight();
               int barWidth = imageW;
               int barHeight = imageH;
               gfx.setColor(16119284);
               gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               gfx.setColor(backgroundColor);
               gfx.fillRect(0, 0, GameCanvas.screenWidth, ((Image) this.cursorImage.data).getHeight());
               GraphicsUtil.drawImage2(this.cursorImage, GameCanvas.screenWidth - ((Image) this.cursorImage.data).getWidth(), 0);
               int stripY = 0 + (((Image) this.cursorImage.data).getHeight() << 1);
               int stripX = GameCanvas.screenWidth - ((Image) this.dialogD.data).getWidth() >> 1;
               GraphicsUtil.drawImage2(this.dialogD, stripX, stripY);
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
               int boxH = GameCanvas.screenHeight - boxY - getHalfHeight() - 2;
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
               GraphicsUtil.drawImage2(this.cursorState ? this.cursorOn : this.buttonImage, this.cursorSlot9 + 2, this.cursorSlot10 + 2);
               int textX = boxX + ((((Image) this.cursorOn.data).getWidth() >> 1) - 2);
               // lay out the menus once, on the first full draw
               if (this.cachedX == -1) {
                  this.cachedX = textX;
                  this.bottomId = boxY + 4;
                  this.cachedW = GameCanvas.screenWidth - (textX << 1);
                  this.cachedH = this.cursorSlot10 - this.bottomId - 4;
                  if (this.confirmMenu != null) {
                     this.confirmMenu.setBounds(this.cachedX, this.cachedW);
                     this.confirmMenu.setOrigin(this.bottomId, this.cachedH);
                     this.confirmMenu.layoutText();
                  }

                  this.cursorSlot5 = this.cursorSlot9 + ((Image) this.cursorOn.data).getWidth() + 4 + 2;
                  this.cursorSlot7 = this.cachedW - ((Image) this.cursorOn.data).getWidth() - 4 - 2;
                  this.cursorSlot6 = this.cursorSlot10;
                  this.cursorSlot8 = this.optionsMenu.height;
                  if (this.optionsMenu != null) {
                     this.optionsMenu.setBounds(this.cursorSlot5, this.cursorSlot7);
                     this.optionsMenu.setOrigin(this.cursorSlot6, this.cursorSlot8);
                     this.optionsMenu.layoutText();
                  }
               }
            } else {
               gfx.setColor(16777215);
               gfx.fillRect(this.confirmMenu.left, this.confirmMenu.top, this.confirmMenu.width, this.confirmMenu.height);
               gfx.fillRect(this.optionsMenu.left, this.optionsMenu.top, this.optionsMenu.width, this.optionsMenu.height);
               gfx.setColor(3618615);
               gfx.fillRect(this.cursorSlot9, this.cursorSlot10, ((Image) this.cursorOn.data).getWidth() + 4, ((Image) this.cursorOn.data).getHeight() + 4);
               GraphicsUtil.drawImage2(this.cursorState ? this.cursorOn : this.buttonImage, this.cursorSlot9 + 2, this.cursorSlot10 + 2);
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
               this.hintDialog.paintText(gfx);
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
                  ScrollText.drawIcon(cursorCoords[i], bestScores[i] >= 0 ? bestScores[i] : -bestScores[i], bestScores[i] >= 0 ? (byte) 1 : (byte) 0, GameClock.currentTime % 400L < 200L ? (byte) 1 : (byte) 0);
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
            GraphicsUtil.drawImage2(this.pendingImageA, GameCanvas.screenWidth - ((Image) this.pendingImageA.data).getWidth() >> 1, imageY);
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
            GraphicsUtil.drawImage2(this.pendingImageA, GameCanvas.screenWidth - ((Image) this.pendingImageA.data).getWidth() >> 1, imageY);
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
            GraphicsUtil.drawImage2(this.pendingImageA, GameCanvas.screenWidth - ((Image) this.pendingImageA.data).getWidth() >> 1, imageY);
            if (this.elapsedFrames > 0) {
               this.drawBackground(this.elapsedFrames, 0, GameCanvas.screenHeight);
            }
            break;
         }
         default:
            break;
      }

      if (pendingFlagB == 3) {
         ScrollText.drawIcon(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (ScrollText.iconSize >> 1), (byte) 1, (byte) 0);
      } else {
         drawTiles(border, pendingFlagB, (byte) 2, 1);
      }

      drawTiles(backdropLayer, dirMode, (byte) 5, 8);
      drawTiles(cachedOverlay, effectMode, (byte) 4, 4);
      this.needsRedraw = false;
      GameCanvas.throttled = true;
   }

}
