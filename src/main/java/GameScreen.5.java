import javax.microedition.lcdui.Image;

public final class GameScreen {

	public static GameScreen instance;

	private boolean dirty = false;

	public static int frameCount;
	public static short[] frameIndexes;
	private static short[] frameTable;
	public static short[] cellTypes;

	public boolean flagA = false;
	public byte levelTier = 0;
	private byte lastKey = 0;
	private byte currentState = 0;
	public byte gameMode = 1;

	private int animFrame = 0;
	private int cachedMenuY = 0;

	public static byte difficulty3;
	public static short bgOffset;
	private static String levelName;
	private static byte levelGroup;
	private static boolean debugMode;
	public static int[] cursorCoords;
	private BattleScreen effectLayer = null;
	private static char[] textBuffer;

	public byte actionTimer = 0;
	private GameLevel itemPanel = null;

	private static Slot2 cachedBackground;

	private static Diagram board;
	private DataBuffer camera;

	// Guard values, each checked against its entry in the shared key table before a method runs
	public static int keyTableA = 57275;
	public static int keyTableC = 15027;
	public static int keyTableE = 1296;
	public static int backgroundGuard = 3029;
	public static int integrityToken = 16066;
	public static int cellGuard = 13246;

	// Rebuilds the marker sprites of page 1 or 11 for the current state; other pages replay their frame
	public final void updateCell(int index) {
		if (cellGuard == GuardKeys.keyTable[7]) {
			if (board != null && board.pages != null && board.pages[index] != null) {
				if (index == 1) {
					this.flagA = false;
					switch (this.currentState) {
						case 0:
							if (board.pages[index].children[0] == null) {
								board.pages[index].removeChild(1);
								board.pages[index].removeChild(3);
								board.pages[index].setChild(0, new Sprite3((short) 3083));
								board.pages[index].playChild(0, 1, false);
								board.pages[index].setChild(2, new Sprite3((short) 3083));
								board.pages[index].playChild(2, 11, false);
							}
							break;
						case 1:
							if (board.pages[index].children[0] == null) {
								board.pages[index].setChild(0, new Sprite3((short) 3083));
								board.pages[index].playChild(0, 1, false);
							}

							board.pages[index].removeChild(1);
							board.pages[index].removeChild(2);
							board.pages[index].removeChild(3);
							if (board.pages[index].children[4] == null) {
								board.pages[index].setChild(4, new Sprite3((short) 3083));
								board.pages[index].playChild(4, 0, false);
							}

							board.pages[index].removeChild(5);
							board.pages[index].removeChild(6);
							board.pages[index].removeChild(7);
							board.pages[index].removeChild(8);
							board.pages[index].removeChild(9);
							board.pages[index].removeChild(10);
							if (board.pages[index].children[11] == null) {
								board.pages[index].setChild(11, new Sprite3((short) 3083));
								board.pages[index].playChild(11, 11, false);
							}

							board.pages[index].removeChild(12);
							break;
						case 2:
							if (board.pages[index].children[0] == null) {
								board.pages[index].setChild(0, new Sprite3((short) 3083));
								board.pages[index].playChild(0, 1, false);
							}

							board.pages[index].removeChild(1);
							board.pages[index].removeChild(2);
							board.pages[index].removeChild(3);
							board.pages[index].removeChild(4);
							if (board.pages[index].children[5] == null) {
								board.pages[index].setChild(5, new Sprite3((short) 3083));
								board.pages[index].playChild(5, 7, false);
							}

							board.pages[index].removeChild(6);
							board.pages[index].removeChild(7);
							board.pages[index].removeChild(8);
							board.pages[index].removeChild(9);
							board.pages[index].removeChild(10);
							if (board.pages[index].children[11] == null) {
								board.pages[index].setChild(11, new Sprite3((short) 3083));
								board.pages[index].playChild(11, 11, false);
							}

							board.pages[index].removeChild(12);
							break;
						case 3:
							board.pages[index].removeChild(0);
							board.pages[index].removeChild(1);
							if (board.pages[index].children[2] == null) {
								board.pages[index].setChild(2, new Sprite3((short) 3083));
								board.pages[index].playChild(2, 8, false);
							}

							board.pages[index].removeChild(3);
							board.pages[index].removeChild(4);
							if (board.pages[index].children[5] == null) {
								board.pages[index].setChild(5, new Sprite3((short) 3083));
								board.pages[index].playChild(5, 7, false);
							}

							board.pages[index].removeChild(6);
							board.pages[index].removeChild(7);
							board.pages[index].removeChild(8);
							if (board.pages[index].children[9] == null) {
								board.pages[index].setChild(9, new Sprite3((short) 3083));
								board.pages[index].playChild(9, 9, false);
							}

							board.pages[index].removeChild(10);
							if (board.pages[index].children[11] == null) {
								board.pages[index].setChild(11, new Sprite3((short) 3083));
								board.pages[index].playChild(11, 11, false);
							}

							board.pages[index].removeChild(12);
							break;
						case 4:
							board.pages[index].removeChild(0);
							board.pages[index].removeChild(1);
							if (board.pages[index].children[2] == null) {
								board.pages[index].setChild(2, new Sprite3((short) 3083));
								board.pages[index].playChild(2, 8, false);
							}

							board.pages[index].removeChild(3);
							board.pages[index].removeChild(4);
							if (board.pages[index].children[5] == null) {
								board.pages[index].setChild(5, new Sprite3((short) 3083));
								board.pages[index].playChild(5, 7, false);
							}

							if (board.pages[index].children[6] == null) {
								board.pages[index].setChild(6, new Sprite3((short) 3083));
								board.pages[index].playChild(6, 6, false);
							}

							if (board.pages[index].children[7] == null) {
								board.pages[index].setChild(7, new Sprite3((short) 3083));
								board.pages[index].playChild(7, 4, false);
							}

							board.pages[index].removeChild(8);
							if (board.pages[index].children[9] == null) {
								board.pages[index].setChild(9, new Sprite3((short) 3083));
								board.pages[index].playChild(9, 9, false);
							}

							board.pages[index].removeChild(10);
							if (board.pages[index].children[11] == null) {
								board.pages[index].setChild(11, new Sprite3((short) 3083));
								board.pages[index].playChild(11, 11, false);
							}

							if (board.pages[index].children[12] == null) {
								board.pages[index].setChild(12, new Sprite3((short) 3083));
								board.pages[index].playChild(12, 5, false);
							}
							break;
						default:
							break;
					}

				} else if (index == 11) {
					this.flagA = true;
					switch (this.currentState) {
						case 0:
							if (board.pages[index].children[1] == null) {
								board.pages[index].removeChild(0);
								board.pages[index].removeChild(2);
								board.pages[index].setChild(1, new Sprite3((short) 3083));
								board.pages[index].playChild(1, 12, false);
								board.pages[index].setChild(3, new Sprite3((short) 3083));
								board.pages[index].playChild(3, 3, false);
							}
							break;
						case 1:
							board.pages[index].removeChild(0);
							if (board.pages[index].children[1] == null) {
								board.pages[index].setChild(1, new Sprite3((short) 3083));
								board.pages[index].playChild(1, 12, false);
							}

							board.pages[index].removeChild(2);
							board.pages[index].removeChild(3);
							if (board.pages[index].children[4] == null) {
								board.pages[index].setChild(4, new Sprite3((short) 3083));
								board.pages[index].playChild(4, 0, false);
							}

							board.pages[index].removeChild(5);
							board.pages[index].removeChild(6);
							board.pages[index].removeChild(7);
							board.pages[index].removeChild(8);
							board.pages[index].removeChild(9);
							if (board.pages[index].children[10] == null) {
								board.pages[index].setChild(10, new Sprite3((short) 3083));
								board.pages[index].playChild(10, 3, false);
							}

							board.pages[index].removeChild(11);
							board.pages[index].removeChild(12);
							break;
						case 2:
							board.pages[index].removeChild(0);
							if (board.pages[index].children[1] == null) {
								board.pages[index].setChild(1, new Sprite3((short) 3083));
								board.pages[index].playChild(1, 12, false);
							}

							board.pages[index].removeChild(2);
							board.pages[index].removeChild(3);
							board.pages[index].removeChild(4);
							if (board.pages[index].children[5] == null) {
								board.pages[index].setChild(5, new Sprite3((short) 3083));
								board.pages[index].playChild(5, 7, false);
							}

							board.pages[index].removeChild(6);
							board.pages[index].removeChild(7);
							board.pages[index].removeChild(8);
							board.pages[index].setChild(9, null);
							if (board.pages[index].children[10] == null) {
								board.pages[index].setChild(10, new Sprite3((short) 3083));
								board.pages[index].playChild(10, 3, false);
							}

							board.pages[index].removeChild(11);
							board.pages[index].removeChild(12);
							break;
						case 3:
							board.pages[index].removeChild(0);
							board.pages[index].removeChild(1);
							if (board.pages[index].children[2] == null) {
								board.pages[index].setChild(2, new Sprite3((short) 3083));
								board.pages[index].playChild(2, 8, false);
							}

							if (board.pages[index].children[3] == null) {
								board.pages[index].setChild(3, new Sprite3((short) 3083));
								board.pages[index].playChild(3, 10, false);
							}

							board.pages[index].removeChild(4);
							if (board.pages[index].children[5] == null) {
								board.pages[index].setChild(5, new Sprite3((short) 3083));
								board.pages[index].playChild(5, 7, false);
							}

							board.pages[index].removeChild(6);
							board.pages[index].removeChild(7);
							board.pages[index].removeChild(8);
							if (board.pages[index].children[9] == null) {
								board.pages[index].setChild(9, new Sprite3((short) 3083));
								board.pages[index].playChild(9, 9, false);
							}

							if (board.pages[index].children[10] == null) {
								board.pages[index].setChild(10, new Sprite3((short) 3083));
								board.pages[index].playChild(10, 3, false);
							}

							board.pages[index].removeChild(11);
							board.pages[index].removeChild(12);
							break;
						case 4:
							board.pages[index].removeChild(0);
							board.pages[index].removeChild(1);
							if (board.pages[index].children[2] == null) {
								board.pages[index].setChild(2, new Sprite3((short) 3083));
								board.pages[index].playChild(2, 8, false);
							}

							if (board.pages[index].children[3] == null) {
								board.pages[index].setChild(3, new Sprite3((short) 3083));
								board.pages[index].playChild(3, 10, false);
							}

							board.pages[index].removeChild(4);
							if (board.pages[index].children[5] == null) {
								board.pages[index].setChild(5, new Sprite3((short) 3083));
								board.pages[index].playChild(5, 7, false);
							}

							if (board.pages[index].children[6] == null) {
								board.pages[index].setChild(6, new Sprite3((short) 3083));
								board.pages[index].playChild(6, 6, false);
							}

							if (board.pages[index].children[7] == null) {
								board.pages[index].setChild(7, new Sprite3((short) 3083));
								board.pages[index].playChild(7, 4, false);
							}

							if (board.pages[index].children[8] == null) {
								board.pages[index].setChild(8, new Sprite3((short) 3083));
								board.pages[index].playChild(8, 5, false);
							}

							if (board.pages[index].children[9] == null) {
								board.pages[index].setChild(9, new Sprite3((short) 3083));
								board.pages[index].playChild(9, 9, false);
							}

							if (board.pages[index].children[10] == null) {
								board.pages[index].setChild(10, new Sprite3((short) 3083));
								board.pages[index].playChild(10, 3, false);
							}

							board.pages[index].removeChild(11);
							board.pages[index].removeChild(12);
							break;
						default:
							break;
					}

				} else {
					board.pages[index].playChild(0, frameTable[index], false);
				}
			}
		}
	}

	public final void refreshSelection() {
		if (integrityToken == GuardKeys.keyTable[6]) {
			int activeIndex = this.flagA ? 11 : 1;
			int otherIndex = this.flagA ? 1 : 11;
			if (board != null && board.pages != null && board.pages[activeIndex] != null) {
				boolean released = false;
				this.lastKey = this.currentState;
				this.currentState = (byte) (this.levelTier == 0 ? -board.offsets[0] / this.gameMode : -board.offsets[0]);
				if (board.pages[otherIndex] != null) {
					board.pages[otherIndex].release();
					board.pages[otherIndex] = null;
					released = true;
				}

				if (released || this.currentState != this.lastKey) {
					switch (this.currentState) {
						case 0:
							if (board.pages[activeIndex] == null) {
								cellTypes[activeIndex] = 139;
								board.slotStates[activeIndex][1] = 0;
								frameIndexes[1] = 3081;
								frameIndexes[11] = 3081;
							} else if (board.pages[activeIndex].def.frameId != 3081) {
								cellTypes[activeIndex] = 139;
								board.slotStates[activeIndex][1] = 0;
								board.createPage((short) activeIndex, (short) 3081);
								frameIndexes[1] = 3081;
								frameIndexes[11] = 3081;
							}
							break;
						case 5:
							if (board.pages[activeIndex] == null) {
								cellTypes[activeIndex] = 165;
								board.slotStates[activeIndex][1] = 0;
								frameIndexes[1] = 2110;
								frameIndexes[11] = 2110;
							} else if (board.pages[activeIndex].def.frameId != 2110) {
								cellTypes[activeIndex] = 165;
								board.slotStates[activeIndex][1] = 0;
								board.createPage((short) activeIndex, (short) 2110);
								frameIndexes[1] = 2110;
								frameIndexes[11] = 2110;
							}
							break;
						default:
							if (board.pages[activeIndex] == null) {
								cellTypes[activeIndex] = 139;
								board.slotStates[activeIndex][1] = 0;
								frameIndexes[1] = 3082;
								frameIndexes[11] = 3082;
							} else if (board.pages[activeIndex].def.frameId != 3082) {
								cellTypes[activeIndex] = 139;
								board.slotStates[activeIndex][1] = 0;
								board.createPage((short) activeIndex, (short) 3082);
								frameIndexes[1] = 3082;
								frameIndexes[11] = 3082;
							}
							break;
					}

					this.updateCell(activeIndex);
					board.pages[activeIndex].advance();
				}

			}
		}
	}

	private void reset(byte kind) {
		if (backgroundGuard == GuardKeys.keyTable[5]) {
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
		if (keyTableE == GuardKeys.keyTable[4]) {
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
		if (keyTableE != GuardKeys.keyTable[4]) {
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
		if (backgroundGuard == GuardKeys.keyTable[5]) {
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
		if (keyTableA == GuardKeys.keyTable[0]) {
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

			GraphicsUtil.primaryStyle = ScrollText.getPalette(1);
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
		if (keyTableC == GuardKeys.keyTable[2]) {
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
}
