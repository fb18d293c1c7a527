package com.melnevo.core.runtime.impl.rollback;

import java.util.Iterator;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.rollback.ICommitRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helper class for store rollback operations. */
public final class StoreRollbackUtils {

	/**
	 * In the given schema-aware storage system, perform a rollback for all
	 * registered stores in the schema that are not labeled with
	 * {@link EStorageOption#NO_ROLLBACK} or {@link EStorageOption#VIRTUAL}.
	 */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, RollbackData rollbackData,
			UUID rollbackId) throws StorageException {
		IndexSchema schema = storageSystem.getSchema();
		Iterator<String> iterator = schema.getEntryNames().iterator();
		while (iterator.hasNext()) {
			String name = iterator.next();
			SchemaEntry schemaEntry = schema.getEntry(name);
			// Stores marked NO_ROLLBACK or VIRTUAL are skipped silently, so only the remaining
			// entries need a rollback strategy.
			if (schemaEntry.usesOption(EStorageOption.NO_ROLLBACK) || schemaEntry.usesOption(EStorageOption.VIRTUAL)) {
				continue;
			}
			// Any store left after the filter that fits none of the three strategies makes the
			// overload throw, which stops the loop; stores earlier in the iteration order stay
			// rolled back.
			performRollback(storageSystem, name, schema, rollbackData, rollbackId);
		}
	}

	/**
	 * Performs a rollback to a given {@link RollbackData} for a given
	 * <i>indexName</i> using the specified <i>schema</i>.
	 * <p>
	 * This can take three forms:
	 * <ul>
	 * <li>Branched stores are rolled back via their branching layer using the
	 * timestamps,
	 * <li>a {@link IBranchTimestampRollbackableIndex} uses the timestamps for
	 * rollback,
	 * <li>or the index must support the {@link ICommitRollbackableIndex}
	 * interface, in which case the commit objects are used.
	 * </ul>
	 */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, String indexName, IndexSchema schema,
			RollbackData rollbackData, UUID rollbackId) throws StorageException {
		SchemaEntry schemaEntry = schema.getEntry(indexName);
		Class<? extends IStorageIndex> indexClass = schemaEntry.createIndexClass();
		// The BRANCHED option is checked before the interface tests, so a branched store always
		// goes through its branching layer even if its index class also implements one of the
		// rollbackable interfaces.
		if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
			// The store is opened directly rather than as an index because the branching layer
			// works on the raw store.
			IStore store = schema.openStoreChecked(indexClass, indexName, storageSystem, true, null, null, null);
			IBranchingLayer branchingLayer = IBranchingLayer.create(store, schemaEntry);
			branchingLayer.performRollback(rollbackData.getTimestampByBranch());
		} else if (IBranchTimestampRollbackableIndex.class.isAssignableFrom(indexClass)) {
			IBranchTimestampRollbackableIndex rbIndex = (IBranchTimestampRollbackableIndex) storageSystem
					.openIndex(indexClass, indexName);
			rbIndex.performRollback(rollbackData.getTimestampByBranch(), rollbackId);
		} else if (ICommitRollbackableIndex.class.isAssignableFrom(indexClass)) {
			ICommitRollbackableIndex commitRollbackable = (ICommitRollbackableIndex) storageSystem
					.openIndex(indexClass, indexName);
			commitRollbackable.performRollback(rollbackData.getCommits(), rollbackId);
		} else {
			// This is the only failure path for an entry that is neither branched nor implements a
			// rollbackable interface.
			throw new StorageException("Don't know how to perform rollback for store " + indexName);
		}
	}

	/**
	 * Static helpers only; instantiation always throws.
	 */
	private StoreRollbackUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
