/*
 * Copies each backup-option store of the job's project into the project named by the job
 * parameter, then resumes that target project and clears its copying flag in the global project
 * index. Both schemas are read straight from the raw partitions. A store is copied only if the
 * target schema has an entry of the same name; otherwise a warning is logged and the store is
 * skipped. The resume and flag update run only after the loop ends, so a failed copy leaves them
 * undone.
 */
package com.melnevo.core.runtime.impl.project;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Privileged trigger to copy the backed up data of one project to another.
 */
public class CopyProjectDataTrigger extends PrivilegedTriggerBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public void execute() throws SolmeRioException {
		InternalProjectId fromProjectId = jobDescriptor.getInternalProjectId();
		// The job's own project is the source; the string parameter is parsed as the target
		// project id.
		InternalProjectId toProjectId = new InternalProjectId(jobDescriptor.getParameter());

		IStorageSystemProvider rawStorageSystemProvider = indexLayer.getRawStorageSystemProvider();
		IStorageSystem fromProjectPartition = rawStorageSystemProvider
				.openStorageSystem(fromProjectId.toString());
		IStorageSystem toProjectPartition = rawStorageSystemProvider
				.openStorageSystem(toProjectId.toString());

		IndexSchema fromIndexSchema = IndexSchema.load(fromProjectPartition,
				IndexSchemaCache.UNCACHED_ACCESS);

		IndexSchema toIndexSchema = IndexSchema.load(toProjectPartition,
				IndexSchemaCache.UNCACHED_ACCESS);

		for (String storeName : fromIndexSchema.getEntryNames()) {
			if (fromIndexSchema.isStoreUsingOption(storeName, EStorageOption.BACKUP)) {
				// Both conditions must hold: the store uses the backup option in the source schema
				// and has an entry in the target schema.
				if (toIndexSchema.getEntry(storeName) != null) {
					StorageUtils.copyStore(fromProjectPartition.openStore(storeName),
							toProjectPartition.openStore(storeName));
				} else {
					LOGGER.warn("Ignored store " + storeName + " during copying data from project " + fromProjectId
							+ " to project " + toProjectId);
				}
			}
		}

		// resume project, so that it can be used again
		ProjectSchedulingFilter.resumeProjectIfPaused(toProjectId, indexLayer.openGlobalStorageSystem());

		// update index to set copying flag to false
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		// If the target project is missing from the index, orElseThrow throws
		// NoSuchElementException after all the data has been copied.
		ProjectInfo toProject = projectIndex.getProjectWithoutPublicIdResolution(toProjectId).orElseThrow();
		toProject.setCopyingData(false);
		projectIndex.setProject(toProject);
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		// Returns the same order index as the delete and reanalyze triggers.
		return -2;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}
}
