/*
 * Serves admin-only endpoints that show a user which GitHub repositories the configured GitHub
 * apps can reach, and that read a repository's languages, default branch, all branches and
 * important branches. Listing starts from the configured app descriptions. For each app it walks
 * that app's installations in parallel and keeps only repositories the current user collaborates
 * on. The single-repository endpoints all go through createAccessHelper first. That method maps
 * the repository name to an installation, then to an app id, then to a configured app, and builds
 * clients for that app's server.
 */
package com.melnevo.service.repository.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.dto.GitHubRepository;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.github.index.LongKey;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.AppBasedGithubConnectorValidationUtils;
import com.melnevo.index.repository.git.github.GitHubAppBasedRepositoryAccessHelper;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.client.GitHubRepositoriesClient;
import com.melnevo.index.repository.git.github.data.GitHubBranch;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.github.GitHubServiceBase;
import com.melnevo.service.project.project_creation_wizard.ImportantBranchCalculator;
import com.melnevo.service.project.project_creation_wizard.ProjectLanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.egit.github.core.RepositoryId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Manages GitHub repositories.
 */
@Path("api/github")
public class GitHubRepositoriesService extends GitHubServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Gets GitHub repositories for all installed apps by github server URL. */
	@GET
	@Operation(summary = "Gets GitHub repositories for all installed apps by github server URL", description = "Get all GitHub repositories the instance can access.", tags = {
			"Project" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Map<String, List<GitHubRepository>> fetchGitHubProjects()
			throws StorageException, ServiceCallException, ExecutionException, InterruptedException {
		// The loop below runs once per configured app, so with no apps configured the result is an
		// empty map.
		List<GitHubApplicationDescription> appDescriptions = getGitHubApplicationDescriptions();
		GitHubInstallationIndex gitHubInstallationIndex = openGlobalIndex(GitHubInstallationIndex.class);
		Map<String, List<GitHubRepository>> result = new HashMap<>();

		for (GitHubApplicationDescription appDescription : appDescriptions) {
			String appId = appDescription.appId;
			// The app id is stored as a string and must parse as a long. A non-numeric id throws
			// NumberFormatException and aborts the whole request.
			Set<Long> installationIdsForAppId = gitHubInstallationIndex.getInstallationIdsForAppId(Long.parseLong(appId));
			GitHubAppClient githubAppClient = new GitHubAppClient(appDescription, openGlobalIndex(AccessTokenIndex.class),
					LOGGER);
			// The per-installation tasks below may run concurrently and each one appends to this
			// list, so it is synchronized. Repositories from all installations of one app end up
			// in the same list.
			List<GitHubRepository> installationRepositories = Collections.synchronizedList(new ArrayList<>());
			// Each task fetches one installation's repositories and filters them to those the user
			// may see. A checked exception raised inside a task propagates through this call and
			// aborts the request.
			getParallelTaskExecutor().processInParallel(installationIdsForAppId,
					id -> installationRepositories
							.addAll(getRepositoriesUserHasAccessTo(appDescription, id,
									githubAppClient.getInstallationRepositories(id), githubAppClient)));
			// Results are keyed by the app's server URL. A later app with the same server URL
			// replaces the earlier app's list in the map.
			result.put(githubAppClient.getApplicationDescriptionServerUrl(), installationRepositories);
		}

		return result;
	}

	/**
	 * Filters one installation's repositories down to those the requesting user may see. The
	 * installation token is used for the collaborator check.
	 */
	private Set<GitHubRepository> getRepositoriesUserHasAccessTo(GitHubApplicationDescription appDescription, Long id,
			List<GitHubRepository> installationRepositories, GitHubAppClient githubAppClient) throws ServiceCallException, StorageException {
		// A set, so a repository that appears twice in the input is kept once, as judged by
		// GitHubRepository's equality.
		Set<GitHubRepository> repositories = new HashSet<>();
		for (GitHubRepository installationRepository : installationRepositories) {
			String accessToken = githubAppClient.getOrCreateInstallationToken(id);
			PlatformRepositoryIdentifier repositoryIdentifier = new PlatformRepositoryIdentifier(
					installationRepository.getOwner(), installationRepository.name());
			// Apps configured to skip the collaborator check expose every installation repository
			// without a per-repository GitHub call.
			if (appDescription.skipCollaboratorCheck) {
				repositories.add(installationRepository);
			} else {
				// A failed check surfaces as ConnectorValidationException and only removes that
				// repository. Any other exception propagates and fails the whole installation
				// task.
				try {
					AppBasedGithubConnectorValidationUtils.checkUserIsCollaborator(appDescription, accessToken,
							new RepositoryId(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo()),
							getUser().getUsername(), LOGGER);
					repositories.add(installationRepository);
				} catch (ConnectorValidationException e) {
					LOGGER.debug("Skipping repository {} as user is not a collaborator.", repositoryIdentifier, e);
				}
			}
		}
		return repositories;
	}

	/** Gets language of a repo. */
	@GET
	@Path("languages")
	@Operation(summary = "Gets language of a repo.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<ProjectLanguage> getGitHubLanguages(@QueryParam("repository") String repository)
			throws StorageException, ServiceCallException {
		// The repository string must match an entry in the installation index exactly, otherwise
		// createAccessHelper throws ServiceCallException.
		GitHubAppBasedRepositoryAccessHelper<ServiceCallException> accessHelper = createAccessHelper(repository);
		GitHubRepositoriesClient client = accessHelper.createGitHubRepositoriesClient();
		// The map returned by GitHub's languages endpoint is converted into ProjectLanguage values
		// by ProjectLanguage.fromGitHub.
		Map<String, Long> languages = client
				.getRepositoryLanguages(PlatformRepositoryIdentifier.fromRepositoryName(repository));
		return ProjectLanguage.fromGitHub(languages);
	}

	/** Gets the default branch of a repo. */
	@GET
	@Path("default-branch")
	@Operation(summary = "Gets the default branch of a repo.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getGitHubDefaultBranch(@QueryParam("repository") String repository)
			throws ServiceCallException, StorageException {
		GitHubAppBasedRepositoryAccessHelper<ServiceCallException> accessHelper = createAccessHelper(repository);
		GitHubRepositoriesClient client = accessHelper.createGitHubRepositoriesClient();
		return client.getRepository(PlatformRepositoryIdentifier.fromRepositoryName(repository)).defaultBranch();
	}

	/** Gets all branches of a repo. */
	@GET
	@Path("branches")
	@Operation(summary = "Gets all branches of a repo.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<String> getGitHubBranches(@QueryParam("repository") String repository)
			throws ServiceCallException, StorageException {
		GitHubAppBasedRepositoryAccessHelper<ServiceCallException> accessHelper = createAccessHelper(repository);
		GitHubRepositoriesClient client = accessHelper.createGitHubRepositoriesClient();
		// Only branch names are returned; the protection flag carried by GitHubBranch is dropped
		// here.
		return client.listAllBranches(PlatformRepositoryIdentifier.fromRepositoryName(repository)).stream()
				.map(GitHubBranch::name).toList();
	}

	/** Gets the important branches of a repo. */
	@GET
	@Path("important-branches")
	@Operation(summary = "Gets the important branches of a repo.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<String> getGitHubImportantBranches(@QueryParam("repository") String repository)
			throws ServiceCallException, StorageException {
		GitHubAppBasedRepositoryAccessHelper<ServiceCallException> accessHelper = createAccessHelper(repository);
		GitHubRepositoriesClient repoClient = accessHelper.createGitHubRepositoriesClient();
		GitHubPullRequestClient pullRequestClient = accessHelper.createGitHubPullRequestClient();

		PlatformRepositoryIdentifier repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryName(repository);
		// The branch list is fetched once and reused for both the name list and the
		// protected-branch list below.
		List<GitHubBranch> branches = repoClient.listAllBranches(repositoryIdentifier);
		// Open pull requests are read directly from GitHub through the pull request client. All of
		// them count, cross-repository ones included, as GitHub supports those.
		return getImportantBranchPatterns(pullRequestClient.getOpenPullRequests(repositoryIdentifier), branches);
	}

	/**
	 * Reduces the GitHub data to three name lists for ImportantBranchCalculator: the targets of
	 * open pull requests, all branch names, and protected branch names. For example, open pull
	 * requests into main, main and release with protected branch main give targets [main, main,
	 * release] and protected [main]. Duplicate targets are kept.
	 */
	private static List<String> getImportantBranchPatterns(List<GitHubPullRequest> openPullRequests,
			List<GitHubBranch> branches) {
		List<String> mergeRequestTargets = openPullRequests.stream()
				.map(pullRequest -> pullRequest.base().branchName()).toList();
		List<String> allBranches = branches.stream().map(GitHubBranch::name).toList();
		List<String> gitHubProtectedBranches = branches.stream().filter(GitHubBranch::isProtected)
				.map(GitHubBranch::name).toList();

		ImportantBranchCalculator importantBranchCalculator = new ImportantBranchCalculator(mergeRequestTargets,
				allBranches, gitHubProtectedBranches);

		return importantBranchCalculator.getImportantBranchPattern();
	}

	/**
	 * Supplies this class's logger to the base class.
	 */
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Resolves which GitHub app serves a repository, in four steps: repository to installation,
	 * installation to app id, app id to configured app description, and description to access
	 * helper. A miss at any step throws ServiceCallException.
	 */
	private GitHubAppBasedRepositoryAccessHelper<ServiceCallException> createAccessHelper(String repository)
			throws StorageException, ServiceCallException {
		GitHubInstallationIndex gitHubInstallationIndex = openGlobalIndex(GitHubInstallationIndex.class);

		// Keeps every installation whose repository collection contains the exact repository
		// string, then keeps only the installation keys.
		List<String> installations = gitHubInstallationIndex.getAllRepositoryInstallations()
				.filter((installation, repos) -> repos.contains(repository)).map((installation, repos) -> installation)
				.stream().toList();

		// If several installations list the repository, the first one from the stream is used.
		Optional<String> installation = installations.stream().findFirst();
		if (installation.isEmpty()) {
			throw new ServiceCallException("No installation found for repository '%s'".formatted(repository));
		}

		// Installation keys are strings that must parse as a long to build the LongKey lookup.
		Optional<Long> appId = gitHubInstallationIndex.getAppId(new LongKey(Long.parseLong(installation.get())));
		if (appId.isEmpty()) {
			throw new ServiceCallException("No installation found for app '%s'".formatted(repository));
		}

		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		// App descriptions are read fresh from the server options on every call rather than taken
		// from getGitHubApplicationDescriptions.
		List<GitHubApplicationDescription> gitHubApplicationDescriptions = GitHubAppUtils
				.loadAllConfiguredApplications(optionIndex);
		GitHubApplicationDescription appDescription = gitHubApplicationDescriptions.stream()
				.filter(desc -> desc.appId.equals(Long.toString(appId.get()))).findFirst()
				.orElseThrow(() -> new ServiceCallException("No installation found for app '%s'".formatted(repository)));

		// Passing ServiceCallException::new makes the helper report its failures as
		// ServiceCallException, matching the helper's type parameter.
		return new GitHubAppBasedRepositoryAccessHelper<>(appDescription.serverUrl, repository,
				getGlobalStorageSystem(), ServiceCallException::new, LOGGER);
	}

}
