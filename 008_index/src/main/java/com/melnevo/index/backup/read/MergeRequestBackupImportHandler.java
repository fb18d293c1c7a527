/*
 * After a project is imported from a backup, this code loads the project's configuration through
 * the transactional index layer and schedules merge request synchronization only when a
 * configuration is found. Three failures are logged as warnings and not rethrown: a storage error
 * while loading, a null configuration, and a configuration or storage error while scheduling. The
 * import that calls it therefore does not fail because of this step.
 */
package com.melnevo.index.backup.read;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.merge_request.MergeRequestSynchronizerSchedulingUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Handler for scheduling merge request synchronizers after a project has been imported from a backup.
 */
public class MergeRequestBackupImportHandler {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * The same layer instance is passed to both the configuration lookup and the scheduler.
	 */
	private final IndexLayer transactionalIndexLayer;
	private final ProjectInfo projectInfo;

	public MergeRequestBackupImportHandler(IndexLayer transactionalIndexLayer, ProjectInfo projectInfo) {
		this.transactionalIndexLayer = transactionalIndexLayer;
		this.projectInfo = projectInfo;
	}

	/**
	 * To be called after a project has been imported from a backup.
	 * <p>
	 * Loads the project configuration. If load succeeds, we schedule the merge request synchronizer for the project.
	 */
	public void afterBackupImport() {
		// The internal id is used for the lookup, for scheduling and in every log message.
		InternalProjectId internalId = projectInfo.getInternalId();
		ProjectConfiguration projectConfiguration;
		try {
			projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(
					internalId, transactionalIndexLayer
			);
		} catch (StorageException e) {
			LOGGER.warn(
					"Failed to load project configuration for '{}' during backup import. Merge request synchronizers will not be scheduled.",
					internalId, e
			);
			return;
		}

		// A null configuration is handled like a failed load: a warning without an exception, and
		// no scheduling.
		if (projectConfiguration == null) {
			LOGGER.warn(
					"Failed to load project configuration for '{}' during backup import. Merge request synchronizers will not be scheduled.",
					internalId
			);
			return;
		}

		// A scheduling failure only leaves merge requests stale, so it is logged with its cause
		// and the method returns normally.
		try {
			MergeRequestSynchronizerSchedulingUtils.scheduleForProject(
					internalId, transactionalIndexLayer, SchedulingReason.of("Backup Import")
			);
		} catch (ProjectConfigurationException | StorageException e) {
			LOGGER.warn(
					"Failed to schedule merge request synchronizer for project '{}'. Merge requests for this project may be outdated until the next periodic poll.",
					internalId, e
			);
		}
	}
}
