// One track of a map sprite: a single byte in the map data, the sequence that the track
// starts, or -1 for none.
public final class ByteRecord
{
	public byte sequence;

	public ByteRecord(DataBuffer stream)
	{
		// Read as one signed byte, so -1 means no track.
		this.sequence = stream.readByte();
	}
}
