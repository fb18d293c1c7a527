package org.solmerio.engine.persistence.store.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.rocksdb.RocksDbStorageSystemProvider;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Creates temporary stores in a storage system, named after a base name and a running number, and removes them again.
 */
public class StoreFactory implements IFactory<IStore, StorageException> {

	/** Name of the storage system holding the stores of a temporary factory. */
	private static final String TEMPORARY_STORAGE_SYSTEM_NAME = "temporary";

	/** Cache size of a temporary disk database in MB. */
	private static final int TEMPORARY_CACHE_SIZE_MB = 64;

	/** The base name of the created stores. */
	private final String baseName;

	/** The storage system holding the stores. */
	private final IStorageSystem storageSystem;

	/** The number of the next store. */
	private final AtomicInteger nextNumber = new AtomicInteger();

	/** The names of the created stores that were not removed yet, by store. */
	private final Map<IStore, String> createdStores = new ConcurrentHashMap<>();

	/** Constructor. */
	public StoreFactory(String baseName, IStorageSystem storageSystem) {
		this.baseName = baseName;
		this.storageSystem = storageSystem;
	}

	/** Creates a new empty store. */
	@Override
	public IStore create() throws StorageException {
		String name = baseName + "-tmp-" + nextNumber.getAndIncrement();
		storageSystem.removeStore(name);
		IStore store = storageSystem.openStore(name);
		createdStores.put(store, name);
		return store;
	}

	/** Same as {@link #create()}. */
	public IStore createNewStore() throws StorageException {
		return create();
	}

	/** Removes a store created by this factory with all its data. */
	public void removeStore(IStore store) throws StorageException {
		String name = createdStores.remove(store);
		if (name != null) {
			storageSystem.removeStore(name);
		}
	}

	/** Removes all stores created by this factory that were not removed yet. */
	public void removeAllStores() throws StorageException {
		for (IStore store : new ArrayList<>(createdStores.keySet())) {
			removeStore(store);
		}
	}

	/** Creates an empty directory with the given name in the parent directory, replacing an existing one. */
	public static File createTemporaryStorageDirectory(File parentDirectory, String name) throws IOException {
		File directory = new File(parentDirectory, name);
		FileUtils.deleteDirectory(directory);
		Files.createDirectories(directory.toPath());
		return directory;
	}

	/**
	 * Runs the action with a factory of stores in a temporary database in the given directory, of the configured type
	 * (for a database type that keeps no data on disk, in memory). Afterwards the database is closed and the
	 * directory deleted.
	 */
	public static <E extends Exception> void runWithTemporaryOnDiskStoreFactory(
			ConsumerWithException<StoreFactory, E> action, File directory, DatabaseConfiguration configuration)
			throws E, StorageException {
		IStorageSystemProvider provider;
		if (configuration.getDatabaseType().isLocalDiskBased()) {
			provider = new RocksDbStorageSystemProvider(directory, TEMPORARY_CACHE_SIZE_MB, 1);
		} else {
			provider = new InMemoryStorageSystemProvider();
		}
		List<Exception> cleanupFailures = new ArrayList<>();
		try {
			action.accept(new StoreFactory(TEMPORARY_STORAGE_SYSTEM_NAME,
					provider.openStorageSystem(TEMPORARY_STORAGE_SYSTEM_NAME)));
		} finally {
			try {
				provider.close();
			} finally {
				try {
					FileUtils.deleteDirectory(directory);
				} catch (IOException e) {
					cleanupFailures.add(e);
				}
			}
		}
		if (!cleanupFailures.isEmpty()) {
			throw new StorageException("Could not delete temporary directory " + directory, cleanupFailures.get(0));
		}
	}
}
