package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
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
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;

/**
 * Updates the commit tree and external data archive index based on revisions retrieved from the artifact store.
 */
public class ArtifactStoreCommitTreeUpdater<T extends ArchiveIndexBase> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IChangeRetrieverCommitTree commitTree;
	private final CommitTreeLookup commitTreeLookup;
	private final T externalDataArchiveIndex;
	private final BranchAnalysisStateIndex branchAnalysisStateIndex;
	private final long lowerTimestampBoundaryForChanges;

	/**
	 * Constructor.
	 *
	 * @param commitTree                       the commit tree to update
	 * @param externalDataArchiveIndex         the archive index to update
	 * @param branchAnalysisStateIndex         the analysis state index to determine the current analysis state
	 * @param lowerTimestampBoundaryForChanges earliest timestamp to consider for updates. Earlier revisions will be
	 *                                         ignored.
	 */
	public ArtifactStoreCommitTreeUpdater(IChangeRetrieverCommitTree commitTree, T externalDataArchiveIndex,
									BranchAnalysisStateIndex branchAnalysisStateIndex,
									long lowerTimestampBoundaryForChanges) {
		this.externalDataArchiveIndex = externalDataArchiveIndex;
		this.branchAnalysisStateIndex = branchAnalysisStateIndex;
		this.lowerTimestampBoundaryForChanges = lowerTimestampBoundaryForChanges;

		this.commitTree = commitTree;
		this.commitTreeLookup = CommitTreeLookup.createFor(commitTree);
	}

	/**
	 * Updates the commit tree based on the given remote revisions and updates the given {@link ArchiveIndexBase} with
	 * the new revisions and their archives.
	 *
	 * @param remoteRevisions revisions in the artifact store
	 * @throws RepositoryException in case repository access failed or a rollback is needed
	 * @throws StorageException    in case of I/O errors
	 */
	public Set<ICommitTreeNode> updateCommitTree(RemoteExternalDataRevisions remoteRevisions,
										   EArtifactStoreScanType scanType)
			throws RepositoryException, StorageException {
		// Rollbacks are collected for all revisions before any are requested, so a single
		// exception carries the earliest rollback point of every branch.
		Map<String, Long> rollbackTimestampByBranch = new HashMap<>();
		List<ArtifactStoreRevision> revisionsToAdd = new ArrayList<>();

		Set<ArtifactStoreRevision> revisions = remoteRevisions.getRevisions();

		// Only a full scan lists every remote revision. That makes it the only case where a
		// revision missing remotely can be treated as deleted.
		rollbackRemovedRevisionsIfFullScan(scanType, rollbackTimestampByBranch, revisions);

		// Revisions are processed oldest first. This way a newer revision on a branch is seen as
		// the latest when it is checked, and parents are attached in timestamp order.
		for (ArtifactStoreRevision revision : sortByTimestampAscending(revisions)) {
			try {
				collectUpdatesForRevision(revision, remoteRevisions.getArchivePathsForRevision(revision), scanType,
						rollbackTimestampByBranch)
						.ifPresent(revisionsToAdd::add);
			} catch (StorageException e) {
				throw new RepositoryException(e);
			}
		}
		// When any rollback is needed, nothing is added to the tree. Inserting nodes at the same
		// time would make the rollback inconsistent.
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
		for (ArtifactStoreRevision revision : revisionsToAdd) {
			addedNodes.add(addRevisionToCommitTree(revision));
		}

		LOGGER.debug("Commit tree after update:\n{}", commitTree::getCommitTreeDump);
		return addedNodes;
	}

	private void rollbackRemovedRevisionsIfFullScan(EArtifactStoreScanType scanType,
													Map<String, Long> rollbackTimestampByBranch,
													Set<ArtifactStoreRevision> revisions)
			throws RepositoryException, StorageException {
		if (scanType == EArtifactStoreScanType.FULL_SCAN) {
			rollbackRemovedRevisions(rollbackTimestampByBranch,
					CollectionUtils.differenceSet(commitTreeLookup.getAllRevisions(), revisions));
		}
	}

	/**
	 * This relies on the natural ordering of ArtifactStoreRevision, which the method name takes to
	 * be by timestamp.
	 */
	private static @NonNull ArrayList<ArtifactStoreRevision> sortByTimestampAscending(Set<ArtifactStoreRevision> revisions) {
		return CollectionUtils.sort(revisions);
	}

	private ICommitTreeNode addRevisionToCommitTree(ArtifactStoreRevision revision) {
		return commitTree.addNode(revision, revision.getTimestamp(), determineParentRevisions(revision, commitTree));
	}

	private Optional<ArtifactStoreRevision> collectUpdatesForRevision(ArtifactStoreRevision revision,
																Set<String> archivePathsForRevision,
																EArtifactStoreScanType scanType,
																Map<String, Long> rollbackTimestampByBranch)
			throws RepositoryException, StorageException {
		if (!isRevisionIncluded(revision)) {
			return Optional.empty();
		}

		// Archives are updated before the existence check, so changed archives of a known revision
		// are recorded even when no new node is created.
		boolean hadUpdates = externalDataArchiveIndex.updateArchivesForRevision(revision, archivePathsForRevision,
				scanType);

		boolean commitExists = commitTree.nodeExists(revision);
		if (commitExists) {
			if (!hadUpdates) {
				return Optional.empty();
			}

			// A changed revision needs a rollback only if analysis has already reached its
			// timestamp on that branch. Otherwise the new archives are picked up normally.
			if (affectsProcessedNodeOnSameBranch(revision)) {
				LOGGER.info("Requesting rollback for revision {} because archives changed", revision);
				externalDataArchiveIndex.removeDataForRevision(revision);
				insertRollback(rollbackTimestampByBranch, revision);
			}

			return Optional.empty();
		} else if (!isLatestCommitOnBranch(revision)) {
			LOGGER.info(
					"Requesting rollback for revision {} to integrate new commit, which is not latest, into the commit tree.",
					revision);
			externalDataArchiveIndex.removeDataForRevision(revision);
			insertRollback(rollbackTimestampByBranch, revision);
			return Optional.empty();
		}

		return Optional.of(revision);
	}

	/**
	 * Checks whether the latest processed node on the branch of the given revision is not older than the revision.
	 */
	private boolean affectsProcessedNodeOnSameBranch(ArtifactStoreRevision revision) {
		return commitTreeLookup.getLatestProcessedNode(revision.getBranchName())
				.filter(artifactStoreRevision -> artifactStoreRevision.getTimestamp() >= revision.getTimestamp())
				.isPresent();
	}

	private boolean isLatestCommitOnBranch(ArtifactStoreRevision revision) {
		// A branch with no revisions yet accepts any revision as its latest. Equal timestamps also
		// count as latest.
		return (boolean) commitTreeLookup.getLatestRevision(revision.getBranchName())
				.map(artifactStoreRevision -> revision.getTimestamp() >= artifactStoreRevision.getTimestamp())
				.orElse(true);
	}

	private void rollbackRemovedRevisions(Map<String, Long> rollbackTimestampByBranch,
									Set<ArtifactStoreRevision> removedRevisions) throws RepositoryException,
			StorageException {
		List<ArtifactStoreRevision> revisionToRemove = new ArrayList<>();
		for (ArtifactStoreRevision removedRevision : removedRevisions) {
			if (isRevisionIncluded(removedRevision)) {
				revisionToRemove.add(removedRevision);
				externalDataArchiveIndex.removeDataForRevision(removedRevision);
				externalDataArchiveIndex.removeArchivesForRevision(removedRevision);
				insertRollback(rollbackTimestampByBranch, removedRevision);
			}
		}
		LOGGER.info("Rolling back for removed revisions: {}", revisionToRemove);
	}

	private static void insertRollback(Map<String, Long> rollbackTimestampByBranch, ArtifactStoreRevision revision) {
		// The map keeps, per branch, one millisecond before the earliest affected revision. For
		// example, revisions at 1000 and 500 on the same branch give a rollback to 499.
		long knownTimestamp = rollbackTimestampByBranch.getOrDefault(revision.getBranchName(), Long.MAX_VALUE);
		rollbackTimestampByBranch.put(revision.getBranchName(), Math.min(knownTimestamp, revision.getTimestamp() - 1));
	}

	/**
	 * Returns the latest contained revision of the branch as parent, or no parents if the branch has none yet.
	 */
	private static List<CommitTreeRevision> determineParentRevisions(ArtifactStoreRevision revision, ICommitTree commitTree) {
		// The parent is the branch's latest contained revision, so every branch forms a single
		// linear chain.
		List<CommitTreeRevision> parentRevisions = Collections.emptyList();
		Optional<String> parentRevision = commitTree.getLatestContainedRevisionForBranch(revision.getBranchName());
		return parentRevision
				.map(parentRev -> Collections.singletonList(
						new CommitTreeRevision(parentRev, revision.getBranchName())))
				.orElse(parentRevisions);
	}

	/**
	 * Returns whether the given revision should be considered for updates.
	 *
	 * <p>A revision is included if:
	 *
	 * <ol>
	 *   <li>Its timestamp is not earlier than the lower timestamp boundary for changes.
	 *   <li>There is no analysis state for the branch yet.
	 *   <li>The analysis state is not later than the revision and there is no processed commit tree node on the branch
	 *       that is as recent as the revision.
	 * </ol>
	 */
	private boolean isRevisionIncluded(ArtifactStoreRevision artifactStoreRevision) throws RepositoryException {
		try {
			String branchName = artifactStoreRevision.getBranchName();
			long timestamp = artifactStoreRevision.getTimestamp();

			// Revisions at or after the boundary are always included, even if analysis has already
			// passed them. This is what lets updates to them trigger rollbacks.
			if (timestamp >= lowerTimestampBoundaryForChanges) {
				/* Revisions within the configured time range are always included, regardless of the analysis state
				 * or already processed commit tree nodes.
				 */
				return true;
			}

			AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(branchName);
			if (analysisState == null) {
				return true;
			}
			// A revision older than the boundary is skipped once analysis has passed its
			// timestamp. Changes to it then cause neither updates nor rollbacks.
			if (analysisState.getTimestamp() > timestamp) {
				LOGGER.debug(
						"Excluding revision {} from update because analysis state at {} has " +
								"passed revision timestamp",
						artifactStoreRevision, analysisState.getTimestamp());
				return false;
			}

			Optional<ArtifactStoreRevision> commitTreeNode =
					commitTreeLookup.getLatestProcessedNode(branchName);
			if (!commitTreeNode.isPresent() ||
					commitTreeNode.get().getTimestamp() < timestamp) {
				return true;
			}
			LOGGER.debug(
					"Excluding revision {} from update because later commit tree " + "node {} is already processed",
					artifactStoreRevision, commitTreeNode);
			return false; // NOSONAR
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}
}
