/**
 * Publishes two static two-element arrays of short IDs for shared use.
 */
public abstract class ImageIds {
    public static final short[] groupA = {(short) 4105, (short) 4106};
    public static final short[] groupB = {(short) 4107, (short) 4108};

    /**
     * Private constructor plus abstract prevents any instances.
     */
    private ImageIds() {
    }
}
