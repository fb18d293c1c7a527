package com.melnevo.core.runtime.impl.project;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Privileged trigger that triggers reanalysis for one project.
 */
public class ReanalyzeProjectTrigger extends PrivilegedTriggerBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Prefix for temporary storage partition name */
	public static final String TEMPORARY_STORAGE_PREFIX = "re_analyze_temp_partition_";

	/**
	 * Prefix for lock which is used when deleting/reloading the project's
	 * storage.
	 */
	public static final String PROJECT_STORE_LOCK_PREFIX = "re_analyze_project_store_";

	/** Prefix for lock which is used when using the temporary store. */
	public static final String TEMPORARY_STORE_LOCK_PREFIX = "re_analyze_temp_store_";

	/** Stores that are kept during reanalysis in addition to the backup stores. */
	private static final UnmodifiableSet<String> STORES_TO_KEEP_AFTER_REANALYSIS = CollectionUtils.asUnmodifiable(
			CollectionUtils.asHashSet("_meta", "string-abbreviation",
							"project-critical-event-worker-log",
							"project-critical-event-log"));

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		IStorageSystemProvider rawStorageSystemProvider = indexLayer.getRawStorageSystemProvider();
		// The id string serves both as the partition name and as the key of the cache provider.
		String projectName = jobDescriptor.getInternalProjectId().toString();
		IStorageSystem partition = rawStorageSystemProvider.openStorageSystem(projectName);

		// The schema is read before any store is removed and is reused afterwards to find backup
		// stores and to roll them back.
		IndexSchema schema = IndexSchema.load(partition, IndexSchemaCache.UNCACHED_ACCESS);

		DeleteProjectTrigger.markProjectAsInvalid(jobDescriptor.getInternalProjectId(), messageBroker);

		Optional<RemovalCostCapability> removalCostCapability = rawStorageSystemProvider
				.getCapability(RemovalCostCapability.class);
		// Deleting single stores is used only when the storage reports that store removal is
		// cheap; otherwise the whole partition is rebuilt.
		if (removalCostCapability.isPresent() && removalCostCapability.get().storeRemovalCheap()) {
			reanalyzeUsingStoreDelete(partition, schema);
			rollbackRollbackableStoresInBackupAndInvalidateCaches(partition, schema);
		} else {
			// If the partition rebuild fails, the meta store is put back from the temporary
			// partition before the error is rethrown.
			try {
				reanalyzeUsingPartitionDelete(rawStorageSystemProvider, partition, schema);
			} catch (Throwable t) {
				// restore the meta index from the temporary partition
				restoreMetaIndex(rawStorageSystemProvider);
				throw t;
			} finally {
				// roll back the backup stores and invalidate caches so the changed stores are read
				rollbackRollbackableStoresInBackupAndInvalidateCaches(
						rawStorageSystemProvider.openStorageSystem(projectName), schema);
			}
		}
	}

	/**
	 * Rollback all rollbackable stores of this project to the state saved in these stores' backup and invalidate
	 * the project's caches.
	 */
	private void rollbackRollbackableStoresInBackupAndInvalidateCaches(IStorageSystem partition, IndexSchema schema)
			throws StorageException {
		StorageCacheProvider.StorageSystemCacheProvider cacheProvider = indexLayer.getStorageCacheProvider()
				.getCacheProvider(jobDescriptor.getInternalProjectId().toString());
		SchemaAwareStorageSystem storageSystem = new SchemaAwareStorageSystem(partition, schema, cacheProvider);
		for (String storeName : schema.getEntryNames()) {
			if (schema.isStoreUsingOption(storeName, EStorageOption.BACKUP)
					&& !schema.isStoreUsingOption(storeName, EStorageOption.NO_ROLLBACK)) {
				// Each backup store without NO_ROLLBACK is rolled back to the job's rollback id,
				// so reanalysis restarts from that state.
				StoreRollbackUtils.performRollback(storageSystem, storeName, schema,
						Collections.emptyMap(), jobDescriptor.getRollbackId());
			}
		}
		// Invalidated last so readers see the rolled-back contents and not cached values.
		cacheProvider.invalidateCaches();
	}

	/**
	 * Removes all stores that are neither backup stores nor kept stores, using
	 * the native store delete operation.
	 */
	private static void reanalyzeUsingStoreDelete(IStorageSystem partition, IndexSchema schema)
			throws StorageException {
		for (String storeName : schema.getEntryNames()) {
			// Backup stores and the kept stores such as "_meta" survive; everything else is
			// removed so it is rebuilt by the reanalysis.
			if (!isBackupedOrMetaStore(storeName, schema)) {
				partition.removeStore(storeName);
			}
		}
	}

	/** Copies the meta store from the temporary partition back to the project partition. */
	private void restoreMetaIndex(IStorageSystemProvider rawStorageSystemProvider) {
		// Failures are only logged so the original error in execute is the one thrown.
		try {
			IStorageSystem partition = rawStorageSystemProvider
					.openStorageSystem(jobDescriptor.getInternalProjectId().toString());
			IStorageSystem tmpPartition = rawStorageSystemProvider.openStorageSystem(getTempPartitionName());
			StorageUtils.copyStore(tmpPartition.openStore("_meta"),
					partition.openStore("_meta"));
		} catch (StorageException e) {
			LOGGER.error("Could not restore meta index: " + e.getMessage(), e);
		}
	}

	/**
	 * Copies the kept stores to a temporary partition, removes the project
	 * partition and copies the kept stores back.
	 */
	private void reanalyzeUsingPartitionDelete(IStorageSystemProvider rawStorageSystemProvider,
			IStorageSystem partition, IndexSchema schema) throws StorageException {
		List<String> backupedStoreNames = new ArrayList<>();
		// The temporary partition lock is keyed per project, so reanalyses of different projects
		// do not block each other.
		Lock tempPartitionLock = lockProvider
				.obtainLock(TEMPORARY_STORE_LOCK_PREFIX + jobDescriptor.getInternalProjectId());
		tempPartitionLock.lock();
		IStorageSystem tmpPartition;
		try {
			tmpPartition = rawStorageSystemProvider.openStorageSystem(getTempPartitionName());
			for (String storeName : schema.getEntryNames()) {
				if (isBackupedOrMetaStore(storeName, schema)) {
					// Stores are copied while holding the temporary partition lock;
					// backupedStoreNames records exactly what must be copied back.
					StorageUtils.copyStore(partition.openStore(storeName), tmpPartition.openStore(storeName));
					backupedStoreNames.add(storeName);
				}
			}
		} finally {
			tempPartitionLock.unlock();
		}

		overwriteProjectStorageWithTmpPartition(rawStorageSystemProvider, tmpPartition, backupedStoreNames,
				tempPartitionLock);
	}

	/**
	 * Returns <code>true</code> if the given store is one of the stores to keep
	 * or uses the backup option and <code>false</code> otherwise.
	 */
	private static boolean isBackupedOrMetaStore(String storeName, IndexSchema schema) {
		return STORES_TO_KEEP_AFTER_REANALYSIS.contains(storeName)
				||
				schema.isStoreUsingOption(storeName, EStorageOption.BACKUP);
	}

	/** Returns the name of the tmp-partition */
	private String getTempPartitionName() {
		// For example, a project with id "p1" uses the partition "re_analyze_temp_partition_p1".
		return TEMPORARY_STORAGE_PREFIX + jobDescriptor.getInternalProjectId();
	}

	/** Overwrite the current project storage system with a temporary partition */
	private void overwriteProjectStorageWithTmpPartition(IStorageSystemProvider rawStorageSystemProvider,
			IStorageSystem tmpPartition, List<String> backupedStoreNames, Lock tempPartitionLock) throws StorageException {
		Lock projectPartitionLock = lockProvider
				.obtainLock(PROJECT_STORE_LOCK_PREFIX + jobDescriptor.getInternalProjectId());
		projectPartitionLock.lock();
		try {
			// The project partition is dropped entirely and recreated empty, then only the saved
			// stores are copied back, all under the project store lock.
			rawStorageSystemProvider.removeStorageSystem(jobDescriptor.getInternalProjectId().toString());
			IStorageSystem partition = rawStorageSystemProvider
					.openStorageSystem(jobDescriptor.getInternalProjectId().toString());
			for (String storeName : backupedStoreNames) {
				StorageUtils.copyStore(tmpPartition.openStore(storeName), partition.openStore(storeName));
			}
		} finally {
			projectPartitionLock.unlock();
		}

		// The temporary partition is removed only after the copy back has finished; if the copy
		// fails it stays so "_meta" can be restored from it.
		tempPartitionLock.lock();
		try {
			rawStorageSystemProvider.removeStorageSystem(getTempPartitionName());
		} finally {
			tempPartitionLock.unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		return -2;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldRescheduleOnError() {
		// A failed reanalysis is scheduled again rather than dropped.
		return true;
	}
}
