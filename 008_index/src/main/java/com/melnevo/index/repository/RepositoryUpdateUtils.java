package com.melnevo.index.repository;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.repository.base.RepositoryToTriggerMappingIndex;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helper utilities for repository updates. */
public final class RepositoryUpdateUtils {

	/**
	 * Determines the affected triggers and schedules them.
	 *
	 * @param permissionChecker
	 *            An optional check that is called with the IDs of all affected projects before any trigger is
	 *            scheduled. This can be supplied as a hook to check permissions or other preconditions; may be
	 *            null.
	 */
	public static <X extends Exception> void extractAndScheduleAffectedTriggers(String repository,
																				IndexLayer indexLayer,
																				ConsumerWithException<Set<InternalProjectId>, X> permissionChecker,
																				SchedulingReason schedulingReason)
			throws StorageException, X {

		SetMap<InternalProjectId, String> triggerNamesByProjectId = determineExternalTriggers(repository, indexLayer);

		// The checker sees every affected project before any trigger is scheduled, so a throwing
		// check schedules nothing.
		if (permissionChecker != null) {
			permissionChecker.accept(triggerNamesByProjectId.getKeys());
		}

		for (InternalProjectId project : triggerNamesByProjectId.getKeys()) {
			for (String triggerName : triggerNamesByProjectId.getCollection(project)) {
				// Triggers are scheduled one by one; if one call fails, the triggers already
				// scheduled stay scheduled.
				ISchedulerCommunicator.getInstance()
						.scheduleExternallyStartedPeriodicTrigger(indexLayer, project, triggerName, schedulingReason);
			}
		}
	}

	/** @see #extractAndScheduleAffectedTriggers(String, IndexLayer, ConsumerWithException, SchedulingReason) */
	public static void extractAndScheduleAffectedTriggers(String repository,
																IndexLayer indexLayer,
																SchedulingReason schedulingReason)
			throws StorageException {

		// Passing null skips the permission check entirely.
		extractAndScheduleAffectedTriggers(repository, indexLayer, null, schedulingReason);
	}

	private static SetMap<InternalProjectId, String> determineExternalTriggers(String repository, IndexLayer indexLayer)
			throws StorageException {
		SetMap<InternalProjectId, String> triggerNamesByProjectId = new SetMap<>();
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {

			// Do not schedule triggers for a project that is currently undergoing deletion or
			// re-analysis.
			if (projectInfo.isDeletingOrReanalyzing()) {
				// Skipped projects contribute neither triggers nor a project ID to the permission
				// check.
				continue;
			}

			for (String triggerName : getTriggerNamesForProject(projectInfo, repository, indexLayer)) {
				// The SetMap drops duplicate trigger names within a project.
				triggerNamesByProjectId.add(projectInfo.getInternalId(), triggerName);
			}
		}

		return triggerNamesByProjectId;
	}

	/**
	 * @return All trigger names that should be executed by external commit pushes in the given project.
	 */
	public static List<String> getTriggerNamesForProject(ProjectInfo project, String repository, IndexLayer indexLayer)
			throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = indexLayer
				.openNonHistorizedProjectIndex(RepositoryToTriggerMappingIndex.class, project);
		// Lookup is by the repository string exactly as passed in.
		return mappingIndex.getTriggerNamesForURL(repository);
	}

	/** Constructor */
	private RepositoryUpdateUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
