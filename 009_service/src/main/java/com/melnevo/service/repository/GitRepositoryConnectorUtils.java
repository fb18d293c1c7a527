/*
 * Builds the host-specific Git repository connector for one repository in a project and wires it
 * to the project and global indices it reads from. The public factory opens the project storage
 * system once. It uses it both for the GitIndices bundle and for the repository's branch-pointer
 * branching layer, then picks the connector class from the descriptor's runtime type. A separate
 * call turns a connector into a live connection, assigning the connector's external credentials
 * index first.
 */
package com.melnevo.service.repository;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.git.GitBranchPointerIndex;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitRepositoryConnector;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnector;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryConnector;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.repository.git.gerrit.GerritRepositoryConnector;
import com.melnevo.index.repository.git.gerrit.GerritRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.gitea.GiteaRepositoryConnector;
import com.melnevo.index.repository.git.gitea.GiteaRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnector;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.gitlab.GitLabRepositoryConnector;
import com.melnevo.index.repository.git.gitlab.GitLabRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.scm_manager.ScmManagerRepositoryConnector;
import com.melnevo.index.repository.git.scm_manager.ScmManagerRepositoryConnectorDescriptor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

/** Helper class for creating {@link GitRepositoryConnector}s. */
public final class GitRepositoryConnectorUtils {

	/**
	 * Resolved by log4j from the calling class, so log output is attributed to this helper class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Creates the correct {@link GitRepositoryConnector} for the given connection descriptor. */
	public static @NonNull GitRepositoryConnector createGitRepositoryConnector(
			GitRepositoryConnectorDescriptor repositoryConnectorDescriptor, GitRepositoryInfoIndex gitInfoIndex,
			PublicProjectId projectId, String repositoryId, IndexLayer indexLayer)
			throws StorageException, ConnectorValidationException {

		// Opened once and shared by the indices bundle and the branching layer, so both are bound
		// to the same project.
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		// The connector identifier, not the repository id, decides which cross-repository merge
		// request index is opened. A null descriptor fails here, before the dispatch below is
		// reached.
		GitIndices gitIndices = getGitIndices(gitInfoIndex, projectStorageSystem,
				repositoryConnectorDescriptor.getConnectorIdentifier(), indexLayer);
		// Keyed by repository id, so each repository in a project gets its own branch-pointer
		// layer.
		IBranchingLayer branchPointerIndexBranchingLayer = openBranchPointerIndexBranchingLayer(projectStorageSystem,
				repositoryId);
		return createGitRepositoryConnector(repositoryConnectorDescriptor, gitIndices,
				branchPointerIndexBranchingLayer, indexLayer);
	}

	/**
	 * Resolves the connector subclass only; all index and layer opening that depends on the
	 * project has already happened in the caller.
	 */
	private static @NonNull GitRepositoryConnector createGitRepositoryConnector(
			GitRepositoryConnectorDescriptor repositoryConnectorDescriptor, GitIndices gitIndices,
			IBranchingLayer branchPointerIndexBranchingLayer, IndexLayer indexLayer)
			throws ConnectorValidationException, StorageException {

		// The type checks run top to bottom and the first match returns. A descriptor whose type
		// matches none of them falls through to the generic connector at the end.
		if (repositoryConnectorDescriptor instanceof GitLabRepositoryConnectorDescriptor gitLabRepositoryConnectorDescriptor) {
			return new GitLabRepositoryConnector(gitLabRepositoryConnectorDescriptor, gitIndices,
					branchPointerIndexBranchingLayer);
		}
		// GitHub is the only variant that needs an extra global index (installations) and this
		// class's logger passed in directly.
		if (repositoryConnectorDescriptor instanceof GitHubRepositoryConnectorDescriptor gitHubRepositoryConnectorDescriptor) {
			// The installation index is global, so every GitHub connector built here gets the same
			// index rather than a per-project one.
			return new GitHubRepositoryConnector(gitHubRepositoryConnectorDescriptor,
					indexLayer.openGlobalIndex(GitHubInstallationIndex.class),
					gitIndices, branchPointerIndexBranchingLayer, LOGGER);
		}
		if (repositoryConnectorDescriptor instanceof BitbucketServerRepositoryConnectorDescriptor bitbucketServerRepositoryConnectorDescriptor) {
			return new BitbucketServerRepositoryConnector(bitbucketServerRepositoryConnectorDescriptor, gitIndices,
					branchPointerIndexBranchingLayer);
		}
		if (repositoryConnectorDescriptor instanceof BitbucketCloudRepositoryConnectorDescriptor bitbucketCloudRepositoryConnectorDescriptor) {
			return new BitbucketCloudRepositoryConnector(bitbucketCloudRepositoryConnectorDescriptor, gitIndices,
					branchPointerIndexBranchingLayer);
		}
		if (repositoryConnectorDescriptor instanceof ScmManagerRepositoryConnectorDescriptor scmManagerRepositoryConnectorDescriptor) {
			return new ScmManagerRepositoryConnector(scmManagerRepositoryConnectorDescriptor, gitIndices,
					branchPointerIndexBranchingLayer);
		}
		if (repositoryConnectorDescriptor instanceof AzureDevOpsGitRepositoryConnectorDescriptor azureDevOpsGitRepositoryConnectorDescriptor) {
			return new AzureDevOpsGitRepositoryConnector(azureDevOpsGitRepositoryConnectorDescriptor, gitIndices,
					branchPointerIndexBranchingLayer);
		}
		if (repositoryConnectorDescriptor instanceof GiteaRepositoryConnectorDescriptor giteaRepositoryConnectorDescriptor) {
			return new GiteaRepositoryConnector(giteaRepositoryConnectorDescriptor, gitIndices,
					branchPointerIndexBranchingLayer);
		}
		if (repositoryConnectorDescriptor instanceof GerritRepositoryConnectorDescriptor gerritRepositoryConnectorDescriptor) {
			return new GerritRepositoryConnector(gerritRepositoryConnectorDescriptor, gitIndices,
					branchPointerIndexBranchingLayer);
		}
		// Generic fallback, which receives the same indices bundle and branch-pointer layer as
		// every host-specific connector.
		return new GitRepositoryConnector(repositoryConnectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
	}

	/**
	 * Bundles global indices with project indices into one object, so that each connector
	 * constructor takes a single indices argument.
	 */
	private static GitIndices getGitIndices(GitRepositoryInfoIndex gitInfoIndex,
			CommitResolvingStorageSystem projectStorageSystem, String connectorIdentifier, IndexLayer indexLayer)
			throws StorageException {

		// Arguments are positional, so their order must match the GitIndices constructor exactly.
		// The server options, access tokens and pending garbage collection indices come from the
		// index layer, while the postponed rollback and cross-repository indices come from the
		// project storage system.
		return new GitIndices(gitInfoIndex, indexLayer.openGlobalIndex(ServerOptionIndex.class), indexLayer
				.openGlobalIndex(AccessTokenIndex.class),
				projectStorageSystem.openProjectIndex(PostponedRollbackIndex.class, null),
				indexLayer.openGlobalIndex(PendingGarbageCollectionIndex.class),
				openCrossRepositoryMergeRequestSourceBranchesIndex(projectStorageSystem, connectorIdentifier));
	}

	/**
	 * Opens a branching layer rather than a plain index, under a name that GitBranchPointerIndex
	 * derives from the repository id.
	 */
	private static IBranchingLayer openBranchPointerIndexBranchingLayer(
			CommitResolvingStorageSystem projectStorageSystem, String repositoryId) throws StorageException {

		// For example, two repository ids in one project yield two different index names and thus
		// two separate layers.
		return projectStorageSystem.openBranchingLayer(
				GitBranchPointerIndex.createIndexName(repositoryId),
				GitBranchPointerIndex.class);
	}

	/**
	 * The index name is derived from the connector identifier. Repositories whose descriptors
	 * report the same identifier within one project therefore open the same index.
	 */
	private static CrossRepositoryMergeRequestSourceBranchesIndex openCrossRepositoryMergeRequestSourceBranchesIndex(
			CommitResolvingStorageSystem projectStorageSystem, String connectorIdentifier) throws StorageException {

		return projectStorageSystem.openProjectIndex(
				CrossRepositoryMergeRequestSourceBranchesIndex.class,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier), null);
	}

	/** Creates a {@link GitRepositoryConnection} for the given {@link GitRepositoryConnector}. */
	public static GitRepositoryConnection createGitRepositoryConnection(GitRepositoryConnector connector,
			IndexLayer indexLayer) throws RepositoryException, StorageException {

		// The public field is assigned just before the connection is created. Calling this again
		// with the same connector replaces whatever index an earlier call set.
		connector.externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		// Passes an empty profiling monitor and a never-canceled token, so this caller neither
		// profiles nor can interrupt connection creation.
		return connector
				.createConnection(IProfilingMonitor.EMPTY, ICancelable.neverCanceled());
	}

	/**
	 * Throws even when reached through reflection, so the class can only be used through its
	 * static methods.
	 */
	private GitRepositoryConnectorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
