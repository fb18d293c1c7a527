/*
 * Fans a periodic cleanup out over every project. It lists all internal project ids from the
 * project index and schedules one ProjectDatabaseCleanupTrigger job per project, so the actual
 * cleanup runs as separate jobs rather than inside this trigger.
 */
package com.melnevo.service.admin.compaction;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;

import java.util.List;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maintenance trigger meant to perform database cleanup for all projects (see {@link ProjectDatabaseCleanupTrigger}).
 */
public class DatabaseCleanupMaintenanceTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws StorageException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();

		List<InternalProjectId> internalProjectIds = projectIndex.getAllInternalProjectIds();

		for (InternalProjectId internalProjectId : internalProjectIds) {
			// Each job needs both ids; the public one is the primary id that the index layer
			// resolves for the internal id.
			PublicProjectId publicProjectId = indexLayer.resolveToPrimaryPublicProjectId(internalProjectId);

			// Reuses this trigger's scheduling reason, so each per-project job shows why the whole
			// cleanup was started.
			JobDescriptor cleanupJob = new JobDescriptor(internalProjectId, publicProjectId,
					ProjectDatabaseCleanupTrigger.class, null, jobDescriptor.getSchedulingReason());

			ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, cleanupJob);
		}
	}

	@Override
	public boolean isPeriodic() {
		return true;
	}
}
