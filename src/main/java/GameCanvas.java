import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's main canvas: it runs the game loop, paints the current screen and translates key presses.
// hideNotify and showNotify pause and resume the game.
public final class GameCanvas extends Canvas implements Runnable
{
	// These are shared with the other game classes.
	public static int screenWidth, screenHeight;

	// How many times paint has re-read the screen dimensions.
	private static byte resizeCount = 0;
	// The current GameCanvas instance.
	public static GameCanvas instance = null;
	// While running is true, the game runs, when false, the game quits.
	public static boolean running = true;
	// Allows the loop to run several logic ticks in a row before painting.
	public static boolean throttled = true;
	// Milliseconds accumulated since the last repaint.
	public static int elapsedTotal = 0;
	// Logic ticks run since the last repaint.
	private static int frameCounter = 0;
	// Running average of ticks per repaint, capped at 12.
	private static int targetFrames = 12;
	// The length of one logic tick in milliseconds.
	public static int frameDelay;
	// True while the canvas's paint method is running.
	private static boolean painting = false;
	// This is consumed by the game and is the last key used.
	public static int keyCode;
	// A bitmask with the bit of the last pressed key.
	public static short keyMask = 0;
	// True while the canvas is shown and the game is active.
	public static boolean active = false;
	// True when the game is running very slowly.
	public static boolean lagging = false;
	// Set once the canvas was hidden or a very long frame delay occurred.
	public static boolean hidden = false;
	// Whether the sound was playing when the game was paused.
	private static boolean soundWasOn = false;

	public GameCanvas()
	{
		// Full screen mode goes on before the size is read, since it can change what getWidth and
		// getHeight return.
		this.setFullScreenMode(true);
		instance = this;
		frameDelay = 60;
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	protected final void paint(Graphics graphics)
	{
		// Paint when we can and should.
		painting = true;
		if (!isShown())
		{
			return;
		}
		// Re-read the screen size during the first few paints.
		if (resizeCount < 10)
		{
			// For the first 10 paints the width takes the latest value, while the height only ever
			// grows, to the largest of getHeight and the clip height.
			short size = (short)getWidth();
			screenWidth = size;
			size = (short)getHeight();
			if (size > screenHeight)
			{
				screenHeight = size;
			}
			size = (short)graphics.getClipHeight();
			if (size > screenHeight)
			{
				screenHeight = size;
			}
			resizeCount++;
		}
		// Hand the graphics context to the drawing helper.
		GraphicsUtil.setGraphics(graphics);
		// Reset drawing area.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Draw the current screen.
		GameScreen.instance.paint(graphics);
		painting = false;
	}

	public final void run()
	{
		// Keep track and sync logic with time.
		long skippedTime = System.currentTimeMillis(), lastTime = skippedTime;
		int framesSkipped = 0;
		boolean calculate;
		while (running)
		{
			// No logic runs while hidden or during paint, and lastTime then stays put, so the next
			// pass counts every tick owed for the gap.
			if (isShown() && !painting)
			{
				// Update the elapsed time.
				GameState.updateElapsed();
				elapsedTotal += GameState.frameElapsed;
				// Clear.
				framesSkipped = 0;
				// Calculate how many frames we need to run.
				while (lastTime < GameState.frameTime)
				{
					lastTime += frameDelay;
					framesSkipped++;
				}
				// Does the game need to run at all?
				if (framesSkipped > 0)
				{
					// If the game must run, run once.
					calculate = true;
					do
					{
						// Did we have a large frame delay?
						if (GameState.frameElapsed > 500)
						{
							// Do we have a very large frame delay?
							if (GameState.frameElapsed > 3000)
							{
								hidden = true;
							}
							// Reduce number of frames passed.
							int max = 500 / frameDelay;
							if (framesSkipped > max)
							{
								framesSkipped = max;
							}
							// The game is lagging.
							lagging = true;
						}
						// Each tick sees exactly one frameDelay of elapsed time, whatever the real
						// delay was.
						GameState.frameElapsed = frameDelay;
						skippedTime += frameDelay;
						// Calculate current frame.
						GameScreen.instance.handleInput();
						frameCounter++;
						// Reset.
						GameCanvas.keyCode = 0;
						// Are there more frames that need calculating?
						if (--framesSkipped > 0)
						{
							GameState.updateElapsed();
							elapsedTotal += GameState.frameElapsed;
							// Keep running ticks without painting while throttling allows it.
							calculate = throttled && active && frameCounter <= (targetFrames + 3);
							if (!calculate)
							{
								// skippedTime becomes lastTime after the loop, so the dropped
								// ticks are not counted again on the next pass.
								skippedTime = (GameState.frameTime + frameDelay) - GameState.frameElapsed;
							}
						}
						else
						{
							calculate = false;
						}
					} while (calculate);
					// Paint after the ticks.
					if (active && running)
					{
						// Update the screen.
						repaint();
						// Wait for the screen to really update.
						serviceRepaints();
						// Reset this value so it only has the newest value.
						elapsedTotal = 0;
						// Average the ticks per repaint.
						targetFrames = (frameCounter + targetFrames) / 2;
						if (targetFrames > 12)
						{
							targetFrames = 12;
						}
						// Starting at -1 makes the first tick after a repaint count as 0.
						frameCounter = -1;
					}
				}
				// Unless it was reset above, lastTime advances only by the ticks actually run, so
				// ticks cut by the cap are counted again on the next pass.
				lastTime = skippedTime;
			}
			// Let other threads run.
			Thread.yield();
		}
		GameState.exitApp();
	}

	public final void keyPressed(int key)
	{
		// A key with no game action maps no bit for the action not yet read, and leaves that action.
		int unread = keyCode;
		keyCode = 0;
		// First get the key.
		switch (key)
		{
			// A raw code and its negation map to the same key.
			case -6:
			case 6:
				keyCode = -6;
				break;
			case -7:
			case 7:
				keyCode = -7;
				break;
			case -8:
			case 8:
				keyCode = 97;
				break;
			case -1:
			case 1:
				keyCode = UP;
				break;
			case -2:
			case 2:
				keyCode = DOWN;
				break;
			case -3:
			case 3:
				keyCode = LEFT;
				break;
			case -4:
			case 4:
				keyCode = RIGHT;
				break;
			case -5:
			case 5:
				keyCode = FIRE;
				break;

			// Digit keys without a game action set keyMask directly. 0 clears it and -32768 sets
			// only the top bit of the short.
			case KEY_STAR:
				keyMask = -32768;
				break;
			case KEY_NUM0:
				keyMask = 0;
				break;
			case KEY_POUND:
				keyMask = 1;
				break;

			case KEY_NUM1:
				keyMask = 128;
				break;
			case KEY_NUM2:
				keyCode = UP;
				break;
			case KEY_NUM3:
				keyMask = 256;
				break;

			case KEY_NUM4:
				keyCode = LEFT;
				break;
			case KEY_NUM5:
				keyCode = FIRE;
				break;
			case KEY_NUM6:
				keyCode = RIGHT;
				break;

			case KEY_NUM7:
				keyMask = 512;
				break;
			case KEY_NUM8:
				keyCode = DOWN;
				break;
			case KEY_NUM9:
				keyMask = 1024;
				break;
		}
		// Then map the game action to its bit.
		switch (keyCode)
		{
			case FIRE:
				keyMask = 64;
				break;
			case UP:
				keyMask = 8;
				break;
			case LEFT:
				keyMask = 2;
				break;
			case RIGHT:
				keyMask = 4;
				break;
			case DOWN:
				keyMask = 16;
				break;
		}
		if (keyCode == 0)
			keyCode = unread;
		// Remember the raw key code.
		lastKey = key;
	}
	public static int lastKey;

	// Key releases are ignored.
	public final void keyReleased(int key)
	{
		return;
	}

	// Activates or deactivates the game, pausing and resuming the sound.
	public static void setActive(boolean activate)
	{
		// Repeated calls with the same value do nothing, so soundWasOn keeps the state from the
		// first pause.
		if (active != activate)
		{
			active = activate;
			// Resume?
			if (active)
			{
				// Resume the sound if it was playing.
				if (soundWasOn)
				{
					SoundPlayer.resume();
				}
			}
			// Pause.
			else
			{
				// Remember whether the sound was playing.
				soundWasOn = SoundPlayer.active;
				if (soundWasOn)
				{
					SoundPlayer.pause();
				}
			}
		}
	}

	// Called when the canvas is hidden.
	protected final void hideNotify()
	{
		// Only the first hide pauses the game. showNotify resumes without clearing hidden.
		if (!hidden)
		{
			hidden = true;
			setActive(false);
		}
	}

	// Called when the canvas is shown again.
	protected final void showNotify()
	{
		setActive(true);
	}
}
