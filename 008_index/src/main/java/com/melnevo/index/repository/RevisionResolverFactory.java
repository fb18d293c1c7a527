/*
 * Picks a revision resolver for a repository connector descriptor by checking its class and
 * repository type. Git descriptors are tried first: a repository path string and an external
 * account are derived per type, the account coming from the connector itself for Bitbucket Cloud
 * and GitHub or else from the global external account index, and then a GitRevisionResolver is
 * built. Credentials-based descriptors of SVN or TFS type get dedicated resolvers built with the
 * account looked up by identifier. Unsupported types end in an empty result, and checked
 * configuration or service errors are rethrown as StorageException.
 */
package com.melnevo.index.repository;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRevisionResolver;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.gerrit.GerritRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.GitHubAppBasedRepositoryAccessHelper;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.svn.SVNRepositoryConnectorDescriptor;
import com.melnevo.index.repository.svn.SVNRevisionResolver;
import com.melnevo.index.repository.tfs.TfsRepositoryConnectorDescriptor;
import com.melnevo.index.repository.tfs.TfsRevisionResolver;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.Nullable;

/**
 * Creates a {@link IRevisionResolver} for a repository specified in a connector descriptor.
 * <p>
 * A new resolver is created on each request.
 */
public class RevisionResolverFactory {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Create an {@link IRevisionResolver} for a given {@link ConnectorDescriptorBase}.
	 *
	 * @param connectorDescriptor the configuration for the target repository
	 * @param project             the target project
	 * @param indexLayer          access to persistence storage
	 * @return The revision resolver if supported, otherwise empty.
	 * @throws StorageException if the access to persistence layer fails
	 */
	public static Optional<IRevisionResolver> getRevisionResolver(
			ConnectorDescriptorBase connectorDescriptor, InternalProjectId project,
			IndexLayer indexLayer) throws StorageException {
		// The Git branch runs first; when it yields null, control falls through to the
		// credentials-based check. A descriptor that is an instance of both classes can therefore
		// still get an SVN or TFS resolver.
		if (connectorDescriptor instanceof GitRepositoryConnectorDescriptor descriptor) {
			GitRevisionResolver gitRevisionResolver = getGitBasedRevisionResolverInternal(descriptor,
					project, indexLayer);
			if (gitRevisionResolver != null) {
				return Optional.of(gitRevisionResolver);
			}
		}

		if (connectorDescriptor instanceof CredentialsBasedRepositoryConnectorDescriptorBase descriptor) {
			IRevisionResolver genericRevisionresolver = getRevisionResolverForNonGitConnectors(descriptor,
					indexLayer);
			if (genericRevisionresolver != null) {
				return Optional.of(genericRevisionresolver);
			}
		}

		// Reached when neither branch produced a resolver, for example a Git descriptor whose type
		// maps to no path and which is not an SVN or TFS credentials descriptor.
		LOGGER.warn("No revision resolver that supports: {} yet.", connectorDescriptor.connectorEnum.getReadableName());
		return Optional.empty();
	}

	/**
	 * Retrieves a {@link GitRevisionResolver} for a {@link GitRepositoryConnectorDescriptor}
	 *
	 * @param descriptor the configuration for the Git repository
	 * @param project    the target project
	 * @param indexLayer access to persistence storage
	 * @return the GIT revision resolver, or empty if the repository type is not supported
	 * @throws StorageException if the access to persistence layer fails
	 */
	public static Optional<GitRevisionResolver> getGitBasedRevisionResolver(
			GitRepositoryConnectorDescriptor descriptor, InternalProjectId project, IndexLayer indexLayer) throws StorageException {
		// Wraps the nullable internal result, so types that the switch maps to null come back as
		// empty instead of null.
		return Optional.ofNullable(getGitBasedRevisionResolverInternal(descriptor, project, indexLayer));
	}

	private static @Nullable IRevisionResolver getRevisionResolverForNonGitConnectors(
			CredentialsBasedRepositoryConnectorDescriptorBase descriptor,
			IndexLayer indexLayer) throws StorageException {
		ExternalAccountIndex externalAccountIndex =
				indexLayer.openGlobalIndex(ExternalAccountIndex.class);
		// This is null when no account is stored under the identifier, and it is passed to the
		// resolver unchanged.
		@Nullable ExternalAccount externalAccount =
				externalAccountIndex.getExternalAccount(descriptor.getAccountIdentifier());
		// Only SVN and TFS are handled, and each assert checks that the descriptor class matches
		// the type before the cast. Any other type returns null, which makes getRevisionResolver
		// log a warning and return empty.
		switch (descriptor.getRepositoryType()) {
			case SVN:
				CCSMAssert.isInstanceOf(descriptor, SVNRepositoryConnectorDescriptor.class);
				SVNRepositoryConnectorDescriptor svnDescriptor = (SVNRepositoryConnectorDescriptor) descriptor;

				return new SVNRevisionResolver(
						externalAccount,
						svnDescriptor
				);
			case TFS:
				CCSMAssert.isInstanceOf(descriptor, TfsRepositoryConnectorDescriptor.class);
				TfsRepositoryConnectorDescriptor tfsDescriptor = (TfsRepositoryConnectorDescriptor) descriptor;

				// Unlike SVN, the TFS resolver also receives the branching flag, the path suffix
				// and the branch lookup paths from the descriptor.
				return new TfsRevisionResolver(
						externalAccount,
						tfsDescriptor,
						descriptor.branchingEnabled,
						descriptor.getPathSuffix(),
						tfsDescriptor.branchLookupPaths
				);
			default:
				return null;
		}
	}

	private static @Nullable GitRevisionResolver getGitBasedRevisionResolverInternal(
			GitRepositoryConnectorDescriptor descriptor,
			InternalProjectId project,
			IndexLayer indexLayer) throws StorageException {
		// This stays null unless the BITBUCKET or GITHUB case sets it, in which case the index
		// lookup below is skipped.
		ExternalAccount externalAccount = null;
		// The computed path depends on the type. For example, GERRIT with project name "core" and
		// path suffix "lib" yields "core/lib", GIT uses only the path suffix, and a null result
		// means no resolver.
		String repositoryUrl = switch (descriptor.getRepositoryType()) {
			// we cannot handle these types in this context
			case SVN, TFS, FILE_SYSTEM, S3, MULTI_VERSION_FILE_SYSTEM, ARTIFACTORY, ABAP_GIT, ARTIFICIAL_MERGE_REQUEST -> null;
			// cases where getRepositoryPath can be used
			case AZURE_DEVOPS_GIT, BITBUCKET_SERVER, GITEA, GITLAB, SCM_MANAGER ->
					((GitRepositoryManagementConnectorDescriptorBase) descriptor).getRepositoryPath();
			// Bitbucket Cloud takes its account from the descriptor itself. A validation failure
			// is rethrown as StorageException so that the method keeps a single checked exception.
			case BITBUCKET -> {
				CCSMAssert.isInstanceOf(descriptor, BitbucketCloudRepositoryConnectorDescriptor.class);
				BitbucketCloudRepositoryConnectorDescriptor bitbucketDescriptor =
						(BitbucketCloudRepositoryConnectorDescriptor) descriptor;
				try {
					externalAccount = bitbucketDescriptor.resolveExternalAccount();
				} catch (ConnectorValidationException e) {
					// rethrow an invalid connector configuration as storage error
					throw new StorageException(e);
				}
				// The path is empty but not null, so a resolver is still built for this type.
				yield "";
			}
			case GIT -> descriptor.getPathSuffix();
			// GitHub credentials come from an app installation token, not from the external
			// account index.
			case GITHUB -> {
				CCSMAssert.isInstanceOf(descriptor, GitHubRepositoryConnectorDescriptor.class);
				GitHubRepositoryConnectorDescriptor gitHubDescriptor =
						(GitHubRepositoryConnectorDescriptor) descriptor;
				externalAccount = getExternalAccountForGithubConnector(gitHubDescriptor, indexLayer);
				yield "";
			}
			case GERRIT -> {
				CCSMAssert.isInstanceOf(descriptor, GerritRepositoryConnectorDescriptor.class);
				GerritRepositoryConnectorDescriptor gerritDescriptor =
						(GerritRepositoryConnectorDescriptor) descriptor;
				yield gerritDescriptor.getGerritProjectName() + "/" + gerritDescriptor.getPathSuffix();
			}
		};
		// repository types that cannot be handled here have no resolver
		if (repositoryUrl == null) {
			return null;
		}
		// Fallback lookup by account identifier. The result may still be null, and it is passed on
		// as is.
		if (externalAccount == null) {
			ExternalAccountIndex externalAccountIndex =
					indexLayer.openGlobalIndex(ExternalAccountIndex.class);
			String accountIdentifier = descriptor.getAccountIdentifier();
			externalAccount = externalAccountIndex.getExternalAccount(accountIdentifier);
		}
		return new GitRevisionResolver(descriptor, repositoryUrl, project, externalAccount, indexLayer);
	}

	private static ExternalAccount getExternalAccountForGithubConnector(
			GitHubRepositoryConnectorDescriptor descriptor,
			IndexLayer indexLayer) throws StorageException {
		try {
			String gitHubServerUrl = descriptor.getGitHubServerUrl().url();
			String gitHubRepositoryPath = descriptor.getRepositoryPath();

			GitHubAppBasedRepositoryAccessHelper<ProjectConfigurationException> gitHubAppBasedRepositoryAccessHelper =
					new GitHubAppBasedRepositoryAccessHelper<>(
							gitHubServerUrl,
							gitHubRepositoryPath,
							indexLayer.openGlobalStorageSystem(),
							ProjectConfigurationException::new, LOGGER);
			// The account is built from the repository clone URL, with user name "x-access-token"
			// and the installation access token as the secret.
			return new ExternalAccount("github", gitHubAppBasedRepositoryAccessHelper.getRepositoryCloneUrl(),
					"x-access-token",
					gitHubAppBasedRepositoryAccessHelper.getInstallationAccessToken());
		} catch (ProjectConfigurationException | ServiceCallException e) {
			// Both configuration and service-call failures surface as StorageException, matching
			// the Bitbucket case.
			throw new StorageException(e);
		}
	}

}
