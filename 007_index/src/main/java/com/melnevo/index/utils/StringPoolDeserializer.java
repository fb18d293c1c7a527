package com.melnevo.index.utils;

import com.melnevo.commons.utils.StringPool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Restores an abbreviated string pool before then deserializing and restoring the remaining data.
 * <p>
 * Instances of subclasses of {@link StringPoolSerializer} wrote this data in the same order that this deserializer
 * reads it.
 */
public abstract class StringPoolDeserializer {
	/** This list is used to retrieve full strings from their respective abbreviations. */
	private final List<String> stringPool = new ArrayList<>();

	/**
	 * Deserialize and restore the given data.
	 */
	public void deserialize(byte[] data) {
		// Pool first, then data; this order must match StringPoolSerializer.serialize.
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(data))) {
			deserializeStringPool(din);
			deserializeData(din);
		} catch (IOException e) {
			// A ByteArrayInputStream does no real I/O, so this only marks a should-not-happen
			// case; truncated data shows up as EOFException wrapped here.
			throw new AssertionError("Working in memory should not allow this!", e);
		}
	}

	/** Reads the entire string pool. */
	private void deserializeStringPool(DataInputStream din) throws IOException {
		int stringPoolSize = din.readInt();
		for (int i = 0; i < stringPoolSize; i++) {
			// Interning shares equal strings with the rest of the process.
			stringPool.add(StringPool.intern(din.readUTF()));
		}
	}

	/** Subclasses should restore the serialized data from the {@link DataInputStream}. */
	protected abstract void deserializeData(DataInputStream din) throws IOException;

	/** Reconstruct a string from its abbreviation. */
	protected String readString(DataInputStream din) throws IOException {
		int index = din.readInt();
		// -1 matches the serializer's NULL_MARKER.
		if (index == -1) {
			return null;
		}
		// An index beyond the pool throws IndexOutOfBoundsException.
		return stringPool.get(index);
	}

}
