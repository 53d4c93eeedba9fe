final class Slot {
    short type;
    short index;
    int count;
    int offset;
    boolean active;
    short level;
    boolean hidden;


    Slot() {
        this.index = -1;
    }
}
