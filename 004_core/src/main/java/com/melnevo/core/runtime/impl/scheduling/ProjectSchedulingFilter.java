package com.melnevo.core.runtime.impl.scheduling;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds the information which project may be scheduled for analysis.
 */
@IndexValueClass
public class ProjectSchedulingFilter implements Serializable {

	/**
	 * Used to log changes of the scheduling mode.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Whether all jobs, only maintenance jobs, or no jobs should be scheduled */
	@JsonProperty("schedulingMode")
	private ESchedulingMode schedulingMode = ESchedulingMode.ALL;

	/** Internal IDs of projects that should not be scheduled */
	@JsonProperty("pausedProjects")
	private final Set<IProjectId> pausedProjects = new HashSet<>();

	/**
	 * Setting the mode does not change the paused project set. The set is only consulted in ALL
	 * mode.
	 */
	public void setSchedulingMode(ESchedulingMode schedulingMode) {
		this.schedulingMode = schedulingMode;
	}

	/**
	 * @return true if the project was not paused before.
	 */
	private boolean pauseProject(InternalProjectId internalProjectId) {
		// Returns false for a project that is already paused, because the set holds each ID only
		// once.
		return pausedProjects.add(internalProjectId);
	}

	/**
	 * Removes a project from the list of paused ones. Returns whether the project was
	 * paused.
	 */
	private boolean resumeProject(InternalProjectId internalProjectId) {
		return pausedProjects.remove(internalProjectId);
	}

	/**
	 * Returns whether the job that triggered an element change on the store
	 * corresponding to the internal project ID may be scheduled depending on the
	 * current {@link ESchedulingMode}.
	 */
	public boolean isSchedulable(InternalProjectId projectId) {
		// In MAINTENANCE_ONLY mode the paused set is ignored, so a paused maintenance project can
		// still be scheduled. In PAUSED mode nothing is scheduled.
		return switch (schedulingMode) {
			case ALL -> !pausedProjects.contains(projectId);
			case MAINTENANCE_ONLY -> SchedulingConstants.isMaintenance(projectId);
			case PAUSED -> false;
		};
	}

	/**
	 * Returns the current {@link ESchedulingMode}.
	 */
	public ESchedulingMode getSchedulingMode() {
		return schedulingMode;
	}

	/**
	 * Drops all internal project IDs from paused projects that are not from visible
	 * projects.
	 */
	public void retainOnlyVisibleProjects(Collection<InternalProjectId> visibleProjectIds) {
		// IDs that are not in the given collection are dropped. An empty collection clears all
		// pauses.
		pausedProjects.retainAll(visibleProjectIds);
	}

	/**
	 * Resumes a project by removing it from the list of paused projects. Returns
	 * whether the project was paused.
	 */
	public static boolean resumeProjectIfPaused(InternalProjectId projectName, GlobalStorageSystem globalStorageSystem) throws StorageException {
		return modifyProjectSchedulingFilter(globalStorageSystem,
				projectSchedulingFilter -> projectSchedulingFilter.resumeProject(projectName));
	}

	/**
	 * Pause scheduling on the project's jobs. Returns whether the project wasn't
	 * already paused before this call. In the latter case nothing happens during the
	 * call.
	 */
	public static boolean pauseProject(InternalProjectId projectName, GlobalStorageSystem globalStorageSystem) throws StorageException {
		return modifyProjectSchedulingFilter(globalStorageSystem,
				projectSchedulingFilter -> projectSchedulingFilter.pauseProject(projectName));
	}

	/**
	 * Set the scheduler mode to one mode
	 */
	public static void setSchedulerMode(@NonNull ESchedulingMode schedulingMode, @NonNull GlobalStorageSystem globalStorageSystem, @NonNull String logMessage) throws StorageException {
		// The function returns null because only the side effect is needed. The mode is logged
		// after it is stored.
		modifyProjectSchedulingFilter(globalStorageSystem, filter -> {
			filter.setSchedulingMode(schedulingMode);
			return null;
		});
		LOGGER.info("Scheduler mode changed to '{}', reason: {}", schedulingMode.toString(), logMessage);
	}

	/**
	 * Modify the {@link ProjectSchedulingFilter}
	 */
	private static <T> T modifyProjectSchedulingFilter(GlobalStorageSystem globalStorageSystem, Function<ProjectSchedulingFilter, T> schedulingFilterConsumer)
			throws StorageException {
		WorkerIndex workerIndex = globalStorageSystem.openGlobalIndex(WorkerIndex.class);
		// The change is applied through the worker index's filter access, so each modification
		// reads, changes and stores the persisted filter.
		return workerIndex.getSchedulingFilterAccess().modify(schedulingFilterConsumer);
	}

	/**
	 * Replaces a project's IDs from private to public ones for visible projects. This
	 * way, internal project IDs are never leaked to users, while internally they can
	 * still be used for faster lookup.
	 */
	public ProjectSchedulingFilter replaceInternalIdsByPublicIds(List<ProjectInfo> visibleProjects) {
		// The result is a new filter and this one is left unchanged. Paused projects that are not
		// visible are omitted, and the copy holds public IDs, so isSchedulable on it does not
		// match internal IDs.
		ProjectSchedulingFilter projectSchedulingFilter = new ProjectSchedulingFilter();
		projectSchedulingFilter.setSchedulingMode(schedulingMode);

		Set<IProjectId> projectIds = visibleProjects.stream()
				.filter(visibleProject -> pausedProjects.contains(visibleProject.getInternalId()))
				.map(ProjectInfo::getPrimaryPublicId)
				.collect(Collectors.toSet());

		projectSchedulingFilter.addPausedProjects(projectIds);
		return projectSchedulingFilter;
	}

	/**
	 * Adds paused projects to the list of the filter. This is meant to be used with
	 * public IDs for internal transfer.
	 */
	private void addPausedProjects(Set<IProjectId> projectIds) {
		pausedProjects.addAll(projectIds);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "ProjectSchedulingFilter{" +
				"schedulingMode=" + schedulingMode +
				", pausedProjects=" + pausedProjects +
				'}';
	}

	@ExportToTypeScript
	@IndexValueClass
	public enum ESchedulingMode {
		ALL("all jobs"),
		MAINTENANCE_ONLY("maintenance jobs only"),
		PAUSED("no jobs");

		@JsonProperty("readableName")
		private final String readableName;

		ESchedulingMode(String readableName) {
			this.readableName = readableName;
		}

		@Override
		public String toString() {
			// For example, MAINTENANCE_ONLY renders as "MAINTENANCE_ONLY ('maintenance jobs
			// only')".
			return name() + " ('" + readableName + "')";
		}
	}

}
