package org.solmerio.engine.persistence.config;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.rocksdb.RocksDbStorageSystemProvider;

/**
 * The database configuration, read from the server properties:
 * <ul>
 * <li><code>database.type</code>: <code>memory</code> (default) or <code>rocksdb</code></li>
 * <li><code>database.directory</code>: the directory of a disk database (default <code>storage</code>)</li>
 * <li><code>database.cache-size</code>: the cache size of a disk database in MB (default 512)</li>
 * </ul>
 */
public class DatabaseConfiguration {

	/** Property key of the database type. */
	public static final String TYPE_KEY = "database.type";

	/** Property key of the storage directory. */
	public static final String DIRECTORY_KEY = "database.directory";

	/** Property key of the cache size in MB. */
	public static final String CACHE_SIZE_KEY = "database.cache-size";

	/** Default storage directory. */
	private static final String DEFAULT_DIRECTORY = "storage";

	/** Default cache size in MB. */
	private static final int DEFAULT_CACHE_SIZE_MB = 512;

	/** The kinds of database. */
	public enum EDatabaseType {

		/** Data kept in memory only, lost on shutdown. */
		MEMORY(false),

		/** RocksDB database in a local directory. */
		ROCKSDB(true);

		/** Whether the data is kept in a directory on the local disk. */
		private final boolean localDiskBased;

		EDatabaseType(boolean localDiskBased) {
			this.localDiskBased = localDiskBased;
		}

		/** Returns whether the data is kept in a directory on the local disk. */
		public boolean isLocalDiskBased() {
			return localDiskBased;
		}
	}

	private final EDatabaseType databaseType;

	private final File storageDirectory;

	private final int cacheSizeMB;

	/** Constructor. */
	public DatabaseConfiguration(EDatabaseType databaseType, File storageDirectory, int cacheSizeMB) {
		this.databaseType = databaseType;
		this.storageDirectory = storageDirectory;
		this.cacheSizeMB = cacheSizeMB;
	}

	/** Reads the configuration from the given properties; missing keys take their defaults. */
	public static DatabaseConfiguration readFromProperties(Properties properties) throws ConfigurationException {
		String type = properties.getProperty(TYPE_KEY, EDatabaseType.MEMORY.name()).trim();
		EDatabaseType databaseType;
		try {
			databaseType = EDatabaseType.valueOf(type.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("Unknown database type in " + TYPE_KEY + ": " + type, e);
		}

		String cacheSize = properties.getProperty(CACHE_SIZE_KEY, String.valueOf(DEFAULT_CACHE_SIZE_MB)).trim();
		int cacheSizeMB;
		try {
			cacheSizeMB = Integer.parseInt(cacheSize);
		} catch (NumberFormatException e) {
			throw new ConfigurationException("Invalid number in " + CACHE_SIZE_KEY + ": " + cacheSize, e);
		}

		File directory = new File(properties.getProperty(DIRECTORY_KEY, DEFAULT_DIRECTORY).trim());
		return new DatabaseConfiguration(databaseType, directory, cacheSizeMB);
	}

	/**
	 * Creates the provider of the configured database. The parallelism is the number of background threads a disk
	 * database uses for flushes and compactions.
	 */
	public IStorageSystemProvider createStorageSystemProvider(int parallelism) throws StorageException {
		return switch (databaseType) {
			case MEMORY -> new InMemoryStorageSystemProvider();
			case ROCKSDB -> new RocksDbStorageSystemProvider(storageDirectory, cacheSizeMB, parallelism);
		};
	}

	/** @see #databaseType */
	public EDatabaseType getDatabaseType() {
		return databaseType;
	}

	/** Returns the storage directory of a disk database. */
	public File getStorageDirectory() {
		return storageDirectory;
	}

	/** Returns the cache size of a disk database in MB. */
	public int getCacheSizeMB() {
		return cacheSizeMB;
	}
}
