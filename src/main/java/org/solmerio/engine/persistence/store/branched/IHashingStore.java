package org.solmerio.engine.persistence.store.branched;

import com.google.common.hash.HashCode;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A store that can tell the hash of a stored value without the caller reading and hashing the value, e.g. to find out
 * whether a write changes anything. {@link #getHash(byte[])} of a key equals {@link #calculateHash(byte[])} of its
 * value.
 */
public interface IHashingStore extends IStore {

	/** The hash of a missing value. */
	HashCode NULL = HashCode.fromInt(-1);

	/** Returns the hash of the value stored for the key, or {@link #NULL} if there is none. */
	HashCode getHash(byte[] key) throws StorageException;

	/** Returns the hashes of the values stored for the keys, in the order of the keys. */
	List<HashCode> getHash(List<byte[]> keys) throws StorageException;

	/** Returns the hash the given value has when stored; {@link #NULL} for <code>null</code>. */
	HashCode calculateHash(byte @Nullable [] value);
}
