package com.melnevo.index.repository;

import com.google.common.base.Preconditions;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.history.EChangeEntryOrigin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/** Class for the calculation of change sets for a commit to be added to the index. */
public final class RepositoryChangeSetCalculator {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Path for the change entry resembling the absence of any repository changes in the corresponding commit.
	 */
	public static final UniformPath EMPTY_CHANGES_DUMMY_PATH = UniformPath.ofSegments("###empty###");

	private final CommitDescriptorIndex commitDescriptorIndex;

	private final EEmptyCommitsStrategy keepEmptyCommitsStrategy;

	private final BranchRenamingCommitTreeFacade branchRenamingFacade;

	private final IRepositoryConnection repositoryConnection;

	private final CommitDescriptor schedulingCommit;

	private final CommitTreeNode commitTreeNode;

	/** Entries to add to the index. */
	private final List<RepositoryChangeEntry> changeEntriesToAdd = new ArrayList<>();

	/** Represents the response of {@link RepositoryChangeSetCalculator#calculateChangeSet}. */
	public record Result(
			/** True iff there were no changes. */
			boolean wasEmpty,
			/** The change entries as part of this Commit. */
			List<RepositoryChangeEntry> changeEntriesToAdd) {
	}

	/** @see #calculateChangeSet calculateChangeSet */
	private RepositoryChangeSetCalculator(CommitDescriptorIndex commitDescriptorIndex,
										  EEmptyCommitsStrategy keepEmptyCommitsStrategy, BranchRenamingCommitTreeFacade branchRenamingFacade,
										  IRepositoryConnection repositoryConnection, CommitDescriptor schedulingCommit,
										  CommitTreeNode commitTreeNode) {
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.keepEmptyCommitsStrategy = keepEmptyCommitsStrategy;
		this.branchRenamingFacade = branchRenamingFacade;
		this.repositoryConnection = repositoryConnection;
		this.schedulingCommit = schedulingCommit;
		this.commitTreeNode = commitTreeNode;
	}

	/** Entry point to calculate the change set of a commit */
	public static Result calculateChangeSet(CommitDescriptorIndex commitDescriptorIndex,
											EEmptyCommitsStrategy keepEmptyCommits, BranchRenamingCommitTreeFacade branchRenamingFacade,
											IRepositoryConnection repositoryConnection, CommitDescriptor schedulingCommit,
											CommitTreeNode commitTreeNode) throws RepositoryException, StorageException {
		// Each call builds a fresh instance, so changeEntriesToAdd starts empty and never collects
		// entries from an earlier commit.
		return new RepositoryChangeSetCalculator(commitDescriptorIndex, keepEmptyCommits, branchRenamingFacade,
				repositoryConnection, schedulingCommit, commitTreeNode).calculateChangeSet();
	}

	/**
	 * Calculates a change set for the given {@link CommitTreeNode}.
	 *
	 * @return List of {@link RepositoryChangeEntry} to add to the index.
	 */
	private Result calculateChangeSet() throws RepositoryException, StorageException {
		// A root or full-crawl commit always reports non-empty, even when the crawl found no
		// paths, because a dummy entry is added in that case.
		boolean wasEmpty = calculateChangeEntriesForNode(commitTreeNode);
		return new Result(wasEmpty, changeEntriesToAdd);
	}

	/**
	 * Adds the change entries for the given node and returns whether the calculated {@link RepositoryChangeSet} was
	 * empty.
	 */
	private boolean calculateChangeEntriesForNode(CommitTreeNode commitTreeNode)
			throws StorageException, RepositoryException {
		List<? extends ICommitTreeNode> nonEmptyParents = determineNonEmptyParentsIncludingForkInformation(
				commitTreeNode, repositoryConnection, commitDescriptorIndex, branchRenamingFacade);

		// With no parent to diff against, every path in the repository is recorded as added.
		if (nonEmptyParents.isEmpty()) {
			// Either this is a root node or we don't have inferred information in an
			// initial commit after melnevo import, so we must perform a full crawl
			calculateChangeEntriesForRootCommit(commitTreeNode);
			return false;
		}

		// Only the first non-empty parent is diffed; changes brought in through other merge
		// parents are not listed separately.
		return calculateChangeEntriesForNonRootCommit(commitTreeNode, nonEmptyParents.getFirst());
	}

	/**
	 * Determine all the non-empty parents the given commit has, before we can calculate the change-set. In case of an
	 * imported commit at the start of the branch we can fetch the parent information determined and stored from the
	 * import.
	 */
	public static List<? extends ICommitTreeNode> determineNonEmptyParentsIncludingForkInformation(
			ICommitTreeNode commitTreeNode, IRepositoryConnection repositoryConnection,
			CommitDescriptorIndex commitDescriptorIndex, BranchRenamingCommitTreeFacade branchRenamingFacade)
			throws StorageException {
		List<? extends ICommitTreeNode> nonEmptyParents = commitTreeNode.getNonEmptyParents();
		if (nonEmptyParents.isEmpty()) {
			LOGGER.debug("No non empty parents for commit revision {} found. Parent revisions: {}",
					commitTreeNode.getRevision(), commitTreeNode.getParentRevisions());
		}

		// The fork lookup runs only when the commit tree itself gives no usable parent and the
		// connection asks for inherited fork information.
		if (nonEmptyParents.isEmpty() && repositoryConnection.shouldInheritForkInformation()) {
			// this commit is on a new unprotected branch without any covered parent
			// (e.g., first commit after TS import) so we need to check to find the node to
			// diff against:
			nonEmptyParents = determineParentsFromInheritedForkInformation(
					commitTreeNode.getRevision().getBranchName(), commitDescriptorIndex, branchRenamingFacade);
		}
		return nonEmptyParents;
	}

	/**
	 * Tries to find the parent commit on the original branch from which the given active branch was forked. If that
	 * branch is included, we can determine the correct parent.
	 *
	 * @param currentBranchName The branch name of the branch the current commit is on
	 */
	private static List<ICommitTreeNode> determineParentsFromInheritedForkInformation(String currentBranchName,
																					  CommitDescriptorIndex commitDescriptorIndex,
																					  BranchRenamingCommitTreeFacade branchRenamingFacade) throws StorageException {
		// check if the active branch has a fork parent from another branch
		List<ParentedCommitDescriptor> allNodesOnBranch = commitDescriptorIndex.getCommitsForBranch(currentBranchName);
		// A branch with no commits in the descriptor index has no fork point, so the caller falls
		// back to a full crawl.
		if (allNodesOnBranch.isEmpty()) {
			return Collections.emptyList();
		}

		ParentedCommitDescriptor firstCommitOnBranch = allNodesOnBranch.getFirst();
		// A null first parent means the branch begins without a recorded fork, which also leads to
		// a full crawl.
		CommitDescriptor firstParentCommit = firstCommitOnBranch.getFirstParentCommit();
		if (firstParentCommit == null) {
			return Collections.emptyList();
		}

		// The first commit of a branch is expected to fork from another branch; a parent on the
		// same branch would make the fork lookup meaningless.
		if (firstParentCommit.isOnBranch(currentBranchName)) {
			throw new AssertionError("Expected first commit " + firstCommitOnBranch +
					" to have a parent from a different branch, but both are on the same branch.");
		}

		String otherBranchName = firstParentCommit.getBranchName();
		// The latest revision of the other branch at or before the fork timestamp is used, so
		// later commits on that branch do not leak into the diff. An empty result gives an empty
		// list and a full crawl.
		Optional<String> latestRevision = branchRenamingFacade
				.resolveLatestRevisionBefore(otherBranchName, firstParentCommit.getTimestamp());
		return latestRevision
				.map(s -> Collections.singletonList(
						branchRenamingFacade.getNodeByRevision(new CommitTreeRevision(s, otherBranchName))))
				.orElse(Collections.emptyList());
	}

	/**
	 * Adds the change entries for the given non-root commit. Returns true if the change set could not be determined
	 * or is empty and the empty commit is not to be kept, in which case nothing is added.
	 */
	private boolean calculateChangeEntriesForNonRootCommit(CommitTreeNode commitTreeNode,
														   ICommitTreeNode firstNonEmptyParent) throws RepositoryException {
		CommitTreeRevision revision = commitTreeNode.getRevision();

		LOGGER.atInfo().log("Scanning for changes at revision {} in  {}", revision,
				repositoryConnection.getLocationDescription());

		// determine the change set - for commits, we only have to diff to the first
		// parent
		RepositoryChangeSet changeSet = determineChangeSet(commitTreeNode, firstNonEmptyParent, branchRenamingFacade,
				repositoryConnection);
		// A null change set and a discarded empty commit both return true, and neither adds any
		// entries.
		if (changeSet == null || (changeSet.isEmpty() && !keepEmptyCommitsStrategy.shouldKeep(commitTreeNode))) {
			return true;
		}

		// The scheduling commit is set on the change set before entries are built, so every entry
		// carries the commit that is being indexed.
		changeSet.setCommit(schedulingCommit);

		List<RepositoryChangeEntry> entries = new ArrayList<>();
		for (String path : changeSet.getChangePaths()) {
			RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(path);

			// rename the branch of the origin commit in case branch has been renamed
			if (changeInfo.getOriginCommit() != null) {
				// Only the branch name of the origin commit is mapped to its renamed form; the
				// origin path, timestamp and change type are kept.
				changeInfo = new RepositoryChangeInfo(changeInfo.getOriginPath(), new CommitDescriptor(
						branchRenamingFacade.renameBranch(changeInfo.getOriginCommit().getBranchName()),
						changeInfo.getOriginCommit().getTimestamp()), changeInfo.getChangeType());
			}

			RepositoryChangeEntry entry = new RepositoryChangeEntry(UniformPathCompatibilityUtil.convert(path),
					revision.getRevision(), schedulingCommit, changeInfo,
					EChangeEntryOrigin.REPOSITORY_COMMIT);

			entries.add(entry);
		}

		// A kept empty commit still gets a single dummy entry, so the index sees the commit.
		List<RepositoryChangeEntry> nonEmptyEntries = ensureEntriesNotEmpty(revision, schedulingCommit, entries);
		changeEntriesToAdd.addAll(nonEmptyEntries);

		return false;
	}

	/**
	 * Determines the change set for the current commit which is a direct child of the given ancestor node. If there was
	 * some jump in the history time it will be traversed and the changes will be accumulated on the way. Returns the
	 * change set for the current commit or null if the change set cannot be determined (in this case the repository
	 * change index might have to be corrected).
	 */
	public static @Nullable RepositoryChangeSet determineChangeSet(ICommitTreeNode originalNode,
																   ICommitTreeNode ancestorNode, BranchRenamingCommitTreeFacade branchRenamingFacade,
																   IRepositoryConnection repositoryConnection) throws RepositoryException {
		// Without skipping support a parentless node cannot be diffed, so this is treated as a
		// caller error.
		if (!repositoryConnection.supportsSkipping() && originalNode.getParentRevisions().isEmpty()) {
			throw new RepositoryException(
					"May not call this method for revision " + originalNode.getRevision() + " without parents!");
		}

		// Without skipping support the connection can only diff a commit against its direct
		// parent. If the ancestor is not the first parent, the gap is walked one commit at a time.
		if (!repositoryConnection.supportsSkipping()
				&& !originalNode.getParentRevisions().getFirst().equals(ancestorNode.getRevision())) {
			return collectChangeSetTransitively(originalNode, ancestorNode, branchRenamingFacade,
					repositoryConnection);
		}

		return repositoryConnection.getChangeSet(branchRenamingFacade.unrenameBranch(originalNode),
				branchRenamingFacade.unrenameBranch(ancestorNode));
	}

	/** Collects all changes from the given ancestorNode to the given originalNode. */
	private static @Nullable RepositoryChangeSet collectChangeSetTransitively(ICommitTreeNode originalNode,
																			  ICommitTreeNode ancestorNode, BranchRenamingCommitTreeFacade branchRenamingFacade,
																			  IRepositoryConnection repositoryConnection)
			throws RepositoryException {
		LOGGER.traceEntry("Collecting changes for revisions {} to {}.", ancestorNode.getRevision().getRevision(),
				originalNode.getRevision().getRevision());

		List<RepositoryChangeSet> changeSets = new ArrayList<>();

		// The ancestor is resolved through the facade so its revision can be compared with nodes
		// reached through the facade in the loop below.
		ICommitTreeNode branchRenamingAncestorNode = branchRenamingFacade.getNodeByRevision(ancestorNode.getRevision());
		Preconditions.checkNotNull(branchRenamingAncestorNode, "Failed to resolve ancestor node from " + ancestorNode);
		ICommitTreeNode currentNode = originalNode;
		ICommitTreeNode directParent;

		// The walk follows first parents only, from the original node back to the ancestor; the
		// ancestor's own changes are not included.
		for (; !currentNode.getRevision().equals(branchRenamingAncestorNode.getRevision()); currentNode = directParent) {

			// Reaching a root before the ancestor stops the walk with the changes collected so
			// far, instead of failing.
			if (currentNode.getParentRevisions().isEmpty()) {
				LOGGER.warn("Did not find expected parent {} while traversing parent history of {}.",
						ancestorNode.getRevision(), originalNode.getRevision());
				break;
			}

			directParent = branchRenamingFacade
					.getNodeByRevision(currentNode.getParentRevisions().getFirst());
			Preconditions.checkNotNull(directParent, "Failed to resolve direct parent of " + currentNode);

			RepositoryChangeSet localChange = repositoryConnection.getChangeSet(
					branchRenamingFacade.unrenameBranch(currentNode), branchRenamingFacade.unrenameBranch(directParent));

			if (localChange != null) {
				LOGGER.debug("Adding changeset with ID {} to the list of changes between revisions {} and {}.",
						localChange.getRevision(), ancestorNode.getRevision().getRevision(),
						originalNode.getRevision().getRevision());
				changeSets.add(localChange);
			}
		}
		// Returns null when no step produced changes, so the caller adds nothing for this commit.
		if (changeSets.isEmpty()) {
			return LOGGER.traceExit((RepositoryChangeSet) null);
		}

		// The newest change set, the original node's own, supplies the metadata for the result.
		RepositoryChangeSet changeSet = changeSets.getFirst().cloneWithoutChanges();

		// Changes were collected newest first; they are reversed so they apply oldest to newest,
		// and later changes to the same path win.
		Collections.reverse(changeSets);
		changeSets.forEach(changeSet::applyChanges);

		return LOGGER.traceExit(changeSet);
	}

	/**
	 * Calculates the change entries for the repository root. This marks all content of the repository at the initial
	 * commit as added.
	 */
	private void calculateChangeEntriesForRootCommit(CommitTreeNode commitTreeNode)
			throws RepositoryException {
		CommitTreeRevision revision = commitTreeNode.getRevision();

		LOGGER.atInfo().log("Performing full crawl on revision {} in repository {}", revision,
				repositoryConnection.getConnectionIdentifier());

		Set<String> paths = repositoryConnection.crawl(branchRenamingFacade.unrenameBranch(commitTreeNode));
		// Collecting into a set drops duplicate entries before they are turned back into a list.
		Set<RepositoryChangeEntry> entries = paths.stream().map(
				path -> new RepositoryChangeEntry(UniformPath.parse(path), revision.getRevision(),
						ERepositoryChangeType.ADD, schedulingCommit, null, null,
						EChangeEntryOrigin.INITIAL_COMMIT)).collect(
						Collectors.toSet());

		List<RepositoryChangeEntry> nonEmptyEntries = ensureEntriesNotEmpty(revision, schedulingCommit,
				new ArrayList<>(entries));

		changeEntriesToAdd.addAll(nonEmptyEntries);
	}

	/** Returns the given entries, or a single dummy entry marking the commit as empty if there are none. */
	private static List<RepositoryChangeEntry> ensureEntriesNotEmpty(CommitTreeRevision revision,
																	 CommitDescriptor commit, List<RepositoryChangeEntry> entries) {
		if (!entries.isEmpty()) {
			return entries;
		}
		// The dummy uses the fixed EMPTY_CHANGES_DUMMY_PATH, which downstream processors look for
		// to spot empty commits.
		return List.of(
				new RepositoryChangeEntry(EMPTY_CHANGES_DUMMY_PATH, revision.getRevision(), ERepositoryChangeType.ADD,
						commit, EChangeEntryOrigin.INITIAL_COMMIT));
	}

	/** Strategy for the retention of empty commits in the index */
	public enum EEmptyCommitsStrategy {
		/** Empty commits should be kept */
		KEEP_EMPTY_COMMITS,

		/** Empty commits should be discarded */
		DISCARD_EMPTY_COMMITS;

		/** Requires an empty commit to be kept if set to true */
		public static EEmptyCommitsStrategy of(boolean keep) {
			if (keep) {
				return KEEP_EMPTY_COMMITS;
			}
			return DISCARD_EMPTY_COMMITS;
		}

		/**
		 * @return True iff the empty commit should be kept. True depending on {@link EEmptyCommitsStrategy}
		 */
		public boolean shouldKeep(CommitTreeNode commitTreeNode) {
			return switch (this) {
				case KEEP_EMPTY_COMMITS -> true;
				// Even when discarding empty commits, an empty commit whose parent is on another
				// branch is kept, for example the first commit after a fork.
				case DISCARD_EMPTY_COMMITS -> commitTreeNode.hasParentOnOtherBranch();
			};
		}
	}
}
