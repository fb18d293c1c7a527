package org.solmerio.engine.persistence.store.rocksdb;

import java.nio.charset.StandardCharsets;

import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Storage system in a RocksDB database shared with other storage systems. Keys are stored as the UTF-8 name of the
 * storage system, a zero byte, the name of the store, a zero byte and the key within the store, so the database
 * order of the keys of one store is their unsigned byte order.
 */
public class RocksDbStorageSystem implements IStorageSystem {

	/** The separator after the storage system name and the store name. */
	private static final byte[] SEPARATOR = {0};

	/** The database. */
	private final RocksDB db;

	/** The name of this storage system. */
	private final String name;

	/** The locks shared by all stores of the database. */
	private final ILockProvider lockProvider;

	/** Constructor. */
	/* package */ RocksDbStorageSystem(RocksDB db, String name, ILockProvider lockProvider) {
		this.db = db;
		this.name = name;
		this.lockProvider = lockProvider;
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String storeName) {
		return new RocksDbStore(db, storePrefix(storeName), lockProvider, name + "/" + storeName);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) throws StorageException {
		deleteByPrefix(db, storePrefix(storeName));
	}

	private byte[] storePrefix(String storeName) {
		return ByteArrayUtils.concat(storageSystemPrefix(name), storeName.getBytes(StandardCharsets.UTF_8),
				SEPARATOR);
	}

	/** Returns the prefix of all keys of the storage system with the given name. */
	/* package */ static byte[] storageSystemPrefix(String storageSystemName) {
		return ByteArrayUtils.concat(storageSystemName.getBytes(StandardCharsets.UTF_8), SEPARATOR);
	}

	/**
	 * Deletes all keys of the database starting with the given prefix. The prefix starts with a storage system prefix
	 * ending in a zero byte, so its end key always exists.
	 */
	/* package */ static void deleteByPrefix(RocksDB db, byte[] prefix) throws StorageException {
		try {
			db.deleteRange(prefix, StorageUtils.generatePrefixEndKey(prefix));
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}
}
