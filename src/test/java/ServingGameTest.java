import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Job 9: the serving mini-game (BattleScreen), unlocked in the debug menu and played from the mini-games
// menu: stage 4 (side 0) won by making the order from its parts and serving it at the counter; stage 5
// (side 1) lost: a wrong item is refused at the counter and thrown away, then the time runs out.
public class ServingGameTest {
    static GameHarness h;

    @BeforeClass
    public static void up() {
        h = new GameHarness("ServingGameTest");
        h.start();
    }

    @AfterClass
    public static void down() {
        h.close();
    }

    @Test
    public void serveOrderWinsTimeRunsOutLoses() {
        waitState(5, 60000);
        // From the sound prompt (5) to 3, then to the main menu (4).
        pressUntil(GameHarness.FIRE, 3);
        pressUntil(GameHarness.FIRE, 4);
        h.type("31337");
        waitState(70, 5000);
        choose(3164); // the unlock toggle ("Games locked")
        h.press(GameHarness.SOFT_RIGHT);
        waitState(4, 5000);
        choose(3326);
        waitState(30, 5000);
        choose(3543);
        waitState(32, 5000);
        choose(3266);
        skipTutorial();
        int order = order();
        make(order);
        shot("made");
        h.press(GameHarness.num(9)); // served at the counter
        waitState(54, 15000);
        shot("won");
        assertEquals(1, battle("deliveredCount"));
        h.press(GameHarness.FIRE);
        waitState(56, 5000); // through 61
        choose(6538); // next stage: 5, on the map of side 1
        skipTutorial();
        assertEquals(1, battle("side"));
        order = order();
        // Clears the kind (0xE0) and cup (0xF000) bits, then sets kind 32 and a cup other than the
        // order's. 0x8340 becomes 0x0300 | 32 | 0x2000 = 0x2320.
        int wrong = (order & ~0xF0E0) | 32 | ((order & 0xF000) == 0x8000 ? 0x2000 : 0x8000);
        make(wrong);
        h.press(GameHarness.num(9));
        h.waitFor("walking", () -> battle("state") == 1, 5000);
        // Gives the waiter time to be seen mid-walk in the shot.
        h.sleep(600);
        shot("walking");
        h.waitFor("refused", () -> battle("deliveryState") == 3, 15000);
        assertEquals(wrong | 0x100000, battle("heldItem")); // spoilt: never served
        // The item is thrown away, and he ends idle holding nothing.
        go(3, 0); // thrown away
        h.waitFor("lost", () -> state() == 55, 40000);
        shot("lost");
        assertEquals(0, battle("deliveredCount"));
        h.press(GameHarness.FIRE);
        waitState(56, 5000);
        // The after-game menu has been painted.
        assertFalse(GameHarness.isBlank(h.screen()));
        assertEquals(0, h.errors().size());
    }

    /** The first play of a side shows the tutorial (47): end it (-7, OK), then start at the stage panel 52. */
    static void skipTutorial() {
        h.waitFor("tutorial", () -> state() == 47, 20000);
        pressUntil(GameHarness.SOFT_RIGHT, 48);
        waitState(48, 5000);
        choose(3098);
        waitState(52, 5000);
        pressUntil(GameHarness.FIRE, 53);
        waitState(53, 5000);
        shot("play");
    }

    /** Saves the screen once the game has painted it twice more. */
    static void shot(String what) {
        // Two more frames, so the saved screen shows the state just waited for.
        long f = h.frames() + 2;
        h.waitFor("paint", () -> h.frames() >= f, 5000);
        h.saveScreen(what);
    }

    static int order() {
        return ((int[]) h.get("GameScreen.instance.servingGame.orderTypes"))[0];
    }

    /**
     * Makes an order's item from its parts, as the order panel shows it: the kind (32: slot 4, 64: slot 6,
     * 128: both) mixed at slot 1, the filling (0xF00) at slot 5 by an arrow key, the cup (0xF000) at slot 7
     * or 8 by key 1 or 2.
     */
    static void make(int item) {
        int kind = item & 0xE0;
        if (kind == 64) {
            // Each go names the held value the waiter must reach before the next step.
            go(6, 0x10008);
        } else {
            go(4, 0x10004);
            if (kind == 128) {
                go(6, 0x10010);
            }
        }
        go(1, 0x20000 | kind);
        h.press(GameHarness.num(5));
        h.waitFor("arrow game", () -> battle("state") == 4, 15000);
        // Four entries per lane, in the order of keys: UP, LEFT, RIGHT, DOWN. Only the key whose
        // entry is the order's filling is pressed; if none matches, waitIdle times out.
        int[] table = (int[]) h.get("BattleScreen.moveTable");
        int lane = battle("lane");
        int[] keys = {GameHarness.UP, GameHarness.LEFT, GameHarness.RIGHT, GameHarness.DOWN};
        for (int k = 0; k < 4; k++) {
            if (table[lane * 4 + k] == (item & 0xF00)) {
                h.press(keys[k]);
            }
        }
        // After the filling he holds 0x40000 with the kind and filling bits.
        waitIdle(0x40000 | (item & 0xFE0));
        int cup = item & 0xF000;
        h.press(GameHarness.num(cup == 0x8000 || cup == 0x2000 ? 7 : 8));
        h.waitFor("cup dialog", () -> battle("state") == 3, 15000);
        shot("cups");
        h.press(cup == 0x8000 || cup == 0x1000 ? GameHarness.num(1) : GameHarness.UP);
        waitIdle(item);
    }

    /**
     * Keys the waiter to slot, waits until he stands there idle holding held, and checks he walked the
     * slot-to-slot path cell by cell: he stands at the centre of the bottom row of the path's last cell.
     */
    static void go(int slot, int held) {
        // The path is read before the press, while selectedSlot is still the slot he leaves.
        int[][] path = ((int[][][][]) h.get("BattleScreen.transitionTable"))[battle("selectedSlot")][slot];
        h.press(GameHarness.num(slot));
        waitIdle(held);
        int[] cell = path[path.length - 1];
        String waiter = "GameScreen.instance.servingGame.player.";
        assertEquals(cell[0] + "," + cell[1], h.getInt(waiter + "tileX") + "," + h.getInt(waiter + "tileY"));
        // Cells are 16 by 8 and worldX/worldY are shifted 8: cell (2, 3) puts him at (40, 31).
        assertEquals((cell[0] * 16 + 8) + "," + (cell[1] * 8 + 7),
                (h.getInt(waiter + "worldX") >> 8) + "," + (h.getInt(waiter + "worldY") >> 8));
    }

    static void waitIdle(int held) {
        h.waitFor("idle holding " + Integer.toHexString(held),
                () -> battle("state") == 0 && battle("heldItem") == held && battle("deliveryState") == 0, 15000);
    }

    static int battle(String field) {
        return h.getInt("GameScreen.instance.servingGame." + field);
    }

    static int state() {
        return h.getInt("GameScreen.instance.screenState");
    }

    static void waitState(int s, long ms) {
        h.waitFor("state " + s, () -> state() == s, ms);
    }

    /** Presses key until the game reaches state s (a press made while a screen opens can go unseen). */
    static void pressUntil(int key, int s) {
        // Presses again only if s is not reached within 3 s; the closing wait fails if it never
        // is.
        for (int i = 0; i < 3 && state() != s; i++) {
            h.press(key);
            long end = System.currentTimeMillis() + 3000;
            while (state() != s && System.currentTimeMillis() < end) {
                GameHarness.sleep(50);
            }
        }
        waitState(s, 1000);
    }

    /** Moves the menu's selection down to the item with the text of string id and chooses it with FIRE. */
    static void choose(int id) {
        String want = text(id);
        // Up to 15 DOWN presses; the assert then fails showing the text that was found.
        for (int i = 0; i < 15 && !want.equals(selected()); i++) {
            h.press(GameHarness.DOWN);
        }
        assertEquals(want, selected());
        h.press(GameHarness.FIRE);
    }

    static String selected() {
        Object items = h.get("GameScreen.instance.activeDialog.items");
        return String.valueOf(Array.get(items, h.getInt("GameScreen.instance.activeDialog.currentLine")));
    }

    /** The text of string id in data/strings.txt. */
    static String text(int id) {
        try {
            for (String line : Files.readAllLines(Paths.get("data/strings.txt"), StandardCharsets.UTF_8)) {
                // The space after the id keeps 316 from matching a line "3164 ...".
                if (line.startsWith(id + " ")) {
                    return line.substring(line.indexOf(' ') + 1);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException("no string " + id);
    }
}
