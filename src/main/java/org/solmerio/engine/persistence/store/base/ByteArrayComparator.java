package org.solmerio.engine.persistence.store.base;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Compares byte arrays lexicographically by their unsigned byte values, the key order of all stores.
 */
public final class ByteArrayComparator implements Comparator<byte[]> {

	/** The single instance. */
	public static final ByteArrayComparator INSTANCE = new ByteArrayComparator();

	private ByteArrayComparator() {
		// singleton
	}

	/** {@inheritDoc} */
	@Override
	public int compare(byte[] first, byte[] second) {
		return Arrays.compareUnsigned(first, second);
	}
}
