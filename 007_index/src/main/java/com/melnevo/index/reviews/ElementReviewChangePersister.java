/*
 * Turns code review commits uploaded into the review upload index into stored review statuses,
 * element history entries and repository log entries. The overridden getters hand the injected
 * commit tree index, its key delta, the upload branching layer and a factory for the upload index
 * to the base class, which then calls processCommitsForNodes with the affected commit tree nodes.
 * That method reads each node's review commit, gathers all writes, and stores them as one batch
 * per index once every node has been read.
 */
package com.melnevo.index.reviews;

import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.update.ExternalUploadPersisterBase;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class ElementReviewChangePersister extends ExternalUploadPersisterBase<ElementReviewCommit> {

	/**
	 * Receives one status per reviewed uniform path; this is the only index here opened for
	 * writing.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ElementReviewStatusIndex reviewStatusIndex;

	@BranchingLayerAccess(ElementReviewUploadIndex.class)
	private IBranchingLayer uploadIndexBranchingLayer;

	/**
	 * Shares its index name with ElementReviewChangeRetriever, which builds this commit tree; here
	 * it is only read.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = ElementReviewChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Key delta of the same named commit tree, from which the base class learns which nodes are
	 * new.
	 */
	@DeltaSource(value = CommitTreeIndex.class, indexName = ElementReviewChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private KeyDelta commitTreeDelta;

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return uploadIndexBranchingLayer;
	}

	@Override
	protected ExternalUploadIndexBase<ElementReviewCommit> createExternalUploadIndex(IStore store) {
		return new ElementReviewUploadIndex(store);
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		// Returning early on an empty list keeps an empty "Code Review:" log entry from being
		// written.
		if (commitTreeNodes.isEmpty()) {
			return;
		}

		// Only the first commit's user is credited in the log entry, even when later commits in
		// the batch came from other users.
		String messageUser = null;
		// Keyed by the raw string path, matching the keys ElementReviewStatusIndex reads back.
		PairList<String, ElementReviewStatus> reviewStatusValues = new PairList();
		PairList<String, ElementHistoryEntry> elementHistoryValues = new PairList<>();
		// A set, so a file reviewed twice in one batch counts once in the changed-file count
		// below.
		Set<UniformPath> changedUniformPaths = new HashSet<>();
		// For two commits the message grows to "Code Review: A set to 'Done' B set to 'In
		// rework'", where A and B are the element names.
		StringBuilder message = new StringBuilder("Code Review:");
		for (ICommitTreeNode commitTreeNode : commitTreeNodes) {
			ElementReviewCommit reviewCommit = getExternalUploadIndex(commitTreeNode).getCommitInfo();
			if (messageUser == null) {
				messageUser = reviewCommit.getUser();
			}
			changedUniformPaths.add(UniformPathCompatibilityUtil.convert(reviewCommit.getUniformPath()));
			reviewStatusValues.add(reviewCommit.getUniformPath(),
					new ElementReviewStatus(reviewCommit.getReviewStatus(), reviewCommit.getUser(), reviewCommit.getTimestamp()));

			// Marks the change as an external upload whose origin is a manual code review, tied to
			// the review's own commit.
			elementHistoryValues.add(reviewCommit.getUniformPath(), new ElementHistoryEntry(
					EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD, reviewCommit.getCommit(), EChangeEntryOrigin.MANUAL_CODE_REVIEW));

			message.append(" ").append(UniformPathUtils.getElementName(reviewCommit.getUniformPath())).append(" set to '")
					.append(reviewCommit.getReviewStatus().getReadableName()).append("'");
		}
		// Written after the loop, so each index receives all nodes' values in one call.
		reviewStatusIndex.setReviewStatuses(reviewStatusValues);
		elementHistoryIndex.setHistoryEntries(elementHistoryValues);
		// Attributed to the scheduling commit rather than to the individual review commits; the
		// distinct path count is passed between two zero counts.
		writeRepositoryLogEntry(getSchedulingCommit(), "code-review", message.toString(), messageUser, 0,
				changedUniformPaths.size(), 0);
		// One file entry per distinct path, with an empty second list and typed as a code review
		// commit.
		writeRepositoryLogFileEntries(getSchedulingCommit(), changedUniformPaths, Collections.emptyList(), ECommitType.CODE_REVIEW);
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return ElementReviewChangeRetriever.REPOSITORY_IDENTIFIER;
	}

	@Override
	protected ECommitType getCommitType() {
		return ECommitType.CODE_REVIEW;
	}
}
