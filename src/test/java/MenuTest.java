import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 2 (sound), 3 (help and about), 13 (hide and show) and 12 (exit), in this order on one start;
// then job 15 (no record store) on two more starts. No audio device is needed: SoundPlayer's state
// (active, the remembered looping track) and the menu label are checked, not the speaker. Between jobs 3
// and 13: the text boxes and the region drawing that every screen rests on, with input that the game's
// own texts and art don't give.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * One harness and one running game serve all tests. NAME_ASCENDING runs them in their letter
     * order, and each test starts from the screen, sound and selection the previous one left.
     */
    static GameHarness h;

    @BeforeClass
    public static void up() {
        h = new GameHarness("MenuTest");
        h.start();
    }

    @AfterClass
    public static void down() {
        h.close();
    }

    static int state() {
        return h.getInt("GameScreen.instance.screenState");
    }

    /** Presses key, then waits for state s and its first paints (as a player waits to see the screen). */
    static void go(int key, int s) {
        h.press(key);
        // Waits up to 8 s for the new state, then for its paints.
        h.waitFor("state " + s, () -> state() == s, 8000);
        painted();
    }

    /** Waits for two more paints: the game loop has finished the tick that changed the screen. */
    static void painted() {
        long f = h.frames();
        // Waits for two paints rather than one: a paint already under way when the state changed
        // would count as the first.
        h.waitFor("paint", () -> h.frames() >= f + 2, 3000);
    }

    static Object[] items() {
        return (Object[]) h.get("GameScreen.instance.activeDialog.items");
    }

    static String selected() {
        return String.valueOf(items()[h.getInt("GameScreen.instance.activeDialog.currentLine")]);
    }

    /** Moves the menu's highlight to label (as a player does, looking at it), then presses FIRE and waits for state s. */
    static void choose(String label, int s) {
        // The presses are bounded at 12 so a missing label ends in the assert below, naming the
        // label, instead of looping forever.
        for (int i = 0; i < 12 && !label.equals(selected()); i++) {
            h.press(GameHarness.DOWN);
        }
        assertEquals(label, selected());
        go(GameHarness.FIRE, s);
    }

    static boolean soundOn() {
        return h.getBoolean("SoundPlayer.active");
    }

    static int track() {
        return h.getInt("SoundPlayer.loopId");
    }

    /** Chooses the menu's sound entry and waits for the sound to switch. */
    static void toggleSound() {
        boolean on = soundOn();
        // The sound entry keeps the current screen, so the state to wait for is the present one.
        // The switch itself is waited for separately.
        choose(on ? "Sound on" : "Sound off", state());
        h.waitFor("sound switched", () -> soundOn() != on, 3000);
        assertSoundEntry(!on);
    }

    /** The menu shows the sound entry as "Sound on" / "Sound off" (3122 / 3134) as the sound is. */
    static void assertSoundEntry(boolean on) {
        assertEquals(on, soundOn());
        String label = on ? "Sound on" : "Sound off";
        assertTrue(Arrays.toString(items()), Arrays.asList(items()).contains(label));
        assertFalse(Arrays.asList(items()).contains(on ? "Sound off" : "Sound on"));
    }

    /** Job 2: "Sound on?" OK turns the sound on, the title music loops, the menu's entry switches it off and on. */
    @Test
    public void a_soundPromptAndMenuToggle() {
        // The first start loads the game, hence the 30 s allowance for the sound prompt (5).
        h.waitFor("sound prompt", () -> state() == 5, 30000);
        painted();
        assertFalse(soundOn());
        // OK on the prompt leads to state 3, and FIRE there to the main menu (4).
        choose("OK", 3);
        assertTrue(soundOn());
        go(GameHarness.FIRE, 4);
        assertEquals(3073, track());
        assertSoundEntry(true);

        toggleSound();
        // The looping track stays remembered while the sound is off, so switching on again resumes
        // 3073.
        assertEquals("the title track is kept while the sound is off", 3073, track());
        h.saveScreen("sound-off");
        toggleSound();
        assertEquals(3073, track());
    }

    /** The four sounds SoundPlayer hands to MMAPI as audio/x-wav are WAV files Java Sound can read. */
    @Test
    public void b_soundsAreWav() throws Exception {
        // sounds[i] belongs to ids[i].
        int[] ids = (int[]) h.get("SoundPlayer.ids");
        assertEquals("[2104, 2106, 2108, 3073]", Arrays.toString(ids));
        Object[] sounds = (Object[]) h.get("SoundPlayer.sounds");
        for (int i = 0; i < ids.length; i++) {
            // what DataBuffer.toStream() hands to Manager.createPlayer
            int from = (Integer) field(sounds[i], "position"), to = (Integer) field(sounds[i], "limit");
            InputStream in = new ByteArrayInputStream((byte[]) field(sounds[i], "buffer"), from, to - from);
            AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
            // More than 1000 frames rules out a header with few or no samples.
            assertTrue("sound " + ids[i] + " has samples", audio.getFrameLength() > 1000);
        }
    }

    static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Job 3: Help and Info scroll with the keys and go back to the menu, on their own entry. */
    @Test
    public void c_helpAndAbout() {
        choose("Help", 6);
        h.saveScreen("help");
        h.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN);
        // Three DOWN presses from the top move the first shown line from 0 to 3. One UP brings it
        // back to 2.
        assertEquals(3, h.getInt("GameScreen.instance.textBox.firstLine"));
        h.saveScreen("help-scrolled");
        h.press(GameHarness.UP);
        assertEquals(2, h.getInt("GameScreen.instance.textBox.firstLine"));
        // SOFT_RIGHT leaves Help and CLEAR leaves Info. Both return to the menu with the entry
        // just left still highlighted.
        go(GameHarness.SOFT_RIGHT, 4);
        assertEquals("Help", selected());

        choose("Info", 7);
        h.saveScreen("about");
        h.press(GameHarness.DOWN, GameHarness.DOWN);
        assertEquals(2, h.getInt("GameScreen.instance.textBox.firstLine"));
        go(GameHarness.CLEAR, 4);
        assertEquals("Info", selected());
    }

    /**
     * The running game's ScrollText as its callers may use it: a box without a title, a menu entry of many
     * lines, that menu's selection moved after a paint cut the entry at the view's end, a speech bubble whose
     * pointer is a few pixels above its box.
     */
    @Test(timeout = 60000)
    public void c_textBoxesOfAnyShape() throws Exception {
        // Accepts the sound prompt (5) or the menu (4), so the test works whether or not a_ ran
        // before it.
        h.waitFor("the menus loaded", () -> state() == 5 || state() == 4, 30000);
        Class<?> st = h.gameClass("ScrollText");
        Object box = st.getMethod("createBox", int.class, int.class, int.class, int.class, int.class, int.class,
                boolean.class, boolean.class, boolean.class, String.class, String.class, byte.class, byte.class,
                boolean.class, boolean.class)
                .invoke(null, 0, 4, 0, 100, 176, 220, true, false, true, "Text", null, (byte) 0, (byte) 2, true, true);
        assertFalse((Boolean) field(box, "hasTitle"));
        // The 300-character entry is far wider than the 200 pixel menu. The selection bar must
        // still not exceed the menu's width.
        char[] entry = new char[300];
        Arrays.fill(entry, 'x');
        Object menu = st.getMethod("createMenu", int.class, int.class, int.class, int.class, byte.class, byte.class,
                int.class, int.class, String.class, int.class, String[].class, boolean.class)
                .invoke(null, 0, 1, -1, -1, (byte) 1, (byte) 0, 200, 100, "", 0, new String[] {new String(entry), "OK"}, false);
        assertTrue((Integer) field(menu, "selectWidth") <= (Integer) field(menu, "width"));
        Image image = Image.createImage(176, 220);
        Method setGraphics = h.gameClass("GraphicsUtil").getMethod("setGraphics", Graphics.class);
        // setGraphics returns the previous target, which the finally block puts back so the
        // running game keeps painting to its own screen.
        Object screen = setGraphics.invoke(null, image.getGraphics());
        try {
            Method paint = st.getMethod("paint", Graphics.class);
            paint.invoke(menu, image.getGraphics());
            // Selecting after the paint exercises a selection change once the long entry has been
            // cut at the view's end.
            st.getMethod("selectItem", String.class).invoke(menu, "OK");
            assertEquals(1, field(menu, "currentLine"));
            // The pointer is placed 10 pixels above the box's top.
            st.getMethod("showBubble", int.class, int.class, boolean.class).invoke(box, 20, (Integer) field(box, "top") - 10, false);
            paint.invoke(box, image.getGraphics());
        } finally {
            setGraphics.invoke(null, screen);
        }
    }

    /**
     * A rotated region (orientations 4-7: drawn regionH wide, regionW high) is drawn where it overlaps the clip,
     * and a sprite's rotated cell where it overlaps the screen.
     */
    @Test
    public void c_rotatedRegionsAtTheEdges() throws IOException {
        Image tall = Image.createImage(8, 30);
        Graphics t = tall.getGraphics();
        t.setColor(0xFF0000);
        t.fillRect(0, 0, 8, 30);
        Slot2 slot = new Slot2();
        slot.data = tall;
        Image target = Image.createImage(40, 20);
        Graphics g = target.getGraphics();
        // Only the right half, x 20..39, may be drawn. Both rotated regions span x 0..29, so only
        // their part from 20 to 29 lands.
        g.setClip(20, 0, 20, 20);
        GraphicsUtil.setGraphics(g);
        // Orientation 5 draws the 8x30 image 30 wide and 8 high at 0,0. Pixel 25,4 must then be
        // red.
        GraphicsUtil.drawImageRegion(tall, 0, 0, 8, 30, 5, 0, 0);
        // Orientation 6 at 0,10 covers y 10..17, so pixel 25,14 must be red.
        GraphicsUtil.drawHandleRegion(slot, 0, 0, 8, 30, 6, 0, 10);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(true); // external images: one, set below
        out.writeByte(1);
        out.writeShort(0);
        out.write(new byte[] {0, 0, 0, 0, 0, 8, 0, 30, 0}); // bounds, flags
        out.writeShort(1);
        out.write(new byte[] {0, 0, 0, 8, 30, 1, 0, 0}); // cell 0: image 0 at 0,0, 8x30; mode 1, its palette short
        out.writeShort(1);
        out.write(new byte[] {1, 4, 0, 0, 0, 0, 0}); // frame 0: cell 0 rotated (flag 4) at 0,0; no sequences
        // With sharedDefault set, no pack is read, and the image slot is filled by hand below.
        Sprite2.sharedDefault = true; // shared: its images are not loaded from a pack
        Sprite2 sprite = new Sprite2(new DataBuffer(bytes.toByteArray(), 0, bytes.size()), (short) 0);
        sprite.images[0] = slot;
        // The sprite's screen overlap is judged against these sizes, the target's own.
        GameCanvas.screenWidth = 40;
        GameCanvas.screenHeight = 20;
        g.setClip(0, 0, 40, 20);
        sprite.paintFrame(10, 4, false, false, 0, null); // drawn 30 wide from x -20, 8 high from y 4

        int[] pixels = new int[3];
        // One pixel from each draw: the two regions inside the clip, and the sprite's cell at 5,8,
        // which the sprite covers from -20 to 9 across and 4 to 11 down.
        target.getRGB(pixels, 0, 1, 25, 4, 1, 1);
        target.getRGB(pixels, 1, 1, 25, 14, 1, 1);
        target.getRGB(pixels, 2, 1, 5, 8, 1, 1);
        for (int p : pixels) {
            // getRGB returns ARGB, so the alpha byte is masked off.
            assertEquals(0xFF0000, p & 0xFFFFFF);
        }
    }

    /** Job 13: hidden (pauseApp, or another screen over the canvas) the game stops and the sound pauses; shown, both come back. */
    @Test
    public void d_hideAndShow() {
        h.hide();
        assertFalse(h.getBoolean("GameCanvas.active"));
        assertFalse(soundOn());
        assertEquals(3073, track());
        // Waits first so a paint already under way at hide can finish before frames are counted.
        h.sleep(300);
        long frames = h.frames();
        h.sleep(500);
        assertEquals("no painting while hidden", frames, h.frames());
        h.show();
        h.waitFor("painting again", () -> h.frames() > frames, 3000);
        assertEquals(4, state());
        assertEquals("Info", selected());
        assertSoundEntry(true);
        assertEquals(3073, track());

        // Unlike hide, covering takes effect asynchronously, hence the waits.
        h.cover();
        h.waitFor("covered", () -> !h.getBoolean("GameCanvas.active"), 3000);
        assertFalse(soundOn());
        h.uncover();
        h.waitFor("uncovered", () -> h.getBoolean("GameCanvas.active"), 3000);
        painted();
        assertSoundEntry(true);
        h.press(GameHarness.DOWN);
        assertEquals("Exit", selected());
        // Leaves the highlight back on Info.
        h.press(GameHarness.UP);
    }

    /** Sound switched off stays off over hide and show; the pause menus (12 in a level, 37 in a mini-game) switch it too. */
    @Test
    public void e_soundOffHiddenAndPauseMenus() {
        toggleSound();
        h.hide();
        h.show();
        painted();
        assertSoundEntry(false);
        assertEquals(3073, track());

        // A story level: the level-begin jingle replaces the title track.
        choose("Start", 16);
        // -1: no looping track while the level-begin jingle plays.
        assertEquals(-1, track());
        for (int i = 0; i < 3 && state() == 16; i++) {
            h.press(GameHarness.FIRE); // the first FIRE may only close the intro text
        }
        h.waitFor("tutorial", () -> state() == 25, 5000);
        painted();
        go(GameHarness.SOFT_RIGHT, 26);
        go(GameHarness.SOFT_RIGHT, 11);
        // Hidden while playing, the level comes back in its pause menu.
        h.hide();
        h.show();
        h.waitFor("pause menu after show", () -> state() == 12, 5000);
        painted();
        assertSoundEntry(false);
        toggleSound();
        h.saveScreen("pause-sound-on");
        // Exit? No goes back to the pause menu, on Exit.
        choose("Exit", 15);
        go(GameHarness.FIRE, 12);
        assertEquals("Exit", selected());
        go(GameHarness.CLEAR, 4);
        assertEquals("the title music is back", 3073, track());
        assertSoundEntry(true);

        // A mini-game (unlocked in the debug menu): its pause menu 37.
        h.type("31337");
        h.waitFor("debug menu", () -> state() == 70, 5000);
        painted();
        // This entry stays in the debug menu. Only its label turns to "Games unlocked".
        choose("Games locked", 70);
        h.waitFor("unlocked", () -> Arrays.asList(items()).contains("Games unlocked"), 3000);
        go(GameHarness.CLEAR, 4);
        choose("Games", 30);
        choose("Bounce", 32);
        choose("Play", 47);
        go(GameHarness.CLEAR, 37);
        assertSoundEntry(true);
        toggleSound();
        h.saveScreen("minigame-pause-sound-off");
        // Exit asks first (50). SOFT_RIGHT backs out to the pause menu with Exit still
        // highlighted.
        choose("Exit", 50);
        go(GameHarness.SOFT_RIGHT, 37);
        assertEquals("Exit", selected());
        go(GameHarness.CLEAR, 32);
        go(GameHarness.CLEAR, 30);
        go(GameHarness.CLEAR, 4);
        assertSoundEntry(false);
        assertEquals("the title track is remembered while the sound is off", 3073, track());
    }

    /** Job 12: Exit asks; No and back return to the menu on Exit; OK ends the MIDlet. */
    @Test
    public void f_exit() {
        // The exit prompt opens on No, so a stray FIRE does not end the game.
        choose("Exit", 8);
        h.saveScreen("exit");
        assertEquals("No", selected());
        go(GameHarness.FIRE, 4);
        assertEquals("Exit", selected());
        go(GameHarness.CLEAR, 8);
        go(GameHarness.SOFT_RIGHT, 4);
        go(GameHarness.CLEAR, 8);
        h.press(GameHarness.UP);
        assertEquals("OK", selected());
        h.press(GameHarness.FIRE);
        h.waitFor("MIDlet ended", () -> !h.isRunning(), 5000);
        // Ending through OK must log no errors.
        assertEquals(0, h.errors().size());
    }

    /** Starts the game again with a record store it can't use: its folder is a file, so bzsave.rs can be neither read nor written. */
    static void startWithoutRecordStore() throws IOException {
        h.stop();
        // Deleting the stores first leaves the folder empty, so File.delete, which fails on a
        // non-empty directory, can replace it with a file.
        h.deleteRecordStores();
        File dir = h.rmsDir();
        if (dir.isDirectory()) {
            assertTrue(dir.delete() && dir.createNewFile());
        }
        h.start();
        h.waitFor("cannot save", () -> state() == 9, 30000);
        painted();
        assertEquals("No", selected());
    }

    /** Job 15: "Cannot save. Play on anyway?" OK plays on without saving. */
    @Test
    public void g_noRecordStorePlaysOn() throws IOException {
        startWithoutRecordStore();
        h.saveScreen("cannot-save");
        choose("OK", 5);
        assertFalse(h.getBoolean("GameScreen.instance.saveEnabled"));
        go(GameHarness.FIRE, 3);
        go(GameHarness.FIRE, 4);
        choose("Start", 16);
        // rmsDir is now a file, so a length of 0 bytes shows nothing was written to it.
        assertEquals("nothing was written", 0, h.rmsDir().length());
    }

    /** Job 15: No quits. */
    @Test
    public void h_noRecordStoreNoQuits() throws IOException {
        startWithoutRecordStore();
        // The prompt opens on No, so FIRE alone chooses it.
        h.press(GameHarness.FIRE);
        h.waitFor("MIDlet ended", () -> !h.isRunning(), 5000);
    }
}
