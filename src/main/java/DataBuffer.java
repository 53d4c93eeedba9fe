/*
 * Wraps a byte array as a big-endian cursor bounded by base and limit. It is used both to read
 * packed resource files and to hold a fixed 49-byte save record. Sub-buffers share the parent's
 * array and take their bounds from an offset table, so reads through either touch the same bytes.
 * Save data is written with writeByte and writeBytes, sealed with writeChecksum, and stored as
 * record 1 of a record store. loadFromStore accepts a record only if it is 49 bytes long and its
 * last byte matches the recomputed checksum.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class DataBuffer {
	
    /**
     * Shared with every sub-buffer built from this one and never replaced after construction.
     */
    protected final byte[] buffer;
    /**
     * base, position and limit are absolute indices into buffer, and limit is exclusive; the
     * offsets passed to seek and returned by tell are relative to base.
     */
    public int base;
    public int position;
    int limit;

    public DataBuffer(byte[] array, int base, int limit) {
        this.buffer = array;
        this.base = base;
        this.limit = limit;
        this.position = this.base;
    }

    // Reads the base and limit of sub-block index from the parent's offset table
    public DataBuffer(DataBuffer parent, int index) {
        int savedPosition = parent.position;
        // Entries sit 4 bytes apart but each read takes two ints, so block i's limit is the same
        // int as block i+1's base. With position at base+10 and index 3, this seeks to offset 24
        // and reads the ints at offsets 24 and 28.
        parent.seek((savedPosition - parent.base) + 2 + (index * 4));
        this.base = parent.readInt();
        this.limit = parent.readInt();
        this.buffer = parent.buffer;
        this.position = this.base;
        // Restoring the parent cursor lets callers open several sub-blocks without losing their
        // own read position.
        parent.position = savedPosition;
    }

    public DataBuffer(String name) {
        byte[] data;
        try {
            // The resource path gets a leading "/" and is resolved through the app's class, so
            // GameState.app must be set first. Any exception, including a null app or a missing
            // resource, leaves an empty buffer instead of propagating.
            InputStream resourceAsStream = GameState.app.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            byte[] chunk = new byte[1024];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
            // An exception in the middle of reading keeps the bytes collected so far.
            try {
                while (true) {
                    int read = resourceAsStream.read(chunk);
                    // read returns -1 at end of stream; a return of 0 also ends the loop here.
                    if (read < 1) {
                        break;
                    }
                    byteArrayOutputStream.write(chunk, 0, read);
                }
            } catch (Exception e) {
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            resourceAsStream.close();
            data = byteArray;
        } catch (Exception e2) {
            data = new byte[0];
        }
        this.buffer = data;
        // position keeps its default of 0, which equals base here.
        this.base = 0;
        this.limit = this.buffer.length;
    }

    public DataBuffer() {
        // 49 bytes is the length loadFromStore requires; the last byte holds the checksum.
        this.buffer = new byte[49];
        this.base = 0;
        this.limit = this.buffer.length;
        this.position = this.base;
    }

    private DataBuffer(byte[] array) {
        this.buffer = array;
        this.base = 0;
        this.limit = this.buffer.length;
        this.position = this.base;
    }

    public final ByteArrayInputStream toStream() {
        // Streams only the unread part, from position up to limit.
        return new ByteArrayInputStream(this.buffer, this.position, this.limit - this.position);
    }

    public final byte[] toByteArray() {
        // Returns the backing array itself, not a copy, when the cursor is at absolute index 0 and
        // limit is the array end, so changes to the result change this buffer. Otherwise it copies
        // position..limit.
        if (this.position == 0 && this.limit == this.buffer.length) {
            return this.buffer;
        }
        byte[] copy = new byte[this.limit - this.position];
        System.arraycopy(this.buffer, this.position, copy, 0, this.limit - this.position);
        return copy;
    }

    public final byte[] getBuffer() {
        return this.buffer;
    }

    public final int size() {
        return this.limit - this.base;
    }

    public final void seek(int offset) {
        // Clamped into [base, limit], so negative or oversized offsets stop at the ends instead of
        // throwing.
        this.position = this.base + offset;
        if (this.position < this.base) {
            this.position = this.base;
        }
        if (this.position > this.limit) {
            this.position = this.limit;
        }
    }

    public final int tell() {
        return this.position - this.base;
    }

    public final void writeByte(int value) {
        // Writes are not checked against limit; only the array end raises
        // ArrayIndexOutOfBoundsException.
        this.buffer[this.position++] = (byte) value;
    }

    public final void writeBytes(byte[] bytes, int length) {
        System.arraycopy(bytes, 0, this.buffer, this.position, length);
        this.position += length;
    }

    public final byte readByte() {
        return this.buffer[this.position++];
    }

    public final short readShort() {
        // The first byte is the high byte and keeps its sign; the second is masked. For example,
        // 0xFF 0x10 gives -240.
        return (short) ((readByte() << 8) | (readByte() & 255));
    }

    public final int readUnsignedShort() {
        return (readByte() << 8) | (readByte() & 255);
    }

    public final int readInt() {
        // The masks stop the sign extension of lower bytes from spilling into higher ones; for
        // example, 00 00 01 80 yields 384.
        return (readByte() << 24) | ((readByte() << 16) & 16711680) | ((readByte() << 8) & 65280) | (readByte() & 255);
    }

    public final boolean readBoolean() {
        // Unlike the other reads, this returns false at the limit instead of reading past it.
        if (this.position >= this.limit) {
            return false;
        }
        return this.buffer[this.position++] != 0;
    }

    public final void readFully(byte[] dest, int length) {
        for (int i = 0; i < length; i++) {
            dest[i] = readByte();
        }
    }

    public final byte[] copyRemaining(int i, int i2) {
        // Copies the whole span from base to limit, whatever the current position.
        byte[] copy = new byte[this.limit - this.base];
        System.arraycopy(this.buffer, this.base, copy, 0, copy.length);
        return copy;
    }

    public final void skip(long count) {
        // Moves forward and stops at limit.
        this.position = (int) (this.position + count);
        if (this.position > this.limit) {
            this.position = this.limit;
        }
    }

    private byte checksum(byte sum) {
        // Adds every byte from absolute index limit-2 down to 0 onto the seed, wrapping as a byte.
        // The last byte is left out because it stores the sum.
        for (int i = this.limit - 2; i >= 0; i--) {
            sum = (byte) (sum + this.buffer[i]);
        }
        return sum;
    }

    public final void writeChecksum() {
        // The seed 76 must match the one loadFromStore uses, or no saved record will validate.
        this.buffer[this.limit - 1] = checksum((byte) 76);
    }

    public final boolean saveToStore(String storeName) {
        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            return false;
        }
        try {
            // A next record ID above 1 means record 1 was created before, so it is overwritten.
            // Otherwise the first addRecord creates ID 1, which is the record loadFromStore reads.
            if (recordStore.getNextRecordID() > 1) {
                recordStore.setRecord(1, this.buffer, 0, this.limit);
            } else {
                recordStore.addRecord(this.buffer, 0, this.limit);
            }
        } catch (Exception e2) {
            // The store is also closed when the write fails, and the method still reports false
            // even if that close throws.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e3) {
            }
            return false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            return true;
        } catch (Exception e4) {
            return false;
        }
    }

    public static DataBuffer loadFromStore(String storeName, int recordSize, byte checksumSeed) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            // A missing record throws and lands in the catch, giving null just like a short or
            // corrupt record.
            byte[] record = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            if (record == null || record.length != 49) {
                return null;
            }
            DataBuffer dataBuffer = new DataBuffer(record);
            // The checksum over the first 48 bytes with seed 76 must equal byte 48.
            if (dataBuffer.buffer[dataBuffer.limit - 1] == dataBuffer.checksum((byte) 76)) {
                return dataBuffer;
            }
            return null;
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e2) {
                }
            }
            return null;
        }
    }
	}
