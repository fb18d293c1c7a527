package org.solmerio.engine.persistence.index.collections;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generates ids that are unique across restarts and, for distributed stores, across nodes: the last id is kept in the
 * store and incremented under the store lock of the generator.
 */
public class DurableIdGenerator {

	/** The store holding the last id. */
	private final IStore store;

	/** The name of the generator, used as store key and lock name. */
	private final String name;

	/** Constructor. */
	public DurableIdGenerator(IStore store, String name) {
		this.store = store;
		this.name = name;
	}

	/** Returns the next id; the first id is 0. */
	public long getNextId() throws StorageException {
		byte[] key = StringUtils.stringToBytes(name);
		Lock lock = store.obtainLock(name);
		lock.lock();
		try {
			byte[] lastId = store.get(key);
			long nextId = lastId == null ? 0 : ISerializer.forLong().deserialize(lastId) + 1;
			store.put(key, ISerializer.forLong().serialize(nextId));
			return nextId;
		} finally {
			lock.unlock();
		}
	}
}
