package org.solmerio.engine.persistence.store.util;

import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * The abbreviation of a string by an {@link IStorageAbbreviator}: a number stored as 4 bytes (big-endian).
 */
public final class StorageAbbreviation {

	/** Number of bytes of {@link #toByteArray()}. */
	public static final int BYTE_LENGTH = Integer.BYTES;

	/** The number of the abbreviation. */
	private final int id;

	private StorageAbbreviation(int id) {
		this.id = id;
	}

	/** Returns the abbreviation with the given number. */
	public static StorageAbbreviation of(int id) {
		return new StorageAbbreviation(id);
	}

	/** Reads the abbreviation from the 4 bytes at the given offset. */
	public static StorageAbbreviation readFrom(byte[] bytes, int offset) {
		return of(ByteArrayUtils.getIntFromByteArray(bytes, offset));
	}

	/** Returns the number of the abbreviation. */
	public int getId() {
		return id;
	}

	/** Returns the 4 bytes of the abbreviation. */
	public byte[] toByteArray() {
		return ByteArrayUtils.intToByteArray(id);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof StorageAbbreviation abbreviation && abbreviation.id == id;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return id;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "#" + id;
	}
}
