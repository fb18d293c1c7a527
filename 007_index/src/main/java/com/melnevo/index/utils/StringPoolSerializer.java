package com.melnevo.index.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** A serializer that abbreviates strings. */
public abstract class StringPoolSerializer {

	/**
	 * Never a valid pool index, since indexes start at 0.
	 */
	static final int NULL_MARKER = -1;

	/** This list is used to retrieve full strings from their respective abbreviations. */
	private final List<String> stringPool = new ArrayList<>();

	/** Stores the abbreviation index of a string so the string does not have to be stored multiple times. */
	private final Map<String, Integer> stringPoolIndex = new HashMap<>();

	/** Add a string to the abbreviation pool. Does nothing if the string is null or already in the pool. */
	public void addString(String string) {
		// The first insertion fixes the index; repeated strings keep their original slot.
		if (string != null && !stringPoolIndex.containsKey(string)) {
			stringPoolIndex.put(string, stringPool.size());
			stringPool.add(string);
		}
	}

	/**
	 * Serializes the given data by first writing the abbreviated string pool, and then calling
	 * {@link #serializeData(DataOutputStream)} to serialize the actual data.
	 */
	public byte[] serialize() {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 DataOutputStream dos = new DataOutputStream(baos)) {
			serializeStringPool(dos);
			// Data is written after the pool, so all strings must be added before serialize is
			// called.
			serializeData(dos);
			// Flushes buffered bytes into baos before they are read out.
			dos.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new AssertionError("Working in memory should not allow this!", e);
		}
	}

	/** Subclasses should serialize the data to store into the given {@link DataOutputStream}. */
	protected abstract void serializeData(DataOutputStream dos) throws IOException;

	/** Reduces the given string to a reference to the short form. */
	protected void writeString(String string, DataOutputStream dos) throws IOException {
		if (string == null) {
			dos.writeInt(NULL_MARKER);
			return;
		}
		Integer index = stringPoolIndex.get(string);
		// Writing a string that is not in the pool fails here rather than producing an index the
		// reader cannot resolve.
		CCSMAssert.isNotNull(index, "String must be inserted to the pool before-hand!");
		dos.writeInt(index);
	}

	/** Writes the entire string pool. */
	private void serializeStringPool(DataOutputStream dos) throws IOException {
		dos.writeInt(stringPool.size());
		for (String string : stringPool) {
			dos.writeUTF(string);
		}
	}

}
