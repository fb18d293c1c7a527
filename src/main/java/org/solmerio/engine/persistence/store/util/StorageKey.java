package org.solmerio.engine.persistence.store.util;

import java.io.Serial;

import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A key of a store, compared by its bytes and ordered like in the stores, by their unsigned byte values. Keys created
 * from strings are stored as UTF-8.
 */
public final class StorageKey extends ByteArrayWrapper {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public StorageKey(byte[] key) {
		super(key);
	}

	/** Creates the key from the UTF-8 bytes of the given string. */
	public StorageKey(String key) {
		this(StringUtils.stringToBytes(key));
	}

	/** Returns the bytes of the key, like {@link #getBytes()}. */
	public byte[] getKey() {
		return getBytes();
	}

	/** Returns the key decoded as UTF-8. */
	public String getAsString() {
		return StringUtils.bytesToString(getBytes());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getAsString();
	}
}
