package org.solmerio.engine.persistence.store.rocksdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store in a RocksDB database. All keys of the store share a prefix identifying the storage system and store.
 */
/* package */ class RocksDbStore extends StoreBase {

	/** The database. */
	private final RocksDB db;

	/** The prefix of all keys of this store. */
	private final byte[] storePrefix;

	/** The locks shared by all stores of the database. */
	private final ILockProvider lockProvider;

	/** The name of this store within the database, used to scope its locks. */
	private final String qualifiedName;

	/** Constructor. */
	/* package */ RocksDbStore(RocksDB db, byte[] storePrefix, ILockProvider lockProvider, String qualifiedName) {
		this.db = db;
		this.storePrefix = storePrefix;
		this.lockProvider = lockProvider;
		this.qualifiedName = qualifiedName;
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		try {
			return db.get(toDbKey(key));
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		// RocksDB refuses to look up no keys at all
		if (keys.isEmpty()) {
			return new ArrayList<>();
		}
		List<byte[]> dbKeys = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			dbKeys.add(toDbKey(key));
		}
		try {
			return db.multiGetAsList(dbKeys);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		try {
			db.put(toDbKey(key), value);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** Writes all pairs in one atomic batch. */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		try (WriteBatch batch = new WriteBatch(); WriteOptions options = new WriteOptions()) {
			for (int i = 0; i < keysValues.size(); i++) {
				batch.put(toDbKey(keysValues.getFirst(i)), keysValues.getSecond(i));
			}
			db.write(options, batch);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte @NonNull [] key) throws StorageException {
		try {
			db.delete(toDbKey(key));
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** Removes all keys in one atomic batch. */
	@Override
	public void remove(List<byte @NonNull []> keys) throws StorageException {
		try (WriteBatch batch = new WriteBatch(); WriteOptions options = new WriteOptions()) {
			for (byte[] key : keys) {
				batch.delete(toDbKey(key));
			}
			db.write(options, batch);
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
		RocksDbStorageSystem.deleteByPrefix(db, toDbKey(prefix));
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		scan(beginKey, endKey, callback, true);
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		scan(beginKey, endKey, callback, false);
	}

	/**
	 * Calls the callback for all entries in [beginKey, endKey) in key order, reading a consistent snapshot of the
	 * database.
	 */
	private void scan(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback,
			boolean withValues) {
		byte[] dbBegin = toDbKey(beginKey == null ? new byte[0] : beginKey);
		byte[] dbEnd;
		if (endKey == null) {
			dbEnd = StorageUtils.generatePrefixEndKey(storePrefix);
		} else {
			dbEnd = toDbKey(endKey);
		}
		try (ReadOptions options = new ReadOptions(); RocksIterator iterator = db.newIterator(options)) {
			for (iterator.seek(dbBegin); iterator.isValid(); iterator.next()) {
				byte[] dbKey = iterator.key();
				if (dbEnd != null && Arrays.compareUnsigned(dbKey, dbEnd) >= 0) {
					break;
				}
				byte[] key = Arrays.copyOfRange(dbKey, storePrefix.length, dbKey.length);
				byte[] value = null;
				if (withValues) {
					value = iterator.value();
				}
				callback.callback(key, value);
			}
		}
	}

	/**
	 * Returns the key of the database for the given key of this store.
	 *
	 * @throws IllegalStateException
	 *             if the database is closed (a closed RocksDB handle must not be used).
	 */
	private byte[] toDbKey(byte[] key) {
		if (!db.isOwningHandle()) {
			throw new IllegalStateException("The storage of " + qualifiedName + " is closed");
		}
		byte[] dbKey = Arrays.copyOf(storePrefix, storePrefix.length + key.length);
		System.arraycopy(key, 0, dbKey, storePrefix.length, key.length);
		return dbKey;
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String name) {
		return lockProvider.obtainLock(qualifiedName + "/" + name);
	}
}
