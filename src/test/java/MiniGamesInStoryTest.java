import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Job 11: mini-games inside the story. Entry mode 1: the level table (2093, data/rules.txt) starts a
// mini-game before the next level; entry mode 2: a script step 15 starts one inside the level. Either
// way the story goes on after it (3286 / 3444, or skipped: 35 / 39). Levels are reached through the
// debug level select (3-1-3-3-7 in the main menu -> 70 -> 71).
public class MiniGamesInStoryTest {
    /**
     * The game is not started here. toMainMenu starts it when needed and reuses it across tests,
     * whatever their order.
     */
    static GameHarness h;

    @BeforeClass
    public static void up() {
        h = new GameHarness("MiniGamesInStoryTest");
    }

    @AfterClass
    public static void down() {
        h.close();
    }

    @Test
    public void storyGoesOnAfterASkippedAndAPlayedMiniGame() {
        toMainMenu();
        // Entry mode 1: winning day 2 leads to the serving game (stage 2) before day 3; skip it.
        level(2);
        fireUntil(23);
        key(GameHarness.FIRE); // save: Yes
        waitState(32);
        // Entry mode 1: the game was started by the level table.
        assertEquals(1, h.getInt("GameScreen.miniGameEntry"));
        assertEquals(0, h.getInt("GameScreen.miniGame"));
        assertEquals(2, h.getInt("GameScreen.miniGameStage"));
        // Kept to show the challenge game draws a different backdrop.
        int servingBackdrop = h.screen().getRGB(1, 1);
        h.saveScreen("serving-before-day3");
        key(GameHarness.DOWN);
        key(GameHarness.FIRE); // 3274 Skip
        waitState(35);
        key(GameHarness.UP);
        key(GameHarness.FIRE); // OK
        waitState(16);
        assertEquals(3, h.getInt("GameScreen.instance.currentLevel"));
        h.saveScreen("day3-intro");
        key(GameHarness.CLEAR);
        waitState(4);

        // Entry mode 2: day 5's step 15 plays the challenge game (stage 3); won by waiting out its timer,
        // 3444 goes back into the level with the bonus 1 taking off the mark Leo's hurry put on the bar.
        level(5);
        fireUntil(32);
        assertEquals(2, h.getInt("GameScreen.miniGameEntry"));
        assertEquals(2, h.getInt("GameScreen.miniGame"));
        assertEquals(3, h.getInt("GameScreen.miniGameStage"));
        // -1: one mark on the trouble bar, set by Leo's hurry.
        assertEquals(-1, bar());
        assertNotEquals(servingBackdrop, h.screen().getRGB(1, 1)); // the challenge game's own backdrop
        h.saveScreen("challenge-in-day5");
        key(GameHarness.FIRE); // Play
        toPlay();
        // Up to 60 s, since the game is won only when its timer runs out.
        waitState(54, 60000);
        key(GameHarness.FIRE);
        waitState(56);
        key(GameHarness.FIRE); // 3444
        waitState(11);
        assertEquals(0, bar());
        h.saveScreen("day5-after-game");
        // Stops at the results (19) or at 24. Only 19 passes.
        fireUntil(19, 24);
        assertEquals(19, state());
        assertEquals("[]", h.errors().toString());
        nextLevelToMainMenu();
    }

    @Test
    public void tableGameBeforeDay7WonGoesOnToDay7() {
        toMainMenu();
        level(6);
        fireUntil(23);
        key(GameHarness.FIRE); // save: Yes
        waitState(32);
        assertEquals(1, h.getInt("GameScreen.miniGameEntry"));
        assertEquals(2, h.getInt("GameScreen.miniGame"));
        assertEquals(1, h.getInt("GameScreen.miniGameStage"));
        key(GameHarness.FIRE); // Play
        toPlay();
        waitState(54, 60000);
        key(GameHarness.FIRE);
        waitState(56);
        h.saveScreen("after-game-menu");
        key(GameHarness.FIRE); // 3286
        waitState(16);
        assertEquals(7, h.getInt("GameScreen.instance.currentLevel"));
        h.saveScreen("day7-intro");
        assertEquals("[]", h.errors().toString());
        key(GameHarness.CLEAR);
    }

    @Test
    public void stepFifteenGivesItsBonusOnlyForAWin() {
        toMainMenu();
        // Skipped from the pause menu (37 -> 39): no bonus, the script takes Leo's "hurt" branch.
        level(5);
        fireUntil(32);
        key(GameHarness.FIRE); // Play
        toPlay();
        key(GameHarness.SOFT_RIGHT);
        waitState(37);
        key(GameHarness.DOWN);
        key(GameHarness.FIRE); // 3274 Skip
        waitState(39);
        key(GameHarness.UP);
        key(GameHarness.FIRE); // OK
        waitState(11);
        assertEquals(-1, bar());
        fireUntil(19, 24);
        assertEquals(19, state());
        nextLevelToMainMenu();

        // Day 8's step 15 forces the serving game's stage 3; lost by its timer: no bonus (a won game's
        // bonus would be cut back to an empty bar and blink its end), the script goes on; day 9's table
        // entry (mode 4) starts no game.
        level(8);
        fireUntil(32);
        assertEquals(0, h.getInt("GameScreen.miniGame"));
        assertEquals(3, h.getInt("GameScreen.miniGameStage"));
        key(GameHarness.FIRE); // Play
        toPlay();
        waitState(55, 60000);
        key(GameHarness.FIRE);
        waitState(56);
        key(GameHarness.FIRE); // 3444
        waitState(11);
        assertEquals(0, bar());
        assertFalse(h.getBoolean("GameScreen.instance.blinkActive"));
        fireUntil(23);
        key(GameHarness.FIRE); // save: Yes
        waitState(16);
        assertEquals(9, h.getInt("GameScreen.instance.currentLevel"));
        assertEquals("[]", h.errors().toString());
        key(GameHarness.CLEAR);
    }

    /** From a won level's results (19): Next -> save prompt 23, Yes -> the next level's intro 16 -> main menu. */
    static void nextLevelToMainMenu() {
        fireUntil(23);
        key(GameHarness.FIRE);
        waitState(16);
        key(GameHarness.CLEAR);
        waitState(4);
    }

    static int state() {
        return h.getInt("GameScreen.instance.screenState");
    }

    /** The trouble bar's counter (board.counters[0]; -1 = one mark). */
    static int bar() {
        return ((int[]) h.get("GameScreen.board.counters"))[0];
    }

    static boolean loading() {
        return h.getInt("GameScreen.loadStep") != -1 || h.getBoolean("GameScreen.loadingWindowOpen");
    }

    /** Presses a key once nothing is loading and waits until a tick has handled it. */
    static void key(int code) {
        h.waitFor("loading done", () -> !loading(), 20000);
        h.press(code);
        // lastKey returns to 0 once a tick has taken the key. Pressing again earlier could lose
        // the press.
        h.waitFor("key handled", () -> h.getInt("GameCanvas.lastKey") == 0, 20000);
    }

    static void waitState(int s) {
        waitState(s, 20000);
    }

    static void waitState(int s, long ms) {
        // A state still loading does not count as reached.
        h.waitFor("state " + s, () -> state() == s && !loading(), ms);
    }

    /** FIRE (through texts, first choices, results, menus) until one of the states shows. */
    static void fireUntil(int... stop) {
        // At most 100 presses, 150 ms apart. On failure, the current state and a screenshot are
        // reported.
        for (int i = 0; i < 100; i++) {
            GameHarness.sleep(150);
            h.waitFor("loading done", () -> !loading(), 20000);
            for (int s : stop) {
                if (state() == s) {
                    return;
                }
            }
            key(GameHarness.FIRE);
        }
        fail("still in state " + state() + ", screen " + h.saveScreen("fireUntil"));
    }

    /** From the pre-game menu's Play to the game running (53), ending the first-time tutorial (47 -> 48 -> OK). */
    static void toPlay() {
        h.waitFor("game or tutorial", () -> (state() == 53 || state() == 47) && !loading(), 30000);
        if (state() == 47) {
            key(GameHarness.SOFT_RIGHT);
            waitState(48);
            key(GameHarness.UP);
            key(GameHarness.FIRE);
            waitState(53);
        }
    }

    /** The main menu: after the start, or from the main menu a test left; else a new start. */
    static void toMainMenu() {
        // Reuses the running game only when it sits at the main menu. Any other state means a
        // fresh start.
        if (h.isRunning() && state() == 4) {
            return;
        }
        h.start();
        h.waitFor("sound prompt", () -> state() == 5, 60000);
        h.press(GameHarness.DOWN, GameHarness.FIRE);
        waitState(3);
        key(GameHarness.FIRE);
        waitState(4);
    }

    /** Debug level select: 3-1-3-3-7 in the main menu -> 70 -> 71 -> level n -> its intro 16. */
    static void level(int n) {
        waitState(4);
        // Typed again, up to three times, while the debug menu has not shown.
        for (int i = 0; i < 3 && state() != 70; i++) {
            h.type("31337");
            GameHarness.sleep(300);
        }
        waitState(70);
        key(GameHarness.FIRE);
        waitState(71);
        // The list opens on level 1, so level n is n - 1 presses down.
        for (int i = 1; i < n; i++) {
            key(GameHarness.DOWN);
        }
        key(GameHarness.FIRE);
        waitState(16);
        assertEquals(n, h.getInt("GameScreen.instance.currentLevel"));
    }
}
