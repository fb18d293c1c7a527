package com.melnevo.core.migration.store;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Storage migrator interface allowing to specify a store name. The intended usage is to implement a copying migration
 * (see {@link #migrate(IStore, IStore, IFactory)}), but this is usually enforced by the abstract subclasses.
 */
public non-sealed interface IBatchStorageMigrator extends ISingleStoreMigrator {

	/**
	 * Migrate the data of the store.
	 *
	 * @param input                the input store.
	 * @param output               the output store.
	 * @param tempStoreFactory Factory that can be used to get new temporary stores.
	 * @throws StorageException if there is a problem while reading or writing data.
	 */
	void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory) throws StorageException;

}
