public final class Frame {

    public byte tag;
    public int[] values;
    private byte index;
    private byte[] data;

    public Frame() {
        index = 0;
    }

    public final void decodeOp(DataBuffer dis, byte op) {
        switch (op) {
            case 0:
            case 3:
            case 7:
            case 9:
            case 12: {
                values[index++] = dis.readByte();
                break;
            }
            case 5:
            case 6:
            case 10:
            case 11: {
                values[index++] = dis.readShort();
                break;
            }
            case 8: {
                values[index++] = dis.readShort();
                values[index++] = dis.readByte();
                break;
            }
            case 2: {
                values[index++] = dis.readShort();
                values[index++] = dis.readByte();
                break;
            }
            case 4: {
                tag = dis.readByte();
                break;
            }

            case 127: {
                values[index++] = dis.readInt();
                break;
            }
            case 1: {
                byte size = dis.readByte();
                data = new byte[size];
                for (int i = 0; i < size; i++) {
                    data[i] = dis.readByte();
                }
                break;
            }
        }
    }
}
