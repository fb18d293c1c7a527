/*
 * Lazily resolves, for one repository name, the GitHub app installation that can reach it, then
 * that app's description, an authenticated app client and the repository's metadata. Each of these
 * is computed on first use through a memoizing supplier, and later calls reuse the result. The
 * suppliers chain: fetching the repository needs a repositories client, which needs the app
 * description and an installation token, and both of those depend on the installation id. The
 * installation id comes from the installation index, which is fully re-synchronized when it lacks
 * an answer. Every configuration or access failure is reported as X, built by the exception
 * factory from a message.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.dto.GitHubRepository;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndexSynchronizer;
import com.melnevo.core.authenticate.github.index.LongKey;
import com.melnevo.core.authenticate.github.index.OrgOrUserInstallationsKey;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.client.GitHubRepositoriesClient;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithTwoExceptions;
import org.jspecify.annotations.Nullable;

/**
 * Resolves a GitHub app installation, either from an index or by looking for the one with access to the
 * configured repository when first accessed. Provides access to an authenticated {@link GitHubAppClient}.
 *
 * @param <X> the exception type to throw when the GitHub app connection is misconfigured
 */
public class GitHubAppBasedRepositoryAccessHelper<X extends Exception> {

	private final String gitHubServerUrl;
	private final String repositoryName;
	private final GitHubInstallationIndex installationIndex;
	private final ServerOptionIndex serverOptionIndex;
	private final AccessTokenIndex accessTokenIndex;
	/**
	 * Turns an error message into the caller's exception type X. Every "not found" or "not
	 * accessible" outcome in this class is thrown through it.
	 */
	private final Function<String, X> exceptionFactory;

	/**
	 * Holds the resolved installation id. The app description, app client and repository suppliers
	 * all reach it directly or indirectly, so only the first of them to run does the index lookup.
	 */
	private final MemoizingSupplierWithExceptions<Long> installationId;
	private final MemoizingSupplierWithExceptions<GitHubApplicationDescription> applicationDescription;
	private final MemoizingSupplierWithExceptions<GitHubAppClient> gitHubAppClient;
	private final MemoizingSupplierWithExceptions<GitHubRepository> gitHubRepository;
	private final Logger logger;

	public GitHubAppBasedRepositoryAccessHelper(
			String gitHubServerUrl,
			String repositoryName,
			GlobalStorageSystem globalStorageSystem,
			Function<String, X> exceptionFactory,
			Logger logger
	)
			throws StorageException {
		this(
				gitHubServerUrl,
				repositoryName,
				globalStorageSystem.openGlobalIndex(GitHubInstallationIndex.class),
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class),
				globalStorageSystem.openGlobalIndex(AccessTokenIndex.class),
				exceptionFactory,
				logger
		);
	}

	public GitHubAppBasedRepositoryAccessHelper(
			String gitHubServerUrl,
			String repositoryName,
			GitHubInstallationIndex installationIndex,
			ServerOptionIndex serverOptionIndex,
			AccessTokenIndex accessTokenIndex,
			Function<String, X> exceptionFactory,
			Logger logger
	) {
		this.gitHubServerUrl = gitHubServerUrl;
		this.repositoryName = repositoryName;
		this.installationIndex = installationIndex;
		this.serverOptionIndex = serverOptionIndex;
		this.accessTokenIndex = accessTokenIndex;
		this.exceptionFactory = exceptionFactory;
		this.logger = logger;

		// The gitHubAppClient lambda reads the applicationDescription field only when it runs, so
		// it shares the same memoized description as getApplicationDescription.
		this.installationId = new MemoizingSupplierWithExceptions<>(this::findInstallationForRepository);
		this.applicationDescription = new MemoizingSupplierWithExceptions<>(this::retrieveApplicationDescription);
		this.gitHubAppClient = new MemoizingSupplierWithExceptions<>(
				() -> new GitHubAppClient(applicationDescription.get(), accessTokenIndex, logger));
		this.gitHubRepository = new MemoizingSupplierWithExceptions<>(this::fetchRepository);
	}

	/** Returns the installation id to use for GitHub operations */
	public long getInstallationId() throws X, StorageException {
		return installationId.get();
	}

	/** Returns the {@link GitHubApplicationDescription} for the configured repository */
	public GitHubApplicationDescription getApplicationDescription() throws X, StorageException {
		return applicationDescription.get();
	}

	/** Returns the {@link GitHubAppClient} for the configured repository */
	public GitHubAppClient getAppClient() throws X, StorageException {
		return gitHubAppClient.get();
	}

	/** Returns the {@link GitHubRepository} with metadata about the configured repository */
	public GitHubRepository getGitHubRepository() throws X, StorageException {
		return gitHubRepository.get();
	}

	/** Obtains an installation access token */
	public String getInstallationAccessToken() throws X, ServiceCallException, StorageException {
		// The token is not cached by this class. Each call asks the app client again, using the
		// memoized installation id.
		return gitHubAppClient.get().getOrCreateInstallationToken(getInstallationId());
	}

	/** Creates a {@link GitHubPullRequestClient} that authenticates with the installation access token */
	public GitHubPullRequestClient createGitHubPullRequestClient() throws X, StorageException, ServiceCallException {
		// Each call builds a new client and requests a token again. Only the description and
		// installation id are reused.
		return new GitHubPullRequestClient(applicationDescription.get(), getInstallationAccessToken(), logger);
	}

	/** Creates a {@link GitHubRepositoriesClient} that authenticates with the installation access token */
	public GitHubRepositoriesClient createGitHubRepositoriesClient() throws X, StorageException, ServiceCallException {
		return new GitHubRepositoriesClient(applicationDescription.get(), getInstallationAccessToken(), logger);
	}

	/** Gets the clone URL for the configured repository */
	public String getRepositoryCloneUrl() throws X, StorageException, ServiceCallException {
		return getGitHubRepository().cloneUrl();
	}

	/** Gets the HTML URL for the configured repository */
	public String getRepositoryHtmlUrl() throws X, StorageException, ServiceCallException {
		return getGitHubRepository().htmlUrl();
	}

	/** Finds the GitHub app installation providing access to the configured repository */
	private long findInstallationForRepository() throws X, StorageException {
		// Only the owner part of the split repository name is used here, because installations are
		// indexed per organization or user together with the server URL.
		String organizationOrUser =
				GitRepositoryManagementConnectorDescriptorBase.splitRepositoryName(this.repositoryName, exceptionFactory).getFirst();
		OrgOrUserInstallationsKey orgOrUserInstallationsKey =
				new OrgOrUserInstallationsKey(gitHubServerUrl, organizationOrUser);
		boolean performedFullSync = false;
		// Do a full sync if the index has nothing yet for this organization or user
		Set<Long> installationsForOrganization =
				installationIndex.getInstallationsForOrganization(orgOrUserInstallationsKey);
		// An empty index entry means this owner has never been synced, so a full synchronization
		// is done before searching.
		if (installationsForOrganization.isEmpty()) {
			GitHubInstallationIndexSynchronizer
					.performFullInstallationIndexSynchronisation(serverOptionIndex, installationIndex,
							accessTokenIndex, logger);
			performedFullSync = true;
		}
		Long installationId = findInstallationForRepository(orgOrUserInstallationsKey);
		// A sync is also done when the owner is known but no installation lists the repository
		// yet, for example after the app was granted access to a new repository. The flag ensures
		// at most one full sync per lookup: an empty owner entry triggers the first sync, and a
		// still-missing repository then throws instead of syncing twice.
		if (installationId == null && !performedFullSync) {
			GitHubInstallationIndexSynchronizer
					.performFullInstallationIndexSynchronisation(serverOptionIndex, installationIndex,
							accessTokenIndex, logger);
			installationId = findInstallationForRepository(orgOrUserInstallationsKey);
		}
		if (installationId != null) {
			return installationId;
		}
		// This is reached only when the owner has installations but none lists the repository. An
		// owner with no installations even after a sync makes the overload throw its own message
		// instead.
		throw exceptionFactory.apply(
				"No GitHub app installation for organization or user '%s' and GitHub URL '%s' with access to repository '%s' found. Maybe you need to install the GitHub App first."
						.formatted(organizationOrUser, gitHubServerUrl, this.repositoryName));
	}

	/**
	 * Returns the first installation, in set iteration order, whose repository set contains the
	 * full configured name as an exact string. Returns null when installations exist but none
	 * matches, and throws X when the owner has no installations at all.
	 */
	private @Nullable Long findInstallationForRepository(OrgOrUserInstallationsKey orgOrUserInstallationsKey)
			throws StorageException, X {
		Set<Long> installationsForOrganization =
				installationIndex.getInstallationsForOrganization(orgOrUserInstallationsKey);
		if (installationsForOrganization.isEmpty()) {
			throw exceptionFactory.apply(
					"No GitHub app installation found for organization or user '%s' and GitHub URL '%s'. Maybe you need to install the GitHub App first."
							.formatted(orgOrUserInstallationsKey.organizationOrUser(),
									orgOrUserInstallationsKey.gitHubServerUrl()));
		}

		for (long installationId : installationsForOrganization) {
			Set<String> availableRepositories = installationIndex.getRepositoriesForInstallation(installationId);
			if (availableRepositories.contains(repositoryName)) {
				return installationId;
			}
		}
		return null;
	}

	/** Fetches the configured repository from the GitHub repository API using the installation token */
	private GitHubRepository fetchRepository() throws X, StorageException {
		GitHubRepositoriesClient repositoriesClient;
		// A token failure here is reported separately from a failure of the repository call
		// itself, so the message tells which step broke.
		try {
			repositoriesClient = createGitHubRepositoriesClient();
		} catch (ServiceCallException e) {
			throw exceptionFactory.apply(
					"Failed to obtain an installation access token for repository '%s'. The GitHub App may have been uninstalled or its permissions revoked.\n%s"
							.formatted(repositoryName, e.getMessage()));
		}
		try {
			Pair<String, String> ownerAndRepository =
					GitRepositoryManagementConnectorDescriptorBase.splitRepositoryName(repositoryName, exceptionFactory);
			PlatformRepositoryIdentifier repositoryIdentifier =
					new PlatformRepositoryIdentifier(ownerAndRepository.getFirst(), ownerAndRepository.getSecond());
			return repositoriesClient.getRepository(repositoryIdentifier);
		} catch (ServiceCallException e) {
			// Already memoized by the time the client was created, so this does not repeat the
			// index lookup or a sync.
			long installationId = getInstallationId();
			// GitHub responded with 301 Moved Permanently or 404 Not Found, indicating that
			// the repository does not exist anymore and thus we remove it from the installation index.
			if (e.getStatusCode() == HttpURLConnection.HTTP_MOVED_PERM || e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				// This only removes the entry from the persistent index. The installation id
				// memoized in this helper is kept, and X is still thrown below.
				installationIndex.removeRepositoriesFromInstallation(installationId, List.of(repositoryName));
			}

			throw exceptionFactory.apply(
					"Failed to access repository '%s' via installation %d. The repository either does not exist or is not accessible by the GitHub app installation.\n%s"
							.formatted(repositoryName, installationId, e.getMessage()));
		}
	}

	private GitHubApplicationDescription retrieveApplicationDescription() throws X, StorageException {
		// Forces installation resolution, including any full sync, before the app id can be looked
		// up.
		Long resolvedInstallationId = this.installationId.get();

		// orElseThrow turns a missing app id for the installation into X, naming the server,
		// repository and installation in the message.
		long appId = installationIndex.getAppId(new LongKey(resolvedInstallationId))
				.orElseThrow(() -> exceptionFactory.apply(
						"No configured App found on the provided GitHub instance: %s with access to repository '%s' and installation ID '%s'. Maybe you need to install the GitHub App first."
								.formatted(gitHubServerUrl, repositoryName, resolvedInstallationId)));
		// The app id is passed as a decimal string, for example 12345 becomes "12345".
		return GitHubAppUtils
				.loadConfiguredApplication(Long.toString(appId), gitHubServerUrl, serverOptionIndex, exceptionFactory);
	}

	/** Memoizing version of {@link SupplierWithTwoExceptions} */
	private class MemoizingSupplierWithExceptions<T> implements SupplierWithTwoExceptions<T, X, StorageException> {

		/**
		 * Holds the computed result, which is valid only once supplier has been set to null.
		 */
		private T value;
		/**
		 * Non-null means not yet computed successfully. Clearing it after success also releases
		 * the lambda and whatever it captured.
		 */
		private SupplierWithTwoExceptions<T, X, StorageException> supplier;

		private MemoizingSupplierWithExceptions(SupplierWithTwoExceptions<T, X, StorageException> supplier) {
			this.supplier = supplier;
		}

		@Override
		public synchronized T get() throws X, StorageException {
			if (supplier != null) {
				// If supplier.get() throws, the next line is skipped, so supplier stays set and
				// the next call retries. Failures are not cached, but a successful null result
				// would be.
				value = supplier.get();
				supplier = null;
			}
			return value;
		}

	}

}
