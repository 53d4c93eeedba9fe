/*
 * Shows an image full-screen for about two seconds, then hands control to the app's startup
 * methods. The image resource is read whole and decrypted with an RC4 keystream whose key is a
 * SHA-1 digest of the file's 7 salt bytes followed by a 16-byte key built from two decoded
 * strings. A second SHA-1 over the header and the decrypted body must match the body's trailing 20
 * bytes before the payload is returned. The resource path and key parts are stored scrambled and
 * pass through unscrambleString. The run loop paces frames at 50 ms, counts time only while the
 * canvas is shown, and then calls bootApp.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {
    /**
     * frameDelay is the target milliseconds per frame, duration the total time to count, and
     * elapsed the time counted so far; see run.
     */
    private int frameDelay;
    private long duration;
    private long elapsed;
    public static MIDlet midlet;
    private Image image;
    /**
     * The first byte of an encrypted resource must equal this value.
     */
    private byte headerTag = 2;

    /**
     * RC4 state: the permutation plus the two indices carried between rc4Crypt calls, so
     * successive calls continue one keystream.
     */
    private final byte[] sbox = new byte[256];
    private int streamI;
    private int streamJ;
    private final void initKeySchedule(byte[] key) {
        for (int k = 0; k < 256; k++) {
            sbox[k] = (byte) k;
        }
        int idx = 0;
        for (int k = 0; k < 256; k++) {
            // Key bytes and sbox entries are signed, but the & 0xFF mask keeps idx in 0..255.
            idx = (idx + sbox[k] + key[k % key.length]) & 0xFF;
            byte tmp = sbox[k];
            sbox[k] = sbox[idx];
            sbox[idx] = tmp;
        }
        streamI = 0;
        streamJ = 0;
    }

    private final void cryptInPlace(byte[] data, int off, int len) {
        rc4Crypt(data, off, data, off, len);
    }
    private final void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        int i = streamI;
        int j = streamJ;
        for (int k = 0; k < len; k++) {
            i = (i + 1) & 0xFF;
            j = (j + sbox[i]) & 0xFF;
            byte tmp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = tmp;
            // The entries are signed bytes, so masking the sum gives an index in 0..255.
            int t = (sbox[i] + sbox[j]) & 0xFF;
            dst[dstOff + k] = (byte) (src[srcOff + k] ^ sbox[t]);
        }
        // Saving i and j makes a later call continue the keystream instead of restarting it.
        streamI = i;
        streamJ = j;
    }

    /**
     * SHA-1 state: five chaining words, the count of bits already compressed, and a 64-byte block
     * being filled.
     */
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    private long totalBits;
    private int bufferLength;
    private byte[] buffer;
    private int[] words;
    /**
     * Must run before each new hash, because writeDigest drops buffer and words when it finishes.
     */
    private final void resetSha() {
        hashA = 0x67452301;
        hashB = 0xEFCDAB89;
        hashC = 0x98BADCFE;
        hashD = 0x10325476;
        hashE = 0xC3D2E1F0;
        totalBits = 0;
        bufferLength = 0;
        
        buffer = new byte[64];
        words = new int[80];
    }

    private final void updateHash(byte[] data, int offset, int length) {
        // A partly filled block is completed first. If the new data cannot complete it, the data
        // skips the loop below and is appended.
        if (bufferLength > 0) {
            int needed = 64 - bufferLength;
            if (length >= needed) {
                System.arraycopy(data, offset, buffer, bufferLength, needed);
                processBlock(buffer, 0);
                bufferLength = 0;
                offset += needed;
                length -= needed;
            }
        }

        // Whole 64-byte blocks are compressed straight from the caller's array without copying.
        while (length >= 64) {
            processBlock(data, offset);
            offset += 64;
            length -= 64;
        }

        if (length > 0) {
            System.arraycopy(data, offset, buffer, bufferLength, length);
            bufferLength += length;
        }
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        writeDigest(result, 0);
        return result;
    }

    private final void writeDigest(byte[] output, int outputOffset) {
        byte[] data = buffer;
        if (data != null) {
            int i = bufferLength;
            // Kept in a local before padding because the padding blocks processed below also add
            // 512 to the field. With 120 bytes hashed, this is 512 + 56*8 = 960 bits.
            long totalBits = this.totalBits + (i << 3);
            data[i++] = (byte) 0x80;
            // When the 0x80 marker leaves fewer than 8 bytes for the length (56 or more bytes were
            // buffered), this block is zero-filled and compressed, and the length goes into an
            // extra block.
            if (i > 56) {
                while (i < 64) {
                    data[i++] = 0;
                }
                processBlock(data, 0);
                i = 0;
            }
            while (i < 56) {
                data[i++] = 0;
            }
            writeInt(data, 56, (int) (totalBits >> 32));
            writeInt(data, 60, (int) totalBits);
            processBlock(data, 0);
            // Nulling the buffer marks the hash as finished; a second call skips padding and
            // writes the same five words.
            this.buffer = null;
            this.words = null;
        }
        writeInt(output, outputOffset, hashA);
        writeInt(output, outputOffset + 4, hashB);
        writeInt(output, outputOffset + 8, hashC);
        writeInt(output, outputOffset + 12, hashD);
        writeInt(output, outputOffset + 16, hashE);
    }

    private final void processBlock(byte[] input, int offset) {
        int[] words = this.words;
        for (int i = 0; i < 16; i++) {
            // The first byte needs no mask because the shift by 24 discards its sign extension.
            words[i] = (input[offset] << 24)
                    | ((input[offset + 1] & 0xFF) << 16)
                    | ((input[offset + 2] & 0xFF) << 8)
                    | (input[offset + 3] & 0xFF);
            offset += 4;
        }
        for (int i = 16; i < 80; i++) {
            // Each extra schedule word is the XOR of four earlier words, rotated left by 1.
            int word = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
            words[i] = (word << 1) | (word >>> 31);
        }

        int a = hashA, b = hashB, c = hashC, d = hashD, e = hashE;
        int i = 0;
        // Rounds 0-19 use the choose function, 20-39 and 60-79 use parity, and 40-59 use majority,
        // each stage with its own constant; the register rotation is the same in all.
        while (i < 20) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + words[i] + 0x5A827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        while (i < 40) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + words[i] + 0x6ED9EBA1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        while (i < 60) {
            int temp = ((a << 5) | (a >>> 27)) + (((b & c) | (b & d) | (c & d))) + e + words[i] + 0x8F1BBCDC;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        while (i < 80) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + words[i] + 0xCA62C1D6;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        // Counts the 512 bits of each compressed block; writeDigest relies on this for the message
        // length.
        totalBits += 512;
    }

    private static void writeInt(byte[] output, int offset, int value) {
        output[offset] = (byte) (value >>> 24);
        output[offset + 1] = (byte) (value >>> 16);
        output[offset + 2] = (byte) (value >>> 8);
        output[offset + 3] = (byte) value;
    }

    private final void onExit() {
    }

    public SplashCanvas() {
    }

    public static Displayable getOtherDisplayable() {
        // Returns null when nothing is current or when the splash itself is current.
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        } else if (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas) {
            return null;
        } else {
            return Display.getDisplay(midlet).getCurrent();
        }
    }

    public SplashCanvas(MIDlet midlet) {
        frameDelay = 50;
        duration = 2000;
        elapsed = 0;
        SplashCanvas.midlet = midlet;
        // The static midlet must be set first, since loadImage's failure path calls
        // notifyDestroyed on it.
        loadImage();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final void run() {
        // When a frame finishes early, only the sleep counts: a 20 ms frame sleeps 30 ms and adds
        // 30, while an overrunning frame adds the full 50. Nothing is added while the canvas is
        // hidden, so the wait does not end before the canvas has been shown.
        while (elapsed <= duration) {
            if (isShown()) {
                long startTime = System.currentTimeMillis();
                // Runs once per frame; it rewrites one keyTable entry each time until 20 frames
                // have passed.
                advanceCode();
                repaint();
                serviceRepaints();
                int frameTime = (int) (System.currentTimeMillis() - startTime);
                if (frameTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - frameTime);
                    } catch (Exception ex) {
                    }
                    elapsed += frameDelay - frameTime;
                } else {
                    elapsed += frameDelay;
                }
            } else {
                Thread.yield(); // lets a compiling VM see the canvas shown (isShown() in a bare loop is read once)
            }
        }
        onExit();
        try {
            // If startup fails, the trace is printed and the MIDlet ends.
            bootApp();
        } catch (Exception ex) {
            ex.printStackTrace();
            SplashCanvas.midlet.notifyDestroyed();
        }
    }

    private static String[] encodedStrings;
    static {
        // Each literal passes through unscrambleString here and again where it is used.
        String[] tmp = new String[3];
        tmp[0] = unscrambleString("1srtcsj.dip");
                    System.out.println("good");
        tmp[1] = unscrambleString("utna}l22");
                    System.out.println("good");
        tmp[2] = unscrambleString("d~noao21");
                    System.out.println("good");

        encodedStrings = tmp;
    }

    private final void loadImage() {
        try {
            // The String's class only serves to reach getResourceAsStream for the doubly decoded
            // path. Any failure, including failed verification, ends the MIDlet.
            byte[] imageData = readDecrypted(unscrambleString("").getClass().getResourceAsStream(unscrambleString(encodedStrings[0])));
            image = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception ex) {
            ex.printStackTrace();
            SplashCanvas.midlet.notifyDestroyed();
        }
    }

    public final byte[] readDecrypted(InputStream stream) {
        byte[] buffer = new byte[1024];
        int bytesRead = -1;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // A read that returns 0 ends the loop just like -1.
            while ((bytesRead = stream.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
            byte[] raw = output.toByteArray();
            byte[] key = new byte[16];
            // The 16-byte key is 8 bytes from decoding entry 2 followed by 8 from entry 1. Each
            // decoded string must yield at least 8 bytes, or arraycopy throws.
            System.arraycopy(unscrambleString(encodedStrings[2]).getBytes(), 0, key, 0, 8);
            System.arraycopy(unscrambleString(encodedStrings[1]).getBytes(), 0, key, 8, 8);
            return verifyAndDecrypt(key, raw);
        } catch (Exception ex) {
            // Any failure becomes a RuntimeException carrying only the message text; the stream is
            // closed in every case.
            throw new RuntimeException(ex.toString());
        } finally {
            try {
                stream.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Counts frames drawn; advanceCode stops editing keyTable once it reaches 20.
     */
    private int keyIndex = 0;
    

    // Rewrites one table entry per frame while the splash is shown
    private final void advanceCode() {
        if (keyIndex < 20) {
            // The cast keeps the low 16 bits, and unscrambling one char only subtracts 1, so each
            // entry becomes its low half minus one; a low half of 100 becomes 99.
            keyTable[keyIndex] = unscrambleString(new StringBuffer().append("").append((char) keyTable[keyIndex]).toString()).charAt(0);
        }
        keyIndex++;
    }
    /**
     * Replaced by the static block below, which fills all 20 entries.
     */
    public static int[] keyTable = new int[20];
    static {
        int[] tmp = new int[20];
        tmp[0] = -612966468;
        tmp[1] = 984939803;
        tmp[2] = -170837324;
        tmp[3] = 1994374173;
        tmp[4] = 868156689;
        tmp[5] = 2111835094;
        tmp[6] = 38551235;
        tmp[7] = 825045951;
        tmp[8] = 758365957;
        tmp[9] = 85064810;
        tmp[10] = -1756155603;
        tmp[11] = 84145617;
        tmp[12] = 363895599;
        tmp[13] = -1622188453;
        tmp[14] = -541319840;
        tmp[15] = -612966468;
        tmp[16] = -1989343140;
        tmp[17] = -784681731;
        tmp[18] = -1989343140;
        tmp[19] = 1148495499;
        keyTable = tmp;
    }

    /**
     * GameState.app must be set before the game starts, because DataBuffer's resource loading
     * reads it. midlet must be an App; a failed cast is caught in run.
     */
    public final void bootApp() throws Exception {
        ((App) midlet).initialize();
        ((App) midlet).launchGame();
    }

    protected final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // The tag byte and 7 salt bytes feed the RC4 key; the decrypted body ends with a SHA-1 over header and body
    private final byte[] verifyAndDecrypt(byte[] key, byte[] data) {
        int totalLength = data.length;
        // Byte 0 is the tag, bytes 1..7 are salt, and the rest is ciphertext. At least 36 bytes
        // are needed: the 8-byte header, 8 bytes of length fields and the 20-byte hash.
        if (totalLength >= 36 && data[0] == headerTag) {
            resetSha();
            updateHash(data, 1, 7);
            updateHash(key, 0, key.length);
            // The RC4 key is the 20-byte SHA-1 of the salt followed by the 16-byte key.
            initKeySchedule(digest());
            byte[] work = new byte[totalLength - 8];
            rc4Crypt(data, 8, work, 0, work.length);
            resetSha();
            // The check hash covers the 8 plaintext header bytes and the decrypted body minus its
            // last 20 bytes.
            updateHash(data, 0, 8);
            updateHash(work, 0, work.length - 20);
            byte[] hash = digest();
            for (int k = 0; k < 20; k++) {
                if (hash[k] != work[(work.length - 20) + k]) {
                    throw new IllegalArgumentException();
                }
            }
            // The decrypted body is a 4-byte payload length, a 4-byte field that must be -1, the
            // payload, then the hash.
            int payloadLen = readInt(work, 0);
            int xorCheck = readInt(work, 4);
            byte[] result = new byte[payloadLen];
            if (xorCheck == -1) {
                // Copies totalLength - 36 bytes into an array of the stated length. A 136-byte
                // file carries 100 payload bytes, and a stated length below 100 makes arraycopy
                // throw.
                System.arraycopy(work, 8, result, 0, totalLength - 36);
            } else {
                throw new IllegalArgumentException();
            }
            return result;
        }
        throw new IllegalArgumentException();
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    public static String unscrambleString(String s) {
        //Undo the per-character offset and XOR mask
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        char k = 0;
        for (int i = 0; i < chars.length; i++) {
            // Since - binds tighter than ^, each char has 1 subtracted and is then XORed with its
            // position 0, 1, 2 and so on.
            chars[i] = (char) (chars[i] - 1 ^ k++);
        }
        return new String(chars);
    }
}
