package org.solmerio.engine.persistence.store.rocksdb;

import java.io.File;
import java.util.Optional;

import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.LRUCache;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * Provider of {@link RocksDbStorageSystem}s, all kept in one RocksDB database in a directory on the local disk.
 */
public class RocksDbStorageSystemProvider implements IStorageSystemProvider, ICompactionCapability {

	/** The block cache of the database. */
	private final LRUCache cache;

	/** The options the database was opened with. */
	private final Options options;

	/** The database. */
	private final RocksDB db;

	/** The locks of all stores. */
	private final LocalLockProvider lockProvider = new LocalLockProvider();

	/**
	 * Opens (or creates) the database in the given directory, with a block cache of the given size and the given
	 * number of background threads for flushes and compactions.
	 */
	public RocksDbStorageSystemProvider(File directory, int cacheSizeMB, int parallelism) throws StorageException {
		RocksDB.loadLibrary();
		cache = new LRUCache(cacheSizeMB * 1024L * 1024L);
		options = new Options().setCreateIfMissing(true).setIncreaseParallelism(Math.max(1, parallelism))
				.setTableFormatConfig(new BlockBasedTableConfig().setBlockCache(cache));
		try {
			directory.mkdirs();
			db = RocksDB.open(options, directory.getAbsolutePath());
		} catch (RocksDBException e) {
			options.close();
			cache.close();
			throw new StorageException("Could not open database in " + directory, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) {
		return new RocksDbStorageSystem(db, storageSystemName, lockProvider);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStorageSystem(String storageSystemName) throws StorageException {
		RocksDbStorageSystem.deleteByPrefix(db, RocksDbStorageSystem.storageSystemPrefix(storageSystemName));
	}

	/** Flushes and closes the database. */
	@Override
	public void close() throws StorageException {
		try {
			db.closeE();
		} catch (RocksDBException e) {
			throw new StorageException(e);
		} finally {
			options.close();
			cache.close();
		}
	}

	/** Supports {@link ICompactionCapability}. */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		if (capability.isInstance(this)) {
			return Optional.of(capability.cast(this));
		}
		return Optional.empty();
	}

	/** {@inheritDoc} */
	@Override
	public void runFullCompaction() throws StorageException {
		try {
			db.compactRange();
		} catch (RocksDBException e) {
			throw new StorageException(e);
		}
	}
}
