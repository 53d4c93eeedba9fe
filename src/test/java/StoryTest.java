import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 4-7: a story level from New game, its results and progress, the pause menu, Continue after a restart
// (s1-s4); then the rules they rest on: lost results, level 9's unlock, the script's flags, menus, counters
// and timers, the save record (s5-s8). The methods run in name order, each going on from where the one
// before left the game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    static GameHarness h;

    static final int FIRE = GameHarness.FIRE, DOWN = GameHarness.DOWN;
    // Texts: Start (new game), Continue / Go on, Play, Retry, Resume, Menu, Exit, OK (the Yes of confirm dialogs)
    static final int START = 3258, CONTINUE = 6538, PLAY = 6532, RETRY = 6544, RESUME = 3280, MENU = 3299, EXIT = 3240,
            YES = 3098;

    @BeforeClass
    public static void up() {
        h = new GameHarness("StoryTest");
        h.start();
    }

    @AfterClass
    public static void down() {
        h.close();
    }

    @Test
    public void s1Job4NewGameTutorialAndLevelOneWon() {
        toMainMenu();
        assertEquals("no save yet: the menu starts with New game", text(START), selected());
        choose(START); // no save: no confirm (-1), straight into level 1
        waitState(16);
        assertEquals("Day one", h.get("GameScreen.board.title"));
        h.saveScreen("intro");
        key(FIRE); // shows the intro menu
        choose(PLAY);
        waitState(25);
        keyTo(FIRE, 26);
        h.saveScreen("tutorial");
        // At most ten presses, so a tutorial that stops taking FIRE ends in waitState's timeout
        // instead of a hang.
        for (int i = 0; i < 10 && state() == 26; i++) {
            key(FIRE);
        }
        waitState(11);
        h.waitFor("the first line", () -> stepType() == 1, 5000);
        h.saveScreen("narrator");
        // Bit 0 of the shared flags' first byte: s2 finds it saved in record byte 32, and s3 sees
        // day 2 open with it.
        assertTrue("the level sets its saved flag 0", (((byte[]) h.get("Diagram.sharedFlags"))[0] & 1) != 0);
        key(FIRE);
        h.waitFor("Jade's line", () -> h.getInt("GameScreen.board.currentSlot") == 1, 3000);
        h.saveScreen("jade");
        lines();
        h.saveScreen("choice");
        key(FIRE); // the first item wins
        h.waitFor("the last line", () -> stepType() == 1, 3000);
        key(FIRE);
        h.waitFor("the end panel", () -> h.get("GameScreen.instance.textBox") != null, 3000);
        assertTrue(h.getBoolean("GameScreen.board.visible"));
        h.saveScreen("won");
        keyTo(FIRE, 19);
        assertEquals(0, h.errors().size());
    }

    @Test
    public void s2Job5ResultsSaveNextLevel() {
        h.waitFor("the results scene", () -> h.get("GameScreen.instance.actors") != null, 5000);
        h.saveScreen("results");
        key(FIRE); // the actors finish at once, then the grade
        h.waitFor("the grade", () -> h.get("GameScreen.instance.gradeBox") != null, 5000);
        h.saveScreen("grade");
        // Row 0 is level 1; its first byte 0 means Perfect, and s5 reads its second byte as the
        // number of losses.
        assertEquals("level 1 graded Perfect", 0, ((byte[][]) h.get("GameScreen.instance.levelStats"))[0][0]);
        key(FIRE);
        h.waitFor("the results menu", () -> h.getBoolean("GameScreen.instance.menuShown"), 3000);
        h.saveScreen("results-menu");
        choose(CONTINUE);
        waitState(23);
        h.saveScreen("save");
        choose(YES);
        waitState(16);
        assertEquals(2, h.getInt("GameScreen.instance.currentLevel"));
        assertEquals("Day two", h.get("GameScreen.board.title"));
        byte[] record = record();
        // 49 bytes are 48 of data and a checksum last (s8). Byte 0 is the saved level, 31 the
        // options and 32 day 1's saved flag 0.
        assertEquals(49, record.length);
        assertEquals("saved level", 2, record[0]);
        assertEquals("day 1's saved flag 0", 1, record[32]);
        assertEquals(0, h.errors().size());
    }

    @Test
    public void s3Job7PauseMenuInLevelTwo() {
        key(FIRE);
        choose(PLAY);
        waitState(11);
        h.waitFor("the first line", () -> stepType() == 1, 5000);
        // A textTarget of 0 is the player; s7 gets 17, the narrator, for the same day without the
        // flag.
        assertEquals("day 1's flag: day 2 opens with the player", 0, h.getInt("Step.textTarget"));
        keyTo(GameHarness.SOFT_RIGHT, 12);
        h.saveScreen("pause");
        choose(RESUME);
        waitState(11);
        keyTo(GameHarness.SOFT_RIGHT, 12);
        String sound = (String) h.get("GameScreen.instance.soundLabel");
        boolean on = h.getBoolean("SoundPlayer.active");
        // pick, not choose: the sound item keeps state 12, so choose would go on pressing FIRE and
        // switch the sound each time.
        pick(sound);
        h.waitFor("sound switched", () -> h.getBoolean("SoundPlayer.active") != on, 3000);
        assertFalse(sound.equals(h.get("GameScreen.instance.soundLabel")));
        Object board = h.get("GameScreen.board");
        choose(RETRY);
        waitState(13);
        choose(YES);
        waitState(16);
        // Compared by identity: Retry must build a new board, not reuse the old one.
        assertTrue("a new board", h.get("GameScreen.board") != board);
        assertEquals("Day two", h.get("GameScreen.board.title"));
        key(FIRE);
        choose(PLAY);
        waitState(11);
        keyTo(GameHarness.SOFT_RIGHT, 12);
        choose(MENU);
        waitState(14);
        choose(YES);
        waitState(4);
        assertNull(h.get("GameScreen.board"));
        // The save made in s2 brings back level 2.
        choose(CONTINUE);
        waitState(16);
        key(FIRE);
        choose(PLAY);
        waitState(11);
        keyTo(GameHarness.SOFT_RIGHT, 12);
        choose(EXIT);
        waitState(15);
        // pick presses FIRE once: after it the MIDlet ends, and choose would have no state left to
        // wait on.
        pick(text(YES));
        h.waitFor("the MIDlet ends", () -> !h.isRunning(), 5000);
        assertEquals(0, h.errors().size());
    }

    @Test
    public void s4Job6ContinueAfterRestart() {
        h.start(); // a new start of the suite keeps the record stores
        toMainMenu();
        assertEquals("a save of level 2: the menu starts with Continue", text(CONTINUE), selected());
        h.saveScreen("continue");
        choose(CONTINUE);
        waitState(16);
        assertEquals(2, h.getInt("GameScreen.instance.currentLevel"));
        assertEquals("Day two", h.get("GameScreen.board.title"));
        keyTo(GameHarness.CLEAR, 4);
        choose(START);
        waitState(-1); // a save exists: New game asks first
        h.saveScreen("new-game");
        choose(YES);
        waitState(16);
        assertEquals("Day one", h.get("GameScreen.board.title"));
        byte[] record = record();
        assertEquals("the save starts over at level 1", 1, record[0]);
        assertEquals("and forgets the grades", 0, record[1]);
        assertEquals(0, h.errors().size());
    }

    @Test
    public void s5ResultsOfALostLevelRetryMainMenuExit() {
        // s4 left level 1's intro open; the tutorial's quit prompts (118, 119) say No and go on
        key(FIRE);
        choose(PLAY);
        waitState(25);
        keyTo(GameHarness.SOFT_LEFT, 118);
        h.saveScreen("skip-tutorial");
        choose(3101);
        waitState(25);
        keyTo(GameHarness.SOFT_RIGHT, 26);
        keyTo(GameHarness.SOFT_LEFT, 119);
        choose(3101);
        waitState(26);
        keyTo(GameHarness.SOFT_RIGHT, 11);
        loseLevel();
        assertEquals("a lost level has no next level", Arrays.asList(text(RETRY), text(MENU), text(EXIT)), items());
        // Counts from 0 because s4's New game started the save over.
        assertEquals("level 1 lost once", 1, ((byte[][]) h.get("GameScreen.instance.levelStats"))[0][1]);
        choose(RETRY);
        waitState(20);
        choose(3101); // No: back to the results menu
        waitState(24);
        choose(RETRY);
        waitState(20);
        choose(YES);
        waitState(16);
        assertEquals("Day one", h.get("GameScreen.board.title"));
        key(FIRE);
        choose(PLAY);
        waitState(25);
        keyTo(GameHarness.SOFT_RIGHT, 26);
        keyTo(GameHarness.SOFT_RIGHT, 11);
        loseLevel();
        choose(MENU);
        waitState(21);
        choose(YES);
        waitState(4); // lost: no save prompt
        assertEquals("still no save", text(START), selected());
        choose(START);
        waitState(16);
        key(FIRE);
        choose(PLAY);
        waitState(25);
        keyTo(GameHarness.SOFT_RIGHT, 26);
        keyTo(GameHarness.SOFT_RIGHT, 11);
        loseLevel();
        choose(EXIT);
        waitState(22);
        choose(YES);
        waitState(23);
        pick(text(3101)); // don't save, and quit
        h.waitFor("the MIDlet ends", () -> !h.isRunning(), 5000);
        assertEquals(0, h.errors().size());
    }

    @Test
    public void s6LevelNineUnlocksMiniGamesAndRatings() {
        h.start();
        toMainMenu();
        selectLevel(9); // the debug menu's level select (3-1-3-3-7 in the main menu)
        assertEquals("Day nine", h.get("GameScreen.board.title"));
        key(FIRE);
        choose(PLAY);
        waitState(11);
        winLevel();
        choose(CONTINUE);
        // Continue after day 9 shows the unlock screen (116) before the save prompt (23).
        waitState(116);
        h.saveScreen("unlocked");
        keyTo(FIRE, 23);
        choose(YES);
        waitState(10);
        h.saveScreen("ratings");
        // The flag bit in memory and in record byte 31 must agree once the save is written.
        assertEquals("mini-games unlocked", 1, h.getInt("GameScreen.instance.savedFlags") & 1);
        assertEquals("and saved", 1, record()[31] & 1);
        keyTo(GameHarness.SOFT_RIGHT, 4);
        assertTrue("the main menu offers the mini-games", items().contains(text(3326)));
        assertEquals(0, h.errors().size());
    }

    @Test
    public void s7ScriptFlagsMenusAndCounters() {
        // s6 left the main menu, with no saved flag 0: day 2 opens with the narrator, not with the player
        selectLevel(2);
        key(FIRE);
        choose(PLAY);
        waitState(11);
        h.waitFor("the first line", () -> stepType() == 1, 5000);
        assertEquals("day 2 without day 1's flag: the narrator", 17, h.getInt("Step.textTarget"));
        keyTo(GameHarness.SOFT_RIGHT, 12);
        keyTo(GameHarness.CLEAR, 4);

        // day 3: a picture with a timeout and the fades go on by themselves, without a key
        selectLevel(3);
        key(FIRE);
        choose(PLAY);
        waitState(11);
        h.waitFor("the first line", () -> stepType() == 1, 5000);
        key(FIRE);
        h.waitFor("a picture shown alone", () -> stepType() == 7, 3000);
        // The picture's 2 s timeout moves on by itself; the 5 s wait leaves room for slow ticks.
        h.waitFor("2 s later the next line", () -> stepType() == 1, 5000);
        key(FIRE);
        h.waitFor("a fade out and in, then the narrator", () -> stepType() == 1 && h.getInt("Step.textTarget") == 17, 5000);
        keyTo(GameHarness.SOFT_RIGHT, 12);
        keyTo(GameHarness.CLEAR, 4);

        // day 4: a menu that stays (framed=0); a picked item goes, with its alt= items; "clear" drops it
        selectLevel(4);
        key(FIRE);
        choose(PLAY);
        waitState(11);
        lines();
        assertEquals(3, menuItems().length);
        key(DOWN); // "about the big show", whose alt= is the first item
        key(FIRE);
        h.waitFor("its answer", () -> stepType() == 1, 3000);
        lines();
        assertEquals("both gone", 1, menuItems().length);
        key(FIRE); // "start the talk": clear, then the deciding choice
        h.waitFor("its answer", () -> stepType() == 1, 3000);
        lines();
        // After clear the old menu is dropped, and the deciding choice brings two items.
        assertEquals(2, menuItems().length);
        keyTo(GameHarness.SOFT_RIGHT, 12);
        keyTo(GameHarness.CLEAR, 4);

        // day 5: counter 0 is the trouble bar; a range step picks the branch; a mini game step can be skipped
        selectLevel(5);
        key(FIRE);
        choose(PLAY);
        waitState(11);
        h.waitFor("the first line", () -> stepType() == 1, 5000);
        key(FIRE);
        // The first line's step adds -1 to counter 0; the bar then shows one step of trouble,
        // barLevel 1.
        h.waitFor("counter 0 add -1", () -> ((int[]) h.get("GameScreen.board.counters"))[0] == -1, 3000);
        h.waitFor("the bar shows it", () -> h.getInt("GameScreen.instance.barLevel") == 1, 3000);
        // States 32 and 35 belong to the mini game step: item 3274 and a confirm skip it and
        // return to state 11.
        keyTo(FIRE, 32);
        choose(3274);
        waitState(35);
        choose(YES);
        waitState(11);
        h.waitFor("a line", () -> stepType() == 1, 5000);
        // Compared as one line because line() turns the box's line breaks into spaces.
        assertEquals("counter -1: the range -99..-1 branch", "A few cups broke on the way, but it will do.",
                line());
        lines();
        // DOWN moves to the second, wrong answer.
        key(DOWN);
        key(FIRE);
        h.waitFor("the wrong answer adds one more", () -> ((int[]) h.get("GameScreen.board.counters"))[0] == -2, 3000);
        h.waitFor("the bar shows it", () -> h.getInt("GameScreen.instance.barLevel") == 2, 3000);
        h.saveScreen("trouble-2");
        keyTo(GameHarness.SOFT_RIGHT, 12);
        keyTo(GameHarness.CLEAR, 4);
        assertEquals(0, h.errors().size());
    }

    @Test
    public void s8TheSaveRecord() {
        byte[] record = record(); // s6 saved it after day 9
        // The checksum is (byte)(76 + the signed sum of bytes 0-47). An all-zero record gives 76;
        // one with only byte 0 = 2 gives 78.
        int sum = 76;
        for (int i = 0; i < 48; i++) {
            sum += record[i];
        }
        assertEquals("the last byte is the checksum", (byte) sum, record[48]);
        assertEquals("the options byte: mini-games open", 1, record[31]);
        // a record whose checksum fails counts as no save: the next start begins anew and writes an empty one
        record[0] = 5;
        writeRecord(record);
        h.start();
        toMainMenu();
        assertFalse("no Continue", items().contains(text(CONTINUE)));
        assertFalse("no mini-games", items().contains(text(3326)));
        byte[] empty = new byte[49];
        // The empty record is 48 zeros with checksum 76, by the rule above.
        empty[48] = 76;
        assertArrayEquals(empty, record());
        assertEquals(0, h.errors().size());
    }

    // ---------------------------------------------------------------- helpers

    /** From the main menu through the debug menu's level select into level n's intro. */
    static void selectLevel(int n) {
        // The code is typed again if the debug menu, state 70, does not open, since typed keys can
        // be lost like any other.
        until(() -> h.type("31337"), () -> state() == 70);
        choose(3402);
        waitState(71);
        // The level select lists its levels under these names.
        choose("bz_level" + n);
        waitState(16);
        assertEquals(n, h.getInt("GameScreen.instance.currentLevel"));
    }

    /** Plays the lines up to the next choice. */
    static void lines() {
        h.waitFor("a step", () -> h.get("GameScreen.board.current") != null, 5000);
        // Type 2 is a choice. Each FIRE is repeated until the current step object changes, so a
        // lost key is pressed again and a slow step is not skipped.
        while (stepType() != 2) {
            Object step = h.get("GameScreen.board.current");
            until(() -> key(FIRE), () -> h.get("GameScreen.board.current") != step);
        }
    }

    /** The text of the speech box, on one line. */
    static String line() {
        return new String((char[]) h.get("Diagram.textBox.textChars")).replace('\n', ' ');
    }

    static Object[] menuItems() {
        return (Object[]) h.get("Diagram.menu.items");
    }

    /** Plays the level's lines and picks the first (winning) or the second item of its deciding choice. */
    static void playLevel(boolean win) {
        lines();
        if (!win) {
            key(DOWN);
        }
        key(FIRE);
        h.waitFor("the last line", () -> stepType() == 1, 3000);
        key(FIRE);
        h.waitFor("the end panel", () -> h.get("GameScreen.instance.textBox") != null, 3000);
        assertEquals(win, h.getBoolean("GameScreen.board.visible"));
        // After the end panel a win goes to state 19, a loss to 24.
        keyTo(FIRE, win ? 19 : 24);
        key(FIRE); // the actors finish at once, then the grade
        h.waitFor("the grade", () -> h.get("GameScreen.instance.gradeBox") != null, 5000);
        key(FIRE);
        h.waitFor("the results menu", () -> h.getBoolean("GameScreen.instance.menuShown"), 3000);
    }

    static void winLevel() {
        playLevel(true);
    }

    static void loseLevel() {
        playLevel(false);
    }

    static java.util.List<Object> items() {
        return Arrays.asList((Object[]) h.get("GameScreen.instance.activeDialog.items"));
    }

    static int state() {
        return h.getInt("GameScreen.instance.screenState");
    }

    static int stepType() {
        return h.getInt("GameScreen.board.current.type");
    }

    static void waitState(int s) {
        h.waitFor("state " + s, () -> state() == s, 20000);
    }

    /** Presses a key once the game takes keys again (none while its loading window runs). */
    static void key(int k) {
        h.waitFor("keys taken", () -> !h.getBoolean("GameScreen.loadingWindowOpen"), 10000);
        h.press(k);
    }

    /** Moves the open menu to the item with that text and picks it. */
    /** Presses k until the game goes to state s (again when the press was lost), then waits for s. */
    static void keyTo(int k, int s) {
        // Stops pressing once the loading window opens: that press was taken, and another would
        // reach the screen being loaded.
        until(() -> key(k), () -> state() == s || h.getBoolean("GameScreen.loadingWindowOpen"));
        waitState(s);
    }

    static void choose(int id) {
        choose(text(id));
    }

    static void choose(String item) {
        // The state before the press tells when the pick took effect; an item that keeps the state
        // needs pick instead.
        int before = state();
        moveTo(item);
        until(() -> h.press(FIRE), () -> state() != before || h.getBoolean("GameScreen.loadingWindowOpen"));
    }

    /**
     * Does act and waits up to 3 s for done, up to three times: a key pressed while the game's tick ends is
     * lost (GameCanvas.keyMask and keyCode are cleared at the end of each tick).
     */
    static void until(Runnable act, BooleanSupplier done) {
        // A retry comes only after done stayed false for 3 s, so a slow but taken press is not
        // doubled within that time.
        for (int i = 0; i < 3; i++) {
            act.run();
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                try {
                    if (done.getAsBoolean()) {
                        return;
                    }
                } catch (RuntimeException e) {
                    // not there yet
                }
                GameHarness.sleep(50);
            }
        }
        h.waitFor(done, 100);
    }

    /** Moves the open menu to the item with that text and presses FIRE. */
    static void pick(String item) {
        moveTo(item);
        h.press(FIRE);
    }

    static void moveTo(String item) {
        h.waitFor("a menu", () -> !h.getBoolean("GameScreen.loadingWindowOpen") && h.get("GameScreen.instance.activeDialog") != null, 10000);
        // At most 12 DOWN presses; an item not reached by then fails the assertion below.
        for (int i = 0; i < 12 && !item.equals(selected()); i++) {
            h.press(DOWN);
        }
        assertEquals(item, selected());
    }

    static void toMainMenu() {
        h.waitFor("sound prompt", () -> state() == 5, 60000);
        choose(3101); // sound off
        waitState(3);
        keyTo(FIRE, 4);
    }

    static String text(int id) {
        try {
            // Texts come from the game's own readString, so items are matched against what the
            // game shows for that id.
            return (String) MethodHandles.publicLookup()
                    .findStatic(h.gameClass("GameScreen"), "readString", MethodType.methodType(String.class, int.class))
                    .invoke(id);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /** The item picked in the open menu. */
    static String selected() {
        Object[] items = (Object[]) h.get("GameScreen.instance.activeDialog.items");
        // Without dialog items this gives null, not an exception.
        return items == null ? null : (String) items[h.getInt("GameScreen.instance.activeDialog.currentLine")];
    }

    static void writeRecord(byte[] record) {
        try {
            // With false the store must already exist; MIDP throws RecordStoreNotFoundException
            // otherwise. Record 1 holds the save.
            RecordStore rs = RecordStore.openRecordStore("bzsave", false);
            try {
                rs.setRecord(1, record, 0, record.length);
            } finally {
                // MIDP keeps a store open until every open is matched by a close.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The bzsave record, read through the emulator's record store manager. */
    static byte[] record() {
        try {
            RecordStore rs = RecordStore.openRecordStore("bzsave", false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
