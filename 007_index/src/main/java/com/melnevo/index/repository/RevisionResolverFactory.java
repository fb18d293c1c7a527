/*
 * Picks the revision resolver for a repository connector descriptor. Git-type descriptors go
 * through the Git path first, and credentials-based descriptors go through the SVN/TFS path
 * second. Each path works out credentials and a repository name or path suffix for its repository
 * type. For GitHub, the credentials come from a GitHub App installation token, and for Bitbucket
 * Cloud they come from the descriptor itself; every other type looks them up in the external
 * credentials index by account identifier. Unsupported types give an empty Optional rather than an
 * exception.
 */
package com.melnevo.index.repository;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.authenticate.github.GitHubAppClient;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRevisionResolver;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.gerrit.GerritRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.GitHubClientHelper;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.svn.SVNRepositoryConnectorDescriptor;
import com.melnevo.index.repository.svn.SVNRevisionResolver;
import com.melnevo.index.repository.tfs.TfsRepositoryConnectorDescriptor;
import com.melnevo.index.repository.tfs.TfsRevisionResolver;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Resolves an {@link IRevisionResolver} for the given repository connector. */
public class RevisionResolverFactory {

	/**
	 * Besides the warning below, this logger is handed to the GitHub helper and the GitHub App
	 * client so their messages are logged under this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Retrieves a revision resolver suitable for the given repository config. */
	public static Optional<IRevisionResolver> getRevisionResolver(ConnectorDescriptorBase connectorDescriptor,
																  InternalProjectId project, IndexLayer indexLayer) throws StorageException {
		// The Git path is tried first. If it yields null (e.g. an SVN or TFS repository type on a
		// Git descriptor), control falls through to the credentials-based check below instead of
		// returning empty.
		if (connectorDescriptor instanceof GitRepositoryConnectorDescriptor gitRepositoryConnectorDescriptor) {
			IRevisionResolver revisionResolver = getGitBasedRevisionResolverInternal(gitRepositoryConnectorDescriptor, project,
					indexLayer);
			if (revisionResolver != null) {
				return Optional.of(revisionResolver);
			}
		}
		if (connectorDescriptor instanceof CredentialsBasedRepositoryConnectorDescriptorBase credentialsBasedConnectorDescriptor) {
			IRevisionResolver revisionResolver = getRevisionResolverForNonGitConnectors(credentialsBasedConnectorDescriptor,
					indexLayer);
			if (revisionResolver != null) {
				return Optional.of(revisionResolver);
			}
		}
		// Reached when neither path produced a resolver, which includes descriptors of neither
		// type.
		LOGGER.warn("No revision resolver that supports: " + connectorDescriptor.connectorEnum.getReadableName() + " yet.");
		return Optional.empty();
	}

	/**
	 * Public variant limited to Git descriptors. It returns the concrete GitRevisionResolver type,
	 * and the Optional is empty whenever the repository type has no Git-based resolver.
	 */
	public static Optional<GitRevisionResolver> getGitBasedRevisionResolver(GitRepositoryConnectorDescriptor gitConnectorDescriptor,
																			InternalProjectId project, IndexLayer indexLayer) throws StorageException {
		return Optional.ofNullable(
				getGitBasedRevisionResolverInternal(gitConnectorDescriptor, project, indexLayer));
	}

	private static @Nullable IRevisionResolver getRevisionResolverForNonGitConnectors(
			CredentialsBasedRepositoryConnectorDescriptorBase connectorDescriptor, IndexLayer indexLayer)
			throws StorageException {
		// Credentials are looked up before the switch, so the lookup happens even for repository
		// types that end up with no resolver.
		ExternalCredentialsIndex credentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		ExternalCredentials credentials = credentialsIndex
				.getExternalCredentials(connectorDescriptor.getAccountIdentifier());

		switch (connectorDescriptor.getRepositoryType()) {
			case SVN:
				// The assertion makes a mismatched descriptor class fail with a clear message
				// instead of an opaque ClassCastException on the cast below.
				CCSMAssert.isInstanceOf(connectorDescriptor, SVNRepositoryConnectorDescriptor.class);
				SVNRepositoryConnectorDescriptor svnConnectorDescriptor = (SVNRepositoryConnectorDescriptor) connectorDescriptor;
				return new SVNRevisionResolver(credentials, svnConnectorDescriptor);
			case TFS:
				CCSMAssert.isInstanceOf(connectorDescriptor, TfsRepositoryConnectorDescriptor.class);
				TfsRepositoryConnectorDescriptor tfsConnectorDescriptor = (TfsRepositoryConnectorDescriptor) connectorDescriptor;
				// TFS also needs branching support, the path suffix and the branch lookup paths
				// from the descriptor. SVN needs only the credentials and the descriptor.
				return new TfsRevisionResolver(credentials, tfsConnectorDescriptor,
						connectorDescriptor.branchingEnabled, connectorDescriptor.getPathSuffix(),
						tfsConnectorDescriptor.branchLookupPaths);
			// Only SVN and TFS are served here. Any other type returns null, and the caller turns
			// that into an empty Optional.
			default:
				return null;
		}
	}

	/**
	 * Returns {@link GitRevisionResolver} based on the connector configuration provided, or null if the repository
	 * type is not git-based.
	 */
	private static @Nullable GitRevisionResolver getGitBasedRevisionResolverInternal(
			GitRepositoryConnectorDescriptor gitConnectorDescriptor,
			InternalProjectId project,
			IndexLayer indexLayer) throws StorageException {

		// Null marks a repository type without a Git-based resolver. An empty string is a valid
		// value, used by GitHub and Bitbucket Cloud.
		String repositoryNameOrPathSuffix;
		// Stays null unless the repository type supplies its own credentials. A null here triggers
		// the account-based lookup after the switch.
		ExternalCredentials credentials = null;

		switch (gitConnectorDescriptor.getRepositoryType()) {
			case GIT:
				repositoryNameOrPathSuffix = gitConnectorDescriptor.getPathSuffix();
				break;
			case GITHUB:
				CCSMAssert.isInstanceOf(gitConnectorDescriptor, GitHubRepositoryConnectorDescriptor.class);
				GitHubRepositoryConnectorDescriptor gitHubConnectorDescriptor = (GitHubRepositoryConnectorDescriptor) gitConnectorDescriptor;

				credentials = getExternalCredentialsForGithubConnector(gitHubConnectorDescriptor, indexLayer);
				repositoryNameOrPathSuffix = "";
				break;
			case BITBUCKET:
				CCSMAssert.isInstanceOf(gitConnectorDescriptor, BitbucketCloudRepositoryConnectorDescriptor.class);
				BitbucketCloudRepositoryConnectorDescriptor bitbucketCloudConnectorDescriptor = (BitbucketCloudRepositoryConnectorDescriptor) gitConnectorDescriptor;
				try {
					// A validation failure is wrapped in StorageException, which matches the
					// method's declared exception type.
					credentials = bitbucketCloudConnectorDescriptor.resolveExternalCredentials();
				} catch (ConnectorValidationException e) {
					throw new StorageException(e);
				}
				repositoryNameOrPathSuffix = "";
				break;
			case GERRIT:
				CCSMAssert.isInstanceOf(gitConnectorDescriptor, GerritRepositoryConnectorDescriptor.class);
				GerritRepositoryConnectorDescriptor gerritConnectorDescriptor = (GerritRepositoryConnectorDescriptor) gitConnectorDescriptor;

				String gerritProjectName = gerritConnectorDescriptor.getGerritProjectName();
				// For example, Gerrit project "core" with path suffix "lib" gives "core/lib".
				repositoryNameOrPathSuffix =
						gerritProjectName + "/" + gerritConnectorDescriptor.getPathSuffix();
				break;
			case FILE_SYSTEM:
			case S3:
			case MULTI_VERSION_FILE_SYSTEM:
			case ARTIFICIAL_MERGE_REQUEST:
			case ARTIFACTORY:
			case S3_EXTERNAL_STORAGE_BACKEND:
			case ABAP_GIT:
			case SVN:
			case TFS:
				// No git-based revision resolver for these repository types
				repositoryNameOrPathSuffix = null;
				break;
			case AZURE_DEVOPS_GIT:
			case BITBUCKET_SERVER:
			case GITEA:
			case GITLAB:
			case SCM_MANAGER:
				// These management-platform types all extend the base class used in this cast, and
				// they use the configured repository name.
				repositoryNameOrPathSuffix = ((GitRepositoryManagementConnectorDescriptorBase) gitConnectorDescriptor).getRepositoryName();
				break;
			default:
				// we want a MatchException if we miss
				throw new MatchException(null, null);
		}
		if (repositoryNameOrPathSuffix == null) {
			return null;
		}

		// Only the GitHub and Bitbucket Cloud cases set credentials, so every other supported type
		// falls back to the credentials stored under the connector's account identifier.
		if (credentials == null) {
			ExternalCredentialsIndex credentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
			String accountIdentifier = gitConnectorDescriptor.getAccountIdentifier();
			credentials = credentialsIndex.getExternalCredentials(accountIdentifier);
		}

		return new GitRevisionResolver(gitConnectorDescriptor, repositoryNameOrPathSuffix, project,
				credentials, indexLayer);
	}

	/**
	 * The GitHub App route works as follows: take the owner from the full repository name, find
	 * the app installation for that owner on the configured server, and build an app client. It
	 * then checks that the installation can see the repository and returns that repository's clone
	 * URL with an installation token as the password.
	 */
	private static ExternalCredentials getExternalCredentialsForGithubConnector(
			GitHubRepositoryConnectorDescriptor gitHubConnectorDescriptor, IndexLayer indexLayer)
			throws StorageException {

		try {
			ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
			AccessTokenIndex accessTokenIndex = indexLayer.openGlobalIndex(AccessTokenIndex.class);
			GitHubInstallationIndex githubInstallationIndex = indexLayer.openGlobalIndex(GitHubInstallationIndex.class);

			String gitHubServerUrl = gitHubConnectorDescriptor.getGitHubServerUrl().url();
			String fullRepositoryName = gitHubConnectorDescriptor.getRepositoryName();
			// Only the first part of the split full name is used; it is the organisation or user
			// that the installation is searched for.
			String organisationOrUser = GitRepositoryManagementConnectorDescriptorBase
					.splitRepositoryName(fullRepositoryName, ProjectConfigurationException::new).getFirst();

			long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(organisationOrUser,
					gitHubServerUrl, fullRepositoryName, githubInstallationIndex, optionIndex, accessTokenIndex,
					ProjectConfigurationException::new, LOGGER);

			GitHubApplicationDescription applicationDescription = GitHubClientHelper.getGitHubApplicationDescriptionForUser(
					organisationOrUser, gitHubServerUrl, installationId, githubInstallationIndex, optionIndex,
					ProjectConfigurationException::new);

			GitHubAppClient client = new GitHubAppClient(applicationDescription, accessTokenIndex, LOGGER);

			// This fails with a configuration error when the installation cannot access the
			// repository, so no token is created for a repository outside the installation's
			// scope.
			InstallationRepository repository =
					client.getInstallationRepositories(installationId)
							.getRepositoryByFullName(fullRepositoryName)
							.orElseThrow(() -> new ProjectConfigurationException(
									"Repository '%s' not found. This either does not exist or the installation is not allowed to access the repository.".formatted(
											fullRepositoryName)));

			// The token comes from the client, which is built with the access token index.
			String installationToken = client.getOrCreateInstallationToken(installationId);

			// The repository's clone URL becomes the credentials' URL, and the installation token
			// is paired with the fixed user name "x-access-token".
			return new ExternalCredentials("dummy", repository.getCloneUrl(), "x-access-token",
					installationToken);
		} catch (ProjectConfigurationException | ServiceCallException e) {
			// Both configuration and service call failures surface to callers as StorageException,
			// the only checked exception the factory methods declare.
			throw new StorageException(e);
		}
	}
}
