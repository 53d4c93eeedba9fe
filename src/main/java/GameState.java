/*
 * Holds global static state: the running MIDlet, a frame clock, a two-field state marker, and
 * helpers for bit flags, exiting and decoding strings from packed data. updateElapsed measures the
 * time since the last call and advances frameTime by exactly that amount, so the elapsed values of
 * successive calls add up to wall time without drift.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameState {

    public static MIDlet app;
	
	 public static long frameTime = System.currentTimeMillis();
    public static int frameElapsed = 0;
	
	
	    public static final void activateState() {
        // activateState and deactivateState always set both fields together, to 0 and 1 or to -1
        // and -1.
        stateIndex = 0;
        stateFlag = 1;
    }

    public static final void deactivateState() {
        stateIndex = -1;
        stateFlag = -1;
    }
	
    public static void updateElapsed() {
        frameElapsed = (int) (System.currentTimeMillis() - frameTime);
        // Adding the measured amount instead of re-reading the clock carries any milliseconds
        // between the two reads into the next frame.
        frameTime += frameElapsed;
    }
	
	    public static int stateIndex = -1;
    public static int stateFlag = -1;
	
public static RuntimeException newError() {
        // Always throws, so it never returns a value.
        throw new RuntimeException((String)null);
    }
	
	
	
	 public static void exitApp() {
        if (app != null) {
            // Clears the display before notifyDestroyed; nulling app makes any later call do
            // nothing.
            Display.getDisplay(app).setCurrent(null);
            app.notifyDestroyed();
            app = null;
        }
    }
	  public static byte[] createBuffer() {
        return new byte[16];
    }
    
    public static boolean getBit(byte[] data, int index) {
        // The bit index splits into byte index>>3 and bit index&7, least significant bit first;
        // index 13 tests bit 5 of byte 1. A 16-byte array from createBuffer holds flags 0..127.
        int mask = 1 << (index & 7);
        int byteIndex = index >> 3;
        return (data[byteIndex] & mask) != 0;
    }
    
    public static void setBit(byte[] data, int index, boolean value) {
        int mask = 1 << (index & 7);
        int byteIndex = index >> 3;
        if (value) {
            data[byteIndex] = (byte)(data[byteIndex] | mask);
        } else {
            data[byteIndex] = (byte)(data[byteIndex] & ~mask);
        }
    }
	
	
	private static byte[] wordTable;

    // 248 escapes a single byte, 216..247 index the word table, any other code starts a two-byte char
    public static String readWords(DataBuffer buffer) {
        StringBuffer sb = new StringBuffer(200);
        if (wordTable == null) {
            // Words.dat is loaded on first use and kept. A missing file gives an empty table, and
            // any code from 216 to 247 then throws.
            wordTable = new DataBuffer("Words.dat").toByteArray();
        }

        int code;
        // A zero byte ends the string and is consumed.
        while ((code = buffer.readByte() & 255) != 0) {
            if (code == 248) {
                sb.append((char)(buffer.readByte() & 255));
            } else if (code >= 216 && code <= 247) {
                // The table holds 32 high bytes followed by 32 low bytes; code 220 takes its high
                // byte from index 4 and its low byte from index 36.
                int high = wordTable[code - 216];
                int low = wordTable[code - 184];
                sb.append((char)((high << 8) | (low & 255)));
            } else {
                int next = buffer.readByte() & 255;
                // Any other nonzero code is the high byte of a char; for example, 0x4E 0x2D yields
                // U+4E2D.
                sb.append((char)((code << 8) | next));
            }
        }
        return sb.toString();
    }
	
	
	

}
