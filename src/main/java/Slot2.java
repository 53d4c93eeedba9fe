/**
 * Cache entry record holding its cache index, payload and reference count.
 */
public final class Slot2
{
	public short index = -1;
	public Object data;
	public short refCount;
}
