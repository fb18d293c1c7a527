/*
 * Chooses which IGitRepositoryDebugDumper the git connector gets, based on its two parameter
 * steps. A real GitRepositoryDebugDumper is built only when a project index is available and the
 * git-triggered rollback dump event is enabled for the resolved project. Every other path,
 * including a storage failure while resolving the project, yields a NoOpGitRepositoryDebugDumper,
 * so callers always get a usable dumper and need no checks of their own.
 */
package com.melnevo.index.repository.git.debug_dump.dump;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.debug.EDebugDumpEvent;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Creates a debug dumper for the git repository.
 */
public class GitRepositoryDebugDumperFactory {

	/** Logger*/
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates a debug dumper based on the connector configuration. If the necessary debug events are not enabled, a
	 * no-op dumper is returned.
	 */
	public static IGitRepositoryDebugDumper createDebugDumper(
			RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			GitRepositoryConnectorParameterStep gitParameterStep) throws RepositoryException {
		try {
			ProjectIndex projectIndex = gitParameterStep.getProjectIndex();
			// Without a project index the project cannot be resolved, and the dumper needs the
			// project to find its dump directory.
			if (projectIndex == null) {
				return new NoOpGitRepositoryDebugDumper();
			}

			ProjectInfo projectInfo = projectIndex.resolveProject(connectorBaseParameterStep.getProjectId());
			// Whether dumps are enabled is decided by the rollback event for this project.
			if (!DebugDumperRegistry.isEnabled(EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK, projectInfo)) {
				return new NoOpGitRepositoryDebugDumper();
			}

			// Anonymization and the resurrected-branch-history flag come from global settings, not
			// from the parameter steps.
			return new GitRepositoryDebugDumper(projectInfo, connectorBaseParameterStep.getDefaultBranchName(),
					connectorBaseParameterStep.getBranchPatternSupport(),
					gitParameterStep.getImportantBranchPatterns(),
					connectorBaseParameterStep.getStartDateOrRevision(),
					connectorBaseParameterStep.getEndDateOrRevision(), connectorBaseParameterStep.isBranchingEnabled(),
					DebugDumperRegistry.isAnonymizationEnabled(),
					MelnevoSystemProperties.GIT_KEEP_RESURRECTED_BRANCH_HISTORY.getValue());
		} catch (StorageException e) {
			// A failed project lookup is logged and turned into a no-op dumper, so indexing goes
			// on without dumps.
			LOGGER.error("Could not create Git Repository Debug Dumper", e);
			return new NoOpGitRepositoryDebugDumper();
		}
	}
}
