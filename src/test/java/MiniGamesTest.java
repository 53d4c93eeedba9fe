import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Job 10: the challenge mini-game (Bounce, GameLevel) and job 8: the mini-games menu around it, then the rules
// they rest on. One harness: job10 starts from the boot and ends in the after-game menu 56, where job8 goes on;
// it ends in the main menu, where each rules test starts and ends.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGamesTest {
    /**
     * Key codes as GameHarness.press takes them; BACK is the right soft key, which pauses the game
     * (53 -> 37) and leaves a tutorial or demo for its confirm dialog.
     */
    static final int F = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN, BACK = GameHarness.SOFT_RIGHT;
    /**
     * One harness for the whole class. NAME_ASCENDING order matters because each test starts on
     * the screen the one before left: job10, job8, then the rules tests.
     */
    static GameHarness h;

    @BeforeClass
    public static void up() {
        h = new GameHarness("MiniGamesTest");
        h.start();
    }

    @AfterClass
    public static void down() {
        h.close();
    }

    static int state() {
        return h.getInt("GameScreen.instance.screenState");
    }

    static int game(String field) {
        return h.getInt("GameScreen.instance.challengeGame." + field);
    }

    /** Presses key until done holds (up to 3 times: a key can be lost under load). */
    static void pressUntil(int key, BooleanSupplier done) {
        // A condition that already holds presses nothing. Each press waits up to 2 s, so the loop
        // gives up after about 6 s without failing; callers check the outcome afterwards.
        for (int i = 0; i < 3 && !done.getAsBoolean(); i++) {
            h.press(key);
            long end = System.currentTimeMillis() + 2000;
            while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
                GameHarness.sleep(50);
            }
        }
    }

    /** Presses key until the screen changes, then waits for state. */
    static void to(int key, int state, long ms) {
        // The state is read before pressing so only a real change counts. The press stops at any
        // change because the screen can pass through others (61 on the way to 56); the wait then
        // looks for the wanted state.
        int from = state();
        pressUntil(key, () -> state() != from);
        h.waitFor("state " + state, () -> state() == state, ms);
    }

    static void to(int key, int state) {
        to(key, state, 30000); // loading a game takes a while under load
    }

    /** The highlighted entry of the menu or dialog on screen. */
    static Object selected() {
        return ((Object[]) h.get("GameScreen.instance.activeDialog.items"))[h.getInt("GameScreen.instance.activeDialog.currentLine")];
    }

    /** Moves the highlight with key to the entry named item, picks it and waits for state. */
    static void pick(int key, String item, int state) {
        // At most 12 presses. If item never comes up, FIRE still picks whatever is highlighted and
        // the state wait fails.
        for (int i = 0; i < 12 && !item.equals(selected()); i++) {
            h.press(key);
        }
        to(F, state);
    }

    /** Picks the "OK" of a confirm dialog (it opens on "No"). */
    static void ok(int state) {
        pick(UP, "OK", state);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields the runtime class declares itself, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** True when a falling thing (lane sprite) is in the air, carrying a bonus item if withBonus. */
    static boolean inTheAir(boolean withBonus) {
        try {
            for (Object lane : (Object[]) h.get("GameScreen.instance.challengeGame.laneSprites")) {
                // The first child is the carried bonus item; a null first child means the lane
                // carries none.
                if ((Boolean) field(lane, "visible") && (!withBonus || ((Object[]) field(lane, "children"))[0] != null)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Wrapped because the BooleanSupplier lambdas that call this cannot throw checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Sets a static field of GameScreen. */
    static void setStatic(String name, Object value) throws Exception {
        Field f = h.gameClass("GameScreen").getDeclaredField(name);
        f.setAccessible(true);
        // The target is null because the field is static.
        f.set(null, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // Takes the first declared method with that name and argument count, so overloads with the
        // same count are not told apart. Primitive arguments go in boxed and invoke unboxes them.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The values of "challenge S" in data/rules.txt (the source of the rules table), by key. */
    static Map<String, Integer> stageRules(int stage) throws Exception {
        for (String line : Files.readAllLines(Paths.get("data/rules.txt"))) {
            // Drops "#" comments and splits on whitespace. Each token after the stage is
            // key=value, and only the first comma-separated value is kept: "delay=30,20" gives 30.
            // A token without "=" throws.
            String[] tok = line.replaceAll("#.*", "").trim().split("\\s+");
            // The first line that matches wins. At least one key=value token is needed.
            if (tok.length > 2 && tok[0].equals("challenge") && tok[1].equals("" + stage)) {
                Map<String, Integer> values = new HashMap<String, Integer>();
                for (int i = 2; i < tok.length; i++) {
                    String[] kv = tok[i].split("=");
                    values.put(kv[0], Integer.parseInt(kv[1].split(",")[0]));
                }
                return values;
            }
        }
        throw new AssertionError("no challenge " + stage + " in data/rules.txt");
    }

    /** From the main menu to the stage intro (52) of challenge stage, as the pre-game menu's Play does it. */
    static void startStage(int stage) throws Exception {
        pick(DOWN, "Games", 30);
        pick(UP, "Bounce", 32);
        // Set after Bounce is picked and before Play, so Play starts this stage.
        setStatic("miniGameStage", (byte) stage); // the menu plays stage 4 first
        pick(UP, "Play", 52);
    }

    /** From the game (53) back to the main menu, through the pause menu. */
    static void quitStage() {
        // Pause (37), then Menu asks to confirm (49), and OK returns to the main menu (4).
        to(BACK, 37);
        pick(DOWN, "Menu", 49);
        ok(4);
    }

    static int pixels(BufferedImage img, int rgb) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // The alpha byte is masked off so only the RGB is compared.
                n += (img.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void job10_challengeGame() throws Exception {
        h.waitFor("sound prompt", () -> state() == 5, 40000);
        to(F, 3);
        to(F, 4);
        // Typed on the main menu (4); the debug menu it opens is state 70.
        h.type("31337");
        h.waitFor("debug menu", () -> state() == 70, 5000);
        for (int i = 0; i < 12 && !"Games locked".equals(selected()); i++) {
            h.press(DOWN);
        }
        // FIRE toggles the entry while the screen stays 70, so the wait is on bit 0 of savedFlags.
        // pressUntil stops once it is set, so a late second press cannot lock the games again.
        pressUntil(F, () -> (h.getInt("GameScreen.savedFlags") & 1) != 0); // -> "Games unlocked"
        to(BACK, 4);
        pick(DOWN, "Games", 30);
        // The list opens on Bounce, so FIRE alone picks it; the assert below confirms miniGame 2.
        to(F, 32); // Bounce
        assertEquals(2, h.getInt("GameScreen.miniGame"));
        to(F, 47); // Play, the first time: the tutorial
        h.waitFor("tutorial hint", () -> h.get("GameScreen.hintText") != null, 5000);
        h.saveScreen("tutorial");
        to(BACK, 48);
        ok(52); // end the tutorial: stage intro
        assertEquals(4, h.getInt("GameScreen.miniGameStage"));
        // The rules give seconds and timeLeft counts milliseconds: time=60 would be 60000.
        assertEquals(stageRules(4).get("time") * 1000, game("timeLeft"));
        to(F, 53);

        h.waitFor("a falling thing", () -> inTheAir(false), 5000);
        GameHarness.sleep(300); // below the top line (painted from y 54)
        BufferedImage play = h.screen();
        h.saveScreen("play");
        assertTrue("falling things", pixels(play, 0xE06080) > 50);
        assertTrue("cursor", pixels(play, 0xF0D020) > 50);
        assertTrue("timer", pixels(play, 0x000000) > 100);
        int time = game("timeLeft");
        // A lost press would leave the cursor on box 0, hence pressUntil rather than one press.
        pressUntil(F, () -> game("slotIndex") == 1); // the cursor moves right to the next box
        // Waits for the move to finish (cursorState 0) before pressing UP.
        h.waitFor("cursor on box 1", () -> game("slotIndex") == 1 && game("cursorState") == 0, 3000);
        h.press(UP); // and hits up
        assertTrue(game("timeLeft") < time);
        to(BACK, 37); // pause: the time stands still
        time = game("timeLeft");
        GameHarness.sleep(1000);
        // Equal after a second, so the paused game does not run the timer.
        assertEquals(time, game("timeLeft"));
        to(BACK, 53);

        // Waits for either end so the assert below says which one came, instead of timing out.
        h.waitFor("won", () -> state() == 54 || state() == 55, 30000);
        h.saveScreen("won");
        assertEquals(54, state());
        assertTrue(game("timeLeft") <= 0);
        assertEquals(0, game("activeCount"));
        to(F, 56); // through 61 (saved)
        h.saveScreen("after-won");

        to(F, 52); // next stage: challenge 5, round 2, a wave of seven at the traps
        assertEquals(5, h.getInt("GameScreen.miniGameStage"));
        to(F, 53);
        h.waitFor("a bonus item carried off", () -> inTheAir(true), 15000);
        h.saveScreen("bonus");
        h.waitFor("lost", () -> state() == 54 || state() == 55, 40000);
        h.saveScreen("lost");
        // Lost with time still left: the bonus items ran out first (remainingCount 0).
        assertEquals(55, state());
        assertEquals(0, game("remainingCount"));
        assertTrue(game("timeLeft") > 0);
        to(F, 56);
        // Compared as a string so a failure lists the errors.
        assertEquals("[]", h.errors().toString());
    }

    @Test
    public void job8_miniGamesMenu() throws Exception {
        // Only 1 s, because job10 already left the game in 56.
        h.waitFor("after-game menu", () -> state() == 56, 1000);
        pick(DOWN, "Retry", 58);
        ok(52);
        assertEquals(4, h.getInt("GameScreen.miniGameStage")); // round 2 retries its stage from round 1
        to(F, 53);
        to(BACK, 37);
        pick(DOWN, "Help", 42); // the demo
        assertTrue(h.get("GameScreen.instance.challengeDemo") != null);
        h.waitFor("demo hint", () -> h.get("GameScreen.hintText") != null, 5000);
        h.saveScreen("pause-help");
        to(BACK, 43);
        ok(37);
        pick(UP, "Back", 53); // to the game
        h.waitFor("won", () -> state() == 54, 30000);
        to(F, 56);

        setStatic("miniGameStage", (byte) 15); // as after the last stage
        to(F, 30); // next stage: none left, back to the list
        h.saveScreen("list");

        to(F, 32);
        pick(DOWN, "Help", 45); // from the pre-game menu: the demo
        h.waitFor("demo hint", () -> h.get("GameScreen.hintText") != null, 5000);
        h.saveScreen("help");
        to(BACK, 46);
        ok(32);
        pick(UP, "Play", 52);
        to(F, 53);
        to(BACK, 37);
        // Leaving for the list from the pause menu asks to confirm (40); Menu from the list asks
        // too (79).
        pick(DOWN, "Games", 40);
        ok(30);
        pick(DOWN, "Menu", 79);
        ok(4);
        assertEquals("[]", h.errors().toString());
    }

    // The stage table (rules.txt "challenge" lines -> resource 2093 -> GameLevel, the stage intro) for the
    // variants the job tests don't play: 1 and 3 (image kind 1), 2 (image kind 2: things drop into the boxes).
    @Test
    public void rules1_stageTable() throws Exception {
        h.waitFor("main menu", () -> state() == 4, 1000);
        // The title is "Stage " + (stage - 4) / 3 + 1: 7 -> 2, 10 -> 3, 13 -> 4.
        for (int stage : new int[] {7, 10, 13}) {
            Map<String, Integer> rules = stageRules(stage);
            startStage(stage);
            assertEquals(rules.get("variant").intValue(), game("variant"));
            assertEquals(rules.get("time") * 1000, game("timeLeft"));
            assertEquals(rules.get("chance").intValue(), game("spawnChance"));
            assertEquals(rules.get("delay").intValue(), game("spawnDelayBase"));
            assertEquals("Round " + rules.get("round"), new String((char[]) h.get("GameScreen.instance.textBox.textChars")));
            assertEquals("Stage " + ((stage - 4) / 3 + 1), new String((char[]) h.get("GameScreen.instance.textBox.titleChars")));
            to(F, 53);
            h.waitFor("a falling thing", () -> inTheAir(false), 10000);
            GameHarness.sleep(300);
            h.saveScreen("variant" + rules.get("variant"));
            // Back to the main menu, where the next stage and the next test start.
            quitStage();
        }
        assertEquals("[]", h.errors().toString());
    }

    // GameLevel.updateFrame's rules, run on the loaded game while the game loop stands (the canvas covered):
    // boxes fill, the timer, and won (2) vs lost (1) in GameScreen.miniGameResult.
    @Test
    public void rules2_boxesTimerWinLose() throws Exception {
        h.waitFor("main menu", () -> state() == 4, 1000);
        startStage(4);
        to(F, 53);
        // The covered canvas stops the game loop, so updateFrame runs only from here and no frame
        // races the edits below.
        h.cover();
        h.waitFor("game loop stands", () -> !h.getBoolean("GameCanvas.active"), 3000);
        // Gives a frame already under way time to finish.
        GameHarness.sleep(300);
        Object game = h.get("GameScreen.instance.challengeGame");
        Object screen = h.get("GameScreen.instance");
        Object[] lanes = (Object[]) field(game, "laneSprites");
        // Every lane is hidden so only the one planted below takes part.
        for (Object lane : lanes) {
            set(lane, "visible", false);
        }
        Arrays.fill((int[]) field(game, "laneTimers"), 0);
        h.gameClass("GameState").getDeclaredField("frameElapsed").setInt(null, 40); // a tick (frameDelay in 53)
        Object box = ((Object[]) field(game, "slotSprites"))[1];
        Object lane = lanes[0];
        set(game, "activeCount", 1); // no new wave
        set(game, "timeLeft", 10000);
        for (int i = 1; i <= 3; i++) { // a thing lands in box 1 three times: the box is full
            call(lane, "setSequence", 7, true, true);
            // Box coordinates are shifted left 14 to the scale the lane stores its position in.
            int x = (Integer) field(box, "posX") << 14;
            set(lane, "posX", x);
            ((int[]) field(game, "lanePos"))[0] = x;
            set(lane, "posY", (Integer) field(box, "posY") << 14);
            set(lane, "velX", 0);
            set(lane, "velY", 1 << 14);
            set(lane, "visible", true);
            call(game, "updateFrame");
            // Each landing moves the box's sequence one on: 1, 2, 3.
            assertEquals(i, field(box, "currentSeq"));
            assertTrue("bounced up", (Integer) field(lane, "velY") < 0);
        }
        // Bit 1 is box 1, so 2. All four boxes full is 15.
        assertEquals(2, field(game, "fullSlotMask"));
        assertEquals(0, h.getInt("GameScreen.instance.miniGameResult"));
        set(lane, "visible", false);

        int[][] cases = { // timeLeft, activeCount, remainingCount, fullSlotMask, hit effect done, miniGameResult after
                {40, 0, 3, 0, 1, 2}, // the time runs out, nothing in the air: won
                {0, 1, 3, 0, 1, 0}, // something still in the air: not yet
                {0, 0, 3, 0, 0, 0}, // the hit effect still plays: not yet
                {5000, 1, 0, 0, 1, 1}, // the bonus items are gone: lost
                {5000, 1, 3, 15, 1, 1}, // all four boxes full: lost
                {0, 0, 3, 15, 1, 1}}; // full boxes and the time out: lost
        // miniGameResult is cleared first so each result comes from this updateFrame alone. In the
        // first case, 40 ms less the 40 ms tick leaves 0 with nothing in the air: won.
        for (int[] c : cases) {
            set(game, "timeLeft", c[0]);
            set(game, "activeCount", c[1]);
            set(game, "remainingCount", c[2]);
            set(game, "fullSlotMask", c[3]);
            set(field(game, "hitEffect"), "finished", c[4] != 0);
            set(screen, "miniGameResult", (byte) 0);
            call(game, "updateFrame");
            assertEquals(Arrays.toString(c), c[5], h.getInt("GameScreen.instance.miniGameResult"));
        }
        // The last case started at 0; one tick of 40 takes it to -40.
        assertEquals("the timer runs by the frame time", -40, game("timeLeft"));

        setStatic("tutorialStep", (byte) 46); // in the tutorial the timer stands and nothing is lost
        set(game, "timeLeft", 5000);
        set(screen, "miniGameResult", (byte) 0);
        call(game, "updateFrame");
        assertEquals(5000, game("timeLeft"));
        assertEquals(0, h.getInt("GameScreen.instance.miniGameResult"));

        // Undone so the resumed game does not end at once on full boxes or lost bonus items.
        setStatic("tutorialStep", (byte) 0);
        set(game, "fullSlotMask", 0);
        set(game, "remainingCount", 3);
        h.uncover(); // the game comes back paused
        h.waitFor("pause", () -> state() == 37, 5000);
        pick(DOWN, "Menu", 49);
        ok(4);
        assertEquals("[]", h.errors().toString());
    }
}
