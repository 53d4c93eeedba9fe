/**
 * Decodes one operand per call from a DataBuffer according to an op code, appending each value to
 * values at an internal index that only grows. Op 4 sets tag instead, and op 1 reads a length byte
 * and then that many bytes into data. Op 127 appends an int, and codes 2 and 8 append a short
 * followed by a byte. Codes not listed read nothing. The caller must assign values, with room for
 * every appended value, before decodeOp runs.
 */
public final class Frame {

    public byte tag;
    public int[] values;
    private byte index;
    private byte[] data;

    public Frame() {
        index = 0;
    }

    public final void decodeOp(DataBuffer stream, byte op) {
        switch (op) {
            case 0:
            case 3:
            case 7:
            case 9:
            case 12: {
                values[index++] = stream.readByte();
                break;
            }
            case 5:
            case 6:
            case 10:
            case 11: {
                values[index++] = stream.readShort();
                break;
            }
            case 8: {
                values[index++] = stream.readShort();
                values[index++] = stream.readByte();
                break;
            }
            case 2: {
                values[index++] = stream.readShort();
                values[index++] = stream.readByte();
                break;
            }
            case 4: {
                tag = stream.readByte();
                break;
            }

            case 127: {
                values[index++] = stream.readInt();
                break;
            }
            case 1: {
                byte size = stream.readByte();
                data = new byte[size];
                for (int i = 0; i < size; i++) {
                    data[i] = stream.readByte();
                }
                break;
            }
        }
    }
}
