package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ECommitTreeNodeState;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase.ArtifactStoreRevision;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectionBase.RemoteExternalDataRevisions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Updates the commit tree based on the revisions found at an external data
 * repository.
 *
 * This takes into account that the data store can remove and / or modify
 * revisions.
 */
public class ArtifactStoreCommitTreeUpdater<T extends ArchiveIndexBase> {

    private static final Logger LOGGER = LogManager.getLogger();
    private final ICommitTree commitTree;
    private final CommitTreeLookup commitTreeLookup;

    private final T externalDataArchiveIndex;

    private final BranchAnalysisStateIndex branchAnalysisStateIndex;

    private final long lowerTimestampBoundaryForChanges;

    /**
     * @param commitTree                    The commit tree to update.
     * @param externalDataArchiveIndex      The index used to store current entries
     *                                      for this connection.
     * @param branchAnalysisStateIndex      The index storing how far certain
     *                                      branches have been analyzed.
     * @param lowerTimestampBoundaryForChanges This boundary can be used to limit
     *                                      the amount of revisions that are updated. Any revision that has a timestamp
     *                                      equal to or greater than this value will − beside the standard skipping
     *                                      cases − always be updated, no matter the branchAnalysisStateIndex status.
     *                                      This only stops excessive skipping but does not avoid skipping behavior because
     *                                      of branchAnalysisStateIndex if revisions are below this timestamp.
     */
    public ArtifactStoreCommitTreeUpdater(ICommitTree commitTree, T externalDataArchiveIndex,
                                          BranchAnalysisStateIndex branchAnalysisStateIndex,
                                          long lowerTimestampBoundaryForChanges) {
        this.externalDataArchiveIndex = externalDataArchiveIndex;
        this.branchAnalysisStateIndex = branchAnalysisStateIndex;
        this.lowerTimestampBoundaryForChanges = lowerTimestampBoundaryForChanges;
        this.commitTree = commitTree;
        this.commitTreeLookup = new CommitTreeLookup(commitTree);
    }

    /**
     * Updates the existing commit tree with new revisions.
     *
     * @param remoteRevisions The revisions in the external data repository.
     * @param scanType        The scan type to use when updating the archive index.
     * @return The set of created commit tree nodes.
     * @throws RepositoryNeedsRollbackException If a rollback is required (i.e.
     *                                          changes in existing archives were detected).
     * @throws RepositoryException              If no revisions can be retrieved from the data
     *                                          repository.
     * @throws StorageException                 If a persistence error occurs.
     */
    public Set<ICommitTreeNode> updateCommitTree(RemoteExternalDataRevisions remoteRevisions,
                                                 EArtifactStoreScanType scanType) throws RepositoryException, StorageException {
        Map<String, Long> rollbackTimestampByBranch = new HashMap<>();

        List<ArtifactStoreRevision> revisionsToAdd = new ArrayList<>();
        Set<ArtifactStoreRevision> revisions = remoteRevisions.getRevisions();
        // Only a full scan sees every remote revision, so only then can a revision missing from
        // the remote set be treated as removed; incremental scans would otherwise roll back
        // everything they did not list.
        if (scanType == EArtifactStoreScanType.FULL_SCAN) {
            Set<ArtifactStoreRevision> removedRevisions = CollectionUtils.differenceSet(commitTreeLookup.getAllRevisions(), revisions);
            rollbackRemovedRevisions(rollbackTimestampByBranch, removedRevisions);
        }
        try {
            // Sorting processes revisions in a stable order so that, per branch, older revisions
            // are added before newer ones and parent links follow timestamps.
            for (ArtifactStoreRevision revision : CollectionUtils.sort(revisions)) {
                collectUpdatesForRevision(remoteRevisions, rollbackTimestampByBranch, revisionsToAdd, revision,
                        scanType);
            }
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }

        // Any rollback aborts the whole update before nodes are added, so the commit tree is never
        // extended while earlier data is invalid.
        if (!rollbackTimestampByBranch.isEmpty()) {
            LOGGER.debug("Requesting rollback to: {}", rollbackTimestampByBranch);
            throw new RepositoryNeedsRollbackException("Revisions have been updated or deleted.",
                    rollbackTimestampByBranch);
        }

        if (revisionsToAdd.isEmpty()) {
            LOGGER.debug("No new revisions to add.");
            return CollectionUtils.emptySet();
        }

        LOGGER.debug("Inserting revisions into commit tree: {}", revisionsToAdd);

        Set<ICommitTreeNode> addedNodes = new HashSet<>();

        // Nodes are added in sorted order; each uses the branch's latest contained revision as
        // parent, which includes the node added in the previous iteration.
        for (ArtifactStoreRevision revision : revisionsToAdd) {
            addedNodes.add(addRevisionToCommitTree(revision));
        }

        LOGGER.debug("Commit tree after update:\n{}", commitTree::getCommitTreeDump);
        return addedNodes;
    }

    private ICommitTreeNode addRevisionToCommitTree(ArtifactStoreRevision revision) {
        return commitTree.addNode(revision, revision.getTimestamp(),
                determineParentRevisions(revision, commitTree));
    }

    private static ArtifactStoreRevision createExternalDataRevisionFromNode(ICommitTreeNode node) {
        CommitTreeRevision containedRevision = node.getRevision();
        return new ArtifactStoreRevision(containedRevision.getRevision(), containedRevision.getBranchName(),
                node.getOriginalTimestamp());
    }

    /**
     * Collects the data rollbacks or revision additions to be performed for
     * the given revision.
     */
    private void collectUpdatesForRevision(RemoteExternalDataRevisions remoteCommitTree,
                                           Map<String, Long> rollbackTimestampByBranch, List<ArtifactStoreRevision> revisionsToAdd,
                                           ArtifactStoreRevision revision, EArtifactStoreScanType scanType)
            throws RepositoryException, StorageException {
        if (commitTreeLookup.contains(revision)) {
            // the revision is already in the commit tree, we only need to
            // check whether its archives changed
            updateRevision(remoteCommitTree, rollbackTimestampByBranch, revision, scanType);
        } else {
            if (!isRevisionIncluded(revision)) {
                return;
            }
            // the revision is not in the commit tree yet
            // let's see if it is actually the newest yet
            ArtifactStoreRevision latestNode = commitTreeLookup.getLatestNode(revision.getBranchName());
            // Equal timestamps still insert; the lookup snapshot is not updated during the loop,
            // so later revisions compare only against nodes present at construction.
            if (latestNode == null || latestNode.getTimestamp() <= revision.getTimestamp()) {
                // we insert the revision into the commit tree
                updateArchivesForRevision(remoteCommitTree, revision, scanType);
                revisionsToAdd.add(revision);
            } else {
                // most recent commit tree node is younger than the given
                // revision, so we have to make sure only to add revisions
                // later than it
                LOGGER.info(
                        "Requesting rollback for revision {} to insert it because later commit tree node {} is present",
                        revision, latestNode);
                // A revision older than the branch head cannot be appended, so the branch is
                // rolled back to just before it and it is inserted on the next run.
                insertRollback(rollbackTimestampByBranch, revision);
            }
        }
    }

    /**
     * Determines whether the archives of the given revision changed. If so, its
     * data is removed and a rollback is requested if its node was already
     * processed.
     */
    private void updateRevision(RemoteExternalDataRevisions remoteCommitTree,
                                Map<String, Long> rollbackTimestampByBranch, ArtifactStoreRevision revision,
                                EArtifactStoreScanType scanType) throws StorageException, RepositoryException {
        if (!isRevisionIncluded(revision)) {
            return;
        }
        // Archives are always synchronized with the remote paths here, even for nodes not yet
        // processed; only processed nodes need a rollback because their results derive from the
        // old data.
        boolean mustRollback = updateArchivesForRevision(remoteCommitTree, revision, scanType);

        if (mustRollback) {
            LOGGER.info("Requesting rollback for revision {} because archives changed", revision);
            externalDataArchiveIndex.removeDataForRevision(revision);
            // The node must exist because the caller checked the lookup built from this same tree.
            if (ECommitTreeNodeState.isProcessedState((Objects.requireNonNull(commitTree.getNodeByRevision(revision))
                    .getState()))) {
                insertRollback(rollbackTimestampByBranch, revision);
            }
        }
    }

    /**
     * Updates the archive paths of the given revision and returns whether
     * they changed.
     */
    private boolean updateArchivesForRevision(RemoteExternalDataRevisions remoteCommitTree, ArtifactStoreRevision revision,
                                              EArtifactStoreScanType scanType) throws StorageException {
        Set<String> archivePaths = remoteCommitTree.getArchivePathsForRevision(revision);
        return externalDataArchiveIndex.updateArchivesForRevision(revision, archivePaths, scanType);
    }

    /**
     * Removes the removed revisions that are included by this configuration
     * from the archive index, deletes their data and requests rollback.
     */
    private void rollbackRemovedRevisions(Map<String, Long> rollbackTimestampByBranch,
                                          Set<ArtifactStoreRevision> removedRevisions) throws RepositoryException, StorageException {
        List<ArtifactStoreRevision> revisionToRemove = new ArrayList<>();
        for (ArtifactStoreRevision removedRevision : removedRevisions) {
            if (!isRevisionIncluded(removedRevision)) {
                continue;
            }
            revisionToRemove.add(removedRevision);
            // Data and archive entries are removed before the rollback is raised, so the rerun
            // does not see the deleted revision.
            externalDataArchiveIndex.removeDataForRevision(removedRevision);
            externalDataArchiveIndex.removeArchivesForRevision(removedRevision);
            insertRollback(rollbackTimestampByBranch, removedRevision);
        }
        LOGGER.info("Rolling back for removed revisions: {}", revisionToRemove);
    }

    /**
     * Registers that the given revision must be rolled back by adding it to
     * the rollback timestamp map.
     */
    private static void insertRollback(Map<String, Long> rollbackTimestampByBranch, ArtifactStoreRevision revision) {
        // Keeps the earliest rollback point per branch. Example: revisions at 100 and 50 on one
        // branch give min(99, 49) = 49, so both are undone.
        long knownTimestamp = rollbackTimestampByBranch.getOrDefault(revision.getBranchName(), Long.MAX_VALUE);
        rollbackTimestampByBranch.put(revision.getBranchName(), Math.min(knownTimestamp, revision.getTimestamp() - 1));
    }

    private static List<CommitTreeRevision> determineParentRevisions(ArtifactStoreRevision revision,
                                                                     ICommitTree commitTree) {
        List<CommitTreeRevision> parentRevisions = Collections.emptyList();
        // determine the latest node on the branch to use it as the parent.
        // if the branch is new there is none and we leave the parent
        // revisions empty.
        Optional<String> parentRevision = commitTree.getLatestContainedRevisionForBranch(revision.getBranchName());
        return parentRevision
                .map(parentRev -> Collections
                        .singletonList(new CommitTreeRevision(parentRev, revision.getBranchName())))
                .orElse(parentRevisions);
    }

    /**
     * Determines whether the given revision is included i.e. whether it needs
     * to be updated.
     */
    private boolean isRevisionIncluded(ArtifactStoreRevision artifactStoreRevision)
            throws RepositoryException {
        try {
            String branchName = artifactStoreRevision.getBranchName();
            long timestamp = artifactStoreRevision.getTimestamp();

            // Revisions at or after the lower timestamp boundary
            // (with respect to the change) are always updated.
            if (timestamp >= lowerTimestampBoundaryForChanges) {
                return true;
            }

            AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(branchName);

            // Any revision is included if no analysis state was set for its branch.
            if (analysisState == null) {
                return true;
            }

            // Exclude the revision if the analysis state has already passed its timestamp.
            if (analysisState.getTimestamp() > timestamp) {
                LOGGER.debug("Excluding revision {} from update because analysis state at {} has passed revision timestamp",
                        artifactStoreRevision, analysisState.getTimestamp());
                return false;
            }

            // Exclude this revision if we have any processed commit tree node at the same or a later time.
            ArtifactStoreRevision commitTreeNode = commitTreeLookup.getLatestProcessedNode(branchName);
            // A processed node with the same timestamp excludes the revision, as does any later
            // one.
            if (commitTreeNode == null || commitTreeNode.getTimestamp() < timestamp) {
                return true;
            }

            LOGGER.debug("Excluding revision {} from update because later commit tree node {} is already processed", artifactStoreRevision, commitTreeNode);
            return false;
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Helper class that allows lookups into the given commit tree.
     */
    private static class CommitTreeLookup {
        private final Set<ArtifactStoreRevision> allRevisions;
        private final Map<String, ArtifactStoreRevision> latestRevisionByBranch = new HashMap<>();
        private final Map<String, ArtifactStoreRevision> latestProcessedRevisionByBranch = new HashMap<>();

        private CommitTreeLookup(ICommitTree commitTree) {
            List<? extends ICommitTreeNode> allNodes = commitTree.getAllNodes();
            allRevisions = new HashSet<>(allNodes.size());
            for (ICommitTreeNode node : allNodes) {
                ArtifactStoreRevision revision = createExternalDataRevisionFromNode(node);
                allRevisions.add(revision);
                updateLatestNode(revision, latestRevisionByBranch);
                if (ECommitTreeNodeState.isProcessedState(node.getState())) {
                    updateLatestNode(revision, latestProcessedRevisionByBranch);
                }
            }
        }

        /**
         * Puts the given revision into the latestNodeByBranch map or updates
         * the latest commit if the map entry is already existing and the
         * revision is newer than the one that is stored.
         */
        private static void updateLatestNode(ArtifactStoreRevision revision,
                                             Map<String, ArtifactStoreRevision> latestNodeByBranch) {
            latestNodeByBranch.compute(revision.getBranchName(), (branch, currentLatestNode) -> {
                if (currentLatestNode == null) {
                    return revision;
                }
                long currentOriginalTimestamp = currentLatestNode.getTimestamp();
                long originalTimestamp = revision.getTimestamp();
                // Two nodes with equal timestamps on a branch would make "latest" ambiguous, so
                // this is asserted against.
                CCSMAssert.isTrue(currentOriginalTimestamp != originalTimestamp,
                        "Unexpectedly encountered two commit tree nodes on the same branch with the same timestamp.");
                if (currentOriginalTimestamp > originalTimestamp) {
                    return currentLatestNode;
                }
                return revision;
            });
        }

        /** Whether this revision is contained in the commit tree. */
        private boolean contains(ArtifactStoreRevision commitTreeRevision) {
            return allRevisions.contains(commitTreeRevision);
        }

        /** Returns the revisions of all nodes in the commit tree. */
        private Set<ArtifactStoreRevision> getAllRevisions() {
            // Returned read-only so callers cannot change the lookup's view of the tree.
            return CollectionUtils.asUnmodifiable(allRevisions);
        }

        /**
         * Returns the latest node in the commit tree on the given branch, or
         * null if no such node exists.
         */
        private ArtifactStoreRevision getLatestNode(String branch) {
            return latestRevisionByBranch.get(branch);
        }

        /**
         * Returns the latest PROCESSED node in the commit tree on the given
         * branch, or null if no such node exists.
         */
        private ArtifactStoreRevision getLatestProcessedNode(String branch) {
            return latestProcessedRevisionByBranch.get(branch);
        }
    }

}
