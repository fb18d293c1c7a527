/*
 * Declares a contract for listing the files of one repository branch, plus a small holder with
 * final fields for a project's identity and optional configuration that is passed into it. Callers
 * build ProjectMetaInfo with or without a configuration, and projectExists then reports which of
 * the two forms was used.
 */
package com.melnevo.index.repository;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.committree.CommitTreeIndex;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Fetches and returns the files present in a repository for a given branch. */
public interface IFilesRetriever {

	/**
	 * Credentials may be null; implementations get the project's identity and configuration
	 * through ProjectMetaInfo rather than as separate arguments.
	 */
	Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String branchName,
								  @Nullable ExternalCredentials externalCredentials,
								  ConnectorConfiguration connectorConfiguration, CommitTreeIndex commitTreeIndex) throws RepositoryException, ProjectConfigurationException, StorageException, ServiceCallException;

	/** Meta information about the project. */
	class ProjectMetaInfo {
		private final InternalProjectId projectId;
		/**
		 * Null when the one-argument constructor was used; projectExists reads this field.
		 */
		private final ProjectConfiguration projectConfiguration;

		public ProjectMetaInfo(InternalProjectId projectId) {
			// Passes null as the configuration, so an instance built here reports projectExists as
			// false.
			this(projectId, null);
		}

		public ProjectMetaInfo(InternalProjectId projectId, ProjectConfiguration projectConfiguration) {
			this.projectId = projectId;
			this.projectConfiguration = projectConfiguration;
		}

		public InternalProjectId getProjectId() {
			return projectId;
		}

		public ProjectConfiguration getProjectConfiguration() {
			return projectConfiguration;
		}

		/** Indicates if the project is already known to the configuration. */
		public boolean projectExists() {
			return projectConfiguration != null;
		}
	}
}
