package org.solmerio.engine.persistence.store.util;

import java.util.Arrays;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A key of a store, comparable by its bytes. Keys created from strings are stored as UTF-8.
 */
public final class StorageKey {

	/** The bytes of the key. */
	private final byte[] key;

	/** Constructor. */
	public StorageKey(byte[] key) {
		this.key = key;
	}

	/** Creates the key from the UTF-8 bytes of the given string. */
	public StorageKey(String key) {
		this(StringUtils.stringToBytes(key));
	}

	/** Returns the bytes of the key. */
	public byte[] getKey() {
		return key;
	}

	/** Returns the key decoded as UTF-8. */
	public String getAsString() {
		return StringUtils.bytesToString(key);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof StorageKey storageKey && Arrays.equals(key, storageKey.key);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Arrays.hashCode(key);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getAsString();
	}
}
