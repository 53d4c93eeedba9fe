/**
 * Plain record for one drawable slot; imageId starts at -1 and the other fields keep Java
 * defaults.
 */
final class Slot {
    short baseImageId;
    short imageId;
    int x;
    int y;
    boolean visible;
    short timeLeft;
    boolean hidden;


    Slot() {
        this.imageId = -1;
    }
}
