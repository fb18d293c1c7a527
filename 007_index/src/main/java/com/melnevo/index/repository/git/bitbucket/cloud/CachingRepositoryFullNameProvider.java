/*
 * Maps a "workspace/repository" name, where each part may be a slug or a UUID, to
 * "workspaceUuid/repositoryUuid". To do so it lists the repositories of every stored installation,
 * groups them by workspace and keeps that map in one static Guava cache entry that expires fifteen
 * minutes after it is written. All callers in the JVM share that entry. A full listing is made
 * only when the entry is absent or expired, so a repository created after the map was built is not
 * found until the entry expires.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Resolves Bitbucket Cloud repository full names to UUID-based full names,
 * caching the repositories of all installations.
 */
public class CachingRepositoryFullNameProvider {

	/**
	 * The whole map is cached as a single entry, so one fixed key is enough.
	 */
	private static final String ALL_REPOSITORIES_KEY = "all-repositories";

	/**
	 * Expiry counts from the time of loading, so frequent reads do not keep a stale map alive.
	 */
	private static final Duration CACHE_RETENTION_TIME = Duration.ofMinutes(15);

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Cache<String, Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>>> repositoriesCache =
			CacheBuilder.newBuilder().expireAfterWrite(CACHE_RETENTION_TIME)
					.build();

	public static String getRepositoryUuidFullName(String fullName,
												   GlobalStorageSystem globalStorageSystem)
			throws ProjectConfigurationException, ServiceCallException {
		return getRepositoryUuidFullName(fullName,
				getWorkspaceToRepositoriesMap(globalStorageSystem));
	}

	private static Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>> computeWorkspaceToRepositoriesMap(
			List<BitbucketCloudRepository> repositories) {
		// group repositories by workspace
		Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>> workspaceToRepositoriesMap =
				new HashMap<>();
		// computeIfAbsent creates a workspace's list on its first repository, so repositories with
		// equal workspace keys end up in one list.
		repositories.forEach(repo -> workspaceToRepositoriesMap.computeIfAbsent(
						repo.getWorkspace(), k -> new ArrayList<>())
				.add(repo));
		LOGGER.debug("Map of workspaces to repositories: " +
				workspaceToRepositoriesMap);
		return workspaceToRepositoriesMap;
	}

	private static Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>> getWorkspaceToRepositoriesMap(
			GlobalStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		try {
			// On a miss, Guava runs the loader and stores its result. Concurrent callers wait for
			// that one load, and a failed load is not cached but arrives wrapped in
			// ExecutionException.
			return repositoriesCache.get(ALL_REPOSITORIES_KEY, () -> computeWorkspaceToRepositoriesMap(
					loadRepositoriesFromServer(globalStorageSystem)));
		} catch (ExecutionException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * @throws ServiceCallException On IO errors when accessing bitbucket cloud
	 *                              API or reading the installation index.
	 */
	private static List<BitbucketCloudRepository> loadRepositoriesFromServer(
			GlobalStorageSystem globalStorageSystem)
			throws ServiceCallException {
		try {
			BitbucketCloudInstallationIndex installationIndex =
					globalStorageSystem.openGlobalIndex(
							BitbucketCloudInstallationIndex.class);
			List<BitbucketCloudInstallationIndex.BitbucketInstallation> installations =
					installationIndex.getAllInstallations();

			List<BitbucketCloudRepository> result = new ArrayList<>();
			// One client is built per installation, and repositories are listed for the workspace
			// named by the installation username. A failure for any installation aborts the whole
			// load.
			for (BitbucketCloudInstallationIndex.BitbucketInstallation installation : installations) {
				BitbucketCloudClient client = new BitbucketCloudClient(
						installation, globalStorageSystem.openGlobalIndex(
						AccessTokenIndex.class), LOGGER);
				List<BitbucketCloudRepository> repositoriesInWorkspace =
						client.getRepositoriesInWorkspace(
								installation.getInstallationUsername());
				LOGGER.debug(
						"Repositories for workspace '" + installation.getInstallationUsername() +
								"': " + repositoriesInWorkspace);

				result.addAll(repositoriesInWorkspace);
			}
			return result;
		} catch (StorageException | JsonSerializationException e) {
			throw new ServiceCallException(e);
		}
	}

	private static String getRepositoryUuidFullName(String fullName,
													Map<BitbucketCloudWorkspace, List<BitbucketCloudRepository>> workspaceToRepositoriesMap)
			throws ProjectConfigurationException {
		// A limit of 2 keeps any further slashes in the repository part: "acme/tools/x" gives
		// "acme" and "tools/x", while "acme" alone gives one part and is rejected.
		String[] parts = fullName.split("/", 2);
		if (parts.length != 2) {
			throw new ProjectConfigurationException(
					"Expected %s (%s) to contain a '/'".formatted(
							GitRepositoryManagementConnectorDescriptorBase.REPOSITORY_NAME_OPTION_NAME,
							fullName));
		}

		LOGGER.debug(
				"Resolving UUIDs for " + fullName + ". Using " + parts[0] +
						" for workspace and " + parts[1] +
						" for repository. Lookup in " +
						workspaceToRepositoriesMap);
		// A workspace matches on its slug or its UUID, and the first match in map iteration order
		// wins.
		for (BitbucketCloudWorkspace workspace : workspaceToRepositoriesMap.keySet()) {
			if (workspace.getSlug().equals(parts[0]) ||
					workspace.getUuid().equals(parts[0])) {
				// For example, "acme/tools", where acme has UUID W and tools has UUID R, becomes
				// "W/R". Feeding in "W/R" again gives the same result, so rewriting in both
				// validate and configureTriggers is harmless.
				return workspace.getUuid() + "/" +
						getRepositoryUuidFromSlug(
								workspaceToRepositoriesMap.get(workspace),
								parts[1]);
			}
		}
		throw new ProjectConfigurationException(
				"Could not resolve UUIDs of Bitbucket cloud repository or workspace: " +
						fullName);
	}

	private static String getRepositoryUuidFromSlug(
			List<BitbucketCloudRepository> repositories, String repositorySlug)
			throws ProjectConfigurationException {
		// A repository matches on its UUID or on its slug, and the slug is checked only when it is
		// not null.
		for (BitbucketCloudRepository repository : repositories) {
			if (repository.getUuid().equals(repositorySlug) ||
					(repository.getSlug() != null &&
							repository.getSlug().equals(repositorySlug))) {
				return repository.getUuid();
			}
		}

		throw new ProjectConfigurationException(
				"Could not resolve UUID of Bitbucket cloud repository: " +
						repositorySlug);
	}
}
