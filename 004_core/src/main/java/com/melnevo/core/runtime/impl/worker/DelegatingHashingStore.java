package com.melnevo.core.runtime.impl.worker;

import com.google.common.hash.HashCode;

import java.util.List;

import net.jpountz.xxhash.XXHash64;
import net.jpountz.xxhash.XXHashFactory;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.branched.IHashingStore;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Takes a given store and adds support for the {@link IHashingStore} interface using xxHash64 to hash the
 * values. Note that you can also provide an existing {@link IHashingStore} to this decorator effectively overriding
 * the used hash function with the new one
 */
public class DelegatingHashingStore extends DelegatingStore implements IHashingStore {

	/**
	 * Shared by all instances; the store hashes values itself, so any hash from a wrapped
	 * IHashingStore is bypassed.
	 */
	private static final XXHash64 HASHER = XXHashFactory.fastestInstance().hash64();

	public DelegatingHashingStore(IStore delegate) {
		super(delegate);
	}

	@Override
	public HashCode getHash(byte[] key) throws StorageException {
		// A missing key yields a null value, which calculateHash maps to NULL instead of failing.
		return calculateHash(get(key));
	}

	@Override
	public List<HashCode> getHash(List<byte[]> keys) throws StorageException {
		// Hashes come back in the same order as the given keys, one per key.
		return CollectionUtils.map(get(keys), this::calculateHash);
	}

	@Override
	public HashCode calculateHash(byte[] value) {
		if (value == null) {
			return NULL;
		}

		// Seed 0 is fixed, so the same bytes always give the same hash across calls and instances.
		return HashCode.fromLong(HASHER.hash(value, 0, value.length, 0));
	}
}
