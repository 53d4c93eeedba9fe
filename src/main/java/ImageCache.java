import java.util.Vector;

import javax.microedition.lcdui.Image;

// This class caches the game's images and other resources loaded from the packs.
public final class ImageCache
{
	// Entries.
	private static Slot2[] entries = new Slot2[600];
	private static int[] keys = new int[600];
	private static short[] freeSlots = new short[200];
	// Stack positions of the free overflow slots, from both ends.
	private static short freeLow, freeHigh;
	// The number of ids registered by cacheIntArray.
	private static int totalLoaded;
	// The number of entries loaded by cacheIntArray.
	private static int loadCount;
	// Entries loaded by cacheIntArray.
	private static Vector pool = new Vector();
	private static Vector pending = new Vector();

	// Store entries.
	private static Slot2 putEntry(Object Data, int key)
	{
		short i = hashSlot(key);
		// Is the hashed slot occupied, or is the key an anonymous one?
		if (entries[i].index != -1 || key == 0xFFFE || key == 0xFFFD)
		{
			if ((key & 0x0000FFFF) >= 0x0000FFFD)
			{
				i = freeSlots[freeHigh++];
			}
			else
			{
				i = freeSlots[freeLow--];
			}
		}
		entries[i].index = i;
		entries[i].data = Data;
		entries[i].level = 1;
		keys[i] = key;
		return entries[i];
	}

	private static short findSlot(int key)
	{
		short i = hashSlot(key);
		if (key != 0xFFFE)
		{
			// If the ID we're looking for is found at the hashed index, return it.
			if (keys[i] == key)
			{
				return i;
			}
			for (i = 599; i >= 400; i--)
			{
				if (keys[i] == key)
				{
					return i;
				}
			}
		}
		// If it hasn't been found, return -1.
		return (short)-1;
	}

	// Hash a key to one of the first 400 slots.
	private static final short hashSlot(int id)
	{
		return (short)(((id & 0x000003FF) + ((id >> 10) & 0x0000003F) + (id >> 16)) % 400);
	}

	private static Slot2 getEntry(int i)
	{
		if (i < 600 && i >= 0)
		{
			return entries[i];
		}
		return null;
	}

	// Returns a null value that should be assigned to image reference variables.
	public static final Slot2 releaseEntry(int i)
	{
		Slot2 ll = entries[i];
		if (ll.data == null)
			return null;
		// A pack releases all of its elements too.
		if (i >= 400 && keys[i] == 0xFFFE)
		{
			int[] elements = (int[])(ll.data);
			int j = elements.length - 1;
			while (j >= 0)
			{
				releaseEntry(elements[j]);
				j--;
			}
		}
		// Free the entry when it is no longer referenced.
		if (--ll.level <= 0)
		{
			int category = keys[i] & 0x0000FFFF;
			keys[i] = 0xFFFF;
			// Clear.
			ll.data = null;
			ll.index = -1;
			if (i >= 400)
			{
				if (category >= 0x0000FFFD)
				{
					// Make the slot available.
					freeSlots[--freeHigh] = (short)i;
				}
				else
				{
					// Make the slot available.
					freeSlots[++freeLow] = (short)i;
				}
			}
		}
		return null;
	}

	public static final void initCache()
	{
		totalLoaded = 0;
		loadCount = 0;
		freeLow = 199;
		freeHigh = 0;
		// Create all entries.
		short i = 599;
		do
		{
			entries[i] = new Slot2();
			// No entry.
			keys[i] = 0xFFFF;
		} while (i-- > 0);
		// Set the overflow slots as free.
		i = 199;
		do
		{
			freeSlots[i] = (short)(600 - i - 1);
		} while (i-- > 0);
		resetPacks();
	}

	public static final Slot2 pollPooled()
	{
		Slot2 pooled = null;
		if (pool != null)
		{
			// Empty pool.
			if (pool.size() == 0)
			{
				return null;
			}
			pooled = (Slot2)pool.firstElement();
			pool.removeElementAt(0);
		}
		return pooled;
	}

	// Stores a pack of resource ids and loads each of them into the pool.
	public static final Slot2 cacheIntArray(int[] intArray)
	{
		int[] newArray = new int[intArray.length];
		System.arraycopy(intArray, 0, newArray, 0, intArray.length);
		Slot2 l = putEntry(newArray, 0xFFFE);
		totalLoaded += intArray.length;
		// Add these to the "pending" vector.
		pending.addElement(l.data);
		while (pending.size() != 0)
		{
			// Get the next pack.
			int[] pack = (int[])pending.firstElement();
			// Remove the pack from "pending".
			pending.removeElementAt(0);
			pending.ensureCapacity(pending.size() + pack.length);
			for (int i = 0; i < pack.length; i++)
			{
				Slot2 environment = loadImageById(pack[i], 126);
				loadCount++;
				pool.addElement(environment);
				// Store the index in the pack instead of the ID.
				pack[i] = environment.index;
			}
		}
		return l;
	}

	public static final Slot2 loadByType(String name, int type)
	{
		DataBuffer stream = new DataBuffer(name);
		Slot2 l;
		switch (type)
		{
			case 1:
				l = putEntry(Image.createImage(stream.getBuffer(), stream.base, stream.size()), 0xFFFD);
				break;

			case 5:
			case 126:
			case 127:
				l = putEntry(stream.toByteArray(), 0xFFFD);
				break;

			case 7:
			case 8:
			case 125:
				l = putEntry(stream, 0xFFFD);
				break;

			default:
				return null;
		}
		return l;
	}

	// Load an image by ID; ids with a high part get the palette of another resource.
	public static final Slot2 loadImageById(int id, int preferedType)
	{
		Image img = null;
		// A plain id is loaded directly.
		if ((id & 0xFFFF0000) == 0)
		{
			return loadEntry((short)id, preferedType);
		}
		switch (preferedType)
		{
			case 1:
			{
				int byteID = id & 0x0000FFFF, imgID = id >> 16;
				byte pack = (byte)(byteID >> 10);
				byte index = (byte)(byteID & 0x000003FF);
				// Load the palette data.
				Slot2 l = loadEntry((short)imgID, 6);
				byte[] palette = (byte[])l.data;
				DataBuffer stream = openPack(pack, index);
				// Skip the type byte.
				stream.base++;
				stream.seek(0);
				byte[] rawData = stream.copyRemaining(0, 0);
				// Replace the palette.
				System.arraycopy(palette, 0, rawData, 41, palette.length);
				// Create image
				img = Image.createImage(rawData, 0, rawData.length);
				releaseEntry(l.index);
				break;
			}
			default:
				break;
		}
		// Otherwise load the image normally.
		if (img == null)
		{
			return loadEntry((short)id, preferedType);
		}
		// Reuse a cached entry if there is one.
		int key = findSlot(id);
		Slot2 l;
		if (key == -1)
		{
			l = putEntry(img, id);
		}
		else
		{
			l = getEntry(key);
			l.level++;
		}
		return l;
	}

	// Load an image or other types of data.
	public static final Slot2 loadEntry(short resID, int preferedType)
	{
		// Check if the entry had already been loaded.
		int keyOffset = findSlot(resID);
		Slot2 ll;
		// New entry.
		if (keyOffset == -1)
		{
			short resourceId = resID;
			byte pack = (byte)(resourceId >> 10), index = (byte)(resourceId & 0x3FF);
			int istypePack = 0;
			DataBuffer Data = openPack(pack, index);
			byte firstByte;
			if (preferedType == 126)
			{
				// Check the type.
				firstByte = Data.readByte();
				// Move along.
				Data.base++;
				// Type 9 refers to another resource.
				if (firstByte == (byte)9)
				{
					firstByte = Data.readByte();
					istypePack = 1;
				}
			}
			else
			{
				// Check the type.
				firstByte = Data.readByte();
				// Move along.
				Data.base++;
				// Type 127 is read as type 5.
				if (firstByte == (byte)127)
				{
					firstByte = (byte)5;
				}
				if (firstByte == (byte)9)
				{
					firstByte = Data.readByte();
					istypePack = 1;
				}
				// The type should match the type requested.
				if (preferedType != firstByte)
				{
					new Exception((new StringBuffer()).append("Wrong type, id: ").append(resourceId).toString());
					throw GameState.newError();
				}
			}
			if (istypePack != 0)
			{
				// Read the id of the referenced resource.
				resourceId = Data.readShort();
				// Move back to first byte.
				Data.base = 0;
				int keyIndex = resourceId & 0x03FF;
				// Open the referenced entry in the same pack.
				Data = openPackEntry(Data, (short)keyIndex);
				// Skip the type byte.
				Data.base++;
				Data.seek(0);
			}
			// Build the object from the loaded data.
			Object Value;
			switch (firstByte)
			{
				// IMAGE.
				case 1:
					Value = Image.createImage(Data.getBuffer(), Data.position, Data.size());
					break;

				// SPRITE.
				case 4:
					Value = new Sprite2(Data, resourceId);
					break;

				// BYTE ARRAY.
				case 5:
				case 6:
					Value = Data.toByteArray();
					break;

				// STREAM.
				case 7:
				case 8:
				case 125:
					Value = Data;
					break;

				// WHOLE BUFFER.
				case 126:
					Value = Data.getBuffer();
					break;

				default:
					Value = null;
					break;
			}
			ll = putEntry(Value, resID);
		}
		else
		{
			// Reuse the cached entry.
			ll = getEntry(keyOffset);
			ll.level++;
			switch (preferedType)
			{
				case 4:
					((Sprite2)ll.data).advance();
					break;

				default:
					break;
			}
		}
		return ll;
	}

	public static final Slot2 putOffsetEntry(Object Data, short offset)
	{
		short Key = (short)(offset + 64512);
		// Entry already exist?
		short key = findSlot(Key);
		Slot2 ll;
		if (key == ((short)-1))
		{
			ll = putEntry(Data, Key);
		}
		else
		{
			ll = getEntry(key);
			ll.level++;
		}
		return ll;
	}

	public static final Slot2 wrapObject(Object Value)
	{
		return putEntry(Value, 0xFFFD);
	}

	// Returns the entry stored under an offset key, or null.
	public static final Slot2 findEntry(short keyOffset)
	{
		short key = findSlot((short)(keyOffset + 64512));
		if (key == ((short)-1))
		{
			return null;
		}
		return getEntry(key);
	}

	// How many packs the cache keeps open.
	private static final int MAX_PACKS = 3;
	private static DataBuffer[] packs = new DataBuffer[MAX_PACKS];
	private static byte[] packIds = new byte[MAX_PACKS];
	private static short[] packUses = new short[MAX_PACKS];

	// Forget the open packs.
	public static final void resetPacks()
	{
		for (int i = 0; i < MAX_PACKS; i++)
		{
			packs[i] = null;
			packUses[i] = -1;
			packIds[i] = -1;
		}
	}

	// Opens an entry of a pack file, keeping up to MAX_PACKS packs open.
	private static final DataBuffer openPack(byte pack, short offset)
	{
		int slot;
		DataBuffer stream = null;
		for (slot = 0; slot < MAX_PACKS; slot++)
		{
			if (packIds[slot] == pack)
			{
				stream = packs[slot];
				packUses[slot]++;
				break;
			}
		}
		if (stream == null)
		{
			// Replace the pack that has the fewest uses.
			int farther = MAX_PACKS - 1;
			for (slot = farther - 1; slot >= 0; slot--)
			{
				if (packUses[slot] <= packUses[farther])
				{
					farther = slot;
				}
			}
			packs[farther] = new DataBuffer((new StringBuffer()).append(pack).append(".pak").toString());
			packIds[farther] = pack;
			packUses[farther] = 1;
			stream = packs[farther];
		}
		return openPackEntry(stream, offset);
	}

	private static DataBuffer openPackEntry(DataBuffer sourceFile, short entry)
	{
		// Read the entry's start and length from the pack's table.
		sourceFile.seek((entry << 2) + 2);
		int startData = sourceFile.readInt(), dataLen = sourceFile.readInt();
		return new DataBuffer(sourceFile.getBuffer(), startData, dataLen);
	}

	public static final Slot2 loadRaw(int width, int height)
	{
		return putEntry(Image.createImage(width, height), 0xFFFD);
	}

	public static final Slot2 loadImageStream(DataBuffer stream)
	{
		Image tile = null;
		int amount = (stream.limit - stream.position);
		try
		{
			tile = Image.createImage(stream.buffer, stream.position, amount);
		}
		catch (Exception e)
		{
			tile = GraphicsUtil.createBlankImage(1);
		}
		stream.position += amount;
		return putEntry(tile, 0xFFFD);
	}
}
