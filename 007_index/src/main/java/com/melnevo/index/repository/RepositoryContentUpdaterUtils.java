package com.melnevo.index.repository;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.history.EChangeEntryOrigin;

import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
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

/**
 * Contains utilities for updating repository content.
 */
public class RepositoryContentUpdaterUtils {

    /**
     * This method returns a pair list of additional {@link ICommitTreeNode}s and {@link EChangeEntryOrigin}s that must
     * be scanned compared to the given parent node of the current commit. No elements which are already visited in this
     * parent node, i.e., a node in the commit tree, will be returned. This method is needed for commits that merge
     * repositories because the {@link RepositoryLogIndex} contains a single change-set for these combined repositories,
     * i.e., further commits might be required to properly handle the change-set as expected.
     * <p>
     * Initially, the {@code currentNode}'s parent is used. This has either the same branch name as the current node or
     * a different one (e.g., "trunk" and "main"). In any case, it can be looked up in the {@code
     * branchRenamingCommitTree}. To determine sub-commits that are in between the current node and its parent, the
     * regular git history has to be traversed (over multiple branches). Therefore, the first parent of the current
     * commit is looked up in the {@link CommitDescriptorIndex}. While both are not the same (same branch and
     * timestamp), either the index is traversed over the first parents (if the commit tree node is older than the
     * commit from the {@link CommitDescriptorIndex}) or the commit tree node is added to the returned additional nodes
     * and the commit tree is traversed over its first parents.
     * <p>
     * Afterwards, directly preceding skipped nodes are added as well.
     *
     * @param startCommit The node which will be parsed from the repository log.
     */
    public static PairList<ICommitTreeNode, EChangeEntryOrigin> determineRequiredAdditionalNodesToBeScanned(
            ParentedCommitDescriptor startCommit, ICommitTreeNode currentNode,
            BranchRenamingCommitTreeFacade branchRenamingCommitTree, CommitDescriptorIndex commitDescriptorIndex,
            boolean skipEmptyParents) throws StorageException, RepositoryException, CommitResolutionException {
        // Delegates with a merge-ancestor explorer whose filters accept everything, so no ancestor
        // is excluded while searching for a merge base.
        return determineRequiredAdditionalNodesToBeScanned(startCommit, currentNode, branchRenamingCommitTree,
                commitDescriptorIndex, skipEmptyParents,
                MergeAncestorExplorer.getMergeAncestorExplorerWithAcceptAllFilters());
    }

    /**
     * Like
     * {@link RepositoryContentUpdaterUtils#determineRequiredAdditionalNodesToBeScanned(ParentedCommitDescriptor,
     * ICommitTreeNode, BranchRenamingCommitTreeFacade, CommitDescriptorIndex, boolean)} but takes an additional {@link
     * MergeAncestorExplorer} argument.
     */
    public static PairList<ICommitTreeNode, EChangeEntryOrigin> determineRequiredAdditionalNodesToBeScanned(
            ParentedCommitDescriptor startCommit, ICommitTreeNode currentNode,
            BranchRenamingCommitTreeFacade branchRenamingCommitTree, CommitDescriptorIndex commitDescriptorIndex,
            boolean skipEmptyParents, MergeAncestorExplorer mergeAncestorExplorer)
            throws StorageException, RepositoryException, CommitResolutionException {

        // A fork merge is handled on its own and short-circuits the history walk below; only a
        // null result falls through to the regular first-parent comparison.
        PairList<ICommitTreeNode, EChangeEntryOrigin> nodesFromForkBranch = getAdditionalNodesFromForkMerge(startCommit,
                currentNode, branchRenamingCommitTree, commitDescriptorIndex, mergeAncestorExplorer);
        if (nodesFromForkBranch != null) {
            return nodesFromForkBranch;
        }

        PairList<ICommitTreeNode, EChangeEntryOrigin> requiredNodes = new PairList<>();
        // The walk compares two histories in lockstep: the commit tree via first parents
        // (optionally skipping empty nodes) and the commit descriptor index via its first parents.
        // Either running out ends the loop.
        ICommitTreeNode parentNodeFromCommitTree = loadFirstParentNode(currentNode, branchRenamingCommitTree,
                skipEmptyParents);
        CommitDescriptor parentCommitFromCommitDescriptorIndex = startCommit.getFirstParentCommit();

        while (parentCommitFromCommitDescriptorIndex != null && parentNodeFromCommitTree != null) {
            // Branch names in the commit tree may differ from those in the index, so the tree's
            // name is renamed before comparing, e.g. a tree node on "trunk" can match an index
            // commit on "main".
            String parentBranchName = branchRenamingCommitTree
                    .renameBranch(parentNodeFromCommitTree.getRevision().getBranchName());
            // Both sides are the same commit only if branch and timestamp match exactly; the
            // adjusted timestamp must be present on every visited tree node, otherwise orElseThrow
            // fails.
            if (parentCommitFromCommitDescriptorIndex.getBranchName().equals(parentBranchName) && parentCommitFromCommitDescriptorIndex
                    .getTimestamp() == parentNodeFromCommitTree.getAdjustedTimestamp().orElseThrow()) {
                break;
            } else if (parentNodeFromCommitTree.getAdjustedTimestamp().orElseThrow() < parentCommitFromCommitDescriptorIndex
                    .getTimestamp()) {
                /* The commit from the index is newer than the commit tree node, so we continue with its first parent
                 * until we reach the commit tree node. */
                parentCommitFromCommitDescriptorIndex = commitDescriptorIndex
                        .getCommit(parentCommitFromCommitDescriptorIndex).getFirstParentCommit();
            } else {
                // The tree node is newer than the index commit, so it lies between the current
                // commit and its real parent and must be scanned in addition; the tree then steps
                // to its own first parent.
                requiredNodes.add(parentNodeFromCommitTree, EChangeEntryOrigin.MERGED_REPOSITORIES);
                parentNodeFromCommitTree = loadFirstParentNode(parentNodeFromCommitTree, branchRenamingCommitTree,
                        skipEmptyParents);
            }
        }

        /* Skipped nodes directly preceding the reached node are included as well. */
        while (parentNodeFromCommitTree != null
                && parentNodeFromCommitTree.getState() == ECommitTreeNodeState.SKIPPED) {
            // Skipped nodes that directly precede the point where the walk stopped are collected
            // until the first non-skipped node or the root, so their external uploads are not
            // lost.
            requiredNodes.add(parentNodeFromCommitTree, EChangeEntryOrigin.SKIPPED_EXTERNAL_UPLOADS);
            parentNodeFromCommitTree = loadFirstParentNode(parentNodeFromCommitTree, branchRenamingCommitTree,
                    skipEmptyParents);
        }
        // Nodes are in walk order, most recent first; the list is empty when the tree parent
        // already matches the index parent.
        return requiredNodes;
    }

    /**
     * Returns the additional nodes if the given {@link ParentedCommitDescriptor} is a fork merge, or {@code
     * null} otherwise. A merge is a fork merge if the node is only a single-parent node (i.e., it does not already
     * capture other merges) and its parent branch is different from its first parent commit's branch (i.e., there was a
     * fork, but no merge on the same branch so far).
     */
    private static @Nullable PairList<ICommitTreeNode, EChangeEntryOrigin> getAdditionalNodesFromForkMerge(
            ParentedCommitDescriptor startCommit, ICommitTreeNode currentNode,
            BranchRenamingCommitTreeFacade branchRenamingCommitTree, CommitDescriptorIndex commitDescriptorIndex,
            MergeAncestorExplorer mergeAncestorExplorer)
            throws StorageException, RepositoryException, CommitResolutionException {

        // Only the first parent of the current node and of the start commit are compared; nodes
        // with zero or several parents never count as fork merges.
        List<CommitTreeRevision> currentParents = currentNode.getParentRevisions();
        if (currentParents.size() != 1) {
            /* Only single-parent nodes are considered as fork merges. */
            return null;
        }
        UnmodifiableList<CommitDescriptor> startCommitParents = startCommit.getParentCommits();
        if (startCommitParents.isEmpty()) {
            return null;
        }
        // If the start commit's first parent is already on the current node's (renamed) parent
        // branch, the histories agree and no extra nodes are needed.
        if (startCommitParents.getFirst().getBranchName().equals(
                branchRenamingCommitTree.renameBranch(currentParents.getFirst().getBranchName()))) {
            /* This is no fork merge */
            return null;
        }

        String forkParentBranchName = branchRenamingCommitTree.renameBranch(currentParents.getFirst().getBranchName());
        // Among all parents of the start commit, the first one on the fork parent's branch is
        // taken as the fork commit; the others are ignored.
        Optional<CommitDescriptor> forkCommit = startCommitParents.stream()
                .filter(parent -> forkParentBranchName.equals(parent.getBranchName())).findFirst();
        if (forkCommit.isEmpty()) {
            // No parent commit on the fork branch, so this is no fork merge
            return null;
        }

        // The merge base is computed between the fork commit and the start commit's first parent;
        // an empty result triggers the fallback below that takes the whole fork branch.
        Optional<MergeBaseInfo> mergeBaseInfo = MergeBaseResolver.computeMergeBaseInfo(forkCommit.get(),
                startCommitParents.getFirst(), commitDescriptorIndex, mergeAncestorExplorer);

        // In the fallback, only processed nodes with timestamp at or before the fork commit are
        // taken, so nodes newer than the fork or not yet processed are never added.
        return mergeBaseInfo.map(
                baseInfo -> getAdditionalNodesBasedOnMergeBaseInfo(branchRenamingCommitTree, baseInfo))
                .orElseGet(() ->
                        /* If no merge base was found, all processed nodes of the fork parent's branch up to the fork
                         * commit are included, most recent first. */
                        branchRenamingCommitTree.getAllNodes().stream()
                                .filter(node -> branchRenamingCommitTree.renameBranch(node.getRevision().getBranchName())
                                        .equals(forkParentBranchName)
                                        && node.getState() == ECommitTreeNodeState.PROCESSED && node
                                        .getAdjustedTimestamp().orElseThrow() <= forkCommit.get().getTimestamp())
                                .sorted(Comparator.comparingLong((ICommitTreeNode node) -> node.getAdjustedTimestamp().orElseThrow())
                                        .reversed())
                                .map(node -> Pair.createPair(node,
                                        EChangeEntryOrigin.MULTI_REPOSITORY_FORK_TURNED_MERGE))
                                .collect(PairList.toPairList()));

    }

    /**
     * Maps each ancestor of the merge source to its commit tree node. Ancestors with no node in
     * the tree are dropped silently, so the result can be shorter than the ancestor list.
     */
    private static PairList<ICommitTreeNode, EChangeEntryOrigin> getAdditionalNodesBasedOnMergeBaseInfo(
            BranchRenamingCommitTreeFacade branchRenamingCommitTree, MergeBaseInfo mergeBaseInfo) {
        PairList<ICommitTreeNode, EChangeEntryOrigin> nodes = new PairList<>();
        // The ancestor order from the merge base info is kept here and reversed at the end, so
        // that order determines the final sequence.
        for (CommitDescriptor commit : mergeBaseInfo.getAncestorsOfSource()) {
            ICommitTreeNode commitTreeNode = branchRenamingCommitTree
                    .getNodeByBranchAndAdjustedTimestamp(commit.getBranchName(), commit.getTimestamp());

            if (commitTreeNode != null) {
                nodes.add(commitTreeNode, EChangeEntryOrigin.MULTI_REPOSITORY_FORK_TURNED_MERGE);
            }
        }

        // descending order (more recent before less recent)
        return nodes.reversed();
    }

    /**
     * Returns null when there is no parent, which callers use as the end of a walk. With
     * skipEmptyParents, empty parents are bypassed via getNonEmptyParents; otherwise the first
     * parent revision is looked up in the tree.
     */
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
            // The lookup can itself yield null if the revision is not in the tree, which also ends
            // the caller's walk.
            return commitTree.getNodeByRevision(treeNode.getParentRevisions().getFirst());
        }
    }

    /**
     * Decodes the given byte array with the given encoding and converts all line breaks into <code>\n</code>
     * unix-style line breaks.
     */
    public static String getTextContent(byte[] content, Charset encoding) throws AssertionError {
        String result = StringUtils.bytesToString(content, encoding);
        // All line-break styles are normalized to '\n', so text compared or stored later does not
        // depend on the platform that produced it.
        return StringUtils.replaceLineBreaks(result, '\n');
    }

    /**
     * Prefixes the commit message with <code>[Hidden Import] </code> if the transaction contains hidden element
     * changes.
     *
     * @param commitMessage           The original commit message to be processed.
     * @param hiddenElementConnector  A boolean indicating whether the transaction contains hidden element changes.
     * @return The commit message, prefixed if needed.
     */
    public static String getPrefixedCommitMessage(String commitMessage, boolean hiddenElementConnector) {
        if (hiddenElementConnector) {
            // The prefix is prepended with a trailing space and no check for an existing prefix,
            // so calling this twice doubles it.
            return "[Hidden Import] " + commitMessage;
        } else {
            return commitMessage;
        }
    }

    /**
     * Creates a new {@link CommitTreeRevision} from a {@link RepositoryChangeEntry}
     */
    public static CommitTreeRevision createCommitTreeRevision(RepositoryChangeEntry changeEntry) {
        return new CommitTreeRevision(changeEntry.getRevision(), changeEntry.getCommit().getBranchName());
    }

    /**
     * Filters {@link RepositoryChangeEntry} which are not deleted and where the repository path is included in the
     * {@link IRepositoryConnection}
     */
    public static List<RepositoryChangeEntry> filterModifiedEntries(List<RepositoryChangeEntry> entries,
            IRepositoryConnection repositoryConnection) {
        return CollectionUtils.filter(entries, entry -> {
            // A null entry fails the assertion instead of being filtered out.
            CCSMAssert.isNotNull(entry, "Change entry may not be null!");
            // An entry is kept only if its path is included by the connection and it is not a
            // deletion; added and modified entries both pass.
            return repositoryConnection.isIncluded(entry.getRepositoryPath().toString())
                    && entry.getChangeType() != ERepositoryChangeType.DELETE;
        });
    }

    /**
     * Returns the {@link RepositoryLogFileEntry}s of all code commits in the first-parent history of {@code
     * latestCommitOnBranch} since {@code lastUpdate}.
     */
    public static List<RepositoryLogFileEntry> getRepositoryLogFileEntries(Long lastUpdate,
            ParentedCommitDescriptor latestCommitOnBranch, CommitDescriptorIndex commitDescriptorIndex,
            RepositoryLogIndex logIndex, RepositoryLogFileIndex logFileIndex) throws StorageException {
        List<ParentedCommitDescriptor> commits = commitDescriptorIndex
                .getCommitHistoryWithFirstParentCommits(latestCommitOnBranch, lastUpdate);
        List<RepositoryLogEntryAggregate> logEntries = logIndex.getEntries(commits);
        // Log entries may be null for commits without an aggregate; those and non-code commits are
        // dropped before the file entries are looked up.
        List<CommitDescriptor> codeCommits = CollectionUtils.filterAndMap(logEntries,
                logEntry -> logEntry != null && logEntry.getCommitTypes().contains(ECommitType.CODE_COMMIT),
                CommitAssociatedObjectBase::getCommit);
        return logFileIndex.getEntriesByCommits(codeCommits);
    }

    /**
     * Returns the paths of all changed files (modified & added) whose most recent entry is not a deletion.
     */
    public static Set<UniformPath> determineChangedAndStillPresentFiles(List<RepositoryLogFileEntry> entries) {
        Set<UniformPath> changedAndStillPresentFiles = new HashSet<>();
        Set<UniformPath> deletedFiles = new HashSet<>();
        // Entries are visited newest first, so the first entry seen for a path decides its fate: a
        // path deleted most recently is excluded even if it was changed earlier, e.g. modify at 10
        // then delete at 20 leaves it out.
        for (RepositoryLogFileEntry entry : CollectionUtils.sort(entries,
                Comparator.comparing(CommitAssociatedObjectBase::getTimestamp).reversed())) {
            UniformPath uniformPath = entry.getUniformPath();
            // Later (older) entries for an already decided path are ignored.
            if (!changedAndStillPresentFiles.contains(uniformPath) && !deletedFiles.contains(uniformPath)) {
                if (entry.isDeleted()) {
                    deletedFiles.add(uniformPath);
                } else {
                    changedAndStillPresentFiles.add(uniformPath);
                }
            }
        }
        return changedAndStillPresentFiles;
    }

}
