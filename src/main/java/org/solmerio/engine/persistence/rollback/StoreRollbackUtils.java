package org.solmerio.engine.persistence.rollback;

import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for rolling back the stores of a storage system to the given timestamps of branches. Branched and
 * historized stores are rolled back by their branching layer; other stores whose index is an
 * {@link IRollbackableIndex} roll back their data themselves.
 */
public class StoreRollbackUtils {

	private StoreRollbackUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Rolls back all stores of the project storage system that are not marked with {@link EStorageOption#NO_ROLLBACK}
	 * to the given timestamps of the branches.
	 */
	public static void performRollback(ProjectStorageSystem projectStorageSystem, Map<String, Long> timestampByBranch,
			@Nullable UUID rollbackId) throws StorageException {
		IndexSchema schema = projectStorageSystem.getSchema();
		for (String storeName : schema.getEntryNames()) {
			if (!schema.isStoreUsingOption(storeName, EStorageOption.NO_ROLLBACK)) {
				performRollback(projectStorageSystem, storeName, schema, timestampByBranch, rollbackId);
			}
		}
	}

	/**
	 * Rolls back the named store of the storage system to the given timestamps of the branches. The options and the
	 * index class of the store are taken from its entry in the given schema. A store that is neither branched nor
	 * historized and whose index is no {@link IRollbackableIndex} is left unchanged.
	 */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, String storeName, IndexSchema schema,
			Map<String, Long> timestampByBranch, @Nullable UUID rollbackId) throws StorageException {
		SchemaEntry<?> entry = schema.getEntry(storeName);
		if (entry == null) {
			throw new StorageException("No store " + storeName + " in the schema");
		}
		if (entry.isHistorized()) {
			IBranchingLayer branchingLayer = IBranchingLayer.create(IndexSchema.applyStoreOptions(entry,
					storageSystem.openStore(storeName), true, null, storageSystem, null), entry);
			branchingLayer.performRollback(timestampByBranch);
			return;
		}
		Class<? extends IStorageIndex> indexClass = entry.createIndexClass();
		if (IRollbackableIndex.class.isAssignableFrom(indexClass)) {
			IRollbackableIndex index = (IRollbackableIndex) storageSystem.openIndex(indexClass, storeName);
			index.performRollback(timestampByBranch, rollbackId);
		}
	}
}
