import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class DataBuffer {
	
    protected final byte[] buffer;
    public int base;
    public int position;
    int limit;

    public DataBuffer(byte[] array, int i, int i2) {
        this.buffer = array;
        this.base = i;
        this.limit = i2;
        this.position = this.base;
    }

    // Reads the base and limit of sub-block i from the parent's offset table
    public DataBuffer(DataBuffer dataBuffer, int i) {
        int tell = dataBuffer.position;
        dataBuffer.seek((tell - dataBuffer.base) + 2 + (i * 4));
        this.base = 0 + dataBuffer.readInt();
        this.limit = 0 + dataBuffer.readInt();
        this.buffer = dataBuffer.buffer;
        this.position = this.base;
        dataBuffer.position = tell;
    }

    public DataBuffer(String str) {
        byte[] obj;
        try {
            InputStream resourceAsStream = ((Object)GameState.app).getClass().getResourceAsStream(new StringBuffer().append("/").append(str).toString());
            byte[] bArr = new byte[1024];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
            try {
                while (true) {
                    int read = resourceAsStream.read(bArr);
                    int i = read;
                    if (read < 1) {
                        break;
                    }
                    byteArrayOutputStream.write(bArr, 0, i);
                }
            } catch (Exception e) {
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            resourceAsStream.close();
            obj = byteArray;
        } catch (Exception e2) {
            obj = new byte[0];
        }
        this.buffer = obj;
        this.base = 0;
        this.limit = this.buffer.length;
    }

    public DataBuffer() {
        this.buffer = new byte[49];
        this.base = 0;
        this.limit = this.buffer.length;
        this.position = this.base;
    }

    private DataBuffer(byte[] bArr) {
        this.buffer = bArr;
        this.base = 0;
        this.limit = this.buffer.length;
        this.position = this.base;
    }

    public final ByteArrayInputStream toStream() {
        return new ByteArrayInputStream(this.buffer, this.position, this.limit - this.position);
    }

    public final byte[] toByteArray() {
        if (this.position == 0 && this.limit == this.buffer.length) {
            return this.buffer;
        }
        byte[] bArr = new byte[this.limit - this.position];
        System.arraycopy(this.buffer, this.position, bArr, 0, this.limit - this.position);
        return bArr;
    }

    public final byte[] getBuffer() {
        return this.buffer;
    }

    public final int size() {
        return this.limit - this.base;
    }

    public final void seek(int i) {
        this.position = this.base + i;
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

    public final void writeByte(int i) {
        byte[] bArr = this.buffer;
        int i2 = this.position;
        this.position = i2 + 1;
        bArr[i2] = (byte) i;
    }

    public final void writeBytes(byte[] bArr, int i) {
        System.arraycopy(bArr, 0, this.buffer, this.position, i);
        this.position += i;
    }

    public final byte readByte() {
        byte[] bArr = this.buffer;
        int i = this.position;
        this.position = i + 1;
        return bArr[i];
    }

    public final short readShort() {
        int readByte = readByte();
        return (short) ((readByte << 8) | (readByte() & 255));
    }

    public final int readUnsignedShort() {
        return (readByte() << 8) | (readByte() & 255);
    }

    public final int readInt() {
        return (readByte() << 24) | ((readByte() << 16) & 16711680) | ((readByte() << 8) & 65280) | (readByte() & 255);
    }

    public final boolean readBoolean() {
        boolean z = true;
        if (this.position >= this.limit) {
            return false;
        }
        if (this.buffer[this.position] != (byte) 0) {
            z = true;
        } else {
            z = false;
        }
        this.position++;
        return z;
    }

    public final void readFully(byte[] bArr, int i) {
        for (int i2 = 0; i2 < i; i2++) {
            bArr[i2] = readByte();
        }
    }

    public final byte[] copyRemaining(int i, int i2) {
        byte[] bArr = new byte[this.limit - this.base];
        System.arraycopy(this.buffer, 0 + this.base, bArr, 0, bArr.length);
        return bArr;
    }

    public final void skip(long j) {
        this.position = (int) (this.position + j);
        if (this.position > this.limit) {
            this.position = this.limit;
        }
    }

    private byte checksum(byte b) {
        for (int i = this.limit - 2; i >= 0; i--) {
            b = (byte) (b + this.buffer[i]);
        }
        return b;
    }

    public final void writeChecksum() {
        this.buffer[this.limit - 1] = checksum((byte) 76);
    }

    public final boolean saveToStore(String str) {
        RecordStore recordStore;
        try {
            recordStore = RecordStore.openRecordStore(str, true);
        } catch (Exception e) {
            return false;
        }
        try {
            if (recordStore.getNextRecordID() > 1) {
                recordStore.setRecord(1, this.buffer, 0, this.limit);
            } else {
                recordStore.addRecord(this.buffer, 0, this.limit);
            }
        } catch (Exception e2) {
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

    public static DataBuffer loadFromStore(String str, int i, byte b) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(str, true);
            byte[] record = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            if (record == null || record.length != 49) {
                return null;
            }
            DataBuffer dataBuffer = new DataBuffer(record);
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
