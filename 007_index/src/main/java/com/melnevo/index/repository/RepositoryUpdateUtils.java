package com.melnevo.index.repository;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.repository.base.RepositoryToTriggerMappingIndex;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Utility methods used when updating repositories.
 */
public class RepositoryUpdateUtils {

	/**
	 * Determines all external triggers associated with the given repository URL and schedules them.
	 *
	 * @param triggerCreationAllowed a callback to obtain permission to schedule the external trigger. May take care of locks
	 *                               and throwing an exception if not allowed. May be <code>null</code>.
	 */
	public static <X extends Exception> void extractAndScheduleAffectedTriggers(String repository,
			IndexLayer indexLayer,
			ConsumerWithException<Set<InternalProjectId>, X> triggerCreationAllowed)
			throws StorageException, X {
		SetMap<InternalProjectId, String> triggerNamesByProjectId = determineExternalTriggers(repository, indexLayer);

		// The permission callback sees every affected project before anything is scheduled, so a
		// callback that throws prevents all scheduling.
		if (triggerCreationAllowed != null) {
			triggerCreationAllowed.accept(triggerNamesByProjectId.getKeys());
		}

		for (InternalProjectId project : triggerNamesByProjectId.getKeys()) {
			for (String triggerName : triggerNamesByProjectId.getCollection(project)) {
				// Scheduling goes project by project, so a failure part way leaves triggers of
				// earlier projects already scheduled.
				ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(indexLayer, project, triggerName);
			}
		}
	}

	/**
	 * Variant of
	 * {@link #extractAndScheduleAffectedTriggers(String, IndexLayer, ConsumerWithException)} without permission check.
	 */
	public static void extractAndScheduleAffectedTriggers(String repository, IndexLayer indexLayer)
			throws StorageException {
		extractAndScheduleAffectedTriggers(repository, indexLayer, null);
	}

	/**
	 * Determines the external triggers associated with the given repository, skipping projects that are being deleted or
	 * reanalyzed.
	 *
	 * @return the trigger names by project ID
	 */
	private static SetMap<InternalProjectId, String> determineExternalTriggers(String repository,
			IndexLayer indexLayer)
			throws StorageException {
		SetMap<InternalProjectId, String> triggerNamesByProjectId = new SetMap<>();
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			// Projects that are being deleted or reanalyzed get no triggers and are also left out
			// of the permission check.
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue;
			}
			for (String triggerName : getTriggerNamesForProject(projectInfo, repository, indexLayer)) {
				triggerNamesByProjectId.add(projectInfo.getInternalId(), triggerName);
			}
		}
		return triggerNamesByProjectId;
	}

	/**
	 * Returns the triggers, which are associated with this repository in the given project.
	 */
	public static List<String> getTriggerNamesForProject(ProjectInfo project, String repository, IndexLayer indexLayer)
			throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = indexLayer
				.openNonHistorizedProjectIndex(RepositoryToTriggerMappingIndex.class, project);
		// Triggers are matched by the repository string passed in, which is used as the URL lookup
		// key.
		return mappingIndex.getTriggerNamesForURL(repository);
	}

}
