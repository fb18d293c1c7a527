package com.melnevo.index.repository;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.history.EChangeEntryOrigin;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Utility methods used when updating the repository index. */
public final class RepositoryContentUpdaterUtils {

	private RepositoryContentUpdaterUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Determines the node which are still missing in the commit tree up to the lowest existing node. */
	public static PairList<ICommitTreeNode, EChangeEntryOrigin> determineRequiredAdditionalNodesToBeScanned(
			ParentedCommitDescriptor startCommit, ICommitTreeNode currentNode,
			BranchRenamingCommitTreeFacade branchRenamingCommitTree, CommitDescriptorIndex commitDescriptorIndex,
			boolean skipEmptyParents)
			throws StorageException, RepositoryException, CommitResolutionException {
		return determineRequiredAdditionalNodesToBeScanned(startCommit, currentNode, branchRenamingCommitTree,
				commitDescriptorIndex, skipEmptyParents,
				MergeAncestorExplorer.getMergeAncestorExplorerWithAcceptAllFilters(), false,
				null);
	}

	/** Determines the node which are still missing in the commit tree up to the lowest existing node. */
	public static PairList<ICommitTreeNode, EChangeEntryOrigin> determineRequiredAdditionalNodesToBeScanned(
			ParentedCommitDescriptor startCommit, ICommitTreeNode currentNode,
			BranchRenamingCommitTreeFacade branchRenamingCommitTree, CommitDescriptorIndex commitDescriptorIndex,
			boolean skipEmptyParents, MergeAncestorExplorer mergeAncestorExplorer, boolean isFirstCommitForRepository,
			@Nullable Logger logger)
			throws StorageException, RepositoryException, CommitResolutionException {
		// The fork-merge path is tried only for a repository's first commit; if it does not apply,
		// the regular first-parent walk below runs instead.
		if (isFirstCommitForRepository) {
			PairList<ICommitTreeNode, EChangeEntryOrigin> nodesFromForkBranch = getAdditionalNodesFromForkMerge(
					startCommit, currentNode, branchRenamingCommitTree, commitDescriptorIndex, mergeAncestorExplorer,
					logger);
			if (nodesFromForkBranch != null) {
				return nodesFromForkBranch;
			}
		}

		// Iterate over the parents and collect all missing nodes, from the lower non-existing node up to the given
		// start
		// commit.
		PairList<ICommitTreeNode, EChangeEntryOrigin> requiredNodes = new PairList<>();
		ICommitTreeNode parentNodeFromCommitTree = loadFirstParentNode(currentNode, branchRenamingCommitTree,
				skipEmptyParents);
		CommitDescriptor parentCommitFromCommitDescriptorIndex = startCommit.getFirstParentCommit();
		// The commit tree and the commit descriptor index are walked in parallel along first
		// parents. The walk ends when either side runs out or when both sides point at the same
		// commit.
		while (parentCommitFromCommitDescriptorIndex != null && parentNodeFromCommitTree != null) {
			String parentBranchName = branchRenamingCommitTree
					.renameBranch(parentNodeFromCommitTree.getRevision().getBranchName());
			// Two commits count as the same when the index commit lies on the renamed branch of
			// the tree node and both carry the same timestamp. The adjusted timestamp must be
			// present, since orElseThrow fails otherwise.
			if (parentCommitFromCommitDescriptorIndex.isOnBranch(parentBranchName)
					&& parentCommitFromCommitDescriptorIndex.getTimestamp() == parentNodeFromCommitTree
					.getAdjustedTimestamp().orElseThrow()) {
				// If we reached a common node in the commit tree, we stop here since we know that from here on the
				// commit
				// trees are indeed in sync.
				break;
			} else if (parentNodeFromCommitTree.getAdjustedTimestamp().orElseThrow() < parentCommitFromCommitDescriptorIndex
					.getTimestamp()) {
				// A commit that is stored in the commit descriptor index might not be available in the commit tree.
				// This
				// may, for example, happen if a commit has no associated project. In this case we keep in sync with
				// the
				// commit tree and simply skip all commits stored in the commit descriptor index that have a timestamp
				// that
				// is more recent than the current node from the commit tree.
				parentCommitFromCommitDescriptorIndex = commitDescriptorIndex
						.getCommit(parentCommitFromCommitDescriptorIndex).getFirstParentCommit();
				// Only the index side moves on here, so the same tree node is compared again
				// against the next older index commit.
				continue;
			} else {
				// A tree node that is newer than the index commit, or equally old but on another
				// branch, has no counterpart in the index and must be scanned.
				requiredNodes.add(parentNodeFromCommitTree, EChangeEntryOrigin.MERGED_REPOSITORIES);
			}

			parentNodeFromCommitTree = loadFirstParentNode(parentNodeFromCommitTree, branchRenamingCommitTree,
					skipEmptyParents);
		}

		// After the parallel walk, any run of SKIPPED nodes directly below is also collected. This
		// runs even when the walk stopped at a common node.
		while (parentNodeFromCommitTree != null && parentNodeFromCommitTree.getState() == ECommitTreeNodeState.SKIPPED) {
			requiredNodes.add(parentNodeFromCommitTree, EChangeEntryOrigin.SKIPPED_EXTERNAL_UPLOADS);

			parentNodeFromCommitTree = loadFirstParentNode(parentNodeFromCommitTree, branchRenamingCommitTree,
					skipEmptyParents);
		}
		// Nodes are listed from newest to oldest, starting with the first parent of currentNode;
		// currentNode itself is never included.
		return requiredNodes;
	}

	/**
	 * Checks if we are dealing with a fork merge scenario. If it is, builds a list of commit tree nodes which will be
	 * fetched and scanned. If it is not, returns null.
	 */
	private static @Nullable PairList<ICommitTreeNode, EChangeEntryOrigin> getAdditionalNodesFromForkMerge(
			ParentedCommitDescriptor startCommit, ICommitTreeNode currentNode,
			BranchRenamingCommitTreeFacade branchRenamingCommitTree, CommitDescriptorIndex commitDescriptorIndex,
			MergeAncestorExplorer mergeAncestorExplorer, @Nullable Logger logger)
			throws StorageException, RepositoryException, CommitResolutionException {
		List<CommitTreeRevision> currentParents = currentNode.getParentRevisions();
		UnmodifiableList<CommitDescriptor> startCommitParents = startCommit.getParentCommits();
		// A null result makes the caller fall back to the regular first-parent walk.
		if (!isForkMergeScenario(currentParents, startCommitParents, branchRenamingCommitTree)) {
			return null;
		}
		// The fork branch is the branch of the tree node's single parent, as ensured by
		// isForkMergeScenario.
		String forkParentBranchName = branchRenamingCommitTree.renameBranch(currentParents.getFirst().getBranchName());
		Optional<CommitDescriptor> forkCommit = startCommitParents.stream()
				.filter(parent -> parent.isOnBranch(forkParentBranchName))
				.findFirst();
		// No parent of the start commit lies on the fork branch, so this is not treated as a fork
		// merge.
		if (forkCommit.isEmpty()) {
			return null;
		}
		// The merge base is computed between the start commit's parent on the fork branch and its
		// first parent.
		Optional<MergeBaseInfo> mergeBaseInfo = MergeBaseResolver.computeMergeBaseInfo(
				forkCommit.get(),
				startCommitParents.getFirst(),
				commitDescriptorIndex,
				mergeAncestorExplorer);
		if (logger != null) {
			logger.debug("Merge base for fork commit {} and start commit {}: {}",
					forkCommit,
					startCommit,
					mergeBaseInfo.orElse(null));
		}
		if (mergeBaseInfo.isPresent()) {
			return getAdditionalNodesBasedOnMergeBaseInfo(branchRenamingCommitTree, mergeBaseInfo.get());
		} else {
			// Without merge base info, every processed node on the fork branch up to the fork
			// commit is used instead.
			return getAdditionalNodesFromCommitTree(branchRenamingCommitTree, forkParentBranchName,
					forkCommit.get());
		}
	}

	/**
	 * Gathers additional ancestor nodes from the commit tree for scanning when we are dealing with a fork merge
	 * scenario, and we don't find any merge base info.
	 */
	private static PairList<ICommitTreeNode, EChangeEntryOrigin> getAdditionalNodesFromCommitTree(
			@NonNull BranchRenamingCommitTreeFacade branchRenamingCommitTree, String forkParentBranchName,
			@NonNull CommitDescriptor forkCommit) {
		// The result is sorted newest first so it matches the order produced by the other
		// strategies. Every matching node must have an adjusted timestamp.
		return branchRenamingCommitTree.getAllNodes().stream()
				.filter(node -> branchRenamingCommitTree.renameBranch(node.getRevision().getBranchName())
						.equals(forkParentBranchName)
						&& node.getState() == ECommitTreeNodeState.PROCESSED
						&& node.getAdjustedTimestamp().orElseThrow() <= forkCommit.getTimestamp())
				.sorted(Comparator.comparingLong((ICommitTreeNode node) -> node.getAdjustedTimestamp().orElseThrow())
						.reversed())
				.map(node -> Pair.createPair(node, EChangeEntryOrigin.MULTI_REPOSITORY_FORK_TURNED_MERGE))
				.collect(PairList.toPairList());
	}

	/** Checks whether the current scenario is fork merge. */
	private static boolean isForkMergeScenario(List<CommitTreeRevision> currentParents,
			UnmodifiableList<CommitDescriptor> startCommitParents,
			BranchRenamingCommitTreeFacade branchRenamingCommitTree) {
		// A fork merge requires the tree node to have exactly one parent. Any other count,
		// including zero, rules it out.
		if (currentParents.size() != 1) {
			return false;
		}
		if (startCommitParents.isEmpty()) {
			return false;
		}
		// It is a fork merge when the start commit's first parent is not on the branch of the tree
		// node's parent.
		return !startCommitParents.getFirst()
				.isOnBranch(branchRenamingCommitTree.renameBranch(currentParents.getFirst().getBranchName()));
	}

	/** Returns the list of ancestor commits (except not the ones in target's ancestors) to be scanned. */
	private static PairList<ICommitTreeNode, EChangeEntryOrigin> getAdditionalNodesBasedOnMergeBaseInfo(
			BranchRenamingCommitTreeFacade branchRenamingCommitTree, MergeBaseInfo mergeBaseInfo) {
		PairList<ICommitTreeNode, EChangeEntryOrigin> nodes = new PairList<>();
		for (ParentedCommitDescriptor commit : mergeBaseInfo.getAncestorsOfSource()) {
			ICommitTreeNode commitTreeNode = branchRenamingCommitTree.getNodeByBranchAndAdjustedTimestamp(
					commit.getBranchName(),
					commit.getTimestamp());
			// Ancestors that have no node in the commit tree are skipped silently.
			if (commitTreeNode != null) {
				nodes.add(commitTreeNode, EChangeEntryOrigin.MULTI_REPOSITORY_FORK_TURNED_MERGE);
			}
		}
		// The list is reversed, presumably to turn the order of getAncestorsOfSource into the
		// newest-first order used elsewhere; the shown code does not prove that order.
		return nodes.reversed();
	}

	/** Loads the first parent of a node in the commit tree. */
	private static ICommitTreeNode loadFirstParentNode(ICommitTreeNode treeNode, ICommitTree commitTree,
			boolean skipEmptyParents) {
		if (skipEmptyParents) {
			List<? extends ICommitTreeNode> parents = treeNode.getNonEmptyParents();
			if (parents.isEmpty()) {
				return null;
			}

			return parents.getFirst();
		} else {
			if (treeNode.getParentRevisions().isEmpty()) {
				return null;
			}

			return commitTree.getNodeByRevision(treeNode.getParentRevisions().getFirst());
		}
	}

	/** Gets the text content, replacing line breaks with \n. */
	public static String getTextContent(byte[] content, Charset encoding) throws AssertionError {
		String result = StringUtils.bytesToString(content, encoding);
		return StringUtils.replaceLineBreaks(result, '\n');
	}

	/** Creates a {@link CommitTreeRevision} instance for the given change entry. */
	public static CommitTreeRevision createCommitTreeRevision(RepositoryChangeEntry changeEntry) {
		return new CommitTreeRevision(changeEntry.getRevision(), changeEntry.getCommit().getBranchName());
	}

	/** Keeps only the entries that are included by the repository connection and are not deletions. */
	public static List<RepositoryChangeEntry> filterModifiedEntries(
			List<RepositoryChangeEntry> entries, IRepositoryConnection repositoryConnection) {
		// A null entry fails the assertion rather than being dropped.
		return CollectionUtils.filter(entries,
						entry -> {
							CCSMAssert.isNotNull(entry, "Change entry may not be null!");
							return repositoryConnection.isIncluded(entry.getRepositoryPath().toString())
									&& entry.getChangeType() != ERepositoryChangeType.DELETE;
						});
	}

	/** Finds log and log-file entries that are newer than the provided timestamp. */
	public static List<RepositoryLogFileEntry> getRepositoryLogFileEntries(Long lastUpdate,
			CommitDescriptor latestCommitOnBranch, CommitDescriptorIndex commitDescriptorIndex,
			RepositoryLogIndex logIndex, RepositoryLogFileIndex logFileIndex)
			throws StorageException {
		// Only first-parent history newer than lastUpdate is considered. Only files of commits
		// whose log entry includes CODE_COMMIT are returned.
		List<CommitDescriptor> commits = CollectionUtils.map(commitDescriptorIndex
						.getCommitHistoryWithFirstParentCommits(latestCommitOnBranch, lastUpdate),
				ParentedCommitDescriptor::getCommit);
		List<RepositoryLogEntryAggregate> logEntries = logIndex.getEntries(commits);
		List<CommitDescriptor> codeCommits = CollectionUtils.filterAndMap(logEntries,
				logEntry -> logEntry != null && logEntry.getCommitTypes().contains(ECommitType.CODE_COMMIT),
				CommitAssociatedObjectBase::getCommit);
		return logFileIndex.getEntriesByCommits(codeCommits);
	}

	/**
	 * In a list of repository log file entries determines those UniformPaths of files that are changed at least once
	 * and are still present in the repository at the point of the end commit.
	 */
	public static Set<UniformPath> determineChangedAndStillPresentFiles(List<RepositoryLogFileEntry> entries) {
		Set<UniformPath> changedAndStillPresentFiles = new HashSet<>();
		Set<UniformPath> deletedFiles = new HashSet<>();

		// Entries are visited newest first, so the first entry seen for each path decides it. For
		// example, if a path is deleted at t=5 and edited at t=9, it counts as present; if edited
		// at t=5 and deleted at t=9, it does not.
		for (RepositoryLogFileEntry entry : CollectionUtils.sort(entries,
				Comparator.comparing(CommitAssociatedObjectBase::getTimestamp).reversed())) {
			UniformPath uniformPath = entry.getUniformPath();
			if (changedAndStillPresentFiles.contains(uniformPath) || deletedFiles.contains(uniformPath)) {
				continue;
			}
			if (entry.isDeleted()) {
				deletedFiles.add(uniformPath);
			} else {
				changedAndStillPresentFiles.add(uniformPath);
			}
		}
		return changedAndStillPresentFiles;
	}

	/** Creates and stores a {@link RepositoryLogEntry} */
	public static void writeRepositoryLogEntry(CommitDescriptor commit, EExternalUploadType uploadType,
			String commitMessage, String commitUser, int numAddedFiles, int numEditedFiles, int numDeletedFiles,
			RepositoryLogIndex logIndex, ECommitType commitType) throws StorageException {
		writeRepositoryLogEntry(commit, uploadType, commitMessage, commitUser, numAddedFiles, numEditedFiles,
				numDeletedFiles, null, logIndex, commitType);
	}

	/** Creates and stores a {@link RepositoryLogEntry} with the provided upload time. */
	public static void writeRepositoryLogEntry(CommitDescriptor commit, EExternalUploadType uploadType,
			@Nullable String commitMessage, String commitUser, int numAddedFiles, int numEditedFiles,
			int numDeletedFiles, @Nullable Long uploadDateTimestamp, RepositoryLogIndex logIndex,
			ECommitType commitType) throws StorageException {
		// The revision name is derived from the upload type. The requireNonNull check fails early
		// with a clear message when no commit is given.
		String revision = uploadType.getRevisionName(Objects.requireNonNull(commit,
				"Must pass a non-null commit to store a log entry."));
		RepositoryLogEntry logEntry = new RepositoryLogEntry(revision, commit, commitMessage, commitUser,
				numAddedFiles, numEditedFiles, numDeletedFiles, uploadType.getConnectorId(), commitType,
				uploadDateTimestamp);
		logIndex.setEntry(logEntry);
	}

	/** Creates and stores a list of {@link RepositoryLogFileEntry}s */
	public static void writeRepositoryLogFileEntries(CommitDescriptor commit,
			Collection<UniformPath> addedOrChangedFiles, List<UniformPath> deletedFiles, ECommitType commitType,
			RepositoryLogFileIndex logFileIndex)
			throws StorageException {
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();
		for (UniformPath uniformPath : addedOrChangedFiles) {
			// Each entry's fourth argument is always null; the last flag marks the entry as a
			// deletion.
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, commitType, null, false));
		}
		for (UniformPath uniformPath : deletedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, commitType, null, true));
		}
		logFileIndex.insertEntries(logFileEntries);
	}
}
