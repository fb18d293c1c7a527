/*
 * Builds the files retriever that matches a repository connector. The connector's repository type
 * selects one retriever class in a switch. Each branch gathers only what that class takes: global
 * indexes opened through the index layer, the project's configuration, the credentials from the
 * supplier, or the commit tree index of another connector. The credentials supplier is called only
 * in branches that pass credentials on. The Bitbucket Cloud and GitHub branches instead take the
 * user's name and the access token index.
 */
package com.melnevo.index.repository.retrievers;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryFilesRetriever;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionInterpretationFactory;
import com.melnevo.index.repository.artifact_store.s3.S3FilesRetriever;
import com.melnevo.index.repository.filesystem.FileSystemFilesRetriever;
import com.melnevo.index.repository.filesystem.multiversion.MultiVersionFileSystemFilesRetriever;
import com.melnevo.index.repository.git.GitFilesRetriever;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitFilesRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudDataRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerFilesRetriever;
import com.melnevo.index.repository.git.gerrit.GerritFilesRetriever;
import com.melnevo.index.repository.git.gitea.GiteaFilesRetriever;
import com.melnevo.index.repository.git.github.GitHubDataRetriever;
import com.melnevo.index.repository.git.gitlab.GitLabFilesRetriever;
import com.melnevo.index.repository.git.scm_manager.ScmManagerFilesRetriever;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapFilesRetriever;
import com.melnevo.index.repository.svn.SVNFilesRetriever;
import com.melnevo.index.repository.tfs.TfsFilesRetriever;

import java.util.Optional;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Responsible for creating instances of {@link IFilesRetriever}. */
public class FilesRetrieverFactory {

	/**
	 * Shared with the retrievers whose constructors take a logger. This is the same logger that
	 * the caller passed in.
	 */
	private final Logger logger;

	/** Is needed to be able to resolve the optional commit tree of foreign connectors. */
	private final IndexLayer indexLayer;

	public FilesRetrieverFactory(IndexLayer indexLayer, Logger logger) {
		this.logger = logger;
		this.indexLayer = indexLayer;
	}

	/**
	 * The switch expression has no default, so it must cover every ERepositoryConnector constant;
	 * adding a constant without a case fails to compile. A null projectName yields a null project
	 * configuration for the branches that load one.
	 */
	@SuppressWarnings("unchecked")
	public @NonNull IFilesRetriever getFilesRetriever(@Nullable IProjectId projectName, @NonNull User user,
			@NonNull Supplier<@NonNull ExternalCredentials> credentials, @NonNull ConnectorConfiguration connector)
			throws StorageException, RepositoryException {
		// The type is resolved before anything is opened, so an unsupported connector fails with
		// IllegalArgumentException without touching any index or the credentials supplier.
		return switch (getConnectorType(connector)) {
			case ARTIFACTORY -> new ArtifactoryFilesRetriever(loadProjectConfiguration(projectName), connector,
					credentials.get(), openForeignCommitTreeIndex(projectName, connector), logger);
			case FILE_SYSTEM -> new FileSystemFilesRetriever(openServerOptionIndex(), connector);
			case MULTI_VERSION_FILE_SYSTEM ->
					new MultiVersionFileSystemFilesRetriever(openServerOptionIndex(), connector);
			case S3 -> new S3FilesRetriever(connector, loadProjectConfiguration(projectName), credentials.get(),
					openForeignCommitTreeIndex(projectName, connector));
			case SVN -> new SVNFilesRetriever(connector, credentials.get());
			case TFS -> new TfsFilesRetriever(connector, credentials.get());
			case AZURE_DEVOPS_GIT ->
					new AzureDevOpsGitFilesRetriever(openServerOptionIndex(), connector, credentials.get(), logger);
			// Bitbucket Cloud, like GitHub below, does not call the credentials supplier; it gets
			// the user name, the access token index and the global storage system instead.
			case BITBUCKET -> new BitbucketCloudDataRetriever(openServerOptionIndex(), openAccessTokenIndex(),
					loadProjectConfiguration(projectName), connector, user.getUsername(),
					indexLayer.openGlobalStorageSystem(), logger);
			case BITBUCKET_SERVER ->
					new BitbucketServerFilesRetriever(openServerOptionIndex(), connector, credentials.get(), logger);
			case GERRIT -> new GerritFilesRetriever(openServerOptionIndex(), connector, credentials.get());
			// Artificial merge request connectors are served by the plain Git retriever.
			case GIT, ARTIFICIAL_MERGE_REQUEST ->
					new GitFilesRetriever(openServerOptionIndex(), connector, credentials.get());
			case GITHUB -> new GitHubDataRetriever(openGithubInstallationIndex(), openAccessTokenIndex(),
					openServerOptionIndex(), logger, loadProjectConfiguration(projectName), connector,
					user.getUsername());
			case GITLAB -> new GitLabFilesRetriever(openServerOptionIndex(), connector, credentials.get(), logger);
			case SCM_MANAGER ->
					new ScmManagerFilesRetriever(openServerOptionIndex(), connector, credentials.get(), logger);
			case ABAP_GIT -> new AbapFilesRetriever(openServerOptionIndex(), connector);
			case GITEA -> new GiteaFilesRetriever(openServerOptionIndex(), connector, credentials.get(), logger);
		};
	}

	/**
	 * An empty repository type becomes an IllegalArgumentException whose message quotes the
	 * connector's raw type.
	 */
	private static @NonNull ERepositoryConnector getConnectorType(ConnectorConfiguration connector)
			throws IllegalArgumentException {
		return connector.getRepositoryType().orElseThrow(
				() -> new IllegalArgumentException("Unsupported connector '%s'.".formatted(connector.getType())));
	}

	/**
	 * Returns null rather than throwing when no project is given.
	 */
	private @Nullable ProjectConfiguration loadProjectConfiguration(@Nullable IProjectId projectName)
			throws StorageException {
		return projectName != null ? ProjectConfigurationUtils.getProjectConfiguration(projectName, indexLayer) : null;
	}

	@SuppressWarnings("unchecked")
	private AccessTokenIndex openAccessTokenIndex() throws StorageException {
		return (AccessTokenIndex) indexLayer.openGlobalIndex(AccessTokenIndex.class);
	}

	@SuppressWarnings("unchecked")
	private ServerOptionIndex openServerOptionIndex() throws StorageException {
		return (ServerOptionIndex) indexLayer.openGlobalIndex(ServerOptionIndex.class);
	}

	@SuppressWarnings("unchecked")
	private GitHubInstallationIndex openGithubInstallationIndex() throws StorageException {
		return (GitHubInstallationIndex) indexLayer.openGlobalIndex(GitHubInstallationIndex.class);
	}

	/**
	 * Only the Artifactory and S3 branches call this. It yields an index only when the connector
	 * has a "Timestamp Interpretation" option and that option names another connector. Otherwise
	 * it returns null, and the retriever then gets no foreign commit tree.
	 */
	@SuppressWarnings("unchecked")
	private @Nullable CommitTreeIndex openForeignCommitTreeIndex(IProjectId projectId,
			ConnectorConfiguration connectorConfig) throws StorageException, RepositoryException {
		// A missing option arrives as null and becomes an empty Optional here.
		Optional<String> timestampInterpretationOption = Optional.ofNullable(
				connectorConfig.getOptionValue("Timestamp Interpretation"));
		if (timestampInterpretationOption.isEmpty()) {
			return null;
		}

		// A timestamp interpretation may be set without referencing another connector; that case
		// also ends with null.
		Optional<String> foreignConnectorIdentifier = ERevisionInterpretationFactory.getReferencedConnectorId(
				timestampInterpretationOption.get());
		if (foreignConnectorIdentifier.isEmpty()) {
			return null;
		}

		// The foreign connector's commit tree is opened in the current project, under the index
		// name derived from that connector's identifier.
		return (CommitTreeIndex) indexLayer.openProjectIndex(projectId, CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(foreignConnectorIdentifier.get()), null);
	}
}
