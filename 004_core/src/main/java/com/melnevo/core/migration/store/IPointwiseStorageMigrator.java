package com.melnevo.core.migration.store;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Storage migrator that operates in a key-value pair scheme.
 */
public non-sealed interface IPointwiseStorageMigrator extends ISingleStoreMigrator {

	/**
	 * Migrate the stored value for a key to new key-value pairs.
	 *
	 * @throws StorageException         if there is a problem while reading or writing data.
	 */
	PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException;

}
