/*
 * Finds, at construction, the first project whose connector configuration matches the given
 * repository name and whose connector descriptor has exactly the requested class. It keeps that
 * project's configuration, descriptor, storages and primary public id for all later calls.
 * reportAnalysisInProgress resolves the head revision to a commit using credentials the subclass
 * supplies. It then lets the voting requirements checker veto the report and, unless it is
 * skipped, hands off to the subclass's postAnalysisInProgressReport. Subclasses reach the shared
 * state through the protected getters.
 */
package com.melnevo.index.repository.git.in_progress_reporting;

import com.google.common.base.Preconditions;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.repository.git.GitRevisionResolver;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.VotingRequirementsChecker;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Reports the analysis state while the actual index processing still runs.
 */
public abstract class AnalysisInProgressReporter {

	private final IndexLayer indexLayer;

	/** Configuration for the project the merge request belongs to. */
	private final ConnectorConfiguration connectorConfiguration;

	/** Descriptor for the project the merge requests belongs to. */
	private final GitRepositoryManagementConnectorDescriptorBase connectorDescriptor;

	/** Local project storage. */
	private final ProjectStorageSystem projectStorage;

	/** Local global storage. */
	private final GlobalStorageSystem globalStorage;

	/**
	 * Supplied by the subclass; used here only for the debug message when the report is skipped.
	 */
	private final Logger logger;

	/**
	 * Primary public id of the matched project, passed to the voting requirements checker on every
	 * report.
	 */
	private final PublicProjectId publicProjectId;

	/**
	 * Projects are scanned in the order getAllProjectInfos returns them, and the first match wins;
	 * if none matches, ConnectorNotAvailableException is thrown and no instance exists.
	 */
	protected AnalysisInProgressReporter(
			PlatformRepositoryIdentifier platformRepositoryIdentifier, IndexLayer indexLayer,
			Class<? extends GitRepositoryManagementConnectorDescriptorBase> connectorDescriptorClass, Logger logger)
			throws StorageException, ProjectConfigurationException {
		this.indexLayer = indexLayer;

		// Must be assigned before loadConnectorDescriptor runs, because that method reads the
		// credentials index from this field.
		this.globalStorage = indexLayer.openGlobalStorageSystem();
		this.logger = logger;

		ProjectIndex projectIndex = globalStorage.openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			// The predicate accepts a configuration only if a descriptor can be created from it
			// and its runtime class equals connectorDescriptorClass; a subclass of the requested
			// class does not count as a match.
			Optional<ConnectorConfiguration> connector = MergeRequestUtils.guessConnectorFromProject(
					indexLayer.openProjectStorageSystem(projectInfo),
					platformRepositoryIdentifier.asRepositoryName(),
					List.of((Predicate<ConnectorConfiguration>) connectorConfiguration -> {
						Optional<ConnectorDescriptorBase> descriptor = ConnectorUtils.tryCreateConnectorDescriptor(
								connectorConfiguration);
						return descriptor.filter(value -> value.getClass().equals(connectorDescriptorClass))
								.isPresent();
					}));
			if (connector.isPresent()) {
				// The remaining final fields are assigned only on this path, and the return skips
				// the throw below; the throw is the only other way out of the constructor.
				connectorConfiguration = connector.get();
				connectorDescriptor = loadConnectorDescriptor(connectorConfiguration, indexLayer,
						projectInfo.getInternalId(), connectorDescriptorClass);
				projectStorage = indexLayer.openProjectStorageSystem(connectorDescriptor.getProjectId());
				publicProjectId = projectInfo.getPrimaryPublicId();
				return;
			}
		}
		throw new ConnectorNotAvailableException(
				"Failed to find connector matching repository identifier '%s'.".formatted(
						platformRepositoryIdentifier.asRepositoryName()));
	}

	/**
	 * Loads the descriptor with credentials from the global external credentials index;
	 * checkArgument throws IllegalArgumentException when the loaded class is not exactly
	 * descriptorType, so the cast below cannot fail.
	 */
	private <T extends GitRepositoryManagementConnectorDescriptorBase> T loadConnectorDescriptor(
			ConnectorConfiguration connectorConfiguration, IndexLayer indexLayer, InternalProjectId projectId,
			Class<T> descriptorType)
			throws ProjectConfigurationException, StorageException {
		ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connectorConfiguration,
				new ConfigurationInitializationContext(indexLayer,
						(IExternalCredentialsProvider) globalStorage.openGlobalIndex(ExternalCredentialsIndex.class)),
				projectId);
		Preconditions.checkArgument(connectorDescriptor.getClass().equals(descriptorType),
				"Expected descriptor to be of type '%s' but was '%s'.", descriptorType.getName(),
				connectorDescriptor.getClass().getName());
		return descriptorType.cast(connectorDescriptor);
	}

	/**
	 * The commit is resolved first, so an unresolvable revision fails with StorageException before
	 * any voting check runs.
	 */
	public void reportAnalysisInProgress(String headRevision, MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException, ServiceCallException, ProjectConfigurationException {
		CommitDescriptor headCommit = resolveCommitDescriptor(headRevision,
				getExternalCredentials());
		try {
			// A new checker is built for each call. A Skipped outcome is logged and ends the call
			// silently, so nothing is posted.
			new VotingRequirementsChecker(publicProjectId, globalStorage, projectStorage).checkVotingRequirements(false,
					headCommit, mergeRequestIdentifier, connectorConfiguration, null, null, null);
		} catch (VotingException.Skipped skipCause) {
			logger.debug("Posting \"In Progress\" check run for commit '{}' was skipped", headCommit,
					skipCause);
			return;
		}
		postAnalysisInProgressReport(headRevision, headCommit, mergeRequestIdentifier);
	}

	/**
	 * Called only after the voting check passed; receives both the raw revision string and its
	 * resolved commit.
	 */
	protected abstract void postAnalysisInProgressReport(String headRevision, CommitDescriptor headCommit,
														 MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException, ServiceCallException;

	protected abstract ExternalCredentials getExternalCredentials()
			throws StorageException, ServiceCallException, ConnectorValidationException;

	/**
	 * Built anew on each call from the base URL option and the primary public id of the
	 * descriptor's project.
	 */
	protected MelnevoProjectLinkProvider getLinkProvider() throws StorageException {
		return new MelnevoProjectLinkProvider(BaseUrlOption.getBaseUrl(globalStorage),
				indexLayer.resolveToPrimaryPublicProjectId(connectorDescriptor.getProjectId()));
	}

	/**
	 * An empty resolution result becomes a StorageException naming the revision, which
	 * reportAnalysisInProgress propagates.
	 */
	private CommitDescriptor resolveCommitDescriptor(String headRevision, ExternalCredentials externalCredentials)
			throws StorageException {
		return new GitRevisionResolver(connectorDescriptor, connectorDescriptor.getRepositoryName(),
				connectorDescriptor.getProjectId(), externalCredentials, indexLayer)
				.resolveToCommitDescriptor(headRevision).orElseThrow(() -> new StorageException(
						"Failed to resolve commit for revision '" + headRevision + "'."));
	}

	protected GlobalStorageSystem getGlobalStorage() {
		return globalStorage;
	}

	protected ProjectStorageSystem getProjectStorage() {
		return projectStorage;
	}

	protected GitRepositoryManagementConnectorDescriptorBase getConnectorDescriptor() {
		return connectorDescriptor;
	}

	protected ConnectorConfiguration getConnectorConfiguration() {
		return connectorConfiguration;
	}

	protected IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/**
	 * Thrown if no connector matching the repository identifier is found in any project.
	 */
	public static class ConnectorNotAvailableException extends ProjectConfigurationException {

		private static final long serialVersionUID = 1L;

		/**
		 * Private, so only this class can create it: the constructor throws it when no project
		 * matches.
		 */
		private ConnectorNotAvailableException(String message) {
			super(message);
		}
	}

}
