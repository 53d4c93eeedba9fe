import java.util.Vector;

import javax.microedition.lcdui.Image;

// This class caches the game's images and other resources loaded from the packs.
public final class ImageCache
{
	// Entries.
	private static Slot2[] entries = new Slot2[600];
	/**
	 * Slots 0 to 399 are reached by hash and 400 to 599 are overflow. 0xFFFF in keys marks an
	 * empty slot.
	 */
	private static int[] keys = new int[600];
	/**
	 * Free overflow slots form two stacks at opposite ends of this array. Normal keys take from
	 * freeLow downward, keys 0xFFFD and 0xFFFE from freeHigh upward.
	 */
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
	private static Slot2 putEntry(Object data, int key)
	{
		short slot = hashSlot(key);
		// Is the hashed slot occupied, or is the key an anonymous one?
		if (entries[slot].index != -1 || key == 0xFFFE || key == 0xFFFD)
		{
			// Keys 0xFFFD and 0xFFFE always take an overflow slot, so many entries can share them.
			// Other keys go there only on a collision.
			if ((key & 0x0000FFFF) >= 0x0000FFFD)
			{
				slot = freeSlots[freeHigh++];
			}
			else
			{
				slot = freeSlots[freeLow--];
			}
		}
		entries[slot].index = slot;
		entries[slot].data = data;
		entries[slot].refCount = 1;
		keys[slot] = key;
		return entries[slot];
	}

	private static short findSlot(int key)
	{
		short i = hashSlot(key);
		// Pack keys 0xFFFE are never found, so each pack stays a separate entry.
		if (key != 0xFFFE)
		{
			// If the ID we're looking for is found at the hashed index, return it.
			if (keys[i] == key)
			{
				return i;
			}
			// A key that collided is found by scanning the overflow slots from the top.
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
		// For example, id 0x0805 hashes to 5 + 2 + 0 = 7, and id 0x30805 hashes to 5 + 2 + 3 = 10.
		return (short)(((id & 0x000003FF) + ((id >> 10) & 0x0000003F) + (id >> 16)) % 400);
	}

	private static Slot2 getEntry(int slot)
	{
		if (slot < 600 && slot >= 0)
		{
			return entries[slot];
		}
		return null;
	}

	// Returns a null value that should be assigned to image reference variables.
	public static final Slot2 releaseEntry(int slot)
	{
		Slot2 entry = entries[slot];
		if (entry.data == null)
			return null;
		// A pack releases all of its elements too.
		if (slot >= 400 && keys[slot] == 0xFFFE)
		{
			int[] elements = (int[])(entry.data);
			int j = elements.length - 1;
			while (j >= 0)
			{
				releaseEntry(elements[j]);
				j--;
			}
		}
		// Free the entry when it is no longer referenced.
		if (--entry.refCount <= 0)
		{
			// The category is read before the key is overwritten, and it picks the stack end the
			// slot came from.
			int category = keys[slot] & 0x0000FFFF;
			keys[slot] = 0xFFFF;
			// Clear.
			entry.data = null;
			entry.index = -1;
			// Hashed slots need no stack: index -1 marks them free for putEntry.
			if (slot >= 400)
			{
				if (category >= 0x0000FFFD)
				{
					// Make the slot available.
					freeSlots[--freeHigh] = (short)slot;
				}
				else
				{
					// Make the slot available.
					freeSlots[++freeLow] = (short)slot;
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
		// Runs for i = 599 down to 0 inclusive.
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
			// freeSlots[0] is 599 and freeSlots[199] is 400.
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
	public static final Slot2 cacheIntArray(int[] ids)
	{
		// The copy keeps the caller's array unchanged when the ids are swapped for slot indices
		// below.
		int[] newArray = new int[ids.length];
		System.arraycopy(ids, 0, newArray, 0, ids.length);
		Slot2 packEntry = putEntry(newArray, 0xFFFE);
		totalLoaded += ids.length;
		// Add these to the "pending" vector.
		pending.addElement(packEntry.data);
		while (pending.size() != 0)
		{
			// Get the next pack.
			int[] pack = (int[])pending.firstElement();
			// Remove the pack from "pending".
			pending.removeElementAt(0);
			pending.ensureCapacity(pending.size() + pack.length);
			for (int i = 0; i < pack.length; i++)
			{
				// Type 126 skips the type check in loadEntry. Each entry is also queued in pool,
				// first in first out, for pollPooled.
				Slot2 entry = loadImageById(pack[i], 126);
				loadCount++;
				pool.addElement(entry);
				// Store the index in the pack instead of the ID.
				pack[i] = entry.index;
			}
		}
		return packEntry;
	}

	public static final Slot2 loadByType(String name, int type)
	{
		DataBuffer stream = new DataBuffer(name);
		Slot2 entry;
		switch (type)
		{
			case 1:
				// Entries from loadByType are anonymous: they are never found again, and each call
				// makes a new one.
				entry = putEntry(Image.createImage(stream.getBuffer(), stream.base, stream.size()), 0xFFFD);
				break;

			case 5:
			case 126:
			case 127:
				entry = putEntry(stream.toByteArray(), 0xFFFD);
				break;

			case 7:
			case 8:
			case 125:
				entry = putEntry(stream, 0xFFFD);
				break;

			default:
				return null;
		}
		return entry;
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
				int imageId = id & 0x0000FFFF, paletteId = id >> 16;
				byte pack = (byte)(imageId >> 10);
				byte index = (byte)(imageId & 0x000003FF);
				// Load the palette data.
				Slot2 paletteEntry = loadEntry((short)paletteId, 6);
				byte[] palette = (byte[])paletteEntry.data;
				DataBuffer stream = openPack(pack, index);
				// Skip the type byte.
				stream.base++;
				stream.seek(0);
				byte[] rawData = stream.copyRemaining(0, 0);
				// Replace the palette.
				System.arraycopy(palette, 0, rawData, 41, palette.length);
				// Create image
				img = Image.createImage(rawData, 0, rawData.length);
				// The palette is needed only to build the image.
				releaseEntry(paletteEntry.index);
				break;
			}
			default:
				break;
		}
		// Otherwise load the image normally.
		if (img == null)
		{
			// For other types the (short) cast drops the high part, so the plain image is loaded.
			return loadEntry((short)id, preferedType);
		}
		// Reuse a cached entry if there is one.
		int slot = findSlot(id);
		Slot2 entry;
		if (slot == -1)
		{
			entry = putEntry(img, id);
		}
		else
		{
			entry = getEntry(slot);
			entry.refCount++;
		}
		return entry;
	}

	// Load an image or other types of data.
	public static final Slot2 loadEntry(short resID, int preferedType)
	{
		// Check if the entry had already been loaded.
		int slot = findSlot(resID);
		Slot2 entry;
		// New entry.
		if (slot == -1)
		{
			short resourceId = resID;
			byte pack = (byte)(resourceId >> 10), index = (byte)(resourceId & 0x3FF);
			int isReference = 0;
			DataBuffer data = openPack(pack, index);
			byte type;
			if (preferedType == 126)
			{
				// Check the type.
				type = data.readByte();
				// Move along.
				data.base++;
				// Type 9 refers to another resource.
				if (type == 9)
				{
					type = data.readByte();
					isReference = 1;
				}
			}
			else
			{
				// Check the type.
				type = data.readByte();
				// Move along.
				data.base++;
				// Type 127 is read as type 5.
				if (type == 127)
				{
					type = 5;
				}
				if (type == 9)
				{
					type = data.readByte();
					isReference = 1;
				}
				// The type should match the type requested.
				if (preferedType != type)
				{
					new Exception((new StringBuffer()).append("Wrong type, id: ").append(resourceId).toString());
					throw GameState.newError();
				}
			}
			// The referenced entry is opened in the same pack, using only the low 10 bits of the
			// id read.
			if (isReference != 0)
			{
				// Read the id of the referenced resource.
				resourceId = data.readShort();
				// Move back to first byte.
				data.base = 0;
				int keyIndex = resourceId & 0x03FF;
				// Open the referenced entry in the same pack.
				data = openPackEntry(data, (short)keyIndex);
				// Skip the type byte.
				data.base++;
				data.seek(0);
			}
			// Build the object from the loaded data.
			Object value;
			switch (type)
			{
				// IMAGE.
				case 1:
					value = Image.createImage(data.getBuffer(), data.position, data.size());
					break;

				// SPRITE.
				case 4:
					value = new Sprite2(data, resourceId);
					break;

				// BYTE ARRAY.
				case 5:
				case 6:
					value = data.toByteArray();
					break;

				// STREAM.
				case 7:
				case 8:
				case 125:
					value = data;
					break;

				// WHOLE BUFFER.
				case 126:
					value = data.getBuffer();
					break;

				default:
					value = null;
					break;
			}
			// The entry is stored under the requested id, not the referenced one, so the next
			// request for resID hits the cache.
			entry = putEntry(value, resID);
		}
		else
		{
			// Reuse the cached entry.
			entry = getEntry(slot);
			entry.refCount++;
			switch (preferedType)
			{
				case 4:
					((Sprite2)entry.data).retainImages();
					break;

				default:
					break;
			}
		}
		return entry;
	}

	public static final Slot2 putOffsetEntry(Object data, short offset)
	{
		// 64512 is 0xFC00, so offset 0 becomes key (short)0xFC00. findEntry must apply the same
		// mapping.
		short key = (short)(offset + 64512);
		// Entry already exist?
		short slot = findSlot(key);
		Slot2 entry;
		if (slot == -1)
		{
			entry = putEntry(data, key);
		}
		else
		{
			entry = getEntry(slot);
			entry.refCount++;
		}
		return entry;
	}

	public static final Slot2 wrapObject(Object value)
	{
		return putEntry(value, 0xFFFD);
	}

	// Returns the entry stored under an offset key, or null.
	public static final Slot2 findEntry(short offset)
	{
		short slot = findSlot((short)(offset + 64512));
		if (slot == -1)
		{
			return null;
		}
		return getEntry(slot);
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
	private static final DataBuffer openPack(byte pack, short entry)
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
			int leastUsed = MAX_PACKS - 1;
			// Ties go to the lower index, and unused slots start at -1, so empty slots fill from 0
			// upward.
			for (slot = leastUsed - 1; slot >= 0; slot--)
			{
				if (packUses[slot] <= packUses[leastUsed])
				{
					leastUsed = slot;
				}
			}
			// Pack 3 opens "3.pak".
			packs[leastUsed] = new DataBuffer((new StringBuffer()).append(pack).append(".pak").toString());
			packIds[leastUsed] = pack;
			packUses[leastUsed] = 1;
			stream = packs[leastUsed];
		}
		return openPackEntry(stream, entry);
	}

	private static DataBuffer openPackEntry(DataBuffer sourceFile, short entry)
	{
		// Read the entry's start and length from the pack's table.
		sourceFile.seek((entry << 2) + 2);
		int startData = sourceFile.readInt(), dataLen = sourceFile.readInt();
		return new DataBuffer(sourceFile.getBuffer(), startData, dataLen);
	}

	public static final Slot2 createImage(int width, int height)
	{
		return putEntry(Image.createImage(width, height), 0xFFFD);
	}

	public static final Slot2 loadImageStream(DataBuffer stream)
	{
		Image image = null;
		int amount = (stream.limit - stream.position);
		try
		{
			image = Image.createImage(stream.buffer, stream.position, amount);
		}
		catch (Exception e)
		{
			// Data that fails to decode yields a blank image, and its bytes are consumed either
			// way.
			image = GraphicsUtil.createBlankImage(1);
		}
		stream.position += amount;
		return putEntry(image, 0xFFFD);
	}
}
