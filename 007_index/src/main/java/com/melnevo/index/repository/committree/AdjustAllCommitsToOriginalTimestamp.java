/*
 * Adjusts each unprocessed commit-tree node that has no adjusted timestamp yet, reusing the
 * parent-first ordering and filtering of AdjustAllCommits, but passes each node's original
 * timestamp to adjustTimestampToOriginal instead of adjustTimestamp.
 */
package com.melnevo.index.repository.committree;

import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.index.repository.TimestampAdjustmentIndex;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * See {@link ICommitTreeNodeAdjuster}.
 */
public class AdjustAllCommitsToOriginalTimestamp extends AdjustAllCommits {

	public AdjustAllCommitsToOriginalTimestamp(TimestampAdjustmentIndex timestampAdjustmentIndex) {
		super(timestampAdjustmentIndex);
	}

	@Override
	protected void performAdjustment(CommitTreeNode node) throws StorageException {
		timestampAdjustmentIndex.adjustTimestampToOriginal(node.getOriginalTimestamp(), node);
	}

}
