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
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Bundles the scheduler-wide scheduling mode with the set of projects which are paused independently of the
 * scheduling mode (with an active scheduling mode). Used to answer the question whether the scheduler is currently
 * allowed to schedule jobs for a given project.
 */
@IndexValueClass
public class ProjectSchedulingFilter implements Serializable {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private ESchedulingMode schedulingMode = ESchedulingMode.ALL;

	/**
	 * This set normally holds internal ids. The copy built by replaceInternalIdsByPublicIds holds
	 * public ids instead, so that copy must not be queried with isSchedulable.
	 */
	@JsonProperty
	private final Set<IProjectId> pausedProjects = new HashSet<>();

	/**
	 * Scheduling modes determine whether the scheduler is allowed to schedule any jobs, or only some jobs, or none.
	 */
	@ExportToTypeScript
	@IndexValueClass
	public enum ESchedulingMode {
		ALL("all jobs"), MAINTENANCE_ONLY("maintenance jobs only"), PAUSED("no jobs");

		@JsonProperty
		private final String readableName;

		ESchedulingMode(String readableName) {
			this.readableName = readableName;
		}

		@Override
		public String toString() {
			return name() + " ('" + readableName + "')";
		}
	}

	public void setSchedulingMode(ESchedulingMode schedulingMode) {
		this.schedulingMode = schedulingMode;
	}

	private boolean pauseProject(InternalProjectId projectId) {
		return pausedProjects.add(projectId);
	}

	private boolean resumeProject(InternalProjectId projectId) {
		return pausedProjects.remove(projectId);
	}

	/**
	 * Returns whether the given project may be scheduled currently, taking into account the global scheduling mode and
	 * whether the project is paused individually.
	 */
	public boolean isSchedulable(InternalProjectId projectId) {
		return switch (schedulingMode) {
			// In ALL mode each project's pause flag applies. MAINTENANCE_ONLY ignores pause flags
			// and admits only maintenance projects, and PAUSED admits no project.
			case ALL -> !pausedProjects.contains(projectId);
			case MAINTENANCE_ONLY -> SchedulingConstants.isMaintenance(projectId);
			case PAUSED -> false;
		};
	}

	public ESchedulingMode getSchedulingMode() {
		return schedulingMode;
	}

	/**
	 * Removes entries for projects that are not part of the given visible-projects list.
	 */
	public void retainOnlyVisibleProjects(Collection<InternalProjectId> visibleProjectIds) {
		// Paused entries for projects that are no longer visible are dropped. The scheduling mode
		// is not changed.
		pausedProjects.retainAll(visibleProjectIds);
	}

	/**
	 * Unpauses the given project in the project scheduling filter, in case it is paused. Returns whether anything
	 * has changed as a result of the call.
	 */
	public static boolean resumeProjectIfPaused(InternalProjectId projectName, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		return modifyProjectSchedulingFilter(globalStorageSystem,
				projectSchedulingFilter -> projectSchedulingFilter.resumeProject(projectName));
	}

	/**
	 * Pauses the given project in the project scheduling filter. Returns whether anything has changed as a result of
	 * the call.
	 */
	public static boolean pauseProject(InternalProjectId projectName, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		return modifyProjectSchedulingFilter(globalStorageSystem,
				projectSchedulingFilter -> projectSchedulingFilter.pauseProject(projectName));
	}

	/**
	 * Sets the given scheduling mode for the scheduler and logs it.
	 *
	 * @param logMessage information about why the scheduling mode was changed -- will be logged
	 */
	public static void setSchedulerMode(@NonNull ESchedulingMode schedulingMode,
										@NonNull GlobalStorageSystem globalStorageSystem,
										@NonNull String logMessage)
			throws StorageException {
		// The change goes through the worker index's filter access, so it is applied to the stored
		// filter and not to this instance. The lambda's return value is not needed here.
		modifyProjectSchedulingFilter(globalStorageSystem, filter -> {
			filter.setSchedulingMode(schedulingMode);
			return null;
		});
		LOGGER.info("Scheduler mode changed to '{}', reason: {}", schedulingMode.toString(), logMessage);
	}

	/**
	 * The function's return value is passed back to the caller, which is how pause and resume
	 * report whether anything changed.
	 */
	private static <T> T modifyProjectSchedulingFilter(GlobalStorageSystem globalStorageSystem,
													   Function<ProjectSchedulingFilter, T> schedulingFilterConsumer)
			throws StorageException {
		WorkerIndex workerIndex = globalStorageSystem.openGlobalIndex(WorkerIndex.class);
		return workerIndex.getSchedulingFilterAccess().modify(schedulingFilterConsumer);
	}

	/**
	 * The {@link ProjectSchedulingFilter} is stored with internal project ids. For it to be passed to clients, the
	 * public project id must be passed. This method replaces, akin to a projection, internal IDs by their respective
	 * public project ids, thereby also filtering out projects not visible to the user. The scheduling mode is kept.
	 */
	public ProjectSchedulingFilter replaceInternalIdsByPublicIds(List<ProjectInfo> visibleProjects) {
		ProjectSchedulingFilter projectSchedulingFilter = new ProjectSchedulingFilter();
		projectSchedulingFilter.setSchedulingMode(schedulingMode);

		// Only projects that are both visible and paused are kept. Each one is mapped to its
		// primary public id, and paused projects that are not visible are omitted.
		Set<IProjectId> projectIds =
				visibleProjects.stream()
						.filter(visibleProject -> pausedProjects.contains(visibleProject.getInternalId()))
						.map(ProjectInfo::getPrimaryPublicId)
						.collect(Collectors.toSet());

		projectSchedulingFilter.addPausedProjects(projectIds);
		return projectSchedulingFilter;
	}

	private void addPausedProjects(Set<IProjectId> projectIds) {
		pausedProjects.addAll(projectIds);
	}

	@Override
	public String toString() {
		return "ProjectSchedulingFilter{" +
				"schedulingMode=" + schedulingMode +
				", pausedProjects=" + pausedProjects +
				'}';
	}
}
