package com.melnevo.index.repository.git;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Takes care of adding parents to commits. This is relevant when the UI was used to rollback the analysis start date
 * of a project. When rolling back into the past beyond the first analysis, we need to ensure that past commits are
 * present. They might not be present as the analysis might have started at some point on a development branch. To
 * make sure that there is always at least one ancestor we need to take the pre-start commits into account. We use the
 * default branch root to ensure that there is one single path at least that we can walk to the starting point.
 */
class GitPreStartCommitsSupport {

	private static final Logger LOGGER = LogManager.getLogger();

	/** {@link GitRepositoryInfoIndex} of this repository. */
	private final GitRepositoryInfoIndex gitInfoIndex;

	/** Default branch name. */
	private final String defaultBranchName;

	/**
	 * Constructor.
	 *
	 * @param gitInfoIndex      the {@link GitRepositoryInfoIndex} of the analysis
	 * @param defaultBranchName the name of the default branch
	 */
	GitPreStartCommitsSupport(GitRepositoryInfoIndex gitInfoIndex, String defaultBranchName) {
		this.gitInfoIndex = gitInfoIndex;
		this.defaultBranchName = defaultBranchName;
	}

	/**
	 * Adds all pre-start commits to the given commits
	 *
	 * @param commits The known commits after the analysis start
	 * @param repository The git repository instance
	 */
	public void addPreStartCommits(Set<RevCommit> commits, Repository repository) throws RepositoryException {
		// Kept so the debug log can report how many commits this call added.
		int numCommitsBefore = commits.size();
		Set<RevCommit> postStartRoots = findPostStartRoots(commits);
		try {
			// Only the direct parents of each post-start root are added here. Older ancestors come
			// in only through the default-branch path steps below.
			addAllRootParents(commits, postStartRoots); // TODO: What about parents of parents?
			// Must run before parsing so that the commits added by the path walks are parsed too.
			ensureContainsDefaultBranchRoot(commits, postStartRoots, repository);
			parseCommits(commits, repository);
		} catch (StorageException | IOException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
		LOGGER.debug("Added {} pre-start commits.", () -> commits.size() - numCommitsBefore);
	}

	/**
	 * Finds all roots after the start date.
	 */
	private static Set<RevCommit> findPostStartRoots(Set<RevCommit> commitsAfterAnalysisStart) {
		// A post-start root is a commit with at least one parent outside the given set. A commit
		// with no parents at all is never counted as a root here.
		return commitsAfterAnalysisStart.stream()
				.filter(commit -> Arrays.stream(commit.getParents())
						.anyMatch(Predicate.not(commitsAfterAnalysisStart::contains)))
				.collect(Collectors.toSet());
	}

	private static void addAllRootParents(Set<RevCommit> commits, Set<RevCommit> postStartRoots) throws IOException {
		postStartRoots.forEach(commit -> Collections.addAll(commits, commit.getParents()));
	}

	/**
	 * Adds the default branch root to the commits if it is neither included in commits nor in the postStartItems
	 * already. The default branch root is needed so that there is a full walk from the default branch head to the
	 * start of the repository. This is necessary as otherwise post-start items that only have a parent from the
	 * pre-start items will not have a full walk to the start of the repository.
	 */
	private void ensureContainsDefaultBranchRoot(Set<RevCommit> commits, Set<RevCommit> postStartRoots,
												 Repository repository) throws IOException, StorageException {
		// Null only when no default branch head exists right now.
		RevCommit defaultBranchRootToRestore = getDefaultBranchRootToRestore(repository, gitInfoIndex);
		if (defaultBranchRootToRestore == null) {
			// We could not restore a default branch root as there are no commits on the default branch.
			return;
		}
		restoreInitialDefaultBranchRootFromPostStartRoots(commits, postStartRoots, repository,
				defaultBranchRootToRestore);
		// If no post-start root leads back to the old root, a path is walked from the current
		// default branch head instead.
		if (!commits.contains(defaultBranchRootToRestore)) {
			// This case is needed to also add the case that the default branch root was not restored
			// via the post-start items because the default branch root is not connected to these items.
			restoreInitialDefaultBranchRootFromDefaultBranchHead(commits, repository, defaultBranchRootToRestore);
		}
	}

	private @Nullable RevCommit getDefaultBranchRootToRestore(Repository repository,
															  GitRepositoryInfoIndex gitInfoIndex) throws StorageException, IOException {
		Optional<String> defaultBranchRootRevisionAtInitialAnalysis = gitInfoIndex
				.getInitialDefaultBranchRootRevision();
		if (defaultBranchRootRevisionAtInitialAnalysis.isEmpty()) {
			// When this is not stored at all, this is the first post-start analysis.
			// In this case, the current default branch head is used as the default branch root.
			LOGGER.debug("No default branch root stored yet; use current default branch head as root.");
			// On the first call this also stores the head as the initial root revision, so later
			// runs resolve the same commit.
			return resolveCurrentDefaultBranchHead(repository);
		}
		ObjectId defaultBranchHeadAtInitialAnalysisId =
				repository.resolve(defaultBranchRootRevisionAtInitialAnalysis.get());
		// A stored revision that no longer resolves falls back to the current head. That also
		// stores the current head as the new root revision.
		if (defaultBranchHeadAtInitialAnalysisId == null) {
			LOGGER.debug(
					"Default branch root '{}' recorded during initial analysis does not exist; use current default " +
							"branch head.", defaultBranchRootRevisionAtInitialAnalysis.get());
			return resolveCurrentDefaultBranchHead(repository);
		}
		return repository.parseCommit(defaultBranchHeadAtInitialAnalysisId);
	}

	/**
	 * Finds the head commit of the default branch of the repository.
	 *
	 * Also responsible for storing this commit ID in the info index (if it exists).
	 */
	private @Nullable RevCommit resolveCurrentDefaultBranchHead(Repository repository)
			throws IOException, StorageException {
		String defaultBranchHeadRefName = GitRefUtils.createBranchHeadRefName(defaultBranchName);
		LOGGER.traceEntry("Resolving current default branch head for ref '{}'.", defaultBranchHeadRefName);
		ObjectId defaultBranchHeadAtInitialAnalysisId = repository.resolve(defaultBranchHeadRefName);
		if (defaultBranchHeadAtInitialAnalysisId == null) {
			LOGGER.warn("Default branch head '{}' does not exist; there are no commits on the default branch.",
					defaultBranchHeadRefName);
			return LOGGER.traceExit((RevCommit) null);
		}
		RevCommit defaultBranchHead = repository.parseCommit(defaultBranchHeadAtInitialAnalysisId);
		// This ensures that this commit does not move out of the repository.
		gitInfoIndex.storeInitialDefaultBranchRootRevision(defaultBranchHead.getName());
		return LOGGER.traceExit(defaultBranchHead);
	}

	private void restoreInitialDefaultBranchRootFromDefaultBranchHead(Set<RevCommit> commits,
																	  Repository repository,
																	  RevCommit defaultBranchRootToRestore) throws IOException {
		String defaultBranchHeadRefName = GitRefUtils.createBranchHeadRefName(defaultBranchName);
		ObjectId resolvedId = repository.resolve(defaultBranchHeadRefName);
		if (resolvedId == null) {
			LOGGER.trace("Default branch head '{}' does not exist.", defaultBranchHeadRefName);
			return;
		}
		RevCommit newDefaultBranchHead = repository.parseCommit(resolvedId);
		Set<RevCommit> pathToOldHead = getAllNodesBetween(newDefaultBranchHead, defaultBranchRootToRestore, repository);
		LOGGER.trace("Adding {} nodes between new default branch HEAD {} and default branch HEAD {}.",
				pathToOldHead::size, newDefaultBranchHead::getName, defaultBranchRootToRestore::getName);
		commits.addAll(pathToOldHead);
		// The head is added even if no path to the old root was found, so the set always contains
		// the current default branch head.
		commits.add(newDefaultBranchHead);
	}

	private static void restoreInitialDefaultBranchRootFromPostStartRoots(Set<RevCommit> commits,
																		  Set<RevCommit> postStartRoots,
																		  Repository repository,
																		  RevCommit oldDefaultBranchHead) throws IOException {
		for (RevCommit postStartRoot : postStartRoots) {
			Set<RevCommit> pathToHead = getAllNodesBetween(postStartRoot, oldDefaultBranchHead, repository);
			LOGGER.trace("Adding {} nodes between post-start root {} and default branch HEAD {}.",
					pathToHead::size, postStartRoot::getName, oldDefaultBranchHead::getName);
			commits.addAll(pathToHead);
		}
	}

	private static Set<RevCommit> getAllNodesBetween(ObjectId startId, ObjectId ancestorId, Repository repository)
			throws IOException {
		Set<RevCommit> commitsBetween = new HashSet<>();
		// This walk is closed only when no path was found. When commits were returned it stays
		// open, since they were parsed through it.
		RevWalk revWalk = new RevWalk(repository);
		getAllNodesBetweenRecursive(repository.parseCommit(startId), repository.parseCommit(ancestorId), revWalk,
				commitsBetween, new HashSet<>());
		if (commitsBetween.isEmpty()) {
			revWalk.close();
		}

		return commitsBetween;
	}

	/**
	 * Searches for the ancestor commit starting from the given commit. If it is found, all nodes on the paths
	 * between them are added to the commits on path and true is returned.
	 */
	private static boolean getAllNodesBetweenRecursive(RevCommit commit, RevCommit ancestor, RevWalk revWalk,
													   Set<RevCommit> commitsOnPath, Set<RevCommit> visitedCommits) throws IOException {
		parseCommit(commit, revWalk);

		parseCommit(ancestor, revWalk);

		// Pruning by commit time: a commit older than the target cannot lead to it, so the search
		// stops there. This depends on commit times going down along the parent links.
		if (commit.getCommitTime() < ancestor.getCommitTime()) {
			// The commit (starting the recursion) will be a pre-start item (as it is an ancestor of the post-start
			// items that started the recursion.
			// When the ancestor is a post-start item then there will never be a direct connection between them.
			// this is prohibited by the condition.
			// This also ensures that the ancestor is in the pre-start items.
			return false;
		}

		boolean isNewCommit = visitedCommits.add(commit);
		// A commit seen before counts as a hit only if it already lies on a found path. A commit
		// whose search is still running on the current stack is also reported as a miss.
		if (!isNewCommit) {
			// Already reached via another path, e.g. through merges
			return commitsOnPath.contains(commit);
		}
		if (commit.equals(ancestor)) {
			// We found a path!
			commitsOnPath.add(commit);
			return true;
		}
		boolean reachedDestination = false;
		// All parents are searched with no early return, so every path through merges is
		// collected, not only the first one.
		for (RevCommit parent : commit.getParents()) {
			if (getAllNodesBetweenRecursive(parent, ancestor, revWalk, commitsOnPath, visitedCommits)) {
				commitsOnPath.add(commit);
				reachedDestination = true;
			}
		}
		return reachedDestination;
	}

	/** Parses the headers and bodies of all given commits. This makes access to properties like the parents faster. */
	private static void parseCommits(Set<RevCommit> commits, Repository repository) throws IOException {
		RevWalk revWalk = new RevWalk(repository);
		for (RevCommit commit : commits) {
			parseCommit(commit, revWalk);
		}
	}

	private static void parseCommit(RevCommit commit, RevWalk revWalk) throws IOException {
		// Headers and body must be parsed before the parents and the commit time can be read.
		revWalk.parseHeaders(commit);
		revWalk.parseBody(commit);
	}
}
