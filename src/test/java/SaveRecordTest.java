import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.FileRecordStoreManager;

// The bzsave record as the boot screen 2 reads it: a good checksum loads, a bad one
// is refused and a fresh record is written instead.
public class SaveRecordTest {
    static GameHarness h;

    @BeforeClass
    public static void up() {
        h = new GameHarness("SaveRecordTest");
    }

    @AfterClass
    public static void down() {
        h.close();
    }

    /** A 49-byte record: level, grade row 0, options, first flag byte; byte 48 = (76 + sum of 0..47) + fix. */
    static byte[] record(int level, int options, int flags, int checksumFix) {
        // Bytes are summed signed. For record(4, 1, 0x81, 0): 76 + 4 + 3 + 2 + 1 + 1 + (-127) =
        // -40, stored as 0xD8.
        byte[] r = new byte[49];
        r[0] = (byte) level;
        r[1] = 3; // level 1: grade, lost count, tier
        r[2] = 2;
        r[3] = 1;
        r[31] = (byte) options;
        r[32] = (byte) flags;
        int sum = 76;
        for (int i = 0; i < 48; i++) {
            sum += r[i];
        }
        // A nonzero fix makes the checksum wrong by that much.
        r[48] = (byte) (sum + checksumFix);
        return r;
    }

    /** The record stores of the harness's folder, opened as the emulator opens them, without a running MIDlet. */
    static RecordStore store() throws Exception {
        final File dir = h.rmsDir();
        return new FileRecordStoreManager() {
            // The store is opened in the harness's folder, where the game reads it.
            protected File getSuiteFolder() {
                return dir;
            }
        }.openRecordStore("bzsave", true);
    }

    static void plant(byte[] record) throws Exception {
        // The game is stopped while the record is written, so the next start boots from the
        // planted record.
        h.stop();
        RecordStore rs = store();
        // Record ids start at 1, so a next id above 1 means record 1 exists and is overwritten.
        if (rs.getNextRecordID() > 1) {
            rs.setRecord(1, record, 0, record.length);
        } else {
            rs.addRecord(record, 0, record.length);
        }
        rs.closeRecordStore();
        h.start();
        // The boot reads the record before it reaches the sound prompt.
        h.waitFor("sound prompt", () -> h.getInt("GameScreen.instance.screenState") == 5, 30000);
    }

    @Test
    public void checksumDecidesWhetherTheSaveLoads() throws Exception {
        plant(record(4, 1, 0x81, 0));
        assertEquals(4, h.getInt("GameScreen.instance.savedLevel"));
        assertEquals(3, ((byte[][]) h.get("GameScreen.instance.levelStats"))[0][0]);
        // Only bit 0 of the flag byte shows in savedFlags; sharedFlags keeps the whole byte.
        assertEquals(1, h.getInt("GameScreen.savedFlags"));
        assertEquals((byte) 0x81, ((byte[]) h.get("Diagram.sharedFlags"))[0]);

        plant(record(4, 1, 0x81, 1));
        assertEquals(0, h.getInt("GameScreen.instance.savedLevel"));
        assertEquals(0, ((byte[][]) h.get("GameScreen.instance.levelStats"))[0][0]);
        assertEquals(0, h.getInt("GameScreen.savedFlags"));
        assertEquals(0, ((byte[]) h.get("Diagram.sharedFlags"))[0]);
        assertEquals("[]", h.errors().toString());
        // Stopped so the store is not open in the game while the test reads it.
        h.stop();
        RecordStore rs = store();
        byte[] fresh = new byte[49];
        // All zeros sum to 0, so the checksum is the 76 alone.
        fresh[48] = 76;
        assertArrayEquals(fresh, rs.getRecord(1)); // recreated: zeros, checksum 76
        rs.closeRecordStore();
    }
}
