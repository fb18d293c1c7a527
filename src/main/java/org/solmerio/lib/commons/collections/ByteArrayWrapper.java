package org.solmerio.lib.commons.collections;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wraps a byte array so it can be used in hash-based collections: equality and hash code are based on the contents.
 * The array must not be changed while wrapped. Wrappers are ordered lexicographically by their unsigned bytes.
 */
public class ByteArrayWrapper implements Comparable<ByteArrayWrapper>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The wrapped bytes. */
	private final byte[] bytes;

	/** Constructor. */
	public ByteArrayWrapper(byte[] bytes) {
		this.bytes = bytes;
	}

	/** Returns the wrapped bytes (not a copy). */
	public byte[] getBytes() {
		return bytes;
	}

	/** Returns the number of bytes. */
	public int getLength() {
		return bytes.length;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(ByteArrayWrapper other) {
		return Arrays.compareUnsigned(bytes, other.bytes);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof ByteArrayWrapper other && Arrays.equals(bytes, other.bytes);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	/**
	 * Returns the bytes as a lower-case hexadecimal string ({@link StringUtils#encodeAsHex(byte[])}), e.g. the hex id
	 * of a wrapped binary finding id.
	 */
	@Override
	public String toString() {
		return StringUtils.encodeAsHex(bytes);
	}
}
