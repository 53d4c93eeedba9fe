import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The pack loader's type check (ImageCache.loadEntry), its pool of loaded pack entries and the text decoder
// (GameState.readWords), run on the game's classes directly: they read their files from the class path
// through GameState.app, as in the jar.
public class PackAndTextRulesTest {
    /** Pack 31 (ids 31744..), a test pack: 0 = type 7 "ABC", 1 = type 9 -> type 5, id 0x0800, 2 = type 127 {1, 2}. */
    static final short E0 = 31 << 10, E1 = E0 + 1, E2 = E0 + 2;
    static File pack;

    /** The MIDlet whose class GameState.app's resources are read through. */
    public static class Anchor extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @BeforeClass
    public static void up() throws Exception {
        // Made on its own thread: a MIDlet registers a MIDlet context on the thread that makes it.
        Thread t = new Thread(() -> GameState.app = new Anchor());
        t.start();
        t.join();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: the count 3, then four offsets, one more than the entries, so each entry ends
        // where the next starts. 2 + 4 * 4 = 18 is the first entry. "7 ABC" ends at 22, "9 5 08
        // 00" at 26 and "127 1 2" at 29, the end of the file.
        out.writeShort(3);
        for (int offset : new int[] {18, 22, 26, 29}) {
            out.writeInt(offset);
        }
        out.write(new byte[] {7, 'A', 'B', 'C', 9, 5, 0x08, 0x00, 127, 1, 2});
        // Written to the class-path root as 31.pak, where the loader finds pack 31.
        pack = new File(new File(PackAndTextRulesTest.class.getResource("/").toURI()), "31.pak");
        Files.write(pack.toPath(), bytes.toByteArray());
        // Called after the file exists, so the cache starts with the test pack in place.
        ImageCache.initCache();
    }

    @AfterClass
    public static void down() {
        pack.delete();
        // Cleared so later classes see neither the pack nor this MIDlet.
        GameState.app = null;
    }

    static void assertWrongType(short id, int type) {
        try {
            ImageCache.loadEntry(id, type);
            fail("entry " + id + " loaded as type " + type);
        } catch (RuntimeException e) {
            assertEquals(RuntimeException.class, e.getClass()); // GameState.newError, not a read past the end
        }
    }

    @Test
    public void loadEntryChecksTheTypeUnless126() {
        assertWrongType(E0, 5);
        assertWrongType(E1, 7); // a reference is checked against the type it names
        // The reference opens index 0x0800 & 0x3FF of the same pack and skips that entry's type byte unchecked.
        assertArrayEquals(new byte[] {'A', 'B', 'C'}, (byte[]) ImageCache.loadEntry(E1, 5).data);
        assertArrayEquals(new byte[] {1, 2}, (byte[]) ImageCache.loadEntry(E2, 5).data); // 127 reads as 5
        Object any = ImageCache.loadEntry(E0, 126).data; // no check: built as its own type 7, a stream
        assertTrue(any instanceof DataBuffer);
        assertEquals('A', ((DataBuffer) any).readByte());
    }

    @Test
    public void pollPooledGivesTheCachedEntriesThenNull() {
        assertNull(ImageCache.pollPooled()); // an empty pool stays a pool
        // Caching the pack puts entry E0 in the pool: one poll gives it, the next gives null.
        Slot2 pack = ImageCache.cacheIntArray(new int[] {E0});
        assertTrue(ImageCache.pollPooled().data instanceof DataBuffer);
        assertNull(ImageCache.pollPooled());
        ImageCache.releaseEntry(pack.index); // and E0 with it
    }

    @Test
    public void readWordsDecodesEscapesWordCodesAndTwoByteChars() {
        byte[] text = {
            (byte) 0xD9, // word table code 217: 'e' (data/words.txt line 2)
            (byte) 0xF8, (byte) 0xE9, // escaped Latin-1 byte: 'é'
            (byte) 0xF8, (byte) 0xD8, // an escaped word-table code stays a char: 'Ø'
            0x01, 0x41, // any other byte starts a two-byte char: U+0141
            (byte) 0xF7, // the last word-table code, 247: 'P'
            0,
            (byte) 0xD8, 0, // the next text: code 216, ' '
        };
        DataBuffer b = new DataBuffer(text, 0, text.length);
        // The first read stops at the 0 and uses it up.
        assertEquals("e\u00e9\u00d8\u0141P", GameState.readWords(b));
        assertEquals(" ", GameState.readWords(b));
        // Both texts and both terminators are consumed.
        assertEquals(text.length, b.tell());
    }
}
