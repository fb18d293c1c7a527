/*
 * Runs every full hour. It reads the configured maximum archive size once from the global server
 * options, then applies it to the report archive index of each project in the global project
 * index.
 */
package com.melnevo.index.external.status;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.external.ExternalUploadReportArchiveOption;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Cleans up the external analysis report archive index every full hour by reducing it to the configured maximum
 * size. If the configured size is 0, all entries are removed.
 */
@PeriodicMaintenanceJob(cronExpression = "0 * * * *")
public class ExternalAnalysisReportArchiveCleanupTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws StorageException {
		// The limit is read once before the loop, so every project in one run uses the same value.
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		long maxReportArchiveIndexSize = ExternalUploadReportArchiveOption
				.getMaxReportArchiveIndexSize(serverOptionIndex);

		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo project : projectIndex.getAllProjectInfos()) {
			// Each project has its own non-historized archive index, opened per iteration.
			ExternalAnalysisReportArchiveIndex reportArchiveIndex = indexLayer
					.openNonHistorizedProjectIndex(ExternalAnalysisReportArchiveIndex.class, project);
			// A limit of 0 removes every entry, and any other value trims the index to that size.
			if (maxReportArchiveIndexSize == 0) {
				reportArchiveIndex.removeAllEntries();
			} else {
				reportArchiveIndex.reduceToSize(maxReportArchiveIndexSize);
			}
		}
	}
}
