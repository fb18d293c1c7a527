/*
 * Removes orphaned data entries from one project's storage. It reads the project's index schema
 * from its meta index and walks every store entry. For each store marked as branched, it opens a
 * branching layer over the project's raw storage system, asks it to delete unreferenced data and
 * logs the count for that store. It declares priority fully isolated concurrency.
 */
package com.melnevo.service.admin.compaction;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Triggers database cleanup for a single project, removing orphaned data entries from all branched stores.
 */
public class ProjectDatabaseCleanupTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException, ExecutionCanceledException {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();

		IStorageSystem storageSystem = indexLayer.openRawProjectStorageSystem(projectId);

		MetaIndex metaIndex = indexLayer.openMetaIndex(projectId);

		IndexSchema indexSchema = metaIndex.getValue(IndexSchema.class);

		for (String storeName : indexSchema.getEntryNames()) {
			// Checked once per store, so a cancel request stops the loop before the next store is
			// opened; the trigger itself is also handed to removeOrphanedDataEntries.
			verifyNotCanceled();

			SchemaEntry schemaEntry = indexSchema.getEntry(storeName);

			// Only branched stores are cleaned; other stores are skipped without a log line.
			if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
				IBranchingLayer branchingLayer = indexSchema.openBranchingLayer(schemaEntry.createIndexClass(),
						storeName, storageSystem);

				long deletedEntries = branchingLayer.removeOrphanedDataEntries(this);

				LOGGER.info(
						"Removed " + deletedEntries + " data entries from the " + schemaEntry.getIndexClass()
								+ " store.");
			}
		}
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}
}
