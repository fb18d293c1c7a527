/*
 * Reports to a source code host that an analysis of a merge request's head commit is in progress,
 * with subclasses supplying the host-specific account lookup and the posting of the report. The
 * constructor scans every project for a connector of exactly the requested descriptor type whose
 * repository path matches, then keeps that connector, its project storage and the project's
 * primary public id. reportAnalysisInProgress resolves the head revision to a commit once, runs
 * any subclass cleanup, checks the voting requirements and only then calls the abstract posting
 * method. A feature toggle can turn off the notification, while cleanup still runs.
 */
package com.melnevo.index.repository.git.in_progress_reporting;

import com.google.common.base.Preconditions;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.repository.git.GitRevisionResolver;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.VotingRequirementsChecker;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Reports that an analysis is in progress for a merge request to a source code host (e.g. GitHub), including a link
 * to Melnevo.
 */
public abstract class AnalysisInProgressReporter {

	/** Index layer for Melnevo projects. */
	private final IndexLayer indexLayer;
	/** Configuration used for {@link #connectorDescriptor}. */
	private final ConnectorConfiguration connectorConfiguration;
	/** Connector with which this analyzer was triggered. */
	private final GitRepositoryManagementConnectorDescriptorBase connectorDescriptor;
	/** Storage to the project that belongs to {@link #connectorDescriptor}. */
	private final ProjectStorageSystem projectStorage;
	/** Storage to the global store of Melnevo. */
	private final GlobalStorageSystem globalStorage;

	/**
	 * Supplied by the subclass so that log output is attributed to the concrete reporter.
	 */
	private final Logger logger;
	/**
	 * Primary public id of the matched project; only the voting requirements checker uses it.
	 */
	private final PublicProjectId publicProjectId;

	/**
	 * Definite assignment of the final fields works because the loop either assigns all of them
	 * and returns, or falls through to the throw.
	 */
	protected AnalysisInProgressReporter(PlatformRepositoryIdentifier repositoryIdentifier, IndexLayer indexLayer,
										 Class<? extends GitRepositoryManagementConnectorDescriptorBase> descriptorType,
										 Logger logger)
			throws StorageException, ProjectConfigurationException {
		this.indexLayer = indexLayer;
		this.globalStorage = indexLayer.openGlobalStorageSystem();
		this.logger = logger;

		ProjectIndex projectIndex = globalStorage.openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			// The filter compares classes with equals, so a connector whose descriptor is a
			// subclass of descriptorType does not match.
			Optional<ConnectorConfiguration> guessedConnector = MergeRequestUtils.guessConnectorFromProject(indexLayer,
					projectInfo.getInternalId(),
					repositoryIdentifier.asRepositoryPath(),
					List.of(configuration -> ConnectorUtils.tryCreateConnectorDescriptor(configuration)
							.filter(descriptor -> descriptor.getClass().equals(descriptorType)).isPresent()));

			// The first project with a matching connector wins, so later projects that configure
			// the same repository are ignored.
			if (guessedConnector.isPresent()) {
				connectorConfiguration = guessedConnector.get();
				connectorDescriptor = loadConnectorDescriptor(connectorConfiguration, indexLayer,
						projectInfo.getInternalId(), descriptorType);
				projectStorage = indexLayer.openProjectStorageSystem(connectorDescriptor.getProjectId());
				publicProjectId = projectInfo.getPrimaryPublicId();
				return;
			}
		}
		// Reached when there are no projects or none has a matching connector.
		throw new ConnectorNotAvailableException(
				"Failed to find connector matching repository identifier '%s'."
						.formatted(repositoryIdentifier.asRepositoryPath()));
	}

	@SuppressWarnings("unchecked")
	private <T extends GitRepositoryManagementConnectorDescriptorBase> T loadConnectorDescriptor(
			ConnectorConfiguration connectorConfiguration, IndexLayer indexLayer, InternalProjectId projectId,
			Class<T> descriptorType)
			throws ProjectConfigurationException, StorageException {
		// Unlike the lightweight check during guessing, this loads the connector with external
		// accounts available, so it can fail with configuration or storage errors.
		ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connectorConfiguration,
				new ConfigurationInitializationContext(indexLayer,
						globalStorage.openGlobalIndex(ExternalAccountIndex.class)), projectId);
		// An exact class match is required again; a mismatch throws IllegalArgumentException
		// rather than a checked exception.
		Preconditions.checkArgument(connectorDescriptor.getClass().equals(descriptorType),
				"Expected descriptor to be of type '%s' but was '%s'.", descriptorType.getName(),
				connectorDescriptor.getClass().getName());
		return descriptorType.cast(connectorDescriptor);
	}

	/**
	 * Skips the project scan entirely, but the global storage is still opened from the given index
	 * layer.
	 */
	@TestOnly
	protected AnalysisInProgressReporter(IndexLayer indexLayer, ConnectorConfiguration connectorConfiguration,
										 GitRepositoryManagementConnectorDescriptorBase connectorDescriptor,
										 ProjectStorageSystem projectStorage, Logger logger,
										 PublicProjectId publicProjectId) throws StorageException {
		this.indexLayer = indexLayer;
		this.globalStorage = indexLayer.openGlobalStorageSystem();

		this.connectorConfiguration = connectorConfiguration;
		this.connectorDescriptor = connectorDescriptor;
		this.projectStorage = projectStorage;
		this.logger = logger;
		this.publicProjectId = publicProjectId;
	}

	public void reportAnalysisInProgress(String headRevision, MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException, ServiceCallException, ProjectConfigurationException {
		// When the toggle is off and no cleanup is needed, this returns before getExternalAccount
		// and commit resolution, so no host call is made.
		if (isInProgressNotificationDisabled()) {
			if (!needsCleanUp()) {
				return;
			}
		}
		// The commit is resolved once and shared by cleanup, the voting check and the report; a
		// revision that cannot be resolved throws StorageException before any of them run.
		CommitDescriptor commit = resolveCommitDescriptor(headRevision, getExternalAccount());

		// clean up runs even if the in-progress notification itself is disabled
		if (needsCleanUp()) {
			performCleanUp(commit);
		}

		// Checked again because the first check only returns early when no cleanup is needed.
		if (isInProgressNotificationDisabled()) {
			return;
		}
		try {
			// Only the Skipped outcome is caught and turned into a silent return; other exceptions
			// from the checker propagate to the caller.
			checkVotingRequirements(mergeRequestIdentifier, commit);
		} catch (VotingException.Skipped skipCause) {
			logger.debug("Posting \"In Progress\" check run for commit '{}' was skipped", commit, skipCause);
			return;
		}
		postAnalysisInProgressReport(headRevision, commit, mergeRequestIdentifier);
	}

	/**
	 * Called before {@link #postAnalysisInProgressReport(String, CommitDescriptor, MergeRequestIdentifier)} to check
	 * if the voting requirements are met. If the {@link VotingRequirementsChecker} throws
	 * {@link VotingException.Skipped}, the report is not posted.
	 */
	@VisibleForTesting
	public void checkVotingRequirements(MergeRequestIdentifier mergeRequestIdentifier, CommitDescriptor commit)
			throws VotingException.Skipped, StorageException {
		initVotingRequirementsChecker().checkVotingRequirements(false, commit, mergeRequestIdentifier,
				connectorConfiguration, null, null, null);
	}

	/**
	 * Read on every call, so a change to the toggle takes effect without recreating the reporter.
	 */
	private static boolean isInProgressNotificationDisabled() {
		return !EFeatureToggle.ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION.isEnabled();
	}

	/**
	 * Subclasses return true to make performCleanUp run on every report, even with the
	 * notification disabled.
	 */
	protected boolean needsCleanUp() {
		return false;
	}

	/**
	 * Does nothing by default; it receives the already resolved head commit.
	 */
	protected void performCleanUp(CommitDescriptor headCommit) throws StorageException, ServiceCallException {
	}

	/**
	 * A fresh checker is built on each call; tests can override this to inject one.
	 */
	@VisibleForTesting
	protected VotingRequirementsChecker initVotingRequirementsChecker() {
		return new VotingRequirementsChecker(publicProjectId, globalStorage, projectStorage);
	}

	protected abstract void postAnalysisInProgressReport(String headRevision, CommitDescriptor commit,
														 MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException, ServiceCallException;

	protected abstract ExternalAccount getExternalAccount()
			throws StorageException, ServiceCallException, ConnectorValidationException;

	/**
	 * The public project id is resolved again through the index layer from the connector's
	 * project, not taken from the stored publicProjectId.
	 */
	protected MelnevoProjectLinkProvider getLinkProvider() throws StorageException {
		return new MelnevoProjectLinkProvider(BaseUrlOption.getBaseUrl(globalStorage),
				indexLayer.resolveToPrimaryPublicProjectId(connectorDescriptor.getProjectId()));
	}

	/**
	 * Resolves a revision to a {@link CommitDescriptor}
	 */
	@VisibleForTesting
	public CommitDescriptor resolveCommitDescriptor(String headRevision, ExternalAccount externalAccount)
			throws StorageException {
		// An empty result from the resolver becomes a StorageException that names the revision.
		return new GitRevisionResolver(
				connectorDescriptor, connectorDescriptor.getRepositoryPath(),
				connectorDescriptor.getProjectId(), externalAccount, indexLayer
		).resolveToCommitDescriptor(headRevision)
				.orElseThrow(() -> new StorageException("Failed to resolve commit for revision '" + headRevision + "'."));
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

	/**
	 * The private constructor means only this class throws it; callers can still catch it as a
	 * ProjectConfigurationException.
	 */
	public static class ConnectorNotAvailableException extends ProjectConfigurationException {
		private static final long serialVersionUID = 1L;

		private ConnectorNotAvailableException(String message) {
			super(message);
		}
	}
}
