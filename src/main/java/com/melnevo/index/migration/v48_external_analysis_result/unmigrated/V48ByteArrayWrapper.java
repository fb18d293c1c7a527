package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Stored form of the byte array wrapper as written up to storage version 48 (the base class of storage keys). It
 * wraps a byte array without copying it; equality and hash code go by the content, and wrappers are ordered
 * lexicographically by their unsigned bytes.
 */
public class V48ByteArrayWrapper implements Serializable, Comparable<V48ByteArrayWrapper> {

	/** serial version UID */
	private static final long serialVersionUID = 1;

	/** The wrapped array. */
	protected final byte[] array;

	/** Constructor. */
	public V48ByteArrayWrapper(byte[] array) {
		this.array = array;
	}

	/** Returns the wrapped bytes (not a copy). */
	public byte[] getBytes() {
		return array;
	}

	@Override
	public int compareTo(V48ByteArrayWrapper other) {
		return Arrays.compareUnsigned(array, other.array);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof V48ByteArrayWrapper other && Arrays.equals(array, other.array);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(array);
	}
}
