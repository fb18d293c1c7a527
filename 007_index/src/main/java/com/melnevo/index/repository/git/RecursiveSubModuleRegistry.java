/*
 * Finds the git submodules referenced by a commit of a parent repository and recurses into them
 * for crawling, content lookup, change detection and synchronization. The .gitmodules file at the
 * commit is parsed with the JGit Config class. Each entry becomes a path-keyed reference that
 * pairs a submodule repository with the object id recorded at that path. Every public recursive
 * method stops when recursionDepth is at most zero and hands depth minus one to the submodules it
 * visits. Submodule repositories are created through the parent repository and cached by their
 * rewritten URL, so one registry builds at most one repository per URL.
 */
package com.melnevo.index.repository.git;

import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.RepositoryChangeSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Manages all references to git submodules at a specific commit.
 */
public class RecursiveSubModuleRegistry implements ISubModuleRegistry {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the url key in the git sub-module config file. */
	private static final String CONFIG_URL_KEY = "url";

	/** The name of the path key in the git sub-module config file. */
	private static final String CONFIG_PATH_KEY = "path";

	/** The default path to a git modules file. */
	private static final String GIT_MODULES_PATH = ".gitmodules";

	/** The repository base which references this registry. */
	private final GitRepositoryBase parentRepository;

	/** All cached submodules whose URL is a key in this map. */
	private final Map<String, GitSubModuleRepository> subModules = new HashMap<>();

	/** Whether to convert SSH Urls into HTTPS Urls. */
	private final boolean convertSshToHttpsUrl;

	/**
	 * Creates a new registry for the given parent repository.
	 *
	 * @param parentRepository
	 *            the repository which is the parent of this registry.
	 * @param convertSshToHttpsUrl
	 *            whether to convert SSH Urls into HTTPS Urls.
	 */
	public RecursiveSubModuleRegistry(GitRepositoryBase parentRepository, boolean convertSshToHttpsUrl) {
		this.parentRepository = parentRepository;
		this.convertSshToHttpsUrl = convertSshToHttpsUrl;
	}

	/**
	 * Collects the paths reported by each submodule's own crawl of its referenced commit, passing
	 * each a base path extended by the submodule path. A depth of 1 still lists this commit's
	 * submodules but gives them depth 0.
	 */
	@Override
	public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) throws RepositoryException {
		if (recursionDepth <= 0) {
			return CollectionUtils.emptySet();
		}

		Set<String> paths = new HashSet<>();
		for (Entry<String, GitSubModuleCommitReference> entry : listSubModules(commit).entrySet()) {
			GitSubModuleCommitReference subModuleCommit = entry.getValue();
			paths.addAll(subModuleCommit.getSubModule()
					.crawl(subModuleCommit.getCommit(), getSubModulePath(basePath, entry.getKey()),
							recursionDepth - 1));
		}
		return paths;
	}

	@Override
	public Optional<byte[]> getContent(String path, RevCommit commit, int recursionDepth) throws RepositoryException {
		if (recursionDepth <= 0) {
			return Optional.empty();
		}

		for (Entry<String, GitSubModuleCommitReference> entry : listSubModules(commit).entrySet()) {
			// The trailing slash lets "ext" match "ext/a.txt" but not "extra/a.txt"; with path
			// "ext/src/A.java" the submodule is asked for "src/A.java".
			String subModulePath = entry.getKey() + "/";
			GitSubModuleCommitReference subModuleCommit = entry.getValue();
			if (path.startsWith(subModulePath)) {
				String pathInSubModule = StringUtils.stripPrefix(path, subModulePath);
				// The first submodule whose prefix matches answers the lookup; a path outside
				// every submodule gives an empty result.
				return subModuleCommit.getSubModule().getContent(pathInSubModule, subModuleCommit.getRevision(),
						recursionDepth - 1);
			}
		}

		return Optional.empty();
	}

	@Override
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath, int recursionDepth) throws RepositoryException {
		if (recursionDepth <= 0) {
			return;
		}

		// Either side of each pair may be null when the submodule exists in only one of the two
		// commits.
		Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> subModuleCommits = listSubModuleCommits(
				commit, parentCommit);

		for (Entry<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> entry : subModuleCommits
				.entrySet()) {
			computeChangeEntries(entry.getValue().getFirst(), entry.getValue().getSecond(), changeSet, branchName,
					getSubModulePath(basePath, entry.getKey()), recursionDepth);
		}
	}

	/**
	 * Computes the appropriate method for the change, delta and sub-module change.
	 */
	private static void computeChangeEntries(GitSubModuleCommitReference commit,
			GitSubModuleCommitReference parentCommit, RepositoryChangeSet changeSet, String branchName, String basePath,
			int recursionDepth) throws RepositoryException {
		// A missing parent reference means the submodule appeared at this path, so all its crawled
		// paths become ADD changes. A missing current reference turns them into DELETE changes,
		// and two references are diffed inside the submodule.
		if (parentCommit == null) {
			computeSubModuleAddOrDeleteChanges(commit, changeSet, basePath, recursionDepth, ERepositoryChangeType.ADD);
		} else if (commit == null) {
			computeSubModuleAddOrDeleteChanges(parentCommit, changeSet, basePath, recursionDepth,
					ERepositoryChangeType.DELETE);
		} else {
			commit.getSubModule().createChangeEntries(commit.getCommit(), parentCommit.getCommit(), changeSet,
					branchName, basePath, recursionDepth - 1);
		}
	}

	/**
	 * Adds a change in the change set that this commit was added or deleted. Adds recursively changes in the commit.
	 */
	private static void computeSubModuleAddOrDeleteChanges(GitSubModuleCommitReference commit,
			RepositoryChangeSet changeSet, String basePath, int recursionDepth, ERepositoryChangeType changeType)
			throws RepositoryException {
		GitSubModuleRepository subModule = commit.getSubModule();
		// The base path already includes the submodule path, so the crawled paths are full paths
		// in the parent repository.
		for (String path : subModule.crawl(commit.getCommit(), basePath, recursionDepth - 1)) {
			changeSet.addChange(path, changeType);
		}
	}

	/**
	 * Pairs submodule references by path as (current, parent). Paths that appear only in the
	 * parent become (null, parent). A path that points to different submodule repositories in the
	 * two commits is logged and left out, so no change is recorded for it.
	 */
	public Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> listSubModuleCommits(
			RevCommit commit, RevCommit parentCommit) throws RepositoryException {
		Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> commits = new HashMap<>();

		Map<String, GitSubModuleCommitReference> subModules = listSubModules(commit);
		Map<String, GitSubModuleCommitReference> parentSubModules = listSubModules(parentCommit);
		for (Entry<String, GitSubModuleCommitReference> entry : subModules.entrySet()) {
			String path = entry.getKey();
			GitSubModuleCommitReference subModuleCommit = entry.getValue();
			GitSubModuleCommitReference parentSubModuleCommit = parentSubModules.get(path);
			if (parentSubModuleCommit != null
					&& !subModuleCommit.getSubModule().equals(parentSubModuleCommit.getSubModule())) {
				LOGGER.warn(
						"Computing a diff between two different sub-modules at the same path is not supported. The "
								+ "corresponding commits are " + subModuleCommit.getRevision() + " and "
								+ parentSubModuleCommit.getRevision() + " at path '" + path + "'.");
				continue;
			}

			commits.put(path, new Pair<>(subModuleCommit, parentSubModuleCommit));
		}
		for (Entry<String, GitSubModuleCommitReference> entry : parentSubModules.entrySet()) {
			String path = entry.getKey();
			if (!subModules.containsKey(path)) {
				commits.put(path, new Pair<>(null, entry.getValue()));
			}
		}

		return commits;
	}

	@Override
	public void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth)
			throws RepositoryException {
		if (recursionDepth <= 0) {
			return;
		}

		// Groups all referenced revisions per submodule, so each submodule is synchronized once
		// with every revision it needs.
		ListMap<GitSubModuleRepository, String> subModulesWithCommit = new ListMap<>();

		for (String revision : revisions) {
			Optional<RevCommit> commit = parentRepository.getOptionalCommit(revision);
			if (commit.isPresent()) {
				Collection<GitSubModuleCommitReference> subModuleCommits = listSubModules(commit.get()).values();
				for (GitSubModuleCommitReference subModuleCommit : subModuleCommits) {
					subModulesWithCommit.add(subModuleCommit.getSubModule(), subModuleCommit.getRevision());
				}
			} else {
				// A revision unknown to the parent repository is skipped after a warning; the
				// other revisions still proceed.
				logNonExistentCommitWarning(revision, parentRepository);
			}
		}

		for (GitSubModuleRepository subModule : subModulesWithCommit.getKeys()) {
			subModule.initAndSynchronizeSubModules(subModulesWithCommit.getCollection(subModule), recursionDepth - 1);
		}
	}

	private static void logNonExistentCommitWarning(String revision, GitRepositoryBase repository) {
		LOGGER.warn("Referenced commit " + revision + " does not exist in submodule " + repository.getLocation() + ".");
	}

	/**
	 * A missing or unparsable .gitmodules file yields an empty map, so such a commit has no
	 * submodules.
	 */
	private Map<String, GitSubModuleCommitReference> listSubModules(RevCommit commit) throws RepositoryException {
		Optional<Config> config = readSubModuleConfig(commit);
		if (!config.isPresent()) {
			return CollectionUtils.emptyMap();
		}
		return listSubModulesFromConfig(commit, config.get());

	}

	/** Tries to read the git submodule configuration (.gitmodules) file for the given commit. */
	private Optional<Config> readSubModuleConfig(RevCommit commit) throws RepositoryException {
		Optional<String> gitModuleContent = parentRepository.getTextContent(commit, GIT_MODULES_PATH);
		if (!gitModuleContent.isPresent()) {
			return Optional.empty();
		}

		Config config = new Config();
		try {
			config.fromText(gitModuleContent.get());
		} catch (ConfigInvalidException e) {
			LOGGER.warn("Submodule configuration could not be read.");
			return Optional.empty();
		}

		return Optional.of(config);
	}

	/** Computes cached {@link GitSubModuleCommitReference} for the given commit from the given config. */
	private Map<String, GitSubModuleCommitReference> listSubModulesFromConfig(RevCommit commit, Config config)
			throws RepositoryException {
		Map<String, GitSubModuleCommitReference> subModulesForRevision = new HashMap<>();
		// Every section and subsection is read, and each subsection gives one path and URL pair.
		for (String section : config.getSections()) {
			for (String subSection : config.getSubsections(section)) {
				String path = config.getString(section, subSection, CONFIG_PATH_KEY);
				String url = config.getString(section, subSection, CONFIG_URL_KEY);
				// The URL is rewritten before it serves as the cache key, so URL forms that
				// rewrite to the same string share one submodule repository.
				url = GitUtils.rewriteGitAtUrl(url, convertSshToHttpsUrl);

				// The id recorded at the submodule path in the parent commit is the referenced
				// submodule revision; if there is no entry at that path, the submodule is skipped.
				Optional<ObjectId> id = parentRepository.getId(commit, path);
				if (id.isPresent()) {
					createSubModuleCommitForRevision(subModulesForRevision, path, url, id.get().getName());
				}
			}
		}
		return subModulesForRevision;
	}

	/**
	 * Creates a new {@link GitSubModuleCommitReference} if the corresponding commit exists in the sub-module. If it
	 * does not, a warning is logged and the commit is not included.
	 */
	public void createSubModuleCommitForRevision(Map<String, GitSubModuleCommitReference> subModulesForRevision,
			String path, String url, String revision) {
		// The supplier builds its context text only when it is called.
		Optional<GitSubModuleRepository> subModule = getCachedSubModule(url,
				() -> "Path: " + path + ", Revision: " + revision);
		if (subModule.isPresent()) {
			GitSubModuleCommitReference commitReference = new GitSubModuleCommitReference(subModule.get(), revision);
			// A referenced revision that the submodule does not contain is logged, and its path is
			// left out of the map.
			if (commitReference.commitExists()) {
				subModulesForRevision.put(path, commitReference);
			} else {
				logNonExistentCommitWarning(revision, commitReference.getSubModule());
			}
		}
	}

	/** Tries to get a cached {@link GitSubModuleRepository} creates a new one if one is not cached. */
	private Optional<GitSubModuleRepository> getCachedSubModule(String url, Supplier<String> messageContextSupplier) {
		// containsKey tells a cached null apart from an unseen URL, so a URL whose submodule could
		// not be created is not tried again; ofNullable turns that cached null into an empty
		// result.
		if (this.subModules.containsKey(url)) {
			return Optional.ofNullable(this.subModules.get(url));
		} else {
			Optional<GitSubModuleRepository> newSubModule = parentRepository.createSubModule(url, messageContextSupplier);
			this.subModules.put(url, newSubModule.orElse(null));
			return newSubModule;
		}
	}

	/** Combines the two path, and guarantees a trailing slash. */
	public String getSubModulePath(String basePath, String subModulePath) {
		// For example, base "lib/" and path "ext" give "lib/ext/", and an empty base gives "ext/";
		// the base path is expected to be empty or end with a slash.
		return basePath + subModulePath + "/";
	}

}
