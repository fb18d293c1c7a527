/*
 * Resolves which GitHub App installation can reach a repository and builds authenticated GitHub
 * clients from it. Installation lookups read the installation index, and a full index
 * synchronisation against every configured app is run when the index does not know the owner or
 * the repository. Instance methods resolve the installation, app description and app client once
 * for the first repository they are asked about, cache them in the helper, and reuse that state on
 * every later call. Static methods take all indexes as arguments, so callers can use them without
 * an instance.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.authenticate.github.GitHubAppClient;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.core.authenticate.github.index.LongKey;
import com.melnevo.core.authenticate.github.index.OrgOrUserInstallationsKey;
import com.melnevo.index.repository.git.github.services.ExtendedGitHubClient;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.net.UrlUtils;

/**
 * Helper class for using the GitHub Java API classes. Contains common methods both for uploaders and connectors.
 */
public class GitHubClientHelper {

	/**
	 * Left unset by the logger-only constructor, which assigns only the logger; the three-argument
	 * constructor fills this and the server URL.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private GitHubInstallationIndex installationIndex;

	@StepParameter("github-url")
	private String gitHubServerUrl;

	/**
	 * Set together with the app client and installation ID by ensureInitialized; null until the
	 * first instance call that needs a client, token or URI.
	 */
	private GitHubApplicationDescription applicationDescription;
	private GitHubAppClient gitHubAppClient;
	/**
	 * Guards the cached state above: once true, ensureInitialized returns at once and later calls
	 * reuse the installation of the first repository, whatever repository name they pass.
	 */
	private boolean initialized = false;
	private Long installationId = null;

	private final Logger logger;

	public GitHubClientHelper(Logger logger) {
		this.logger = logger;
	}

	public GitHubClientHelper(String gitHubServerUrl, GitHubInstallationIndex installationIndex, Logger logger) {
		this.gitHubServerUrl = gitHubServerUrl;
		this.installationIndex = installationIndex;
		this.logger = logger;
	}

	/**
	 * Finds the correct installation ID for an organization or user and repository. It will sync the installation
	 * index if the installation is not found, to make sure that it is up to date.
	 *
	 * @param exceptionFactory produces the exception that should be thrown
	 */
	public static <X extends Exception> long findInstallationForOrganizationOrUser(
			String organizationOrUser, String gitHubServerUrl, String repositoryName,
			GitHubInstallationIndex installationIndex, ServerOptionIndex optionIndex, AccessTokenIndex accessTokenIndex,
			Function<String, X> exceptionFactory, Logger logger) throws X, StorageException,
			ServiceCallException {
		// The key pairs the server URL with the owner, so the same owner name on two GitHub
		// servers maps to separate installation sets.
		OrgOrUserInstallationsKey orgOrUserInstallationsKey =
				new OrgOrUserInstallationsKey(gitHubServerUrl, organizationOrUser);
		Set<Long> installationsForOrganization =
				installationIndex.getInstallationsForOrganization(orgOrUserInstallationsKey);

		boolean performedFullSync = false;
		// An owner unknown to the index triggers a sync before any lookup, so a freshly installed
		// app is found on the first request.
		if (installationsForOrganization.isEmpty()) {
			performFullInstallationIndexSynchronisation(optionIndex, installationIndex, accessTokenIndex, logger);
			performedFullSync = true;
		}
		// Throws through the factory if the owner still has no installations after that sync, and
		// returns null if installations exist but none lists the repository.
		Long installationId = findInstallationForRepository(
				orgOrUserInstallationsKey, repositoryName, installationIndex, exceptionFactory);
		if (installationId != null) {
			return installationId;
		}

		// At most one sync runs per call: when the index was already refreshed above, a second
		// sync would give the same answer, so the call fails here.
		if (performedFullSync) {
			throw exceptionFactory.apply(("No GitHub app installation for organization or user '%s' and GitHub URL '%s' " +
					"with access to repository '%s' found. Maybe you need to install the GitHub App first.")
							.formatted(organizationOrUser, gitHubServerUrl, repositoryName));
		}

		// The owner had installations, but none listed the repository, e.g. a repository added to
		// installation 7 after the last sync; one sync then refreshes the repository lists before
		// the retry.
		performFullInstallationIndexSynchronisation(optionIndex, installationIndex, accessTokenIndex, logger);
		installationId = findInstallationForRepository(
				orgOrUserInstallationsKey, repositoryName, installationIndex, exceptionFactory);
		if (installationId != null) {
			return installationId;
		}

		throw exceptionFactory.apply(("No GitHub app installation for organization or user '%s' and GitHub URL '%s' " +
				"with access to repository '%s' found. Maybe you need to install the GitHub App first.")
						.formatted(organizationOrUser, gitHubServerUrl, repositoryName));
	}

	/**
	 * Returns the first installation whose stored repository set contains the name, comparing the
	 * full repository name exactly; set iteration order decides which one wins if several qualify.
	 */
	private static <X extends Exception> @Nullable Long findInstallationForRepository(
			OrgOrUserInstallationsKey orgOrUserInstallationsKey, String repositoryName,
			GitHubInstallationIndex installationIndex,
			Function<String, X> exceptionFactory) throws X, StorageException {
		Set<Long> installationsForOrganization =
				installationIndex.getInstallationsForOrganization(orgOrUserInstallationsKey);
		// Throws rather than returning null so callers can tell an owner with no installations
		// apart from one whose installations lack the repository.
		if (installationsForOrganization.isEmpty()) {
			throw exceptionFactory.apply(("No GitHub app installation found for organization or user '%s' and GitHub " +
					"URL '%s'. Maybe you need to install the GitHub App first.").formatted(
					orgOrUserInstallationsKey.organizationOrUser(), orgOrUserInstallationsKey.gitHubServerUrl()));
		}
		for (long installationId : installationsForOrganization) {

			Set<String> availableRepositories = installationIndex.getRepositoriesForInstallation(installationId);
			if (availableRepositories.contains(repositoryName)) {
				return installationId;
			}
		}
		return null;
	}

	/** Returns an installation token for a repository. */
	public <X extends Exception> String getInstallationToken(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, String repositoryName, Function<String, X> exceptionFactory)
			throws X, StorageException, ServiceCallException {
		// Only the first call does any index work; after that this is a flag check and the token
		// comes from the app client.
		ensureInitialized(optionIndex, accessTokenIndex, repositoryName, exceptionFactory);
		return gitHubAppClient.getOrCreateInstallationToken(installationId);
	}

	private <X extends Exception> void ensureInitialized(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, String repositoryName,
			Function<String, X> exceptionFactory) throws X, StorageException, ServiceCallException {
		if (initialized) {
			return;
		}
		installationId = getInstallationId(repositoryName, optionIndex, accessTokenIndex, exceptionFactory);
		// The app ID is read through the installation just resolved; an installation without a
		// stored app ID fails with the factory exception.
		long appId = installationIndex.getAppId(new LongKey(this.installationId))
				.orElseThrow(() -> exceptionFactory.apply(
						"No configured App found on the provided GitHub instance: %s with access to repository '%s' and installation ID '%s'. Maybe you need to install the GitHub App first.".formatted(
								gitHubServerUrl, repositoryName, this.installationId)));
		applicationDescription = GitHubUtils.loadConfiguredApplication(Long.toString(appId), gitHubServerUrl,
				optionIndex, exceptionFactory);
		gitHubAppClient = new GitHubAppClient(applicationDescription, accessTokenIndex, logger);
		initialized = true;
	}

	/**
	 * Properly sets up the server and adds an installation token.
	 *
	 * @param exceptionFactory produces the exception that should be thrown
	 */
	public <X extends Exception> ExtendedGitHubClient createGitHubClient(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, String repositoryName,
			Function<String, X> exceptionFactory) throws X, StorageException, ServiceCallException {
		// Resolving the installation first fills applicationDescription, which the static overload
		// needs to choose the server address.
		ensureInitialized(optionIndex, accessTokenIndex, repositoryName, exceptionFactory);
		ExtendedGitHubClient client = createGitHubClient(applicationDescription, logger, exceptionFactory);
		// getInstallationToken calls ensureInitialized again, which returns immediately because
		// the flag is now set.
		client.setOAuth2Token(getInstallationToken(optionIndex, accessTokenIndex, repositoryName, exceptionFactory));
		return client;
	}

	/**
	 * Returns a {@link ExtendedGitHubClient} corresponding to the passed ApplicationDescription, or for github.com if
	 * the ApplicationDescription refers to the public GitHub.
	 *
	 * @param exceptionFactory produces the exception that should be thrown
	 */
	public static <X extends Exception> ExtendedGitHubClient createGitHubClient(
			GitHubApplicationDescription applicationDescription, Logger interactionLogger,
			Function<String, X> exceptionFactory) throws X {
		// Public GitHub uses the client's default endpoint; any other server is reached through
		// host, port and protocol taken from the configured server URL.
		if (applicationDescription.isPublicGitHub()) {
			return new ExtendedGitHubClient(interactionLogger);
		} else {
			try {
				URL url = new URL(applicationDescription.serverUrl);
				// URL.getPort returns -1 when the URL names no port, so the protocol's default
				// port is passed on in that case.
				return new ExtendedGitHubClient(url.getHost(), url.getPort(), url.getProtocol(), interactionLogger);
			} catch (MalformedURLException e) {
				throw exceptionFactory.apply("Invalid GitHub url " + applicationDescription.serverUrl + ": " +
						e.getMessage());
			}
		}
	}

	public <X extends Exception> URI getRepositoryUri(ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, String repositoryName, Function<String, X> exceptionFactory)
			throws X, StorageException, ServiceCallException {
		// The repository is looked up among those the cached installation can see, so a repository
		// outside that installation fails with the not-found message.
		ensureInitialized(optionIndex, accessTokenIndex, repositoryName, exceptionFactory);
		try {
			InstallationRepository repository =
					gitHubAppClient.getInstallationRepositories(installationId).getRepositoryByFullName(repositoryName)
							.orElseThrow(() -> exceptionFactory.apply("Repository " + repositoryName + " not found. " +
									"This either does not exist or the installation is not allowed to access the " +
									"repository."));
			// The HTTPS clone URL reported by GitHub is parsed; a syntax error is turned into the
			// caller's exception type.
			return UrlUtils.parseUri(repository.getCloneUrl());
		} catch (URISyntaxException e) {
			throw exceptionFactory.apply("Could not create repository URI: " + e.getMessage());
		}
	}

	/**
	 * Maps an installation ID to its stored app ID and then to the configured app description,
	 * raising the factory exception when either is missing.
	 */
	public static <X extends Exception> GitHubApplicationDescription getGitHubApplicationDescriptionForUser(
			String organizationOrUser, String gitHubServerUrl, long installationId,
			GitHubInstallationIndex gitHubInstallationIndex, ServerOptionIndex serverOptionIndex,
			Function<String, X> exceptionFactory) throws StorageException,
			ProjectConfigurationException, X {
		Optional<Long> appId = gitHubInstallationIndex.getAppId(new LongKey(installationId));
		if (appId.isEmpty()) {
			throw exceptionFactory.apply(
					("No configured App found for organization or user '%s' with installation id '%s' on the " +
							"provided GitHub instance: %s. Maybe you need to install the GitHub App first.").formatted(
							organizationOrUser, installationId, gitHubServerUrl));
		}

		// Loading errors inside loadConfiguredApplication surface as
		// ProjectConfigurationException, not the caller's type; only a null result is reported
		// through the factory.
		GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(
				Long.toString(appId.get()), gitHubServerUrl, serverOptionIndex, ProjectConfigurationException::new);
		if (applicationDescription == null) {
			throw exceptionFactory.apply(
					("No configured App found for organization or user '%s' with id '%s' on the provided GitHub " +
							"instance: %s. Maybe you need to install the GitHub App first.").formatted(organizationOrUser,
							appId.get(), gitHubServerUrl));
		}
		return applicationDescription;
	}

	/**
	 * Synchronises the installation index for all configured GitHub apps. A failure for a single app is logged and
	 * the synchronisation continues with the next app.
	 */
	public static void performFullInstallationIndexSynchronisation(ServerOptionIndex optionIndex,
			GitHubInstallationIndex installationIndex, AccessTokenIndex tokenIndex, Logger logger)
			throws StorageException {

		// Counts apps whose sync threw, so an error is logged when every configured app failed.
		int failedSynchronisations = 0;

		List<GitHubApplicationDescription> applicationDescriptions =
				GitHubUtils.loadAllConfiguredApplications(optionIndex);
		for (GitHubApplicationDescription description : applicationDescriptions) {
			try {
				// Each app gets its own client built from its description, so one app's
				// credentials never reach another app's installations.
				performFullSynchronisationWithClient(installationIndex,
						new GitHubAppClient(description, tokenIndex, logger), logger);
			} catch (ServiceCallException | StorageException e) {
				failedSynchronisations++;
				logger.error("Synchronisation of GitHub installation index failed for installed GitHub app " +
						description.urlName + "(" + description.appId + ", " + description.serverUrl +
						"). Continuing with next app.", e);
			}
		}

		if (failedSynchronisations == applicationDescriptions.size()) {
			logger.error("Synchronisation of GitHub installation index failed for all installed GitHub apps.");
		}
	}

	/**
	 * Fetches all installations from a GitHub server and updates the installation index accordingly. In detail, stores
	 * all new installations, updates existing ones (which might have new repositories associated) and removes
	 * installations from the index which aren't installed anymore.
	 */
	public static void performFullSynchronisationWithClient(GitHubInstallationIndex installationIndex,
			GitHubAppClient client, Logger logger) throws StorageException, ServiceCallException {

		// Diffs the server's installations against those stored for this app, e.g. stored {1, 2,
		// 3} and available {2, 3, 4} gives {1} to remove, while 2, 3 and 4 are written again with
		// fresh repository lists.
		List<Installation> availableInstallations = client.getAllInstallations();
		Set<Long> storedInstallations = installationIndex.getAllInstallationsForApp(client.getApplicationId());
		Set<Long> installationsToRemove = CollectionUtils.subtract(storedInstallations,
				CollectionUtils.map(availableInstallations, Installation::getId));

		// An installation whose repository fetch fails is logged and skipped; because it is still
		// in the available list it is not removed, so its previous index entry stays.
		for (Installation installation : availableInstallations) {
			try {
				List<InstallationRepository> availableRepositories =
						client.getInstallationRepositories(installation.getId()).getRepositories();
				List<String> repositoryNames = CollectionUtils.map(availableRepositories,
						InstallationRepository::getFullName);
				OrgOrUserInstallationsKey orgOrUserInstallationsKey =
						new OrgOrUserInstallationsKey(client.getApplicationDescriptionServerUrl(),
								installation.getAccountName());
				installationIndex.addInstallation(orgOrUserInstallationsKey,
						new LongKey(installation.getId()),
						installation.getAppId(),
						repositoryNames);
			} catch (ServiceCallException e) {
				// One failure to retrieve the repositories should not fail the complete synchronisation
				logger.error("Failed to fetch repositories for installation " + installation.getId() + " for app " +
						installation.getAppId() + " during GitHub installation index synchronization.", e);
			}
		}
		// Removal needs the owner name to rebuild the index key; installations with no stored
		// owner are skipped.
		for (long installationId : installationsToRemove) {
			String organisationName = installationIndex.getOrganisationForInstallation(installationId);
			if (organisationName == null) {
				continue;
			}
			installationIndex.removeInstallation(
					new OrgOrUserInstallationsKey(client.getApplicationDescriptionServerUrl(), organisationName),
					installationId);
		}
	}

	/**
	 * The first part of the split repository name is taken as the owning organisation or user; a
	 * malformed name fails through the factory inside splitRepositoryName.
	 */
	private <X extends Exception> long getInstallationId(String repositoryName, ServerOptionIndex optionIndex,
			AccessTokenIndex accessTokenIndex, Function<String, X> exceptionFactory)
			throws X, StorageException, ServiceCallException {
		String organisationOrUser =
				GitRepositoryManagementConnectorDescriptorBase.splitRepositoryName(repositoryName, exceptionFactory)
						.getFirst();

		return findInstallationForOrganizationOrUser(organisationOrUser, gitHubServerUrl, repositoryName,
				installationIndex, optionIndex, accessTokenIndex, exceptionFactory, logger);
	}

}
