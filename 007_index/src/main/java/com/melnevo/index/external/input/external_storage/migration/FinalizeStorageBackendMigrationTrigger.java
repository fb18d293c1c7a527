/*
 * Finishes a storage backend migration for one project. It waits three seconds, then configures
 * the project's external-storage connector with the ExternalStorageBackend taken from its job
 * descriptor's parameter object, and finally schedules a DeleteExternalAnalysisResultsTrigger job
 * for the same project. StorageBackendMigrationTrigger schedules this trigger and passes the
 * selected backend as that parameter object.
 */
package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.input.DeleteExternalAnalysisResultsTrigger;
import com.melnevo.index.external.input.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Trigger that finalizes the storage backend migration once all external analysis results have been migrated.
 */
public class FinalizeStorageBackendMigrationTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws Exception {
		LOGGER.trace("Finalizing migration");
		Thread.sleep(Duration.ofSeconds(3));
		StoreAnalysisResultsInExternalStorageTrigger.configureConnector(indexLayer,
				jobDescriptor.getInternalProjectId(),
				jobDescriptor.getParameterObject(ExternalStorageBackend.class));
		// The deletion job is scheduled only after configureConnector returns; if configuring
		// throws, execute exits and no deletion job is queued.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer,
				new JobDescriptor(jobDescriptor.getInternalProjectId(), jobDescriptor.getPublicProjectId(),
						DeleteExternalAnalysisResultsTrigger.class, null,
						"Finished migrating external analysis results."));
	}


	@Override
	public int getExecutionOrderIndex() {
		return 0;
	}
}
