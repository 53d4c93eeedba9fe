/*
 * Walks one run of the game through each debug-menu entry in a fixed order, checking the screen
 * state at every step by reading it through the shared harness. The single test clears the sound
 * prompt (5), the title (3) and the main menu (4), then types the code. Entries that return to the
 * debug menu are checked with backAt. Scores, tutorial and back land in the main menu instead, so
 * the code is typed again before the next pick. Byte 31 of the bzsave record is read after the
 * save and again after the reset.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Job 14: 3-1-3-3-7 in the main menu opens the debug menu (70); each entry as a player uses it.
public class DebugMenuTest {
    /**
     * One emulator run serves the whole class, so each step of the test starts from the state the
     * step before it left.
     */
    static GameHarness h;

    // The debug menu's lines (separators "----" at 3 and 7).
    static final int LEVELS = 0, TUTORIAL = 1, SCORES = 2, UNLOCK = 4, SAVE = 5, RESET = 6, SOUND_TEST = 8,
            DEVICE_INFO = 9, KEY_TEST = 10, BACK = 11;

    @BeforeClass
    public static void up() {
        h = new GameHarness("DebugMenuTest");
        h.start();
    }

    @AfterClass
    public static void down() {
        h.close();
    }

    static int state() {
        return h.getInt("GameScreen.instance.screenState");
    }

    /**
     * Polls the state through the harness; after 10 seconds it fails and saves a screenshot.
     */
    static void waitState(String what, int s) {
        h.waitFor(what, () -> state() == s, 10000);
    }

    /** From the main menu, the cheat code opens the debug menu. */
    static void cheat() {
        h.type("31337");
        waitState("debug menu", 70);
    }

    /** In the debug menu: moves to line and picks it. */
    static void pick(int line) {
        // Reads the selection again after every press, so it reaches line from any starting line,
        // above or below.
        while (h.getInt("GameScreen.instance.activeDialog.currentLine") != line) {
            h.press(h.getInt("GameScreen.instance.activeDialog.currentLine") < line ? GameHarness.DOWN : GameHarness.UP);
        }
        h.press(GameHarness.FIRE);
    }

    /** Back in the debug menu with the entry just left selected. */
    static void backAt(int line) {
        waitState("debug menu", 70);
        assertEquals(line, h.getInt("GameScreen.instance.activeDialog.currentLine"));
    }

    static byte[] saved() throws Exception {
        // Opens the store only once isSaving is false and loadStep is -1, returns record 1, and
        // closes the store even if reading fails.
        h.waitFor("save written", () -> !h.getBoolean("GameScreen.instance.isSaving")
                && h.getInt("GameScreen.instance.loadStep") == -1, 10000);
        RecordStore rs = RecordStore.openRecordStore("bzsave", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void debugMenuEntries() throws Exception {
        // Gets the longest wait, 30 seconds, because it is the first screen after start-up.
        h.waitFor("sound prompt", () -> state() == 5, 30000);
        h.press(GameHarness.FIRE);
        waitState("title", 3);
        h.press(GameHarness.FIRE);
        waitState("main menu", 4);
        cheat();
        h.saveScreen("debug-menu");

        pick(UNLOCK); // options bit 0 flips, the label follows
        h.waitFor("unlocked", () -> (h.getInt("GameScreen.savedFlags") & 1) == 1, 5000);
        assertEquals("Games unlocked", h.get("GameScreen.instance.unlockLabel"));
        h.saveScreen("unlocked");

        pick(SAVE);
        waitState("save done", 77);
        // Byte 31 of the saved record is 1 after the unlock; after the reset, it and savedFlags
        // are back to 0.
        assertEquals(1, saved()[31]);
        h.saveScreen("saved");
        h.press(GameHarness.FIRE);
        backAt(SAVE);

        pick(RESET);
        waitState("reset done", 72);
        assertEquals(0, saved()[31]);
        assertEquals(0, h.getInt("GameScreen.savedFlags"));
        h.saveScreen("reset");
        h.press(GameHarness.FIRE);
        backAt(RESET);

        pick(SOUND_TEST);
        waitState("sound test", 74);
        h.press(GameHarness.DOWN, GameHarness.FIRE);
        h.saveScreen("sound-test");
        h.press(GameHarness.SOFT_RIGHT);
        backAt(SOUND_TEST);

        pick(DEVICE_INFO);
        waitState("device info", 73);
        h.saveScreen("device-info");
        h.press(GameHarness.SOFT_RIGHT);
        backAt(DEVICE_INFO);

        pick(KEY_TEST);
        waitState("key test", 75);
        // Neither key 9 nor the right soft key leaves the key test; typing the code again does.
        h.press(GameHarness.num(9), GameHarness.SOFT_RIGHT);
        h.saveScreen("key-test");
        assertEquals(75, state()); // only the code leaves it
        h.type("31337");
        backAt(KEY_TEST);

        pick(SCORES);
        // Scores exits to the main menu, not to the debug menu, hence the cheat before the next
        // pick.
        waitState("scores", 10);
        h.saveScreen("scores");
        h.press(GameHarness.SOFT_RIGHT);
        waitState("main menu", 4);
        cheat();

        pick(TUTORIAL);
        waitState("tutorial", 26);
        h.saveScreen("tutorial");
        // Left for its skip dialog and back, then read to its end: the next tutorial starts on its first page.
        h.sleep(300);
        h.press(GameHarness.SOFT_LEFT);
        waitState("skip tutorial?", 119);
        h.sleep(300);
        h.press(GameHarness.SOFT_RIGHT);
        waitState("tutorial", 26);
        // At most ten presses, stopping as soon as the state leaves the tutorial.
        for (int i = 0; i < 10 && state() == 26; i++) {
            h.press(GameHarness.FIRE);
        }
        waitState("main menu", 4);
        cheat();
        pick(TUTORIAL);
        waitState("tutorial", 26);
        assertEquals(0, h.getInt("GameScreen.instance.tutorialPage"));
        h.sleep(300);
        h.press(GameHarness.SOFT_RIGHT);
        waitState("main menu", 4);
        cheat();

        pick(BACK);
        waitState("main menu", 4);
        cheat();

        pick(LEVELS);
        waitState("level select", 71);
        // Two downs from the first line select the third level.
        h.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE); // bz_level3
        waitState("level intro", 16);
        assertEquals(3, h.getInt("GameScreen.instance.currentLevel"));
        h.saveScreen("level3");
        // No emulator errors may have been reported during the whole run.
        assertEquals("[]", h.errors().toString());
    }
}
